// Stand-in for the Bukkit API's Ageable block data (part of the stand-in server in stubs/).
package org.bukkit.block.data;

public interface Ageable extends BlockData {
    int getAge();

    void setAge(int age);

    int getMaximumAge();
}
