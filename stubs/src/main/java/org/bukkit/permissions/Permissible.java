// Stand-in for the Bukkit API's Permissible (part of the stand-in server in stubs/).
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);
}
