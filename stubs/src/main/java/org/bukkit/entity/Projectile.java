// Stand-in for the Bukkit API's Projectile (part of the stand-in server in stubs/).
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();

}
