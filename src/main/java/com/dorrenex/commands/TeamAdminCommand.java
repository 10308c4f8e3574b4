/*
 * Runs the /teamadmin command and its tab completion for senders with the teamx.admin permission.
 * onCommand checks the permission, then picks a handler by the lower-cased first argument. Each
 * handler that targets a team checks the argument count, finds the team through resolveAdminTeam,
 * parses its number and calls one TeamManager method before reporting back.
 * TeamManager.isPerWorldRealm() decides whether a world name comes before the team. The handlers
 * and resolveAdminTeam each ask it on their own, so their argument layouts must stay in step. Tab
 * completion follows the same layout: worlds or teams first, then teams in that world, then sample
 * numbers.
 */
package com.dorrenex.commands;

import com.dorrenex.TeamX;
import com.dorrenex.managers.TeamManager;
import com.dorrenex.models.Team;
import com.dorrenex.utils.MessageUtil;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

/**
 * One instance serves as both executor and tab completer; its only state is the TeamManager it
 * captures when built.
 */
public class TeamAdminCommand implements CommandExecutor, TabCompleter
{
    /**
     * Fetched once from the plugin in the constructor, so every later call uses this same manager
     * reference.
     */
    private final TeamManager teamManager;

    public TeamAdminCommand(TeamX plugin)
    {
        this.teamManager = plugin.getTeamManager();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                             @NotNull String label, @NotNull String[] args)
    {
        // The permission is checked before anything else, so a sender without it does not even see
        // the help text.
        if (!sender.hasPermission("teamx.admin"))
        {
            MessageUtil.send(sender, MessageUtil.ERR_NO_PERMISSION);
            // Every path returns true, so Bukkit never prints the plugin.yml usage line; each
            // handler sends its own usage text instead.
            return true;
        }

        if (args.length == 0)
        {
            sendHelp(sender);
            return true;
        }

        // Lower-casing with Locale.ROOT makes subcommand matching independent of the server's
        // default locale, so "ADDXP" and "AddXp" both reach handleAddXp.
        return switch (args[0].toLowerCase(Locale.ROOT))
        {
            case "addxp" -> handleAddXp(sender, args);
            case "addclaims" -> handleAddClaims(sender, args);
            case "setclaims" -> handleSetClaims(sender, args);
            case "setlevel" -> handleSetLevel(sender, args);
            case "maxlevel" -> handleMaxLevel(sender, args);
            // maxalllevels takes no team or number, and any extra arguments are ignored.
            case "maxalllevels" -> handleMaxAllLevels(sender);
            // An unknown subcommand shows the help block rather than an error.
            default ->
            {
                sendHelp(sender);
                yield true;
            }
        };
    }

    /**
     * How admin commands spell out the team name in the per-world realm. The {@code addxp},
     * {@code addclaims}, {@code setclaims} and {@code setlevel} family take a trailing number after
     * the team; {@code maxlevel} has no such number and only needs {@code <team>}.
     */
    private enum AdminTeamSyntax { WITH_TRAILING_NUMBER, TEAM_ONLY }

    /**
     * Resolves the team target of an admin command. In {@linkplain TeamManager#isPerWorldRealm()
     * per-world} mode the admin may name the world explicitly:
     * {@code /teamadmin <sub> <world> <team>}, followed by the number for
     * {@link AdminTeamSyntax#WITH_TRAILING_NUMBER}. A short form ({@code /teamadmin <sub> <team>})
     * remains supported for names that are unique server-wide — exactly as in classic mode.
     *
     * @return the resolved team, or {@code null} if there is none (an error message may already
     *         have been sent). The caller should return {@code true} in that case.
     */
    private Team resolveAdminTeam(CommandSender sender, String[] args, AdminTeamSyntax syntax)
    {
        // The world form is chosen purely by argument count. In per-world mode, "/teamadmin addxp
        // survival Red 50" gives four args, so args[1] is the world and args[2] the team.
        // "/teamadmin addxp Red 50" gives three args and falls through to the short form.
        boolean perWorld = teamManager.isPerWorldRealm();
        boolean worldTeamForm = perWorld && ((syntax == AdminTeamSyntax.WITH_TRAILING_NUMBER && args.length >= 4)
            || (syntax == AdminTeamSyntax.TEAM_ONLY && args.length >= 3));
        if (worldTeamForm)
        {
            // The team name comes first and the realm (world name) second in this lookup.
            Team t = teamManager.getTeamByNameInRealm(args[2], args[1]);
            if (t == null)
            {
                MessageUtil.send(sender, "<red>No team <yellow>" + args[2]
                    + "</yellow> in world <yellow>" + args[1] + "</yellow>.");
            }
            return t;
        }

        // No message is sent here; every current caller has already rejected fewer than two
        // arguments with its own usage text.
        if (args.length < 2)
        {
            return null;
        }

        // Short form / classic mode: unique team name server-wide.
        Team unique = teamManager.getTeamByNameUnique(args[1]);
        // A name that is unique server-wide is accepted in both modes, which is what keeps the
        // short form working in per-world mode.
        if (unique != null)
        {
            return unique;
        }

        // In per-world mode the search stops here and never looks in the "" realm that classic
        // mode uses.
        if (perWorld)
        {
            MessageUtil.send(sender, "<red>Multiple teams share that name. Use <yellow>/teamadmin "
                + args[0] + " <world> <team> <gray>…");
            return null;
        }

        // Classic mode: fall back to a match in the "" realm.
        Team global = teamManager.getTeamByNameInRealm(args[1], "");
        if (global == null)
        {
            MessageUtil.send(sender, "<red>No team found named <yellow>" + args[1] + "</yellow>.");
        }
        return global;
    }

    /**
     * Both branches reject fewer than three arguments; they differ only in the usage text, which
     * in per-world mode also shows the world form.
     */
    private boolean handleAddXp(CommandSender sender, String[] args)
    {
        if (teamManager.isPerWorldRealm())
        {
            if (args.length < 3)
            {
                MessageUtil.send(sender, "<red>Usage: <yellow>/teamadmin addxp <world> <team> <amount>"
                    + " <gray>or <yellow>/teamadmin addxp <team> <amount> <gray>if the name is unique.");
                return true;
            }
        }
        else
        {
            if (args.length < 3)
            {
                MessageUtil.send(sender, "<red>Usage: <yellow>/teamadmin addxp <team> <amount>");
                return true;
            }
        }

        Team team = resolveAdminTeam(sender, args, AdminTeamSyntax.WITH_TRAILING_NUMBER);
        if (team == null)
        {
            return true;
        }

        // This index must match the world-form rule in resolveAdminTeam. Four or more args in
        // per-world mode put the amount at args[3]; otherwise it sits at args[2], as in
        // "/teamadmin addxp Red 50".
        int amountIndex = (teamManager.isPerWorldRealm() && args.length >= 4) ? 3 : 2;
        // Zero, negative numbers, non-numeric text and numbers beyond int range all come back as
        // null and get the same message.
        Integer amount = parsePositiveInt(args[amountIndex]);
        if (amount == null)
        {
            MessageUtil.send(sender, "<red>XP amount must be a positive whole number.");
            return true;
        }

        // The team is resolved before the amount is parsed, so a bad team name is reported even
        // when the amount is also bad.
        teamManager.awardExperience(team, amount, "admin granted xp");
        MessageUtil.send(sender, "<green>Granted <aqua>" + amount + "</aqua> team XP to <aqua>"
            + team.getName() + "</aqua>.");
        return true;
    }

    private boolean handleSetLevel(CommandSender sender, String[] args)
    {
        if (teamManager.isPerWorldRealm())
        {
            if (args.length < 3)
            {
                MessageUtil.send(sender, "<red>Usage: <yellow>/teamadmin setlevel <world> <team> <level>"
                    + " <gray>or <yellow>/teamadmin setlevel <team> <level>");
                return true;
            }
        }
        else
        {
            if (args.length < 3)
            {
                MessageUtil.send(sender, "<red>Usage: <yellow>/teamadmin setlevel <team> <level>");
                return true;
            }
        }

        Team team = resolveAdminTeam(sender, args, AdminTeamSyntax.WITH_TRAILING_NUMBER);
        if (team == null)
        {
            return true;
        }

        // The same index rule as in handleAddXp; no upper limit on the level is checked here.
        int levelIndex = (teamManager.isPerWorldRealm() && args.length >= 4) ? 3 : 2;
        Integer level = parsePositiveInt(args[levelIndex]);
        if (level == null)
        {
            MessageUtil.send(sender, "<red>Level must be a positive whole number.");
            return true;
        }

        // Only a level of 1 or more reaches TeamManager; compare maxlevel, which always passes
        // ADMIN_MAX_LEVEL.
        teamManager.setTeamLevel(team, level);
        MessageUtil.send(sender, "<green>Set <aqua>" + team.getName() + "</aqua> to level <aqua>"
            + level + "</aqua>.");
        return true;
    }

    private boolean handleAddClaims(CommandSender sender, String[] args)
    {
        if (teamManager.isPerWorldRealm())
        {
            if (args.length < 3)
            {
                MessageUtil.send(sender, "<red>Usage: <yellow>/teamadmin addclaims <world> <team>"
                    + " <amount> <gray>or <yellow>/teamadmin addclaims <team> <amount>");
                return true;
            }
        }
        else
        {
            if (args.length < 3)
            {
                MessageUtil.send(sender, "<red>Usage: <yellow>/teamadmin addclaims <team> <amount>");
                return true;
            }
        }

        Team team = resolveAdminTeam(sender, args, AdminTeamSyntax.WITH_TRAILING_NUMBER);
        if (team == null)
        {
            return true;
        }

        // Claims reuse the amount index rule shared by addxp and setlevel.
        int amountIndex = (teamManager.isPerWorldRealm() && args.length >= 4) ? 3 : 2;
        Integer amount = parsePositiveInt(args[amountIndex]);
        if (amount == null)
        {
            MessageUtil.send(sender, "<red>Claim bonus must be a positive whole number.");
            return true;
        }

        // The bonus is added to the team's existing bonus; setclaims replaces it instead.
        teamManager.addBonusClaims(team, amount);
        // The total is read back from TeamManager after the add, so the message shows the stored
        // value rather than a locally computed one.
        MessageUtil.send(sender, "<green>Granted <aqua>" + amount + "</aqua> bonus claim(s) to <aqua>"
            + team.getName() + "</aqua>. <gray>(total bonus: "
            + teamManager.getBonusClaims(team) + ")");
        return true;
    }

    private boolean handleSetClaims(CommandSender sender, String[] args)
    {
        if (teamManager.isPerWorldRealm())
        {
            if (args.length < 3)
            {
                MessageUtil.send(sender, "<red>Usage: <yellow>/teamadmin setclaims <world> <team>"
                    + " <amount> <gray>or <yellow>/teamadmin setclaims <team> <amount>");
                return true;
            }
        }
        else
        {
            if (args.length < 3)
            {
                MessageUtil.send(sender, "<red>Usage: <yellow>/teamadmin setclaims <team> <amount>");
                return true;
            }
        }

        Team team = resolveAdminTeam(sender, args, AdminTeamSyntax.WITH_TRAILING_NUMBER);
        if (team == null)
        {
            return true;
        }

        int amountIndex = (teamManager.isPerWorldRealm() && args.length >= 4) ? 3 : 2;
        // Zero is allowed here, unlike the add commands, so "/teamadmin setclaims Red 0" sets the
        // team's bonus claims to zero.
        Integer amount = parseNonNegativeInt(args[amountIndex]);
        if (amount == null)
        {
            MessageUtil.send(sender, "<red>Claim bonus must be zero or a positive whole number.");
            return true;
        }

        teamManager.setBonusClaims(team, amount);
        MessageUtil.send(sender, "<green>Set bonus claims for <aqua>" + team.getName()
            + "</aqua> to <aqua>" + amount + "</aqua>.");
        return true;
    }

    /**
     * maxlevel only needs a team, so two args are enough; in per-world mode three args switch
     * resolveAdminTeam to the world form.
     */
    private boolean handleMaxLevel(CommandSender sender, String[] args)
    {
        if (teamManager.isPerWorldRealm())
        {
            if (args.length < 2)
            {
                MessageUtil.send(sender, "<red>Usage: <yellow>/teamadmin maxlevel <world> <team>"
                    + " <gray>or <yellow>/teamadmin maxlevel <team>");
                return true;
            }
        }
        else
        {
            if (args.length < 2)
            {
                MessageUtil.send(sender, "<red>Usage: <yellow>/teamadmin maxlevel <team>");
                return true;
            }
        }

        // TEAM_ONLY makes resolveAdminTeam treat three arguments as world plus team, because no
        // number follows.
        Team team = resolveAdminTeam(sender, args, AdminTeamSyntax.TEAM_ONLY);
        if (team == null)
        {
            return true;
        }

        teamManager.setTeamLevel(team, TeamManager.ADMIN_MAX_LEVEL);
        MessageUtil.send(sender, "<green>Maxed <aqua>" + team.getName() + "</aqua> to level <aqua>"
            + TeamManager.ADMIN_MAX_LEVEL + "</aqua>.");
        return true;
    }

    private boolean handleMaxAllLevels(CommandSender sender)
    {
        // maxAllTeamLevels returns how many teams it changed, and that count is shown in the
        // confirmation.
        int updated = teamManager.maxAllTeamLevels();
        MessageUtil.send(sender, "<green>Maxed all team levels to <aqua>" + TeamManager.ADMIN_MAX_LEVEL
            + "</aqua>. <gray>(" + updated + " team(s))");
        return true;
    }

    private void sendHelp(CommandSender sender)
    {
        // Each help line is chosen by mode, so the text shows either the world form or the classic
        // form of each command.
        boolean perWorld = teamManager.isPerWorldRealm();
        MessageUtil.sendBlock(sender, "<dark_gray>――― <aqua>Team Admin Commands <dark_gray>―――", List.of(
            perWorld ? "<yellow>/teamadmin addxp <world> <team> <amount> <gray>(or <team> <amount> if unique)"
               : "<yellow>/teamadmin addxp <team> <amount> <gray>Grant team XP",
            perWorld ? "<yellow>/teamadmin addclaims <world> <team> <amount>"
               + " <gray>(or short form if unique)"
               : "<yellow>/teamadmin addclaims <team> <amount>"
               + " <gray>Grant bonus claim slots",
            perWorld ? "<yellow>/teamadmin setclaims <world> <team> <amount>"
               : "<yellow>/teamadmin setclaims <team> <amount>"
               + " <gray>Set bonus claim slots",
            perWorld ? "<yellow>/teamadmin setlevel <world> <team> <level>"
               : "<yellow>/teamadmin setlevel <team> <level>"
               + " <gray>Set a team's level",
            perWorld ? "<yellow>/teamadmin maxlevel <world> <team>"
               : "<yellow>/teamadmin maxlevel <team>"
               + " <gray>Set a team to max level",
            "<yellow>/teamadmin maxalllevels <gray>Set all teams to max level")
        );
    }

    /**
     * Returns a boxed Integer so that null can mean rejected, covering both text that is not a
     * number and values below 1.
     */
    private Integer parsePositiveInt(String input)
    {
        try
        {
            int value = Integer.parseInt(input);
            return value > 0 ? value : null;
        }
        catch (NumberFormatException ignored)
        {
            return null;
        }
    }

    /**
     * Like parsePositiveInt but accepts 0; only setclaims uses it.
     */
    private Integer parseNonNegativeInt(String input)
    {
        try
        {
            int value = Integer.parseInt(input);
            return value >= 0 ? value : null;
        }
        catch (NumberFormatException ignored)
        {
            return null;
        }
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                      @NotNull String label, @NotNull String[] args)
    {
        // Without the admin permission, no suggestions are offered at any argument position.
        if (!sender.hasPermission("teamx.admin"))
        {
            return Collections.emptyList();
        }

        if (args.length == 1)
        {
            // The partial text is lower-cased, so "ADD" still offers addxp and addclaims.
            String partial = args[0].toLowerCase(Locale.ROOT);
            return List.of("addxp", "addclaims", "setclaims", "setlevel", "maxlevel", "maxalllevels")
                .stream()
                .filter(option -> option.startsWith(partial))
                .collect(Collectors.toList());
        }

        // maxalllevels is absent from this list because it takes no arguments.
        if (args.length == 2 && List.of("addxp", "addclaims", "setclaims", "setlevel", "maxlevel")
            .contains(args[0].toLowerCase(Locale.ROOT)))
        {
            String partial = args[1].toLowerCase(Locale.ROOT);
            // In per-world mode the second slot is offered as a world name, nudging admins toward
            // the world form rather than the short form.
            if (teamManager.isPerWorldRealm())
            {
                // Bukkit.getWorlds() lists only loaded worlds, so a team in an unloaded world's
                // realm can still be targeted by typing the world name.
                return Bukkit.getWorlds().stream()
                    .map(WorldInfo::getName)
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(partial))
                    .collect(Collectors.toList());
            }
            // In classic mode the second slot holds the team, so every team name is offered.
            return teamManager.getAllTeams().stream()
                .map(Team::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partial))
                .collect(Collectors.toList());
        }

        // Third slot after subcommand + world in per-world realm.
        if (args.length == 3 && teamManager.isPerWorldRealm() && List.of("addxp", "addclaims", "setclaims", "setlevel", "maxlevel")
            .contains(args[0].toLowerCase(Locale.ROOT)))
        {
            // The typed world must equal the team's realm exactly, case included, while the
            // team-name prefix match ignores case.
            String partial = args[2].toLowerCase(Locale.ROOT);
            String worldName = args[1];
            return teamManager.getAllTeams().stream()
                .filter(t -> worldName.equals(t.getRealm()))
                .map(Team::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partial))
                .collect(Collectors.toList());
        }

        // In classic mode the third slot is the number; maxlevel takes none and gets no
        // suggestions.
        if (args.length == 3 && !teamManager.isPerWorldRealm())
        {
            return switch (args[0].toLowerCase(Locale.ROOT))
            {
                case "addxp" -> List.of("25", "50", "100", "250", "500");
                case "addclaims" -> List.of("5", "10", "25", "50");
                case "setclaims" -> List.of("0", "5", "10", "25", "50");
                case "setlevel" -> List.of("1", "5", "10");
                default -> Collections.emptyList();
            };
        }
        // In per-world world form the number moves to the fourth slot, with the same sample values
        // as classic mode.
        if (args.length == 4 && teamManager.isPerWorldRealm())
        {
            return switch (args[0].toLowerCase(Locale.ROOT))
            {
                case "addxp" -> List.of("25", "50", "100", "250", "500");
                case "addclaims" -> List.of("5", "10", "25", "50");
                case "setclaims" -> List.of("0", "5", "10", "25", "50");
                case "setlevel" -> List.of("1", "5", "10");
                default -> Collections.emptyList();
            };
        }
        // Any other position, such as a fifth argument, gets no suggestions.
        return Collections.emptyList();
    }
}
