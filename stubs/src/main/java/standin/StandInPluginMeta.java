// Stand-in for the server's plugin.yml description behind Paper's PluginMeta (part of the stand-in server in stubs/):
// name, version, main class, commands (usage, aliases) and permission defaults.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Only name and main are required here, and of each permission only its default is kept, while
 * Bukkit's plugin.yml loader also requires a version and reads permission children.
 */
public final class StandInPluginMeta implements PluginMeta {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<?, ?>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public StandInPluginMeta(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    /** Reads a plugin.yml. */
    public static StandInPluginMeta read(URL pluginYml) throws IOException {
        URLConnection connection = pluginYml.openConnection();
        connection.setUseCaches(false);
        Map<?, ?> yml;
        try (InputStream in = connection.getInputStream()) {
            yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        }
        // A missing version is not rejected in this stub but becomes the text "null" through
        // String.valueOf.
        if (yml == null || yml.get("name") == null || yml.get("main") == null) {
            throw new IOException(pluginYml + " lacks name or main");
        }
        StandInPluginMeta meta = new StandInPluginMeta(String.valueOf(yml.get("name")),
                String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        if (yml.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                meta.commands.put(String.valueOf(e.getKey()), e.getValue() instanceof Map<?, ?> m ? m : Map.of());
            }
        }
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            for (Map.Entry<?, ?> e : perms.entrySet()) {
                Object def = e.getValue() instanceof Map<?, ?> m ? m.get("default") : null;
                if (def != null) {
                    meta.permissionDefaults.put(String.valueOf(e.getKey()).toLowerCase(Locale.ROOT), String.valueOf(def));
                }
            }
        }
        return meta;
    }

    @Override public String getName() { return name; }

    @Override public String getVersion() { return version; }

    @Override public String getMainClass() { return main; }

    /** Command label -> its plugin.yml entry. */
    public Map<String, Map<?, ?>> commands() { return commands; }

    /** Permission (lower case) -> its plugin.yml default (true, false, op, not op). */
    public Map<String, String> permissionDefaults() { return permissionDefaults; }

    public static List<String> aliases(Map<?, ?> command) {
        List<String> aliases = new ArrayList<>();
        Object raw = command.get("aliases");
        if (raw instanceof List<?> list) for (Object o : list) aliases.add(String.valueOf(o));
        else if (raw != null) aliases.add(String.valueOf(raw));
        return aliases;
    }
}
