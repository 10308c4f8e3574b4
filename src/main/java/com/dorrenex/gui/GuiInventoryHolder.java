/*
 * Marks an inventory as a configured gui.yml menu and carries its menu id and per-slot bindings,
 * so code that holds the inventory can recover them through its holder.
 */
package com.dorrenex.gui;

import java.util.Collections;
import java.util.Map;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class GuiInventoryHolder implements InventoryHolder {

    private Inventory inventory;
    private final String menuId;
    private final Map<Integer, SlotBinding> slotBindings;

    public GuiInventoryHolder(String menuId, Map<Integer, SlotBinding> slotBindings) {
        this.menuId = menuId;
        // Read-only view: the bindings cannot be changed through the holder.
        this.slotBindings = Collections.unmodifiableMap(slotBindings);
    }

    /**
     * Package-private; GuiManager sets it once, after Bukkit creates the inventory with this
     * holder.
     */
    void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public String getMenuId() {
        return menuId;
    }

    public SlotBinding getBinding(int slot) {
        return slotBindings.get(slot);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
