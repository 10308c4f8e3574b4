// Stand-in for the Paper API's Sound (part of the stand-in server in stubs/). As in Paper it is an
// interface with constants; valueOf resolves the names of the sounds this stand-in knows.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

public interface Sound extends Keyed {
    Sound BLOCK_NOTE_BLOCK_BASS = Known.of("BLOCK_NOTE_BLOCK_BASS", "block.note_block.bass");
    Sound ENTITY_EXPERIENCE_ORB_PICKUP = Known.of("ENTITY_EXPERIENCE_ORB_PICKUP", "entity.experience_orb.pickup");
    Sound ENTITY_PLAYER_LEVELUP = Known.of("ENTITY_PLAYER_LEVELUP", "entity.player.levelup");
    Sound ENTITY_VILLAGER_NO = Known.of("ENTITY_VILLAGER_NO", "entity.villager.no");
    Sound UI_BUTTON_CLICK = Known.of("UI_BUTTON_CLICK", "ui.button.click");
    Sound UI_TOAST_CHALLENGE_COMPLETE = Known.of("UI_TOAST_CHALLENGE_COMPLETE", "ui.toast.challenge_complete");

    String name();

    /** The constant named {@code name}; IllegalArgumentException when there is none. */
    static Sound valueOf(String name) {
        Sound s = Known.BY_NAME.get(name);
        if (s == null) throw new IllegalArgumentException("No sound constant " + name);
        return s;
    }

    final class Known implements Sound {
        private static final Map<String, Sound> BY_NAME = new LinkedHashMap<>();
        private final String name;
        private final NamespacedKey key;

        private Known(String name, String key) {
            this.name = name;
            this.key = NamespacedKey.minecraft(key);
        }

        private static Sound of(String name, String key) {
            Sound s = new Known(name, key);
            BY_NAME.put(name, s);
            return s;
        }

        @Override public String name() { return name; }
        @Override public NamespacedKey getKey() { return key; }
        @Override public String toString() { return name; }
    }
}
