/*
 * Checks the PlaceholderAPI and LuckPerms integrations on a ServerTest server: what each logs at
 * startup, what team placeholders resolve to, and which LuckPerms nodes a player holds as their
 * team changes. The field "on" picks the plugins the server starts with, and restart applies a new
 * choice. Teams are made through the /team command or, with createTeam, through the /teamx menu
 * and chat.
 */
package com.dorrenex;

import java.util.List;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.node.types.PrefixNode;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.plugins.StandInLuckPerms;

import static org.junit.jupiter.api.Assertions.*;

/** The jobs of the PlaceholderAPI and LuckPerms integrations, present and absent (TAB: TeamTabTest). */
class IntegrationJobsTest extends ServerTest {

    /**
     * standIns returns this on every start, so a test that reassigns it and restarts gets the new
     * set.
     */
    private List<String> on = List.of("PlaceholderAPI", "LuckPerms");

    @Override
    protected List<String> standIns() {
        return on;
    }

    private boolean logged(String part) {
        // Matches any part of any output line.
        return server.output().stream().anyMatch(l -> l.contains(part));
    }

    /** Creates a managers-generation team from the menu, as a player does. */
    static void createTeam(ServerTest test, StandInPlayer leader, String name) {
        test.run(leader, "teamx gui");
        leader.click(10);
        leader.chat(name);
        // Two ticks let the chatted name be handled before the test continues.
        test.server.tick(2);
    }

    @Test
    void placeholdersResolveWithAndWithoutATeam() {
        assertTrue(logged("PlaceholderAPI integration enabled"));
        StandInPlayer alice = join("Alice");
        StandInPlayer bob = join("Bob");
        run(alice, "team create Reds");
        String all = "%teamx_name%|%teamx_team%|%teamx_color%|%teamx_prefix%|%teamx_tag%|%teamx_role%|%teamx_owner%"
                + "|%teamx_members%|%teamx_has_team%|%teamx_inteam%";
        // The colour code depends on the team, so it is read back from the team rather than fixed.
        String c = "&" + plugin.teams().teamOf(alice).color();
        assertEquals("reds|Reds|" + c + "|" + c + "[Reds]&r |" + c + "[Reds]&r |Owner|Alice|1|yes|yes",
                PlaceholderAPI.setPlaceholders(alice, all));
        // A player with no team gets empty text for the text placeholders, 0 members and "no" for
        // both flags.
        assertEquals("|||||||0|no|no", PlaceholderAPI.setPlaceholders(bob, all));
    }

    @Test
    void luckPermsMetaFollowsCreateJoinLeaveAndDisband() {
        assertTrue(logged("Hooked into LuckPerms"));
        StandInPlayer alice = join("Alice");
        StandInPlayer bob = join("Bob");
        createTeam(this, alice, "Alpha");
        // The only node is the team meta, and it is taken away again after leaving and after
        // disbanding.
        assertEquals(List.of("meta.teamx-team.Alpha"), StandInLuckPerms.nodes(alice.getUniqueId()));
        alice.click(12);
        alice.click(0); // invites Bob
        run(bob, "teamx gui");
        bob.click(11);
        bob.click(11);
        assertEquals(List.of("meta.teamx-team.Alpha"), StandInLuckPerms.nodes(bob.getUniqueId()));
        run(bob, "teamx gui");
        bob.click(23);
        bob.click(11);
        assertEquals(List.of(), StandInLuckPerms.nodes(bob.getUniqueId()));
        alice.click(23);
        alice.click(11);
        assertNull(plugin.getTeamManager().getTeamByPlayer(alice));
        assertEquals(List.of(), StandInLuckPerms.nodes(alice.getUniqueId()));
    }

    @Test
    void onJoinTheMetaFollowsTheTeamAndOldNodesGo() {
        StandInPlayer alice = join("Alice");
        createTeam(this, alice, "Alpha");
        UUID id = alice.getUniqueId();
        restart();
        // The old meta and prefix nodes are added while Alice is offline. Her next join leaves
        // only the current team's node.
        LuckPermsProvider.get().getUserManager().modifyUser(id, u -> {
            u.data().add(MetaNode.builder("avionx-team", "Old").build());
            u.data().add(PrefixNode.builder("&c[Old] ", 150).build());
        });
        join("Alice");
        assertEquals(List.of("meta.teamx-team.Alpha"), StandInLuckPerms.nodes(id));
    }

    @Test
    void withoutThePluginsNothingIsRegistered() {
        // With neither plugin present the startup log only mentions the reduced prefix support.
        on = List.of();
        restart();
        assertTrue(logged("prefixes will only affect TeamX chat"));
        assertFalse(logged("PlaceholderAPI"));
    }
}
