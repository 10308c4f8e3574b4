// Stand-in for a block behind the Bukkit API's Block (part of the stand-in server in stubs/): a
// position in a StandInWorld; the type and data live in the world.
package standin;

import java.util.Map;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

public final class StandInBlock implements Block {
    /** Crops and their highest age. */
    static final Map<Material, Integer> MAX_AGE = Map.of(Material.WHEAT, 7, Material.CARROTS, 7,
            Material.POTATOES, 7, Material.BEETROOTS, 3, Material.NETHER_WART, 3, Material.COCOA, 2,
            Material.TORCHFLOWER_CROP, 1, Material.PITCHER_CROP, 4);

    private final StandInWorld world;
    private final int x, y, z;

    public StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    @Override public Material getType() { return world.typeAt(x, y, z); }
    @Override public void setType(Material type) { world.setTypeAt(x, y, z, type); }

    @Override
    public BlockData getBlockData() {
        Material type = getType();
        // Only the crops listed in MAX_AGE get Ageable data here. In Bukkit, other growing blocks
        // such as sugar cane, cactus and kelp give Ageable data too.
        Integer max = MAX_AGE.get(type);
        return max == null ? new StandInBlockData(type) : new StandInBlockData.Age(type, world.ageAt(x, y, z), max);
    }

    @Override
    public void setBlockData(BlockData data) {
        if (data.getMaterial() != getType()) setType(data.getMaterial());
        if (data instanceof StandInBlockData.Age a) world.setAgeAt(x, y, z, a.getAge());
    }

    @Override
    public Block getRelative(BlockFace face) {
        return new StandInBlock(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    @Override
    public BlockState getState() { return getState(true); }

    /** Both forms give a state that reads and writes the world directly. */
    @Override
    public BlockState getState(boolean useSnapshot) {
        Material t = getType();
        if (t.name().endsWith("_SIGN")) return new StandInBlockState.SignState(this);
        if (t == Material.CHEST || t == Material.TRAPPED_CHEST) return new StandInBlockState.ChestState(this);
        // Hoppers, dispensers, droppers, brewing stands and dyed shulker boxes fall through to a
        // plain state here. Bukkit gives each of them a Container state.
        if (StandInBlockState.ContainerState.SIZES.containsKey(t)) return new StandInBlockState.ContainerState(this);
        return new StandInBlockState(this);
    }

    StandInWorld world() { return world; }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return ((world.hashCode() * 31 + x) * 31 + y) * 31 + z; }

    @Override
    public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}"; }
}
