package com.dorrenex.message;

import com.dorrenex.TeamX;
import com.dorrenex.config.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Loads {@code messages.yml} (per locale) and renders messages as Adventure {@link Component}s. */
public final class MessageManager {

    /**
     * Non-strict parsing, so unbalanced or unclosed tags in a template do not stop it from
     * rendering.
     */
    private static final MiniMessage MINI = MiniMessage.builder().strict(false).build();

    private final TeamX plugin;
    private final ConfigManager config;
    private final Map<String, String> messages = new HashMap<>();
    private String locale;

    public MessageManager(TeamX plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
    }

    /**
     * Load messages for the configured locale. Only the active {@code config.locale()} section
     * fills the {@link #messages} map; if it is missing, "en" is used instead. Leaf values from the
     * user's file are layered over the bundled defaults of the resolved locale, so a partially
     * translated file still renders fully. If no usable locale section exists, the map stays empty.
     */
    public void load() {
        // The locale is read again on every load, so a reload picks up a changed locale setting.
        this.locale = config.locale();
        File file = new File(plugin.getDataFolder(), "messages.yml");
        // On first run the bundled file is copied out; false means an existing user file is never
        // overwritten.
        if (!file.exists()) plugin.saveResource("messages.yml", false);
        YamlConfiguration user = YamlConfiguration.loadConfiguration(file);
        YamlConfiguration defaults = null;
        try (InputStream in = plugin.getResource("messages.yml");
             java.io.InputStreamReader reader = in == null ? null : new java.io.InputStreamReader(in, StandardCharsets.UTF_8)) {
            if (reader != null) {
                defaults = YamlConfiguration.loadConfiguration(reader);
                user.setDefaults(defaults);        // missing user keys fall back to bundled defaults
            }
        } catch (IOException ignored) { /* defaults are best-effort */ }

        // Cleared before any early return, so a file without a usable locale leaves the map empty
        // and every raw() call yields the missing-key marker.
        messages.clear();
        ConfigurationSection locales = user.getConfigurationSection("locales");
        if (locales == null) return;

        String resolved = locale;
        var lang = locales.getConfigurationSection(resolved);
        // Falls back to "en" only when the configured locale has no section; resolved is then also
        // used to pick the matching bundled defaults below.
        if (lang == null) { resolved = "en"; lang = locales.getConfigurationSection(resolved); }
        if (lang == null) return;

        var defaultLang = defaults != null ? defaults.getConfigurationSection("locales." + resolved) : null;
        // Walking the bundled section means only keys present in the defaults are loaded; keys
        // found only in the user's file are dropped. Without bundled defaults, the user section is
        // walked against itself.
        if (defaultLang != null) flatten("", lang, defaultLang, messages);
        else flatten("", lang, lang, messages);
    }

    /** Walks defaults, pulling each leaf path preferentially from the user section. */
    private void flatten(String prefix, ConfigurationSection userSection, ConfigurationSection defaultSection, Map<String, String> out) {
        // Recurses into sub-sections, so nested keys come out dot-joined, e.g. help -> title
        // becomes "help.title".
        for (String key : defaultSection.getKeys(false)) {
            String path = prefix.isEmpty() ? key : prefix + "." + key;
            Object defVal = defaultSection.get(key);
            if (defVal instanceof ConfigurationSection defSub) {
                ConfigurationSection userSub = userSection != null ? userSection.getConfigurationSection(key) : null;
                flatten(path, userSub, defSub, out);
            } else {
                // A null user section (a whole sub-tree missing from the user's file) falls back
                // to the default leaf.
                Object value = userSection != null ? userSection.get(key, defVal) : defVal;
                if (value != null) out.put(path, String.valueOf(value));
            }
        }
    }

    /** Returns the raw template for a key, or a visible marker if missing. */
    public String raw(String key) {
        String s = messages.get(key);
        // Never returns null; callers who need to know whether a key exists should use has().
        return s == null ? "<missing:" + key + ">" : s;
    }

    /** Returns true if the given message key exists (after locale resolution). */
    public boolean has(String key) {
        return messages.containsKey(key);
    }

    /** Renders a key into a component. */
    public Component render(String key, Placeholders placeholders) {
        return renderString(raw(key), placeholders);
    }

    /** Renders an arbitrary string using the same placeholder + colour pipeline. */
    public Component renderString(String template, Placeholders placeholders) {
        String resolved = applyPlaceholders(template, placeholders);
        // Legacy conversion runs after substitution, so colour codes inside placeholder values are
        // converted as well as those in the template.
        if (config.legacyColors()) resolved = LegacyConverter.convert(resolved);
        return MINI.deserialize(resolved);
    }

    /** Returns a filled string with legacy colors converted, without deserializing it. */
    public String fill(String template, Placeholders placeholders) {
        String resolved = applyPlaceholders(template, placeholders);
        if (config.legacyColors()) resolved = LegacyConverter.convert(resolved);
        return resolved;
    }


    /**
     * Substitutes placeholders while honouring their {@link Placeholders.Entry#safe safe} flag:
     * <ul>
     *   <li><b>safe</b> (default) — the value is trusted and inserted verbatim, so it may carry MiniMessage tags.</li>
     *   <li><b>unsafe</b> — the value is escaped so untrusted input can't inject <code>&lt;click&gt;</code>/<code>&lt;gradient&gt;</code> tags.</li>
     * </ul>
     *
     * Implemented as an inline {@code <name>} → value substitution. Exact matching (not regex), so
     * {@code <task>} cannot collide with {@code <tasks>}.
     */
    private String applyPlaceholders(String template, Placeholders ph) {
        // With no entries the template is returned untouched and tag-looking text is not scanned.
        if (ph == null || ph.entries().isEmpty()) return template;
        var entries = ph.entries();
        // The extra 32 chars is only a sizing hint; the builder grows as values are inserted.
        StringBuilder out = new StringBuilder(template.length() + 32);
        int len = template.length();
        int i = 0;
        while (i < len) {
            char c = template.charAt(i);
            if (c != '<') { out.append(c); i++; continue; }
            // Possible <name> or </name> tag start. Match conservatively.
            int j = i + 1;
            boolean closing = false;
            if (j < len && template.charAt(j) == '/') { closing = true; j++; }
            int nameStart = j;
            while (j < len && isWordChar(template.charAt(j))) j++;
            // Needs at least one word character followed directly by '>'; "<>" or "<a b>" fall
            // through and are copied literally.
            if (j > nameStart && j < len && template.charAt(j) == '>') {
                String name = template.substring(nameStart, j);
                if (closing) {
                    // </X_color> closes a placeholder that wraps the value in a color tag —
                    // pair with the <X_color> we already emitted on opening.
                    if (name.endsWith("_color") && entries.containsKey(name)) {
                        out.append("</color>");
                        i = j + 1;
                        continue;
                    }
                } else if (entries.containsKey(name)) {
                    Placeholders.Entry e = entries.get(name);
                    // The lookup is exact by name, e.g. with task=Build, "<task> of <tasks>"
                    // becomes "Build of <tasks>".
                    out.append(e.safe ? e.value : escape(e.value));
                    i = j + 1;
                    continue;
                }
            }
            // Not a recognised tag — emit the '<' literally and continue past it.
            out.append('<');
            i++;
        }
        return out.toString();
    }

    private static boolean isWordChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
    }

    /** Escapes characters that would let player-supplied text inject MiniMessage tags. */
    public static String escape(String input) {
        if (input == null) return "";
        // Backslashes are doubled first so the backslashes added for '<' are not doubled again,
        // e.g. a<b\c becomes a\<b\\c.
        return input.replace("\\", "\\\\").replace("<", "\\<");
    }

    /** Sends a rendered message to a command sender. */
    public void send(CommandSender sender, String key, Placeholders ph) {
        sender.sendMessage(render(key, withPrefix(ph)));
    }

    public void send(Audience audience, String key, Placeholders ph) {
        audience.sendMessage(render(key, withPrefix(ph)));
    }

    public void send(CommandSender sender, Component component) { sender.sendMessage(component); }

    public void sendRaw(CommandSender sender, String key, Placeholders ph) {
        // Unlike send(), no prefix is added, so a <prefix> tag stays literal unless the caller
        // supplied it.
        sender.sendMessage(render(key, ph));
    }

    private Placeholders withPrefix(Placeholders ph) {
        // Works on a copy so the caller's bag is not changed by adding the prefix.
        Placeholders copy = ph == null ? new Placeholders() : ph.copy();
        // Overrides any "prefix" entry the caller added, always as a safe, verbatim value.
        copy.add("prefix", config.prefix());
        return copy;
    }

    /** Shared MiniMessage instance for components created outside {@link #render}. */
    public MiniMessage mini() { return MINI; }
}
