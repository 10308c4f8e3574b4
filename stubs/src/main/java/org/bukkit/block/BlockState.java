// Stand-in for the Bukkit API's BlockState (part of the stand-in server in stubs/).
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {
    Block getBlock();

    Material getType();
}
