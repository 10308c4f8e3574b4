// Stand-in for the Bukkit API's ProjectileSource (part of the stand-in server in stubs/).
package org.bukkit.projectiles;

public interface ProjectileSource {
}
