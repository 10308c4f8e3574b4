package com.dorrenex;

import com.dorrenex.models.Team;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.inventory.ItemStack;

import standin.StandInInventory;
import standin.StandInPlayer;

/** Helpers for driving the "managers" generation's menus (team-setup slots from gui.yml). */
abstract class ManagersTest extends ServerTest {

    static final int CREATE = 10, ACCEPT = 11, INVITE = 12, MEMBERS = 13, ALLIES = 14, SETTINGS = 15, INFO = 16,
            TEAM_CHAT = 21, LEAVE = 23, CONFIRM = 11, CANCEL = 15;

    /** Runs the action, then two ticks so scheduled replies arrive; returns what the player got meanwhile. */
    List<String> got(StandInPlayer p, Runnable action) {
        int before = p.received().size();
        action.run();
        server.tick(2);
        return List.copyOf(p.received().subList(before, p.received().size()));
    }

    List<String> click(StandInPlayer p, int slot) {
        return got(p, () -> p.click(slot));
    }

    List<String> say(StandInPlayer p, String text) {
        return got(p, () -> p.chat(text));
    }

    List<String> cmd(StandInPlayer p, String line) {
        return got(p, () -> server.dispatch(p, line));
    }

    /** What the console got while the command ran. */
    List<String> console(String line) {
        int before = server.output().size();
        server.dispatch(server.console(), line);
        return List.copyOf(server.output().subList(before, server.output().size()));
    }

    /** A new player who founds a team through the menu's chat prompt. */
    StandInPlayer leader(String name, String teamName) {
        StandInPlayer p = join(name);
        cmd(p, "gui");
        click(p, CREATE);
        say(p, teamName);
        return p;
    }

    /** The leader invites the target from the invite menu. */
    void invite(StandInPlayer leader, StandInPlayer target) {
        cmd(leader, "gui");
        click(leader, INVITE);
        click(leader, slotNamed(leader, target.getName()));
    }

    /** The leader invites the target, who confirms from the menu. */
    void recruit(StandInPlayer leader, StandInPlayer target) {
        invite(leader, target);
        cmd(target, "gui");
        click(target, ACCEPT);
        click(target, CONFIRM);
    }

    /** A new player in world_nether who founds a team there. */
    StandInPlayer netherLeader(String name, String teamName) {
        StandInPlayer p = join(name);
        p.moveTo(server.getWorld("world_nether").getSpawnLocation());
        cmd(p, "gui");
        click(p, CREATE);
        say(p, teamName);
        return p;
    }

    Team team(StandInPlayer p) {
        return plugin.getTeamManager().getTeamByPlayer(p);
    }

    String title(StandInPlayer p) {
        return plain(((StandInInventory) p.getOpenInventory().getTopInventory()).title());
    }

    /** Name and lore of an open menu slot as plain text. */
    String item(StandInPlayer p, int slot) {
        ItemStack it = p.getOpenInventory().getTopInventory().getItem(slot);
        if (it == null) return "";
        List<String> parts = new ArrayList<>(List.of(plain(it.getItemMeta().displayName())));
        if (it.getItemMeta().hasLore()) it.getItemMeta().lore().forEach(c -> parts.add(plain(c)));
        return String.join(" | ", parts) + " (" + it.getType() + ")";
    }

    int slotNamed(StandInPlayer p, String name) {
        for (int i = 0; i < p.getOpenInventory().getTopInventory().getSize(); i++) {
            if (item(p, i).startsWith(name + " |") || item(p, i).startsWith(name + " (")) return i;
        }
        throw new AssertionError("no slot named " + name + " in " + title(p));
    }

    /** Switches config.yml to per-world realm mode and restarts. */
    void perWorld() throws Exception {
        Path config = dir.resolve("plugins/TeamX/config.yml");
        Files.writeString(config, Files.readString(config).replace("realm-mode: global", "realm-mode: per-world"));
        restart();
    }

    static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }
}
