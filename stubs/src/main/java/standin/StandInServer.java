// Stand-in for the server behind the Bukkit API's Server (part of the stand-in server in stubs/): plug-ins, players,
// worlds, commands, chat, the tick clock and the printed output. One runs at a time (StandInServer.get()).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.ScoreboardManager;
import standin.plugins.StandIns;

public final class StandInServer implements Server {
    private static volatile StandInServer current;

    private final Path directory;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInConsole console = new StandInConsole(this);
    private final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, String> known = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<UUID> firstSession = Collections.synchronizedSet(new HashSet<>());
    private final List<World> worlds = Collections.synchronizedList(new ArrayList<>());
    private ScoreboardManager scoreboardManager;

    private StandInServer(Path directory) {
        this.directory = directory;
        loadKnown();
    }

    /** The players who ever joined this server directory, one "uuid name" a line, so hasPlayedBefore survives a restart. */
    private Path knownFile() {
        return directory.resolve("players.txt");
    }

    private void loadKnown() {
        try {
            if (!Files.exists(knownFile())) return;
            for (String line : Files.readAllLines(knownFile(), StandardCharsets.UTF_8)) {
                String[] w = line.strip().split(" ", 2);
                if (w.length == 2) known.put(UUID.fromString(w[0]), w[1]);
            }
        } catch (IOException | IllegalArgumentException ex) {
            out("[Server] WARN: Could not read " + knownFile() + ": " + ex);
        }
    }

    /** Starts a server in the directory (plug-in data under plugins/) with the worlds "world" and "world_nether". */
    public static synchronized StandInServer start(Path directory) {
        if (current != null) throw new IllegalStateException("A stand-in server is already running; shut it down first");
        StandInServer server = new StandInServer(directory.toAbsolutePath());
        current = server;
        Bukkit.setServer(server);
        server.addWorld(new StandInWorld("world"));
        server.addWorld(new StandInWorld("world_nether"));
        server.out("[Server] INFO: Stand-in server started in " + server.directory);
        return server;
    }

    /** The running server, or null. */
    public static StandInServer get() {
        return current;
    }

    public Path getDirectory() {
        return directory;
    }

    /** Loads a plug-in from its jar, or from the class path when jar is null; enablePlugins() switches it on. */
    public JavaPlugin loadPlugin(File jar) {
        try {
            return pluginManager.load(jar);
        } catch (Exception ex) {
            throw new IllegalStateException("Could not load the plug-in from " + (jar != null ? jar : "the class path"), ex);
        }
    }

    public void enablePlugins() {
        for (Plugin p : List.copyOf(pluginManager.plugins())) pluginManager.enablePlugin(p);
    }

    /** Makes a stand-in plug-in (e.g. LuckPerms, PlaceholderAPI, floodgate, TAB) present and installs its stand-in API. */
    public void enableStandIn(String name) {
        pluginManager.addPresence(name);
        StandIns.install(this, name);
    }

    /** Disables the plug-ins (last loaded first) and clears the current server, so a new start() works. */
    public void shutdown() {
        List<Plugin> plugins = new ArrayList<>(pluginManager.plugins());
        Collections.reverse(plugins);
        for (Plugin p : plugins) pluginManager.disablePlugin(p);
        pluginManager.closeLoaders();
        out("[Server] INFO: Stand-in server stopped");
        synchronized (StandInServer.class) {
            if (current == this) {
                current = null;
                Bukkit.setServer(null);
            }
        }
    }

    // --- output ---

    /** Prints a line and keeps it in output(). */
    public void out(String line) {
        System.out.println(line);
        output.add(line);
    }

    /** Every line printed so far. */
    public List<String> output() {
        return output;
    }

    /** Prints "[source] LEVEL: message" (and a throwable's stack trace) through the running server, or to System.out. */
    public static void log(String source, String level, String message, Throwable thrown) {
        List<String> lines = new ArrayList<>();
        lines.add("[" + source + "] " + level + ": " + message);
        if (thrown != null) {
            StringWriter trace = new StringWriter();
            thrown.printStackTrace(new PrintWriter(trace));
            lines.addAll(Arrays.asList(trace.toString().split("\\R")));
        }
        StandInServer server = current;
        for (String line : lines) {
            if (server != null) server.out(line);
            else System.out.println(line);
        }
    }

    public static void log(String level, String message) {
        log("Server", level, message, null);
    }

    /** A logger printing "[name] LEVEL: message". */
    public static Logger newLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                if (isLoggable(record)) log(name, record.getLevel().getName(), formatter.formatMessage(record), record.getThrown());
            }

            @Override public void flush() {}

            @Override public void close() {}
        });
        logger.setLevel(Level.INFO);
        return logger;
    }

    // --- clock, commands, chat ---

    /** Runs n server ticks. */
    public void tick(int n) {
        scheduler.tick(n);
    }

    public StandInConsole console() {
        return console;
    }

    /** Runs a command line (leading '/' optional) for the sender; false when unknown or it failed. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        PluginCommand command = pluginManager.getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable ex) {
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + line
                    + "' in plugin " + command.getPlugin().getName(), ex);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** Tab completion of a partial command line (no leading '/' needed), as the client would ask for it. */
    public List<String> tabComplete(CommandSender sender, String partialLine) {
        String line = partialLine.startsWith("/") ? partialLine.substring(1) : partialLine;
        String[] parts = line.split(" ", -1);
        if (parts.length == 1) {
            List<String> labels = new ArrayList<>();
            for (String label : pluginManager.commandLabels()) {
                if (label.startsWith(parts[0].toLowerCase(Locale.ROOT))) labels.add(label);
            }
            return labels;
        }
        PluginCommand command = pluginManager.getCommand(parts[0]);
        if (command == null) return List.of();
        List<String> result = command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return result == null ? List.of() : result;
    }

    /**
     * A player chats: fires AsyncChatEvent with every online player and the console as viewers and, unless
     * cancelled, sends each viewer the event's renderer output (by default "<name> message").
     */
    public void chat(Player player, String message) {
        Set<Audience> viewers = new LinkedHashSet<>(getOnlinePlayers());
        viewers.add(console);
        ChatRenderer defaultRenderer = (source, displayName, msg, viewer) ->
                Component.text("<").append(displayName).append(Component.text("> ")).append(msg);
        AsyncChatEvent event = new AsyncChatEvent(player, viewers, defaultRenderer, Component.text(message));
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        Component displayName = Component.text(player.getName());
        for (Audience viewer : List.copyOf(event.viewers())) {
            viewer.sendMessage(event.renderer().render(player, displayName, event.message(), viewer));
        }
    }

    // --- players ---

    /** A player joins (offline-mode UUID from the name) at the first world's 0.5, 64, 0.5 and PlayerJoinEvent fires. */
    public StandInPlayer join(String name, boolean op) {
        if (getPlayerExact(name) instanceof StandInPlayer already) return already;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(this, name, id, new Location(worlds.get(0), 0.5, 64, 0.5, 0f, 0f));
        player.setOp(op);
        if (!known.containsKey(id)) {
            firstSession.add(id);
            try {
                Files.createDirectories(directory);
                Files.writeString(knownFile(), id + " " + name + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ex) {
                out("[Server] WARN: Could not write " + knownFile() + ": " + ex);
            }
        }
        known.put(id, name);
        online.put(id, player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        broadcast(event.joinMessage());
        return player;
    }

    /** A player leaves: an open inventory is closed, PlayerQuitEvent fires, then the player is removed. */
    public void quit(Player player) {
        if (!online.containsKey(player.getUniqueId())) return;
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        online.remove(player.getUniqueId());
        firstSession.remove(player.getUniqueId());
        broadcast(event.quitMessage());
    }

    /** Whether the player had joined before their current (or last) session. */
    public boolean hasPlayedBefore(UUID id) {
        return known.containsKey(id) && !firstSession.contains(id);
    }

    private void broadcast(Component message) {
        if (message == null) return;
        for (Player p : getOnlinePlayers()) p.sendMessage(message);
        console.sendMessage(message);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** The exact name, else the online player whose name starts with it (closest length). */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        for (Player p : getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)
                    && (found == null || p.getName().length() < found.getName().length())) found = p;
        }
        return found;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new StandInOfflinePlayer(id, known.get(id), known.containsKey(id));
    }

    // --- the rest of Server ---

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public World getWorld(String name) {
        for (World w : getWorlds()) if (w.getName().equals(name)) return w;
        return null;
    }

    @Override
    public List<World> getWorlds() {
        synchronized (worlds) {
            return List.copyOf(worlds);
        }
    }

    public void addWorld(World world) {
        worlds.add(world);
    }

    @Override
    public synchronized ScoreboardManager getScoreboardManager() {
        if (scoreboardManager == null) scoreboardManager = new StandInScoreboardManager();
        return scoreboardManager;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(owner, size, title);
    }
}
