/*
 * Builds 27-slot team-management inventories for three pages: the main panel, the settings page
 * and the disband confirmation. Each open method calls build, which creates a TeamGuiHolder
 * recording the team, the page and the page to return to, frames the top and bottom rows with
 * glass panes, then hands off to one page filler. Every name and lore line goes through the
 * plugin's message renderer, and player-chosen text is escaped before it is embedded in the
 * markup. nextColor works out the next palette color for a team but does not store it on the team.
 */
package com.dorrenex.gui;

import com.dorrenex.TeamX;
import com.dorrenex.message.MessageManager;
import com.dorrenex.team.Role;
import com.dorrenex.team.Team;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Renders team-management GUIs: the main panel, the settings page and the
 * disband confirmation.
 */
public final class TeamGui {

    private final TeamX plugin;

    public TeamGui(TeamX plugin) {
        this.plugin = plugin;
    }

    public void openMain(Player player, Team team) {
        player.openInventory(build(team, TeamGuiHolder.Page.MAIN, player, TeamGuiHolder.Page.MAIN));
    }

    public void openSettings(Player player, Team team) {
        // The settings page always records MAIN as its origin, whatever page the player came from.
        player.openInventory(build(team, TeamGuiHolder.Page.SETTINGS, player, TeamGuiHolder.Page.MAIN));
    }

    public void openConfirm(Player player, Team team, TeamGuiHolder.Page origin) {
        // The origin is passed through unchanged so the holder can tell the confirmation page
        // which page to return to when the player leaves it.
        player.openInventory(build(team, TeamGuiHolder.Page.CONFIRM, player, origin));
    }

    /** Fallback palette used when no allowed colors are configured. */
    private static final String[] PALETTE = {
            "#ff5555","#ffaa00","#ffff55","#55ff55","#55ffff",
            "#5555ff","#aa55ff","#ff55ff","#ffffff","#a855f7"
    };

    private Inventory build(Team team, TeamGuiHolder.Page page,
                            Player player, TeamGuiHolder.Page origin) {
        Component title = plugin.messages().renderString(
                plugin.config().guiTitle(), plugin.teams().phTeam(team));
        // Three rows of nine, so border(27) covers slots 0-8 and 18-26 and leaves the middle row
        // open.
        int size = 27;
        // The holder must exist before createInventory, so the finished inventory is linked back
        // to it afterwards.
        TeamGuiHolder holder = new TeamGuiHolder(team, page, origin);
        Inventory inv = Bukkit.createInventory(holder, size, title);
        holder.inventory(inv);

        ItemStack filler = item(Material.GRAY_STAINED_GLASS_PANE, "<dark_gray> ", List.of());
        // The border is laid first so that page items placed in border slots 4, 19 and 22 replace
        // those panes.
        for (int i : border(size)) inv.setItem(i, filler);

        // CONFIRM is the only other Page value, so it takes the final branch.
        if (page == TeamGuiHolder.Page.MAIN) {
            fillMain(inv, team, player);
        } else if (page == TeamGuiHolder.Page.SETTINGS) {
            fillSettings(inv, team);
        } else {
            fillConfirm(inv, team);
        }
        return inv;
    }

    private void fillMain(Inventory inv, Team team, Player player) {
        // Decides both the Settings lore and whether slot 22 offers Disband or Leave.
        boolean owner = team.isOwner(player.getUniqueId());
        String ownerName = team.nameOf(team.owner());
        List<Component> infoLore = new ArrayList<>();
        infoLore.add(render("<gray>Owner: <white>" + MessageManager.escape(ownerName)));
        // With 3 members and maxMembers 10 this reads "3/10"; when maxMembers is 0 or less it
        // reads just "3".
        infoLore.add(render("<gray>Members: <white>" + team.size()
                + (plugin.config().maxMembers() > 0 ? "/" + plugin.config().maxMembers() : "")));
        infoLore.add(render("<gray>Your role: <white>" + team.role(player.getUniqueId()).fallback()));
        if (!team.description().isEmpty()) {
            infoLore.add(render("<gray>" + MessageManager.escape(team.description())));
        }
        infoLore.add(render("<dark_gray>Click an action below"));
        inv.setItem(4, item(Material.NETHER_STAR,
                "<color:" + team.color() + "><bold>" + MessageManager.escape(team.displayName()) + "</bold></color>",
                infoLore));

        inv.setItem(10, item(Material.COMPASS, "<aqua>Team Home",
                List.of(render("<gray>Teleport to the team home"))));
        inv.setItem(12, item(Material.ENDER_CHEST, "<light_purple>Shared Ender Chest",
                List.of(render("<gray>Open the team's shared chest"))));
        inv.setItem(14, item(Material.WRITABLE_BOOK, "<green>Team Chat",
                List.of(render("<gray>Toggle team-only chat"))));
        inv.setItem(16, item(Material.BOOK, "<yellow>Settings",
                List.of(render(owner ? "<gray>Rename, color, friendly fire, disband"
                        : "<gray>Only the owner can edit settings"))));
        ItemStack skull = item(Material.PLAYER_HEAD, "<white>Members", memberLore(team));
        // When the owner is online the head takes their skin; otherwise it keeps the default look.
        // The edited meta only takes effect once it is set back on the stack.
        if (skull.getItemMeta() instanceof SkullMeta sm) {
            Player onlineOwner = Bukkit.getPlayer(team.owner());
            if (onlineOwner != null) sm.setOwningPlayer(onlineOwner);
            skull.setItemMeta(sm);
        }
        inv.setItem(19, skull);

        if (owner) {
            inv.setItem(22, item(Material.BARRIER, "<red>Disband Team",
                    List.of(render("<red>Permanently delete this team"))));
        } else {
            inv.setItem(22, item(Material.OAK_DOOR, "<red>Leave Team",
                    List.of(render("<gray>Leave your current team"))));
        }
    }

    private void fillSettings(Inventory inv, Team team) {
        inv.setItem(4, item(Material.ARROW, "<gray>Back",
                List.of(render("<gray>Return to the main panel"))));
        inv.setItem(10, item(Material.CYAN_DYE, "<aqua>Team Color",
                List.of(render("<gray>Click to cycle to the next color"))));
        inv.setItem(12, item(team.friendlyFire() ? Material.REDSTONE : Material.GREEN_DYE,
                team.friendlyFire() ? "<red>Friendly Fire: ON" : "<green>Friendly Fire: OFF",
                List.of(render("<gray>Click to toggle"))));
        inv.setItem(14, item(Material.NAME_TAG, "<yellow>Rename Team",
                List.of(render("<gray>Use <white>/team rename <name>"))));
        inv.setItem(16, item(Material.WRITABLE_BOOK, "<yellow>Description",
                List.of(render("<gray>Use <white>/team description <text>"))));
        inv.setItem(22, item(Material.BARRIER, "<red>Disband Team",
                List.of(render("<red>Permanently delete this team"))));
    }

    private void fillConfirm(Inventory inv, Team team) {
        inv.setItem(4, item(Material.NETHER_STAR, "<red><bold>Disband "
                        + MessageManager.escape(team.displayName()) + "?",
                List.of(render("<red>This permanently deletes the team,"),
                        render("<red>its home, shared chest, and alliances."),
                        render("<dark_gray>Click confirm to proceed, or cancel."))));
        inv.setItem(11, item(Material.RED_CONCRETE, "<red><bold>Confirm Disband",
                List.of(render("<red>This cannot be undone."))));
        inv.setItem(15, item(Material.GREEN_CONCRETE, "<green>Cancel",
                List.of(render("<gray>Go back"))));
    }

    /** Cycle to the next color in the allowed palette. */
    public String nextColor(Team team) {
        List<String> palette = plugin.config().allowedColors();
        // An empty configured list falls back to PALETTE; otherwise the configured colors are
        // cycled in their listed order.
        String[] arr = palette.isEmpty() ? PALETTE : palette.toArray(new String[0]);
        // A color not in the palette leaves idx at -1, so cycling starts at the first entry.
        int idx = -1;
        for (int i = 0; i < arr.length; i++) {
            // Matching ignores case, so "#FFFFFF" finds "#ffffff".
            if (arr[i].equalsIgnoreCase(team.color())) { idx = i; break; }
        }
        // With the fallback palette, "#ffffff" sits at index 8 and gives "#a855f7"; "#a855f7" at
        // index 9 wraps to (9 + 1) % 10 = 0, giving "#ff5555".
        return arr[(idx + 1) % arr.length];
    }

    private List<Component> memberLore(Team team) {
        List<Component> lore = new ArrayList<>();
        // Lines follow the iteration order of the members map, one per member with their role's
        // fallback text.
        for (Map.Entry<UUID, Role> e : team.members().entrySet()) {
            String name = team.nameOf(e.getKey());
            lore.add(render("<gray>• <white>" + MessageManager.escape(name)
                    + " <dark_gray>(" + e.getValue().fallback() + ")"));
        }
        return lore;
    }

    private Component render(String mini) {
        return plugin.messages().renderString(mini, null);
    }

    private ItemStack item(Material mat, String name, List<Component> lore) {
        ItemStack is = new ItemStack(mat);
        ItemMeta meta = is.getItemMeta();
        // Without a meta the stack comes back with no custom name or lore.
        if (meta != null) {
            meta.displayName(render(name));
            // An empty lore list leaves the item's lore untouched rather than setting an empty
            // one.
            if (!lore.isEmpty()) meta.lore(lore);
            is.setItemMeta(meta);
        }
        return is;
    }

    private int[] border(int size) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < 9; i++) out.add(i);
        // The bottom row starts at size - 9, which is 18 for the 27-slot inventories built here.
        for (int i = size - 9; i < size; i++) out.add(i);
        int[] arr = new int[out.size()];
        for (int i = 0; i < out.size(); i++) arr[i] = out.get(i);
        return arr;
    }
}
