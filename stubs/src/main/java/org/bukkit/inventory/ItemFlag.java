// Stand-in for the Bukkit API's ItemFlag (part of the stand-in server in stubs/).
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES, HIDE_ADDITIONAL_TOOLTIP
}
