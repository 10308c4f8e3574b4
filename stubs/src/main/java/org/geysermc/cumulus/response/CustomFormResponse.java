// Stand-in for Cumulus' CustomFormResponse (part of the stand-in server in stubs/). Values are read
// in component order: skip() passes one component; asInput/asDropdown/asToggle pass labels, which
// take no value.
package org.geysermc.cumulus.response;

public interface CustomFormResponse extends FormResponse {
    void skip();

    String asInput();

    int asDropdown();

    boolean asToggle();
}
