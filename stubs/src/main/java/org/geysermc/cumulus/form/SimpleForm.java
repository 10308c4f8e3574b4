// Stand-in for Cumulus' SimpleForm (a list of buttons; part of the stand-in server in stubs/).
package org.geysermc.cumulus.form;

import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.response.SimpleFormResponse;

public interface SimpleForm extends Form {
    static Builder builder() {
        return new standin.plugins.StandInForm.SimpleBuilder();
    }

    interface Builder extends FormBuilder<Builder, SimpleForm, SimpleFormResponse> {
        Builder content(String content);

        Builder button(String text);
    }
}
