// Stand-in for the Bukkit API's ItemFrame (part of the stand-in server in stubs/).
package org.bukkit.entity;

public interface ItemFrame extends Hanging {
}
