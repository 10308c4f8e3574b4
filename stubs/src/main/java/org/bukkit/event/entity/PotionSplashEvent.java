// Stand-in for the Bukkit API's PotionSplashEvent (part of the stand-in server in stubs/).
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Cancellable;

public class PotionSplashEvent extends EntityEvent implements Cancellable {
    private final Map<LivingEntity, Double> affected;
    private boolean cancelled;

    public PotionSplashEvent(ThrownPotion potion, Map<LivingEntity, Double> affectedEntities) {
        super(potion);
        this.affected = new LinkedHashMap<>(affectedEntities);
    }

    @Override
    public ThrownPotion getEntity() { return (ThrownPotion) entity; }

    public ThrownPotion getPotion() { return getEntity(); }

    public Collection<LivingEntity> getAffectedEntities() { return new ArrayList<>(affected.keySet()); }

    /** An intensity of 0 or below takes the entity out of the affected ones. */
    public void setIntensity(LivingEntity entity, double intensity) {
        if (intensity <= 0) affected.remove(entity);
        else affected.put(entity, Math.min(intensity, 1.0));
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
