// Stand-in for the Bukkit API's Sign (part of the stand-in server in stubs/).
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public interface Sign extends BlockState {
    SignSide getSide(Side side);
}
