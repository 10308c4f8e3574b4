// Stand-in for the Bukkit API's Chest (part of the stand-in server in stubs/).
package org.bukkit.block;

public interface Chest extends Container {
}
