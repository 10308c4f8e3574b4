// Stand-in for a server world behind the Bukkit API's World (part of the stand-in server in stubs/):
// a flat world (stone up to y=62, grass at y=63, air above) whose block types, crop ages, sign
// lines and container inventories are kept per position.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class StandInWorld implements World {
    private record Pos(int x, int y, int z) {}

    private final String name;
    private final int minHeight;
    private final int maxHeight;
    private final Map<Pos, Material> types = new HashMap<>();
    private final Map<Pos, Integer> ages = new HashMap<>();
    private final Map<Pos, Object> blockEntities = new HashMap<>();
    private final Map<Long, StandInChunk> chunks = new HashMap<>();
    private final Map<Particle, Integer> particles = new HashMap<>();

    public StandInWorld(String name) {
        this.name = name;
        boolean overworld = !name.endsWith("_nether") && !name.endsWith("_the_end");
        this.minHeight = overworld ? -64 : 0;
        this.maxHeight = overworld ? 320 : 256;
    }

    @Override public String getName() { return name; }
    @Override public int getMinHeight() { return minHeight; }
    @Override public int getMaxHeight() { return maxHeight; }

    @Override
    public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }

    @Override
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL), k -> new StandInChunk(this, x, z));
    }

    @Override
    public Chunk getChunkAt(Location l) { return getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4); }

    @Override
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        return new StandInEntity.DroppedItem(location, item.clone());
    }

    /** Particles are only seen by clients; the stand-in has none, so it only counts them by kind. */
    @Override
    public void spawnParticle(Particle particle, double x, double y, double z, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        particles.merge(particle, count, Integer::sum);
    }

    /** How many particles of each kind were spawned in this world. */
    public Map<Particle, Integer> particles() { return particles; }

    // --- block storage used by StandInBlock and the block states ---

    Material typeAt(int x, int y, int z) {
        Material t = types.get(new Pos(x, y, z));
        if (t != null) return t;
        if (y < minHeight || y >= maxHeight || y > 63) return Material.AIR;
        return y == 63 ? Material.GRASS_BLOCK : Material.STONE;
    }

    /** Sets the type; the crop age and any sign text or container contents are dropped. */
    void setTypeAt(int x, int y, int z, Material type) {
        Pos p = new Pos(x, y, z);
        types.put(p, type);
        ages.remove(p);
        blockEntities.remove(p);
    }

    int ageAt(int x, int y, int z) { return ages.getOrDefault(new Pos(x, y, z), 0); }

    void setAgeAt(int x, int y, int z, int age) { ages.put(new Pos(x, y, z), age); }

    @SuppressWarnings("unchecked")
    <T> T blockEntity(int x, int y, int z, Supplier<T> create) {
        return (T) blockEntities.computeIfAbsent(new Pos(x, y, z), k -> create.get());
    }

    @Override
    public String toString() { return "StandInWorld{" + name + "}"; }
}
