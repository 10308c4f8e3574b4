// Stand-in for the Bukkit API's Tameable (part of the stand-in server in stubs/).
package org.bukkit.entity;

public interface Tameable extends Entity {
    AnimalTamer getOwner();

}
