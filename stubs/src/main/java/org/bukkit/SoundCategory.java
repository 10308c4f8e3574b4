// Stand-in for the Bukkit API's SoundCategory (part of the stand-in server in stubs/).
package org.bukkit;

public enum SoundCategory {
    MASTER
}
