/*
 * Builds the team plugin's chest-inventory menus and collects typed chat replies for actions that
 * need free text. Each open method checks the viewer's team and rank, creates an inventory through
 * menu(), places buttons with click actions, pads empty slots with fill() and opens it for the
 * player. Click actions look the team up again when clicked, call TeamManager, ClaimManager or
 * storage, send messages and usually reopen a menu. Text prompts store one PendingInput per player
 * in pendingInput, and handleChatInput removes it on the next message, validates the text and
 * applies it. Menus reopened after chat or toggles go through scheduleTask.
 */
package com.dorrenex.gui;

import com.dorrenex.TeamX;
import com.dorrenex.managers.ClaimManager;
import com.dorrenex.managers.TeamManager;
import com.dorrenex.models.Claim;
import com.dorrenex.models.Team;
import com.dorrenex.models.TeamRole;
import com.dorrenex.utils.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Keeps no menu state of its own apart from pendingInput. Each button's click action is handed to
 * the DynamicMenuHolder built for that inventory, so every reopened menu is rebuilt from current
 * team data rather than reused.
 */
public final class JavaGuiHandler {

    // ── Pending chat-input state ──────────────────────────────────────────────

    public enum InputAction { CREATE_TEAM, RENAME_TEAM, SET_TAG, INVITE_BY_NAME }

    /**
     * teamId is null for CREATE_TEAM, because the player has no team yet. The other three actions
     * record the team the prompt was opened for, and handleChatInput looks that team up again by
     * id and rechecks leadership before applying the text.
     */
    public record PendingInput(InputAction action, UUID teamId) {}

    /**
     * Keyed by player UUID, so a player has at most one open prompt and a new prompt replaces an
     * older one. It is a concurrent map, so it can be read and changed from more than one thread.
     */
    private final Map<UUID, PendingInput> pendingInput = new ConcurrentHashMap<>();
    private final TeamX plugin;

    // Serializer to convert §-code strings (after & is translated) to Adventure Components
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    public JavaGuiHandler(TeamX plugin) {
        this.plugin = plugin;
    }

    // ── Public entry point ────────────────────────────────────────────────────

    public void openMainMenu(Player player) {
        // The top menu is the "team-setup" menu opened through the plugin's GuiManager. The Back
        // to Menu buttons and most finished actions in this class return here.
        plugin.getGuiManager().openMenu(player, "team-setup");
    }

    public void promptCreateTeam(Player player) {
        // The inventory close is deferred a tick (see close), and the prompt is registered at
        // once, so the player's next chat line is taken as the team name by handleChatInput.
        close(player);
        pendingInput.put(player.getUniqueId(), new PendingInput(InputAction.CREATE_TEAM, null));
        MessageUtil.send(player,
            "<aqua>Type your team name in chat <dark_gray>(or <red>cancel<dark_gray> to abort):");
    }

    public void openAcceptInviteMenu(Player player) {
        // No invites gives a message, exactly one goes straight to a yes/no confirm for that team,
        // and two or more open a list of every inviting team to pick from.
        List<UUID> inviteIds = plugin.getTeamManager().getPendingInviteTeamIds(player.getUniqueId());
        if (inviteIds.isEmpty()) {
            MessageUtil.send(player, "<red>You have no pending invites.");
            return;
        }
        if (inviteIds.size() == 1) {
            openSingleInviteConfirm(player, inviteIds.get(0));
            return;
        }
        openMultiInviteMenu(player, inviteIds);
    }

    public void openTeamInfo(Player player) {
        Team team = plugin.getTeamManager().getTeamByPlayer(player);
        if (team == null) {
            MessageUtil.send(player, MessageUtil.ERR_NO_TEAM);
            return;
        }
        // Own-team view: the bottom arrow returns to the main menu. openPublicTeamInfo uses the
        // same layout, but its arrow just closes the inventory.
        openTeamInfo(player, team, true);
    }

    public void openPublicTeamInfo(Player player, Team team) {
        if (team == null) {
            MessageUtil.send(player, "<red>This team could not be found.");
            return;
        }
        openTeamInfo(player, team, false);
    }

    private void openTeamInfo(Player player, Team team, boolean backToMenu) {
        // A three-row layout: the summary book sits in the centre slot 13, the navigation arrow at
        // 22 directly under it, and glass fills the rest.
        DynamicMenuHolder holder = menu("&8Team: &b" + team.getName(), 27);
        int claims = plugin.getClaimManager().getClaimCount(team.getId());
        int maxClaims = plugin.getClaimManager().getMaxClaims(team);
        int xpNeeded = plugin.getTeamManager().getExperienceToNextLevel(team);

        List<String> lore = new ArrayList<>();
        lore.add("&7Level: &f" + team.getLevel() + "  &8|  &7XP to next: &f" + xpNeeded);
        lore.add("&7Claims: &f" + claims + " / " + maxClaims);
        lore.add("&7Members: &f" + team.getMemberCount());
        if (team.getTag() != null) {
            lore.add("&7Tag: &f[" + team.getTag() + "]");
        }
        lore.add("&7Friendly Fire: &f" + (team.isFriendlyFireEnabled() ? "On" : "Off"));
        lore.add("&7Home: &f" + (team.hasHome() ? team.getHomeWorld() : "Not set"));
        lore.add("");
        lore.add("&7Allies: &f" + team.getAllies().size());
        lore.add("");
        lore.add("&7Members:");
        for (UUID id : team.getMembers()) {
            OfflinePlayer op = Bukkit.getOfflinePlayer(id);
            // A player the server has no stored name for is shown by the first 8 characters of
            // their UUID string, so the lore line never holds a null name.
            String name = op.getName() != null ? op.getName() : id.toString().substring(0, 8);
            // The leader is labelled Leader whatever role is stored for them. Everyone else shows
            // roleName of their stored role, where a null role reads as Member.
            String role = team.isLeader(id)
                ? "&6Leader"
                : "&7" + roleName(plugin.getTeamManager().getMemberRole(team, id));
            lore.add("  " + role + " &f" + name);
        }

        holder.set(13, item(Material.BOOK, "&b" + team.getName(), lore.toArray(new String[0])));
        if (backToMenu) {
            // this::openMainMenu fits as a click action because the action receives the clicking
            // Player.
            holder.set(22, item(Material.ARROW, "&7Back to Menu"), this::openMainMenu);
        } else {
            // HumanEntity::closeInventory is accepted here because Player is a HumanEntity.
            holder.set(22, item(Material.ARROW, "&7Close"), HumanEntity::closeInventory);
        }
        fill(holder, Material.BLACK_STAINED_GLASS_PANE);
        player.openInventory(holder.getInventory());
    }

    public void toggleTeamChat(Player player) {
        // Flips the player's current team-chat flag. The flag is read and written per player, even
        // when getTeamByPlayer finds no team.
        boolean nowOn = !plugin.getTeamManager().isTeamChatEnabled(player);
        plugin.getTeamManager().setTeamChatEnabled(player, nowOn);
        String key = nowOn ? "teamchat-enabled" : "teamchat-disabled";
        Team team = plugin.getTeamManager().getTeamByPlayer(player);
        // Map.of does not accept null values, so a player without a team gets an empty string as
        // the team name in the message context.
        Map<String, String> ctx = team != null
            ? java.util.Map.of("team", team.getName())
            : java.util.Map.of("team", "");
        MessageUtil.send(player, plugin.getConfigManager().getMessage(key, ctx));
        // The main menu is reopened through the scheduler on a later tick rather than directly
        // inside the click that called this.
        scheduleTask(() -> openMainMenu(player));
    }

    public void leaveOrDisband(Player player) {
        Team team = plugin.getTeamManager().getTeamByPlayer(player);
        if (team == null) { MessageUtil.send(player, MessageUtil.ERR_NO_TEAM); return; }
        // A leader can't leave, so the same entry point becomes disband for them. Both paths only
        // open a confirm dialog, and nothing changes until Confirm is clicked.
        if (team.isLeader(player.getUniqueId())) {
            openConfirmDisband(player, team);
        } else {
            openConfirmLeave(player, team);
        }
    }

    // ── Invite ────────────────────────────────────────────────────────────────

    public void openInviteMenu(Player player) {
        Team team = plugin.getTeamManager().getTeamByPlayer(player);
        if (team == null) { MessageUtil.send(player, MessageUtil.ERR_NO_TEAM); return; }
        // Inviting is leader-only: a plain member gets the not-leader message and no menu opens.
        if (!team.isLeader(player.getUniqueId())) {
            MessageUtil.send(player, MessageUtil.ERR_NOT_LEADER); return;
        }

        // Every online player except the viewer and members of this team is offered. Players who
        // belong to another team are still listed here and are filtered out only when clicked.
        List<Player> eligible = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getUniqueId().equals(player.getUniqueId())) continue;
            if (team.isMember(p.getUniqueId())) continue;
            eligible.add(p);
        }

        // With nobody online to list, the menu is skipped and the leader is sent straight to
        // typing a name, with the same INVITE_BY_NAME prompt as the button.
        if (eligible.isEmpty()) {
            close(player);
            pendingInput.put(player.getUniqueId(), new PendingInput(InputAction.INVITE_BY_NAME, team.getId()));
            MessageUtil.send(player, "<aqua>Type the player's name to invite <dark_gray>(or <red>cancel<dark_gray>):");
            return;
        }

        // One row per 7 players plus one for the name button, capped at 6 rows. Example: 10
        // eligible gives ceil(10/7)=2, so 3 rows and 27 slots. Players fill 9 per row from slot 0,
        // so they take slots 0-9 and the name button goes to 22.
        int rows = Math.min(6, 1 + (int) Math.ceil(eligible.size() / 7.0));
        int size = rows * 9;
        DynamicMenuHolder holder = menu("&8Invite — click a player", size);
        int slot = 0;
        for (Player target : eligible) {
            // The last row is kept for the invite-by-name button; further players are not listed.
            if (slot >= size - 9) break;
            // The id and name are copied into locals, so each head's click action uses the values
            // from when the menu was built.
            UUID targetId = target.getUniqueId();
            String targetName = target.getName();
            holder.set(slot,
                skull(targetId, "&b" + targetName, "&7Click to invite"),
                p -> {
                    // The team is looked up again on click, because the viewer may have left,
                    // disbanded or lost leadership since the menu opened. In that case the click
                    // only returns to the main menu.
                    Team t = plugin.getTeamManager().getTeamByPlayer(p);
                    if (t == null || !t.isLeader(p.getUniqueId())) { openMainMenu(p); return; }
                    // isInTeam is asked with the clicker's current world, so this check covers
                    // membership in any team, not only the viewer's.
                    if (plugin.getTeamManager().isInTeam(targetId, p.getWorld())) {
                        MessageUtil.send(p, plugin.getConfigManager().getMessage("already-in-team"));
                        openInviteMenu(p);
                        return;
                    }
                    plugin.getTeamManager().sendInvite(targetId, t.getId());
                    MessageUtil.send(p, plugin.getConfigManager().getMessage("invite-sent", java.util.Map.of("player", targetName)));
                    // The target may have gone offline since the menu opened. getPlayer then
                    // returns null and only the leader gets a message.
                    Player invited = Bukkit.getPlayer(targetId);
                    if (invited != null) {
                        MessageUtil.send(invited, plugin.getConfigManager().getMessage("invite-received", java.util.Map.of("team", t.getName())));
                    }
                    openMainMenu(p);
                }
            );
            slot++;
        }
        // last row: invite by name button
        int inviteByNameSlot = (size / 9 - 1) * 9 + 4;
        if (inviteByNameSlot < size) {
            holder.set(inviteByNameSlot,
                item(Material.NAME_TAG, "&eInvite by name...", "&7Type an offline / not-listed player"),
                p -> {
                    Team t = plugin.getTeamManager().getTeamByPlayer(p);
                    if (t == null) return;
                    close(p);
                    // Records the team the prompt is for. handleChatInput resolves it by id when
                    // the name arrives and rechecks that the player still leads it.
                    pendingInput.put(p.getUniqueId(), new PendingInput(InputAction.INVITE_BY_NAME, t.getId()));
                    MessageUtil.send(p, "<aqua>Type the player's name <dark_gray>(or <red>cancel<dark_gray>):");
                }
            );
        }
        fill(holder, Material.BLACK_STAINED_GLASS_PANE);
        player.openInventory(holder.getInventory());
    }

    // ── Member management ─────────────────────────────────────────────────────

    public void openMemberList(Player player) {
        Team team = plugin.getTeamManager().getTeamByPlayer(player);
        if (team == null) { MessageUtil.send(player, MessageUtil.ERR_NO_TEAM); return; }
        // Only a leader gets click actions on the heads, and never on their own head.
        boolean viewerIsLeader = team.isLeader(player.getUniqueId());
        // One row per 7 members plus a row for Back, at least 3 rows and at most 6. Example: 20
        // members gives ceil(20/7)=3, and (3+1)*9 = 36 slots. Members beyond slot size-9 are not
        // shown.
        int size = Math.max(27, ((int) Math.ceil(team.getMemberCount() / 7.0) + 1) * 9);
        size = Math.min(54, size);
        DynamicMenuHolder holder = menu("&8Members — " + team.getName(), size);
        int slot = 0;
        for (UUID id : team.getMembers()) {
            if (slot >= size - 9) break;
            OfflinePlayer op = Bukkit.getOfflinePlayer(id);
            String name = op.getName() != null ? op.getName() : id.toString().substring(0, 8);
            TeamRole role = plugin.getTeamManager().getMemberRole(team, id);
            boolean memberIsLeader = team.isLeader(id);
            String roleLabel = memberIsLeader ? "&6Leader" : "&7" + roleName(role);
            String loreAction = (viewerIsLeader && !id.equals(player.getUniqueId())) ? "&eClick to manage" : "&8View only";
            holder.set(slot,
                skull(id, "&f" + name, roleLabel, loreAction),
                (viewerIsLeader && !id.equals(player.getUniqueId()))
                    ? (p -> openMemberActions(p, plugin.getTeamManager().getTeamByPlayer(p), id))
                    : null
            );
            slot++;
        }
        // size-5 is the middle slot of the last row, for example 31 for 36 slots or 22 for 27.
        holder.set(size - 5, item(Material.ARROW, "&7Back to Menu"), this::openMainMenu);
        fill(holder, Material.BLACK_STAINED_GLASS_PANE);
        player.openInventory(holder.getInventory());
    }

    public void openMemberActions(Player player, Team team, UUID targetId) {
        // A viewer who is no longer leader goes back to the main menu, and a target who has
        // already left sends them to the member list. A click from an outdated list therefore
        // can't act on a former member.
        if (team == null || !team.isLeader(player.getUniqueId())) { openMainMenu(player); return; }
        if (!team.isMember(targetId)) { openMemberList(player); return; }
        OfflinePlayer op = Bukkit.getOfflinePlayer(targetId);
        // A target with no stored name appears as Unknown here, whereas the member list shows a
        // UUID prefix instead.
        String targetName = op.getName() != null ? op.getName() : "Unknown";
        DynamicMenuHolder holder = menu("&8Manage: &f" + targetName, 27);
        holder.set(11,
            item(Material.BARRIER, "&cRemove from Team", "&7Kick " + targetName + " from the team"),
            p -> {
                Team t = plugin.getTeamManager().getTeamByPlayer(p);
                if (t == null || !t.isLeader(p.getUniqueId())) { openMainMenu(p); return; }
                // The member is removed first, then the leader is told. The removed player gets a
                // notice only if they are online, and the leader lands back on the refreshed
                // member list.
                plugin.getTeamManager().removeMemberFromTeam(t, targetId);
                MessageUtil.send(p, plugin.getConfigManager().getMessage("team-remove-success", java.util.Map.of("player", targetName)));
                Player kicked = Bukkit.getPlayer(targetId);
                if (kicked != null) MessageUtil.send(kicked, plugin.getConfigManager().getMessage("team-remove-notify", java.util.Map.of("team", t.getName())));
                openMemberList(p);
            }
        );
        holder.set(13,
            item(Material.EXPERIENCE_BOTTLE, "&bSet Role", "&7Change " + targetName + "'s role"),
            p -> openRoleSelect(p, plugin.getTeamManager().getTeamByPlayer(p), targetId)
        );
        holder.set(15,
            item(Material.GOLDEN_HELMET, "&6Transfer Leadership", "&7Make " + targetName + " the new leader"),
            p -> openConfirmTransfer(p, plugin.getTeamManager().getTeamByPlayer(p), targetId)
        );
        holder.set(22, item(Material.ARROW, "&7Back"), p -> openMemberList(p));
        fill(holder, Material.BLACK_STAINED_GLASS_PANE);
        player.openInventory(holder.getInventory());
    }

    private void openRoleSelect(Player player, Team team, UUID targetId) {
        if (team == null || !team.isLeader(player.getUniqueId())) { openMainMenu(player); return; }
        OfflinePlayer op = Bukkit.getOfflinePlayer(targetId);
        String targetName = op.getName() != null ? op.getName() : "Unknown";
        DynamicMenuHolder holder = menu("&8Role for: &f" + targetName, 27);
        // slots, roles and mats are parallel arrays read by the same index, so they must keep the
        // same length. Each index places one role button in the middle row, at 10, 12, 14 and 16.
        int[] slots  = {10, 12, 14, 16};
        TeamRole[] roles = {TeamRole.MEMBER, TeamRole.MINER, TeamRole.LUMBERJACK, TeamRole.FARMER};
        Material[] mats  = {Material.IRON_SWORD, Material.IRON_PICKAXE, Material.IRON_AXE, Material.WHEAT};
        for (int i = 0; i < roles.length; i++) {
            // role is a fresh local on each pass, so each button's click action assigns its own
            // role rather than the last one in the loop.
            TeamRole role = roles[i];
            holder.set(slots[i],
                item(mats[i], "&b" + roleName(role), "&7Assign " + roleName(role) + " to " + targetName),
                p -> {
                    Team t = plugin.getTeamManager().getTeamByPlayer(p);
                    if (t == null || !t.isLeader(p.getUniqueId())) { openMainMenu(p); return; }
                    // The new role is stored through TeamManager and the leader returns to the
                    // member list, where the new label shows.
                    plugin.getTeamManager().setMemberRole(t, targetId, role);
                    MessageUtil.send(p, plugin.getConfigManager().getMessage("team-role-updated", java.util.Map.of("player", targetName, "role", roleName(role))));
                    openMemberList(p);
                }
            );
        }
        // Back returns to the same target's actions menu, fetching the team again so its checks
        // run on current data.
        holder.set(22, item(Material.ARROW, "&7Back"), p -> openMemberActions(p, plugin.getTeamManager().getTeamByPlayer(p), targetId));
        fill(holder, Material.BLACK_STAINED_GLASS_PANE);
        player.openInventory(holder.getInventory());
    }

    private void openConfirmTransfer(Player player, Team team, UUID targetId) {
        // Leadership is checked when the dialog opens and again in the confirm action, because the
        // dialog can stay open while the team changes.
        if (team == null || !team.isLeader(player.getUniqueId())) { openMainMenu(player); return; }
        OfflinePlayer op = Bukkit.getOfflinePlayer(targetId);
        String targetName = op.getName() != null ? op.getName() : "Unknown";
        openConfirm(player,
            "&4Transfer Leadership", "&7Make &f" + targetName + " &7the new leader?",
            () -> {
                Team t = plugin.getTeamManager().getTeamByPlayer(player);
                if (t == null || !t.isLeader(player.getUniqueId())) { openMainMenu(player); return; }
                // A false result from transferLeadership sends the failed message and the main
                // menu, and the target is not notified.
                if (!plugin.getTeamManager().transferLeadership(t, targetId)) {
                    MessageUtil.send(player, plugin.getConfigManager().getMessage("team-setleader-failed"));
                    openMainMenu(player); return;
                }
                MessageUtil.send(player, plugin.getConfigManager().getMessage("team-setleader-success", java.util.Map.of("player", targetName)));
                Player newLeader = Bukkit.getPlayer(targetId);
                if (newLeader != null) MessageUtil.send(newLeader, plugin.getConfigManager().getMessage("team-setleader-notify", java.util.Map.of("team", t.getName())));
                openMainMenu(player);
            },
            () -> openMemberActions(player, plugin.getTeamManager().getTeamByPlayer(player), targetId)
        );
    }

    // ── Ally menu ─────────────────────────────────────────────────────────────

    public void openAllyMenu(Player player) {
        Team team = plugin.getTeamManager().getTeamByPlayer(player);
        if (team == null) { MessageUtil.send(player, MessageUtil.ERR_NO_TEAM); return; }
        // Any member may open this menu. Only the leader gets click actions on entries and the
        // Send Ally Request button; others see view-only lore.
        boolean leader = team.isLeader(player.getUniqueId());
        // Ally ids that no longer resolve to a team are dropped, and the rest are sorted by name
        // ignoring case. Pending requests get the same treatment below.
        List<Team> allies = team.getAllies().stream()
            .map(id -> plugin.getTeamManager().getTeamById(id))
            .filter(Objects::nonNull)
            .sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName()))
            .toList();
        List<Team> requests = plugin.getTeamManager().getPendingAllyRequests(team.getId()).stream()
            .map(id -> plugin.getTeamManager().getTeamById(id))
            .filter(Objects::nonNull)
            .sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName()))
            .toList();

        // Entries plus buttons, rounded up to whole rows, between 27 and 54 slots. Example: 3
        // requests, 12 allies and a leader give 17, so 18, raised to 27. Only slots 0-17 take
        // entries, so all 15 show, and any past size-9 are dropped.
        int total = allies.size() + requests.size() + (leader ? 2 : 1); // +1 for back, +1 for send request btn if leader
        int size = Math.min(54, Math.max(27, (int) Math.ceil(total / 9.0) * 9));
        DynamicMenuHolder holder = menu("&8Allies — " + team.getName(), size);
        int slot = 0;

        // Requests are listed first and allies after them, sharing one running slot counter.
        for (Team from : requests) {
            if (slot >= size - 9) break;
            UUID fromId = from.getId();
            holder.set(slot,
                item(Material.LIME_WOOL, "&aRequest: &f" + from.getName(),
                    "&7Team &f" + from.getName() + " &7wants to ally",
                    leader ? "&eClick to accept" : "&7Leader approval required"),
                leader ? (p -> {
                    Team t = plugin.getTeamManager().getTeamByPlayer(p);
                    if (t == null) return;
                    // The success messages and the broadcast are sent only when acceptAllyRequest
                    // returns true. The menu reopens either way, so it shows the current state.
                    if (plugin.getTeamManager().acceptAllyRequest(t.getId(), fromId)) {
                        Team accepted = plugin.getTeamManager().getTeamById(fromId);
                        String fromName = accepted != null ? accepted.getName() : "?";
                        MessageUtil.send(p, "<green>Now allied with <white>" + fromName + "<green>!");
                        if (accepted != null) {
                            // Every online member of the requesting team is told, not only its
                            // leader.
                            for (UUID mid : accepted.getMembers()) {
                                Player m = Bukkit.getPlayer(mid);
                                if (m != null) MessageUtil.send(m, "<green>Team <white>" + t.getName() + "<green> accepted your ally request!");
                            }
                        }
                    }
                    openAllyMenu(p);
                }) : null
            );
            slot++;
        }

        for (Team ally : allies) {
            if (slot >= size - 9) break;
            UUID allyId = ally.getId();
            holder.set(slot,
                item(Material.CYAN_WOOL, "&b" + ally.getName(),
                    "&7Allied team",
                    leader ? "&cClick to remove alliance" : "&7View only"),
                leader ? (p -> openConfirm(p,
                    "&cRemove Alliance", "&7Remove alliance with &f" + ally.getName() + "&7?",
                    () -> {
                        Team t = plugin.getTeamManager().getTeamByPlayer(p);
                        if (t == null) return;
                        // The other team is looked up after removeAlliance runs. If it no longer
                        // exists, no message is sent, not even to the clicker, but the menu still
                        // reopens.
                        plugin.getTeamManager().removeAlliance(t.getId(), allyId);
                        Team removed = plugin.getTeamManager().getTeamById(allyId);
                        if (removed != null) {
                            MessageUtil.send(p, "<yellow>Alliance with <white>" + removed.getName() + "<yellow> removed.");
                            for (UUID mid : removed.getMembers()) {
                                Player m = Bukkit.getPlayer(mid);
                                if (m != null) MessageUtil.send(m, "<yellow>Team <white>" + t.getName() + "<yellow> dissolved your alliance.");
                            }
                        }
                        openAllyMenu(p);
                    },
                    () -> openAllyMenu(p)
                )) : null
            );
            slot++;
        }

        // The buttons sit in the last row. For 27 slots btnSlot is 21, so a leader gets Send at 21
        // and Back at 23, while others get Back alone at 22, the centre.
        int btnSlot = (size / 9 - 1) * 9 + 3;
        if (leader) {
            holder.set(btnSlot,
                item(Material.EMERALD, "&aSend Ally Request", "&7Pick a team to request an alliance with"),
                p -> openAllyRequestList(p)
            );
            holder.set(btnSlot + 2, item(Material.ARROW, "&7Back to Menu"), this::openMainMenu);
        } else {
            holder.set(btnSlot + 1, item(Material.ARROW, "&7Back to Menu"), this::openMainMenu);
        }

        fill(holder, Material.BLACK_STAINED_GLASS_PANE);
        player.openInventory(holder.getInventory());
    }

    private void openAllyRequestList(Player player) {
        Team myTeam = plugin.getTeamManager().getTeamByPlayer(player);
        if (myTeam == null) { openMainMenu(player); return; }
        List<Team> eligible = new ArrayList<>();
        // Candidates are the teams in the viewer's realm, minus their own team and current allies.
        // Teams that already have a pending request are still listed.
        for (Team t : plugin.getTeamManager().getTeamsInRealm(player.getWorld())) {
            if (t.getId().equals(myTeam.getId())) continue;
            if (myTeam.isAllied(t.getId())) continue;
            eligible.add(t);
        }
        if (eligible.isEmpty()) {
            MessageUtil.send(player, "<gray>No eligible teams to ally with right now.");
            openAllyMenu(player);
            return;
        }
        // Teams plus two, rounded up to whole rows, between 27 and 54 slots. Example: 20 teams
        // gives ceil(22/9)=3, so 27 slots. Slots 0-17 hold 18 teams, 2 are left out, and Back goes
        // to 22.
        int size = Math.min(54, Math.max(27, (int) Math.ceil((eligible.size() + 2) / 9.0) * 9));
        DynamicMenuHolder holder = menu("&8Send Ally Request", size);
        int slot = 0;
        for (Team target : eligible) {
            if (slot >= size - 9) break;
            UUID targetId = target.getId();
            holder.set(slot,
                item(Material.EMERALD, "&a" + target.getName(),
                    "&7" + target.getMemberCount() + " members",
                    "&eClick to send request"),
                p -> {
                    Team currentTeam = plugin.getTeamManager().getTeamByPlayer(p);
                    if (currentTeam == null) return;
                    // The result picks the message. REQUEST_SENT tells the sender and notifies
                    // online leaders of the target, and ACCEPTED reports the new alliance. Any
                    // other result sends nothing, and every case ends back in the ally menu.
                    TeamManager.AllyRequestResult result = plugin.getTeamManager().sendAllyRequest(currentTeam.getId(), targetId);
                    switch (result) {
                        case REQUEST_SENT -> {
                            Team targetTeam = plugin.getTeamManager().getTeamById(targetId);
                            String targetName = targetTeam != null ? targetTeam.getName() : "?";
                            MessageUtil.send(p, "<green>Ally request sent to <white>" + targetName + "<green>.");
                            if (targetTeam != null) {
                                for (UUID mid : targetTeam.getMembers()) {
                                    Player m = Bukkit.getPlayer(mid);
                                    // Only a leader can accept a request in the ally menu, so only
                                    // online leaders of the target team get the notice.
                                    if (m != null && targetTeam.isLeader(mid)) {
                                        MessageUtil.send(m, "<yellow>Team <white>" + currentTeam.getName() + "<yellow> sent an ally request. Open your Allies menu to accept.");
                                    }
                                }
                            }
                        }
                        case ACCEPTED -> {
                            Team targetTeam = plugin.getTeamManager().getTeamById(targetId);
                            String targetName = targetTeam != null ? targetTeam.getName() : "?";
                            MessageUtil.send(p, "<green>Now allied with <white>" + targetName + "<green>!");
                        }
                        case ALREADY_ALLIES ->
                            MessageUtil.send(p, "<red>Already allied with " + plugin.getTeamManager().getTeamById(targetId).getName() + ".");
                        default -> {}
                    }
                    openAllyMenu(p);
                }
            );
            slot++;
        }
        int backSlot = (size / 9 - 1) * 9 + 4;
        holder.set(backSlot, item(Material.ARROW, "&7Back"), p -> openAllyMenu(p));
        fill(holder, Material.BLACK_STAINED_GLASS_PANE);
        player.openInventory(holder.getInventory());
    }

    // ── Settings ──────────────────────────────────────────────────────────────

    public void openSettings(Player player) {
        // Opening Settings is leader-only. The rename and tag buttons only register a prompt, and
        // handleChatInput checks leadership again when the text arrives.
        Team team = plugin.getTeamManager().getTeamByPlayer(player);
        if (team == null) { MessageUtil.send(player, MessageUtil.ERR_NO_TEAM); return; }
        if (!team.isLeader(player.getUniqueId())) { MessageUtil.send(player, MessageUtil.ERR_NOT_LEADER); return; }
        DynamicMenuHolder holder = menu("&8Settings — " + team.getName(), 36);

        holder.set(10,
            item(Material.NAME_TAG, "&bRename Team", "&7Current: &f" + team.getName(), "&eClick to rename"),
            p -> {
                Team t = plugin.getTeamManager().getTeamByPlayer(p);
                if (t == null) return;
                close(p);
                pendingInput.put(p.getUniqueId(), new PendingInput(InputAction.RENAME_TEAM, t.getId()));
                MessageUtil.send(p, "<aqua>Type the new team name <dark_gray>(or <red>cancel<dark_gray>):");
            }
        );
        holder.set(12,
            item(Material.FEATHER, "&eSet Team Tag",
                "&7Current: " + (team.getTag() != null ? "&f[" + team.getTag() + "]" : "&8None"),
                "&eClick to set tag"),
            p -> {
                Team t = plugin.getTeamManager().getTeamByPlayer(p);
                if (t == null) return;
                close(p);
                pendingInput.put(p.getUniqueId(), new PendingInput(InputAction.SET_TAG, t.getId()));
                // Closes the menu and waits for the tag in chat. The length limit and the clearing
                // rule are applied in handleChatInput's SET_TAG branch.
                MessageUtil.send(p, "<aqua>Type the team tag <dark_gray>(3 chars max, or <red>cancel<dark_gray> to clear):");
            }
        );
        String ffLabel = team.isFriendlyFireEnabled() ? "&cFriendly Fire: &aOn" : "&aFriendly Fire: &cOff";
        holder.set(14, item(Material.FLINT_AND_STEEL, ffLabel, "&7Click to toggle friendly fire"),
            p -> {
                Team t = plugin.getTeamManager().getTeamByPlayer(p);
                if (t == null) return;
                // The flag is flipped on the team object and saved through storage before the
                // message reads it back, so the message shows the new value.
                t.setFriendlyFireEnabled(!t.isFriendlyFireEnabled());
                plugin.getStorage().saveTeam(t);
                MessageUtil.send(p, "<yellow>Friendly fire is now <white>" + (t.isFriendlyFireEnabled() ? "enabled" : "disabled") + "<yellow>.");
                openSettings(p);
            }
        );
        // Fetched once when the menu is built and captured by the set-home click action.
        ClaimManager cm = plugin.getClaimManager();
        holder.set(16,
            item(Material.COMPASS, "&aSet Team Home", "&7Stand in your team's land", "&eClick to set home here"),
            p -> {
                Team t = plugin.getTeamManager().getTeamByPlayer(p);
                if (t == null) return;
                // The home is set only inside a chunk claimed by the clicker's team. A clone of
                // the location is passed, so the stored home is a separate object from the one the
                // player's location was read from.
                Claim claim = cm.getClaimAt(p.getLocation().getChunk());
                if (claim != null && claim.getTeamId().equals(t.getId())) {
                    plugin.getTeamManager().setTeamHome(t, p.getLocation().clone());
                    MessageUtil.send(p, plugin.getConfigManager().getMessage("team-home-set", java.util.Map.of("team", t.getName())));
                } else {
                    MessageUtil.send(p, plugin.getConfigManager().getMessage("team-home-claim-only"));
                }
                openSettings(p);
            }
        );
        holder.set(19,
            item(Material.ENDER_PEARL, "&dGo to Team Home", "&7Teleport to your team home"),
            p -> {
                Team t = plugin.getTeamManager().getTeamByPlayer(p);
                if (t == null) return;
                Location home = plugin.getTeamManager().getTeamHome(t);
                // Checked in order: no home set, then the feature disabled in config, then the
                // warmup. The first failing check sends its message and stops.
                if (home == null) {
                    MessageUtil.send(p, plugin.getConfigManager().getMessage("team-home-missing"));
                    return;
                }
                if (!plugin.getConfigManager().isTeamHomeEnabled()) {
                    MessageUtil.send(p, plugin.getConfigManager().getMessage("team-home-disabled"));
                    return;
                }
                // The warmup is in seconds. The delayed task runs after warmup*20 ticks, so 3
                // seconds means 60 ticks at the server's 20 ticks per second. Zero or less
                // teleports at once.
                int warmup = plugin.getConfigManager().getTeamHomeWarmupSeconds();
                if (warmup <= 0) {
                    p.teleport(home);
                    MessageUtil.send(p, plugin.getConfigManager().getMessage("team-home-teleported"));
                    return;
                }
                // A copy of the position at click time, compared after the warmup when
                // cancel-on-move is enabled.
                Location start = p.getLocation().clone();
                boolean cancelOnMove = plugin.getConfigManager().isTeamHomeCancelOnMove();
                MessageUtil.send(p, plugin.getConfigManager().getMessage("team-home-warmup", java.util.Map.of("time", Integer.toString(warmup))));
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    // If the player logged out during the warmup, the task ends without
                    // teleporting or messaging.
                    if (!p.isOnline()) return;
                    if (cancelOnMove) {
                        Location now = p.getLocation();
                        // With cancel-on-move, changing world or moving more than 0.5 blocks (a
                        // squared distance above 0.25) cancels the teleport. Turning the head in
                        // place does not count, because distanceSquared compares positions only.
                        if (!now.getWorld().equals(start.getWorld()) || now.distanceSquared(start) > 0.25) {
                            MessageUtil.send(p, plugin.getConfigManager().getMessage("team-home-cancelled"));
                            return;
                        }
                    }
                    p.teleport(home);
                    MessageUtil.send(p, plugin.getConfigManager().getMessage("team-home-teleported"));
                }, warmup * 20L);
            }
        );
        holder.set(20,
            item(Material.EMERALD, "&aAllies", "&7View and manage team alliances"),
            this::openAllyMenu
        );
        holder.set(21,
            item(Material.GRASS_BLOCK, "&eUnclaim This Chunk", "&7Remove the land claim you are standing on"),
            p -> {
                Team t = plugin.getTeamManager().getTeamByPlayer(p);
                if (t == null || !t.isLeader(p.getUniqueId())) { MessageUtil.send(p, MessageUtil.ERR_NOT_LEADER); openSettings(p); return; }
                // A false result from unclaimChunk is reported with the not-your-claim message.
                // Either way the settings menu reopens.
                if (plugin.getClaimManager().unclaimChunk(p.getLocation().getChunk(), t)) {
                    MessageUtil.send(p, plugin.getConfigManager().getMessage("unclaim-success"));
                } else {
                    MessageUtil.send(p, plugin.getConfigManager().getMessage("not-your-claim"));
                }
                openSettings(p);
            }
        );
        holder.set(23,
            item(Material.TNT, "&cUnclaim All Land", "&cRemoves &lall&r&c of your team's claims!"),
            p -> {
                Team t = plugin.getTeamManager().getTeamByPlayer(p);
                if (t == null || !t.isLeader(p.getUniqueId())) { MessageUtil.send(p, MessageUtil.ERR_NOT_LEADER); openSettings(p); return; }
                // The claim count in the dialog is read when the dialog opens. The confirm action
                // rechecks the team and leadership, then reports the count that
                // removeAllTeamClaims returns.
                openConfirm(p, "&cUnclaim All Land",
                    "&cThis removes &lall " + plugin.getClaimManager().getClaimCount(t.getId()) + " &rclaims from &f" + t.getName() + "&c!",
                    () -> {
                        Team currentTeam = plugin.getTeamManager().getTeamByPlayer(p);
                        if (currentTeam == null || !currentTeam.isLeader(p.getUniqueId())) return;
                        int removed = plugin.getClaimManager().removeAllTeamClaims(currentTeam.getId());
                        MessageUtil.send(p, plugin.getConfigManager().getMessage("unclaim-all-success",
                            java.util.Map.of("count", Integer.toString(removed), "team", currentTeam.getName())));
                        openSettings(p);
                    },
                    () -> openSettings(p)
                );
            }
        );
        // Slot 31 is the centre of the bottom row in this 36-slot menu.
        holder.set(31, item(Material.ARROW, "&7Back to Menu"), this::openMainMenu);
        fill(holder, Material.BLACK_STAINED_GLASS_PANE);
        player.openInventory(holder.getInventory());
    }

    // ── Sub-dialogs ───────────────────────────────────────────────────────────

    private void openSingleInviteConfirm(Player player, UUID teamId) {
        Team team = plugin.getTeamManager().getTeamById(teamId);
        // The invite's team may have been disbanded since the invite was sent. Then no dialog
        // opens.
        if (team == null) { MessageUtil.send(player, "<red>That team no longer exists."); return; }
        openConfirm(player,
            "&aAccept Invite: " + team.getName(), "&7Join team &b" + team.getName() + "&7?",
            () -> {
                // acceptInvite decides whether the invite still applies. A false result sends the
                // not-invited message and no broadcast.
                if (!plugin.getTeamManager().acceptInvite(player.getUniqueId(), teamId)) {
                    MessageUtil.send(player, plugin.getConfigManager().getMessage("team-join-not-invited"));
                    openMainMenu(player); return;
                }
                MessageUtil.send(player, plugin.getConfigManager().getMessage("team-joined", java.util.Map.of("team", team.getName())));
                for (UUID mid : team.getMembers()) {
                    Player m = Bukkit.getPlayer(mid);
                    // The joining player is skipped in the broadcast, since they already got the
                    // team-joined message.
                    if (m != null && !mid.equals(player.getUniqueId())) {
                        MessageUtil.send(m, plugin.getConfigManager().getMessage("team-member-joined-broadcast", java.util.Map.of("player", player.getName(), "team", team.getName())));
                    }
                }
                openMainMenu(player);
            },
            () -> openMainMenu(player)
        );
    }

    private void openMultiInviteMenu(Player player, List<UUID> teamIds) {
        // One row more than the invites need, for the back button.
        int size = Math.min(54, Math.max(27, (int) Math.ceil((teamIds.size() + 9) / 9.0) * 9));
        // Example: 5 invites give ceil(14/9)=2, so 18, raised to 27. 20 invites give ceil(29/9)=4,
        // so 36 slots with invites in 0-26 and Back at 31.
        DynamicMenuHolder holder = menu("&8Pending Invites", size);
        int slot = 0;
        for (UUID teamId : teamIds) {
            // The last row is kept for the back button; further invites are not listed.
            if (slot >= size - 9) break;
            Team team = plugin.getTeamManager().getTeamById(teamId);
            // An invite whose team no longer exists is skipped without using a slot, so the list
            // has no gaps.
            if (team == null) continue;
            String tname = team.getName();
            holder.set(slot,
                item(Material.PAPER, "&a" + tname, "&7" + team.getMemberCount() + " members", "&eClick to accept"),
                p -> {
                    // Accepting is tried before the team is read again. On failure the player gets
                    // the not-invited message and the main menu.
                    if (!plugin.getTeamManager().acceptInvite(p.getUniqueId(), teamId)) {
                        MessageUtil.send(p, plugin.getConfigManager().getMessage("team-join-not-invited"));
                        openMainMenu(p); return;
                    }
                    Team t = plugin.getTeamManager().getTeamById(teamId);
                    if (t != null) {
                        MessageUtil.send(p, plugin.getConfigManager().getMessage("team-joined", java.util.Map.of("team", tname)));
                        for (UUID mid : t.getMembers()) {
                            Player m = Bukkit.getPlayer(mid);
                            if (m != null && !mid.equals(p.getUniqueId())) {
                                MessageUtil.send(m, plugin.getConfigManager().getMessage("team-member-joined-broadcast", java.util.Map.of("player", p.getName(), "team", tname)));
                            }
                        }
                    }
                    openMainMenu(p);
                }
            );
            slot++;
        }
        holder.set(size - 5, item(Material.ARROW, "&7Back"), this::openMainMenu);
        fill(holder, Material.BLACK_STAINED_GLASS_PANE);
        player.openInventory(holder.getInventory());
    }

    private void openConfirmLeave(Player player, Team team) {
        openConfirm(player,
            "&cLeave Team: " + team.getName(),
            "&7Are you sure you want to leave &b" + team.getName() + "&7?",
            () -> {
                Team t = plugin.getTeamManager().getTeamByPlayer(player);
                if (t == null) { openMainMenu(player); return; }
                // Rechecked at confirm time, because leadership may have been transferred to this
                // player while the dialog was open.
                if (t.isLeader(player.getUniqueId())) { MessageUtil.send(player, plugin.getConfigManager().getMessage("team-leader-must-disband")); openMainMenu(player); return; }
                // A false result from leaveTeam stops here with a generic message, before any
                // broadcast.
                if (!plugin.getTeamManager().leaveTeam(player)) { MessageUtil.send(player, "<red>Could not leave the team."); openMainMenu(player); return; }
                MessageUtil.send(player, plugin.getConfigManager().getMessage("team-left"));
                for (UUID mid : t.getMembers()) {
                    Player m = Bukkit.getPlayer(mid);
                    if (m != null) MessageUtil.send(m, plugin.getConfigManager().getMessage("team-member-left-broadcast", java.util.Map.of("player", player.getName())));
                }
                openMainMenu(player);
            },
            () -> openMainMenu(player)
        );
    }

    private void openConfirmDisband(Player player, Team team) {
        openConfirm(player,
            "&4Disband Team: " + team.getName(),
            "&cThis will &ldelete&r&c your team and all claims!",
            () -> {
                Team t = plugin.getTeamManager().getTeamByPlayer(player);
                if (t == null || !t.isLeader(player.getUniqueId())) { openMainMenu(player); return; }
                String teamName = t.getName();
                // Members are notified from a copy of the member set before claims are removed and
                // the team is disbanded, so the list and name are still available to read.
                for (UUID mid : new ArrayList<>(t.getMembers())) {
                    Player m = Bukkit.getPlayer(mid);
                    if (m != null) MessageUtil.send(m, plugin.getConfigManager().getMessage("team-disband-broadcast", java.util.Map.of("team", teamName)));
                }
                // The team's claims are removed first, then the team itself is disbanded.
                plugin.getClaimManager().removeAllTeamClaims(t.getId());
                plugin.getTeamManager().disbandTeam(t.getId());
                openMainMenu(player);
            },
            () -> openMainMenu(player)
        );
    }

    /**
     * Shared yes/no dialog: Confirm sits in slot 11 and Cancel in slot 15. Both callbacks ignore
     * the clicking player and act on whatever the caller captured.
     */
    private void openConfirm(Player player, String title, String description, Runnable onConfirm, Runnable onCancel) {
        DynamicMenuHolder holder = menu(title, 27);
        holder.set(11, item(Material.RED_CONCRETE,   "&cConfirm", description, "&7Click to proceed"), p -> onConfirm.run());
        holder.set(15, item(Material.GREEN_CONCRETE, "&aCancel",  "&7Click to go back"),              p -> onCancel.run());
        fill(holder, Material.BLACK_STAINED_GLASS_PANE);
        player.openInventory(holder.getInventory());
    }

    // ── Chat input ────────────────────────────────────────────────────────────

    /** Returns true if this player has a pending chat input expected. */
    public boolean hasPendingInput(UUID playerUuid) {
        // Only tests for a waiting prompt; the entry stays in place until handleChatInput removes
        // it.
        return pendingInput.containsKey(playerUuid);
    }

    /**
     * @return true if the message was consumed as input.
     */
    public boolean handleChatInput(Player player, String rawInput) {
        // The prompt is removed before anything else, so each prompt takes exactly one message. An
        // invalid answer ends it, and the player has to start again from a menu.
        PendingInput pending = pendingInput.remove(player.getUniqueId());
        if (pending == null) return false;

        // The word cancel, in any letter case, aborts every kind of prompt, and this check runs
        // before the SET_TAG branch.
        if (rawInput.equalsIgnoreCase("cancel")) {
            MessageUtil.send(player, "<gray>Action cancelled.");
            // Menus are reopened through scheduleTask, which runs them on the server's main thread
            // on a later tick.
            scheduleTask(() -> openMainMenu(player));
            return true;
        }

        switch (pending.action()) {
            case CREATE_TEAM -> {
                String name = rawInput.trim();
                // Names must be 1 to 20 ASCII letters, digits or underscores after trimming.
                // Red_Wolves passes, and Red Wolves fails on the space.
                if (!name.matches("[a-zA-Z0-9_]{1,20}")) {
                    MessageUtil.send(player, plugin.getConfigManager().getMessage("team-create-invalid-name"));
                    scheduleTask(() -> openMainMenu(player)); return true;
                }
                // The new team belongs to the realm that resolveRealm returns for the player's
                // current world.
                String realm = plugin.getTeamManager().resolveRealm(player.getWorld());
                if (!plugin.getTeamManager().createTeam(player.getUniqueId(), name, realm)) {
                    MessageUtil.send(player, plugin.getConfigManager().getMessage("team-create-fail"));
                    scheduleTask(() -> openMainMenu(player)); return true;
                }
                MessageUtil.send(player, plugin.getConfigManager().getMessage("team-created", java.util.Map.of("team", name)));
                scheduleTask(() -> openMainMenu(player));
            }
            case RENAME_TEAM -> {
                Team team = plugin.getTeamManager().getTeamById(pending.teamId());
                // The team is looked up by the stored id. If it is gone or no longer led by this
                // player, the main menu reopens without a message.
                if (team == null || !team.isLeader(player.getUniqueId())) { scheduleTask(() -> openMainMenu(player)); return true; }
                String newName = rawInput.trim();
                if (!newName.matches("[a-zA-Z0-9_]{1,20}")) {
                    MessageUtil.send(player, plugin.getConfigManager().getMessage("team-rename-invalid"));
                    scheduleTask(() -> openSettings(player)); return true;
                }
                // A false result from renameTeam is reported as the name being taken.
                if (!plugin.getTeamManager().renameTeam(team, newName)) {
                    MessageUtil.send(player, plugin.getConfigManager().getMessage("team-rename-taken", java.util.Map.of("team", newName)));
                    scheduleTask(() -> openSettings(player)); return true;
                }
                MessageUtil.send(player, plugin.getConfigManager().getMessage("team-rename-success", java.util.Map.of("team", newName)));
                scheduleTask(() -> openSettings(player));
            }
            case SET_TAG -> {
                Team team = plugin.getTeamManager().getTeamById(pending.teamId());
                if (team == null || !team.isLeader(player.getUniqueId())) { scheduleTask(() -> openMainMenu(player)); return true; }
                String tag = rawInput.trim();
                // Up to 6 characters after trimming are accepted, so a 7-character tag is
                // rejected.
                if (tag.length() > 6) {
                    MessageUtil.send(player, "<red>Tag too long (max 6 characters).");
                    scheduleTask(() -> openSettings(player)); return true;
                }
                // Text that is empty after trimming clears the tag, stored as null, and the
                // message then reports it as cleared.
                team.setTag(tag.isEmpty() ? null : tag);
                plugin.getStorage().saveTeam(team);
                MessageUtil.send(player, plugin.getConfigManager().getMessage("team-tag-success", java.util.Map.of("tag", tag.isEmpty() ? "cleared" : tag)));
                scheduleTask(() -> openSettings(player));
            }
            case INVITE_BY_NAME -> {
                Team team = plugin.getTeamManager().getTeamById(pending.teamId());
                if (team == null || !team.isLeader(player.getUniqueId())) { scheduleTask(() -> openMainMenu(player)); return true; }
                // getPlayerExact matches a full online player name, ignoring case, so an offline
                // or partly typed name is reported as not found.
                Player target = Bukkit.getPlayerExact(rawInput.trim());
                if (target == null) {
                    MessageUtil.send(player, plugin.getConfigManager().getMessage("player-not-found", java.util.Map.of("player", rawInput.trim())));
                    scheduleTask(() -> openMainMenu(player)); return true;
                }
                // Only membership in this team is checked here. The click path in openInviteMenu
                // asks isInTeam instead.
                if (team.isMember(target.getUniqueId())) {
                    MessageUtil.send(player, plugin.getConfigManager().getMessage("already-in-team"));
                    scheduleTask(() -> openMainMenu(player)); return true;
                }
                plugin.getTeamManager().sendInvite(target.getUniqueId(), team.getId());
                MessageUtil.send(player, plugin.getConfigManager().getMessage("invite-sent", java.util.Map.of("player", target.getName())));
                MessageUtil.send(target, plugin.getConfigManager().getMessage("invite-received", java.util.Map.of("team", team.getName())));
                scheduleTask(() -> openMainMenu(player));
            }
        }
        return true;
    }

    // ── Inventory helpers ─────────────────────────────────────────────────────

    private DynamicMenuHolder menu(String title, int size) {
        // The holder is created first and passed to createInventory, then given the inventory
        // back, so holder and inventory refer to each other.
        DynamicMenuHolder holder = new DynamicMenuHolder();
        // & codes are turned into § codes first, and the legacySection serializer then parses them
        // into the Component title.
        Component titleComp = LEGACY.deserialize(ChatColor.translateAlternateColorCodes('&', title));
        Inventory inv = Bukkit.createInventory(holder, size, titleComp);
        holder.setInventory(inv);
        return holder;
    }

    private void fill(DynamicMenuHolder holder, Material mat) {
        // A single space as the display name gives the padding panes a blank tooltip.
        ItemStack filler = item(mat, " ");
        Inventory inv = holder.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            // Only empty slots are filled, so fill must run after all buttons are placed. Each
            // slot gets its own clone of the filler.
            if (inv.getItem(i) == null) inv.setItem(i, filler.clone());
        }
    }

    private ItemStack item(Material mat, String name, String... lore) {
        ItemStack stack = new ItemStack(mat);
        stack.editMeta(meta -> {
            meta.displayName(LEGACY.deserialize(ChatColor.translateAlternateColorCodes('&', name)));
            // Lore is set only when lines are given. An empty string line becomes a blank spacer
            // line, as used in the team info book.
            if (lore.length > 0) {
                meta.lore(Arrays.stream(lore)
                    .map(l -> LEGACY.deserialize(ChatColor.translateAlternateColorCodes('&', l)))
                    .toList());
            }
            // Hides attribute modifiers and extra tooltip text, such as a sword's damage, so
            // buttons show only their name and lore.
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        });
        return stack;
    }

    private ItemStack skull(UUID uuid, String name, String... lore) {
        ItemStack stack = new ItemStack(Material.PLAYER_HEAD);
        stack.editMeta(SkullMeta.class, meta -> {
            // The head's texture follows the player looked up by this UUID.
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(uuid));
            meta.displayName(LEGACY.deserialize(ChatColor.translateAlternateColorCodes('&', name)));
            if (lore.length > 0) {
                meta.lore(Arrays.stream(lore)
                    .map(l -> LEGACY.deserialize(ChatColor.translateAlternateColorCodes('&', l)))
                    .toList());
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        });
        return stack;
    }

    private void close(Player player) {
        // Closing is deferred to a scheduled task, so it runs after the current event handling
        // rather than inside it.
        scheduleTask(player::closeInventory);
    }

    private void scheduleTask(Runnable r) {
        // runTask queues r to run on the server's main thread on the next tick.
        Bukkit.getScheduler().runTask(plugin, r);
    }

    private static String roleName(TeamRole role) {
        // A null role and MEMBER both read Member. The default branch covers MEMBER and any role
        // not listed above.
        if (role == null) return "Member";
        return switch (role) {
            case MINER      -> "Miner";
            case LUMBERJACK -> "Lumberjack";
            case FARMER     -> "Farmer";
            default         -> "Member";
        };
    }
}
