// Stand-in for Bukkit's Attribute: the attributes a living entity has.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH
}
