// Stand-in for the Bukkit API's World (part of the stand-in server in stubs/).
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;

public interface World extends WorldInfo {
    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    Chunk getChunkAt(int x, int z);

    Chunk getChunkAt(Location location);

    Location getSpawnLocation();

    Item dropItem(Location location, ItemStack item);

    void spawnParticle(Particle particle, double x, double y, double z, int count,
                       double offsetX, double offsetY, double offsetZ, double extra);
}
