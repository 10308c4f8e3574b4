// Stand-in for Cumulus' CustomForm (labels, inputs, dropdowns, toggles; part of the stand-in server in stubs/).
package org.geysermc.cumulus.form;

import java.util.List;

import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.response.CustomFormResponse;

public interface CustomForm extends Form {
    static Builder builder() {
        return new standin.plugins.StandInForm.CustomBuilder();
    }

    interface Builder extends FormBuilder<Builder, CustomForm, CustomFormResponse> {
        Builder label(String text);

        Builder input(String text, String placeholder);

        Builder input(String text, String placeholder, String defaultText);

        Builder dropdown(String text, List<String> options);

        Builder toggle(String text, boolean defaultValue);
    }
}
