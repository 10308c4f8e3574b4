/*
 * Mirrors each online player's team into LuckPerms. initialize caches the LuckPerms API when that
 * plugin is enabled, and every other public method does nothing until then. Each sync first strips
 * the nodes this class manages, then adds a meta node keyed "teamx-team" that holds the team name,
 * so repeated syncs leave a single such entry.
 */
package com.dorrenex.integrations;

import com.dorrenex.TeamX;
import com.dorrenex.models.Team;

import java.util.UUID;
import java.util.logging.Level;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.node.types.PrefixNode;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class LuckPermsHook {

    /**
     * Prefix nodes at exactly this priority count as managed and are removed by clearManagedNodes,
     * although this class adds no prefix node itself.
     */
    private static final int TEAM_PREFIX_PRIORITY = 150;
    private static final String TEAM_META_KEY = "teamx-team";

    private final TeamX plugin;
    private LuckPerms luckPerms;

    public LuckPermsHook(TeamX plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        if (!plugin.getServer().getPluginManager().isPluginEnabled("LuckPerms")) {
            plugin.getLogger().info("TeamX: LuckPerms not found — team prefixes will only affect TeamX chat.");
            return;
        }

        try {
            this.luckPerms = LuckPermsProvider.get();
            plugin.getLogger().info("TeamX: Hooked into LuckPerms.");
        } catch (IllegalStateException ex) {
            plugin.getLogger().log(Level.WARNING,
                    "LuckPerms is installed but its API was not ready during TeamX startup.", ex);
        }
    }

    public boolean isAvailable() {
        return luckPerms != null;
    }

    public void syncAllTeamPrefixes() {
        if (!isAvailable()) {
            return;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            syncPlayerPrefix(player);
        }
    }

    public void syncPlayerPrefix(Player player) {
        if (!isAvailable() || player == null) {
            return;
        }

        UUID playerUuid = player.getUniqueId();
        // The team lookup runs inside the modify callback, so it reads the team at the moment
        // LuckPerms applies the change.
        luckPerms.getUserManager().modifyUser(playerUuid, user -> {
            clearManagedNodes(user);

            Team team = plugin.getTeamManager().getTeamByPlayer(player);
            // A player with no team ends up with the managed nodes cleared and nothing added.
            if (team == null) {
                return;
            }

            user.data().add(MetaNode.builder(TEAM_META_KEY, team.getName()).build());
        });
    }

    /**
     * Only online players resolve through Bukkit.getPlayer, so an offline UUID changes nothing;
     * clearPlayerPrefix instead works on the UUID directly.
     */
    @Deprecated
    public void syncPlayerPrefix(UUID playerUuid) {
        Player p = Bukkit.getPlayer(playerUuid);
        if (p != null) {
            syncPlayerPrefix(p);
        }
    }

    public void clearPlayerPrefix(UUID playerUuid) {
        if (!isAvailable()) {
            return;
        }

        luckPerms.getUserManager().modifyUser(playerUuid, this::clearManagedNodes);
    }

    private void clearManagedNodes(User user) {
        // Meta keys are matched ignoring case, and "avionx-team" entries are removed too. Other
        // prefix priorities and meta keys are kept: for example, a prefix at priority 100 survives
        // while one at 150 is cleared.
        user.data().clear(node -> {
            if (node.getType() == NodeType.PREFIX && ((PrefixNode) node).getPriority() == TEAM_PREFIX_PRIORITY) {
                return true;
            }
            if (node.getType() == NodeType.META) {
                String key = ((MetaNode) node).getMetaKey();
                return TEAM_META_KEY.equalsIgnoreCase(key) || "avionx-team".equalsIgnoreCase(key);
            }
            return false;
        });
    }
}
