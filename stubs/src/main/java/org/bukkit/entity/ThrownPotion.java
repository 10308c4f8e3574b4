// Stand-in for the Bukkit API's ThrownPotion (part of the stand-in server in stubs/).
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.potion.PotionEffect;

public interface ThrownPotion extends Projectile {
    Collection<PotionEffect> getEffects();
}
