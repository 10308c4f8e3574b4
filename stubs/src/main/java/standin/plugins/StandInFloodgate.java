// Stand-in for the Floodgate plug-in's API instance (part of the stand-in server in stubs/): which
// players are Bedrock (Floodgate) players, and the one open form of each, kept until answered.
package standin.plugins;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.Form;
import org.geysermc.floodgate.api.FloodgateApi;

import standin.StandInServer;

public final class StandInFloodgate implements FloodgateApi {
    private static StandInFloodgate current;

    private final StandInServer server;
    private final Set<UUID> bedrock = new HashSet<>();
    private final Map<UUID, StandInForm> open = new HashMap<>();

    private StandInFloodgate(StandInServer server) { this.server = server; }

    static void install(StandInServer server) { current = new StandInFloodgate(server); }

    /** The instance for the running server, or null when Floodgate is not switched on for it. */
    public static StandInFloodgate current() {
        return current != null && current.server == StandInServer.get() ? current : null;
    }

    private static StandInFloodgate require() {
        StandInFloodgate f = current();
        if (f == null) throw new IllegalStateException("the floodgate stand-in is not switched on");
        return f;
    }

    /** Marks a player as a Bedrock (Floodgate) player. */
    public static void markBedrock(UUID uuid) { require().bedrock.add(uuid); }

    /** The player's open form as plain lines, or a line saying there is none. */
    public static String describe(UUID uuid) {
        StandInForm form = require().open.get(uuid);
        return form == null ? "no open form" : String.join("\n", form.lines());
    }

    /** Answers the player's open form (see StandInForm); false when no form is open. */
    public static boolean answer(UUID uuid, String answer) {
        StandInForm form = require().open.remove(uuid);
        if (form == null) return false;
        form.answer(answer);
        return true;
    }

    @Override public boolean isFloodgatePlayer(UUID uuid) { return bedrock.contains(uuid); }

    /** Opens the form for an online Bedrock player (replacing an open one) and prints it for them. */
    @Override public boolean sendForm(UUID uuid, Form form) {
        Player player = server.getPlayer(uuid);
        if (player == null || !bedrock.contains(uuid)) return false;
        StandInForm f = (StandInForm) form;
        open.put(uuid, f);
        List<String> lines = f.lines();
        for (String line : lines) server.out("[" + player.getName() + "] (form) " + line);
        return true;
    }
}
