package com.dorrenex;

import com.dorrenex.models.Team;
import com.dorrenex.models.TeamRole;
import com.dorrenex.storage.Database;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.block.Action;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInWorld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One short test a job of the "managers" generation, driven through commands, menus and chat. */
class ManagersJobsTest extends ManagersTest {

    @Test
    void startAndStopKeepTeamsMembersAlliesClaimsAndRegions() throws Exception {
        // Enabling the plugin has already written its SQLite file and its menu layout before any
        // player joins.
        assertTrue(Files.exists(dir.resolve("plugins/TeamX/assets/teamx.db")));
        assertTrue(Files.exists(dir.resolve("plugins/TeamX/gui.yml")));
        StandInPlayer alice = leader("Alice", "Reds");
        recruit(alice, join("Bob"));
        StandInPlayer carol = leader("Carol", "Blues");
        cmd(alice, "gui");
        click(alice, ALLIES);
        // In the ally menu slot 21 leads to a list of teams; clicking Blues there sends the
        // request that Carol accepts next.
        click(alice, 21);
        click(alice, slotNamed(alice, "Blues"));
        cmd(carol, "gui");
        click(carol, ALLIES);
        click(carol, slotNamed(carol, "Request: Reds"));
        cmd(alice, "team claim");
        alice.setOp(true);
        World world = alice.getWorld();
        // The selection spans blocks 160 to 180 on both axes, which covers chunks 10 and 11 in x
        // and in z, so the region holds 2 × 2 = 4 chunks, as asserted after the restart.
        plugin.getAdminSelectionManager().setPos1(alice.getUniqueId(), new Location(world, 160, 64, 160));
        plugin.getAdminSelectionManager().setPos2(alice.getUniqueId(), new Location(world, 180, 64, 180));
        assertSaid(cmd(alice, "team region create Market safezone"), "Created region Market");

        // The first run's storage object is kept so the test can query it again once the server
        // has restarted.
        Database firstRun = plugin.getStorage();
        restart();
        assertTrue(firstRun.loadTeams().isEmpty(), "disabling closed the first run's database");
        Team reds = plugin.getTeamManager().getTeamByNameUnique("Reds");
        // Two members, the alliance, one claim and the four-chunk region all have to come back
        // from the database for these checks to pass.
        assertEquals(2, reds.getMemberCount());
        assertTrue(reds.isAllied(plugin.getTeamManager().getTeamByNameUnique("Blues").getId()));
        assertEquals(1, plugin.getClaimManager().getClaimCount(reds.getId()));
        assertEquals(4, plugin.getRegionManager().getRegionByName("Market").getChunkCount());
    }

    @Test
    void teamxGuiAndItsShortcutsOpenTheMenuWithLockedSlots() throws Exception {
        StandInPlayer alice = join("Alice");
        // All three command lines must open the same menu; the line itself is the failure message.
        for (String line : List.of("teamx gui", "gui", "teamgui")) {
            cmd(alice, line);
            assertEquals("Team Menu", title(alice), line);
        }
        // Without a team the invite slot is drawn as locked, and clicking it is refused.
        assertTrue(item(alice, INVITE).startsWith("Locked"));
        assertSaid(click(alice, INVITE), "You need a team");
        // Bare /teamx prints its usage, and /gui from the console is refused because the menu
        // needs a player.
        assertSaid(cmd(alice, "teamx"), "Usage: /teamx <gui|reload>");
        assertSaid(console("gui"), "can only be used by players");

        Path gui = dir.resolve("plugins/TeamX/gui.yml");
        // The &8 colour code is stored in the title but is not part of the plain text that title()
        // returns, so a working reload shows up as the title reading Base.
        Files.writeString(gui, Files.readString(gui).replace("&8Team Menu", "&8Base"));
        assertSaid(console("teamx reload"), "TeamX reloaded");
        cmd(alice, "teamx gui");
        assertEquals("Base", title(alice));
    }

    @Test
    void createTeamByTypingItsNameInChat() {
        StandInPlayer alice = join("Alice");
        StandInPlayer bob = join("Bob");
        cmd(alice, "gui");
        // The create slot starts a chat prompt; typing cancel ends it without creating a team.
        assertSaid(click(alice, CREATE), "Type your team name");
        assertSaid(say(alice, "cancel"), "Action cancelled");
        assertNull(team(alice));
        click(alice, CREATE);
        // A second click starts a fresh prompt, and the next chat line becomes the team name.
        assertSaid(say(alice, "Reds"), "Team created");
        assertEquals("Reds", team(alice).getName());
        // The typed prompt text never reached public chat.
        assertTrue(bob.received().stream().noneMatch(l -> l.contains("Reds") || l.contains("cancel")), bob.received()::toString);

        cmd(bob, "gui");
        click(bob, CREATE);
        // Lower-case reds is refused while Reds exists, so the name check ignores case.
        assertSaid(say(bob, "reds"), "the name is taken");
        assertNull(team(bob));
    }

    @Test
    void acceptOneOfSeveralInvitesThenTheOneLeft() throws Exception {
        // Per-world realms let Bob belong to one team in the overworld and another in the nether,
        // so he can accept both invites.
        perWorld();
        StandInPlayer alice = leader("Alice", "Reds");
        StandInPlayer carol = netherLeader("Carol", "Blues");
        StandInPlayer bob = join("Bob");
        invite(alice, bob);
        invite(carol, bob);
        cmd(bob, "gui");
        // With two pending invites the accept slot opens a list of them instead of a confirmation.
        click(bob, ACCEPT);
        assertEquals("Pending Invites", title(bob));
        assertSaid(click(bob, slotNamed(bob, "Blues")), "You joined the team");
        assertTrue(plugin.getTeamManager().isInTeamInRealm(bob.getUniqueId(), "world_nether"));

        cmd(bob, "gui");
        click(bob, ACCEPT);
        // Only the Reds invite is left now, so the accept slot goes straight to its confirmation
        // screen.
        assertEquals("Accept Invite: Reds", title(bob));
        assertSaid(click(bob, CONFIRM), "You joined the team");
        assertEquals("Reds", team(bob).getName());
    }

    @Test
    void inviteMenuListsOnlinePlayersAndTakesATypedName() {
        StandInPlayer alice = leader("Alice", "Reds");
        cmd(alice, "gui");
        assertSaid(click(alice, INVITE), "Type the player's name");
        // A typed name must belong to an online player, and Bob has not joined yet.
        assertSaid(say(alice, "Bob"), "not online");

        StandInPlayer bob = join("Bob");
        StandInPlayer carol = join("Carol");
        cmd(alice, "gui");
        click(alice, INVITE);
        // Online players are listed by name in the invite menu; clicking Bob sends the invite, and
        // got() collects the notice from Bob's side.
        assertSaid(got(bob, () -> alice.click(slotNamed(alice, "Bob"))), "invited to join team Reds");
        cmd(alice, "gui");
        click(alice, INVITE);
        click(alice, slotNamed(alice, "Invite by name..."));
        assertSaid(say(alice, "Carol"), "Invite sent to Carol");
        // Carol's pending invites hold only the Reds team, so the typed invite reached her exactly
        // once.
        assertEquals(List.of(team(alice).getId()), plugin.getTeamManager().getPendingInviteTeamIds(carol.getUniqueId()));
    }

    @Test
    void leaderSetsARoleRemovesAMemberAndHandsOverLeadership() {
        StandInPlayer alice = leader("Alice", "Reds");
        StandInPlayer bob = join("Bob");
        StandInPlayer carol = join("Carol");
        recruit(alice, bob);
        recruit(alice, carol);
        cmd(alice, "gui");
        click(alice, MEMBERS);
        click(alice, slotNamed(alice, "Bob"));
        assertEquals("Manage: Bob", title(alice));
        // On the manage screen slot 13 opens the role list, slot 11 removes the member and slot 15
        // starts the leadership transfer, as the steps below show.
        click(alice, 13);
        assertSaid(click(alice, slotNamed(alice, "Miner")), "Set Bob to Miner");
        assertEquals(TeamRole.MINER, team(alice).getRole(bob.getUniqueId()));

        // Setting a role leaves the member list open again, so Carol's slot can be clicked without
        // reopening the menu.
        click(alice, slotNamed(alice, "Carol"));
        assertSaid(got(carol, () -> alice.click(11)), "You were removed from team Reds");
        assertNull(team(carol));

        // Removing Carol also returns Alice to the member list.
        click(alice, slotNamed(alice, "Bob"));
        click(alice, 15);
        assertEquals("Transfer Leadership", title(alice));
        assertSaid(click(alice, CONFIRM), "Transferred leadership to Bob");
        assertTrue(team(bob).isLeader(bob.getUniqueId()));
    }

    @Test
    void allyRequestIsAcceptedFromTheAllyMenu() {
        StandInPlayer alice = leader("Alice", "Reds");
        StandInPlayer carol = leader("Carol", "Blues");
        cmd(alice, "gui");
        click(alice, ALLIES);
        click(alice, 21);
        assertSaid(got(carol, () -> alice.click(slotNamed(alice, "Blues"))), "sent an ally request");
        cmd(carol, "gui");
        click(carol, ALLIES);
        // Carol's ally menu shows the incoming request as its own slot, and clicking it accepts.
        assertSaid(click(carol, slotNamed(carol, "Request: Reds")), "Now allied with Reds");
        assertTrue(team(alice).isAllied(team(carol).getId()));
    }

    @Test
    void settingsRenameTagFriendlyFireHomeAndUnclaim() {
        StandInPlayer alice = leader("Alice", "Reds");
        cmd(alice, "team claim");
        cmd(alice, "gui");
        click(alice, SETTINGS);
        // Slots 10 and 12 start prompts for the new name and the tag; after each answer the
        // settings menu is open again, so the next slot is clicked directly.
        click(alice, 10);
        assertSaid(say(alice, "Crimson"), "renamed to Crimson");
        click(alice, 12);
        assertSaid(say(alice, "CR"), "tag is now CR");
        // Slot 14 toggles friendly fire, and slot 16 saves Alice's current spot, inside the chunk
        // claimed above, as the home.
        assertSaid(click(alice, 14), "Friendly fire is now enabled");
        assertSaid(click(alice, 16), "Set your team home");
        Team team = team(alice);
        assertEquals(List.of("Crimson", "CR", true, true),
                List.of(team.getName(), team.getTag(), team.isFriendlyFireEnabled(), team.hasHome()));

        alice.moveTo(new Location(alice.getWorld(), 8.5, 64, 8.5));
        // The warmup is 5 seconds, and 100 ticks at 20 ticks a second is exactly that; Alice stays
        // still, so she lands back on the saved home, whose x is 0.5.
        assertSaid(click(alice, 19), "Teleporting to team home in 5 seconds");
        assertSaid(got(alice, () -> server.tick(100)), "Teleported to your team home");
        assertEquals(0.5, alice.getLocation().getX());

        // Slot 21 unclaims the chunk Alice stands in; slot 23 unclaims all of the team's land, but
        // only after a confirmation.
        assertSaid(click(alice, 21), "Chunk unclaimed");
        cmd(alice, "team claim");
        click(alice, 23);
        // Only one chunk is left to remove, because the first claim was unclaimed and then claimed
        // again.
        assertSaid(click(alice, CONFIRM), "Unclaimed 1 chunk(s) for team Crimson");
        assertEquals(0, plugin.getClaimManager().getClaimCount(team.getId()));
    }

    @Test
    void teamInfoAndATeamsPublicInfo() {
        StandInPlayer alice = leader("Alice", "Reds");
        cmd(alice, "team claim");
        cmd(alice, "gui");
        click(alice, INFO);
        assertEquals("Team: Reds", title(alice));
        // The info item shows claims used against the limit of 25, and the leader; the item text
        // is the failure message.
        assertTrue(item(alice, 13).contains("Claims: 1 / 25") && item(alice, 13).contains("Leader Alice"), item(alice, 13));

        // A sign reading [Team] that a team member placed opens that team's info menu for anyone
        // who right-clicks it, even a player with no team.
        Block sign = alice.getWorld().getBlockAt(3, 64, 3);
        alice.placeBlock(sign, Material.OAK_SIGN);
        alice.editSign(sign, "[Team]");
        StandInPlayer bob = join("Bob");
        bob.interact(Action.RIGHT_CLICK_BLOCK, sign);
        assertEquals("Team: Reds", title(bob));
        assertTrue(item(bob, 22).startsWith("Close"));
    }

    @Test
    void teamChatToggleInTheMenu() {
        StandInPlayer alice = leader("Alice", "Reds");
        cmd(alice, "gui");
        // The same slot turns team chat on and then off, and the manager's flag follows each
        // click.
        assertSaid(click(alice, TEAM_CHAT), "Team chat on");
        assertTrue(plugin.getTeamManager().isTeamChatEnabled(alice));
        assertSaid(click(alice, TEAM_CHAT), "Team chat off");
        assertFalse(plugin.getTeamManager().isTeamChatEnabled(alice));
    }

    @Test
    void memberLeavesAndLeaderDisbandsAfterConfirming() {
        StandInPlayer alice = leader("Alice", "Reds");
        StandInPlayer bob = join("Bob");
        recruit(alice, bob);
        cmd(bob, "gui");
        // For a member the leave slot asks to confirm leaving; for the leader it becomes a disband
        // confirmation.
        click(bob, LEAVE);
        assertEquals("Leave Team: Reds", title(bob));
        assertSaid(click(bob, CONFIRM), "You left the team");
        assertNull(team(bob));

        cmd(alice, "team claim");
        cmd(alice, "gui");
        click(alice, LEAVE);
        assertEquals("Disband Team: Reds", title(alice));
        assertSaid(click(alice, CONFIRM), "Team Reds has been disbanded");
        assertTrue(plugin.getTeamManager().getAllTeams().isEmpty());
        // Disbanding also drops the team's claim, so the chunk Alice stands in has no owner.
        assertNull(plugin.getClaimManager().getClaimAt(alice.getLocation().getChunk()));
    }

    @Test
    void teamchatCommandAndTheChatFormats() {
        StandInPlayer alice = leader("Alice", "Reds");
        StandInPlayer bob = join("Bob");
        StandInPlayer carol = join("Carol");
        recruit(alice, bob);
        // With no argument, /teamchat only reports the current state.
        assertSaid(cmd(bob, "teamchat"), "Team chat: OFF");
        assertSaid(cmd(bob, "teamchat on"), "Team chat on");
        // A team chat line goes only to teammates, prefixed with [TC] and the team name; Carol,
        // outside the team, never sees it.
        assertSaid(got(alice, () -> bob.chat("secret")), "[TC][Reds](Bob) secret");
        assertTrue(carol.received().stream().noneMatch(l -> l.contains("secret")));
        // Public chat from a team member carries the team name, while Carol has no team, so her
        // line shows only her name.
        assertSaid(got(carol, () -> alice.chat("hello")), "[Reds](Alice) hello");
        assertSaid(got(alice, () -> carol.chat("hi")), "(Carol) hi");
        assertSaid(cmd(bob, "teamchat off"), "Team chat off");
    }

    @Test
    void claimShowsAFlameBorderThenUnclaimAndUnclaimAll() {
        StandInPlayer alice = leader("Alice", "Reds");
        assertSaid(cmd(alice, "team claim"), "Chunk claimed");
        // The count is read after 100 ticks, by which time the border has stopped, so the total is
        // complete.
        server.tick(100);
        // 86 border points a tick for 60 ticks.
        assertEquals(60 * 86, ((StandInWorld) alice.getWorld()).particles().get(Particle.FLAME));
        assertSaid(cmd(alice, "team unclaim"), "Chunk unclaimed");

        cmd(alice, "team claim");
        // x 20, z 4 lies in chunk x 1, z 0, a second chunk, so after claiming it there are two to
        // unclaim.
        alice.moveTo(new Location(alice.getWorld(), 20, 64, 4));
        cmd(alice, "team claim");
        assertSaid(cmd(alice, "team unclaim all"), "Unclaimed 2 chunk(s)");
        assertEquals(0, plugin.getClaimManager().getClaimCount(team(alice).getId()));
    }

    @Test
    void teamadminChangesXpLevelAndBonusClaims() {
        StandInPlayer alice = leader("Alice", "Reds");
        Team reds = team(alice);
        // 500 XP raises Reds from level 1 to level 4.
        assertSaid(console("teamadmin addxp Reds 500"), "Granted 500 team XP to Reds");
        assertEquals(4, reds.getLevel());
        console("teamadmin addclaims Reds 3");
        console("teamadmin setclaims Reds 1");
        // addclaims gives a bonus of 3, then setclaims replaces it with 1; with the base of 25 and
        // the bonus of 1, the remaining 15 is what level 4 adds.
        assertEquals(25 + 15 + 1, plugin.getClaimManager().getMaxClaims(reds));
        console("teamadmin setlevel Reds 2");
        assertEquals(2, reds.getLevel());
        // maxlevel sets one team to level 10; maxalllevels does the same for every team and
        // reports how many it changed.
        console("teamadmin maxlevel Reds");
        assertEquals(10, reds.getLevel());
        console("teamadmin setlevel Reds 1");
        assertSaid(console("teamadmin maxalllevels"), "(1 team(s))");
        assertEquals(10, reds.getLevel());
    }

    @Test
    void teamadminNamesTheWorldInPerWorldRealmMode() throws Exception {
        perWorld();
        Team overworld = team(leader("Alice", "Reds"));
        Team nether = team(netherLeader("Carol", "Reds"));
        assertNotNull(nether);

        // With a Reds team in each realm the bare name is ambiguous and refused; putting a world
        // name first picks one team.
        assertSaid(console("teamadmin addclaims Reds 2"), "Multiple teams share that name");
        console("teamadmin addclaims world_nether Reds 2");
        console("teamadmin maxlevel world Reds");
        // Each command touched only the team in the named world: the nether team got the 2 bonus
        // claims, and the overworld team got level 10.
        assertEquals(List.of(0, 2, 10, 1), List.of(overworld.getBonusClaims(), nether.getBonusClaims(),
                overworld.getLevel(), nether.getLevel()));
    }
}
