// Stand-in for Cumulus' form implementations (what SimpleForm/ModalForm/CustomForm.builder() build;
// part of the stand-in server in stubs/). A form describes itself as plain lines and turns a typed
// answer into its response, or into the closed-or-invalid handler.
package standin.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.ModalForm;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.response.CustomFormResponse;
import org.geysermc.cumulus.response.FormResponse;
import org.geysermc.cumulus.response.ModalFormResponse;
import org.geysermc.cumulus.response.SimpleFormResponse;

public abstract class StandInForm implements Form {
    String title = "";
    String content = "";
    final List<String> buttons = new ArrayList<>();
    Consumer<Object> valid = r -> { };
    Runnable closedOrInvalid = () -> { };

    @Override public String title() { return title; }

    /** Plain lines: kind and title, content, numbered buttons or components, how to answer. */
    public abstract List<String> lines();

    /** The response for an answer, or null when the answer is invalid. */
    abstract FormResponse response(String answer);

    /** Answers the form: "close" or an invalid answer runs the closed-or-invalid handler. */
    public void answer(String answer) {
        // Responses come from typed text, where "close" plays the part of the player closing the
        // form, while real Cumulus forms get their response from the Bedrock client.
        FormResponse r = answer.trim().equalsIgnoreCase("close") ? null : response(answer);
        if (r == null) closedOrInvalid.run(); else valid.accept(r);
    }

    List<String> head(String kind) {
        List<String> l = new ArrayList<>();
        l.add(kind + " form \"" + title + "\"");
        if (!content.isEmpty()) l.addAll(List.of(content.split("\n")));
        return l;
    }

    static Integer number(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    static final class Simple extends StandInForm implements SimpleForm {
        @Override public List<String> lines() {
            List<String> l = head("simple");
            for (int i = 0; i < buttons.size(); i++) l.add(i + ": " + buttons.get(i));
            l.add("(answer: a button number, or close)");
            return l;
        }

        @Override FormResponse response(String answer) {
            Integer i = number(answer);
            if (i == null || i < 0 || i >= buttons.size()) return null;
            return (SimpleFormResponse) () -> i;
        }
    }

    static final class Modal extends StandInForm implements ModalForm {
        Modal() { buttons.add(""); buttons.add(""); }

        @Override public List<String> lines() {
            List<String> l = head("modal");
            l.add("1: " + buttons.get(0));
            l.add("2: " + buttons.get(1));
            l.add("(answer: 1 or 2, or close)");
            return l;
        }

        @Override FormResponse response(String answer) {
            Integer i = number(answer);
            if (i == null || (i != 1 && i != 2)) return null;
            return (ModalFormResponse) () -> i == 1;
        }
    }

    /** One component of a custom form; options only for dropdowns. */
    record Part(String type, String text, String placeholder, String def, List<String> options) { }

    static final class Custom extends StandInForm implements CustomForm {
        final List<Part> parts = new ArrayList<>();

        @Override public List<String> lines() {
            List<String> l = head("custom");
            int n = 0;
            for (Part p : parts) {
                switch (p.type()) {
                    case "label" -> l.add("label: " + p.text());
                    case "input" -> l.add(++n + ": input \"" + p.text() + "\" (placeholder \"" + p.placeholder() + "\""
                            + (p.def() == null ? "" : ", default \"" + p.def() + "\"") + ")");
                    case "dropdown" -> {
                        StringBuilder o = new StringBuilder();
                        for (int i = 0; i < p.options().size(); i++) o.append(i == 0 ? "" : ", ").append(i).append('=').append(p.options().get(i));
                        l.add(++n + ": dropdown \"" + p.text() + "\" (" + o + ")");
                    }
                    default -> l.add(++n + ": toggle \"" + p.text() + "\" (default " + p.def() + ")");
                }
            }
            l.add("(answer: " + n + " value(s) separated by |, or close)");
            return l;
        }

        @Override FormResponse response(String answer) {
            String[] given = answer.split("\\|", -1);
            List<Object> values = new ArrayList<>();
            int g = 0;
            for (Part p : parts) {
                if (p.type().equals("label")) { values.add(null); continue; }
                if (g >= given.length) return null;
                String v = given[g++];
                switch (p.type()) {
                    case "input" -> values.add(v);
                    case "dropdown" -> {
                        Integer i = number(v);
                        if (i == null || i < 0 || i >= p.options().size()) return null;
                        values.add(i);
                    }
                    default -> {
                        if (!v.trim().equals("true") && !v.trim().equals("false")) return null;
                        values.add(Boolean.parseBoolean(v.trim()));
                    }
                }
            }
            if (g != given.length) return null;
            return new Response(values);
        }

        final class Response implements CustomFormResponse {
            final List<Object> values;
            int index = -1;

            Response(List<Object> values) { this.values = values; }

            @Override public void skip() { index++; }

            Object next(String type) {
                while (++index < parts.size()) {
                    if (parts.get(index).type().equals("label")) continue;
                    if (!parts.get(index).type().equals(type))
                        throw new IllegalStateException("component " + index + " is a " + parts.get(index).type() + ", not a " + type);
                    return values.get(index);
                }
                throw new IllegalStateException("no more components in the form");
            }

            @Override public String asInput() { return (String) next("input"); }
            @Override public int asDropdown() { return (Integer) next("dropdown"); }
            @Override public boolean asToggle() { return (Boolean) next("toggle"); }
        }
    }

    abstract static class Builder<B extends FormBuilder<B, F, R>, F extends Form, R extends FormResponse>
            implements FormBuilder<B, F, R> {
        final StandInForm form;

        Builder(StandInForm form) { this.form = form; }

        @SuppressWarnings("unchecked") B self() { return (B) this; }

        @Override public B title(String title) { form.title = title; return self(); }

        @SuppressWarnings("unchecked")
        @Override public B validResultHandler(Consumer<R> handler) { form.valid = (Consumer<Object>) (Consumer<?>) handler; return self(); }

        @Override public B closedOrInvalidResultHandler(Runnable handler) { form.closedOrInvalid = handler; return self(); }

        @SuppressWarnings("unchecked")
        @Override public F build() { return (F) form; }

        public B content(String content) { form.content = content; return self(); }
    }

    public static final class SimpleBuilder extends Builder<SimpleForm.Builder, SimpleForm, SimpleFormResponse>
            implements SimpleForm.Builder {
        public SimpleBuilder() { super(new Simple()); }

        @Override public SimpleForm.Builder button(String text) { form.buttons.add(text); return this; }
    }

    public static final class ModalBuilder extends Builder<ModalForm.Builder, ModalForm, ModalFormResponse>
            implements ModalForm.Builder {
        public ModalBuilder() { super(new Modal()); }

        @Override public ModalForm.Builder button1(String text) { form.buttons.set(0, text); return this; }
        @Override public ModalForm.Builder button2(String text) { form.buttons.set(1, text); return this; }
    }

    public static final class CustomBuilder extends Builder<CustomForm.Builder, CustomForm, CustomFormResponse>
            implements CustomForm.Builder {
        public CustomBuilder() { super(new Custom()); }

        private CustomForm.Builder add(Part p) { ((Custom) form).parts.add(p); return this; }

        @Override public CustomForm.Builder label(String text) { return add(new Part("label", text, null, null, null)); }
        @Override public CustomForm.Builder input(String text, String placeholder) { return add(new Part("input", text, placeholder, null, null)); }
        @Override public CustomForm.Builder input(String text, String placeholder, String def) { return add(new Part("input", text, placeholder, def, null)); }
        @Override public CustomForm.Builder dropdown(String text, List<String> options) { return add(new Part("dropdown", text, null, null, List.copyOf(options))); }
        @Override public CustomForm.Builder toggle(String text, boolean def) { return add(new Part("toggle", text, null, String.valueOf(def), null)); }
    }
}
