// Stand-in for the Bukkit API's MemorySection (part of the stand-in server in stubs/): an ordered map of keys to
// values or sub-sections; a missing value falls back to the root configuration's defaults at the same full path.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String fullPath;

    /** The root section (a MemoryConfiguration). */
    protected MemorySection() {
        this.parent = null;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.parent = parent;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Keys from the root's defaults are never added here, whereas Bukkit adds them when the
        // options' copyDefaults flag is set.
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection sub) {
                for (String k : sub.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        // The separator is fixed at '.' here, whereas Bukkit reads it from the configuration's
        // options.
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value != null ? value : def;
        }
        return map.get(path.substring(0, dot)) instanceof MemorySection sub ? sub.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value);
            return;
        }
        String key = path.substring(0, dot);
        MemorySection sub = map.get(key) instanceof MemorySection s ? s : null;
        if (sub == null) {
            if (value == null) return;
            sub = new MemorySection(this, key);
            map.put(key, sub);
        }
        sub.set(path.substring(dot + 1), value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        String key = dot < 0 ? path : path.substring(0, dot);
        MemorySection sub = map.get(key) instanceof MemorySection s ? s : null;
        if (sub == null || dot < 0) {
            sub = new MemorySection(this, key);
            map.put(key, sub);
        }
        return dot < 0 ? sub : sub.createSection(path.substring(dot + 1));
    }

    /** The section at the path; when only the defaults have one, an empty section is created here that reads through to them. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection s ? s : null;
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        // Lists, sections and other objects give def here, whereas Bukkit's getString returns
        // toString() of any non-null value.
        return value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character
                ? value.toString() : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                // Any Number is accepted here, BigInteger included, whereas Bukkit keeps only
                // String and the primitive wrapper types.
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    result.add(String.valueOf(o));
                }
            }
        }
        return result;
    }

    @Override
    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }

    @Override
    public Location getLocation(String path) {
        return get(path) instanceof Location location ? location : null;
    }

    /** The value at this section's full path + path in the root's defaults, or null. */
    protected Object getDefault(String path) {
        MemorySection root = this;
        while (root.parent != null) root = root.parent;
        Configuration defaults = root instanceof Configuration c ? c.getDefaults() : null;
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
