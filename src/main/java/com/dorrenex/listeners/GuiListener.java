/*
 * Locks any open inventory whose top half belongs to one of two menu holder types and routes
 * clicks to that menu's actions. Dynamic menus map a slot to a Consumer that runs directly.
 * Configured menus map a slot to a SlotBinding that is either refused with feedback or sent as an
 * action string to the GuiActionHandler this listener owns. Every click while such a menu is open
 * is cancelled, including clicks in the player's own half, and so is every drag.
 */
package com.dorrenex.listeners;

import com.dorrenex.TeamX;
import com.dorrenex.gui.DynamicMenuHolder;
import com.dorrenex.gui.GuiActionHandler;
import com.dorrenex.gui.GuiInventoryHolder;
import com.dorrenex.gui.SlotBinding;

import java.util.function.Consumer;

import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

public final class GuiListener implements Listener {

    private final TeamX plugin;
    private final GuiActionHandler actionHandler;

    public GuiListener(TeamX plugin) {
        this.plugin = plugin;
        // Each GuiListener builds its own action handler, which dispatches the action strings of
        // configured menus.
        this.actionHandler = new GuiActionHandler(plugin);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        // Dynamic holders are checked first. Passing false asks Paper not to snapshot a
        // block-state holder.
        if (top.getHolder(false) instanceof DynamicMenuHolder dynHolder) {
            // Cancelling before any other check stops shift-clicks and clicks in the player's own
            // inventory from moving items into or out of the menu.
            event.setCancelled(true);
            if (!(event.getWhoClicked() instanceof Player player)) {
                return;
            }
            // Only clicks on the top inventory itself trigger actions; the check compares by
            // identity.
            if (event.getClickedInventory() == null || event.getClickedInventory() != top) {
                return;
            }
            // Slots without a handler do nothing and make no sound.
            Consumer<Player> handler = dynHolder.getHandler(event.getSlot());
            if (handler != null) {
                playClick(player);
                handler.accept(player);
            }
            return;
        }

        if (!(top.getHolder(false) instanceof GuiInventoryHolder holder)) {
            return;
        }

        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        if (event.getClickedInventory() == null || event.getClickedInventory() != top) {
            return;
        }

        SlotBinding binding = holder.getBinding(event.getSlot());
        if (binding == null) {
            return;
        }

        // A disabled slot plays a refusal sound, and the GuiManager sends the binding's deny
        // reason for this menu id.
        if (!binding.enabled()) {
            playDenied(player);
            plugin.getGuiManager().sendDenyFeedback(player, holder.getMenuId(), binding.denyReason());
            return;
        }

        // A null or blank action marks a decorative slot: no sound, no dispatch.
        if (binding.action() != null && !binding.action().isBlank()) {
            playClick(player);
            actionHandler.handle(player, holder.getMenuId(), binding.action());
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        // Drags can spread items across both halves of the view, so they are blocked outright for
        // either menu type.
        if (top.getHolder(false) instanceof GuiInventoryHolder
                || top.getHolder(false) instanceof DynamicMenuHolder) {
            event.setCancelled(true);
        }
    }

    private void playClick(Player player) {
        // Quiet, slightly high-pitched click at the player's own position; the refusal sound below
        // is quieter still.
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, SoundCategory.MASTER, 0.35f, 1.35f);
    }

    private void playDenied(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, SoundCategory.MASTER, 0.2f, 1.4f);
    }
}
