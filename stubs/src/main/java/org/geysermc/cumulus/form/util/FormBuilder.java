// Stand-in for Cumulus' FormBuilder (part of the stand-in server in stubs/).
package org.geysermc.cumulus.form.util;

import java.util.function.Consumer;

import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.response.FormResponse;

public interface FormBuilder<B extends FormBuilder<B, F, R>, F extends Form, R extends FormResponse> {
    B title(String title);

    B validResultHandler(Consumer<R> handler);

    B closedOrInvalidResultHandler(Runnable handler);

    F build();
}
