/*
 * Decides whether damage to a player stands, checking protection rules in sequence. First, a
 * victim standing in a spawn claim or a no-PvP admin region is protected, each check gated by
 * config. Then an attacking player, resolved from the damager, is blocked while standing in spawn
 * or in a no-PvP region. Finally, team friendly-fire rules apply. Spawn status comes from the
 * claim manager and region flags from the region manager. The handler only ever cancels, never
 * uncancels, and runs even on events already cancelled.
 */
package com.dorrenex.listeners;

import com.dorrenex.TeamX;
import com.dorrenex.managers.ClaimManager;
import com.dorrenex.managers.RegionManager;
import com.dorrenex.managers.TeamManager;
import com.dorrenex.models.AdminRegion;
import com.dorrenex.models.Claim;
import com.dorrenex.utils.MessageUtil;

import java.util.Map;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

public class CombatListener implements Listener {

    private final TeamX plugin;
    private final ClaimManager claimManager;
    private final RegionManager regionManager;
    private final TeamManager teamManager;

    public CombatListener(TeamX plugin) {
        this.plugin = plugin;
        this.claimManager = plugin.getClaimManager();
        this.regionManager = plugin.getRegionManager();
        this.teamManager = plugin.getTeamManager();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onEntityDamage(EntityDamageEvent event) {
        // Non-player victims are never protected here.
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }

        // This applies to every damage cause, not just player hits, so falls, fire and mobs do no
        // harm to a player standing in a spawn claim.
        if (plugin.getConfigManager().isPvpDisabledInSpawn() && isSpawnChunkClaim(victim.getLocation().getChunk())) {
            event.setCancelled(true);
            return;
        }

        // This applies to every damage cause too, inside any region whose type disables PvP.
        if (plugin.getConfigManager().isPvpDisabledInRegions() && isRegionNoPvp(victim.getLocation().getChunk())) {
            event.setCancelled(true);
            return;
        }

        if (!(event instanceof EntityDamageByEntityEvent byEntity)) {
            return;
        }

        // The attacker is null for mob hits, non-player shooters, TNT without a player source and
        // any other damager.
        Player attacker = resolveAttacker(byEntity.getDamager());
        // This runs before the admin bypass below, so even admins cannot hit out of spawn, and the
        // attacker is told why.
        if (attacker != null && plugin.getConfigManager().isPvpDisabledInSpawn()
                && isSpawnChunkClaim(attacker.getLocation().getChunk())) {
            event.setCancelled(true);
            MessageUtil.send(attacker, plugin.getConfigManager().getMessage("spawn-pvp-blocked"));
            return;
        }

        if (attacker == null) {
            return;
        }

        // Admins skip the attacker-region and friendly-fire rules, but not the spawn rules above.
        if (attacker.hasPermission("teamx.admin")) {
            return;
        }

        AdminRegion attackerRegion = regionManager.getRegionAt(attacker.getLocation().getChunk());
        if (plugin.getConfigManager().isPvpDisabledInRegions() && attackerRegion != null && attackerRegion.getType().isPvpDisabled()) {
            event.setCancelled(true);
            MessageUtil.send(attacker, plugin.getConfigManager().getMessage("region-pvp-blocked", Map.of("region", attackerRegion.getName())));
            return;
        }

        // Every player attack reaching this point is cancelled unless isFriendlyFireAllowed
        // returns true. That method therefore decides all remaining PvP, not only hits between
        // teammates.
        if (teamManager.isFriendlyFireAllowed(attacker, victim)) {
            return;
        }

        event.setCancelled(true);
        MessageUtil.send(attacker, plugin.getConfigManager().getMessage("friendly-fire-blocked"));
    }

    private boolean isSpawnChunkClaim(Chunk chunk) {
        Claim claim = claimManager.getClaimAt(chunk);
        // A chunk counts as spawn only if it holds a claim and the claim manager flags that claim
        // as spawn.
        return claim != null && claimManager.isSpawnClaim(claim);
    }

    private boolean isRegionNoPvp(Chunk chunk) {
        AdminRegion region = regionManager.getRegionAt(chunk);
        return region != null && region.getType().isPvpDisabled();
    }

    // Maps direct hits, projectiles and primed TNT back to the responsible player.
    private Player resolveAttacker(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        if (damager instanceof Projectile projectile) {
            // Arrows and other projectiles count only when a player shot them; dispenser or mob
            // shots yield null.
            if (projectile.getShooter() instanceof Player shooter) {
                return shooter;
            }
            return null;
        }
        if (damager instanceof TNTPrimed tnt) {
            // Primed TNT is attributed to the player recorded as its source, if any.
            if (tnt.getSource() instanceof Player source) {
                return source;
            }
            return null;
        }
        return null;
    }
}
