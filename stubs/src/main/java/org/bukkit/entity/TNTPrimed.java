// Stand-in for the Bukkit API's TNTPrimed (part of the stand-in server in stubs/).
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
    Entity getSource();

}
