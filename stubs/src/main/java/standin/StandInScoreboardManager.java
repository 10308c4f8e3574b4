// Stand-in for the Bukkit API's ScoreboardManager (part of the stand-in server in stubs/).
package standin;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

public final class StandInScoreboardManager implements ScoreboardManager {
    private final StandInScoreboard main = new StandInScoreboard();

    @Override
    public Scoreboard getMainScoreboard() { return main; }
}
