// Stand-in for the Bukkit API's Scoreboard (part of the stand-in server in stubs/).
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    /** IllegalArgumentException when a team of that name exists. */
    Team registerNewTeam(String name);

    Team getTeam(String name);

    Set<Team> getTeams();

    Team getEntryTeam(String entry);
}
