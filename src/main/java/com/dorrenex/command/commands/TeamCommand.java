/*
 * Reads the first argument of /team, lowercased, and passes each subcommand to the plugin's team,
 * chat, alliance, echest, GUI and message services. Its own work is argument checks, player
 * lookups and config gates. Land and menu words are handed to another TeamCommand class, both for
 * running and for tab completion. Handlers that need a player go through requirePlayer, which
 * reports to console senders and returns null. Kick, promote and demote look for an online player
 * first and then fall back to cached member names in the actor's team.
 */
package com.dorrenex.command.commands;

import com.dorrenex.TeamX;
import com.dorrenex.command.AbstractCommand;
import com.dorrenex.message.Placeholders;
import com.dorrenex.team.Team;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The main {@code /team} command. No subcommand opens the main GUI.
 * Teams and players are addressed by name.
 *
 * <p>Admin-only subcommands re-check {@code teamx.admin}.
 */
public final class TeamCommand extends AbstractCommand {

    /**
     * Used for the usage line and for first-argument tab completion. The "pvp" alias that execute
     * accepts is not listed, so it is never suggested.
     */
    private static final List<String> SUBS = Arrays.asList(
            "create", "disband", "invite", "accept", "deny",
            "leave", "kick", "promote", "demote",
            "sethome", "home", "delhome",
            "echest", "chat", "announce",
            "info", "list", "rename", "color", "description", "settings",
            "reload", "ally", "unally", "friendlyfire", "admin", "help");

    /**
     * Offered as the second argument of "ally", merged with team display names; isReservedAllyWord
     * checks the same five words.
     */
    private static final List<String> ALLY_ACTIONS = Arrays.asList(
            "request", "accept", "deny", "break", "list");

    /** A short prebuilt vocabulary for tab-completion. */
    private static final List<String> COMMON_ITEMS = Arrays.asList(
            "mace", "netherite_sword", "netherite_axe", "diamond_sword",
            "elytra", "totem_of_undying", "shulker_box", "end_crystal",
            "tnt", "diamond", "netherite_ingot", "golden_apple",
            "enchanted_golden_apple", "trident", "nether_star", "dragon_egg",
            "beacon", "netherite_helmet", "netherite_chestplate");

    public TeamCommand(TeamX plugin) {
        // Hands the base permission node teamx.use to AbstractCommand.
        super(plugin, "teamx.use");
    }

    @Override
    public void execute(CommandSender sender, String[] args, String label) {
        if (args.length == 0) {
            // openPanel prints the usage line to console senders and opens the GUI for players.
            openPanel(sender);
            return;
        }
        // Lowercasing with Locale.ROOT keeps subcommand matching independent of the server's
        // default locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Land, admin regions and the menu belong to the managers generation's /team handler.
        if (List.of("claim", "unclaim", "region", "gui").contains(sub)) {
            // A new handler is built on each call and gets the unchanged args and label, so it
            // still sees "claim", "region" and the rest as its first argument.
            new com.dorrenex.commands.TeamCommand(plugin).onCommand(sender, plugin.getCommand("team"), label, args);
            return;
        }
        switch (sub) {
            case "create" -> create(sender, args);
            case "disband" -> disband(sender);
            case "invite" -> invite(sender, args);
            case "accept" -> accept(sender);
            case "deny" -> deny(sender);
            case "leave" -> leave(sender);
            case "kick" -> kick(sender, args);
            case "promote" -> promote(sender, args);
            case "demote" -> demote(sender, args);
            case "sethome" -> setHome(sender);
            case "home" -> home(sender);
            case "delhome" -> delHome(sender);
            case "echest" -> echest(sender);
            case "chat" -> chat(sender, args);
            case "announce" -> announce(sender, args);
            case "info" -> info(sender, args);
            case "list" -> list(sender, args);
            case "rename" -> rename(sender, args);
            case "color" -> color(sender, args);
            case "description" -> description(sender, args);
            case "settings" -> settings(sender);
            case "ally" -> ally(sender, args);
            case "unally" -> unally(sender, args);
            // "pvp" is an alias that reaches the same friendly-fire toggle.
            case "friendlyfire", "pvp" -> friendlyfire(sender);
            case "admin" -> admin(sender, args);
            case "reload" -> reload(sender);
            case "help" -> plugin.messages().send(sender, "team.help", null);
            // Any unknown word prints the full subcommand list, joined with "|".
            default -> usage(sender, "/team <" + String.join("|", SUBS) + ">");
        }
    }

    // -- Lifecycle ------------------------------------------------------

    private void create(CommandSender sender, String[] args) {
        Player p = requirePlayer(sender);
        if (p == null) return;
        // Only args[1] is used as the name; any further words are ignored, and validation is left
        // to the team service.
        if (args.length < 2) usage(sender, "/team create <name>");
        else plugin.teams().create(p, args[1]);
    }

    private void disband(CommandSender sender) {
        Player p = requirePlayer(sender);
        if (p == null) return;
        plugin.teams().disband(p);
    }

    private void invite(CommandSender sender, String[] args) {
        Player p = requirePlayer(sender);
        if (p == null) return;
        if (args.length < 2) {
            usage(sender, "/team invite <player>");
            return;
        }
        // Invites need the target online; unlike kick, there is no fallback to cached member
        // names.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            plugin.messages().send(sender, "general.player-not-found",
                    Placeholders.singleUnsafe("name", args[1]));
            return;
        }
        plugin.teams().invite(p, target);
    }

    private void accept(CommandSender sender) {
        Player p = requirePlayer(sender);
        if (p == null) return;
        plugin.teams().accept(p);
    }

    private void deny(CommandSender sender) {
        Player p = requirePlayer(sender);
        if (p == null) return;
        plugin.teams().deny(p);
    }

    private void leave(CommandSender sender) {
        Player p = requirePlayer(sender);
        if (p == null) return;
        plugin.teams().leave(p);
    }

    private void kick(CommandSender sender, String[] args) {
        Player p = requirePlayer(sender);
        if (p == null) return;
        if (args.length < 2) {
            usage(sender, "/team kick <player>");
            return;
        }
        // An online player found by exact name takes precedence over the cached-name lookup below.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target != null) {
            plugin.teams().kick(p, target);
            return;
        }
        // For example, "/team kick alex" with that member offline but cached as "Alex" still
        // resolves, because the comparison ignores case.
        UUID id = resolveMemberByName(p, args[1]);
        if (id != null) {
            Team team = plugin.teams().teamOf(p);
            // teamOf cannot be null here, because resolveMemberByName returns a UUID only when the
            // actor has a team.
            plugin.teams().kick(p, id, team.nameOf(id));
        } else {
            plugin.messages().send(sender, "general.player-not-found",
                    Placeholders.singleUnsafe("name", args[1]));
        }
    }

    private void promote(CommandSender sender, String[] args) {
        Player p = requirePlayer(sender);
        if (p == null) return;
        if (args.length < 2) {
            usage(sender, "/team promote <player>");
            return;
        }
        // Uses the same online-first, cached-name-second lookup as kick.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target != null) {
            plugin.teams().promote(p, target);
            return;
        }
        UUID id = resolveMemberByName(p, args[1]);
        if (id != null) {
            Team team = plugin.teams().teamOf(p);
            plugin.teams().promote(p, id, team.nameOf(id));
        } else {
            plugin.messages().send(sender, "general.player-not-found",
                    Placeholders.singleUnsafe("name", args[1]));
        }
    }

    private void demote(CommandSender sender, String[] args) {
        Player p = requirePlayer(sender);
        if (p == null) return;
        if (args.length < 2) {
            usage(sender, "/team demote <player>");
            return;
        }
        // Uses the same lookup pattern as kick and promote.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target != null) {
            plugin.teams().demote(p, target);
            return;
        }
        UUID id = resolveMemberByName(p, args[1]);
        if (id != null) {
            Team team = plugin.teams().teamOf(p);
            plugin.teams().demote(p, id, team.nameOf(id));
        } else {
            plugin.messages().send(sender, "general.player-not-found",
                    Placeholders.singleUnsafe("name", args[1]));
        }
    }

    // -- Homes / echest / chat / announce -------------------------------

    private void setHome(CommandSender sender) {
        Player p = requirePlayer(sender);
        if (p == null) return;
        plugin.teams().setHome(p);
    }

    private void home(CommandSender sender) {
        Player p = requirePlayer(sender);
        if (p == null) return;
        plugin.teams().home(p);
    }

    private void delHome(CommandSender sender) {
        Player p = requirePlayer(sender);
        if (p == null) return;
        plugin.teams().delHome(p);
    }

    private void echest(CommandSender sender) {
        Player p = requirePlayer(sender);
        if (p == null) return;
        plugin.teams().openEchest(p);
    }

    private void chat(CommandSender sender, String[] args) {
        Player p = requirePlayer(sender);
        if (p == null) return;
        // The chat-enabled gate is checked again here because this path does not go through the
        // standalone team-chat command; whether toggling is allowed is checked inside toggle.
        if (!plugin.config().chatEnabled()) {
            plugin.messages().send(p, "team.chat-disabled", null);
            return;
        }
        // One argument toggles; otherwise everything after "chat" is joined, so "/team chat hi
        // all" sends "hi all".
        if (args.length < 2) plugin.chat().toggle(p);
        else plugin.chat().send(p, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
    }

    private void announce(CommandSender sender, String[] args) {
        Player p = requirePlayer(sender);
        if (p == null) return;
        if (args.length < 2) {
            usage(sender, "/team announce <message>");
            return;
        }
        // Joins every word after "announce" with single spaces, keeping the original case.
        plugin.teams().announce(p, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
    }

    // -- Relations / info / listing ------------------------------------

    private void info(CommandSender sender, String[] args) {
        // With no name given it passes null, and the team service decides what a missing target
        // means.
        plugin.teams().info(sender, args.length >= 2 ? args[1] : null);
    }

    private void list(CommandSender sender, String[] args) {
        // Options can come in any order after "list". For example "/team list sort:Members 3"
        // gives members and page 3.
        int page = 1;
        String sort = "name";
        String search = null;
        for (int i = 1; i < args.length; i++) {
            String a = args[i];
            String low = a.toLowerCase(Locale.ROOT);
            // Any sort value other than "members" falls back to "name".
            if (low.startsWith("sort:")) sort = low.substring(5).equals("members") ? "members" : "name";
            else if (low.startsWith("search:")) search = a.substring(7);
            else
                try {
                    // Words that are not numbers are dropped silently, and the last number wins; 0
                    // or negative values become page 1.
                    page = Math.max(1, Integer.parseInt(a));
                } catch (NumberFormatException ignored) {
                }
        }
        plugin.teams().list(sender, page, sort, search);
    }

    // -- Rename / color / description / settings -----------------------

    private void rename(CommandSender sender, String[] args) {
        Player p = requirePlayer(sender);
        if (p == null) return;
        if (args.length < 2) {
            usage(sender, "/team rename <name>");
            return;
        }
        plugin.teams().rename(p, args[1]);
    }

    private void color(CommandSender sender, String[] args) {
        Player p = requirePlayer(sender);
        if (p == null) return;
        if (args.length < 2) {
            usage(sender, "/team color <#hex|name>");
            return;
        }
        plugin.teams().setColor(p, args[1]);
    }

    private void description(CommandSender sender, String[] args) {
        Player p = requirePlayer(sender);
        if (p == null) return;
        // With no text after "description" an empty string is passed on, leaving the team service
        // to decide what that means.
        String desc = args.length >= 2 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "";
        plugin.teams().setDescription(p, desc);
    }

    private void settings(CommandSender sender) {
        Player p = requirePlayer(sender);
        if (p == null) return;
        // Checks run in a fixed order: membership, then whether the GUI is enabled, then
        // ownership. A player without a team therefore gets "not-in-team" even when the GUI is
        // off.
        Team team = plugin.teams().teamOf(p);
        if (team == null) {
            plugin.messages().send(p, "team.not-in-team", null);
            return;
        }
        if (!plugin.config().guiEnabled()) {
            plugin.messages().send(p, "team.gui-disabled", null);
            return;
        }
        if (!team.isOwner(p.getUniqueId())) {
            plugin.messages().send(p, "team.not-owner", null);
            return;
        }
        plugin.gui().openSettings(p, team);
    }

    private void reload(CommandSender sender) {
        // Reload is reachable through teamx.use, so the admin node is checked here before anything
        // is reloaded.
        if (!sender.hasPermission("teamx.admin")) {
            plugin.messages().send(sender, "general.no-permission",
                    Placeholders.single("permission", "teamx.admin"));
            return;
        }
        plugin.reload();
        plugin.messages().send(sender, "general.reload", null);
    }

    // -- Alliances / PvP ------------------------------------------------

    private void ally(CommandSender sender, String[] args) {
        Player p = requirePlayer(sender);
        if (p == null) return;
        // A bare "/team ally" shows the alliance list.
        if (args.length < 2) {
            plugin.alliances().list(p);
            return;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        // Team named like a reserved word + no explicit request → friendly hint.
        if (args.length == 2 && isReservedAllyWord(action) && plugin.teams().teamByName(args[1]) != null) {
            Team named = plugin.teams().teamByName(args[1]);
            plugin.messages().send(p, "team.ally-name-collides", plugin.teams().phTeam(named));
            plugin.alliances().request(p, args[1]);
            return;
        }
        switch (action) {
            case "request" -> {
                if (args.length < 3) usage(sender, "/team ally request <team>");
                else plugin.alliances().request(p, args[2]);
            }
            case "accept" -> plugin.alliances().accept(p, args.length >= 3 ? args[2] : null);
            case "deny" -> plugin.alliances().deny(p, args.length >= 3 ? args[2] : null);
            case "break" -> {
                if (args.length < 3) usage(sender, "/team ally break <team>");
                else plugin.alliances().breakAlliance(p, args[2]);
            }
            case "list" -> plugin.alliances().list(p);
            // Any other second word is taken as a team name to request, so "/team ally Foo" acts
            // like "/team ally request Foo".
            default -> plugin.alliances().request(p, args[1]);
        }
    }

    /**
     * Expects input that is already lowercased; the caller passes the lowercased action.
     */
    private boolean isReservedAllyWord(String w) {
        return w.equals("request") || w.equals("accept") || w.equals("deny")
                || w.equals("break") || w.equals("list");
    }

    private void unally(CommandSender sender, String[] args) {
        Player p = requirePlayer(sender);
        if (p == null) return;
        if (args.length < 2) {
            usage(sender, "/team unally <team>");
            return;
        }
        plugin.alliances().breakAlliance(p, args[1]);
    }

    private void friendlyfire(CommandSender sender) {
        Player p = requirePlayer(sender);
        if (p == null) return;
        plugin.teams().toggleFriendlyFire(p);
    }

    // -- Admin ----------------------------------------------------------

    private void admin(CommandSender sender, String[] args) {
        // Both admin forms need teamx.admin, and that check comes before any argument parsing.
        if (!sender.hasPermission("teamx.admin")) {
            plugin.messages().send(sender, "general.no-permission",
                    Placeholders.single("permission", "teamx.admin"));
            return;
        }
        // /team admin echest <teamName>  |  /team admin echest scan <item>
        if (args.length < 3 || !args[1].equalsIgnoreCase("echest")) {
            usage(sender, "/team admin echest scan <item>  |  /team admin echest <team>");
            return;
        }
        if (args[2].equalsIgnoreCase("scan")) {
            if (args.length < 4) {
                usage(sender, "/team admin echest scan <item>");
                return;
            }
            // The scan can be turned off in the config; that check comes after the argument count,
            // so a short command still prints usage first.
            if (!plugin.config().adminEchestScan()) {
                plugin.messages().send(sender, "team.admin-scan-disabled", null);
                return;
            }
            scanEchests(sender, args[3]);
        } else {
            // Only the open branch needs a player, because it opens an inventory for them; the
            // scan also works from the console.
            Player p = requirePlayer(sender);
            if (p == null) return;
            Team team = plugin.teams().teamByName(args[2]);
            if (team == null) {
                plugin.messages().send(sender, "general.unknown-team",
                        Placeholders.singleUnsafe("name", args[2]));
                return;
            }
            // The team lookup runs before the echest-enabled check, so an unknown name is reported
            // even when echests are off.
            if (!plugin.config().echestEnabled()) {
                plugin.messages().send(p, "team.echest-disabled", null);
                return;
            }
            plugin.echests().openReadOnly(p, team);
        }
    }

    /** Scans every team echest for an item (by material name or display name). */
    private void scanEchests(CommandSender sender, String arg) {
        // If the argument names a material, matching is exact on that type. Otherwise it becomes a
        // lowercase substring term, for example "diam" matches DIAMOND and DIAMOND_SWORD as well
        // as display names containing "diam".
        Material mat = Material.matchMaterial(arg);
        String term = mat == null ? arg.toLowerCase(Locale.ROOT) : null;
        List<Map.Entry<Team, Integer>> hits = new ArrayList<>();
        for (Team team : plugin.teams().teams()) {
            // Teams with zero matching items are left out of the hits list.
            int count = countMatches(plugin.echests().snapshot(team), mat, term);
            if (count > 0) hits.add(Map.entry(team, count));
        }
        // A resolved material is shown in a readable form; a free-text term is echoed exactly as
        // typed.
        String itemLabel = mat != null ? prettify(mat) : arg;
        if (hits.isEmpty()) {
            plugin.messages().send(sender, "team.admin-scan-none", Placeholders.singleUnsafe("item", itemLabel));
            return;
        }
        plugin.messages().send(sender, "team.admin-scan-header", new Placeholders()
                .addUnsafe("item", itemLabel).add("amount", String.valueOf(hits.size())));
        for (Map.Entry<Team, Integer> e : hits)
            plugin.messages().send(sender, "team.admin-scan-entry", plugin.teams().phTeam(e.getKey())
                    .add("count", String.valueOf(e.getValue())));
    }

    private int countMatches(ItemStack[] items, Material mat, String term) {
        int count = 0;
        // Null and air slots are skipped. Each matching stack adds its amount, and at least 1, so
        // a stack reporting 0 still counts.
        for (ItemStack it : items)
            if (it != null && !it.getType().isAir() && matches(it, mat, term))
                count += Math.max(1, it.getAmount());
        return count;
    }

    private boolean matches(ItemStack it, Material mat, String term) {
        // Exactly one of mat and term is non-null, as set by scanEchests.
        if (mat != null) return it.getType() == mat;
        // Checks the lowercased enum name first, then the plain-text form of a custom display
        // name, both by substring.
        if (it.getType().name().toLowerCase(Locale.ROOT).contains(term)) return true;
        if (it.hasItemMeta()) {
            ItemMeta meta = it.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                String disp = PlainTextComponentSerializer.plainText()
                        .serialize(meta.displayName());
                if (disp.toLowerCase(Locale.ROOT).contains(term)) return true;
            }
        }
        return false;
    }

    private String prettify(Material mat) {
        // Turns NETHERITE_SWORD into "Netherite Sword" by capitalising each underscore-separated
        // part and joining the parts with spaces.
        String[] parts = mat.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    // -- Helpers --------------------------------------------------------

    private void openPanel(CommandSender sender) {
        // Players need a team and an enabled GUI before the main panel opens; console senders get
        // the usage line instead.
        if (sender instanceof Player p) {
            Team team = plugin.teams().teamOf(p);
            if (team == null) {
                plugin.messages().send(p, "team.not-in-team", null);
                return;
            }
            if (!plugin.config().guiEnabled()) {
                plugin.messages().send(p, "team.gui-disabled", null);
                return;
            }
            plugin.gui().openMain(p, team);
        } else {
            usage(sender, "/team <" + String.join("|", SUBS) + ">");
        }
    }

    /**
     * Callers must return at once on null, since the error message has already been sent.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player p) return p;
        plugin.messages().send(sender, "general.player-only", null);
        return null;
    }

    // -- Tab completion -------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Land and admin regions complete through the managers generation's /team handler.
        var land = new com.dorrenex.commands.TeamCommand(plugin);
        // From the second argument on, claim, unclaim and region are completed entirely by the
        // other handler. "gui" is not routed there.
        if (args.length > 1 && List.of("claim", "unclaim", "region").contains(args[0].toLowerCase(Locale.ROOT)))
            return land.onTabComplete(sender, command, alias, args);
        // The first argument is prefix-filtered against SUBS, then the land words are added.
        if (args.length == 1) {
            // First-word suggestions are SUBS entries starting with the typed prefix, followed by
            // whatever the land handler suggests for the same input.
            String low = args[0].toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            for (String s : SUBS)
                if (s.startsWith(low)) out.add(s);
            out.addAll(land.onTabComplete(sender, command, alias, args));
            return out;
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            return switch (sub) {
                // Suggests player names for subcommands that take a member.
                case "invite", "kick", "promote", "demote" -> suggestPlayers(args[1]);
                case "ally" -> {
                    List<String> names = new ArrayList<>(ALLY_ACTIONS);
                    for (Team t : plugin.teams().teams()) names.add(t.displayName());
                    String low = args[1].toLowerCase(Locale.ROOT);
                    // Merges action words and team display names, keeps those starting with the
                    // typed text ignoring case, removes duplicates and caps the list at 40.
                    yield names.stream().filter(n -> n.toLowerCase().startsWith(low))
                            .distinct().limit(40).toList();
                }
                case "unally" -> teamNameSuggestions(args[1]);
                case "info" -> {
                    List<String> names = new ArrayList<>();
                    for (Team t : plugin.teams().teams()) names.add(t.displayName());
                    String low = args[1].toLowerCase(Locale.ROOT);
                    yield names.stream().filter(n -> n.toLowerCase().startsWith(low))
                            .distinct().limit(40).toList();
                }
                case "list" -> {
                    String low = args[1].toLowerCase(Locale.ROOT);
                    // Suggests both sort modes, the search prefix and page numbers 1 to 5; higher
                    // pages can still be typed.
                    List<String> opts = new ArrayList<>(List.of("sort:name", "sort:members", "search:"));
                    for (int pg = 1; pg <= 5; pg++) opts.add(String.valueOf(pg));
                    yield opts.stream().filter(o -> o.toLowerCase().startsWith(low)).toList();
                }
                case "admin" -> {
                    String low = args[1].toLowerCase(Locale.ROOT);
                    yield List.of("echest").stream().filter(n -> n.startsWith(low)).toList();
                }
                default -> List.of();
            };
        }
        if (args.length == 3) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            String low = args[2].toLowerCase(Locale.ROOT);
            // After an ally action that takes a team, the third word suggests team names; "list"
            // takes none.
            if (sub.equals("ally") && List.of("request", "accept", "deny", "break")
                    .contains(args[1].toLowerCase(Locale.ROOT))) {
                return teamNameSuggestions(low);
            }
            // The third word of "admin echest" is either "scan" or a team name, filtered and
            // capped like the other team lists.
            if (sub.equals("admin") && args[1].equalsIgnoreCase("echest")) {
                List<String> out = new ArrayList<>();
                out.add("scan");
                for (Team t : plugin.teams().teams()) out.add(t.displayName());
                return out.stream().filter(n -> n.toLowerCase().startsWith(low)).distinct().limit(40).toList();
            }
            return List.of();
        }
        if (args.length == 4) {
            // Only "admin echest scan" has a fourth word, filled from COMMON_ITEMS rather than
            // every material.
            if (args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("echest")
                    && args[2].equalsIgnoreCase("scan")) {
                String low = args[3].toLowerCase(Locale.ROOT);
                return COMMON_ITEMS.stream().filter(n -> n.startsWith(low)).limit(40).toList();
            }
            return List.of();
        }
        return List.of();
    }

    /**
     * Suggests team display names starting with the prefix, ignoring case, capped at 40.
     */
    private List<String> teamNameSuggestions(String prefix) {
        String low = prefix.toLowerCase(Locale.ROOT);
        return plugin.teams().teams().stream()
                .map(Team::displayName)
                .filter(n -> n.toLowerCase().startsWith(low))
                .limit(40)
                .toList();
    }

    /** Resolves an offline member by their last-known name, within the actor's team. */
    private UUID resolveMemberByName(Player actor, String name) {
        // Looks only inside the actor's own team, so members of other teams are never matched. It
        // returns null when the actor has no team or no cached name matches; the first
        // case-insensitive match wins, and members with no cached name are skipped.
        Team team = plugin.teams().teamOf(actor);
        if (team == null) return null;
        for (UUID id : team.members().keySet()) {
            String n = team.cachedName(id);
            if (n != null && n.equalsIgnoreCase(name)) return id;
        }
        return null;
    }
}
