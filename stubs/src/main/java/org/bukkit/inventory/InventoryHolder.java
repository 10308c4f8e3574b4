// Stand-in for the Bukkit API's InventoryHolder (part of the stand-in server in stubs/).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
