/*
 * Sends feedback and keeps chat prefixes current as players join, move and change worlds, with
 * every handler at MONITOR priority. On join it resyncs the LuckPerms prefix when that hook
 * exists, sends configured welcome lines to team members and shows a first-join MOTD block. On
 * move it does work only when the player crosses into another chunk or world. It then announces
 * leaving and entering named admin regions and entering or leaving spawn and team claim land. A
 * world change resyncs the prefix only in per-world realm mode.
 */
package com.dorrenex.listeners;

import com.dorrenex.TeamX;
import com.dorrenex.managers.ClaimManager;
import com.dorrenex.managers.RegionManager;
import com.dorrenex.managers.TeamManager;
import com.dorrenex.models.AdminRegion;
import com.dorrenex.models.Claim;
import com.dorrenex.models.Team;
import com.dorrenex.utils.MessageUtil;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {

    private final TeamX plugin;
    private final ClaimManager claimManager;
    private final RegionManager regionManager;
    private final TeamManager teamManager;
    
    public PlayerListener(TeamX plugin) {
        this.plugin = plugin;
        this.claimManager = plugin.getClaimManager();
        this.regionManager = plugin.getRegionManager();
        this.teamManager = plugin.getTeamManager();
    }
    
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Read at join time, so it is true only on the player's very first session on this server.
        boolean firstJoin = !player.hasPlayedBefore();
        Team team = teamManager.getTeamByPlayer(player);

        // The hook may be null; prefix syncing is then skipped everywhere in this class.
        if (plugin.getLuckPermsHook() != null) {
            plugin.getLuckPermsHook().syncPlayerPrefix(player);
        }

        if (team != null && plugin.getConfigManager().isJoinWelcomeEnabled()) {
            // Passes the "player" and "team" keys to formatTemplate for each configured welcome
            // line.
            Map<String, String> placeholders = Map.of(
                    "player", player.getName(),
                    "team", team.getName()
            );
            for (String line : plugin.getConfigManager().getJoinWelcomeLines()) {
                MessageUtil.send(player, plugin.getConfigManager().formatTemplate(line, placeholders));
            }
        }

        if (firstJoin && plugin.getConfigManager().isFirstJoinMotdEnabled()) {
            Map<String, String> placeholders = Map.of("player", player.getName());
            List<String> lines = plugin.getConfigManager().getFirstJoinMotdLines().stream()
                    .map(templateLine -> plugin.getConfigManager().formatTemplate(templateLine, placeholders))
                    .toList();
            if (!lines.isEmpty()) {
                // The first formatted line becomes the block header and the rest its body. For
                // example, three lines give header lines[0] and body lines[1..2]. An empty list
                // sends nothing.
                MessageUtil.sendBlock(player, lines.get(0), lines.subList(1, lines.size()));
            }
        }
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        // Moves with no destination are ignored.
        if (event.getTo() == null) {
            return;
        }

        // Chunk X and Z can match across worlds, so the world is compared too; staying in the same
        // chunk does nothing.
        if (event.getFrom().getChunk().getX() == event.getTo().getChunk().getX()
                && event.getFrom().getChunk().getZ() == event.getTo().getChunk().getZ()
                && event.getFrom().getWorld().equals(event.getTo().getWorld())) {
            return;
        }

        Player player = event.getPlayer();
        Claim fromClaim = claimManager.getClaimAt(event.getFrom().getChunk());
        Claim toClaim = claimManager.getClaimAt(event.getTo().getChunk());
        AdminRegion fromRegion = regionManager.getRegionAt(event.getFrom().getChunk());
        AdminRegion toRegion = regionManager.getRegionAt(event.getTo().getChunk());

        // Region names are compared case-insensitively, so crossing between chunks of regions with
        // equal names sends no region message.
        boolean sameNamedRegion = fromRegion != null && toRegion != null
                && fromRegion.getName().equalsIgnoreCase(toRegion.getName());
        if (!sameNamedRegion) {
            // For example, moving from region "Market" straight into "Arena" sends the left
            // message for Market, then the entered message for Arena.
            if (fromRegion != null && (toRegion == null || !fromRegion.getName().equalsIgnoreCase(toRegion.getName()))) {
                MessageUtil.sendRaw(player, plugin.getConfigManager().getMessage("region-left",
                        Map.of("region", fromRegion.getName())));
            }
            if (toRegion != null && (fromRegion == null || !fromRegion.getName().equalsIgnoreCase(toRegion.getName()))) {
                MessageUtil.sendRaw(player, plugin.getConfigManager().getMessage("region-entered",
                        Map.of("region", toRegion.getName())));
            }
        }

        UUID fromOwner = fromClaim != null ? fromClaim.getTeamId() : null;
        UUID toOwner = toClaim != null ? toClaim.getTeamId() : null;

        // If both chunks are claimed by the same team id, no land message is sent, though region
        // messages above may already have been.
        if (fromOwner != null && fromOwner.equals(toOwner)) {
            return;
        }

        boolean fromSpawn = claimManager.isSpawnClaim(fromClaim);
        boolean toSpawn = claimManager.isSpawnClaim(toClaim);
        Team toTeam = toOwner != null ? teamManager.getTeamById(toOwner) : null;
        Team fromTeam = fromOwner != null ? teamManager.getTeamById(fromOwner) : null;

        // Entering spawn wins over all other land messages and ends handling.
        if (toSpawn) {
            MessageUtil.sendRaw(player, plugin.getConfigManager().getMessage("entered-spawn-land"));
            return;
        }

        // Covers unclaimed chunks and claims whose team id does not resolve. Leaving spawn is
        // reported in preference to leaving team land.
        if (toTeam == null) {
            if (fromSpawn) {
                MessageUtil.sendRaw(player, plugin.getConfigManager().getMessage("left-spawn-land"));
            } else if (fromTeam != null) {
                MessageUtil.sendRaw(player, plugin.getConfigManager().getMessage("left-team-land",
                        Map.of("team", fromTeam.getName())));
            }
            return;
        }

        // Moving directly from team A's land into team B's land sends only the entered message for
        // B, never a left message for A.
        if (fromTeam == null || !fromTeam.getId().equals(toTeam.getId()) || fromSpawn) {
            MessageUtil.sendRaw(player, plugin.getConfigManager().getMessage("entered-team-land",
                    Map.of("team", toTeam.getName())));
        }
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        // The prefix is resynced on a world change only in per-world realm mode.
        if (plugin.getLuckPermsHook() != null && teamManager.isPerWorldRealm()) {
            plugin.getLuckPermsHook().syncPlayerPrefix(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
    }
}
