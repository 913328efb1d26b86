// Stand-in for Bukkit's PersistentDataHolder: something that carries plug-in data.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
