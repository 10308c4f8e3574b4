package com.dorrenex;

import com.dorrenex.team.Role;
import com.dorrenex.team.Team;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.*;

/** The rules, branches and error paths the "team" generation's jobs rest on. */
class TeamRulesTest extends ServerTest {

    private Team team(String name) {
        return TeamX.get().teams().teamByName(name);
    }

    @Test
    void createRefusals() {
        StandInPlayer alice = join("Alice"), bob = join("Bob");
        run(alice, "team create Reds");
        // Names need 3 to 16 characters: "ab" has 2 and the 17-letter name one too many. "a-b" has
        // a valid length but fails the character pattern because of the hyphen.
        assertSaid(run(bob, "team create ab"), "3 to 16 characters");
        assertSaid(run(bob, "team create abcdefghijklmnopq"), "3 to 16 characters");
        assertSaid(run(bob, "team create a-b"), "must match");
        // Names clash regardless of case, and a player already in a team cannot found another.
        assertSaid(run(bob, "team create REDS"), "already exists");
        assertSaid(run(alice, "team create Blues"), "already in team Reds");
        bob.setPermission("teamx.create", false);
        assertSaid(run(bob, "team create Blues"), "teamx.create");
        assertSaid(run(bob, "team create"), "Usage: /team create <name>");
        // No refused attempt may leave a team or a file behind, so reds.yml is the only file in
        // data/.
        assertEquals(1, plugin.teams().teams().size());
        assertEquals(List.of("reds.yml"), List.of(dir.resolve("plugins/TeamX/data").toFile().list()));
    }

    @Test
    void ownerAndOfficerRules() {
        StandInPlayer alice = join("Alice"), bob = join("Bob"), carol = join("Carol"), dan = join("Dan");
        run(alice, "team create Reds");
        for (StandInPlayer p : List.of(bob, carol)) {
            run(alice, "team invite " + p.getName());
            run(p, "team accept");
        }
        // Members cannot invite. Promotion to Officer gives Bob invites and the kicking of
        // members, but an officer still cannot kick another officer, the owner or himself.
        assertSaid(run(bob, "team invite Dan"), "Only officers");
        assertSaid(run(bob, "team promote Carol"), "Only the team owner");
        run(alice, "team promote Bob");
        assertSaid(run(alice, "team promote Bob"), "Bob is already Officer");
        assertSaid(run(bob, "team invite Dan"), "Invited Dan");
        run(alice, "team promote Carol");
        assertSaid(run(bob, "team kick Carol"), "Only the owner can kick an officer");
        assertSaid(run(bob, "team kick Alice"), "cannot kick the team owner");
        assertSaid(run(bob, "team kick Bob"), "cannot kick yourself");
        assertSaid(run(alice, "team demote Alice"), "cannot demote yourself");
        // Dan was invited but never accepted, so he is not a member who could be kicked.
        assertSaid(run(alice, "team kick Dan"), "Dan not found");
        assertSaid(run(alice, "team leave"), "owner cannot leave");
        // Officers may set the home; after her demotion Carol can neither delete it nor rename the
        // team.
        assertSaid(run(bob, "team sethome"), "Team home set.");
        run(alice, "team demote Carol");
        assertSaid(run(carol, "team delhome"), "Only officers");
        assertSaid(run(carol, "team rename Foo"), "Only the team owner");
        assertEquals(Role.MEMBER, team("reds").role(carol.getUniqueId()));
        assertEquals(Role.OFFICER, team("reds").role(bob.getUniqueId()));
    }

    @Test
    void inviteRules() throws Exception {
        StandInPlayer alice = join("Alice"), bob = join("Bob"), carol = join("Carol"), dan = join("Dan");
        run(alice, "team create Reds");
        run(dan, "team create Blues");
        run(alice, "team invite Carol");
        // A player holds at most one pending invite, so Blues cannot invite Carol while the invite
        // from Reds is open.
        assertSaid(run(dan, "team invite Carol"), "already has an invite from another team");
        assertSaid(run(alice, "team invite Dan"), "Dan is already in a team");
        assertSaid(run(alice, "team invite Nobody"), "Nobody not found");
        Path config = dir.resolve("plugins/TeamX/config.yml");
        // max-members is lowered to 2 and load() is called directly. Alice and Bob then fill 2/2,
        // so Carol's accept is refused, and her invite stays, keyed by the lower-case team name
        // "reds".
        Files.writeString(config, Files.readString(config).replace("max-members: 12", "max-members: 2"));
        plugin.config().load();
        run(alice, "team invite Bob");
        run(bob, "team accept");
        assertSaid(run(carol, "team accept"), "The team is full (2/2)");
        assertEquals("reds", plugin.teams().invites().get(carol.getUniqueId()));
        // A rename rewrites the invite's key to "crimson", and a disband removes the invite.
        run(alice, "team rename Crimson");
        assertEquals("crimson", plugin.teams().invites().get(carol.getUniqueId()));
        run(alice, "team disband");
        assertNull(plugin.teams().invites().get(carol.getUniqueId()));
    }

    @Test
    void allianceRules() {
        StandInPlayer alice = join("Alice"), bob = join("Bob"), carol = join("Carol");
        run(alice, "team create Reds");
        run(bob, "team create Blues");
        run(carol, "team create Greens");
        assertSaid(run(alice, "team ally Reds"), "cannot ally with itself");
        assertSaid(run(alice, "team ally Nope"), "No team named Nope");
        run(alice, "team ally Blues");
        assertSaid(run(alice, "team ally request Blues"), "already asked");
        run(carol, "team ally Blues");
        // With requests from both Reds and Greens pending, a bare accept cannot choose and asks
        // for a name; naming a team that sent no request fails.
        assertSaid(run(bob, "team ally accept"), "Several requests are pending");
        assertSaid(run(bob, "team ally accept Nope"), "No alliance request");
        run(bob, "team ally accept Reds");
        run(bob, "team ally accept Greens");
        // A rename keeps the alliance on both sides.
        run(alice, "team rename Rubies");
        assertTrue(plugin.alliances().areAllied(team("rubies"), team("blues")));
        // Allies are stored under lower-case names, so after the rename Blues holds "rubies".
        assertTrue(team("blues").isAlly("rubies"));
        // Allied splash potions are blocked too.
        alice.splash(List.of(bob));
        assertFalse(bob.hasPotionEffect(org.bukkit.potion.PotionEffectType.POISON));
        // Disbanding drops the alliance from the other team.
        run(carol, "team disband");
        // Blues was allied with both Rubies and Greens; disbanding Greens leaves only rubies, and
        // breaking with Greens afterwards finds no alliance.
        assertEquals(java.util.Set.of("rubies"), team("blues").allies());
        assertSaid(run(bob, "team ally break Greens"), "not allied");
    }

    @Test
    void leavingClearsChestChatAndWarmup() {
        StandInPlayer alice = join("Alice"), bob = join("Bob");
        run(alice, "team create Reds");
        run(alice, "team sethome");
        run(alice, "team invite Bob");
        run(bob, "team accept");
        bob.moveTo(new Location(bob.getWorld(), 30, 64, 30));
        run(bob, "team home");
        // A 0.3-block step still leaves the warmup pending after a tick, so clearing it afterwards
        // is the leave's doing.
        bob.moveTo(new Location(bob.getWorld(), 30.3, 64, 30));
        server.tick(1);
        assertTrue(plugin.homes().isPending(bob.getUniqueId()));
        run(bob, "tc");
        run(bob, "team echest");
        run(bob, "team leave");
        assertFalse(plugin.homes().isPending(bob.getUniqueId()));
        assertFalse(plugin.chat().isToggled(bob.getUniqueId()));
        assertFalse(bob.getOpenInventory().getTopInventory().getHolder() instanceof com.dorrenex.echest.TeamEchestHolder);
        assertSaid(run(bob, "team chat hi"), "need a team");
    }

    @Test
    void listPagesSortAndSearch() {
        StandInPlayer q = join("Q");
        for (int i = 1; i <= 9; i++) run(join("P" + i), "team create Team" + i);
        run(join("P9"), "team invite Q");
        run(q, "team accept");
        List<String> page2 = run(q, "team list 2");
        assertEquals("Teams (9) - page 2/2", page2.get(0));
        // Nine teams give 2 pages and the second holds only Team9, so a page holds eight. Page 7
        // is clamped to the last page and page 0 to the first; sort:members puts Team9 first as
        // the only team with 2 members.
        assertEquals(List.of("- Team9 2/12, owner P9"), page2.subList(1, page2.size() - 1));
        assertEquals(page2, run(q, "team list 7"));
        assertEquals("- Team9 2/12, owner P9", run(q, "team list sort:members").get(1));
        assertEquals("- Team1 1/12, owner P1", run(q, "team list 0").get(1));
        assertSaid(run(q, "team list search:zzz"), "No teams found.");
    }

    @Test
    void loadSkipsBrokenFilesDemotesFalseOwnersAndDropsOneSidedAllies() throws Exception {
        Path data = dir.resolve("plugins/TeamX/data");
        UUID owner = UUID.randomUUID(), other = UUID.randomUUID();
        // broken.yml's owner is not a UUID, so that file is skipped. greens.yml names an owner who
        // is not in its member list and marks another member as OWNER. On load the stored owner
        // stays, that member is demoted to Officer, and the unknown ally "ghost" is dropped and
        // rewritten out of the file.
        Files.writeString(data.resolve("broken.yml"), "owner: not-a-uuid\n");
        Files.writeString(data.resolve("greens.yml"), "display-name: Greens\nowner: " + owner
                + "\nallies: [ghost]\nmembers:\n  '0': {uuid: " + other + ", role: OWNER, name: Eve}\n");
        restart();
        assertNull(team("broken"));
        Team greens = team("greens");
        assertEquals(Role.OFFICER, greens.role(other));
        assertEquals(owner, greens.owner());
        assertTrue(greens.allies().isEmpty());
        assertFalse(Files.readString(data.resolve("greens.yml")).contains("ghost"));
    }
}
