// Stand-in for the Bukkit API's AreaEffectCloud (part of the stand-in server in stubs/).
package org.bukkit.entity;

public interface AreaEffectCloud extends Entity {
}
