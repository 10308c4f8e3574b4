// Stand-in for Cumulus' FormResponse (part of the stand-in server in stubs/).
package org.geysermc.cumulus.response;

public interface FormResponse {
}
