package com.dorrenex;

import java.util.List;

import com.dorrenex.models.Team;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.node.types.PrefixNode;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.plugins.StandInLuckPerms;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the LuckPerms sync rests on: which nodes it owns, and which team changes it follows. */
class IntegrationRulesTest extends ServerTest {

    @Override
    protected List<String> standIns() {
        return List.of("LuckPerms");
    }

    @Test
    void syncClearsOnlyItsOwnNodesAndFollowsRenameAndRemoval() {
        StandInPlayer alice = join("Alice");
        StandInPlayer bob = join("Bob");
        LuckPermsProvider.get().getUserManager().modifyUser(alice.getUniqueId(), u -> {
            u.data().add(MetaNode.builder("rank", "vip").build());
            u.data().add(PrefixNode.builder("[VIP] ", 100).build());
            u.data().add(MetaNode.builder("AvionX-Team", "Old").build());
            u.data().add(MetaNode.builder("TEAMX-TEAM", "Old").build());
            u.data().add(PrefixNode.builder("[Old] ", 150).build());
        });
        IntegrationJobsTest.createTeam(this, alice, "Alpha");
        // Of the seeded nodes only the rank meta and the weight-100 prefix survive; both earlier
        // team meta keys, including the upper-case one, and the weight-150 prefix are gone, and
        // the new key is stored lower-case.
        assertEquals(List.of("meta.rank.vip", "prefix.100.[VIP] ", "meta.teamx-team.Alpha"),
                StandInLuckPerms.nodes(alice.getUniqueId()));

        Team team = plugin.getTeamManager().getTeamByPlayer(alice);
        plugin.getTeamManager().addMemberToTeam(team, bob.getUniqueId(), false);
        plugin.getTeamManager().renameTeam(team, "Beta");
        // Bob joined before the rename, so he gets the new name as well, and as his only node.
        assertEquals(List.of("meta.teamx-team.Beta"), StandInLuckPerms.nodes(bob.getUniqueId()));
        assertTrue(StandInLuckPerms.nodes(alice.getUniqueId()).contains("meta.teamx-team.Beta"));
        plugin.getTeamManager().removeMemberFromTeam(team, bob.getUniqueId());
        assertEquals(List.of(), StandInLuckPerms.nodes(bob.getUniqueId()));
    }
}
