// The stand-in server's console (part of the stand-in server in stubs/; the jar's Main-Class). Loads the plug-in,
// reads verbs from standard input, one a line, and prints everything the server and the players get.
//
//   java -jar stubs/target/standin-server-1.0.0-all.jar [path/to/TeamX.jar] [--dir serverDir]
//   (no jar: the plug-in is loaded from the class path; serverDir defaults to ./server, plug-in data in serverDir/plugins)
//
// Verbs (any verb but `with` starts the server first when it is not started yet; `#` lines and blank lines are skipped):
//   with <PluginName>              switch a stand-in plug-in on (LuckPerms, PlaceholderAPI, floodgate, TAB); before start
//   start                          load + enable the plug-in, then run 1 tick
//   join <name> [op]               a player joins (as op with `op`)
//   quit <name>                    a player leaves
//   cmd <name> <command line>      a player runs a command (without the /)
//   console <command line>         the console runs a command
//   chat <name> <message>          a player chats
//   click <name> <slot>            a player clicks a raw slot of the open inventory view
//   put <name> <slot> <MATERIAL> [amount] [display name]  a player puts an item into a raw slot of the open view
//   close <name>                   a player closes the open inventory
//   inv <name>                     show the player's open inventory (slot: MATERIAL "name")
//   names <name>                   show the player's tab-list name and nametag prefix (scoreboard team)
//   move <name> <x> <y> <z> [world]  a player moves (PlayerMoveEvent) to a location (default: the player's world)
//   tab <name> <partial line>      tab completion of a partial command line for a player
//   hit <attacker> <victim>        a player hits another player
//   shoot <attacker> <victim>      a player shoots another player with an arrow
//   potion <attacker> <victim>     a player's harmful splash potion hits another player (says if the victim is poisoned)
//   give <name> <MATERIAL>         put an item in the player's main hand (AIR empties it)
//   break <name> <x> <y> <z>       the player breaks a block of the player's world (BlockBreakEvent)
//   place <name> <x> <y> <z> <MATERIAL>  the player places a block (BlockPlaceEvent)
//   use <name> left|right [<x> <y> <z>]  the player clicks a block, or the air without coordinates (PlayerInteractEvent)
//   sign <name> <x> <y> <z> <line1>|<line2>|...  the player writes the front of a sign (SignChangeEvent)
//   setblock <x> <y> <z> <MATERIAL> [age]  set a block of the first world, with a crop's age
//   explode <x> <y> <z> [radius]   primed TNT explodes there (EntityExplodeEvent; radius 2) and destroys the blocks left listed
//   op <name> / deop <name>        give or take operator status
//   perm <name> <perm> true|false  set a permission for a player
//   world <name>                   create a world
//   bedrock <name>                 mark a player as a Bedrock (Floodgate) player (needs `with floodgate`)
//   form <name> [answer]           show the player's open Bedrock form, or answer it: a button number from 0 (simple),
//                                  1 or 2 (modal), the values separated by | (custom; labels take none), or close
//   placeholder <name> <text>      resolve PlaceholderAPI placeholders (%teamx_...%) in text for a player
//   lp <name>                      show the player's LuckPerms nodes
//   tick <n>                       run n server ticks (20 ticks = 1 second)
//   help                           list the verbs
//   stop                           disable the plug-ins and exit (also at the end of input)
//
// Every input line is echoed as "> line"; results of the console's own verbs are printed as "* ...".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffectType;

import standin.plugins.StandInFloodgate;
import standin.plugins.StandInLuckPerms;

public final class Console {
    private static final String HELP = """
            with <PluginName> | start | join <name> [op] | quit <name> | cmd <name> <command line> | console <command line>
            chat <name> <message> | click <name> <slot> | put <name> <slot> <MATERIAL> [amount] [display name]
            close <name> | inv <name> | names <name> | move <name> <x> <y> <z> [world]
            tab <name> <partial command line> | hit|shoot|potion <attacker> <victim> | op <name> | deop <name>
            give <name> <MATERIAL> | break <name> <x> <y> <z> | place <name> <x> <y> <z> <MATERIAL>
            use <name> left|right [<x> <y> <z>] | sign <name> <x> <y> <z> <line1>|<line2>|...
            setblock <x> <y> <z> <MATERIAL> [age] | explode <x> <y> <z> [radius]
            perm <name> <perm> true|false | world <name> | tick <n> | help | stop
            bedrock <name> | form <name> [answer] | placeholder <name> <text> | lp <name>""";

    private final File jar;
    private final Path dir;
    private final List<String> standIns = new ArrayList<>();
    private StandInServer server;

    private Console(File jar, Path dir) {
        this.jar = jar;
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException {
        File jar = null;
        Path dir = Path.of("server");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir") && i + 1 < args.length) dir = Path.of(args[++i]);
            else jar = new File(args[i]);
        }
        Console console = new Console(jar, dir);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!console.handle(line)) break;
        }
        console.stop();
        System.exit(0);
    }

    /** Runs one input line; false after stop. */
    private boolean handle(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return true;
        say("> " + trimmed);
        String[] w = trimmed.split("\\s+");
        String verb = w[0];
        try {
            if (verb.equals("with")) {
                if (server != null) say("* `with` must come before the server starts");
                else if (w.length < 2) say("* usage: with <PluginName>");
                else standIns.add(w[1]);
                return true;
            }
            if (verb.equals("stop")) {
                stop();
                return false;
            }
            if (server == null) startServer();
            switch (verb) {
                case "start" -> { }
                case "join" -> server.join(arg(w, 1), w.length > 2 && w[2].equals("op"));
                case "quit" -> server.quit(player(w, 1));
                case "cmd" -> server.dispatch(player(w, 1), rest(trimmed, 2));
                case "console" -> server.dispatch(server.console(), rest(trimmed, 1));
                case "chat" -> player(w, 1).chat(rest(trimmed, 2));
                case "click" -> {
                    int slot = Integer.parseInt(arg(w, 2));
                    say("* click " + slot + (player(w, 1).click(slot) ? ": cancelled" : ": allowed"));
                }
                case "put" -> {
                    Material type = Material.matchMaterial(arg(w, 3));
                    if (type == null) throw new IllegalArgumentException("no material named " + w[3]);
                    ItemStack item = new ItemStack(type, w.length > 4 ? Integer.parseInt(w[4]) : 1);
                    if (w.length > 5) {
                        ItemMeta meta = item.getItemMeta();
                        meta.displayName(Component.text(rest(trimmed, 5)));
                        item.setItemMeta(meta);
                    }
                    say("* put " + (player(w, 1).place(Integer.parseInt(arg(w, 2)), item) ? "cancelled" : "done"));
                }
                case "close" -> player(w, 1).closeInventory();
                case "names" -> {
                    StandInPlayer p = player(w, 1);
                    org.bukkit.scoreboard.Team t = server.getScoreboardManager().getMainScoreboard().getEntryTeam(p.getName());
                    say("* tab-list name: " + PlainTextComponentSerializer.plainText().serialize(p.playerListName()) + "; nametag: "
                            + (t == null ? "no scoreboard team" : "\"" + PlainTextComponentSerializer.plainText().serialize(t.prefix())
                            + "\" (scoreboard team " + t.getName() + ")"));
                }
                case "inv" -> {
                    String text = player(w, 1).describeOpenInventory();
                    if (text.isEmpty()) say("* no open inventory, or it is empty");
                    else text.lines().forEach(this::say);
                }
                case "move" -> {
                    StandInPlayer p = player(w, 1);
                    World world = w.length > 5 ? server.getWorld(w[5]) : p.getLocation().getWorld();
                    if (world == null) throw new IllegalArgumentException("no world named " + w[5]);
                    Location to = new Location(world, Double.parseDouble(arg(w, 2)), Double.parseDouble(arg(w, 3)),
                            Double.parseDouble(arg(w, 4)), p.getLocation().getYaw(), p.getLocation().getPitch());
                    say("* move " + (p.moveTo(to) ? "cancelled" : "done"));
                }
                case "tab" -> say("* " + server.tabComplete(player(w, 1), rest(line.stripLeading(), 2)));
                case "hit" -> say("* hit " + (player(w, 1).attack(player(w, 2)) ? "cancelled" : "done"));
                case "shoot" -> say("* shot " + (player(w, 1).shoot(player(w, 2)) ? "cancelled" : "done"));
                case "potion" -> {
                    StandInPlayer victim = player(w, 2);
                    say("* potion " + (player(w, 1).splash(List.<LivingEntity>of(victim)) ? "cancelled" : "done") + "; "
                            + victim.getName() + (victim.hasPotionEffect(PotionEffectType.POISON) ? " is poisoned" : " is not poisoned"));
                }
                case "give" -> player(w, 1).getInventory().setItemInMainHand(new ItemStack(material(arg(w, 2))));
                case "break" -> say("* break " + (player(w, 1).breakBlock(block(player(w, 1).getWorld(), w, 2)) ? "cancelled" : "done"));
                case "place" -> say("* place " + (player(w, 1).placeBlock(block(player(w, 1).getWorld(), w, 2), material(arg(w, 5)))
                        ? "cancelled" : "done"));
                case "use" -> {
                    boolean left = arg(w, 2).equalsIgnoreCase("left");
                    if (!left && !w[2].equalsIgnoreCase("right")) throw new IllegalArgumentException("left or right, not " + w[2]);
                    Block b = w.length > 3 ? block(player(w, 1).getWorld(), w, 3) : null;
                    Action action = b == null ? (left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR)
                            : (left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK);
                    say("* use " + (player(w, 1).interact(action, b) ? "cancelled" : "done"));
                }
                case "sign" -> say("* sign " + (player(w, 1).editSign(block(player(w, 1).getWorld(), w, 2),
                        rest(trimmed, 5).split("\\|", -1)) ? "cancelled" : "done"));
                case "setblock" -> {
                    Block b = block(server.getWorlds().get(0), w, 1);
                    b.setType(material(arg(w, 4)));
                    if (w.length > 5 && b.getBlockData() instanceof Ageable crop) {
                        crop.setAge(Integer.parseInt(w[5]));
                        b.setBlockData(crop);
                    }
                }
                case "explode" -> {
                    Block at = block(server.getWorlds().get(0), w, 1);
                    int r = w.length > 4 ? Integer.parseInt(w[4]) : 2;
                    List<Block> blocks = new ArrayList<>();
                    for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
                        Block b = at.getWorld().getBlockAt(at.getX() + x, at.getY() + y, at.getZ() + z);
                        if (!b.getType().isAir()) blocks.add(b);
                    }
                    int listed = blocks.size();
                    EntityExplodeEvent e = new EntityExplodeEvent(new StandInEntity.Tnt(at.getLocation(), null), at.getLocation(), blocks);
                    server.getPluginManager().callEvent(e);
                    if (!e.isCancelled()) e.blockList().forEach(b -> b.setType(Material.AIR));
                    say("* explode " + (e.isCancelled() ? "cancelled" : e.blockList().size() + " of " + listed + " blocks destroyed"));
                }
                case "op" -> player(w, 1).setOp(true);
                case "deop" -> player(w, 1).setOp(false);
                case "perm" -> player(w, 1).setPermission(arg(w, 2), Boolean.parseBoolean(arg(w, 3)));
                case "world" -> server.addWorld(new StandInWorld(arg(w, 1)));
                case "tick" -> server.tick(Integer.parseInt(arg(w, 1)));
                case "bedrock" -> {
                    StandInFloodgate.markBedrock(player(w, 1).getUniqueId());
                    say("* " + w[1] + " is a Bedrock player");
                }
                case "form" -> {
                    StandInPlayer p = player(w, 1);
                    if (w.length < 3) StandInFloodgate.describe(p.getUniqueId()).lines().forEach(t -> say("* " + t));
                    else if (!StandInFloodgate.answer(p.getUniqueId(), rest(trimmed, 2))) say("* no open form");
                }
                case "placeholder" -> say("* " + PlaceholderAPI.setPlaceholders(player(w, 1), rest(trimmed, 2)));
                case "lp" -> StandInLuckPerms.describe(player(w, 1).getUniqueId()).lines().forEach(t -> say("* " + t));
                case "help" -> HELP.lines().forEach(this::say);
                default -> say("* unknown verb '" + verb + "' (try help)");
            }
        } catch (RuntimeException ex) {
            say("* " + verb + " failed: " + ex);
        }
        return true;
    }

    private void startServer() {
        server = StandInServer.start(dir);
        for (String name : standIns) server.enableStandIn(name);
        server.loadPlugin(jar);
        server.enablePlugins();
        server.tick(1);
    }

    private void stop() {
        if (server != null) server.shutdown();
        server = null;
    }

    private void say(String text) {
        if (server != null) server.out(text);
        else System.out.println(text);
    }

    private static String arg(String[] w, int i) {
        if (i >= w.length) throw new IllegalArgumentException("missing argument " + i + " (try help)");
        return w[i];
    }

    private static Material material(String name) {
        Material type = Material.matchMaterial(name);
        if (type == null) throw new IllegalArgumentException("no material named " + name);
        return type;
    }

    /** The block at the coordinates in words i..i+2. */
    private static Block block(World world, String[] w, int i) {
        return world.getBlockAt(Integer.parseInt(arg(w, i)), Integer.parseInt(arg(w, i + 1)), Integer.parseInt(arg(w, i + 2)));
    }

    private StandInPlayer player(String[] w, int i) {
        Player p = server.getPlayerExact(arg(w, i));
        if (!(p instanceof StandInPlayer sp)) throw new IllegalArgumentException("no player named " + w[i] + " online");
        return sp;
    }

    /** The input after the first n words, spacing kept. */
    private static String rest(String line, int n) {
        String s = line;
        for (int i = 0; i < n; i++) {
            s = s.stripLeading();
            int space = s.indexOf(' ');
            if (space < 0) return "";
            s = s.substring(space + 1);
        }
        return s.stripLeading();
    }
}
