// Stand-in plug-ins (part of the stand-in server in stubs/): the set-up each one needs when
// StandInServer.enableStandIn(name) switches it on (its presence is registered by the server).
package standin.plugins;

import standin.StandInServer;

public final class StandIns {
    private StandIns() { }

    public static void install(StandInServer server, String name) {
        switch (name) {
            case "floodgate" -> StandInFloodgate.install(server);
            case "PlaceholderAPI" -> StandInPlaceholders.install(server);
            case "LuckPerms" -> StandInLuckPerms.install(server);
            default -> { } // TAB: presence only
        }
    }
}
