// Stand-in for the Bukkit API's Scoreboard and its teams (part of the stand-in server in stubs/).
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class StandInScoreboard implements Scoreboard {
    private final Map<String, TeamImpl> teams = new LinkedHashMap<>();

    @Override
    public Team registerNewTeam(String name) {
        // A null team name is stored here like any other, whereas Bukkit's registerNewTeam rejects
        // null with an IllegalArgumentException.
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        TeamImpl team = new TeamImpl(name);
        teams.put(name, team);
        return team;
    }

    @Override public Team getTeam(String name) { return teams.get(name); }
    @Override public Set<Team> getTeams() { return new LinkedHashSet<>(teams.values()); }

    @Override
    public Team getEntryTeam(String entry) {
        for (TeamImpl t : teams.values()) if (t.entries.contains(entry)) return t;
        return null;
    }

    private final class TeamImpl implements Team {
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private Component prefix = Component.empty();
        private boolean registered = true;

        TeamImpl(String name) {
            this.name = name;
        }

        private void check() {
            if (!registered) throw new IllegalStateException("Unregistered scoreboard component");
        }

        @Override public String getName() { check(); return name; }
        @Override public Component prefix() { check(); return prefix; }
        @Override public void prefix(Component prefix) { check(); this.prefix = prefix; }

        @Override
        public void addEntry(String entry) {
            // A null entry is accepted here, while Bukkit's Team.addEntry rejects null.
            check();
            for (TeamImpl t : teams.values()) t.entries.remove(entry);
            entries.add(entry);
        }

        @Override public boolean removeEntry(String entry) { check(); return entries.remove(entry); }
        @Override public boolean hasEntry(String entry) { check(); return entries.contains(entry); }

        @Override
        public void unregister() {
            check();
            registered = false;
            teams.remove(name);
        }
    }
}
