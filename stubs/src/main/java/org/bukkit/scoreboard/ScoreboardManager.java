// Stand-in for the Bukkit API's ScoreboardManager (part of the stand-in server in stubs/).
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
}
