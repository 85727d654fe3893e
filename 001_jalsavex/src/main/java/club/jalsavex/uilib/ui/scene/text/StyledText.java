/*
 * Immutable pairing of a TextInput with style-override spans that tile its text exactly, a
 * trailing override and diagnostics; resolve() turns the overrides into full styles against a base
 * style to produce AttributedText.
 */
package club.jalsavex.uilib.ui.scene.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Style-override layer over a text input mapping; spans must cover the text without splitting surrogate pairs. */
public final class StyledText {
    public final TextInput input; public final String originalText; private final List<TextStyleOverrideSpan> spans;
    private final TextStyleOverride trailing; private final List<TextLayout.Diagnostic> diagnostics;
    public StyledText(TextInput input,String originalText,List<TextStyleOverrideSpan> spans,TextStyleOverride trailing,List<TextLayout.Diagnostic> diagnostics){
        this.input=Objects.requireNonNull(input,"input"); this.originalText=originalText; this.trailing=Objects.requireNonNull(trailing,"trailing");
        // Spans must be ordered and contiguous from 0: [0,2),[2,5) pass, while a span starting at
        // 3 after one ending at 2 fails, as does any end falling just before a low surrogate.
        List<TextStyleOverrideSpan> copy=new ArrayList<>(spans); int at=0; for(TextStyleOverrideSpan span:copy){if(span.start!=at||span.end>input.text.length()||(span.end<input.text.length()&&Character.isLowSurrogate(input.text.charAt(span.end))))throw new IllegalArgumentException("属性意图必须完整覆盖且不切代理对"); at=span.end;}
        if(at!=input.text.length())throw new IllegalArgumentException("属性意图未覆盖文本"); this.spans=Collections.unmodifiableList(copy); this.diagnostics=Collections.unmodifiableList(new ArrayList<>(diagnostics));
    }
    public List<TextStyleOverrideSpan> spans(){return spans;} public List<TextLayout.Diagnostic> diagnostics(){return diagnostics;}
    /**
     * Each override and the trailing one resolve against the same base; the input and diagnostics
     * pass through unchanged.
     */
    public AttributedText resolve(TextStyle base){List<StyleSpan>resolved=new ArrayList<>();for(TextStyleOverrideSpan span:spans)resolved.add(new StyleSpan(span.start,span.end,span.style.resolve(base)));return new AttributedText(input,originalText,base,resolved,trailing.resolve(base),diagnostics);}
}
