// Stand-in for the Bukkit API's ServerOperator (part of the stand-in server in stubs/).
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();

    void setOp(boolean value);
}
