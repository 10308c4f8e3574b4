package com.dorrenex.echest;

import com.dorrenex.TeamX;
import com.dorrenex.team.Team;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Caches live team ender-chest Inventory objects so multiple members have
 * the exact same reference. Contents are written back to the team record
 * by persist.
 */
public final class EchestManager {

    private final TeamX plugin;
    private final Map<String, Inventory> caches = new HashMap<>();

    public EchestManager(TeamX plugin) {
        this.plugin = plugin;
    }

    public void open(Player player, Team team) {
        Inventory inv = caches.get(team.name());
        if (inv == null) {
            int size = plugin.config().echestSize();
            Component title = plugin.messages().renderString(
                    "<dark_gray>Team Ender Chest</dark_gray>", null);
            TeamEchestHolder holder = new TeamEchestHolder(team);
            inv = Bukkit.createInventory(holder, size, title);
            holder.inventory(inv);
            ItemStack[] items = team.echest();
            for (int i = 0; i < items.length && i < size; i++) {
                inv.setItem(i, items[i]);
            }
            caches.put(team.name(), inv);
        }
        plugin.messages().send(player, "team.echest-opened", plugin.teams().phTeam(team));
        player.openInventory(inv);
    }

    public void persist(Team team) {
        Inventory inv = caches.get(team.name());
        if (inv == null) return;
        ItemStack[] items = team.echest();
        for (int i = 0; i < items.length && i < inv.getSize(); i++) {
            items[i] = inv.getItem(i);
        }
        plugin.teams().save(team);
    }

    /**
     * A defensive clone of the team's current echest contents — reflecting
     * the live in-memory cache when one exists, otherwise the persisted
     * snapshot.
     */
    public ItemStack[] snapshot(Team team) {
        Inventory inv = caches.get(team.name());
        if (inv != null) {
            ItemStack[] copy = new ItemStack[inv.getSize()];
            for (int i = 0; i < copy.length; i++) {
                copy[i] = inv.getItem(i);
            }
            return copy;
        }
        return team.echest().clone();
    }

    /** Open a read-only inspection view for an admin. */
    public void openReadOnly(Player player, Team team) {
        int size = plugin.config().echestSize();
        Component title = plugin.messages().renderString(
                "<dark_gray>Admin Echest Inspection</dark_gray>", null);
        AdminEchestHolder holder = new AdminEchestHolder(team);
        Inventory inv = Bukkit.createInventory(holder, size, title);
        holder.inventory(inv);
        ItemStack[] items = snapshot(team);
        for (int i = 0; i < items.length && i < size; i++) {
            inv.setItem(i, items[i]);
        }
        plugin.messages().send(player, "team.admin-echest-opened", plugin.teams().phTeam(team));
        player.openInventory(inv);
    }

    public void forget(String teamName) {
        caches.remove(teamName);
    }

    /** Close every player viewing this team's echest. */
    public void closeViewers(Team team) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            InventoryHolder h = p.getOpenInventory().getTopInventory().getHolder();
            if (h instanceof TeamEchestHolder eh && eh.team() == team) p.closeInventory();
        }
    }

    /**
     * Flush every cached echest to its team record, then close every open
     * team-echest view player-side and drop the cache.
     */
    public void flushAndCloseAll() {
        for (Inventory inv : caches.values()) {
            if (inv.getHolder() instanceof TeamEchestHolder eh) persist(eh.team());
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            InventoryHolder h = p.getOpenInventory().getTopInventory().getHolder();
            if (h instanceof TeamEchestHolder) p.closeInventory();
        }
        caches.clear();
    }

    public void clearAll() {
        caches.clear();
    }
}
