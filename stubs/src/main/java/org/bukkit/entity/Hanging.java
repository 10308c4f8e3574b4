// Stand-in for the Bukkit API's Hanging (part of the stand-in server in stubs/).
package org.bukkit.entity;

public interface Hanging extends Entity {
}
