// Stand-in for a player known to the server but not online, behind the Bukkit API's OfflinePlayer
// (part of the stand-in server in stubs/).
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

public final class StandInOfflinePlayer implements OfflinePlayer {
    private final UUID id;
    private final String name;
    private final boolean playedBefore;

    public StandInOfflinePlayer(UUID id, String nameOrNull, boolean playedBefore) {
        this.id = id;
        this.name = nameOrNull;
        this.playedBefore = playedBefore;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return StandInServer.get().getPlayer(id) != null; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }

    /** The stand-in keeps no saved player data, so no last location is known. */
    @Override public Location getLocation() { return null; }

    @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && p.getUniqueId().equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return "OfflinePlayer{" + name + "," + id + "}"; }
}
