// Stand-in for the Bukkit API's PlayerInventory (part of the stand-in server in stubs/).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** The held stack; an AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);
}
