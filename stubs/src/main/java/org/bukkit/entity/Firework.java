// Stand-in for the Bukkit API's Firework (part of the stand-in server in stubs/).
package org.bukkit.entity;

public interface Firework extends Projectile {
    /** The entity this firework boosts (elytra flight), or null. */
    LivingEntity getBoostedEntity();
}
