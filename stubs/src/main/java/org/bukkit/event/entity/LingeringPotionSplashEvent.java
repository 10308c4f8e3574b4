// Stand-in for the Bukkit API's LingeringPotionSplashEvent (part of the stand-in server in stubs/).
package org.bukkit.event.entity;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Cancellable;

/**
 * Bukkit's extends ProjectileHitEvent; this one has no hit block or entity.
 */
public class LingeringPotionSplashEvent extends EntityEvent implements Cancellable {
    private final AreaEffectCloud cloud;
    private boolean cancelled;

    public LingeringPotionSplashEvent(ThrownPotion potion, AreaEffectCloud cloud) {
        super(potion);
        this.cloud = cloud;
    }

    @Override
    public ThrownPotion getEntity() { return (ThrownPotion) entity; }

    public AreaEffectCloud getAreaEffectCloud() { return cloud; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
