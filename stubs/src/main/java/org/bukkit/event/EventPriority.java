// Stand-in for the Bukkit API's EventPriority (part of the stand-in server in stubs/); handlers run in this order.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
