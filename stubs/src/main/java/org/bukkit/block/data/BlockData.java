// Stand-in for the Bukkit API's BlockData (part of the stand-in server in stubs/).
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();

    BlockData clone();
}
