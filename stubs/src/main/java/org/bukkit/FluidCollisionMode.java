// Stand-in for the Bukkit API's FluidCollisionMode (part of the stand-in server in stubs/).
package org.bukkit;

public enum FluidCollisionMode {
    NEVER
}
