// Stand-in for the server's plugin manager behind the Bukkit API's PluginManager (part of the stand-in server in
// stubs/): loads plug-ins from plugin.yml, enables/disables them, keeps their commands and permission defaults, and
// is the event bus (handlers found by @EventHandler and parameter type, run LOWEST..MONITOR, ignoreCancelled honoured).
package standin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Unlike Bukkit's plugin manager, events reach handlers by an instanceof test on the handler's
 * parameter type instead of through each event class's handler list, so a handler declared for any
 * supertype, even Event itself, receives the event.
 */
public final class StandInPluginManager implements PluginManager {
    /** What a JavaPlugin's constructor takes from the loader. */
    public record Init(StandInServer server, PluginMeta meta, File dataFolder, ClassLoader classLoader, boolean fromJar) {}

    private static Init pendingInit;

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType,
                           EventPriority priority, boolean ignoreCancelled) {}

    private final StandInServer server;
    private final List<Plugin> plugins = new ArrayList<>();
    private final Set<Plugin> enabled = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    /** Called once by JavaPlugin's constructor. */
    public static synchronized Init takeInit() {
        Init init = pendingInit;
        pendingInit = null;
        return init;
    }

    /** Loads the plug-in described by plugin.yml in the jar, or on the class path when jar is null. */
    JavaPlugin load(File jar) throws IOException, ReflectiveOperationException {
        ClassLoader loader = StandInServer.class.getClassLoader();
        URL yml;
        if (jar != null) {
            URLClassLoader jarLoader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, loader);
            loaders.add(jarLoader);
            loader = jarLoader;
            yml = jarLoader.findResource("plugin.yml");
        } else {
            yml = loader.getResource("plugin.yml");
        }
        if (yml == null) throw new IOException("No plugin.yml in " + (jar != null ? jar : "the class path"));
        StandInPluginMeta meta = StandInPluginMeta.read(yml);
        server.out("[" + meta.getName() + "] INFO: Loading " + meta.getName() + " v" + meta.getVersion());
        File dataFolder = server.getDirectory().resolve("plugins").resolve(meta.getName()).toFile();
        JavaPlugin plugin;
        synchronized (StandInPluginManager.class) {
            pendingInit = new Init(server, meta, dataFolder, loader, jar != null);
            try {
                plugin = Class.forName(meta.getMainClass(), true, loader).asSubclass(JavaPlugin.class)
                        .getDeclaredConstructor().newInstance();
            } finally {
                pendingInit = null;
            }
        }
        plugins.add(plugin);
        permissionDefaults.putAll(meta.permissionDefaults());
        for (Map.Entry<String, Map<?, ?>> e : meta.commands().entrySet()) {
            Object usage = e.getValue().get("usage");
            List<String> aliases = StandInPluginMeta.aliases(e.getValue());
            PluginCommand command = new PluginCommand(e.getKey(), usage == null ? null : String.valueOf(usage), plugin);
            String label = e.getKey().toLowerCase(Locale.ROOT);
            commands.putIfAbsent(label, command);
            commands.put(meta.getName().toLowerCase(Locale.ROOT) + ":" + label, command);
            for (String alias : aliases) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
        return plugin;
    }

    /** A presence-only plug-in (a stand-in for a plug-in the loaded one talks to), enabled at once. */
    void addPresence(String name) {
        Plugin presence = new Presence(server, name);
        plugins.add(presence);
        enabled.add(presence);
    }

    void enablePlugin(Plugin plugin) {
        if (enabled.contains(plugin)) return;
        // Enabling fires no PluginEnableEvent, unlike Bukkit.
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        enabled.add(plugin);
        try {
            plugin.onEnable();
        } catch (Throwable ex) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), ex);
            disablePlugin(plugin);
        }
    }

    List<Plugin> plugins() {
        return plugins;
    }

    void closeLoaders() {
        for (URLClassLoader l : loaders) {
            try { l.close(); } catch (IOException ignored) { /* nothing left to do */ }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) return;
        // Disabling fires no PluginDisableEvent, unlike Bukkit.
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            plugin.onDisable();
        } catch (Throwable ex) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), ex);
        }
        server.getScheduler().cancelTasks(plugin);
        synchronized (handlers) {
            handlers.removeIf(h -> h.plugin == plugin);
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) if (p.getName().equals(name)) return p;
        return null;
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && isPluginEnabled(p);
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return enabled.contains(plugin);
    }

    /** The command registered under a label, alias or plugin:label (any case), or null. */
    public PluginCommand getCommand(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    /** Every label and alias (without the plugin: forms). */
    public Set<String> commandLabels() {
        Set<String> labels = new TreeSet<>();
        for (String l : commands.keySet()) if (!l.contains(":")) labels.add(l);
        return labels;
    }

    /** plugin.yml default of a permission for a player who is (not) op; an unknown permission -> op. */
    public boolean permissionDefault(String perm, boolean op) {
        String def = permissionDefaults.get(perm.toLowerCase(Locale.ROOT));
        if (def == null) return op;
        // "notadmin" and "!admin" fall to the default branch and give op here, while Bukkit's
        // PermissionDefault reads them as not op.
        return switch (def.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op", "not operator", "notoperator", "!operator" -> !op;
            default -> op;
        };
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // No check that the plug-in is enabled, unlike Bukkit, which throws
        // IllegalPluginAccessException when a disabled plug-in registers listeners.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            Handler h = new Handler(plugin, listener, m, m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled());
            synchronized (handlers) {
                int at = handlers.size();
                while (at > 0 && handlers.get(at - 1).priority.compareTo(h.priority) > 0) at--;
                handlers.add(at, h);
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        // The event's async flag is not checked against the calling thread, unlike Bukkit, which
        // throws IllegalStateException on a mismatch.
        List<Handler> snapshot;
        synchronized (handlers) {
            snapshot = List.copyOf(handlers);
        }
        for (Handler h : snapshot) {
            if (!h.eventType.isInstance(event)) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException ex) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + h.plugin.getName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** A plug-in that is only present: a name, a version and a logger. */
    private static final class Presence implements Plugin {
        private final StandInServer server;
        private final StandInPluginMeta meta;
        private final Logger logger;

        Presence(StandInServer server, String name) {
            this.server = server;
            this.meta = new StandInPluginMeta(name, "stand-in", Presence.class.getName());
            this.logger = StandInServer.newLogger(name);
        }

        @Override public String getName() { return meta.getName(); }

        @Override public PluginMeta getPluginMeta() { return meta; }

        @Override public File getDataFolder() { return server.getDirectory().resolve("plugins").resolve(getName()).toFile(); }

        @Override public Server getServer() { return server; }

        @Override public Logger getLogger() { return logger; }

        @Override public boolean isEnabled() { return server.getPluginManager().isPluginEnabled(this); }

        @Override public void onEnable() {}

        @Override public void onDisable() {}
    }
}
