/*
 * Turns message strings into Adventure components and sends them to command senders, choosing
 * legacy section-sign parsing, MiniMessage or plain text for each string. format and send add the
 * configured prefix, while the raw variants do not. initialize must run first for the prefix to
 * appear and for the configured messages to replace the built-in error texts.
 */
package com.dorrenex.utils;

import com.dorrenex.managers.ConfigManager;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Formats and sends messages, supporting MiniMessage tags and legacy section-sign colors.
 */
public final class MessageUtil {

    public static final String PREFIX_PLAIN = "TeamX";
    private static final String DEFAULT_PREFIX = "";

    private static final MiniMessage MM = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    /**
     * Null until initialize runs; until then, format and getPrefixComponent behave as if no prefix
     * were set.
     */
    private static ConfigManager configManager;

    private MessageUtil() {}

    public static void initialize(ConfigManager configManager) {
        MessageUtil.configManager = configManager;
        ERR_NO_TEAM = configManager.getMessage("not-in-team");
        ERR_ALREADY_IN_TEAM = configManager.getMessage("already-in-team");
        ERR_NOT_LEADER = configManager.getMessage("not-leader");
        ERR_NO_PERMISSION = configManager.getMessage("no-permission");
        ERR_PLAYER_NOT_FOUND = configManager.getMessage("player-not-found");
        ERR_PLAYER_ONLY = configManager.getMessage("console-only");
    }

    // ===== CORE FORMATTER =====

    public static Component format(String message) {
        Component body = parse(message);
        if (configManager == null) return body;
        String prefix = configManager.getPrefix();
        if (prefix == null || prefix.isBlank()) return body;
        // The prefix is fetched from configManager on each call and parsed as legacy text, so any
        // MiniMessage tags in it are not interpreted.
        return getPrefixComponent().append(body);
    }

    public static Component formatRaw(String message) {
        return parse(message);
    }

    public static void send(CommandSender sender, String message) {
        sender.sendMessage(format(message));
    }

    public static void sendRaw(CommandSender sender, String message) {
        sender.sendMessage(formatRaw(message));
    }

    public static void sendActionBar(Player player, String message) {
        player.sendActionBar(formatRaw(message));
    }

    public static void sendBlock(CommandSender sender, String firstLine, List<String> remainingLines) {
        // Only the first line carries the prefix and the rest are sent raw, so a block shows a
        // single prefix.
        send(sender, firstLine);
        for (String line : remainingLines) {
            sendRaw(sender, line);
        }
    }

    /**
     * Built-in defaults that mix legacy and MiniMessage styling; initialize overwrites each one
     * with the configured message.
     */
    public static String ERR_NO_TEAM = "\u00a7cYou are not in a team.";
    public static String ERR_ALREADY_IN_TEAM = "\u00a7cYou are already in a team.";
    public static String ERR_NOT_LEADER = "<red>Only the team leader can do that.";
    public static String ERR_NO_PERMISSION = "\u00a7cYou do not have permission.";
    public static String ERR_PLAYER_NOT_FOUND = "<red>That player is not online.";
    public static String ERR_PLAYER_ONLY = "<red>This command can only be used by players.";

    // ===== CORE PARSER =====

    private static Component getPrefixComponent() {
        String prefix = configManager != null ? configManager.getPrefix() : DEFAULT_PREFIX;
        if (prefix == null || prefix.isBlank()) return Component.empty();
        return LEGACY.deserialize(prefix);
    }

    private static Component parse(String input) {
        if (input == null || input.isEmpty()) return Component.empty();
        // Legacy codes take priority: any section sign sends the whole string through the legacy
        // serializer, so in "§c<red>Hi" the "<red>" stays as literal text.
        if (input.indexOf('\u00A7') >= 0) {
            return LEGACY.deserialize(input);
        }
        // MiniMessage is used only when both angle brackets appear, so a string like "a < b" stays
        // plain text.
        if (input.indexOf('<') >= 0 && input.indexOf('>') >= 0) {
            return MM.deserialize(input);
        }
        return Component.text(input);
    }
}
