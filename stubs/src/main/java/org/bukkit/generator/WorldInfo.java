// Stand-in for the Bukkit API's WorldInfo (part of the stand-in server in stubs/).
package org.bukkit.generator;

public interface WorldInfo {
    String getName();

    int getMinHeight();

    int getMaxHeight();
}
