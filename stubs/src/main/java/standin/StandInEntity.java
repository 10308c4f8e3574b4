// Stand-in for entities behind the Bukkit API's Entity and its kinds (part of the stand-in server
// in stubs/): a position and metadata, plus the small entity kinds the damage and protection paths name.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;

public class StandInEntity implements Entity {
    private final UUID id;
    protected Location location;
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();

    public StandInEntity(Location location) {
        this(UUID.randomUUID(), location);
    }

    protected StandInEntity(UUID id, Location location) {
        this.id = id;
        this.location = location.clone();
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    @Override
    public boolean teleport(Location to) {
        // The teleport always succeeds here. In Bukkit, it returns false for an entity that
        // carries passengers or has been removed, and a player's teleport fires a cancellable
        // event.
        location = to.clone();
        return true;
    }

    /** One value per owning plug-in: a new value from the same plug-in replaces the old one. */
    @Override
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, List.of()));
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + id + "}"; }

    public static class Shot extends StandInEntity implements org.bukkit.entity.Projectile {
        private ProjectileSource shooter;

        public Shot(Location location, ProjectileSource shooter) {
            super(location);
            this.shooter = shooter;
        }

        @Override public ProjectileSource getShooter() { return shooter; }
    }

    public static final class ArrowImpl extends Shot implements Arrow {
        public ArrowImpl(Location location, ProjectileSource shooter) {
            super(location, shooter);
        }
    }

    public static final class Potion extends Shot implements ThrownPotion {
        private final List<PotionEffect> effects;

        public Potion(Location location, ProjectileSource shooter, Collection<PotionEffect> effects) {
            super(location, shooter);
            this.effects = new ArrayList<>(effects);
        }

        @Override public Collection<PotionEffect> getEffects() { return new ArrayList<>(effects); }
    }

    public static final class FireworkImpl extends Shot implements Firework {
        private final LivingEntity boosted;

        public FireworkImpl(Location location, ProjectileSource shooter, LivingEntity boosted) {
            super(location, shooter);
            this.boosted = boosted;
        }

        @Override public LivingEntity getBoostedEntity() { return boosted; }
    }

    public static final class Tnt extends StandInEntity implements TNTPrimed {
        private Entity source;

        public Tnt(Location location, Entity source) {
            super(location);
            this.source = source;
        }

        @Override public Entity getSource() { return source; }
    }

    public static final class Pet extends StandInEntity implements Tameable {
        private AnimalTamer owner;

        public Pet(Location location, AnimalTamer owner) {
            super(location);
            this.owner = owner;
        }

        @Override public AnimalTamer getOwner() { return owner; }
    }

    public static final class Cloud extends StandInEntity implements AreaEffectCloud {
        public Cloud(Location location) {
            super(location);
        }
    }

    /** A living entity (a zombie, say; players too): eyes above its feet, potion effects kept by type. */
    public static class Mob extends StandInEntity implements LivingEntity {
        private final List<PotionEffect> effects = new ArrayList<>();
        private final double eyeHeight;

        public Mob(Location location) {
            super(location);
            // Every mob built this way has its eyes 1.74 above its feet, whatever kind it stands
            // for. In Bukkit, eye height depends on the entity type and its pose, such as sneaking
            // or being a baby.
            this.eyeHeight = 1.74;
        }

        protected Mob(UUID id, Location location, double eyeHeight) {
            super(id, location);
            this.eyeHeight = eyeHeight;
        }

        @Override
        public Location getEyeLocation() {
            Location l = getLocation();
            return new Location(l.getWorld(), l.getX(), l.getY() + eyeHeight, l.getZ(), l.getYaw(), l.getPitch());
        }

        /** Walks along the line of sight from the eyes; there are no fluids, so the mode changes nothing. */
        @Override
        public Block getTargetBlockExact(int maxDistance, FluidCollisionMode fluidCollisionMode) {
            Location eye = getEyeLocation();
            double yaw = Math.toRadians(eye.getYaw()), pitch = Math.toRadians(eye.getPitch());
            double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
            for (double d = 0; d <= maxDistance; d += 0.05) {
                Block b = eye.getWorld().getBlockAt((int) Math.floor(eye.getX() + dx * d),
                        (int) Math.floor(eye.getY() + dy * d), (int) Math.floor(eye.getZ() + dz * d));
                // Every non-air block counts as a full cube, and points are sampled only every
                // 0.05 blocks, so the ray can slip past a corner between two samples. Bukkit's
                // exact ray trace tests each block's shape and would report such a hit.
                if (!b.getType().isAir()) return b;
            }
            return null;
        }

        @Override
        public boolean addPotionEffect(PotionEffect effect) {
            effects.removeIf(e -> e.getType() == effect.getType());
            return effects.add(effect);
        }

        @Override
        public boolean hasPotionEffect(org.bukkit.potion.PotionEffectType type) {
            return effects.stream().anyMatch(e -> e.getType() == type);
        }
    }

    public static final class Frame extends StandInEntity implements ItemFrame {
        public Frame(Location location) {
            super(location);
        }
    }

    public static final class DroppedItem extends StandInEntity implements Item {
        private final ItemStack stack;

        public DroppedItem(Location location, ItemStack stack) {
            super(location);
            this.stack = stack;
        }

        @Override public ItemStack getItemStack() { return stack; }
    }
}
