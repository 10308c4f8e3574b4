// Stand-in for the Bukkit API's Keyed (part of the stand-in server in stubs/).
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
