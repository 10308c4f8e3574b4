// Stand-in for the PlaceholderAPI plug-in's expansion registry (part of the stand-in server in stubs/).
package standin.plugins;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

import standin.StandInServer;

public final class StandInPlaceholders {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([A-Za-z0-9-]+)_([^%]*)%");
    private static StandInServer server;
    private static final Map<String, PlaceholderExpansion> expansions = new HashMap<>();

    private StandInPlaceholders() { }

    static void install(StandInServer s) {
        server = s;
        expansions.clear();
    }

    private static boolean on() { return server != null && server == StandInServer.get(); }

    public static boolean register(PlaceholderExpansion expansion) {
        // Registers without calling the expansion's canRegister(), which PlaceholderAPI checks
        // before it registers an expansion.
        return on() && expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public static String resolve(OfflinePlayer player, String text) {
        if (!on()) throw new IllegalStateException("the PlaceholderAPI stand-in is not switched on");
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = expansions.get(m.group(1).toLowerCase(Locale.ROOT));
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(out).toString();
    }
}
