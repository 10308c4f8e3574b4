// Stand-in for the Bukkit API's Particle (part of the stand-in server in stubs/).
package org.bukkit;

public enum Particle {
    FLAME, SMALL_FLAME, SMOKE
}
