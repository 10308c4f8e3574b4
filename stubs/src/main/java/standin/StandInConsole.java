// Stand-in for the server console behind the Bukkit API's ConsoleCommandSender (part of the stand-in server in
// stubs/): op, every permission; what it is sent is printed as "[CONSOLE] <plain text>".
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.ConsoleCommandSender;

public final class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    @Override public String getName() { return "CONSOLE"; }

    @Override public boolean isOp() { return true; }

    @Override public void setOp(boolean value) { /* the console stays op */ }

    @Override public boolean hasPermission(String name) { return true; }

    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    public void sendMessage(Component message) {
        server.out("[CONSOLE] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
