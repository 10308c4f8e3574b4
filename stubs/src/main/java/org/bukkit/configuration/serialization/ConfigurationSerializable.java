// Stand-in for the Bukkit API's ConfigurationSerializable (part of the stand-in server in stubs/). YAML files store such
// an object as its serialize() map plus a "==" key holding the class name; loading calls the class's static
// deserialize(Map<String, Object>).
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
