/*
 * Inventory holder for menus built in code, where each slot can carry its own click callback;
 * setInventory must run before any set call, because set writes into the stored inventory.
 */
package com.dorrenex.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class DynamicMenuHolder implements InventoryHolder {

    private Inventory inventory;
    /**
     * Maps a slot to its click callback; slots without one have no entry, so getHandler returns
     * null for them.
     */
    private final Map<Integer, Consumer<Player>> handlers = new HashMap<>();

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public void set(int slot, ItemStack item, Consumer<Player> onClick) {
        inventory.setItem(slot, item);
        // A null callback places the item only, and any callback already stored for that slot
        // stays in place.
        if (onClick != null) {
            handlers.put(slot, onClick);
        }
    }

    public void set(int slot, ItemStack item) {
        set(slot, item, null);
    }

    public Consumer<Player> getHandler(int slot) {
        return handlers.get(slot);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
