// Stand-in for the Bukkit API's InventoryClickEvent (part of the stand-in server in stubs/).
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Raw slots count the top inventory first (0..size-1), then the player's inventory: its 27 main
 * slots (9..35), then the hotbar (0..8). Any other raw slot is a click outside (no inventory).
 */
public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final Inventory clicked;
    private final int slot;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
        int top = view.getTopInventory().getSize();
        if (rawSlot >= 0 && rawSlot < top) {
            clicked = view.getTopInventory();
            slot = rawSlot;
        } else if (rawSlot >= top && rawSlot < top + 36) {
            clicked = view.getBottomInventory();
            int i = rawSlot - top;
            slot = i < 27 ? i + 9 : i - 27;
        } else {
            clicked = null;
            slot = rawSlot;
        }
    }

    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return slot; }
    public Inventory getClickedInventory() { return clicked; }
}
