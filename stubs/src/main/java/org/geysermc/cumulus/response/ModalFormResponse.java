// Stand-in for Cumulus' ModalFormResponse (part of the stand-in server in stubs/).
package org.geysermc.cumulus.response;

public interface ModalFormResponse extends FormResponse {
    boolean clickedFirst();
}
