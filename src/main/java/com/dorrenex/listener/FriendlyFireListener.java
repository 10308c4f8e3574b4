/*
 * Cancels player-versus-player damage between members of the same team unless that team allows
 * friendly fire. It also cancels damage between allied teams when alliances are on and alliance
 * PvP is blocked. onDamage traces the damaging entity back to a player through resolveAttacker.
 * Splash potions are handled on their own: only those with instant damage, poison or wither are
 * checked, and blocked victims get zero intensity while others keep theirs. Lingering clouds are
 * tagged with the thrower's UUID when they appear, so that later cloud damage can be traced.
 */
package com.dorrenex.listener;

import com.dorrenex.TeamX;
import com.dorrenex.team.Team;

import java.util.UUID;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.LingeringPotionSplashEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.potion.PotionEffect;

public final class FriendlyFireListener implements Listener {

    /**
     * Metadata key set on lingering area effect clouds; its value is the thrower's UUID.
     */
    private static final String SOURCE_KEY = "teamx:source";

    private final TeamX plugin;

    public FriendlyFireListener(TeamX plugin) {
        this.plugin = plugin;
    }

    /**
     * ignoreCancelled means damage that another listener has already cancelled is not examined.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        Player attacker = resolveAttacker(event.getDamager());
        if (attacker == null) return;
        // Self-damage, such as a player's own arrow or TNT, is never blocked here.
        if (attacker.getUniqueId().equals(victim.getUniqueId())) return;
        Team victimTeam = plugin.teams().teamOf(victim);
        Team attackerTeam = plugin.teams().teamOf(attacker);
        // Compares by reference, so both players must map to the same Team object. Two players
        // with no team both give null, fall through and are not blocked.
        if (victimTeam != null && victimTeam == attackerTeam) {
            // A team with friendly fire on returns here, before the alliance check, so the damage
            // goes through.
            if (victimTeam.friendlyFire()) return;
            event.setCancelled(true);
            return;
        }
        // Allied teams cannot damage each other when alliance PvP is blocked.
        if (plugin.config().alliesEnabled()
                && plugin.config().alliesPvpBlocked()
                && victimTeam != null
                && attackerTeam != null
                && plugin.alliances().areAllied(victimTeam, attackerTeam)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onLingeringSplash(LingeringPotionSplashEvent event) {
        if (!(event.getEntity().getShooter() instanceof Player thrower)) return;
        // The value is tied to this plugin, which resolveAttacker checks before trusting it.
        event.getAreaEffectCloud().setMetadata(SOURCE_KEY,
                new FixedMetadataValue(plugin, thrower.getUniqueId()));
    }

    @EventHandler
    public void onSplash(PotionSplashEvent event) {
        if (!(event.getEntity().getShooter() instanceof Player thrower)) return;
        boolean harmful = false;
        for (PotionEffect eff : event.getPotion().getEffects()) {
            // Effects are matched by the path of their namespaced key, such as "poison". A potion
            // holding only other effects, such as slowness, is left alone.
            String name = eff.getType().getKey().getKey();
            if (name.equals("instant_damage") || name.equals("poison") || name.equals("wither")) {
                harmful = true;
                break;
            }
        }
        if (!harmful) return;

        Team attackerTeam = plugin.teams().teamOf(thrower);
        // A thrower with no team has no teammates or allies, so no victim is filtered.
        if (attackerTeam == null) return;

        for (LivingEntity affected : event.getAffectedEntities()) {
            if (!(affected instanceof Player victim)) continue;
            if (victim.getUniqueId().equals(thrower.getUniqueId())) continue;
            Team victimTeam = plugin.teams().teamOf(victim);
            boolean block = false;
            if (victimTeam != null && victimTeam == attackerTeam && !attackerTeam.friendlyFire()) {
                block = true;
            }
            if (plugin.config().alliesEnabled()
                    && plugin.config().alliesPvpBlocked()
                    && victimTeam != null
                    && victimTeam != attackerTeam
                    && plugin.alliances().areAllied(victimTeam, attackerTeam)) {
                block = true;
            }
            if (block) {
                // Intensity 0 removes the effect only for this victim; the event stays
                // uncancelled, so everyone else is hit normally.
                event.setIntensity(victim, 0.0);
            }
        }
    }

    /**
     * Finds the responsible player: the damager itself, a projectile's shooter, primed TNT's
     * source, a tamed animal's owner, the player boosted by a firework, or the UUID stored on a
     * lingering cloud. It returns null otherwise, which lets the damage through.
     */
    private Player resolveAttacker(Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile proj && proj.getShooter() instanceof Player s) return s;
        if (damager instanceof TNTPrimed tnt && tnt.getSource() instanceof Player s) return s;
        if (damager instanceof Tameable tame && tame.getOwner() instanceof Player s) return s;
        if (damager instanceof Firework fw && fw.getBoostedEntity() instanceof Player s) return s;
        if (damager instanceof AreaEffectCloud cloud) {
            for (MetadataValue mv : cloud.getMetadata(SOURCE_KEY)) {
                // Only metadata set by this plugin counts. getPlayer gives null for an offline
                // thrower, so the damage is then not filtered.
                if (mv.getOwningPlugin() == plugin && mv.value() instanceof UUID id) {
                    return plugin.getServer().getPlayer(id);
                }
            }
        }
        return null;
    }
}
