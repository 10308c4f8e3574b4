// Stand-in for Cumulus' ModalForm (two buttons; part of the stand-in server in stubs/).
package org.geysermc.cumulus.form;

import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.response.ModalFormResponse;

public interface ModalForm extends Form {
    static Builder builder() {
        return new standin.plugins.StandInForm.ModalBuilder();
    }

    interface Builder extends FormBuilder<Builder, ModalForm, ModalFormResponse> {
        Builder content(String content);

        Builder button1(String text);

        Builder button2(String text);
    }
}
