// Stand-in for the Bukkit API's SignSide (part of the stand-in server in stubs/).
package org.bukkit.block.sign;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface SignSide {
    Component line(int index);

    void line(int index, Component line);

    List<Component> lines();
}
