package com.dorrenex;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the stand-in server in a fresh folder and enables TeamX from its plugin.yml, as the console does; each test
 * drives it through commands and events.
 */
public abstract class ServerTest {

    @TempDir
    protected Path dir;
    protected StandInServer server;
    protected TeamX plugin;

    /** Stand-in plug-ins to switch on before the start (e.g. "LuckPerms"). */
    protected List<String> standIns() {
        return List.of();
    }

    @BeforeEach
    void startServer() {
        start();
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.shutdown();
        server = null;
    }

    protected void start() {
        server = StandInServer.start(dir);
        standIns().forEach(server::enableStandIn);
        server.loadPlugin(null);
        server.enablePlugins();
        server.tick(1);
        plugin = TeamX.get();
    }

    /** Stops the server and starts it again on the same folder. */
    protected void restart() {
        server.shutdown();
        start();
    }

    protected StandInPlayer join(String name) {
        return server.join(name, false);
    }

    /** Runs a command line (without the /) as the player and returns what the player was sent meanwhile. */
    protected List<String> run(StandInPlayer player, String line) {
        int before = player.received().size();
        server.dispatch(player, line);
        return List.copyOf(player.received().subList(before, player.received().size()));
    }

    protected static void assertSaid(List<String> lines, String part) {
        assertTrue(lines.stream().anyMatch(l -> l.contains(part)), () -> "expected \"" + part + "\" in " + lines);
    }
}
