// Stand-in for Cumulus' SimpleFormResponse (part of the stand-in server in stubs/).
package org.geysermc.cumulus.response;

public interface SimpleFormResponse extends FormResponse {
    /** Index of the clicked button, from 0. */
    int clickedButtonId();
}
