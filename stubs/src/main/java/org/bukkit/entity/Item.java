// Stand-in for the Bukkit API's Item, a dropped item stack (part of the stand-in server in stubs/).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
}
