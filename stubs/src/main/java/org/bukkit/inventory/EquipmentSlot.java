// Stand-in for the Bukkit API's EquipmentSlot (part of the stand-in server in stubs/).
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
