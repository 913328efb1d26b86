// Stand-in for Bukkit's Attributable: something with attribute values.
package org.bukkit.attribute;

public interface Attributable {
    AttributeInstance getAttribute(Attribute attribute);
}
