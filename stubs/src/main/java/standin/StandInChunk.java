// Stand-in for a chunk behind the Bukkit API's Chunk (part of the stand-in server in stubs/).
package standin;

import org.bukkit.Chunk;
import org.bukkit.World;

public final class StandInChunk implements Chunk {
    private final World world;
    private final int x;
    private final int z;

    public StandInChunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Chunk c && c.getWorld() == world && c.getX() == x && c.getZ() == z;
    }

    @Override
    public int hashCode() { return (world.getName().hashCode() * 31 + x) * 31 + z; }

    @Override
    public String toString() { return "Chunk{" + world.getName() + "," + x + "," + z + "}"; }
}
