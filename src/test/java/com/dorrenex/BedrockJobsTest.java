/*
 * Drives the Bedrock form menus end to end on a ServerTest server. Players join and are marked
 * Bedrock through StandInFloodgate, each open form is read back as text, and answers are fed in
 * before one server tick lets the handler run. The static helpers build on each other: choose
 * finds a button's index in the described form and answers it, and menu opens the main form with
 * /team gui and chooses labels in turn. team and recruit use menu to create a team and bring a
 * player in. Each test checks the messages players received, the team's state and, after restart,
 * what was kept.
 */
package com.dorrenex;

import com.dorrenex.models.Team;
import com.dorrenex.models.TeamRole;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.block.Action;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInWorld;
import standin.plugins.StandInFloodgate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One short test a job of the Bedrock forms: Floodgate on, players marked Bedrock, forms answered as they would be. */
class BedrockJobsTest extends ServerTest {

    /**
     * standIns reads this when the server starts. The Floodgate hook test clears it and restarts
     * so the server comes up without floodgate.
     */
    private boolean floodgate = true;

    @Override
    protected List<String> standIns() {
        return floodgate ? List.of("floodgate") : List.of();
    }

    // --- helpers, shared with BedrockRulesTest ---

    static StandInPlayer bedrock(ServerTest t, String name) {
        StandInPlayer p = t.join(name);
        // The mark is keyed by UUID, so the player has to have joined first.
        StandInFloodgate.markBedrock(p.getUniqueId());
        return p;
    }

    static String form(StandInPlayer p) {
        // Lines such as "0: Create Team" give each button's index. With no form open the result is
        // "no open form", which tests compare against.
        return StandInFloodgate.describe(p.getUniqueId());
    }

    /** Answers the open form, runs the tick the handler was handed to, and returns what the player was sent. */
    static List<String> answer(ServerTest t, StandInPlayer p, String answer) {
        // Records how many messages the player already had, so only the messages caused by this
        // answer are returned.
        int before = p.received().size();
        // The call returns false when no form is open, which fails the test here instead of
        // ticking for nothing.
        assertTrue(StandInFloodgate.answer(p.getUniqueId(), answer), "no open form");
        // The answer's handler runs on the next tick, so without this tick its replies would not
        // have arrived yet.
        t.server.tick(1);
        // subList is a view of the live list, so it is copied to keep later messages out of the
        // result.
        return List.copyOf(p.received().subList(before, p.received().size()));
    }

    /** Picks the button (or dropdown option) whose label starts with the text. */
    static List<String> choose(ServerTest t, StandInPlayer p, String label) {
        // Matches "3: Label" for a button or "3=Label" for a dropdown option and captures the
        // index. The label is quoted so & or ( match literally, and only a prefix has to match, so
        // "Bob" finds "Bob - Member". The first match wins.
        Matcher m = Pattern.compile("(\\d+)(?:: |=)" + Pattern.quote(label)).matcher(form(p));
        // The message is a supplier, so the form is only described again if the assertion fails.
        assertTrue(m.find(), () -> label + " not in " + form(p));
        return answer(t, p, m.group(1));
    }

    /** Opens the main form and picks the buttons in turn; returns what the last pick sent. */
    static List<String> menu(ServerTest t, StandInPlayer p, String... labels) {
        // Each call starts from the main form, so the labels form a full path, e.g. Players,
        // Invite Player, then a name.
        t.run(p, "team gui");
        List<String> said = List.of();
        for (String label : labels) said = choose(t, p, label);
        return said;
    }

    static Team team(ServerTest t, StandInPlayer leader, String name) {
        // Create Team opens a name input, and the answer given next is the team name.
        menu(t, leader, "Create Team");
        assertSaid(answer(t, leader, name), "Team created");
        return t.plugin.getTeamManager().getTeamByPlayer(leader);
    }

    static void recruit(ServerTest t, StandInPlayer leader, StandInPlayer p) {
        // The last label is the invitee's name, and choosing it sends the invite. The invitee then
        // opens it from their own main form, where answering 1 accepts.
        assertSaid(menu(t, leader, "Players", "Invite Player", p.getName()), "Invite sent to " + p.getName());
        menu(t, p, "View Invite");
        assertSaid(answer(t, p, "1"), "You joined the team");
    }

    // --- the jobs ---

    @Test
    void mainFormWithoutAndWithATeamAsTheRankAllows() {
        StandInPlayer alice = bedrock(this, "Alice"), bob = bedrock(this, "Bob");
        run(alice, "team gui");
        // A player with no team gets exactly one button: index 0 is Create Team and there is no
        // index 1.
        assertTrue(form(alice).contains("0: Create Team") && !form(alice).contains("1:"), form(alice));
        team(this, alice, "Reds");
        for (String b : List.of("Team & Land", "Players", "Settings", "Allies", "Team Chat: OFF", "Disband Team"))
            assertTrue(form(alice).contains(b), b);
        recruit(this, alice, bob);
        run(bob, "team gui");
        String member = form(bob);
        // A plain member gets Leave Team but not the leader's Players, Settings or Disband
        // buttons.
        assertTrue(member.contains("Leave Team") && !member.contains("Players") && !member.contains("Settings")
                && !member.contains("Disband"), member);
        // The chat button's label shows the current state, and the form shown after the toggle
        // reads ON.
        assertSaid(choose(this, bob, "Team Chat: OFF"), "Team chat on");
        assertTrue(form(bob).contains("Team Chat: ON"));
    }

    @Test
    void createATeamFromTheNameInput() {
        StandInPlayer alice = bedrock(this, "Alice"), bob = bedrock(this, "Bob");
        Team reds = team(this, alice, "Reds");
        assertTrue(reds.isLeader(alice.getUniqueId()));
        assertTrue(form(alice).contains("Team: Reds"));
        menu(this, bob, "Create Team");
        // Names clash regardless of case. The refusal leaves the name input open, so the next
        // answer goes to the same input.
        assertSaid(answer(this, bob, "REDS"), "A team named REDS already exists");
        // Surrounding spaces are trimmed, as the name check on the next line shows.
        assertSaid(answer(this, bob, "  Blues "), "Team created");
        assertEquals("Blues", plugin.getTeamManager().getTeamByPlayer(bob).getName());
    }

    @Test
    void acceptAnInviteFromOneOrSeveral() throws Exception {
        Path config = dir.resolve("plugins/TeamX/config.yml");
        // Edits the saved config and restarts so the plugin starts in per-world realm mode.
        Files.writeString(config, Files.readString(config).replace("realm-mode: global", "realm-mode: per-world"));
        restart();
        StandInWorld nether = new StandInWorld("nether");
        server.addWorld(nether);
        StandInPlayer alice = bedrock(this, "Alice"), bob = bedrock(this, "Bob"), carol = bedrock(this, "Carol");
        bob.teleport(new Location(nether, 0, 64, 0));
        Team reds = team(this, alice, "Reds");
        Team blues = team(this, bob, "Blues");
        menu(this, alice, "Players", "Invite Player", "Carol");
        menu(this, bob, "Players", "Invite Player", "Carol");

        // Two pending invites turn the button into a plural with a count, and the form that opens
        // offers one Join button per team.
        menu(this, carol, "View Invites (2)");
        assertSaid(choose(this, carol, "Join Reds"), "You joined the team");
        assertTrue(reds.isMember(carol.getUniqueId()));
        // Once Carol stands in the nether, where Bob made Blues, only that invite is offered, in
        // the single-invite form where 1 joins. She then belongs to both teams.
        carol.teleport(new Location(nether, 0, 64, 0));
        menu(this, carol, "View Invite");
        assertTrue(form(carol).contains("1: Join Blues"), form(carol));
        assertSaid(answer(this, carol, "1"), "You joined the team");
        assertTrue(blues.isMember(carol.getUniqueId()));
    }

    @Test
    void membersRolesKickAndLeadershipTransfer() {
        StandInPlayer alice = bedrock(this, "Alice"), bob = bedrock(this, "Bob"), carol = bedrock(this, "Carol");
        Team reds = team(this, alice, "Reds");
        recruit(this, alice, bob);
        recruit(this, alice, carol);
        menu(this, alice, "Players", "Bob - Member", "Change Role");
        assertSaid(choose(this, alice, "Miner"), "Set Bob to Miner");
        assertSaid(bob.received(), "Your team role is now Miner");
        // After the role is set the members list is shown again, so Carol's entry can be chosen
        // directly.
        choose(this, alice, "Carol - Member");
        assertSaid(choose(this, alice, "Remove from Team"), "Removed Carol from the team");
        assertSaid(carol.received(), "You were removed from team Reds");
        // Bob's entry now shows Miner, so the label follows the role.
        choose(this, alice, "Bob - Miner");
        choose(this, alice, "Transfer Leadership");
        assertSaid(answer(this, alice, "1"), "Transferred leadership to Bob");

        // After the restart the team is fetched again and checked for the new leader, Carol's
        // removal and Bob's role.
        restart();
        reds = plugin.getTeamManager().getTeamByNameUnique("Reds");
        assertTrue(reds.isLeader(bob.getUniqueId()));
        assertFalse(reds.isMember(carol.getUniqueId()));
        assertEquals(TeamRole.MINER, reds.getRole(bob.getUniqueId()));
    }

    @Test
    void alliesAndTheirRequests() {
        StandInPlayer alice = bedrock(this, "Alice"), bob = bedrock(this, "Bob");
        Team reds = team(this, alice, "Reds");
        Team blues = team(this, bob, "Blues");
        assertSaid(menu(this, alice, "Allies", "Send Ally Request", "Blues"), "Ally request sent to Blues");
        // A request is announced to the other team's leader as soon as it is sent.
        assertSaid(bob.received(), "Team Reds wants to ally");
        menu(this, bob, "Allies");
        assertTrue(form(bob).contains("Pending requests from:"));
        assertSaid(choose(this, bob, "Accept: Reds"), "You are now allied with Reds");
        // Accepting records the alliance on both teams, so it is checked from each side.
        assertTrue(reds.isAllied(blues.getId()) && blues.isAllied(reds.getId()));
        assertSaid(choose(this, bob, "Remove: Reds"), "Alliance with Reds removed");
        assertSaid(alice.received(), "Team Blues dissolved your alliance");
        assertFalse(reds.isAllied(blues.getId()) || blues.isAllied(reds.getId()));
    }

    @Test
    void settingsRenameTagFriendlyFireHomeAndUnclaim() {
        StandInPlayer alice = bedrock(this, "Alice");
        Team reds = team(this, alice, "Reds");
        assertSaid(run(alice, "team claim"), "Chunk claimed");
        menu(this, alice, "Settings");
        // The settings form takes name|tag|friendly fire as one answer, and each field that
        // changes is reported on its own.
        List<String> said = answer(this, alice, "Crimson|CR|true");
        assertSaid(said, "renamed to Crimson");
        assertSaid(said, "tag is now CR");
        assertSaid(said, "Friendly fire is now enabled");
        assertSaid(menu(this, alice, "Team & Land", "Set Team Home Here"), "Set your team home");
        Location home = alice.getLocation().clone();
        // Moves five blocks off on both axes, so returning home shows up in X.
        alice.teleport(new Location(home.getWorld(), home.getX() + 5, 64, home.getZ() + 5));
        assertSaid(menu(this, alice, "Team & Land", "Go to Team Home"), "Teleported to your team home");
        assertEquals(home.getX(), alice.getLocation().getX());
        assertSaid(menu(this, alice, "Team & Land", "Unclaim This Chunk"), "Chunk unclaimed");

        restart();
        reds = plugin.getTeamManager().getTeamByNameUnique("Crimson");
        assertEquals("CR", reds.getTag());
        assertTrue(reds.isFriendlyFireEnabled() && reds.hasHome());
        // Unclaiming through the form drops the only claim, and after the restart the count is
        // still zero.
        assertEquals(0, plugin.getClaimManager().getClaimCount(reds.getId()));
    }

    @Test
    void leaveOrDisbandThroughTheConfirmForm() {
        StandInPlayer alice = bedrock(this, "Alice"), bob = bedrock(this, "Bob");
        Team reds = team(this, alice, "Reds");
        recruit(this, alice, bob);
        assertSaid(run(alice, "team claim"), "Chunk claimed");
        menu(this, bob, "Leave Team");
        // On the confirm form, 1 carries out the leave, and the leader is told who left.
        assertSaid(answer(this, bob, "1"), "You left the team");
        assertSaid(alice.received(), "Bob left the team");
        assertFalse(reds.isMember(bob.getUniqueId()));
        menu(this, alice, "Disband Team");
        assertSaid(answer(this, alice, "1"), "Team Reds has been disbanded");
        assertNull(plugin.getTeamManager().getTeamByNameUnique("Reds"));
        assertEquals(0, plugin.getClaimManager().getClaimCount(reds.getId()));
        // After disbanding, the form shown to the former leader is the no-team form again.
        assertTrue(form(alice).contains("Create Team"));
    }

    @Test
    void theTeamAccessSignShowsAnOutsiderThePublicInfo() {
        StandInPlayer alice = bedrock(this, "Alice"), carol = bedrock(this, "Carol");
        team(this, alice, "Reds");
        assertSaid(run(alice, "team claim"), "Chunk claimed");
        // The sign goes in the chunk Alice just claimed, at her X and Z.
        Block sign = alice.getWorld().getBlockAt(alice.getLocation().getBlockX(), 64, alice.getLocation().getBlockZ());
        sign.setType(Material.OAK_SIGN);
        assertFalse(alice.editSign(sign, "[Team]"));
        carol.interact(Action.RIGHT_CLICK_BLOCK, sign);
        String info = form(carol);
        // An outsider sees only public information: the name, the leader and a single Close
        // button, with no Home.
        assertTrue(info.contains("Team: Reds") && info.contains("Alice (Leader)") && info.contains("0: Close")
                && !info.contains("Home"), info);
        alice.interact(Action.RIGHT_CLICK_BLOCK, sign);
        // The same sign opens the full main form for the team's leader.
        assertTrue(form(alice).contains("Disband Team"), form(alice));
    }

    @Test
    void closingAFormOrAnAnswerThatNoLongerFitsChangesNothing() {
        StandInPlayer alice = bedrock(this, "Alice"), bob = bedrock(this, "Bob");
        Team reds = team(this, alice, "Reds");
        recruit(this, alice, bob);
        menu(this, bob, "Leave Team");
        // Closing the confirm form, or answering 2, sends nothing and leaves Bob in the team.
        assertTrue(answer(this, bob, "close").isEmpty());
        menu(this, bob, "Leave Team");
        assertTrue(answer(this, bob, "2").isEmpty());
        menu(this, alice, "Settings");
        assertTrue(answer(this, alice, "close").isEmpty());
        assertTrue(reds.isMember(bob.getUniqueId()) && reds.getName().equals("Reds"));

        // Bob's main form is open before Alice removes him. His stale Leave Team press then leads
        // to the no-team form instead of a second removal, and the team keeps one member.
        run(bob, "team gui");
        menu(this, alice, "Players", "Bob - Member", "Remove from Team");
        choose(this, bob, "Leave Team");
        assertTrue(form(bob).contains("You are not in a team yet"));
        assertEquals(1, reds.getMemberCount());
    }

    @Test
    void floodgateHookLogsWhetherFloodgateIsThere() {
        assertSaid(server.output(), "TeamX: Hooked into Floodgate — Bedrock native forms enabled.");
        // A Java player gets the inventory menu even with Floodgate hooked.
        assertSaid(run(join("Java"), "team gui"), "(inventory) Team Menu");
        floodgate = false;
        restart();
        // After restarting without floodgate the hook logs its absence and reports itself
        // unavailable.
        assertSaid(server.output(), "TeamX: Floodgate not found — Bedrock native forms disabled.");
        assertFalse(plugin.getFloodgateHook().isAvailable());
    }
}
