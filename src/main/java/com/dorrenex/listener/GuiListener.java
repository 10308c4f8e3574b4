/*
 * Guards the plugin's custom inventories and turns clicks on the team panel into team actions. The
 * holder of the open inventory decides the case. Admin ender chests accept no clicks or drags, and
 * a team ender chest can be changed only by members of its own team and is saved when closed.
 * Every click on the team panel is cancelled and then sent, by page and raw slot, to handleMain,
 * handleSettings or handleConfirm. The panel holder carries the team, the page and, for the
 * confirm page, the page that opened it.
 */
package com.dorrenex.listener;

import com.dorrenex.TeamX;
import com.dorrenex.echest.AdminEchestHolder;
import com.dorrenex.echest.TeamEchestHolder;
import com.dorrenex.gui.TeamGui;
import com.dorrenex.gui.TeamGuiHolder;
import com.dorrenex.message.Placeholders;
import com.dorrenex.team.Team;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryHolder;

public final class GuiListener implements Listener {

    private final TeamX plugin;
    private final TeamGui gui;

    public GuiListener(TeamX plugin, TeamGui gui) {
        this.plugin = plugin;
        this.gui = gui;
    }

    /**
     * Runs at LOW priority, before handlers at the default NORMAL priority.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        if (holder instanceof AdminEchestHolder) {
            event.setCancelled(true);
            return;
        }
        if (holder instanceof TeamEchestHolder eh) {
            // Members of the chest's team are let through uncancelled; anyone else is stopped.
            if (event.getWhoClicked() instanceof Player pl
                    && plugin.teams().teamOf(pl) != eh.team()) {
                event.setCancelled(true);
            }
            return;
        }
        if (!(holder instanceof TeamGuiHolder panel)) return;

        // Cancelled before any other check, so no item moves in or out of the panel even when the
        // click is ignored below.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (event.getClickedInventory() == null) return;
        // Clicks in the player's own inventory below the panel stay cancelled but trigger nothing,
        // so raw slots below always refer to panel slots.
        if (event.getClickedInventory() != event.getInventory()) return;

        Team team = panel.team();
        // A player who is no longer on the panel's team cannot act on that team.
        if (plugin.teams().teamOf(player) != team) return;

        int slot = event.getRawSlot();
        switch (panel.page()) {
            case MAIN -> handleMain(player, team, slot);
            case SETTINGS -> handleSettings(player, team, slot);
            case CONFIRM -> handleConfirm(player, team, slot, panel.origin());
            default -> {}
        }
    }

    /**
     * Slots 10, 12 and 14 run home, the ender chest and chat toggle for any member. Slot 16 opens
     * settings for owners only, and slot 19 closes the panel and shows team info.
     */
    private void handleMain(Player player, Team team, int slot) {
        switch (slot) {
            case 10 -> plugin.teams().home(player);
            case 12 -> plugin.teams().openEchest(player);
            case 14 -> plugin.chat().toggle(player);
            case 16 -> {
                if (team.isOwner(player.getUniqueId())) {
                    gui.openSettings(player, team);
                } else {
                    plugin.messages().send(player, "team.not-owner", null);
                }
            }
            case 19 -> {
                player.closeInventory();
                plugin.teams().info(player, team.name());
            }
            case 22 -> {
                // An owner gets the confirm page with MAIN as origin, so Back returns here. Any
                // other member leaves straight away with no confirmation.
                if (team.isOwner(player.getUniqueId())) {
                    gui.openConfirm(player, team, TeamGuiHolder.Page.MAIN);
                } else {
                    player.closeInventory();
                    plugin.teams().leave(player);
                }
            }
            default -> {}
        }
    }

    private void handleSettings(Player player, Team team, int slot) {
        // Ownership is checked on every click, not only when the page was opened.
        if (!team.isOwner(player.getUniqueId())) {
            plugin.messages().send(player, "team.not-owner", null);
            return;
        }
        switch (slot) {
            case 4 -> gui.openMain(player, team);
            case 10 -> {
                // Sets the colour that follows the current one in gui.nextColor, then reopens the
                // page so it shows the change.
                plugin.teams().setColor(player, gui.nextColor(team));
                gui.openSettings(player, team);
            }
            case 12 -> {
                plugin.teams().toggleFriendlyFire(player);
                gui.openSettings(player, team);
            }
            // Renaming and the description need typed text, so the panel closes and shows the
            // command usage instead.
            case 14 -> {
                player.closeInventory();
                plugin.messages().send(player, "general.usage",
                        Placeholders.single("usage", "/team rename <name>"));
            }
            case 16 -> {
                player.closeInventory();
                plugin.messages().send(player, "general.usage",
                        Placeholders.single("usage", "/team description <text>"));
            }
            case 22 -> gui.openConfirm(player, team, TeamGuiHolder.Page.SETTINGS);
            default -> {}
        }
    }

    /**
     * Slot 11 closes the panel and disbands the team; slot 15 goes back to whichever page asked
     * for confirmation.
     */
    private void handleConfirm(Player player, Team team, int slot, TeamGuiHolder.Page origin) {
        switch (slot) {
            case 11 -> {
                player.closeInventory();
                plugin.teams().disband(player);
            }
            case 15 -> {
                if (origin == TeamGuiHolder.Page.SETTINGS) {
                    gui.openSettings(player, team);
                } else {
                    gui.openMain(player, team);
                }
            }
            default -> {}
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        if (holder instanceof TeamEchestHolder echest) {
            Team team = echest.team();
            // Only persist if the team is still registered.
            if (plugin.teams().teamByName(team.name()) == null) return;
            // Saves on every close by anyone, so edits made while the chest was open are written
            // out then.
            plugin.echests().persist(team);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        if (holder instanceof AdminEchestHolder) {
            event.setCancelled(true);
            return;
        }
        if (holder instanceof TeamGuiHolder) {
            event.setCancelled(true);
            return;
        }
        if (holder instanceof TeamEchestHolder eh) {
            if (event.getWhoClicked() instanceof Player pl
                    && plugin.teams().teamOf(pl) != eh.team()) {
                event.setCancelled(true);
            }
        }
    }
}
