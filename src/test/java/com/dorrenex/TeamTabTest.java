package com.dorrenex;

import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.*;

/** With TAB present, TeamX leaves nametags to it and makes no scoreboard teams. */
class TeamTabTest extends ServerTest {

    @Override
    protected List<String> standIns() {
        return List.of("TAB");
    }

    @Test
    void nametagsAreLeftToTab() {
        assertTrue(plugin.tabPluginPresent());
        assertTrue(server.output().stream().anyMatch(l -> l.contains("TAB detected")));
        StandInPlayer alice = join("Alice");
        run(alice, "team create Reds");
        run(alice, "team color red");
        run(alice, "team rename Rubies");
        assertNull(Bukkit.getScoreboardManager().getMainScoreboard().getEntryTeam("Alice"));
        assertTrue(Bukkit.getScoreboardManager().getMainScoreboard().getTeams().stream()
                .noneMatch(t -> t.getName().startsWith("teamx_")));
    }
}
