/*
 * Turns tagged markup into decoded logical text, style-override spans, link spans, inline formula
 * and image objects, and a normalized canonical markup string, in one left-to-right pass. A cursor
 * feeds tag(), which reads a TagToken and dispatches to a handler; paired tags push a Scope that
 * saves the prior style and link, and closing tags pop it. append() records the source range
 * behind every logical UTF-16 unit, while gap() records markup that yields no logical text. Any
 * error throws SyntaxFailure, which parse() turns into a diagnostic over unstyled text.
 */
package club.jalsavex.uilib.ui.scene.text;

import club.jalsavex.uilib.ui.scene.image.ImageOptions;
import club.jalsavex.uilib.ui.scene.text.math.MathContent;
import club.jalsavex.uilib.ui.scene.text.math.MathStyle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Parser for the supported rich-text tag subset; unknown tags are reported as unsupported. */
final class RichTagsParser {
    /**
     * Result pair: paragraph content built from styled text, links and inline objects, plus the
     * canonical markup; the three-argument form carries no inline objects and is what the failure
     * path uses.
     */
    static final class Parsed {
        final ParagraphContent content;
        final String canonical;
        Parsed(StyledText text, List<TextContent.LinkSpan> links, String canonical) {
            this(text, links, canonical, Collections.<InlineContent>emptyList());
        }
        Parsed(StyledText text, List<TextContent.LinkSpan> links, String canonical, List<InlineContent> inline) {
            content = new ParagraphContent(text, links, inline); this.canonical = canonical;
        }
    }
    /**
     * Only these three named entities are decoded; anything else after '&' is a syntax error, and
     * escape() produces exactly these forms.
     */
    private static final String[][] ENTITIES = new String[][]{{"&lt;","<"},{"&gt;",">"},{"&amp;","&"}};
    /**
     * logical collects the decoded text, and starts/ends hold, per logical UTF-16 unit, the start
     * and end offset in original.text it came from; canonical collects the normalized markup.
     */
    private final TextInput original; private final String raw; private final StringBuilder logical = new StringBuilder();
    private final StringBuilder canonical = new StringBuilder(); private final List<Integer> starts=new ArrayList<>();
    /**
     * gaps holds zero-width logical segments standing for tag markup that adds no logical text.
     */
    private final List<Integer> ends=new ArrayList<>(); private final List<TextInput.SourceSegment> gaps=new ArrayList<>();
    private final List<TextStyleOverrideSpan> spans=new ArrayList<>(); private final List<TextContent.LinkSpan> links=new ArrayList<>();
    private final List<InlineContent> inline=new ArrayList<>();
    /**
     * scopes is used as a stack via push/peek/pop, so its first element is the innermost open tag;
     * style and link are what the next appended text receives, and position is the cursor into
     * original.text.
     */
    private final Deque<Scope> scopes=new ArrayDeque<>(); private TextStyleOverride style; private TextContent.Link link; private int position;
    private RichTagsParser(TextInput input,String raw){original=input;this.raw=raw;style=TextStyleOverride.INHERIT;}
    /**
     * On any SyntaxFailure the whole markup is dropped: its offsets are mapped through the input
     * into one diagnostic, the text gets a single INHERIT span (none when empty, so StyledText's
     * full-coverage check still passes), no links, and canonical is the escaped raw input, so tags
     * reappear as literal text, e.g. "<b>x" becomes "&lt;b&gt;x".
     */
    static Parsed parse(TextInput input,String raw){RichTagsParser p=new RichTagsParser(input,raw);try{return p.run();}catch(SyntaxFailure ex){TextLayout.Diagnostic d=new TextLayout.Diagnostic(ex.kind,input.sourceRight(ex.start),input.sourceLeft(ex.end),ex.getMessage());List<TextStyleOverrideSpan> fallback=input.text.isEmpty()?Collections.<TextStyleOverrideSpan>emptyList():Collections.singletonList(new TextStyleOverrideSpan(0,input.text.length(),TextStyleOverride.INHERIT));return new Parsed(new StyledText(input,raw,fallback,TextStyleOverride.INHERIT,Collections.singletonList(d)),Collections.<TextContent.LinkSpan>emptyList(),escape(input.text));}}
    /**
     * Walks by code point so surrogate pairs are copied whole; an entity like "&amp;" becomes one
     * logical "&" mapped to its five source chars and is escaped again in canonical.
     */
    private Parsed run(){while(position<original.text.length()){int c=original.text.codePointAt(position); if(c=='<'){tag();} else if(c=='&'){int s=position;String r=entity();append(r,s,position);canonical.append(escape(r));} else{int s=position;position+=Character.charCount(c);String v=original.text.substring(s,position);append(v,s,position);canonical.append(escape(v));}}
        // peekLast is the bottom of the stack, so with "<b><i>x" the error names the outer b and
        // covers its open tag.
        if(!scopes.isEmpty()){Scope s=scopes.peekLast();fail(s.start,s.end,"标签未闭合："+s.tag);}
        // The boxed lists are unpacked into parallel arrays for TextInput.fromMapped; the trailing
        // style passed is the current style, which every closing tag restores from its scope.
        int[] a=new int[starts.size()],b=new int[ends.size()];for(int i=0;i<a.length;i++){a[i]=starts.get(i);b[i]=ends.get(i);}TextInput input=TextInput.fromMapped(original,logical.toString(),a,b,gaps);return new Parsed(new StyledText(input,raw,spans,style,Collections.<TextLayout.Diagnostic>emptyList()),links,canonical.toString(),inline);}
    /**
     * Each UTF-16 unit of value is mapped to the same source range, so both halves of a surrogate
     * pair share one range. A span whose style equals the previous one extends it: in "a<b></b>c"
     * the style restored for c equals that of a, giving one span [0,2). Link spans merge only for
     * the very same Link object at adjacent ranges, so two separate a tags with equal href stay
     * apart.
     */
    private void append(String value,int source,int sourceEnd){int start=logical.length();logical.append(value);for(int i=0;i<value.length();i++){starts.add(source);ends.add(sourceEnd);}int end=logical.length();if(!spans.isEmpty()&&spans.get(spans.size()-1).style.equals(style)){TextStyleOverrideSpan last=spans.remove(spans.size()-1);spans.add(new TextStyleOverrideSpan(last.start,end,style));}else spans.add(new TextStyleOverrideSpan(start,end,style));if(link!=null){if(!links.isEmpty()&&links.get(links.size()-1).link==link&&links.get(links.size()-1).end==start){TextContent.LinkSpan last=links.remove(links.size()-1);links.add(new TextContent.LinkSpan(last.start,end,link));}else links.add(new TextContent.LinkSpan(start,end,link));}}
    /**
     * Matches at the cursor by prefix; on failure the diagnostic covers just the '&' character.
     */
    private String entity(){int start=position;for(String[] e:ENTITIES)if(original.text.startsWith(e[0],position)){position+=e[0].length();return e[1];}fail(start,codePointEnd(start),"未知或无效实体，仅支持 lt/gt/amp");return null;}
    /**
     * One tag as read: its source range from '<' to past '>', its name, attributes in declaration
     * order, and whether it began with '/' or ended with '/>'.
     */
    private static final class TagToken { final int start,end; final String name; final Map<String,String> attributes; final boolean closing,selfClosing;
        TagToken(int start,int end,String name,Map<String,String> attributes,boolean closing,boolean selfClosing){this.start=start;this.end=end;this.name=name;this.attributes=attributes;this.closing=closing;this.selfClosing=selfClosing;}}
    /**
     * The supported check runs before any handler, so an unknown name, even in a closing tag,
     * reports UNSUPPORTED rather than INVALID_INPUT. Closing tags are tested before br, latex and
     * img, so "</br>" goes to acceptClosing and fails there.
     */
    private void tag(){TagToken token=readTag();if(!supported(token.name))unsupported(token.start,token.end,"本阶段不支持标签："+token.name);if(token.closing)acceptClosing(token);else if(token.name.equals("br"))acceptBreak(token);else if(token.name.equals("latex"))acceptFormula(token);else if(token.name.equals("img"))acceptImage(token);else openScope(token);}
    /**
     * Names and keys allow only a-z and '-', so "<B>" fails with an empty name. Each attribute
     * must follow whitespace and closing tags take none, so "<color value="a"value="b">" and "</b
     * x>" fail. Values are double-quoted, may contain entities, must spell '<' and '>' as
     * entities, and a repeated key fails. A '/' must be directly followed by '>'.
     */
    private TagToken readTag(){int start=position++;boolean closing=take('/');String name=name();if(name.isEmpty())fail(start,codePointEnd(position),"缺少小写标签名");Map<String,String>attributes=new LinkedHashMap<>();boolean selfClosing=false;while(true){boolean spaced=whitespace();if(take('>'))break;if(take('/')){if(!take('>'))fail(start,codePointEnd(position),"自闭合标签缺少 >");selfClosing=true;break;}if(closing||!spaced)fail(start,codePointEnd(position),"无效标签或属性分隔");int n=position;String key=name();if(key.isEmpty())fail(n,codePointEnd(position),"属性必须具名且小写");whitespace();if(!take('='))fail(n,codePointEnd(position),"属性缺少 =");whitespace();if(!take('"'))fail(n,codePointEnd(position),"属性值必须用双引号");StringBuilder v=new StringBuilder();while(position<original.text.length()&&original.text.charAt(position)!='"'){if(original.text.charAt(position)=='&'){v.append(entity());}else{int cp=original.text.codePointAt(position);if(cp=='<'||cp=='>')fail(position,codePointEnd(position),"属性尖括号须使用实体");v.appendCodePoint(cp);position+=Character.charCount(cp);}}if(!take('"'))fail(n,position,"属性双引号未闭合");if(attributes.put(key,v.toString())!=null)fail(n,position,"属性重复："+key);}return new TagToken(start,position,name,attributes,closing,selfClosing);}
    /**
     * A closing tag must exactly name the innermost open scope; popping restores the style and
     * link saved when it opened, and gap() records the tag's source with no logical text.
     */
    private void acceptClosing(TagToken token){int start=token.start;String name=token.name;Map<String,String>attributes=token.attributes;boolean selfClosing=token.selfClosing;if(selfClosing||!attributes.isEmpty()||scopes.isEmpty()||!scopes.peek().tag.equals(name))fail(start,token.end,"闭合标签错配："+name);Scope scope=scopes.pop();style=scope.style;link=scope.link;gap(start,token.end);canonical.append("</").append(name).append('>');}
    /**
     * br must be self-closing with no attributes and becomes a single "\n" logical character
     * mapped to the tag's source.
     */
    private void acceptBreak(TagToken token){int start=token.start;Map<String,String>attributes=token.attributes;boolean selfClosing=token.selfClosing;if(!selfClosing||!attributes.isEmpty())fail(start,token.end,"换行必须为 <br/>");append("\n",start,token.end);canonical.append("<br/>");}
    // Inline objects occupy one U+FFFC placeholder character in the logical text.
    private void acceptFormula(TagToken token){int start=token.start;Map<String,String>attributes=token.attributes;boolean selfClosing=token.selfClosing;if(selfClosing||attributes.size()>1||(!attributes.isEmpty()&&!attributes.containsKey("math-style")))fail(start,token.end,"latex仅接受math-style及成对闭合");String raw=attributes.getOrDefault("math-style","text");MathStyle matchedStyle;switch(raw){case "display":matchedStyle=MathStyle.DISPLAY;break;case "text":matchedStyle=MathStyle.TEXT;break;case "script":matchedStyle=MathStyle.SCRIPT;break;case "scriptscript":matchedStyle=MathStyle.SCRIPT_SCRIPT;break;default:fail(start,token.end,"未知数学样式："+raw);return;}int inner=token.end;int close=original.text.indexOf("</latex>",inner);if(close<0)fail(start,token.end,"latex缺少闭合标签");String tex=original.text.substring(inner,close);position=close+8;inline.add(new InlineContent(logical.length(),original.sourceRight(start),original.sourceLeft(position),MathContent.parse(tex),matchedStyle));append("\uFFFC",start,position);canonical.append(original.text,start,position);}
    /**
     * img must be self-closing with a non-empty src and only src, alt, width, height and fit; fit
     * defaults to contain and "original" maps to NATIVE, alt defaults to empty, and absent sizes
     * stay null. Like latex, it becomes one placeholder character and its source is copied
     * verbatim into canonical.
     */
    private void acceptImage(TagToken token){int start=token.start;Map<String,String>attributes=token.attributes;boolean selfClosing=token.selfClosing;if(!selfClosing||!attributes.containsKey("src")||attributes.get("src").isEmpty())fail(start,token.end,"img须自闭合且声明src");for(String key:attributes.keySet())if(!(key.equals("src")||key.equals("alt")||key.equals("width")||key.equals("height")||key.equals("fit")))fail(start,token.end,"未知图像属性："+key);Integer width=imageSize(attributes.get("width"),start,token.end),height=imageSize(attributes.get("height"),start,token.end);ImageOptions.Fit matchedFit;switch(attributes.getOrDefault("fit","contain")){case "contain":matchedFit=ImageOptions.Fit.CONTAIN;break;case "cover":matchedFit=ImageOptions.Fit.COVER;break;case "stretch":matchedFit=ImageOptions.Fit.STRETCH;break;case "original":matchedFit=ImageOptions.Fit.NATIVE;break;default:fail(start,token.end,"未知图像适配");return;}inline.add(new InlineContent(logical.length(),original.sourceRight(start),original.sourceLeft(token.end),attributes.get("src"),attributes.getOrDefault("alt",""),width,height,matchedFit));append("\uFFFC",start,token.end);canonical.append(original.text,start,token.end);}
    /**
     * Attribute rules: color, size and spacing need exactly value, a needs exactly href, mark
     * allows only an optional color, and all other tags take none. The builder starts from the
     * current style, so nested tags accumulate, e.g. "<b><i>" gives bold italic. parseFloat errors
     * are NumberFormatException, a subclass of the caught IllegalArgumentException. Canonical
     * rebuilds the tag with single spaces and re-escaped values in declaration order, so '<color
     * value = "#fff000">' becomes '<color value="#fff000">'.
     */
    private void openScope(TagToken token){int start=token.start;String name=token.name;Map<String,String>attributes=token.attributes;boolean selfClosing=token.selfClosing;if(selfClosing)fail(start,token.end,"成对标签不能自闭合："+name);String attr=null;if(name.equals("color")||name.equals("size")||name.equals("spacing"))attr="value";else if(name.equals("a"))attr="href";if(name.equals("mark")){if(attributes.size()>1||(!attributes.isEmpty()&&!attributes.containsKey("color")))fail(start,token.end,"mark仅支持可选color属性");}else if(attr==null?!attributes.isEmpty():(attributes.size()!=1||!attributes.containsKey(attr)))fail(start,token.end,"无效或缺失属性："+name);TextStyleOverride.Builder builder=style.toBuilder();if(name.equals("b"))builder.weight(700);if(name.equals("i"))builder.posture(FontStyle.Posture.ITALIC);if(name.equals("u"))builder.underline(true).decorationFromEm(true);if(name.equals("s"))builder.strike(true).decorationFromEm(true);if(name.equals("sup"))builder.superscript();if(name.equals("sub"))builder.subscript();if(name.equals("spacing")){try{builder.letterSpacing(Float.parseFloat(attributes.get("value")));}catch(IllegalArgumentException ex){fail(start,token.end,"无效 logical px 字距");}}if(name.equals("mark"))if(attributes.containsKey("color"))builder.highlight(color(attributes.get("color"),start,token.end));else builder.highlight();if(name.equals("color"))builder.argb(color(attributes.get("value"),start,token.end));if(name.equals("size")){try{builder.em(Float.parseFloat(attributes.get("value")));}catch(IllegalArgumentException ex){fail(start,token.end,"无效 logical px 字号");}}scopes.push(new Scope(name,style,link,start,token.end));style=builder.build();if(name.equals("a"))link=new TextContent.Link(attributes.get("href"));gap(start,token.end);canonical.append('<').append(name);for(Map.Entry<String,String>entry:attributes.entrySet())canonical.append(' ').append(entry.getKey()).append("=\"").append(escape(entry.getValue())).append('"');canonical.append('>');}
    /**
     * Six hex digits get an opaque alpha, so "#336699" yields 0xff336699; eight digits are used as
     * given, "#80ff0000" yielding 0x80ff0000. Parsing as long keeps values with the top bit set
     * from overflowing before the cast.
     */
    private int color(String value,int start,int end){if(!value.matches("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?"))fail(start,end,"颜色必须为 #RRGGBB 或 #AARRGGBB");long rgb=Long.parseLong(value.substring(1),16);return(int)(value.length()==7?rgb|0xff000000L:rgb);}
    /**
     * A missing attribute returns null; otherwise the value must be finite, non-negative and at
     * most Integer.MAX_VALUE, and is rounded up, "12.2" giving 13. Range failures throw
     * NumberFormatException so they share the diagnostic path with unparsable text.
     */
    private Integer imageSize(String value,int start,int end){if(value==null)return null;try{double size=Double.parseDouble(value);if(!Double.isFinite(size)||size<0||size>Integer.MAX_VALUE)throw new NumberFormatException();return(int)Math.ceil(size);}catch(NumberFormatException ex){fail(start,end,"无效图像logical px尺寸");return null;}}
    private boolean supported(String n){return n.equals("b")||n.equals("i")||n.equals("u")||n.equals("s")||n.equals("mark")||n.equals("sup")||n.equals("sub")||n.equals("spacing")||n.equals("color")||n.equals("size")||n.equals("br")||n.equals("a")||n.equals("latex")||n.equals("img");}
    /**
     * The segment is empty on the logical side, starting and ending at the current logical length,
     * and covers the tag's source range.
     */
    private void gap(int start,int end){gaps.add(new TextInput.SourceSegment(logical.length(),logical.length(),start,end,true));}
    /**
     * Consumes a run of a-z and '-' and may return an empty string; uppercase letters or digits
     * end the name.
     */
    private String name(){int start=position;while(position<original.text.length()&&((original.text.charAt(position)>='a'&&original.text.charAt(position)<='z')||original.text.charAt(position)=='-'))position++;return original.text.substring(start,position);}
    /**
     * Returns whether anything was skipped, which readTag uses to demand whitespace before each
     * attribute.
     */
    private boolean whitespace(){int start=position;while(position<original.text.length()&&" \t\r\n".indexOf(original.text.charAt(position))>=0)position++;return position!=start;}
    private boolean take(char c){if(position<original.text.length()&&original.text.charAt(position)==c){position++;return true;}return false;}
    /**
     * At or past the end of the text it returns the text length, giving an empty range at the end
     * instead of reading out of bounds.
     */
    private int codePointEnd(int offset){return offset>=original.text.length()?original.text.length():offset+Character.charCount(original.text.codePointAt(offset));}
    /**
     * Both helpers abort the whole parse by throwing; parse() maps the offsets and kind into the
     * one reported diagnostic.
     */
    private void fail(int start,int end,String message){throw new SyntaxFailure(start,end,message,TextLayout.Diagnostic.Kind.INVALID_INPUT);}
    private void unsupported(int start,int end,String message){throw new SyntaxFailure(start,end,message,TextLayout.Diagnostic.Kind.UNSUPPORTED);}
    /**
     * '&' is replaced first so the ampersands introduced for '<' and '>' are not escaped again;
     * "a<b" gives "a&lt;b".
     */
    static String escape(String in){return in.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");}
    /**
     * Records the tag name, the style and link in effect before the tag opened, and the open tag's
     * source range for unclosed-tag diagnostics.
     */
    private static final class Scope{final String tag;final TextStyleOverride style;final TextContent.Link link;final int start,end;Scope(String t,TextStyleOverride s,TextContent.Link l,int a,int b){tag=t;style=s;link=l;start=a;end=b;}}
    /**
     * Unchecked carrier of offsets into the parsed text plus the diagnostic kind.
     */
    private static final class SyntaxFailure extends RuntimeException{final int start,end;final TextLayout.Diagnostic.Kind kind;SyntaxFailure(int start,int end,String message,TextLayout.Diagnostic.Kind kind){super(message);this.start=start;this.end=end;this.kind=kind;}}
}
