package club.jalsavex.uilib.host.client.font.vanilla;

import club.jalsavex.uilib.host.text.MinecraftFormat;
import club.jalsavex.uilib.shadow.com.ibm.icu.lang.UCharacter;
import club.jalsavex.uilib.shadow.com.ibm.icu.text.Bidi;
import club.jalsavex.uilib.ui.scene.text.AttributedText;
import club.jalsavex.uilib.ui.scene.text.RasterSampling;
import club.jalsavex.uilib.ui.scene.text.StyleSpan;
import club.jalsavex.uilib.ui.scene.text.TextDecoration;
import club.jalsavex.uilib.ui.scene.text.TextEffects;
import club.jalsavex.uilib.ui.scene.text.TextInput;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.TextPolicy;
import club.jalsavex.uilib.ui.scene.text.TextStyle;
import club.jalsavex.uilib.ui.scene.text.font.FontTextService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

/** Public vanilla Minecraft text service facade over a supplied {@link FontTextService}, configured by {@link Settings};
 *  exposes FontRenderer-compatible semantics.
 */
public final class VanillaTextService {
    /**
     * Immutable font configuration that is part of every cache key; instances with equal fields
     * share cached parses, and with the same non-palette fields share geometry.
     */
    public static final class Settings {
        /**
         * The palette must hold exactly 32 colours: shadow() copies entries 16 to 31 over 0 to 15,
         * and canonicalColor only inspects 0 to 15. A null textMapping makes parse pass code
         * points through unchanged.
         */
        public final float logicalEm, lineHeight, baseline; public final boolean bidi, unicode; private final int[] palette; public final IntUnaryOperator textMapping;
        public Settings(float logicalEm, float lineHeight, float baseline, boolean bidi, boolean unicode, int[] palette){this(logicalEm,lineHeight,baseline,bidi,unicode,palette,null);} 
        public Settings(float logicalEm, float lineHeight, float baseline, boolean bidi, boolean unicode, int[] palette, IntUnaryOperator textMapping){
            // logicalEm must be finite and in (0, Short.MAX_VALUE], lineHeight finite and
            // positive, and baseline finite but free to be zero or negative. A null palette fails
            // on its length before this check. The clone keeps later edits to the caller's array
            // out of cached keys.
            if(!Float.isFinite(logicalEm)||logicalEm<=0||logicalEm>Short.MAX_VALUE||!Float.isFinite(lineHeight)||lineHeight<=0||!Float.isFinite(baseline)||palette.length!=32) throw new IllegalArgumentException("无效原版字体设置");
            this.logicalEm=logicalEm; this.lineHeight=lineHeight; this.baseline=baseline; this.bidi=bidi; this.unicode=unicode; this.palette=palette.clone(); this.textMapping=textMapping;
        }
        public int paletteColor(int i){return palette[i];}
        /**
         * The result keeps entries 16 to 31 and copies them into 0 to 15, so applying shadow()
         * twice gives the same palette as applying it once.
         */
        public Settings shadow(){int[] p=palette.clone(); System.arraycopy(palette,16,p,0,16); return new Settings(logicalEm,lineHeight,baseline,bidi,unicode,p,textMapping);}
        /**
         * textMapping is compared by reference, so two separately created but identical lambdas
         * make Settings unequal and miss every cache. hashCode uses identityHashCode to match.
         */
        @Override public boolean equals(Object o){if(!(o instanceof Settings))return false; Settings s=(Settings)o; return logicalEm==s.logicalEm&&lineHeight==s.lineHeight&&baseline==s.baseline&&bidi==s.bidi&&unicode==s.unicode&&textMapping==s.textMapping&&Arrays.equals(palette,s.palette);}
        @Override public int hashCode(){int h=1; h=31*h+Float.hashCode(logicalEm); h=31*h+Float.hashCode(lineHeight); h=31*h+Float.hashCode(baseline); h=31*h+Boolean.hashCode(bidi); h=31*h+Boolean.hashCode(unicode); h=31*h+System.identityHashCode(textMapping); h=31*h+Arrays.hashCode(palette); return h;}
    }
    /**
     * Raw strings longer than TEXT_LIMIT characters are computed but never cached. ENTRY_LIMIT
     * bounds each map, and also the combined size of samples and planSamples.
     */
    private static final int TEXT_LIMIT=8192, ENTRY_LIMIT=128;
    /**
     * The maps are built with access order, so a get moves an entry to the end and the first key
     * is the least recently used. parsed holds parse results, layouts holds aligned geometry,
     * painted holds colour-specific layouts, samples holds raster results keyed by string, and
     * planSamples holds raster results keyed by layout identity. current and generation record the
     * service the caches belong to.
     */
    private final Supplier<FontTextService> provider; private final LinkedHashMap<ParseKey,AttributedText> parsed=new LinkedHashMap<>(16,.75f,true); private final LinkedHashMap<LayoutKey,TextLayout> layouts=new LinkedHashMap<>(16,.75f,true); private final LinkedHashMap<SampleKey,TextLayout> samples=new LinkedHashMap<>(16,.75f,true); private final LinkedHashMap<SampleKey,TextLayout> painted=new LinkedHashMap<>(16,.75f,true); private final LinkedHashMap<IdentitySampleKey,SampleEntry> planSamples=new LinkedHashMap<>(16,.75f,true); private FontTextService current; private long generation;
    /**
     * The single-service form wraps the instance in a constant supplier. The supplier itself must
     * be non-null, and its result is null-checked on every use.
     */
    public VanillaTextService(FontTextService service){this(()->service);} public VanillaTextService(Supplier<FontTextService> provider){this.provider=Objects.requireNonNull(provider,"provider");}
    /**
     * The provider is queried on each call; a different instance (by identity) or a changed
     * generation discards every cached result before the new service is recorded.
     */
    private FontTextService service(){FontTextService s=Objects.requireNonNull(provider.get(),"font service"); long g=s.generation(); if(s!=current||g!=generation){clear(); current=s; generation=g;} return s;}
    public void clear(){parsed.clear(); layouts.clear(); samples.clear(); painted.clear(); planSamples.clear();}
    /**
     * The sample count adds both raster caches because they share one combined limit.
     */
    public int cachedLayoutCount(){return layouts.size();} public int cachedParseCount(){return parsed.size();} public int cachedSampleCount(){return samples.size()+planSamples.size();}
    /**
     * Removing the first key after each insert evicts least-recently-used entries until the map is
     * back to ENTRY_LIMIT.
     */
    private static <K,V> void put(LinkedHashMap<K,V> c,K k,V v){c.put(k,v); while(c.size()>ENTRY_LIMIT)c.remove(c.keySet().iterator().next());}
    private static TextEffects withoutObfuscation(TextEffects e){return new TextEffects(e.bold,e.italic,e.underline,e.strike,false,e.boldAdvance,e.italicShear);} 
    /**
     * Depends on current having been set by service(), since the base style takes its font
     * candidates from it. Format colours come from the Settings palette, and each code point goes
     * through textMapping when one is set. Effects created during parsing carry zero bold advance
     * and italic shear.
     */
    private AttributedText parse(String raw, Settings settings, int color){ ParseKey key=new ParseKey(raw,settings,color); AttributedText cached=parsed.get(key); if(cached!=null)return cached; TextDecoration decoration=TextDecoration.NONE.fromEm(settings.logicalEm,true,true); TextStyle base=new TextStyle("minecraft",settings.logicalEm,color,current.defaultCandidates(),TextEffects.NORMAL,decoration); AttributedText result=MinecraftFormat.parse(raw,base,new MinecraftFormat.Context(){public int codePoint(int cp){return settings.textMapping==null?cp:settings.textMapping.applyAsInt(cp);} public int paletteColor(int i){return settings.paletteColor(i);} public TextEffects effects(boolean b,boolean i,boolean u,boolean s,boolean k){return new TextEffects(b,i,u,s,k,0,0);} public TextDecoration decoration(){return decoration;}}); if(raw.length()<=TEXT_LIMIT)put(parsed,key,result); return result; }
    private static AttributedText measurable(AttributedText request){boolean obfuscated=request.baseStyle.effects.obfuscated||request.trailingStyle.effects.obfuscated; for(StyleSpan span:request.spans())obfuscated|=span.style.effects.obfuscated; if(!obfuscated)return request; List<StyleSpan> spans=new ArrayList<>(); for(StyleSpan s:request.spans())spans.add(new StyleSpan(s.logicalStart,s.logicalEnd,s.style.withEffects(withoutObfuscation(s.style.effects)))); return new AttributedText(request.input,request.originalText,request.baseStyle.withEffects(withoutObfuscation(request.baseStyle.effects)),spans,request.trailingStyle.withEffects(withoutObfuscation(request.trailingStyle.effects)),request.diagnostics());}
    /**
     * Bidi settings choose AUTO paragraph direction, otherwise LTR. Line height always comes from
     * Settings, while wrap, language, tab size and hard-break handling come from the caller.
     */
    private static TextPolicy policy(Settings settings, TextPolicy input){return new TextPolicy(settings.bidi?TextPolicy.Direction.AUTO:TextPolicy.Direction.LTR,input.wrap,input.language,input.tabSize,settings.lineHeight,input.hardBreak);}
    /**
     * Each line is shifted so its baseline lands at top + settings.baseline, with top advancing by
     * lineHeight per line. For example, with baseline 7 and lineHeight 9, a second line whose font
     * baseline is 10 gets delta 9 + 7 - 10 = 6 added to every glyph and decoration y. The layout
     * height is the ceiling of the summed line heights, and each line's y is the truncated top.
     */
    private static TextLayout align(TextLayout layout, Settings settings){List<TextLayout.Line> lines=new ArrayList<>(); float top=0; for(TextLayout.Line line:layout.lines()){float delta=top+settings.baseline-line.baseline; List<TextLayout.Glyph> glyphs=new ArrayList<>(); List<TextLayout.Decoration> decorations=new ArrayList<>(); for(TextLayout.Glyph g:line.glyphs())glyphs.add(new TextLayout.Glyph(g.source,g.size,g.glyphId,g.logicalStart,g.logicalEnd,g.sourceStart,g.sourceEnd,g.x,g.y+delta,g.xAdvance,g.yAdvance,g.color,g.replacement,g.inkBounds,g.logicalEm,g.rasterToLayout,g.rasterStyle,g.resolvedStyle,g.clusterIndex,g.paintClip,g.xExtension)); for(TextLayout.Decoration d:line.decorations())decorations.add(new TextLayout.Decoration(d.kind,d.x,d.y+delta,d.width,d.height,d.color,d.logicalStart,d.logicalEnd,d.sourceStart,d.sourceEnd)); lines.add(new TextLayout.Line(line.text,line.x,(int)top,line.logicalStart,line.logicalEnd,line.sourceStart,line.sourceEnd,line.advance,top+settings.baseline,line.ascent,line.descent,settings.lineHeight,glyphs,line.clusters(),decorations,line.paragraphRtl)); top+=settings.lineHeight;} return new TextLayout(layout.width,(int)Math.ceil(top),layout.advanceWidth,top,layout.style,lines,layout.logicalText,layout.originalText,layout.generation,layout.diagnostics(),layout.input).withPolicy(layout.policy());}
    /**
     * Keeps all geometry but replaces each glyph's and cluster's resolved style colour and effects
     * with the style at its logical start in the colour-specific parse. Decorations take that
     * colour too. The glyph colour field is carried over from the geometry unchanged.
     */
    private static TextLayout paint(TextLayout geometry, AttributedText request){List<TextLayout.Line> lines=new ArrayList<>(); for(TextLayout.Line line:geometry.lines()){List<TextLayout.Glyph> glyphs=new ArrayList<>(); List<TextLayout.Cluster> clusters=new ArrayList<>(); List<TextLayout.Decoration> decorations=new ArrayList<>(); for(TextLayout.Glyph g:line.glyphs()){TextStyle style=g.resolvedStyle.withColor(request.styleAt(g.logicalStart).color).withEffects(request.styleAt(g.logicalStart).effects); glyphs.add(new TextLayout.Glyph(g.source,g.size,g.glyphId,g.logicalStart,g.logicalEnd,g.sourceStart,g.sourceEnd,g.x,g.y,g.xAdvance,g.yAdvance,g.color,g.replacement,g.inkBounds,g.logicalEm,g.rasterToLayout,g.rasterStyle,style,g.clusterIndex,g.paintClip,g.xExtension));} for(TextLayout.Cluster c:line.clusters())clusters.add(new TextLayout.Cluster(c.logicalStart,c.logicalEnd,c.sourceStart,c.sourceEnd,c.glyphIndexStart,c.glyphIndexEnd,c.x,c.advance,c.style.withColor(request.styleAt(c.logicalStart).color).withEffects(request.styleAt(c.logicalStart).effects),c.rtl)); for(TextLayout.Decoration d:line.decorations())decorations.add(new TextLayout.Decoration(d.kind,d.x,d.y,d.width,d.height,request.styleAt(d.logicalStart).color,d.logicalStart,d.logicalEnd,d.sourceStart,d.sourceEnd)); lines.add(new TextLayout.Line(line.text,line.x,line.y,line.logicalStart,line.logicalEnd,line.sourceStart,line.sourceEnd,line.advance,line.baseline,line.ascent,line.descent,line.lineHeight,glyphs,clusters,decorations,line.paragraphRtl));} return new TextLayout(geometry.width,geometry.height,geometry.advanceWidth,geometry.advanceHeight,request.baseStyle,lines,geometry.logicalText,request.originalText,geometry.generation,geometry.diagnostics(),request.input).withPolicy(geometry.policy());}
    /**
     * Geometry is keyed without the palette or base colour and is built from a parse with
     * canonicalColor, so one layout serves all colours. The painted result is cached under a
     * LOGICAL sampling key with tick and salt zero. Because cached instances are returned as-is,
     * repeated calls yield the same object, which planSamples relies on.
     */
    public TextLayout layout(String raw, Settings settings, int baseColor, float width, TextPolicy inputPolicy){FontTextService font=service(); Objects.requireNonNull(raw,"raw"); Objects.requireNonNull(settings,"settings"); TextPolicy p=policy(settings,inputPolicy); LayoutKey key=new LayoutKey(raw,settings,width,p); TextLayout geometry=layouts.get(key); if(geometry==null){int canonical=canonicalColor(settings); geometry=align(font.layout(measurable(parse(raw,settings,canonical)),width,p),settings); if(raw.length()<=TEXT_LIMIT)put(layouts,key,geometry);} SampleKey paintKey=new SampleKey(key,baseColor,RasterSampling.LOGICAL,0,0); TextLayout result=painted.get(paintKey); if(result==null){result=paint(geometry,parse(raw,settings,baseColor)); if(raw.length()<=TEXT_LIMIT)put(painted,paintKey,result);} return result;}
    public TextLayout sample(String raw, Settings settings, int baseColor, float width, TextPolicy policy, RasterSampling sampling, long tick, long salt){service(); AttributedText request=parse(raw,settings,baseColor); boolean obfuscated=false; for(StyleSpan span:request.spans())obfuscated|=span.style.effects.obfuscated; SampleKey key=new SampleKey(new LayoutKey(raw,settings,width,policy(settings,policy)),baseColor,sampling,obfuscated?tick:0,obfuscated?salt:0); TextLayout result=samples.get(key); if(result!=null)return result; TextLayout logical=layout(raw,settings,baseColor,width,policy); result=sample(logical,sampling,tick,salt); if(raw.length()<=TEXT_LIMIT)put(samples,key,result); while(samples.size()+planSamples.size()>ENTRY_LIMIT&&!planSamples.isEmpty())planSamples.remove(planSamples.keySet().iterator().next()); return result;}
    static final class SampleEntry{final boolean obfuscated; final long tick; final long salt; final TextLayout result; SampleEntry(boolean obfuscated,long tick,long salt,TextLayout result){this.obfuscated=obfuscated;this.tick=tick;this.salt=salt;this.result=result;}}
    /**
     * Matches by layout object identity plus sampling density and revision. A layout rebuilt after
     * eviction from painted is a new object and misses.
     */
    private static final class IdentitySampleKey{final TextLayout logical; final float density; final long revision; IdentitySampleKey(TextLayout logical,RasterSampling s){this.logical=logical;this.density=s.pixelsPerLayoutUnit;this.revision=s.revision;} @Override public boolean equals(Object o){if(!(o instanceof IdentitySampleKey))return false;IdentitySampleKey k=(IdentitySampleKey)o;return logical==k.logical&&density==k.density&&revision==k.revision;} @Override public int hashCode(){int h=1;h=31*h+System.identityHashCode(logical);h=31*h+Float.hashCode(density);h=31*h+Long.hashCode(revision);return h;}}
    public TextLayout sample(TextLayout logical, RasterSampling sampling, long tick, long salt){FontTextService font=service(); IdentitySampleKey key=new IdentitySampleKey(logical,sampling); SampleEntry entry=planSamples.get(key); if(entry!=null&&(!entry.obfuscated||(entry.tick==tick&&entry.salt==salt)))return entry.result; boolean obfuscated=entry!=null&&entry.obfuscated; if(entry==null) for(TextLayout.Line line:logical.lines()){for(TextLayout.Cluster cluster:line.clusters())if(cluster.style.effects.obfuscated){obfuscated=true;break;} if(obfuscated)break;} TextLayout prepared=obfuscated?font.obfuscate(logical,tick,salt):logical; TextLayout result=font.sample(prepared,sampling); if(logical.logicalText.length()<=TEXT_LIMIT){planSamples.put(key,new SampleEntry(obfuscated,tick,salt,result)); while(planSamples.size()+samples.size()>ENTRY_LIMIT) if(samples.isEmpty())planSamples.remove(planSamples.keySet().iterator().next()); else samples.remove(samples.keySet().iterator().next());} return result;}
    /**
     * Returns the colour in effect after the last character, which is baseColor when no format
     * code changes it.
     */
    public int terminalColor(String raw, Settings settings, int baseColor){service(); return parse(raw,settings,baseColor).trailingStyle.color;}
    // Smallest RGB not used by the 16 foreground palette colours, so parsing with it stays distinguishable from format colours.
    private static int canonicalColor(Settings settings){for(int rgb=0;;rgb++){boolean found=false; for(int i=0;i<16;i++)found|=(settings.paletteColor(i)&0xFFFFFF)==rgb; if(!found)return 0xFF000000|rgb;}}
    /**
     * Width is the truncated advance of an unwrapped layout, and a null string measures 0.
     * charWidth returns -1 for the section sign and otherwise measures the one-character string.
     */
    public int width(String raw, Settings settings){return raw==null?0:(int)layout(raw,settings,0xFFFFFFFF,Float.MAX_VALUE,TextPolicy.NO_WRAP).advanceWidth;} public int charWidth(char c, Settings settings){return c=='§'?-1:width(String.valueOf(c),settings);}
    /**
     * a and b are logical indices into the parsed text. An empty range returns the whole raw
     * string when the parsed text is empty, keeping pure format codes, and otherwise returns "". A
     * range reaching the logical end keeps trailing source to raw.length(). A range starting after
     * 0 is prefixed with StyleSerializer's prefix for the style at a, because the codes before a
     * are cut off.
     */
    private String slice(String raw, AttributedText p, int a, int b, Settings settings){if(a==b)return p.input.text.isEmpty()?raw:""; int end=b==p.input.text.length()?raw.length():p.input.sourceLeft(b); if(a==0)return raw.substring(0,end); return StyleSerializer.prefix(p.styleAt(a),settings)+raw.substring(p.input.sourceRight(a),end);} 
    /**
     * Returns a logical cut index: the end of a fitting prefix, or for reverse the start of a
     * fitting suffix. Candidate points are 0, the text length and every cluster edge, and a first
     * guess sums cluster advances. For clusters of advance 6 at 0, 1 and 2 with maximum 13, the
     * forward sums are 6 and 12, then 18 stops the scan, giving 2. The first loop then steps back
     * while the real slice, including any style prefix, measures wider than maximum. The second
     * loop advances while the next point still fits. A maximum of zero or less returns the empty
     * cut.
     */
    private int boundary(String raw, int maximum, boolean reverse, Settings settings){ if(maximum<=0)return reverse?parse(raw,settings,canonicalColor(settings)).input.text.length():0; AttributedText request=parse(raw,settings,canonicalColor(settings)); TextLayout layout=layout(raw,settings,0xFFFFFFFF,Float.MAX_VALUE,TextPolicy.NO_WRAP); TreeSet<Integer> safe=new TreeSet<>(); safe.add(0); safe.add(request.input.text.length()); Map<Integer,Float> advances=new TreeMap<>(); for(TextLayout.Line line:layout.lines())for(TextLayout.Cluster c:line.clusters()){safe.add(c.logicalStart); safe.add(c.logicalEnd); advances.put(c.logicalStart,c.advance);} List<Integer> points=new ArrayList<>(safe); double used=0; int candidate=reverse?request.input.text.length():0; if(reverse){for(int i=points.size()-2;i>=0;i--){int p=points.get(i); used+=advances.containsKey(p)?advances.get(p):0; if(used>maximum)break; candidate=p;}} else for(int i=1;i<points.size();i++){int p=points.get(i-1); used+=advances.containsKey(p)?advances.get(p):0; if(used>maximum)break; candidate=points.get(i);} int index=Collections.binarySearch(points,candidate); while(candidate!=(reverse?request.input.text.length():0)&&width(slice(raw,request,reverse?candidate:0,reverse?request.input.text.length():candidate,settings),settings)>maximum){index+=reverse?1:-1; candidate=points.get(index);} while(reverse?index>0:index<points.size()-1){int next=points.get(index+(reverse?-1:1)); if(width(slice(raw,request,reverse?next:0,reverse?request.input.text.length():next,settings),settings)>maximum)break; index+=reverse?-1:1; candidate=next;} return candidate; }
    /**
     * Parses with the same canonical colour that boundary uses, so the cached parse is shared and
     * indices line up.
     */
    public String trim(String raw, int maximum, boolean reverse, Settings settings){Objects.requireNonNull(raw,"raw");service(); AttributedText request=parse(raw,settings,canonicalColor(settings)); int cut=boundary(raw,maximum,reverse,settings); if(reverse)return slice(raw,request,cut,request.input.text.length(),settings); return slice(raw,request,0,cut,settings);}
    /**
     * Converts the logical cut to a raw index; a cut at the logical end returns raw.length(), so
     * trailing format codes count as fitting.
     */
    public int sizeToWidth(String raw, int maximum, Settings settings){service(); int cut=boundary(raw,maximum,false,settings); AttributedText request=parse(raw,settings,canonicalColor(settings)); return cut==request.input.text.length()?raw.length():request.input.sourceLeft(cut);}
    /**
     * Wraps with NORMAL policy at max(0, maximum). Trailing spaces are stripped from each line
     * except one that reaches the end of the text. Empty trailing lines are dropped, leaving at
     * least one entry, and the result is unmodifiable.
     */
    public List<String> list(String raw, int maximum, Settings settings){service(); AttributedText request=parse(raw,settings,canonicalColor(settings)); TextLayout layout=layout(raw,settings,0xFFFFFFFF,Math.max(0,maximum),TextPolicy.NORMAL); List<String> result=new ArrayList<>(); for(TextLayout.Line line:layout.lines()){int end=line.logicalEnd; if(end<request.input.text.length())while(end>line.logicalStart&&request.input.text.charAt(end-1)==' ')end--; result.add(slice(raw,request,line.logicalStart,end,settings));} while(result.size()>1&&result.get(result.size()-1).isEmpty())result.remove(result.size()-1); return Collections.unmodifiableList(result);} 
    /**
     * splitHeight truncates lines times lineHeight; for example, 3 lines at 9 give 27.
     */
    public String wrap(String raw,int maximum,Settings settings){return String.join("\n",list(raw,maximum,settings));} public int splitHeight(String raw,int maximum,Settings settings){return (int)(list(raw,maximum,settings).size()*settings.lineHeight);} 
    // Paragraph level 126 lets Bidi pick the direction from the text, defaulting to LTR; bidi control characters are dropped from the output.
    public String bidiString(String raw, Settings settings){ if(!settings.bidi)return raw; service(); AttributedText request=parse(raw,settings,canonicalColor(settings)); TextLayout fact=layout(raw,settings,canonicalColor(settings),Float.MAX_VALUE,TextPolicy.NO_WRAP); StringBuilder result=new StringBuilder(); boolean formatted=false; for(TextInput.SourceSegment segment:request.input.sourceSegments())formatted|=segment.syntax; boolean first=true; for(TextLayout.Line line:fact.lines()){ if(!first)result.append('\n'); first=false; Bidi paragraph=new Bidi(); paragraph.setPara(request.input.text.substring(line.logicalStart,line.logicalEnd),(byte)126,null); TextStyle active=null; for(TextLayout.Cluster cluster:line.clusters()){ String text=request.input.text.substring(cluster.logicalStart,cluster.logicalEnd); if(formatted&&!cluster.style.equals(active)){result.append(StyleSerializer.prefix(request.styleAt(cluster.logicalStart),settings)); active=cluster.style;} boolean rtl=(paragraph.getLevelAt(cluster.logicalStart-line.logicalStart)&1)!=0; for(int i=0;i<text.length();){ int cp=text.codePointAt(i); i+=Character.charCount(cp); if(cp==0x61C||cp==0x200E||cp==0x200F||cp>=0x202A&&cp<=0x202E||cp>=0x2066&&cp<=0x2069)continue; result.appendCodePoint(rtl?UCharacter.getMirror(cp):cp); } } } return result.toString(); }
    /**
     * Uses full Settings equality, including the palette, because parse colours depend on it.
     */
    private static final class ParseKey{final String raw; final Settings settings; final int color; ParseKey(String r,Settings s,int c){raw=r;settings=s;color=c;} @Override public boolean equals(Object o){if(!(o instanceof ParseKey))return false;ParseKey k=(ParseKey)o;return raw.equals(k.raw)&&settings.equals(k.settings)&&color==k.color;} @Override public int hashCode(){int h=1;h=31*h+Objects.hashCode(raw);h=31*h+Objects.hashCode(settings);h=31*h+color;return h;}}
    /**
     * Compares every Settings field except the palette, so geometry is shared across palettes,
     * such as a Settings and its shadow(), and recoloured later by paint.
     */
    private static final class LayoutKey{final String raw; final Settings settings; final float width; final TextPolicy policy; LayoutKey(String r,Settings s,float w,TextPolicy p){raw=r;settings=s;width=w;policy=p;} @Override public boolean equals(Object o){if(!(o instanceof LayoutKey))return false;LayoutKey k=(LayoutKey)o;return raw.equals(k.raw)&&settings.logicalEm==k.settings.logicalEm&&settings.lineHeight==k.settings.lineHeight&&settings.baseline==k.settings.baseline&&settings.bidi==k.settings.bidi&&settings.unicode==k.settings.unicode&&settings.textMapping==k.settings.textMapping&&width==k.width&&policy.equals(k.policy);} @Override public int hashCode(){int h=1;h=31*h+Objects.hashCode(raw);h=31*h+Float.hashCode(settings.logicalEm);h=31*h+Float.hashCode(settings.lineHeight);h=31*h+Float.hashCode(settings.baseline);h=31*h+Boolean.hashCode(settings.bidi);h=31*h+Boolean.hashCode(settings.unicode);h=31*h+System.identityHashCode(settings.textMapping);h=31*h+Float.hashCode(width);h=31*h+Objects.hashCode(policy);return h;}}
    /**
     * Adds full Settings equality on top of the layout key, so painted and sampled results differ
     * by palette as well as by colour, density, revision, tick and salt.
     */
    private static final class SampleKey{final LayoutKey layout; final int color; final float density; final long revision; final long tick; final long salt; SampleKey(LayoutKey l,int c,RasterSampling s,long tick,long salt){layout=l;color=c;density=s.pixelsPerLayoutUnit;revision=s.revision;this.tick=tick;this.salt=salt;} @Override public boolean equals(Object o){if(!(o instanceof SampleKey))return false;SampleKey k=(SampleKey)o;return layout.equals(k.layout)&&layout.settings.equals(k.layout.settings)&&color==k.color&&density==k.density&&revision==k.revision&&tick==k.tick&&salt==k.salt;} @Override public int hashCode(){int h=1;h=31*h+Objects.hashCode(layout);h=31*h+Objects.hashCode(layout.settings);h=31*h+color;h=31*h+Float.hashCode(density);h=31*h+Long.hashCode(revision);h=31*h+Long.hashCode(tick);h=31*h+Long.hashCode(salt);return h;}}
}
