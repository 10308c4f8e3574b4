// Stand-in for Floodgate's API (Bedrock players and forms; part of the stand-in server in stubs/).
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.geysermc.cumulus.form.Form;

public interface FloodgateApi {
    /** The switched-on Floodgate stand-in, or null when Floodgate is not switched on. */
    static FloodgateApi getInstance() {
        return standin.plugins.StandInFloodgate.current();
    }

    boolean isFloodgatePlayer(UUID uuid);

    boolean sendForm(UUID uuid, Form form);
}
