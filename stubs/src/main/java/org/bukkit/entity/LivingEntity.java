// Stand-in for the Bukkit API's LivingEntity (part of the stand-in server in stubs/).
package org.bukkit.entity;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    Location getEyeLocation();

    /** The first non-air block on the line of sight within maxDistance, or null. */
    Block getTargetBlockExact(int maxDistance, FluidCollisionMode fluidCollisionMode);

    boolean addPotionEffect(PotionEffect effect);

    boolean hasPotionEffect(PotionEffectType type);
}
