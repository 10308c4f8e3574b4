// Stand-in for the Bukkit API's DoubleChestInventory (part of the stand-in server in stubs/).
package org.bukkit.inventory;

public interface DoubleChestInventory extends Inventory {
    Inventory getLeftSide();

    Inventory getRightSide();
}
