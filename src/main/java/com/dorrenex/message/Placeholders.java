package com.dorrenex.message;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Typed placeholder bag injected into a message template. Keys are recognised by
 * {@code <key>} substitution rather than by {@code %key%} regex matching, so a placeholder
 * named {@code task} can never accidentally substitute inside a key named {@code tasks}.
 *
 * <p>Each entry carries a {@link Entry#safe safety flag}:
 * <ul>
 *   <li><b>safe</b> (default) — the value is trusted and inserted verbatim into a template that is later run through {@code MiniMessage.deserialize}, so any tags it contains are parsed.</li>
 *   <li><b>unsafe</b> — the value is untrusted and gets escaped (<code>&lt;</code> → <code>\&lt;</code>) before insertion, so it can't smuggle in <code>&lt;click&gt;</code>, <code>&lt;gradient&gt;</code> or similar tags.</li>
 * </ul>
 */
public final class Placeholders {

    public static final class Entry {
        public final String value;
        public final boolean safe;
        /**
         * Package-private, so entries are created only through add() and addUnsafe(). Both fields
         * are final, so an Entry can be shared between bags.
         */
        Entry(String value, boolean safe) { this.value = value; this.safe = safe; }
    }

    /**
     * Insertion-ordered. Adding an existing name replaces its value and its safety flag.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public static Placeholders single(String name, String value) {
        return new Placeholders().add(name, value);
    }

    /** Single pair marked unsafe, so its value is escaped. */
    public static Placeholders singleUnsafe(String name, String value) {
        return new Placeholders().addUnsafe(name, value);
    }

    /** Adds a placeholder marked safe — the value is inserted verbatim. */
    public Placeholders add(String name, String value) {
        // Null becomes "", so an Entry never holds a null value.
        entries.put(name, new Entry(value == null ? "" : value, true));
        return this;
    }

    /** Adds a placeholder marked unsafe — the value is MiniMessage-escaped before substitution. */
    public Placeholders addUnsafe(String name, String value) {
        entries.put(name, new Entry(value == null ? "" : value, false));
        return this;
    }

    /**
     * The live map, not a copy; changes made through it affect this bag.
     */
    public Map<String, Entry> entries() { return entries; }

    /** Copy used when derived placeholder bags are needed. */
    public Placeholders copy() {
        Placeholders p = new Placeholders();
        // Shallow copy; Entry objects are shared, which is fine since they cannot change.
        p.entries.putAll(entries);
        return p;
    }
}
