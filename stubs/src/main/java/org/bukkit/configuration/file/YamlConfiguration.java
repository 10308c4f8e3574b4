// Stand-in for the Bukkit API's YamlConfiguration (part of the stand-in server in stubs/), over SnakeYAML. Maps become
// sections; a map with a "==" key is a ConfigurationSerializable (class name under "==", rebuilt by the class's static
// deserialize(Map<String, Object>)).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import standin.StandInServer;

public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() {}

    @Override
    public String saveToString() {
        if (map.isEmpty()) return "";
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options).dump(toPlain(this));
    }

    @Override
    public void loadFromString(String contents) throws IOException {
        Object data;
        try {
            data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException ex) {
            // Bukkit reports bad YAML and a top level that is not a map as
            // InvalidConfigurationException, whereas this stub uses IOException for both.
            throw new IOException("Invalid YAML: " + ex.getMessage(), ex);
        }
        map.clear();
        if (data == null) return;
        if (!(data instanceof Map<?, ?> top)) throw new IOException("Top level is not a Map.");
        fill(this, top);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | NoSuchFileException ignored) {
            // a missing file is an empty configuration
        } catch (IOException | RuntimeException ex) {
            // Bukkit catches only I/O and invalid-configuration failures here, whereas this stub
            // also logs any RuntimeException and keeps whatever fill had set before the failure.
            StandInServer.log("SEVERE", "Cannot load " + file + ": " + ex.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | RuntimeException ex) {
            StandInServer.log("SEVERE", "Cannot load configuration from stream: " + ex.getMessage());
        }
        return config;
    }

    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) out.put(key, toPlain(section.get(key, null)));
            return out;
        }
        if (value instanceof ConfigurationSerializable serializable) {
            Map<String, Object> out = new LinkedHashMap<>();
            // The full class name is always written here, whereas Bukkit writes the SerializableAs
            // alias when the class declares one.
            out.put("==", value.getClass().getName());
            for (Map.Entry<String, Object> e : serializable.serialize().entrySet()) out.put(e.getKey(), toPlain(e.getValue()));
            return out;
        }
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), toPlain(e.getValue()));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(toPlain(o));
            return out;
        }
        return value;
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m && !m.containsKey("==")) {
                fill(section.createSection(key), m);
            } else {
                section.set(key, fromPlain(e.getValue()));
            }
        }
    }

    private static Object fromPlain(Object value) {
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), fromPlain(e.getValue()));
            return out.containsKey("==") ? deserialize(out) : out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(fromPlain(o));
            return out;
        }
        return value;
    }

    private static Object deserialize(Map<String, Object> data) {
        String className = String.valueOf(data.get("=="));
        try {
            Class<?> type = Class.forName(className, true, YamlConfiguration.class.getClassLoader());
            // Only a static deserialize(Map) is tried, and the class is not checked to be
            // ConfigurationSerializable, whereas Bukkit resolves registered aliases and also tries
            // valueOf(Map) and a Map constructor.
            Method method = type.getMethod("deserialize", Map.class);
            return method.invoke(null, data);
        } catch (InvocationTargetException ex) {
            throw new IllegalArgumentException("Could not deserialize " + className + ": " + ex.getCause(), ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Could not deserialize " + className + ": " + ex, ex);
        }
    }
}
