// Stand-in for the Bukkit API's Arrow (part of the stand-in server in stubs/).
package org.bukkit.entity;

public interface Arrow extends Projectile {
}
