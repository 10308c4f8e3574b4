/*
 * Presents the team plugin's menus to Bedrock players as native forms and turns each button press
 * or form entry into calls on the team and claim managers. Most menus build a form together with a
 * list of action keys kept in the same order as the buttons, and register a result handler that
 * maps the clicked index back to a key. Handlers hop to the main thread through sync, look up the
 * player and their current team again, and re-check leadership where an action needs it. They then
 * perform the change, send chat feedback and usually open the next or a refreshed form, so the
 * menus chain into one another. Closing a form mostly ends the chain with no message.
 */
package com.dorrenex.gui;

import com.dorrenex.TeamX;
import com.dorrenex.managers.ClaimManager;
import com.dorrenex.managers.TeamManager;
import com.dorrenex.models.Claim;
import com.dorrenex.models.Team;
import com.dorrenex.models.TeamRole;
import com.dorrenex.utils.MessageUtil;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.ModalForm;
import org.geysermc.cumulus.form.SimpleForm;

/**
 * Builds and sends Cumulus native forms to Floodgate (Bedrock) players.
 *
 * <p>Form result callbacks hand their work back to the main server thread via
 * {@link #sync(Runnable)} and look the player up again by UUID inside the task
 * instead of reusing the original {@link Player} reference.
 */
public final class BedrockFormHandler {

    /**
     * Selects which of the two flows sendConfirmModal runs; any value other than DISBAND is
     * handled as leaving.
     */
    private enum ConfirmAction { LEAVE, DISBAND }

    /**
     * Supplies the managers, config messages and Floodgate hook, and owns the tasks scheduled by
     * sync.
     */
    private final TeamX plugin;

    public BedrockFormHandler(TeamX plugin) {
        this.plugin = plugin;
    }

    /**
     * The managers are fetched from the plugin on every call rather than kept in fields; tm()
     * serves team, invite, ally and chat state, and cm() serves claims.
     */
    private TeamManager  tm() { return plugin.getTeamManager(); }
    private ClaimManager cm() { return plugin.getClaimManager(); }

    /** Schedule a Runnable back onto the main server thread. */
    private void sync(Runnable r) {
        // runTask queues the Runnable to run on the main thread on a later tick, so the form
        // callback returns at once and every Bukkit and manager call inside a handler runs on the
        // main thread.
        Bukkit.getScheduler().runTask(plugin, r);
    }

    /** Send a form to the player via their UUID. */
    private void sendForm(Player player, Form form) {
        // Delivery goes through the Floodgate API keyed by UUID; the Player object is only used to
        // read that UUID.
        plugin.getFloodgateHook().getApi().sendForm(player.getUniqueId(), form);
    }

    // ── Main team menu ────────────────────────────────────────────────────────

    /**
     * Dispatches to the correct main menu based on whether the player is currently
     * in a team.
     */
    public void sendMainMenu(Player player) {
        // The team is resolved fresh on each call, so calling sendMainMenu again after any change
        // picks the variant that matches the player's current membership.
        Team team = tm().getTeamByPlayer(player);
        if (team == null) {
            sendMainMenuNoTeam(player);
        } else {
            sendMainMenuHasTeam(player, team);
        }
    }

    // ── Main menu — players without a team ───────────────────────────────────

    private void sendMainMenuNoTeam(Player player) {
        // The pending invite team IDs decide whether the invite button appears and what it says;
        // with three invites the label reads View Invites (3).
        java.util.List<java.util.UUID> invites = tm().getPendingInviteTeamIds(player.getUniqueId());
        boolean hasPending = !invites.isEmpty();

        // actions holds one key per button, in the order the buttons are added, so the clicked
        // index can be turned back into a key; with a pending invite the list is CREATE at 0 and
        // ACCEPT at 1.
        java.util.List<String> actions = new java.util.ArrayList<>();
        SimpleForm.Builder b = SimpleForm.builder()
                .title("Teams")
                .content("You are not in a team yet.\nChoose one option below.");

        b.button("Create Team");          actions.add("CREATE");
        if (hasPending) {
            String label = invites.size() == 1
                    ? "View Invite"
                    : "View Invites (" + invites.size() + ")";
            b.button(label);              actions.add("ACCEPT");
        }

        // Closing or dismissing the form ends the menu flow without any message.
        b.closedOrInvalidResultHandler(() -> {});
        b.validResultHandler(response -> {
            // Only the clicked index is read on the form callback, and that int is what the
            // main-thread task receives.
            int id = response.clickedButtonId();
            sync(() -> {
                // The player may have disconnected between sending the form and answering it; a
                // null lookup drops the response.
                Player p = Bukkit.getPlayer(player.getUniqueId());
                if (p == null) return;
                // An index past the end maps to an empty key, which matches no case and does
                // nothing.
                String action = id < actions.size() ? actions.get(id) : "";
                switch (action) {
                    case "CREATE" -> sendCreateTeamForm(p);
                    case "ACCEPT" -> sendAcceptInviteForm(p);
                }
            });
        });
        sendForm(player, b.build());
    }

    // ── Main menu — players with a team ──────────────────────────────────────

    private void sendMainMenuHasTeam(Player player, Team team) {
        // Leadership decides which buttons appear below; the figures in the content are read when
        // the form is sent and do not change while it is open.
        boolean leader   = team.isLeader(player.getUniqueId());
        int     claims   = cm().getClaimCount(team.getId());
        int     maxClaims = cm().getMaxClaims(team);
        // The label shows the chat state at send time; the CHAT handler reads the live state again
        // before flipping it.
        String  chatState = tm().isTeamChatEnabled(player) ? "ON" : "OFF";

        String content =
                "Team: " + team.getName() + "\n" +
                "Members: " + team.getMemberCount() + "  |  Claims: " + claims + " / " + maxClaims + "\n" +
                "Level: " + team.getLevel();

        java.util.List<String> actions = new java.util.ArrayList<>();
        SimpleForm.Builder b = SimpleForm.builder()
                .title("Teams")
                .content(content);

        // For a leader the buttons are INFO 0, MEMBERS 1, SETTINGS 2, ALLIES 3, CHAT 4 and DISBAND
        // 5; for a member they are INFO 0, ALLIES 1, CHAT 2 and LEAVE 3, so the same index means
        // different things depending on the role at send time.
        b.button("Team & Land");          actions.add("INFO");
        if (leader) {
            b.button("Players");          actions.add("MEMBERS");
            b.button("Settings");         actions.add("SETTINGS");
        }
        b.button("Allies");               actions.add("ALLIES");
        b.button("Team Chat: " + chatState); actions.add("CHAT");
        if (leader) {
            b.button("Disband Team");     actions.add("DISBAND");
        } else {
            b.button("Leave Team");       actions.add("LEAVE");
        }

        b.closedOrInvalidResultHandler(() -> {});
        b.validResultHandler(response -> {
            int id = response.clickedButtonId();
            sync(() -> {
                Player p = Bukkit.getPlayer(player.getUniqueId());
                if (p == null) return;
                // The team is looked up again instead of reusing the captured one, so a player who
                // left or was removed while the form was open is sent to the no-team menu.
                Team t = tm().getTeamByPlayer(p);
                if (t == null) { sendMainMenu(p); return; }

                // The key comes from the list captured when this form was built; the settings
                // handler checks leadership again before applying anything.
                String action = id < actions.size() ? actions.get(id) : "";
                switch (action) {
                    case "INFO"     -> sendMyTeamMenu(p, t);
                    case "MEMBERS"  -> sendMemberListForm(p, t);
                    case "SETTINGS" -> sendSettingsForm(p, t);
                    case "ALLIES"   -> sendAllyMenuForm(p, t);
                    case "CHAT" -> {
                        // The new value comes from the live chat state, not from the label, so a
                        // stale button still flips whatever the current setting is.
                        boolean nowOn = !tm().isTeamChatEnabled(p);
                        tm().setTeamChatEnabled(p, nowOn);
                        MessageUtil.send(p,
                                nowOn ? plugin.getConfigManager().getMessage("teamchat-enabled",
                                                java.util.Map.of("team", t.getName()))
                                      : plugin.getConfigManager().getMessage("teamchat-disabled"));
                        sendMainMenu(p); // refresh so the toggle label updates
                    }
                    // Leave and disband both pass through a confirmation modal, and nothing
                    // changes until its first button is pressed.
                    case "LEAVE"   -> sendConfirmModal(p, t, ConfirmAction.LEAVE);
                    case "DISBAND" -> sendConfirmModal(p, t, ConfirmAction.DISBAND);
                }
            });
        });
        sendForm(player, b.build());
    }

    // My Team / Land (leaders also get home and claim actions)

    public void sendMyTeamMenu(Player player, Team team) {
        // Claim count, claim limit and XP to the next level are read once to fill the text body.
        int claims    = cm().getClaimCount(team.getId());
        int maxClaims = cm().getMaxClaims(team);
        int xpNeeded  = tm().getExperienceToNextLevel(team);

        StringBuilder memberList = new StringBuilder();
        // Each member is named from the online player if present, otherwise from the offline
        // record, and finally from the first eight characters of the UUID string when no name is
        // known; the leader gets a (Leader) suffix, and names are separated by commas.
        for (java.util.UUID id : team.getMembers()) {
            if (memberList.length() > 0) memberList.append(", ");
            Player online  = Bukkit.getPlayer(id);
            String name    = online != null ? online.getName() : Bukkit.getOfflinePlayer(id).getName();
            if (name == null) name = id.toString().substring(0, 8);
            if (team.isLeader(id)) name += " (Leader)";
            memberList.append(name);
        }

        // The tag and its brackets are left out when the tag is null, and the home line shows
        // getHomeWorld's value when a home exists, otherwise Not set.
        String content =
                "Team: " + team.getName() + (team.getTag() != null ? "  [" + team.getTag() + "]" : "") + "\n" +
                "Claims: " + claims + " / " + maxClaims + "  |  XP to next: " + xpNeeded + "\n" +
                "Level: " + team.getLevel() + "\n" +
                "Friendly Fire: " + (team.isFriendlyFireEnabled() ? "On" : "Off") + "\n" +
                "Home: " + (team.hasHome() ? team.getHomeWorld() : "Not set") + "\n\n" +
                "Members:\n" + memberList;

        java.util.List<String> actions = new java.util.ArrayList<>();
        SimpleForm.Builder b = SimpleForm.builder()
                .title("Team: " + team.getName())
                .content(content);

        // Everyone gets HOME and BACK, and leaders also get SETHOME and UNCLAIM between them, so a
        // leader's indexes run HOME 0, SETHOME 1, UNCLAIM 2, BACK 3 and a member's run HOME 0,
        // BACK 1.
        b.button("Go to Team Home");          actions.add("HOME");
        if (team.isLeader(player.getUniqueId())) {
            b.button("Set Team Home Here");   actions.add("SETHOME");
            b.button("Unclaim This Chunk");   actions.add("UNCLAIM");
        }
        b.button("Back to Menu");             actions.add("BACK");

        b.closedOrInvalidResultHandler(() -> {});
        b.validResultHandler(response -> {
            int index = response.clickedButtonId();
            sync(() -> {
                Player p = Bukkit.getPlayer(player.getUniqueId());
                if (p == null) return;
                Team t = tm().getTeamByPlayer(p);
                if (t == null) { sendMainMenu(p); return; }

                String action = index < actions.size() ? actions.get(index) : "";
                switch (action) {
                    case "HOME" -> {
                        // A team without a home yields null here; the handler reports it and stops
                        // without reopening the menu.
                        Location home = tm().getTeamHome(t);
                        if (home == null) {
                            MessageUtil.send(p, plugin.getConfigManager().getMessage("team-home-missing"));
                            return;
                        }
                        p.teleport(home);
                        MessageUtil.send(p, plugin.getConfigManager().getMessage("team-home-teleported"));
                    }
                    case "SETHOME" -> {
                        // Leadership is checked again at click time because the button list was
                        // fixed when the form was sent.
                        if (!t.isLeader(p.getUniqueId())) { MessageUtil.send(p, MessageUtil.ERR_NOT_LEADER); return; }
                        // A home may only be set inside a chunk claimed by this same team; an
                        // unclaimed chunk or another team's claim is refused with a message.
                        Claim claim = cm().getClaimAt(p.getLocation().getChunk());
                        if (claim == null || !claim.getTeamId().equals(t.getId())) {
                            MessageUtil.send(p, plugin.getConfigManager().getMessage("team-home-claim-only"));
                            return;
                        }
                        // clone gives the manager a separate Location object instead of the one
                        // returned for the player.
                        tm().setTeamHome(t, p.getLocation().clone());
                        MessageUtil.send(p, plugin.getConfigManager().getMessage("team-home-set",
                                java.util.Map.of("team", t.getName())));
                    }
                    case "UNCLAIM" -> {
                        if (!t.isLeader(p.getUniqueId())) { MessageUtil.send(p, MessageUtil.ERR_NOT_LEADER); return; }
                        // unclaimChunk reports success as a boolean; false is shown as
                        // not-your-claim, and in both cases the menu is rebuilt.
                        if (cm().unclaimChunk(p.getLocation().getChunk(), t)) {
                            MessageUtil.send(p, plugin.getConfigManager().getMessage("unclaim-success"));
                        } else {
                            MessageUtil.send(p, plugin.getConfigManager().getMessage("not-your-claim"));
                        }
                        sendMyTeamMenu(p, t); // refresh so claim count updates
                    }
                    case "BACK" -> sendMainMenu(p);
                }
            });
        });
        sendForm(player, b.build());
    }

    // Public team info (read-only)

    public void sendPublicTeamInfo(Player player, Team team) {
        // Builds the same summary as sendMyTeamMenu, minus the home line, for viewing any team
        // without offering actions.
        int claims    = cm().getClaimCount(team.getId());
        int maxClaims = cm().getMaxClaims(team);
        int xpNeeded  = tm().getExperienceToNextLevel(team);

        // Member names use the same online, offline, then UUID-prefix fallback chain as
        // resolveName, written out inline here.
        StringBuilder memberList = new StringBuilder();
        for (java.util.UUID id : team.getMembers()) {
            if (memberList.length() > 0) memberList.append(", ");
            Player online  = Bukkit.getPlayer(id);
            String name    = online != null ? online.getName() : Bukkit.getOfflinePlayer(id).getName();
            if (name == null) name = id.toString().substring(0, 8);
            if (team.isLeader(id)) name += " (Leader)";
            memberList.append(name);
        }

        String content =
                "Team: " + team.getName() + (team.getTag() != null ? "  [" + team.getTag() + "]" : "") + "\n" +
                "Claims: " + claims + " / " + maxClaims + "  |  XP to next: " + xpNeeded + "\n" +
                "Level: " + team.getLevel() + "\n" +
                "Friendly Fire: " + (team.isFriendlyFireEnabled() ? "On" : "Off") + "\n\n" +
                "Members:\n" + memberList;

        // A single Close button and no-op handlers make this form informational only; no follow-up
        // form is sent.
        SimpleForm form = SimpleForm.builder()
                .title("Team: " + team.getName())
                .content(content)
                .button("Close")
                .closedOrInvalidResultHandler(() -> {})
                .validResultHandler(response -> { /* nothing to do */ })
                .build();
        sendForm(player, form);
    }

    // ── Create team ──────────────────────────────────────────────────────────

    public void sendCreateTeamForm(Player player) {
        // One text input; the placeholder only hints at the rules, which the handler enforces.
        CustomForm form = CustomForm.builder()
                .title("Create a Team")
                .input("Team Name", "e.g. Warriors (letters, numbers, _  — max 20)")
                .closedOrInvalidResultHandler(() -> {})
                .validResultHandler(response -> {
                    // The name is trimmed before validation, so "  Red_Team  " becomes Red_Team,
                    // and the trimmed value is what gets checked and stored.
                    String name = response.asInput().trim();
                    sync(() -> {
                        Player p = Bukkit.getPlayer(player.getUniqueId());
                        if (p == null) return;
                        // Checks run in order: blank, longer than 20, then any character other
                        // than a letter, digit or underscore. Each failure sends a message and
                        // reopens the form for another try; for example, Red Team fails the
                        // character check because of the space.
                        if (name.isBlank()) {
                            MessageUtil.send(p, "<red>Team name cannot be empty.");
                            sendCreateTeamForm(p);
                            return;
                        }
                        if (name.length() > 20) {
                            MessageUtil.send(p, "<red>Team name must be 20 characters or fewer.");
                            sendCreateTeamForm(p);
                            return;
                        }
                        if (!name.matches("[a-zA-Z0-9_]+")) {
                            MessageUtil.send(p, "<red>Team name may only contain letters, numbers, and underscores.");
                            sendCreateTeamForm(p);
                            return;
                        }
                        // Already being in a team is refused without reopening the form, since a
                        // different name would not change the outcome.
                        if (tm().isInTeam(p))          { MessageUtil.send(p, MessageUtil.ERR_ALREADY_IN_TEAM); return; }
                        // Name uniqueness is checked against the player's current world, and the
                        // new team gets the realm that world resolves to.
                        if (tm().isNameTaken(name, p.getWorld())) {
                            MessageUtil.send(p, "<red>A team named <yellow>" + name + " <red>already exists.");
                            sendCreateTeamForm(p);
                            return;
                        }
                        // The creator's UUID is passed first; afterwards the main menu is reopened
                        // and picks its variant from the new membership.
                        tm().createTeam(p.getUniqueId(), name, tm().resolveRealm(p.getWorld()));
                        MessageUtil.send(p, plugin.getConfigManager().getMessage("team-created"));
                        sendMainMenu(p);
                    });
                })
                .build();
        sendForm(player, form);
    }

    // ── Accept invite ────────────────────────────────────────────────────────

    public void sendAcceptInviteForm(Player player) {
        // With no pending invites the player only gets a chat message and no form.
        java.util.List<java.util.UUID> pendingIds = tm().getPendingInviteTeamIds(player.getUniqueId());
        if (pendingIds.isEmpty()) {
            MessageUtil.send(player, plugin.getConfigManager().getMessage("team-join-not-invited"));
            return;
        }

        if (pendingIds.size() == 1) {
            // Single invite — confirm with a modal
            java.util.UUID teamId = pendingIds.get(0);
            // The team ID is captured now, but the team is fetched again on click because it may
            // have been disbanded or filled in the meantime; a team that cannot be found shows as
            // Unknown in the modal.
            Team t = tm().getTeamById(teamId);
            String tName = t != null ? t.getName() : "Unknown";
            ModalForm form = ModalForm.builder()
                    .title("Team Invite")
                    .content("Team: " + tName + "\n\nDo you want to join?")
                    .button1("Join " + tName)
                    .button2("Back")
                    .closedOrInvalidResultHandler(() -> {})
                    .validResultHandler(response -> sync(() -> {
                        Player p = Bukkit.getPlayer(player.getUniqueId());
                        if (p == null) return;
                        // Only the Join button continues; Back or any other answer ends the flow
                        // without opening another form.
                        if (!response.clickedFirst()) return;
                        Team team = tm().getTeamById(teamId);
                        // Joining is refused if the team no longer exists, is full, or
                        // acceptInvite returns false. The checks short-circuit from left to right,
                        // so acceptInvite runs only when the team exists and has room.
                        if (team == null || tm().isTeamFull(team) || !tm().acceptInvite(p.getUniqueId(), teamId)) {
                            MessageUtil.send(p, plugin.getConfigManager().getMessage("team-join-failed"));
                            return;
                        }
                        // The team is read again through the player's membership after joining;
                        // every other online member gets the joined broadcast, and the joining
                        // player is skipped because they already received their own message.
                        Team joined = tm().getTeamByPlayer(p);
                        MessageUtil.send(p, plugin.getConfigManager().getMessage("team-joined"));
                        if (joined != null) {
                            for (java.util.UUID memberId : joined.getMembers()) {
                                if (memberId.equals(p.getUniqueId())) continue;
                                Player member = Bukkit.getPlayer(memberId);
                                if (member != null)
                                    MessageUtil.send(member, plugin.getConfigManager()
                                            .getMessage("team-member-joined-broadcast", java.util.Map.of("player", p.getName())));
                            }
                        }
                        sendMainMenu(p);
                    }))
                    .build();
            sendForm(player, form);
        } else {
            // Multiple invites — show a list of teams to pick from
            java.util.List<java.util.UUID> orderedIds = new java.util.ArrayList<>(pendingIds);
            // The copied ID list and actions stay parallel to the buttons; with two invites the
            // buttons are Join A at 0, Join B at 1 and Cancel at 2.
            java.util.List<String> actions = new java.util.ArrayList<>();
            SimpleForm.Builder b = SimpleForm.builder()
                    .title("Team Invites")
                    .content("Choose a team to join:");
            for (java.util.UUID tid : orderedIds) {
                Team t = tm().getTeamById(tid);
                // A team that cannot be found is labelled with the first eight characters of its
                // UUID but is still offered; clicking it then fails the null check below.
                String label = t != null ? t.getName() : tid.toString().substring(0, 8);
                // The action key for a team button is that team's UUID string, which the handler
                // parses back with UUID.fromString.
                b.button("Join " + label); actions.add(tid.toString());
            }
            b.button("Cancel"); actions.add("CANCEL");
            b.closedOrInvalidResultHandler(() -> {});
            b.validResultHandler(response -> {
                int id = response.clickedButtonId();
                sync(() -> {
                    Player p = Bukkit.getPlayer(player.getUniqueId());
                    if (p == null) return;
                    // An index past the end and the Cancel key both end the flow without reopening
                    // any menu.
                    if (id >= actions.size()) return;
                    String action = actions.get(id);
                    if ("CANCEL".equals(action)) return;
                    java.util.UUID joinTeamId = java.util.UUID.fromString(action);
                    Team team = tm().getTeamById(joinTeamId);
                    // The same three join conditions as the single-invite path apply, evaluated
                    // again at click time.
                    if (team == null || tm().isTeamFull(team) || !tm().acceptInvite(p.getUniqueId(), joinTeamId)) {
                        MessageUtil.send(p, plugin.getConfigManager().getMessage("team-join-failed"));
                        return;
                    }
                    Team joined = tm().getTeamByPlayer(p);
                    MessageUtil.send(p, plugin.getConfigManager().getMessage("team-joined"));
                    if (joined != null) {
                        for (java.util.UUID memberId : joined.getMembers()) {
                            if (memberId.equals(p.getUniqueId())) continue;
                            Player member = Bukkit.getPlayer(memberId);
                            if (member != null)
                                MessageUtil.send(member, plugin.getConfigManager()
                                        .getMessage("team-member-joined-broadcast", java.util.Map.of("player", p.getName())));
                        }
                    }
                    sendMainMenu(p);
                });
            });
            sendForm(player, b.build());
        }
    }

    // Invite player form

    public void sendInviteForm(Player player, Team team) {
        // Candidates are all online players except the sender, anyone already in a team in this
        // team's realm, and anyone who already holds an invite in that realm.
        java.util.List<Player> eligible = new java.util.ArrayList<>();
        for (Player candidate : Bukkit.getOnlinePlayers()) {
            if (candidate.getUniqueId().equals(player.getUniqueId())) continue;
            if (tm().isInTeamInRealm(candidate.getUniqueId(), team.getRealm())) continue;
            if (tm().hasPendingInviteInRealm(candidate.getUniqueId(), team.getRealm())) continue;
            eligible.add(candidate);
        }
        // Sorting by name with case ignored fixes the dropdown order, and the names list keeps
        // that order so a dropdown index maps back to a name.
        eligible.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));

        if (eligible.isEmpty()) {
            // When nobody qualifies, a modal explains it; both of its buttons lead back to the
            // main menu because the handler ignores which one was pressed.
            ModalForm form = ModalForm.builder()
                    .title("Invite Player")
                    .content("No online players can be invited right now.")
                    .button1("OK")
                    .button2("Back")
                    .closedOrInvalidResultHandler(() -> {})
                    .validResultHandler(response -> sync(() -> {
                        Player p = Bukkit.getPlayer(player.getUniqueId());
                        if (p == null) return;
                        sendMainMenu(p);
                    }))
                    .build();
            sendForm(player, form);
            return;
        }

        List<String> names = eligible.stream().map(Player::getName).toList();
        CustomForm form = CustomForm.builder()
                .title("Invite Player")
                .dropdown("Select a player", names)
                .closedOrInvalidResultHandler(() -> {})
                .validResultHandler(response -> {
                    // asDropdown gives the index of the chosen option within names.
                    int idx = response.asDropdown();
                    sync(() -> {
                        Player p = Bukkit.getPlayer(player.getUniqueId());
                        if (p == null) return;
                        Team t = tm().getTeamByPlayer(p);
                        // The viewer must still be in a team and lead it at click time; this is
                        // checked before the index is used.
                        if (t == null || !t.isLeader(p.getUniqueId())) { MessageUtil.send(p, MessageUtil.ERR_NOT_LEADER); return; }
                        if (idx < 0 || idx >= names.size()) return;
                        // The target is found by the name shown in the dropdown, so a player who
                        // went offline after the form was sent yields null and triggers
                        // player-not-found.
                        Player target = Bukkit.getPlayer(names.get(idx));
                        if (target == null) {
                            MessageUtil.send(p, plugin.getConfigManager().getMessage("player-not-found"));
                            return;
                        }
                        // Realm membership is checked again because the target may have joined a
                        // team while the form was open.
                        if (tm().isInTeamInRealm(target.getUniqueId(), t.getRealm())) {
                            MessageUtil.send(p, plugin.getConfigManager().getMessage("invite-target-in-team",
                                    java.util.Map.of("player", target.getName())));
                            return;
                        }
                        // The invite is recorded before any message; the target is told through
                        // sendRaw, and the sender through a normal send.
                        tm().sendInvite(target.getUniqueId(), t.getId());
                        MessageUtil.send(p, plugin.getConfigManager().getMessage("invite-sent",
                                java.util.Map.of("player", target.getName())));
                        MessageUtil.sendRaw(target, plugin.getConfigManager().getMessage("invite-received",
                                java.util.Map.of("team", t.getName())));
                        sendMainMenu(p);
                    });
                })
                .build();
        sendForm(player, form);
    }

    // Player list form (members + invite shortcut)

    public void sendMemberListForm(Player player, Team team) {
        // A copy of the member collection is iterated, so the button order matches orderedMembers.
        java.util.List<java.util.UUID> members = new java.util.ArrayList<>(team.getMembers());

        SimpleForm.Builder b = SimpleForm.builder()
                .title("Players")
                .content("Invite a player or tap a member to manage them.");

        // orderedMembers runs parallel to the buttons, and a null entry stands for Invite Player,
        // which only leaders get. For a leader with three members the indexes are Invite 0,
        // members 1 to 3 and Back 4; for a member, the members start at 0.
        java.util.List<java.util.UUID> orderedMembers = new java.util.ArrayList<>();
        if (team.isLeader(player.getUniqueId())) {
            b.button("Invite Player");
            orderedMembers.add(null); // index 0 = invite action
        }
        for (java.util.UUID id : members) {
            String name  = resolveName(id);
            // The leader is labelled Leader whatever role is stored; the others show their role's
            // display name, plus (online) when connected.
            String role  = team.isLeader(id) ? "Leader" : team.getRole(id).getDisplayName();
            String onlineMark = Bukkit.getPlayer(id) != null ? " (online)" : "";
            b.button(name + " - " + role + onlineMark);
            orderedMembers.add(id);
        }
        // Back has no entry in orderedMembers, so its index equals the list size and is caught by
        // the size check in the handler.
        b.button("Back to Menu");

        b.closedOrInvalidResultHandler(() -> {});
        b.validResultHandler(response -> {
            int index = response.clickedButtonId();
            sync(() -> {
                Player p = Bukkit.getPlayer(player.getUniqueId());
                if (p == null) return;
                Team t = tm().getTeamByPlayer(p);
                if (t == null) { sendMainMenu(p); return; }
                if (index >= orderedMembers.size()) { sendMainMenu(p); return; } // "Back" button
                java.util.UUID target = orderedMembers.get(index);
                // A null entry is the Invite Player slot; any UUID opens that member's action
                // form.
                if (target == null) {
                    sendInviteForm(p, t);
                } else {
                    sendMemberActionForm(p, t, target);
                }
            });
        });
        sendForm(player, b.build());
    }

    // Member action form (tap a specific member)

    /**
     * Per-member action menu: remove from team, change role, or transfer leadership.
     */
    public void sendMemberActionForm(Player player, Team team, java.util.UUID targetUuid) {
        // Name and role are captured at send time and reused in the handler's messages.
        String  targetName = resolveName(targetUuid);
        boolean selfTarget = targetUuid.equals(player.getUniqueId());
        boolean targetIsLeader = team.isLeader(targetUuid);
        boolean viewerIsLeader = team.isLeader(player.getUniqueId());

        java.util.List<String> actions = new java.util.ArrayList<>();
        SimpleForm.Builder b = SimpleForm.builder()
                .title(targetName)
                .content("Role: " + (targetIsLeader ? "Leader" : team.getRole(targetUuid).getDisplayName()) + "\n" +
                         "Select an action:");

        // Management buttons appear only when a leader views another member who is not the leader;
        // otherwise only Back is offered, at index 0. With all of them shown the indexes are
        // REMOVE 0, ROLE 1, TRANSFER 2 and BACK 3.
        if (!selfTarget && viewerIsLeader && !targetIsLeader) {
            b.button("Remove from Team");    actions.add("REMOVE");
            b.button("Change Role");         actions.add("ROLE");
            b.button("Transfer Leadership"); actions.add("TRANSFER");
        }

        b.button("Back to Members");         actions.add("BACK");

        b.closedOrInvalidResultHandler(() -> {});
        b.validResultHandler(response -> {
            int id = response.clickedButtonId();
            sync(() -> {
                Player p = Bukkit.getPlayer(player.getUniqueId());
                if (p == null) return;
                Team t = tm().getTeamByPlayer(p);
                if (t == null) { sendMainMenu(p); return; }

                // An unknown index falls back to BACK here, where most other menus ignore it.
                String action = id < actions.size() ? actions.get(id) : "BACK";
                switch (action) {
                    case "REMOVE" -> {
                        // Within this handler, only REMOVE checks leadership again before acting.
                        if (!t.isLeader(p.getUniqueId())) { MessageUtil.send(p, MessageUtil.ERR_NOT_LEADER); return; }
                        // removeMemberFromTeam returns false on failure, which stops the flow with
                        // a message and no refreshed list.
                        if (!tm().removeMemberFromTeam(t, targetUuid)) {
                            MessageUtil.send(p, plugin.getConfigManager().getMessage("team-remove-failed"));
                            return;
                        }
                        MessageUtil.send(p, plugin.getConfigManager().getMessage("team-remove-success",
                                java.util.Map.of("player", targetName)));
                        // The removed player is notified only if online.
                        Player removed = Bukkit.getPlayer(targetUuid);
                        if (removed != null)
                            MessageUtil.send(removed, plugin.getConfigManager().getMessage("team-remove-notify",
                                    java.util.Map.of("team", t.getName())));
                        sendMemberListForm(p, t); // refresh list after removal
                    }
                    case "ROLE"     -> sendRoleSelectForm(p, t, targetUuid);
                    case "TRANSFER" -> sendTransferConfirmModal(p, t, targetUuid);
                    case "BACK"     -> sendMemberListForm(p, t);
                }
            });
        });
        sendForm(player, b.build());
    }

    // Role selector

    public void sendRoleSelectForm(Player player, Team team, java.util.UUID targetUuid) {
        // currentRole is captured when the form is built and compared with the choice on click, so
        // the already-has-role message reflects the role at send time.
        String targetName  = resolveName(targetUuid);
        TeamRole currentRole = team.getRole(targetUuid);

        SimpleForm form = SimpleForm.builder()
                .title("Set Role: " + targetName)
                .content("Current role: " + currentRole.getDisplayName() + "\nChoose a new role:")
                .button("Member")          // 0
                .button("Miner")           // 1
                .button("Lumber Jack")     // 2
                .button("Farmer")          // 3
                .button("Back")            // 4
                .closedOrInvalidResultHandler(() -> {})
                .validResultHandler(response -> {
                    int id = response.clickedButtonId();
                    sync(() -> {
                        Player p = Bukkit.getPlayer(player.getUniqueId());
                        if (p == null) return;
                        Team t = tm().getTeamByPlayer(p);
                        if (t == null) { sendMainMenu(p); return; }
                        // Back returns to this member's action form rather than to the list.
                        if (id == 4) { sendMemberActionForm(p, t, targetUuid); return; }

                        // This array must follow the order of the first four buttons: 0 Member, 1
                        // Miner, 2 Lumber Jack, 3 Farmer. Any id outside 0 to 4 falls through with
                        // no message and no new form.
                        TeamRole[] roles = { TeamRole.MEMBER, TeamRole.MINER, TeamRole.LUMBERJACK, TeamRole.FARMER };
                        if (id >= 0 && id < roles.length) {
                            TeamRole chosen = roles[id];
                            if (currentRole == chosen) {
                                MessageUtil.send(p, plugin.getConfigManager().getMessage("team-role-already",
                                        java.util.Map.of("role", chosen.getDisplayName())));
                            } else if (!tm().setMemberRole(t, targetUuid, chosen)) {
                                MessageUtil.send(p, plugin.getConfigManager().getMessage("team-role-failed"));
                            } else {
                                MessageUtil.send(p, plugin.getConfigManager().getMessage("team-role-updated",
                                        java.util.Map.of("player", targetName, "role", chosen.getDisplayName())));
                                // The member is told of the new role only when the change
                                // succeeded and they are online.
                                Player target = Bukkit.getPlayer(targetUuid);
                                if (target != null)
                                    MessageUtil.send(target, plugin.getConfigManager().getMessage("team-role-notify",
                                            java.util.Map.of("role", chosen.getDisplayName())));
                            }
                            // The member list reopens after each of the three outcomes.
                            sendMemberListForm(p, t);
                        }
                    });
                })
                .build();
        sendForm(player, form);
    }

    // Settings form (team name, tag, friendly fire)

    public void sendSettingsForm(Player player, Team team) {
        // The current values prefill the inputs, with a null tag shown as an empty string, so an
        // untouched form submits the existing values.
        String currentName = team.getName();
        String currentTag  = team.getTag() != null ? team.getTag() : "";
        boolean currentFF  = team.isFriendlyFireEnabled();

        CustomForm form = CustomForm.builder()
                .title("Settings")
                .label("Change only what you want. Leave the rest alone.")
                .input("Team Name",        "Current: " + currentName, currentName)
                .input("Team Tag (short display label)",  "Current: " + currentTag,  currentTag)
                .toggle("Friendly Fire", currentFF)
                .closedOrInvalidResultHandler(() -> {})
                .validResultHandler(response -> {
                    response.skip(); // label component — must advance the cursor to skip it
                    // The components are read in the order they were added: name input, tag input,
                    // then the toggle.
                    String newName = response.asInput().trim();
                    String newTag  = response.asInput().trim();
                    boolean newFF  = response.asToggle();
                    sync(() -> {
                        Player p = Bukkit.getPlayer(player.getUniqueId());
                        if (p == null) return;
                        Team t = tm().getTeamByPlayer(p);
                        // Only the current leader may apply settings, and this is checked at click
                        // time.
                        if (t == null || !t.isLeader(p.getUniqueId())) { MessageUtil.send(p, MessageUtil.ERR_NOT_LEADER); return; }

                        // A rename is tried only for a non-empty name that differs from the
                        // current one. An invalid name, or a false result from renameTeam reported
                        // as taken, leaves the name as it was, and the tag and friendly-fire steps
                        // still run.
                        if (!newName.isEmpty() && !newName.equals(t.getName())) {
                            if (newName.length() > 20 || !newName.matches("[a-zA-Z0-9_]+")) {
                                MessageUtil.send(p, "<red>Invalid team name. Letters, numbers, underscores — max 20 chars.");
                            } else if (!tm().renameTeam(t, newName)) {
                                MessageUtil.send(p, plugin.getConfigManager().getMessage("team-rename-taken",
                                        java.util.Map.of("team", newName)));
                            } else {
                                MessageUtil.send(p, plugin.getConfigManager().getMessage("team-rename-success",
                                        java.util.Map.of("team", newName)));
                            }
                        }

                        // A blank tag is stored as null, which clears it, and Objects.equals
                        // against the stored tag means an unchanged tag sends no message. For
                        // example, submitting an empty box while the tag is ABC sets it to null
                        // and reports (cleared).
                        String tagToSet = newTag.isBlank() ? null : newTag;
                        if (!java.util.Objects.equals(tagToSet, t.getTag())) {
                            tm().setTeamTag(t, tagToSet);
                            MessageUtil.send(p, plugin.getConfigManager().getMessage("team-tag-success",
                                    java.util.Map.of("tag", newTag.isBlank() ? "(cleared)" : newTag)));
                        }

                        // Friendly fire changes only when the toggle differs from the live
                        // setting.
                        if (newFF != t.isFriendlyFireEnabled()) {
                            tm().setFriendlyFireEnabled(t, newFF);
                            MessageUtil.send(p, plugin.getConfigManager().getMessage(
                                    newFF ? "friendly-fire-enabled" : "friendly-fire-disabled"));
                        }

                        sendMainMenu(p); // return to main menu so team info refreshes
                    });
                })
                .build();
        sendForm(player, form);
    }

    // Generic confirm modal (leave / disband)

    public void sendConfirmModal(Player player, Team team, ConfirmAction action) {
        // disband selects the title, wording and button text, and later which branch the handler
        // runs.
        boolean disband = action == ConfirmAction.DISBAND;
        String title    = disband ? "Disband Team" : "Leave Team";
        String content  = disband
                ? "Are you sure you want to DISBAND \"" + team.getName() + "\"?\nThis will remove ALL members and claims."
                : "Are you sure you want to leave \"" + team.getName() + "\"?";

        ModalForm form = ModalForm.builder()
                .title(title)
                .content(content)
                .button1(disband ? "Yes, disband" : "Yes, leave")
                .button2("Cancel")
                .closedOrInvalidResultHandler(() -> {})
                .validResultHandler(response -> {
                    // Any answer other than the confirm button returns on the callback thread
                    // without scheduling work.
                    if (!response.clickedFirst()) return;
                    sync(() -> {
                        Player p = Bukkit.getPlayer(player.getUniqueId());
                        if (p == null) return;
                        Team t = tm().getTeamByPlayer(p);
                        if (t == null) { sendMainMenu(p); return; }

                        if (disband) {
                            // Disbanding requires leadership at click time.
                            if (!t.isLeader(p.getUniqueId())) { MessageUtil.send(p, MessageUtil.ERR_NOT_LEADER); return; }
                            // The name is captured before disbanding so the broadcast does not
                            // depend on the team afterwards; every online member, the leader
                            // included, is told before anything is removed.
                            String teamName = t.getName();
                            for (java.util.UUID memberId : t.getMembers()) {
                                Player member = Bukkit.getPlayer(memberId);
                                if (member != null)
                                    MessageUtil.send(member, plugin.getConfigManager()
                                            .getMessage("team-disband-broadcast", java.util.Map.of("team", teamName)));
                            }
                            // Claims are cleared by team ID before the team itself is disbanded.
                            cm().removeAllTeamClaims(t.getId());
                            tm().disbandTeam(t.getId());
                        } else {
                            // A leader cannot leave; they are told to disband instead, and no form
                            // is reopened.
                            if (t.isLeader(p.getUniqueId())) {
                                MessageUtil.send(p, plugin.getConfigManager().getMessage("team-leader-must-disband"));
                                return;
                            }
                            // leaveTeam must succeed before the left message and the broadcast;
                            // the broadcast walks the team's member set as it stands after
                            // leaving.
                            if (!tm().leaveTeam(p)) { MessageUtil.send(p, "<red>Could not leave the team."); return; }
                            MessageUtil.send(p, plugin.getConfigManager().getMessage("team-left"));
                            for (java.util.UUID memberId : t.getMembers()) {
                                Player member = Bukkit.getPlayer(memberId);
                                if (member != null)
                                    MessageUtil.send(member, plugin.getConfigManager()
                                            .getMessage("team-member-left-broadcast", java.util.Map.of("player", p.getName())));
                            }
                        }
                        // Both branches end at the main menu, which picks its variant from the
                        // player's membership after the change.
                        sendMainMenu(p);
                    });
                })
                .build();
        sendForm(player, form);
    }

    // ── Ally menu ────────────────────────────────────────────────────────────

    private void sendAllyMenuForm(Player player, Team team) {
        // Allies and incoming requests are read once and used for both the text and the buttons.
        boolean leader = team.isLeader(player.getUniqueId());
        java.util.Set<java.util.UUID> allyIds  = team.getAllies();
        java.util.Set<java.util.UUID> pending  = tm().getPendingAllyRequests(team.getId());

        // Build the list of items for the simple form
        SimpleForm.Builder b = SimpleForm.builder()
                .title("Allies — " + team.getName());

        b.content("Manage ally requests and current allies.");

        // Actions list drives what happens on click
        java.util.List<String> actions = new java.util.ArrayList<>();

        // With neither allies nor pending requests the content is a single line that differs for
        // leaders and members. Otherwise it lists ally names, then requester names, each sorted
        // alphabetically, skipping IDs that have no team.
        if (allyIds.isEmpty() && pending.isEmpty()) {
            b.content(leader ? "No allies yet. Send a request to another team's leader!" : "Your team has no allies yet.");
        } else {
            StringBuilder sb = new StringBuilder();
            if (!allyIds.isEmpty()) {
                sb.append("Current allies:\n");
                allyIds.stream()
                        .map(id -> tm().getTeamById(id))
                        .filter(java.util.Objects::nonNull)
                        .map(Team::getName)
                        .sorted()
                        .forEach(name -> sb.append("  • ").append(name).append("\n"));
            }
            if (!pending.isEmpty()) {
                sb.append("\nPending requests from:\n");
                pending.stream()
                        .map(id -> tm().getTeamById(id))
                        .filter(java.util.Objects::nonNull)
                        .map(Team::getName)
                        .sorted()
                        .forEach(name -> sb.append("  • ").append(name).append("\n"));
            }
            // trim drops the trailing newline, and also the leading blank line before the pending
            // section when there are no allies.
            b.content(sb.toString().trim());
        }

        // Only leaders get action buttons, so a member's list is BACK at index 0. For a leader
        // with requests from A and B and one ally C the keys are SEND 0, ACCEPT:A 1, ACCEPT:B 2,
        // REMOVE:C 3 and BACK 4.
        if (leader) {
            b.button("Send Ally Request");
            actions.add("SEND");
        }

        // One "Accept" button per pending request (leaders only)
        for (java.util.UUID fromId : pending) {
            Team fromTeam = tm().getTeamById(fromId);
            // Requests from teams that no longer exist get no button, and skipping them keeps
            // actions aligned with the buttons.
            if (fromTeam == null) continue;
            if (leader) {
                b.button("Accept: " + fromTeam.getName());
                // The key puts the requesting team's UUID after a seven-character prefix, which
                // the handler strips with substring(7); REMOVE: has the same length.
                actions.add("ACCEPT:" + fromId);
            }
        }

        // One "Remove" button per current ally (leaders only)
        for (java.util.UUID allyId : allyIds) {
            Team allyTeam = tm().getTeamById(allyId);
            if (allyTeam == null) continue;
            if (leader) {
                b.button("Remove: " + allyTeam.getName());
                actions.add("REMOVE:" + allyId);
            }
        }

        b.button("Back");
        actions.add("BACK");

        b.closedOrInvalidResultHandler(() -> {});
        b.validResultHandler(response -> {
            int idx = response.clickedButtonId();
            sync(() -> {
                Player p = Bukkit.getPlayer(player.getUniqueId());
                if (p == null) return;
                Team t = tm().getTeamByPlayer(p);
                if (t == null) { sendMainMenu(p); return; }

                // An unknown index becomes an empty key that matches none of the branches, so
                // nothing happens and no form follows.
                String action = idx < actions.size() ? actions.get(idx) : "";

                if (action.equals("SEND")) {
                    sendAllyRequestForm(p, t);
                } else if (action.equals("BACK")) {
                    sendMainMenu(p);
                } else if (action.startsWith("ACCEPT:")) {
                    java.util.UUID requesterId = java.util.UUID.fromString(action.substring(7));
                    // On success the viewer is told and every online member of the requesting team
                    // is notified; on failure nothing is said, and the menu refreshes in both
                    // cases.
                    if (tm().acceptAllyRequest(t.getId(), requesterId)) {
                        Team from = tm().getTeamById(requesterId);
                        String fromName = from != null ? from.getName() : "?";
                        MessageUtil.send(p, "<green>You are now allied with <white>" + fromName + "<green>!");
                        if (from != null) {
                            for (java.util.UUID mid : from.getMembers()) {
                                Player m = Bukkit.getPlayer(mid);
                                if (m != null) MessageUtil.send(m, "<green>Team <white>" + t.getName() + "<green> accepted your ally request!");
                            }
                        }
                    }
                    sendAllyMenuForm(p, t); // refresh
                } else if (action.startsWith("REMOVE:")) {
                    java.util.UUID removedAllyId = java.util.UUID.fromString(action.substring(7));
                    // The alliance is removed before the other team is looked up; if that team no
                    // longer exists no messages are sent, but the menu still refreshes.
                    tm().removeAlliance(t.getId(), removedAllyId);
                    Team removed = tm().getTeamById(removedAllyId);
                    if (removed != null) {
                        MessageUtil.send(p, "<yellow>Alliance with <white>" + removed.getName() + "<yellow> removed.");
                        for (java.util.UUID mid : removed.getMembers()) {
                            Player m = Bukkit.getPlayer(mid);
                            if (m != null) MessageUtil.send(m, "<yellow>Team <white>" + t.getName() + "<yellow> dissolved your alliance.");
                        }
                    }
                    sendAllyMenuForm(p, t); // refresh
                }
            });
        });
        sendForm(player, b.build());
    }

    private void sendAllyRequestForm(Player player, Team myTeam) {
        java.util.List<Team> eligible = new java.util.ArrayList<>();
        // Candidates are teams in the realm of the player's current world, excluding their own
        // team and teams already allied.
        for (Team t : tm().getTeamsInRealm(player.getWorld())) {
            if (t.getId().equals(myTeam.getId())) continue;
            if (myTeam.isAllied(t.getId())) continue;
            eligible.add(t);
        }

        SimpleForm.Builder b = SimpleForm.builder()
                .title("Send Ally Request")
                .content(eligible.isEmpty() ? "No other teams to ally with." : "Choose a team to request an alliance:");

        // There is no Back button, so button indexes map directly onto eligible.
        for (Team t : eligible) b.button(t.getName());

        // Closing this form returns to the ally menu, as long as the player is online and still in
        // a team.
        b.closedOrInvalidResultHandler(() -> sync(() -> {
            Player p = Bukkit.getPlayer(player.getUniqueId());
            if (p != null) { Team currentTeam = tm().getTeamByPlayer(p); if (currentTeam != null) sendAllyMenuForm(p, currentTeam); }
        }));
        b.validResultHandler(response -> {
            int idx = response.clickedButtonId();
            sync(() -> {
                Player p = Bukkit.getPlayer(player.getUniqueId());
                if (p == null) return;
                Team currentTeam = tm().getTeamByPlayer(p);
                if (currentTeam == null) { sendMainMenu(p); return; }
                // An index past the list cannot come from a button and is handled as going back.
                if (idx >= eligible.size()) { sendAllyMenuForm(p, currentTeam); return; }
                Team target = eligible.get(idx);
                // The result decides who hears about it: REQUEST_SENT notifies only the target
                // team's online leader, ACCEPTED tells all online members of the target team, and
                // ALREADY_ALLIES informs only the sender.
                TeamManager.AllyRequestResult result = tm().sendAllyRequest(currentTeam.getId(), target.getId());
                switch (result) {
                    case ALREADY_ALLIES -> MessageUtil.send(p, "<red>Already allied with " + target.getName() + ".");
                    case REQUEST_SENT -> {
                        MessageUtil.send(p, "<green>Ally request sent to <white>" + target.getName() + "<green>.");
                        for (java.util.UUID mid : target.getMembers()) {
                            Player m = Bukkit.getPlayer(mid);
                            if (m != null && target.isLeader(mid))
                                MessageUtil.send(m, "<yellow>Team <white>" + currentTeam.getName() + "<yellow> wants to ally. Open the Allies menu to accept.");
                        }
                    }
                    case ACCEPTED -> {
                        MessageUtil.send(p, "<green>Now allied with <white>" + target.getName() + "<green>!");
                        for (java.util.UUID mid : target.getMembers()) {
                            Player m = Bukkit.getPlayer(mid);
                            if (m != null) MessageUtil.send(m, "<green>Team <white>" + currentTeam.getName() + "<green> accepted your ally request!");
                        }
                    }
                }
                // The ally menu reopens after every result.
                sendAllyMenuForm(p, currentTeam);
            });
        });
        sendForm(player, b.build());
    }

    // Transfer leadership confirmation

    private void sendTransferConfirmModal(Player player, Team team, java.util.UUID targetUuid) {
        // The name is resolved once and used in both the prompt and the success message.
        String targetName = resolveName(targetUuid);

        ModalForm form = ModalForm.builder()
                .title("Transfer Leadership")
                .content("Make " + targetName + " the new leader of \"" + team.getName() + "\"?")
                .button1("Yes, transfer")
                .button2("Cancel")
                .closedOrInvalidResultHandler(() -> {})
                .validResultHandler(response -> {
                    // Cancelling reopens the same member's action form if the player is still
                    // online and in a team.
                    if (!response.clickedFirst()) {
                        // They cancelled — go back to member action menu
                        sync(() -> {
                            Player p = Bukkit.getPlayer(player.getUniqueId());
                            if (p != null) { Team t = tm().getTeamByPlayer(p);
                                if (t != null) sendMemberActionForm(p, t, targetUuid); }
                        });
                        return;
                    }
                    sync(() -> {
                        Player p = Bukkit.getPlayer(player.getUniqueId());
                        if (p == null) return;
                        Team t = tm().getTeamByPlayer(p);
                        // The viewer must still lead the team at click time; transferLeadership's
                        // boolean then decides between the failure and success messages.
                        if (t == null || !t.isLeader(p.getUniqueId())) { MessageUtil.send(p, MessageUtil.ERR_NOT_LEADER); return; }
                        if (!tm().transferLeadership(t, targetUuid)) {
                            MessageUtil.send(p, plugin.getConfigManager().getMessage("team-setleader-failed"));
                            return;
                        }
                        MessageUtil.send(p, plugin.getConfigManager().getMessage("team-setleader-success",
                                java.util.Map.of("player", targetName)));
                        // The new leader is notified only if online, and the former leader returns
                        // to the main menu, whose buttons follow their role after the transfer.
                        Player newLeader = Bukkit.getPlayer(targetUuid);
                        if (newLeader != null)
                            MessageUtil.send(newLeader, plugin.getConfigManager().getMessage("team-setleader-notify",
                                    java.util.Map.of("team", t.getName())));
                        sendMainMenu(p);
                    });
                })
                .build();
        sendForm(player, form);
    }

    /** Resolves a UUID to a display name, preferring the online player's current name. */
    private String resolveName(java.util.UUID uuid) {
        // Falls back from the online name to the offline record, then to the first eight
        // characters of the UUID string, so a UUID with no known name still gets a label.
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        String name = offline.getName();
        return name != null ? name : uuid.toString().substring(0, 8);
    }
}
