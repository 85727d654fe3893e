/*
 * Parses Markdown by wrapping a string in a TextInput when needed and handing it to a new
 * MarkdownAdapter on each call.
 */
package club.jalsavex.uilib.ui.scene.text;

import club.jalsavex.uilib.ui.scene.text.markdown.MarkdownAdapter;

import java.util.Objects;

/** Entry point for parsing Markdown into a DocumentContent. */
public final class MarkdownDocument {
    private MarkdownDocument() {}
    public static DocumentContent parse(String source) {
        return parse(TextInput.string(source));
    }
    public static DocumentContent parse(TextInput input) {
        return new MarkdownAdapter(Objects.requireNonNull(input, "input")).parse(); }
}
