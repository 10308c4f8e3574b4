// Stand-in for Cumulus' Form (Bedrock forms sent through Floodgate; part of the stand-in server in stubs/).
package org.geysermc.cumulus.form;

public interface Form {
    String title();
}
