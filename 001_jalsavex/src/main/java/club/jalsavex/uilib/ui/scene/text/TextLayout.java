/*
 * Holds the finished, immutable result of laying out styled text: overall pixel and advance sizes,
 * the texts it came from, diagnostics, and a list of lines that each carry positioned glyphs,
 * clusters and decorations. Every list passes through `immutable`, so a layout and its lines never
 * change after construction. The `with*` methods build recoloured or re-policied copies without
 * touching geometry, font or generation. The colour paths all end in one private `withColors`,
 * which rebuilds only the lines whose colours change, recomputes the colour-coalescing
 * diagnostics, and returns this same instance when nothing differs.
 */
package club.jalsavex.uilib.ui.scene.text;

import club.jalsavex.uilib.ui.scene.motion.SceneMotion;
import club.jalsavex.uilib.ui.scene.text.font.FontSource;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.GlyphRasterStyle;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.InkBounds;
import club.jalsavex.uilib.ui.scene.text.math.MathAxis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.IntUnaryOperator;

/**
 * Immutable text layout result.
 */
public final class TextLayout {
    /**
     * Integer extents; the private constructor rejects negative values, so both are always zero or
     * more.
     */
    public final int width;
    public final int height;
    /**
     * Fractional extents kept beside the integer ones; unlike `width` and `height`, they are not
     * range-checked.
     */
    public final float advanceWidth;
    public final float advanceHeight;
    public final TextStyle style;
    /**
     * Must be non-null; `originalText`, by contrast, is stored without a null check and is empty
     * in the shortest constructor.
     */
    public final String logicalText;
    public final String originalText;
    /**
     * Stamp shared with `mathAssembly`: when math facts are present, the constructor requires
     * their generation to equal this value.
     */
    public final long generation;
    /**
     * May be null; it is only stored and carried into every derived copy.
     */
    public final TextInput input;
    /**
     * Null unless the layout carries math assembly facts, which must match this layout's
     * generation and `style.logicalEm`.
     */
    public final MathAssemblyFacts mathAssembly;
    /**
     * Read-only copy made at construction, so later changes to the caller's list never reach the
     * layout.
     */
    private final List<Line> lines;
    private final List<Diagnostic> diagnostics;
    /**
     * Null in every public constructor; it can only be set through `withPolicy`.
     */
    private final TextPolicy policy;

    /**
     * Extra horizontal width for a glyph, together with the x position that width is tied to; both
     * must be finite, and the width must be strictly positive.
     */
    public static final class GlyphXExtension {
        public final float splitX;
        public final float extraWidth;
        public GlyphXExtension(float splitX, float extraWidth) {
            // Rejects NaN and infinities along with a zero or negative width, so a stored
            // extension always adds real width.
            if (!Float.isFinite(splitX) || !Float.isFinite(extraWidth)
                    || extraWidth <= 0f) {
                throw new IllegalArgumentException("无效字形局部延伸");
            }
            this.splitX = splitX;
            this.extraWidth = extraWidth;
        }
    }

    /**
     * One positioned glyph; the colour methods read `logicalStart` to look up its colour and
     * rebuild the glyph with a recoloured `resolvedStyle`.
     */
    public static final class Glyph {
        public final FontSource source;
        public final float size;
        public final float logicalEm;
        public final float rasterToLayout;
        public final GlyphRasterStyle rasterStyle;
        public final TextStyle resolvedStyle;
        /**
         * The shorter constructors set this to -1.
         */
        public final int clusterIndex;
        public final int glyphId;
        public final int logicalStart;
        public final int logicalEnd;
        public final int sourceStart;
        public final int sourceEnd;
        public final float x;
        public final float y;
        public final float xAdvance;
        public final float yAdvance;
        public final boolean color;
        public final boolean replacement;
        public final InkBounds inkBounds;
        public final InkBounds paintClip;
        public final GlyphXExtension xExtension;

        /**
         * Shortest form: ink bounds become `InkBounds.UNKNOWN`, and the rest is filled in by the
         * next constructor.
         */
        public Glyph(FontSource source, float size, int glyphId, int logicalStart, int logicalEnd,
                     int sourceStart, int sourceEnd, float x, float y, float xAdvance, float yAdvance, boolean color, boolean replacement) {
            this(source, size, glyphId, logicalStart, logicalEnd, sourceStart, sourceEnd, x, y,
                    xAdvance, yAdvance, color, replacement, InkBounds.UNKNOWN);
        }

        /**
         * Defaults the logical em to `size`, the raster-to-layout scale to 1, the raster style to
         * NORMAL, the resolved style to null and the cluster index to -1.
         */
        public Glyph(FontSource source, float size, int glyphId, int logicalStart, int logicalEnd,
                     int sourceStart, int sourceEnd, float x, float y, float xAdvance, float yAdvance,
                     boolean color, boolean replacement, InkBounds inkBounds) {
            this(source, size, glyphId, logicalStart, logicalEnd, sourceStart, sourceEnd, x, y,
                    xAdvance, yAdvance, color, replacement, inkBounds, size, 1f,
                    GlyphRasterStyle.NORMAL, null, -1);
        }

        /**
         * Adds the scale, raster style, resolved style and cluster index, and sets the paint clip
         * to `InkBounds.UNKNOWN`.
         */
        public Glyph(FontSource source, float size, int glyphId, int logicalStart, int logicalEnd,
                     int sourceStart, int sourceEnd, float x, float y, float xAdvance, float yAdvance,
                     boolean color, boolean replacement, InkBounds inkBounds, float logicalEm,
                     float rasterToLayout, GlyphRasterStyle rasterStyle,
                     TextStyle resolvedStyle, int clusterIndex) {
            this(source, size, glyphId, logicalStart, logicalEnd, sourceStart, sourceEnd, x, y,
                    xAdvance, yAdvance, color, replacement, inkBounds, logicalEm, rasterToLayout,
                    rasterStyle, resolvedStyle, clusterIndex, InkBounds.UNKNOWN);
        }

        /**
         * Adds the paint clip and leaves `xExtension` null, meaning the glyph has no extra width.
         */
        public Glyph(FontSource source, float size, int glyphId, int logicalStart, int logicalEnd,
                     int sourceStart, int sourceEnd, float x, float y, float xAdvance, float yAdvance,
                     boolean color, boolean replacement, InkBounds inkBounds, float logicalEm,
                     float rasterToLayout, GlyphRasterStyle rasterStyle,
                     TextStyle resolvedStyle, int clusterIndex, InkBounds paintClip) {
            this(source, size, glyphId, logicalStart, logicalEnd, sourceStart, sourceEnd, x, y,
                    xAdvance, yAdvance, color, replacement, inkBounds, logicalEm, rasterToLayout,
                    rasterStyle, resolvedStyle, clusterIndex, paintClip, null);
        }

        /**
         * Full constructor that all the others end in; `xExtension` and `resolvedStyle` may be
         * null, while the source, raster style, ink bounds and paint clip may not.
         */
        public Glyph(FontSource source, float size, int glyphId, int logicalStart, int logicalEnd,
                     int sourceStart, int sourceEnd, float x, float y, float xAdvance, float yAdvance,
                     boolean color, boolean replacement, InkBounds inkBounds, float logicalEm,
                     float rasterToLayout, GlyphRasterStyle rasterStyle,
                     TextStyle resolvedStyle, int clusterIndex, InkBounds paintClip,
                     GlyphXExtension xExtension) {
            this.xExtension = xExtension;
            this.paintClip = Objects.requireNonNull(paintClip, "paintClip");
            // The size, logical em and scale must each be finite and above zero; with the defaults
            // above, this means `size` alone must be positive and finite.
            if (!Float.isFinite(size) || size <= 0f || !Float.isFinite(logicalEm)
                    || logicalEm <= 0f || !Float.isFinite(rasterToLayout)
                    || rasterToLayout <= 0f) {
                throw new IllegalArgumentException("无效glyph采样尺度");
            }
            this.logicalEm = logicalEm;
            this.rasterToLayout = rasterToLayout;
            this.rasterStyle = Objects.requireNonNull(rasterStyle, "rasterStyle");
            // A null resolved style means the glyph uses the layout's root style; `withColors` and
            // `withOpacity` both fall back to `style` in that case.
            this.resolvedStyle = resolvedStyle;
            this.clusterIndex = clusterIndex;
            this.source = Objects.requireNonNull(source, "source");
            this.size = size;
            this.glyphId = glyphId;
            this.logicalStart = logicalStart;
            this.logicalEnd = logicalEnd;
            this.sourceStart = sourceStart;
            this.sourceEnd = sourceEnd;
            this.x = x;
            this.y = y;
            this.xAdvance = xAdvance;
            this.yAdvance = yAdvance;
            this.color = color;
            this.replacement = replacement;
            this.inkBounds = Objects.requireNonNull(inkBounds, "inkBounds");
        }
    }

    /**
     * Problem report tied to a range of source offsets; neither the range nor its order is
     * checked.
     */
    public static final class Diagnostic {
        public enum Kind {
            INVALID_INPUT,
            CONTROL_MARKER,
            MISSING_GLYPH,
            FONT_RESOURCE,
            STYLE_FALLBACK,
            STYLE_COALESCED,
            UNSUPPORTED
        }

        public final Kind kind;
        public final int sourceStart;
        public final int sourceEnd;
        public final String message;

        /**
         * The kind and message are required because `withColors` compares both when it filters and
         * deduplicates diagnostics.
         */
        public Diagnostic(Kind kind, int sourceStart, int sourceEnd, String message) {
            this.kind = Objects.requireNonNull(kind, "kind");
            this.sourceStart = sourceStart;
            this.sourceEnd = sourceEnd;
            this.message = Objects.requireNonNull(message, "message");
        }
    }

    /**
     * A group of glyphs (`glyphIndexStart` to `glyphIndexEnd`) that shares one style; `x` is
     * always the left edge, and `rtl` decides which edge counts as the start.
     */
    public static final class Cluster {
        public final int logicalStart;
        public final int logicalEnd;
        public final int sourceStart;
        public final int sourceEnd;
        public final int glyphIndexStart;
        public final int glyphIndexEnd;
        public final float x;
        public final float advance;
        public final TextStyle style;
        public final boolean rtl;
        /**
         * For x=10 and advance=6, left-to-right gives a leading edge of 10 and a trailing edge of
         * 16; right-to-left gives 16 and 10.
         */
        public float leadingX() {
            return x + (rtl ? advance : 0f);
        }
        public float trailingX() {
            return x + (rtl ? 0f : advance);
        }

        /**
         * Defaults to a left-to-right cluster.
         */
        public Cluster(int logicalStart, int logicalEnd, int sourceStart, int sourceEnd,
                       int glyphIndexStart, int glyphIndexEnd, float x, float advance, TextStyle style) {
            this(logicalStart, logicalEnd, sourceStart, sourceEnd, glyphIndexStart,
                    glyphIndexEnd, x, advance, style, false);
        }

        public Cluster(int logicalStart, int logicalEnd, int sourceStart, int sourceEnd,
                       int glyphIndexStart, int glyphIndexEnd, float x, float advance, TextStyle style,
                       boolean rtl) {
            this.rtl = rtl;
            this.logicalStart = logicalStart;
            this.logicalEnd = logicalEnd;
            this.sourceStart = sourceStart;
            this.sourceEnd = sourceEnd;
            this.glyphIndexStart = glyphIndexStart;
            this.glyphIndexEnd = glyphIndexEnd;
            this.x = x;
            this.advance = advance;
            this.style = Objects.requireNonNull(style, "style");
        }
    }

    /**
     * A coloured rectangle over a logical range; highlights keep their own colour, while underline
     * and strike colours follow the text colour at `logicalStart`.
     */
    public static final class Decoration {
        public enum Kind {
            HIGHLIGHT,
            UNDERLINE,
            STRIKE
        }

        public final Kind kind;
        public final float x;
        public final float y;
        public final float width;
        public final float height;
        public final int color;
        public final int logicalStart;
        public final int logicalEnd;
        public final int sourceStart;
        public final int sourceEnd;

        public Decoration(Kind kind, float x, float y, float width, float height, int color,
                          int logicalStart, int logicalEnd, int sourceStart, int sourceEnd) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.color = color;
            this.logicalStart = logicalStart;
            this.logicalEnd = logicalEnd;
            this.sourceStart = sourceStart;
            this.sourceEnd = sourceEnd;
        }
    }

    /**
     * One laid-out line; its glyph, cluster and decoration lists are read-only copies taken at
     * construction.
     */
    public static final class Line {
        public final String text;
        public final int x;
        public final int y;
        public final int logicalStart;
        public final int logicalEnd;
        public final int sourceStart;
        public final int sourceEnd;
        public final float advance;
        public final float baseline;
        public final float ascent;
        public final float descent;
        public final float lineHeight;
        private final List<Glyph> glyphs;
        private final List<Cluster> clusters;
        private final List<Decoration> decorations;
        public final boolean paragraphRtl;

        /**
         * Plain-text form: both ranges cover the whole string, the baseline equals `y`, all
         * metrics are zero, and the line has no glyphs.
         */
        public Line(String text, int x, int y) {
            this(text, x, y, 0, text.length(), 0, text.length(), 0f, y, 0f, 0f, 0f, Collections.<Glyph>emptyList());
        }

        /**
         * Leaves the clusters and decorations empty.
         */
        public Line(String text, int x, int y, int logicalStart, int logicalEnd, int sourceStart, int sourceEnd,
                    float advance, float baseline, float ascent, float descent, float lineHeight, List<Glyph> glyphs) {
            this(text, x, y, logicalStart, logicalEnd, sourceStart, sourceEnd, advance, baseline,
                    ascent, descent, lineHeight, glyphs, Collections.<Cluster>emptyList(), Collections.<Decoration>emptyList());
        }

        public Line(String text, int x, int y, int logicalStart, int logicalEnd, int sourceStart, int sourceEnd,
                    float advance, float baseline, float ascent, float descent, float lineHeight, List<Glyph> glyphs,
                    List<Cluster> clusters, List<Decoration> decorations) {
            this(text, x, y, logicalStart, logicalEnd, sourceStart, sourceEnd, advance, baseline,
                    ascent, descent, lineHeight, glyphs, clusters, decorations, false);
        }

        /**
         * Full constructor; copying through `TextLayout.immutable` means each list argument must
         * be non-null.
         */
        public Line(String text, int x, int y, int logicalStart, int logicalEnd, int sourceStart, int sourceEnd,
                    float advance, float baseline, float ascent, float descent, float lineHeight,
                    List<Glyph> glyphs, List<Cluster> clusters, List<Decoration> decorations,
                    boolean paragraphRtl) {
            this.paragraphRtl = paragraphRtl;
            this.clusters = TextLayout.immutable(clusters);
            this.decorations = TextLayout.immutable(decorations);
            this.text = Objects.requireNonNull(text, "text");
            this.x = x;
            this.y = y;
            this.logicalStart = logicalStart;
            this.logicalEnd = logicalEnd;
            this.sourceStart = sourceStart;
            this.sourceEnd = sourceEnd;
            this.advance = advance;
            this.baseline = baseline;
            this.ascent = ascent;
            this.descent = descent;
            this.lineHeight = lineHeight;
            this.glyphs = TextLayout.immutable(glyphs);
        }

        public List<Glyph> glyphs() {
            return glyphs;
        }

        public List<Cluster> clusters() {
            return clusters;
        }

        public List<Decoration> decorations() {
            return decorations;
        }
    }

    /**
     * Font facts for math assembly; `generation` and `logicalEm` must match the layout that
     * carries them.
     */
    public static final class MathAssemblyFacts {
        public final FontSource source;
        public final float logicalEm;
        public final float italicCorrection;
        public final long generation;
        public final MathAxis axis;

        public MathAssemblyFacts(FontSource source, float logicalEm, long generation,
                                 MathAxis axis, float italicCorrection) {
            this.source = Objects.requireNonNull(source, "source");
            this.axis = Objects.requireNonNull(axis, "axis");
            // The generation must be positive, so a layout built with generation 0 (the shortest
            // constructor's value) cannot carry these facts.
            if (!Float.isFinite(logicalEm) || logicalEm <= 0f || generation <= 0L
                    || !Float.isFinite(italicCorrection)) {
                throw new IllegalArgumentException("无效数学 assembly 事实");
            }
            this.logicalEm = logicalEm;
            this.generation = generation;
            this.italicCorrection = italicCorrection;
        }
    }

    /**
     * Uses the integer size as the advance size, empty texts, generation 0 and no diagnostics.
     */
    public TextLayout(int width, int height, TextStyle style, List<Line> lines) {
        this(width, height, width, height, style, lines, "", "", 0,
                Collections.<Diagnostic>emptyList());
    }

    public TextLayout(int width, int height, float advanceWidth, float advanceHeight, TextStyle style,
                      List<Line> lines, String logicalText, String originalText,
                      long generation, List<Diagnostic> diagnostics) {
        this(width, height, advanceWidth, advanceHeight, style, lines, logicalText,
                originalText, generation, diagnostics, null);
    }

    public TextLayout(int width, int height, float advanceWidth, float advanceHeight, TextStyle style,
                      List<Line> lines, String logicalText, String originalText,
                      long generation, List<Diagnostic> diagnostics, TextInput input) {
        this(width, height, advanceWidth, advanceHeight, style, lines, logicalText,
                originalText, generation, diagnostics, input, null);
    }

    public TextLayout(int width, int height, float advanceWidth, float advanceHeight, TextStyle style,
                      List<Line> lines, String logicalText, String originalText,
                      long generation, List<Diagnostic> diagnostics, TextInput input,
                      MathAssemblyFacts mathAssembly) {
        this(width, height, advanceWidth, advanceHeight, style, lines, logicalText,
                originalText, generation, diagnostics, input, mathAssembly, null);
    }

    /**
     * Only constructor that stores a policy; all public forms pass null, and `withPolicy` and
     * `withColors` pass the current one.
     */
    private TextLayout(int width, int height, float advanceWidth, float advanceHeight, TextStyle style,
                       List<Line> lines, String logicalText, String originalText,
                       long generation, List<Diagnostic> diagnostics, TextInput input,
                       MathAssemblyFacts mathAssembly, TextPolicy policy) {
        // The math check compares the float em with exact equality, so any rounding difference
        // between the facts and the style is rejected.
        this.policy = policy;
        this.input = input;
        // 数学 assembly 的代次和字号必须与本布局一致。
        if (mathAssembly != null && (mathAssembly.generation != generation
                || mathAssembly.logicalEm != style.logicalEm)) {
            throw new IllegalArgumentException("数学 assembly 与布局字体实例不一致");
        }
        this.mathAssembly = mathAssembly;
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("文本度量不能为负");
        }
        this.width = width;
        this.height = height;
        this.advanceWidth = advanceWidth;
        this.advanceHeight = advanceHeight;
        this.style = Objects.requireNonNull(style, "style");
        this.lines = immutable(lines);
        this.diagnostics = immutable(diagnostics);
        this.logicalText = Objects.requireNonNull(logicalText, "logicalText");
        this.originalText = originalText;
        this.generation = generation;
    }

    /**
     * Copies first, then wraps; a null list fails with a NullPointerException from the `ArrayList`
     * constructor.
     */
    private static <T> List<T> immutable(List<T> values) {
        return Collections.unmodifiableList(new ArrayList<T>(values));
    }

    public List<Line> lines() {
        return lines;
    }

    public TextPolicy policy() {
        return policy;
    }

    /**
     * Uses `Objects.equals`, so two null policies, or two equal ones, return this same instance.
     */
    public TextLayout withPolicy(TextPolicy policy) {
        if (Objects.equals(this.policy, policy)) {
            return this;
        }
        return new TextLayout(width, height, advanceWidth, advanceHeight, style, lines,
                logicalText, originalText, generation, diagnostics, input,
                mathAssembly, policy);
    }

    public List<Diagnostic> diagnostics() {
        return diagnostics;
    }

    /**
     * Only a change of paint colour is allowed; a style that alters positioning is rejected before
     * any copying.
     */
    public TextLayout withStyle(TextStyle newStyle) {
        Objects.requireNonNull(newStyle, "style");
        if (newStyle.equals(style)) {
            return this;
        }
        // 已定位计划只允许重新绑定绘制色，定位样式必须保持不变。
        if (!style.sameLayout(newStyle)) {
            throw new IllegalArgumentException("已定位计划只允许统一绘制色重绑定");
        }
        // Every span takes the new root colour, whatever colour it had before.
        return withColors(newStyle, ignored -> newStyle.color);
    }

    /**
     * Recolors source spans while keeping geometry, font and generation of the
     * laid-out plan unchanged.
     */
    public TextLayout withColors(int rootColor, IntUnaryOperator spanColor) {
        // Reuses the current style object when its colour already matches; the identity check at
        // the end of the private method can then return this.
        return withColors(style.color == rootColor ? style : style.withColor(rootColor), spanColor);
    }

    public TextLayout withColors(TextStyle newRootStyle, IntUnaryOperator spanColor) {
        // Highlights keep their own colours here; only `withOpacity` passes a highlight mapping
        // that changes them.
        return withColors(newRootStyle, spanColor, color -> color);
    }

    public TextLayout withOpacity(float opacity) {
        // opacity 只改变绘制颜色，不改变布局几何。
        if (opacity == 1f) {
            // Exact comparison: an opacity only close to 1 still produces a recoloured copy.
            return this;
        }
        // Maps each logical start to its current colour. Within a line, clusters are written after
        // glyphs, so a cluster's colour replaces a glyph's colour at the same start.
        NavigableMap<Integer, Integer> colors = new TreeMap<Integer, Integer>();
        for (Line line : lines) {
            for (Glyph glyph : line.glyphs()) {
                colors.put(glyph.logicalStart,
                        glyph.resolvedStyle == null ? style.color : glyph.resolvedStyle.color);
            }
            for (Cluster cluster : line.clusters()) {
                colors.put(cluster.logicalStart, cluster.style.color);
            }
        }
        // The root colour and every span colour pass through `SceneMotion.alpha` with the same
        // opacity.
        return withColors(style.withColor(SceneMotion.alpha(style.color, opacity)),
                offset -> {
                    // Takes the nearest start at or below the offset. With keys 0 and 4, offset 5
                    // uses the colour at 4, and an offset below 0 falls back to the root colour.
                    Map.Entry<Integer, Integer> entry = colors.floorEntry(offset);
                    return SceneMotion.alpha(entry == null ? style.color : entry.getValue(), opacity);
                },
                // 高亮背景使用自身颜色而不是 cluster 文字色，同样随透明度变化。
                color -> SceneMotion.alpha(color, opacity));
    }

    /**
     * Shared recolouring core. `spanColor` maps a logical offset to a colour for glyphs, clusters,
     * underlines and strikes, and `highlightColor` maps a highlight's current colour to its new
     * one.
     */
    private TextLayout withColors(TextStyle newRootStyle,
                                  IntUnaryOperator spanColor,
                                  IntUnaryOperator highlightColor) {
        Objects.requireNonNull(newRootStyle, "baseStyle");
        if (!style.sameLayout(newRootStyle)) {
            throw new IllegalArgumentException("颜色绑定不能改变定位样式");
        }
        Objects.requireNonNull(spanColor, "colorAt");
        // Marks the coalescing diagnostics this method creates, so it can find and replace them on
        // the next recolour.
        final String policyMessage = "安全簇内部颜色统一使用逻辑首样式";
        // Starts as the existing list. Earlier coalescing diagnostics are removed, and a copy is
        // made only if one exists, because the new colours may no longer split those clusters.
        List<Diagnostic> newDiagnostics = diagnostics;
        for (Diagnostic diagnostic : diagnostics) {
            if (diagnostic.kind == Diagnostic.Kind.STYLE_COALESCED && diagnostic.message.equals(policyMessage)) {
                newDiagnostics = new ArrayList<Diagnostic>();
                for (Diagnostic old : diagnostics) {
                    if (old.kind != Diagnostic.Kind.STYLE_COALESCED || !old.message.equals(policyMessage)) {
                        newDiagnostics.add(old);
                    }
                }
                break;
            }
        }
        // Copy-on-write: the line list, and each line's glyph, cluster and decoration lists, are
        // copied only when the first change in them is found.
        List<Line> newLines = null;
        for (int li = 0; li < lines.size(); li++) {
            Line line = lines.get(li);
            List<Glyph> glyphs = null;
            List<Cluster> clusters = null;
            List<Decoration> decorations = null;
            for (int gi = 0; gi < line.glyphs().size(); gi++) {
                Glyph g = line.glyphs().get(gi);
                // A glyph is recoloured by the colour at its logical start only.
                int color = spanColor.applyAsInt(g.logicalStart);
                // A glyph without its own style is compared with, and rebuilt from, the current
                // root style.
                TextStyle base = g.resolvedStyle == null ? style : g.resolvedStyle;
                if (base.color != color) {
                    if (glyphs == null) {
                        glyphs = new ArrayList<Glyph>(line.glyphs());
                    }
                    // Only `resolvedStyle` changes; position, advances, ink bounds, paint clip and
                    // extension are copied unchanged.
                    glyphs.set(gi, new Glyph(g.source, g.size, g.glyphId, g.logicalStart,
                            g.logicalEnd, g.sourceStart, g.sourceEnd, g.x, g.y,
                            g.xAdvance, g.yAdvance, g.color, g.replacement,
                            g.inkBounds, g.logicalEm, g.rasterToLayout,
                            g.rasterStyle, base.withColor(color), g.clusterIndex,
                            g.paintClip, g.xExtension));
                }
            }
            // A cluster takes the colour of its first logical offset, and its glyphs have already
            // been coloured one by one above.
            for (int ci = 0; ci < line.clusters().size(); ci++) {
                Cluster c = line.clusters().get(ci);
                int color = spanColor.applyAsInt(c.logicalStart);
                if (c.style.color != color) {
                    if (clusters == null) {
                        clusters = new ArrayList<Cluster>(line.clusters());
                    }
                    clusters.set(ci, new Cluster(c.logicalStart, c.logicalEnd,
                            c.sourceStart, c.sourceEnd, c.glyphIndexStart, c.glyphIndexEnd,
                            c.x, c.advance, c.style.withColor(color), c.rtl));
                }
                // Checks whether any other offset in the cluster would get a different colour. For
                // a cluster covering 3 to 6 with red at 3 and blue at 5, the whole cluster stays
                // red and a diagnostic is recorded.
                boolean coalesced = false;
                for (int index = c.logicalStart + 1; index < c.logicalEnd; index++) {
                    if (spanColor.applyAsInt(index) != color) {
                        coalesced = true;
                        break;
                    }
                }
                if (coalesced) {
                    boolean exists = false;
                    // The duplicate check matches any coalescing diagnostic with the same source
                    // range, whatever its message, so each range is reported at most once.
                    for (Diagnostic diagnostic : newDiagnostics) {
                        if (diagnostic.kind == Diagnostic.Kind.STYLE_COALESCED
                                && diagnostic.sourceStart == c.sourceStart
                                && diagnostic.sourceEnd == c.sourceEnd) {
                            exists = true;
                        }
                    }
                    if (!exists) {
                        // Copies before adding, because the list may still be the layout's own
                        // read-only list.
                        if (newDiagnostics == diagnostics) {
                            newDiagnostics = new ArrayList<Diagnostic>(diagnostics);
                        }
                        newDiagnostics.add(new Diagnostic(Diagnostic.Kind.STYLE_COALESCED,
                                c.sourceStart, c.sourceEnd, policyMessage));
                    }
                }
            }
            // Highlights map their own colour; underlines and strikes take the span colour at
            // their logical start.
            for (int di = 0; di < line.decorations().size(); di++) {
                Decoration decoration = line.decorations().get(di);
                int color = decoration.kind == Decoration.Kind.HIGHLIGHT
                        ? highlightColor.applyAsInt(decoration.color)
                        : spanColor.applyAsInt(decoration.logicalStart);
                if (decoration.color != color) {
                    if (decorations == null) {
                        decorations = new ArrayList<Decoration>(line.decorations());
                    }
                    decorations.set(di, new Decoration(decoration.kind, decoration.x,
                            decoration.y, decoration.width, decoration.height, color,
                            decoration.logicalStart, decoration.logicalEnd,
                            decoration.sourceStart, decoration.sourceEnd));
                }
            }
            // Lines with no colour change keep the original `Line` object.
            if (glyphs != null || clusters != null || decorations != null) {
                if (newLines == null) {
                    newLines = new ArrayList<Line>(lines);
                }
                newLines.set(li, new Line(line.text, line.x, line.y, line.logicalStart,
                        line.logicalEnd, line.sourceStart, line.sourceEnd, line.advance,
                        line.baseline, line.ascent, line.descent, line.lineHeight,
                        glyphs == null ? line.glyphs() : glyphs,
                        clusters == null ? line.clusters() : clusters,
                        decorations == null ? line.decorations() : decorations, line.paragraphRtl));
            }
        }
        // `Diagnostic` is compared field by field. A removed entry that is added again goes to the
        // end, so a change of order also counts as different.
        boolean sameDiagnostics = newDiagnostics.size() == diagnostics.size();
        for (int index = 0; sameDiagnostics && index < diagnostics.size(); index++) {
            Diagnostic oldDiagnostic = diagnostics.get(index);
            Diagnostic newDiagnostic = newDiagnostics.get(index);
            sameDiagnostics = oldDiagnostic.kind == newDiagnostic.kind
                    && oldDiagnostic.sourceStart == newDiagnostic.sourceStart
                    && oldDiagnostic.sourceEnd == newDiagnostic.sourceEnd
                    && oldDiagnostic.message.equals(newDiagnostic.message);
        }
        // Reference comparison on the style: a root style that is equal but a different object
        // still produces a new layout.
        if (newLines == null && style == newRootStyle && sameDiagnostics) {
            return this;
        }
        // Geometry, texts, generation, input, math facts and policy are carried over unchanged;
        // only the lines, root style and diagnostics may differ.
        return new TextLayout(width, height, advanceWidth, advanceHeight, newRootStyle,
                newLines == null ? lines : newLines, logicalText, originalText, generation,
                newDiagnostics, input, mathAssembly, policy);
    }
}
