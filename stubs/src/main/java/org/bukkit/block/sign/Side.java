// Stand-in for the Bukkit API's sign Side (part of the stand-in server in stubs/).
package org.bukkit.block.sign;

public enum Side {
    FRONT, BACK
}
