/*
 * Covers the refusals, limits and edge cases behind the team jobs: who may claim and where, realm
 * assignment when a server switches to per-world mode, upgrading an older SQLite schema, menu
 * permissions, prompt handling, home warmup, team chat, admin input checks and alliance cleanup.
 * The tests drive the server through the ManagersTest helpers and read state back from the
 * managers. The database test also reaches teamx.db directly over JDBC: it replaces the file
 * between runs with oldDatabase and queries it with sql.
 */
package com.dorrenex;

import com.dorrenex.models.Team;
import com.dorrenex.models.TeamRole;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules, branches and error paths the "managers" generation's jobs rest on. */
class ManagersRulesTest extends ManagersTest {

    @Test
    void claimIsForTheLeaderWithinTheLimitAndMustConnect() throws Exception {
        StandInPlayer alice = leader("Alice", "Reds");
        StandInPlayer bob = join("Bob");
        recruit(alice, bob);
        StandInPlayer carol = leader("Carol", "Blues");
        // Only the leader may claim or unclaim, and Bob is a plain member.
        assertSaid(cmd(bob, "team claim"), "Only the team leader can claim");
        assertSaid(cmd(bob, "team unclaim all"), "Only the team leader can unclaim");
        cmd(alice, "team claim");
        assertSaid(cmd(alice, "team claim"), "already owns this chunk");
        // A chunk held by Reds can be neither claimed nor unclaimed by Blues.
        assertSaid(cmd(carol, "team claim"), "already claimed");
        assertSaid(cmd(carol, "team unclaim"), "not your team's land");

        // x 40, z 40 is chunk x 2, z 2, which the refusal shows does not border Reds' land.
        alice.moveTo(new Location(alice.getWorld(), 40, 64, 40));
        assertSaid(cmd(alice, "team claim"), "must connect");

        Path config = dir.resolve("plugins/TeamX/config.yml");
        // The lower limit takes effect on reload. Chunk x 1, z 0 passes the connection rule but
        // would make 2 claims against a limit of 1. One bonus claim from teamadmin raises the
        // limit to 2.
        Files.writeString(config, Files.readString(config).replace("max-per-team: 25", "max-per-team: 1"));
        console("teamx reload");
        alice.moveTo(new Location(alice.getWorld(), 20, 64, 4));
        assertSaid(cmd(alice, "team claim"), "claim limit (1/1)");
        console("teamadmin addclaims Reds 1");
        assertSaid(cmd(alice, "team claim"), "Chunk claimed");
    }

    @Test
    void perWorldRealmGivesALegacyTeamTheWorldOfItsClaims() throws Exception {
        StandInPlayer alice = leader("Alice", "Reds");
        alice.moveTo(server.getWorld("world_nether").getSpawnLocation());
        cmd(alice, "team claim");
        // Reds was founded in global mode and has no realm yet; per-world mode gives it the world
        // its claims lie in.
        perWorld();

        Team reds = plugin.getTeamManager().getTeamByNameUnique("Reds");
        assertEquals("world_nether", reds.getRealm());
        // After the restart Alice is joined again; in the overworld she counts as teamless,
        // because Reds now belongs to world_nether.
        alice = join("Alice");
        assertSaid(cmd(alice, "team claim"), "not in a team");
        alice.moveTo(new Location(server.getWorld("world_nether"), 16.5, 64, 0.5));
        assertSaid(cmd(alice, "team claim"), "Chunk claimed");
        assertEquals(List.of("world_nether"), List.copyOf(plugin.getClaimManager().getClaimWorldsForTeam(reds.getId())));
    }

    @Test
    void perWorldRealmLeavesALegacyTeamWhoseNameIsTakenInItsWorld() throws Exception {
        // Bob's Reds is founded under per-world rules. The config then goes back to global, so
        // that Alice can found a second, realm-less Reds whose only claim lies in the nether.
        perWorld();
        StandInPlayer bob = netherLeader("Bob", "Reds");
        Team bobs = team(bob);
        Path config = dir.resolve("plugins/TeamX/config.yml");
        Files.writeString(config, Files.readString(config).replace("realm-mode: per-world", "realm-mode: global"));
        restart();
        StandInPlayer alice = leader("Alice", "Reds");
        alice.moveTo(server.getWorld("world_nether").getSpawnLocation());
        cmd(alice, "team claim");
        perWorld();

        // The nether name stays with Bob's team, and Alice's team, unable to take it, keeps the
        // empty realm.
        assertEquals(bobs.getId(), plugin.getTeamManager().getTeamByNameInRealm("Reds", "world_nether").getId());
        assertEquals("Reds", plugin.getTeamManager().getTeamByNameInRealm("Reds", "").getName());
    }

    @Test
    void anOlderDatabaseIsRebuiltForRealmsOrKeptWholeWhenTheRebuildFails() throws Exception {
        // A teams table with a unique name column is the older schema; after start the schema
        // version is 2, and the temporary table the rebuild uses is gone.
        oldDatabase("CREATE TABLE teams (id TEXT PRIMARY KEY, name TEXT NOT NULL UNIQUE, leader TEXT NOT NULL)");
        assertEquals(List.of("2", "0"), sql("PRAGMA user_version", "SELECT count(*) FROM sqlite_master WHERE name = 'teams__realm_mig'"));

        // Two rows share realm and name, so the rebuild fails; deleting a team must still cascade to its members.
        oldDatabase("CREATE TABLE teams (id TEXT PRIMARY KEY, name TEXT NOT NULL, leader TEXT NOT NULL)",
                "INSERT INTO teams VALUES ('" + UUID.randomUUID() + "', 'Olds', '" + UUID.randomUUID() + "')");
        // The seeded team is disbanded by its fixed id through the schema that was kept.
        plugin.getTeamManager().disbandTeam(UUID.fromString(OLD_TEAM));
        server.shutdown();
        // Both counts are read straight from the file after shutdown; no member rows and no
        // leftover rebuild table remain.
        assertEquals(List.of("0", "0"), sql("SELECT count(*) FROM team_members", "SELECT count(*) FROM sqlite_master WHERE name = 'teams__realm_mig'"));
        server = null;
    }

    /**
     * Fixed ids let the tests refer to the seeded team and its leader after the database file has
     * been replaced.
     */
    static final String OLD_TEAM = "11111111-1111-1111-1111-111111111111", OLD_LEADER = "22222222-2222-2222-2222-222222222222";

    /** Stops the server, replaces teamx.db with one of an older schema holding team Olds, and starts again. */
    void oldDatabase(String createTeams, String... more) throws Exception {
        server.shutdown();
        // The -wal and -shm companions are deleted too, so nothing from the previous database's
        // write-ahead log is applied to the new file.
        for (String end : List.of("", "-wal", "-shm")) Files.deleteIfExists(dir.resolve("plugins/TeamX/assets/teamx.db" + end));
        // Each old database holds team Olds with its leader as its only member, so a cascading
        // delete shows up as the member count falling to 0.
        List<String> lines = new ArrayList<>(List.of(createTeams, "CREATE TABLE team_members (team_id TEXT NOT NULL, member_uuid TEXT NOT NULL, "
                + "PRIMARY KEY (team_id, member_uuid), FOREIGN KEY (team_id) REFERENCES teams(id) ON DELETE CASCADE)",
                "INSERT INTO teams VALUES ('" + OLD_TEAM + "', 'Olds', '" + OLD_LEADER + "')",
                "INSERT INTO team_members VALUES ('" + OLD_TEAM + "', '" + OLD_LEADER + "')"));
        // Extra statements run after the seed rows, which lets a test add rows that clash with
        // them.
        lines.addAll(List.of(more));
        try (Connection c = db(); Statement st = c.createStatement()) {
            for (String line : lines) st.executeUpdate(line);
        }
        // Starting again makes the plugin open, and upgrade, the prepared file.
        start();
    }

    Connection db() throws Exception {
        // Each call opens a new JDBC connection to the file the plugin uses; callers close it with
        // try-with-resources.
        return DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/TeamX/assets/teamx.db"));
    }

    /** The first column of the first row of each query, read from teamx.db. */
    List<String> sql(String... queries) throws Exception {
        List<String> out = new ArrayList<>();
        try (Connection c = db(); Statement st = c.createStatement()) {
            for (String q : queries) {
                try (ResultSet rs = st.executeQuery(q)) {
                    // A query that returns no rows yields null in its place, so the result list
                    // always has one entry per query.
                    out.add(rs.next() ? rs.getString(1) : null);
                }
            }
        }
        return out;
    }

    @Test
    void menuSlotsRefuseTheWrongPlayerAndAPromptTakesOneLine() {
        StandInPlayer alice = leader("Alice", "Reds");
        StandInPlayer bob = join("Bob");
        recruit(alice, bob);
        cmd(alice, "gui");
        // A player already in a team is refused at once, and no name prompt starts.
        List<String> lines = click(alice, CREATE);
        assertSaid(lines, "You are already in a team");
        assertTrue(lines.stream().noneMatch(l -> l.contains("Type your team name")));
        cmd(bob, "gui");
        // A member sees Settings locked, but Members is open to him.
        assertTrue(item(bob, SETTINGS).startsWith("Locked") && item(bob, MEMBERS).startsWith("Members"));
        assertSaid(click(bob, SETTINGS), "Only the team leader can do that");

        StandInPlayer carol = join("Carol");
        cmd(carol, "gui");
        click(carol, CREATE);
        // An invalid name ends the prompt, so Carol's next line is ordinary public chat that Alice
        // receives.
        assertSaid(say(carol, "bad name!"), "may only contain letters");
        assertSaid(got(alice, () -> carol.chat("now public")), "(Carol) now public");

        cmd(alice, "gui");
        click(alice, SETTINGS);
        click(alice, 12);
        // An over-long tag is refused, and the team keeps no tag at all.
        assertSaid(say(alice, "TOOLONGTAG"), "Tag too long");
        assertNull(team(alice).getTag());
    }

    @Test
    void teamHomeNeedsOwnLandAndAStillWarmup() {
        StandInPlayer alice = leader("Alice", "Reds");
        cmd(alice, "gui");
        click(alice, SETTINGS);
        // Teleporting needs a saved home, and setting one needs Alice to stand on her team's own
        // claim.
        assertSaid(click(alice, 19), "home is not set");
        assertSaid(click(alice, 16), "only set team home inside your own claimed territory");
        cmd(alice, "team claim");
        cmd(alice, "gui");
        click(alice, SETTINGS);
        click(alice, 16);
        // Alice starts the warmup away from home; moving one block before it ends cancels it, and
        // she stays where she moved, at x 31.
        alice.moveTo(new Location(alice.getWorld(), 30, 64, 30));
        click(alice, 19);
        alice.moveTo(new Location(alice.getWorld(), 31, 64, 30));
        assertSaid(got(alice, () -> server.tick(100)), "teleport cancelled because you moved");
        assertEquals(31, alice.getLocation().getX());
    }

    @Test
    void teamchatRefusalsAndLeavingTheTeamEndsTeamChat() {
        StandInPlayer alice = leader("Alice", "Reds");
        StandInPlayer bob = join("Bob");
        StandInPlayer carol = join("Carol");
        // Each refusal names its own cause: no team, an unknown argument, or a console sender.
        assertSaid(cmd(bob, "teamchat on"), "must be in a team");
        assertSaid(cmd(bob, "teamchat maybe"), "Usage: /teamchat on");
        assertSaid(console("teamchat on"), "can only be used by players");
        recruit(alice, bob);
        cmd(bob, "teamchat on");
        // Turning on team chat that is already on is reported rather than repeated.
        assertSaid(cmd(bob, "teamchat on"), "already on");

        cmd(bob, "gui");
        click(bob, LEAVE);
        click(bob, CONFIRM);
        // Leaving the team turns team chat off, so Bob's next line goes out publicly and a later
        // off is reported as already off.
        assertFalse(plugin.getTeamManager().isTeamChatEnabled(bob));
        assertSaid(got(carol, () -> bob.chat("back in public")), "(Bob) back in public");
        assertSaid(cmd(bob, "teamchat off"), "already off");
    }

    @Test
    void teamadminRefusesBadInput() {
        StandInPlayer alice = leader("Alice", "Reds");
        // Players without the admin permission are refused; the bare command from the console
        // prints the help.
        assertSaid(cmd(alice, "teamadmin addxp Reds 10"), "do not have permission");
        assertSaid(console("teamadmin"), "Team Admin Commands");
        // Zero, negative and non-numeric amounts all get the same error.
        assertSaid(console("teamadmin addxp Reds 0"), "must be a positive whole number");
        assertSaid(console("teamadmin addclaims Reds -2"), "must be a positive whole number");
        assertSaid(console("teamadmin setlevel Reds x"), "must be a positive whole number");
        assertSaid(console("teamadmin addxp Blues 10"), "No team found named Blues");
        assertSaid(console("teamadmin setclaims Reds"), "Usage: /teamadmin setclaims");
        console("teamadmin addclaims Reds 4");
        // setclaims accepts 0, which clears the 4 bonus claims just added; at level 1 the limit
        // falls back to the base of 25.
        assertSaid(console("teamadmin setclaims Reds 0"), "to 0");
        assertEquals(List.of(1, 0, 25), List.of(team(alice).getLevel(), team(alice).getBonusClaims(),
                plugin.getClaimManager().getMaxClaims(team(alice))));
    }

    @Test
    void requestsBothWaysMakeAnAllianceAtOnce() {
        StandInPlayer alice = leader("Alice", "Reds");
        StandInPlayer carol = leader("Carol", "Blues");
        cmd(alice, "gui");
        click(alice, ALLIES);
        // Both leaders send a request to the other; the second request makes the alliance at once,
        // with no separate accept.
        click(alice, 21);
        click(alice, slotNamed(alice, "Blues"));
        cmd(carol, "gui");
        click(carol, ALLIES);
        click(carol, 21);
        assertSaid(click(carol, slotNamed(carol, "Reds")), "Now allied with Reds");
        assertTrue(team(alice).isAllied(team(carol).getId()) && team(carol).isAllied(team(alice).getId()));

        StandInPlayer dave = leader("Dave", "Greens");
        // A pending request from Greens to Blues is made through the manager directly.
        plugin.getTeamManager().sendAllyRequest(team(dave).getId(), team(carol).getId());
        for (StandInPlayer leader : List.of(alice, dave)) {
            cmd(leader, "gui");
            click(leader, LEAVE);
            click(leader, CONFIRM);
        }
        // Disbanding Reds and Greens removes both the alliance and the pending request from Blues'
        // side.
        assertTrue(team(carol).getAllies().isEmpty());
        assertTrue(plugin.getTeamManager().getPendingAllyRequests(team(carol).getId()).isEmpty());
    }

    @Test
    void teamSettingsLevelAndRolesSurviveARestart() {
        StandInPlayer alice = leader("Alice", "Reds");
        StandInPlayer bob = join("Bob");
        recruit(alice, bob);
        cmd(alice, "team claim");
        cmd(alice, "gui");
        click(alice, MEMBERS);
        click(alice, slotNamed(alice, "Bob"));
        // The role list opens from the manage screen, and Bob is made a Farmer there.
        click(alice, 13);
        click(alice, slotNamed(alice, "Farmer"));
        cmd(alice, "gui");
        click(alice, SETTINGS);
        click(alice, 12);
        say(alice, "RD");
        click(alice, 14);
        click(alice, 16);
        console("teamadmin setlevel Reds 3");
        console("teamadmin addclaims Reds 2");

        restart();
        Team t = plugin.getTeamManager().getTeamByNameUnique("Reds");
        // Tag, friendly fire, home world, level, bonus claims and Bob's role all have to be read
        // back from storage after the restart.
        assertEquals(List.of("RD", true, "world", 3, 2, TeamRole.FARMER),
                List.of(t.getTag(), t.isFriendlyFireEnabled(), t.getHomeWorld(), t.getLevel(), t.getBonusClaims(),
                        t.getRole(bob.getUniqueId())));
    }
}
