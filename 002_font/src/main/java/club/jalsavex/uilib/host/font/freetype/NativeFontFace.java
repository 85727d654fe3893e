/*
 * Wraps one in-memory font through FreeType and HarfBuzz. The constructor copies the font bytes
 * into native memory, opens a FreeType face on them, applies any variable-font axis values and
 * picks a size. It then derives the metrics and a pixel scale factor and creates a HarfBuzz font
 * over the face. Shaping, glyph bounds, rasterization and OpenType MATH queries all read that face
 * and font, turning 1/64-pixel results into pixels by multiplying by pixelScale / 64. Each query
 * checks, directly or through checkGlyph or checkMath, that the service and face are still open;
 * close releases the HarfBuzz font, the face and the bytes in that order.
 */
package club.jalsavex.uilib.host.font.freetype;

import club.jalsavex.uilib.ui.scene.text.font.nativefont.FontFace;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.FontMetrics;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.GlyphBitmap;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.GlyphRasterStyle;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.InkBounds;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.MathData;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.ShapeContext;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.ShapeDirection;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.ShapeRun;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.ShapedGlyph;
import club.jalsavex.uilib.ui.scene.text.math.MathAxis;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.lwjgl.CLongBuffer;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.freetype.FT_Bitmap_Size;
import org.lwjgl.util.freetype.FT_Face;
import org.lwjgl.util.freetype.FT_GlyphSlot;
import org.lwjgl.util.freetype.FT_Glyph_Metrics;
import org.lwjgl.util.freetype.FT_LayerIterator;
import org.lwjgl.util.freetype.FT_MM_Var;
import org.lwjgl.util.freetype.FT_Outline;
import org.lwjgl.util.freetype.FT_Size_Metrics;
import org.lwjgl.util.freetype.FT_Var_Axis;
import org.lwjgl.util.freetype.FT_Vector;
import org.lwjgl.util.freetype.FreeType;
import org.lwjgl.util.harfbuzz.HarfBuzz;
import org.lwjgl.util.harfbuzz.OpenType;
import org.lwjgl.util.harfbuzz.hb_glyph_info_t;
import org.lwjgl.util.harfbuzz.hb_glyph_position_t;
import org.lwjgl.util.harfbuzz.hb_ot_math_glyph_part_t;
import org.lwjgl.util.harfbuzz.hb_ot_math_glyph_variant_t;

import static club.jalsavex.uilib.host.font.freetype.NativeFontService.check;
import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.system.MemoryUtil.memAlloc;
import static org.lwjgl.system.MemoryUtil.memFree;
import static org.lwjgl.util.freetype.FreeType.*;

/// LWJGL/FreeType/HarfBuzz 的字体门面。
///
/// 持有 FreeType face、HarfBuzz font 与字体内存的唯一 owner。实例只做轻量分配和控制权检查，不持
/// 有静态 LWJGL 工具缓存。
public final class NativeFontFace implements FontFace {
    /**
     * Owning service; open-state checks, the thread check in close and unregistration on close are
     * all delegated to it.
     */
    private final NativeFontService owner;
    /**
     * Ratio of the requested emSize to the size FreeType actually uses. For emSize 12.3 the
     * scalable path requests round(787.2) = 787 units, that is 12.296875 px, so the scale is about
     * 1.00025; for a 16 px bitmap strike serving emSize 20 it is 1.25.
     */
    private final float pixelScale;
    private final FontMetrics metrics;
    /**
     * Per-glyph cache for glyphRadicalBarBounds; UNKNOWN results are stored too, so a glyph that
     * fails the outline scan is not scanned again.
     */
    private final Map<Integer, InkBounds> radicalBars = new HashMap<>();
    /**
     * Native copy of the font data; FreeType reads from it for the face's whole life, so close
     * frees it only after FT_Done_Face.
     */
    private ByteBuffer bytes;
    private FT_Face face;
    /**
     * Raw face pointer kept beside the wrapper, so close can release the face by address after it
     * has set face to null.
     */
    private long faceAddress;
    private long font;
    /**
     * Null until the first mathTopAccentAttachment call that gets past its checks fills it; if
     * parsing throws, it stays null and the next call parses again.
     */
    private BitSet topAccentGlyphs;

    /**
     * Builds the face in a fixed order: copy bytes, open face, set axes, choose size, read
     * metrics, create the HarfBuzz font. Any failure after the byte allocation runs close to undo
     * whatever was already set up.
     */
    NativeFontFace(
            NativeFontService owner,
            long library,
            ByteBuffer source,
            long faceIndex,
            float emSize,
            Map<String, Float> axes
    ) {
        this.owner = owner;
        Objects.requireNonNull(source, "source");
        // Rejects NaN, infinities, zero, negatives and anything above Short.MAX_VALUE before any
        // native allocation happens.
        if (!Float.isFinite(emSize) || emSize <= 0F || emSize > Short.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid emSize");
        }
        if (!source.hasRemaining()) {
            throw new IllegalArgumentException("Empty font");
        }
        // FreeType 保留 bytes 指针；整份字体 direct 化后托管到 face 生命周期。
        bytes = memAlloc(source.remaining());
        try {
            // Copies from a duplicate, so the caller's buffer position is left unchanged; flip
            // then limits the copy to exactly the font length.
            bytes.put(source.duplicate()).flip();
            try (MemoryStack stack = stackPush()) {
                PointerBuffer face = stack.mallocPointer(1);
                check(FT_New_Memory_Face(library, bytes, faceIndex, face), "FT_New_Memory_Face");
                // Stored right after FreeType succeeds, so a later failure lets close release this
                // face.
                faceAddress = face.get(0);
                this.face = FT_Face.create(faceAddress);
            }
            // Axis handling is skipped for an empty map; a non-empty map on a font without
            // variation data makes FT_Get_MM_Var return an error, which is passed to check.
            if (!axes.isEmpty()) {
                try (MemoryStack stack = stackPush()) {
                    PointerBuffer out = stack.mallocPointer(1);
                    check(FT_Get_MM_Var(face, out), "FT_Get_MM_Var");
                    FT_MM_Var mm = FT_MM_Var.create(out.get(0));
                    try {
                        CLongBuffer coordinates = stack.mallocCLong(mm.num_axis());
                        FT_Var_Axis.Buffer available = mm.axis();
                        for (int i = 0; i < mm.num_axis(); i++) {
                            FT_Var_Axis axis = available.get(i);
                            long tag = axis.tag();
                            // Unpacks the four-byte axis tag, high byte first, into a
                            // four-character name; 0x77676874, for example, becomes "wght".
                            String name = "" + (char) ((tag >> 24) & 0xFFL)
                                    + (char) ((tag >> 16) & 0xFFL)
                                    + (char) ((tag >> 8) & 0xFFL)
                                    + (char) (tag & 0xFFL);
                            // Axes missing from the map keep their default value; map entries that
                            // match no axis are ignored.
                            Float value = axes.get(name);
                            // Design coordinates are 16.16 fixed point: a weight of 700 becomes
                            // 700 × 65536 = 45875200.
                            coordinates.put(i, value == null
                                    ? axis.def()
                                    : Math.round(value * 65536D));
                        }
                        check(FT_Set_Var_Design_Coordinates(face, coordinates),
                                "FT_Set_Var_Design_Coordinates");
                    } finally {
                        // Runs in finally, so the variation descriptor is released even when
                        // setting the coordinates fails.
                        check(FT_Done_MM_Var(library, mm), "FT_Done_MM_Var");
                    }
                }
            }
            // Scalable fonts get a char size in 1/64 units at 72 dpi, so one point equals one
            // pixel; the size is clamped to at least 64 units (1 px), and emSize 0.5 gives a
            // pixelScale of 0.5.
            if ((face.face_flags() & FT_FACE_FLAG_SCALABLE) != 0) {
                long requestedSize = Math.max(64L, Math.round(emSize * 64D));
                check(FT_Set_Char_Size(face, 0, requestedSize, 72, 72), "FT_Set_Char_Size");
                pixelScale = emSize / (requestedSize / 64F);
            } else {
                // Bitmap-only fonts use the fixed strike whose y_ppem (in 1/64 units) is closest
                // to emSize; pixelScale then stretches that strike to emSize.
                FT_Bitmap_Size.Buffer strikes = face.available_sizes();
                if (strikes == null || face.num_fixed_sizes() == 0) {
                    throw new IllegalStateException("Font has no usable size");
                }
                int best = 0;
                double distance = Double.POSITIVE_INFINITY;
                for (int i = 0; i < face.num_fixed_sizes(); i++) {
                    // The strict comparison keeps the earlier strike on ties: with strikes of 16
                    // and 24 px and emSize 20, both are 4 away, so the first listed wins.
                    double d = Math.abs(strikes.get(i).y_ppem() / 64D - emSize);
                    if (d < distance) {
                        distance = d;
                        best = i;
                    }
                }
                check(FT_Select_Size(face, best), "FT_Select_Size");
                float strikeEm = strikes.get(best).y_ppem() / 64F;
                if (strikeEm <= 0F) {
                    throw new IllegalStateException("Invalid bitmap strike em");
                }
                pixelScale = emSize / strikeEm;
            }
            // Size metrics come in 1/64 units; the descender is negated so that the stored value
            // grows downward from the baseline.
            FT_Size_Metrics m = face.size().metrics();
            metrics = new FontMetrics(
                    m.ascender() / 64F * pixelScale,
                    -m.descender() / 64F * pixelScale,
                    m.height() / 64F * pixelScale,
                    emSize
            );
            // The HarfBuzz font references the FreeType face; the shared empty font is also
            // treated as a failure.
            font = HarfBuzz.hb_ft_font_create_referenced(face.address());
            if (font == 0L || font == HarfBuzz.hb_font_get_empty()) {
                throw new IllegalStateException("Cannot create HarfBuzz font");
            }
            // HarfBuzz loads glyphs with the same flag value that hasColorGlyph, rawInkBounds and
            // glyphOutlineBounds pass to FT_Load_Glyph.
            HarfBuzz.hb_ft_font_set_load_flags(font, 5242880);
        } catch (RuntimeException | Error failure) {
            try {
                close();
            } catch (RuntimeException | Error cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
    }

    /**
     * face is nulled by close, so this check fails after close even while the owning service is
     * still open.
     */
    private void checkOpen() {
        owner.checkOpen();
        if (face == null) {
            throw new IllegalStateException("Native font face is closed");
        }
    }

    @Override
    public FontMetrics metrics() {
        checkOpen();
        return metrics;
    }

    @Override
    public boolean supportsScript(String script) {
        checkOpen();
        Objects.requireNonNull(script, "script");
        // Asks HarfBuzz for up to three OpenType tags for the script. count starts as the buffer
        // capacity and returns the number of tags written. The result is true only if a tag other
        // than the default script tag appears in the face's GSUB or GPOS table, so a script with
        // glyphs in the font but no layout entry reports false.
        int hbScript = HarfBuzz.hb_script_from_string(script);
        if (hbScript == HarfBuzz.HB_SCRIPT_INVALID) return false;
        try (MemoryStack stack = stackPush()) {
            IntBuffer count = stack.ints(3);
            IntBuffer tags = stack.mallocInt(3);
            OpenType.hb_ot_tags_from_script_and_language(hbScript,
                    HarfBuzz.hb_language_from_string("und"), count, tags, null, null);
            IntBuffer index = stack.mallocInt(1);
            long actualFace = HarfBuzz.hb_font_get_face(font);
            for (int i = 0; i < count.get(0); i++) {
                int tag = tags.get(i);
                if (tag != OpenType.HB_OT_TAG_DEFAULT_SCRIPT
                        && (OpenType.hb_ot_layout_table_find_script(actualFace,
                                OpenType.HB_OT_TAG_GSUB, tag, index)
                                || OpenType.hb_ot_layout_table_find_script(actualFace,
                                        OpenType.HB_OT_TAG_GPOS, tag, index)))
                    return true;
            }
            return false;
        }
    }

    @Override
    public boolean hasColorGlyph(int glyphId) {
        // Accepts glyph 0, unlike checkGlyph. Fonts without the color flag answer false without
        // loading the glyph; bitmap glyphs count as color only when they are BGRA and non-empty.
        checkOpen();
        if (glyphId < 0 || glyphId >= face.num_glyphs())
            throw new IllegalArgumentException("Invalid glyph ID");
        if ((face.face_flags() & FT_FACE_FLAG_COLOR) == 0) return false;
        check(FT_Load_Glyph(face, glyphId, 5242880),
                "FT_Load_Glyph color facts");
        FT_GlyphSlot slot = face.glyph();
        if (slot.format() == FT_GLYPH_FORMAT_BITMAP)
            return slot.bitmap().pixel_mode() == FT_PIXEL_MODE_BGRA
                    && slot.bitmap().width() > 0 && slot.bitmap().rows() > 0;
        // For outline glyphs the answer is whether FreeType yields a first color layer; the zeroed
        // iterator starts the walk at the first layer.
        try (MemoryStack stack = stackPush()) {
            return FT_Get_Color_Glyph_Layer(face, glyphId, stack.mallocInt(1),
                    stack.mallocInt(1), FT_LayerIterator.calloc(stack));
        }
    }

    @Override
    public InkBounds glyphInkBounds(int glyphId) {
        return glyphInkBounds(glyphId, GlyphRasterStyle.NORMAL);
    }

    @Override
    public InkBounds glyphInkBounds(int glyphId, GlyphRasterStyle style) {
        Objects.requireNonNull(style, "style");
        InkBounds raw = rawInkBounds(glyphId);
        // Unknown bounds, the normal style, or an empty box (right ≤ left or bottom ≤ top) are
        // returned unchanged; otherwise the style's envelope is multiplied by pixelScale, and a
        // non-finite result throws.
        if (!raw.known || style.normal()
                || raw.right <= raw.left || raw.bottom <= raw.top) return raw;
        double[] e = style.envelope(raw.left, raw.top, raw.right, raw.bottom, pixelScale);
        float left = (float)(e[0] * pixelScale), top = (float)(e[1] * pixelScale);
        float right = (float)(e[2] * pixelScale), bottom = (float)(e[3] * pixelScale);
        if (!Float.isFinite(left) || !Float.isFinite(top)
                || !Float.isFinite(right) || !Float.isFinite(bottom))
            throw new IllegalArgumentException("字形变体墨迹界溢出");
        return new InkBounds(true, left, top, right, bottom);
    }

    /**
     * Bounds are in pixels with y growing downward. Bitmap glyphs give their exact pixel
     * rectangle: bitmap_left 1, bitmap_top 10, width 8 and rows 12 at scale 1 give (1, -10, 9, 2).
     * Color outline fonts and any other glyph format give UNKNOWN.
     */
    private InkBounds rawInkBounds(int glyphId) {
        checkOpen();
        if (glyphId < 0 || glyphId >= face.num_glyphs()) {
            throw new IllegalArgumentException("Invalid glyph ID");
        }
        check(FT_Load_Glyph(face, glyphId, 5242880),
                "FT_Load_Glyph bounds");
        FT_GlyphSlot slot = face.glyph();
        if (slot.format() == FT_GLYPH_FORMAT_BITMAP) {
            return new InkBounds(true,
                    slot.bitmap_left() * pixelScale,
                    -slot.bitmap_top() * pixelScale,
                    (slot.bitmap_left() + slot.bitmap().width()) * pixelScale,
                    (-slot.bitmap_top() + slot.bitmap().rows()) * pixelScale
            );
        }
        if (slot.format() == FT_GLYPH_FORMAT_OUTLINE
                && (face.face_flags() & FT_FACE_FLAG_COLOR) == 0) {
            FT_Glyph_Metrics m = slot.metrics();
            // Outline metrics are rounded outward to whole pixels and then padded by one pixel on
            // each side before scaling: horiBearingX 100 with width 640 gives left floor(1.5625) -
            // 1 = 0 and right ceil(11.5625) + 1 = 13.
            float left = (float)Math.floor(m.horiBearingX() / 64D) - 1F;
            float top = (float)Math.floor(-m.horiBearingY() / 64D) - 1F;
            float right = (float)Math.ceil((m.horiBearingX() + m.width()) / 64D) + 1F;
            float bottom = (float)Math.ceil((-m.horiBearingY() + m.height()) / 64D) + 1F;
            return new InkBounds(true, left * pixelScale, top * pixelScale,
                    right * pixelScale, bottom * pixelScale);
        }
        return InkBounds.UNKNOWN;
    }

    @Override
    public InkBounds glyphOutlineBounds(int glyphId) {
        // Unlike glyphInkBounds, this returns the exact metric box without rounding or padding,
        // and rejects glyph 0 through checkGlyph.
        checkGlyph(glyphId);
        check(FT_Load_Glyph(face, glyphId, 5242880), "FT_Load_Glyph outline bounds");
        FT_GlyphSlot slot = face.glyph();
        if (slot.format() != FT_GLYPH_FORMAT_OUTLINE
                || (face.face_flags() & FT_FACE_FLAG_COLOR) != 0)
            return InkBounds.UNKNOWN;
        FT_Glyph_Metrics m = slot.metrics();
        float scale = pixelScale / 64F;
        return new InkBounds(true, m.horiBearingX() * scale, -m.horiBearingY() * scale,
                (m.horiBearingX() + m.width()) * scale, (-m.horiBearingY() + m.height()) * scale);
    }

    @Override
    public InkBounds glyphRadicalBarBounds(int glyphId) {
        checkOpen();
        checkGlyph(glyphId);
        // Repeated calls for the same glyph return the first computed result, including UNKNOWN.
        InkBounds cached = radicalBars.get(glyphId);
        if (cached != null) return cached;
        InkBounds result = radicalBarBounds(glyphId);
        radicalBars.put(glyphId, result);
        return result;
    }

    @Override
    public float glyphRadicalBarSampleX(int glyphId) {
        InkBounds bar = glyphRadicalBarBounds(glyphId);
        if (!bar.known) return Float.NaN;
        // Picks the centre of the device-pixel column that holds the bar's midpoint: a bar from 10
        // to 30 at scale 1 has midpoint 20 and gives 20.5. A sample not strictly inside the bar
        // gives NaN.
        float sample = ((float)Math.floor((bar.left + bar.right) / (2F * pixelScale))
                + .5F) * pixelScale;
        return sample > bar.left && sample < bar.right ? sample : Float.NaN;
    }

    /**
     * Looks for a radical's horizontal bar in the glyph outline. It finds the outline's topmost y,
     * then the rightmost straight edge lying exactly at that height, then a matching lower edge.
     * Needs a MATH table and a scalable face; otherwise the result is UNKNOWN.
     */
    private InkBounds radicalBarBounds(int glyphId) {
        if (!hasMathData() || !FreeType.FT_IS_SCALABLE(face)) return InkBounds.UNKNOWN;
        // The MATH constant at index 51, already in pixels, is used below as the expected distance
        // between the bar's top edge and its bottom edge.
        float rule = mathConstant(51);
        // Loaded with the default flags so the slot holds an outline; the loops read its raw
        // points in 1/64 units.
        check(FT_Load_Glyph(face, glyphId, FT_LOAD_DEFAULT), "FT_Load_Glyph");
        FT_Outline outline = face.glyph().outline();
        if (outline.n_points() == 0) return InkBounds.UNKNOWN;
        FT_Vector.Buffer points = outline.points();
        ByteBuffer tags = outline.tags();
        ShortBuffer contours = outline.contours();
        float unit = pixelScale / 64F;
        float top = Float.POSITIVE_INFINITY;
        float right = Float.NEGATIVE_INFINITY;
        // y is negated into the downward-growing space, so the minimum over all points is the
        // highest point of the glyph.
        for (int i = 0; i < outline.n_points(); i++)
            top = Math.min(top, -points.get(i).y() * unit);
        int start = 0;
        for (int contour = 0; contour < outline.n_contours(); contour++) {
            int end = contours.get(contour);
            for (int i = start; i <= end; i++) {
                // Contours are closed: the last point of each contour pairs with its first.
                int j = i == end ? start : i + 1;
                // Only edges whose two end points are both on-curve (low tag bits equal 1) and lie
                // exactly at the top height count toward the bar's right end.
                if ((tags.get(i) & 3) != 1 || (tags.get(j) & 3) != 1
                        || -points.get(i).y() * unit != top
                        || -points.get(j).y() * unit != top) continue;
                right = Math.max(right, Math.max(points.get(i).x(), points.get(j).x()) * unit);
            }
            start = end + 1;
        }
        // No straight edge at the very top means no bar can be identified.
        if (!Float.isFinite(right)) return InkBounds.UNKNOWN;
        start = 0;
        for (int contour = 0; contour < outline.n_contours(); contour++) {
            int end = contours.get(contour);
            for (int i = start; i <= end; i++) {
                int j = i == end ? start : i + 1;
                if ((tags.get(i) & 3) != 1 || (tags.get(j) & 3) != 1) continue;
                float y = -points.get(i).y() * unit;
                float x1 = points.get(i).x() * unit, x2 = points.get(j).x() * unit;
                // The bottom edge must be horizontal, lie within 2/64 px (scaled) of top + rule,
                // and end at the same right x; with top -20 and rule 1.5, y must be near -18.5.
                if (y != -points.get(j).y() * unit || Math.abs(y - top - rule) > 2F * unit
                        || Math.max(x1, x2) != right) continue;
                float left = Math.min(x1, x2);
                if (left >= right) continue;
                // The edge is accepted only if no outline point lies to the right of its left end
                // and below it, so the bar's bottom edge is the lowest ink in that region.
                boolean pure = true;
                for (int k = 0; k < outline.n_points(); k++)
                    if (points.get(k).x() * unit > left && -points.get(k).y() * unit > y)
                        pure = false;
                if (pure) return new InkBounds(true, left, top, right, y);
            }
            start = end + 1;
        }
        return InkBounds.UNKNOWN;
    }

    @Override
    public int glyphIndex(int codePoint) {
        checkOpen();
        if (!Character.isValidCodePoint(codePoint)) {
            throw new IllegalArgumentException("Invalid code point");
        }
        return FT_Get_Char_Index(face, codePoint);
    }

    @Override
    public ShapeRun shape(String text, ShapeDirection direction, String language) {
        // Shapes the whole string with both text-boundary flags set and leaves the script for
        // HarfBuzz to guess.
        return shape(text, 0, text.length(), direction, language, null, true, true);
    }

    @Override
    public ShapeRun shape(String text, int start, int end, ShapeDirection direction,
            String language, String script, boolean beginningOfText, boolean endOfText) {
        checkOpen();
        checkShapeRange(text, start, end, direction);
        // Encodes the entire string without a terminator, so start and end index UTF-16 units and
        // the text around the run is available to HarfBuzz as context; the native copy is freed in
        // finally.
        ByteBuffer utf16 = MemoryUtil.memUTF16(text, false);
        try {
            return shapeEncoded(utf16, start, end, direction, language, script,
                    beginningOfText, endOfText);
        } finally {
            MemoryUtil.memFree(utf16);
        }
    }

    @Override
    public ShapeRun shape(ShapeContext context, int start, int end, ShapeDirection direction,
            String language, String script, boolean beginningOfText, boolean endOfText) {
        checkOpen();
        Objects.requireNonNull(context, "context");
        // Only contexts made by the native service are accepted; their UTF-16 buffer is reused as
        // is and not freed here.
        if (!(context instanceof NativeFontService.NativeShapeContext prepared)) {
            throw new IllegalArgumentException("整形上下文不是当前 native 后端资源");
        }
        ByteBuffer utf16 = prepared.utf16(owner);
        checkShapeRange(prepared.text(), start, end, direction);
        return shapeEncoded(utf16, start, end, direction, language, script,
                beginningOfText, endOfText);
    }

    /**
     * Requires 0 ≤ start ≤ end ≤ length and forbids either end splitting a surrogate pair; an
     * empty range is allowed.
     */
    private static void checkShapeRange(String text, int start, int end, ShapeDirection direction) {
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(direction, "direction");
        if (start < 0 || end < start || end > text.length()
                || splitSurrogate(text, start) || splitSurrogate(text, end)) {
            throw new IllegalArgumentException("Invalid UTF-16 run range");
        }
    }

    private ShapeRun shapeEncoded(ByteBuffer utf16, int start, int end, ShapeDirection direction,
            String language, String script, boolean beginningOfText, boolean endOfText) {
        long buffer = HarfBuzz.hb_buffer_create();
        if (buffer == 0L) {
            throw new IllegalStateException("Cannot create HarfBuzz buffer");
        }
        try {
            // Only the units in [start, end) become glyphs; the rest of the buffer is passed to
            // HarfBuzz as surrounding context.
            HarfBuzz.hb_buffer_add_utf16(buffer, utf16, start, end - start);
            // Every direction other than LTR is shaped as RTL.
            HarfBuzz.hb_buffer_set_direction(buffer,
                    direction == ShapeDirection.LTR ? HarfBuzz.HB_DIRECTION_LTR
                            : HarfBuzz.HB_DIRECTION_RTL);
            if (language != null) {
                HarfBuzz.hb_buffer_set_language(buffer,
                        HarfBuzz.hb_language_from_string(language));
            }
            if (script != null) {
                HarfBuzz.hb_buffer_set_script(buffer,
                        HarfBuzz.hb_script_from_string(script));
            }
            // The beginning-of-text and end-of-text flags tell HarfBuzz that the run touches the
            // edges of the whole text.
            HarfBuzz.hb_buffer_set_flags(buffer,
                    (beginningOfText ? HarfBuzz.HB_BUFFER_FLAG_BOT : 0)
                            | (endOfText ? HarfBuzz.HB_BUFFER_FLAG_EOT : 0));
            // Fills in only the properties still unset, so an explicit language or script passed
            // above is kept.
            HarfBuzz.hb_buffer_guess_segment_properties(buffer);
            HarfBuzz.hb_shape(font, buffer, null);
            if (!HarfBuzz.hb_buffer_allocation_successful(buffer)) {
                // A failed HarfBuzz allocation is reported as OutOfMemoryError, not as an empty
                // result.
                throw new OutOfMemoryError("HarfBuzz buffer allocation");
            }
            int count = HarfBuzz.hb_buffer_get_length(buffer);
            if (count == 0) {
                return ShapeRun.EMPTY;
            }
            hb_glyph_info_t.Buffer infos = HarfBuzz.hb_buffer_get_glyph_infos(buffer);
            hb_glyph_position_t.Buffer positions = HarfBuzz.hb_buffer_get_glyph_positions(buffer);
            List<ShapedGlyph> result = new ArrayList<>(count);
            // HarfBuzz positions are in 1/64 units at the FreeType size; an x_advance of 640
            // becomes 10 × pixelScale.
            float scale = pixelScale / 64F;
            for (int i = 0; i < count; i++) {
                hb_glyph_info_t info = infos.get(i);
                hb_glyph_position_t p = positions.get(i);
                result.add(new ShapedGlyph(
                        info.codepoint(), info.cluster(),
                        p.x_advance() * scale, p.y_advance() * scale,
                        p.x_offset() * scale, p.y_offset() * scale
                ));
            }
            return new ShapeRun(result);
        } finally {
            // The buffer is destroyed on every path, including the early EMPTY return and
            // exceptions.
            HarfBuzz.hb_buffer_destroy(buffer);
        }
    }

    @Override
    public boolean hasMathData() {
        checkOpen();
        // Checks for a MATH table on the face behind the HarfBuzz font; this also performs the
        // open check.
        return OpenType.hb_ot_math_has_data(HarfBuzz.hb_font_get_face(font));
    }

    private void checkMath() {
        if (!hasMathData()) {
            throw new UnsupportedOperationException("字体没有 OpenType MATH 表");
        }
    }

    @Override
    public float mathConstant(int constant) {
        checkMath();
        // Accepts indices from 0 up to HarfBuzz's last MATH constant.
        if (constant < 0 || constant > OpenType.HB_OT_MATH_CONSTANT_RADICAL_DEGREE_BOTTOM_RAISE_PERCENT) {
            throw new IllegalArgumentException("无效 MATH 常量编号");
        }
        int value = OpenType.hb_ot_math_get_constant(font, constant);
        // The three percentage constants are returned as raw numbers (70 stays 70); all others are
        // 1/64-unit lengths converted to pixels.
        return constant == OpenType.HB_OT_MATH_CONSTANT_SCRIPT_PERCENT_SCALE_DOWN
                || constant == OpenType.HB_OT_MATH_CONSTANT_SCRIPT_SCRIPT_PERCENT_SCALE_DOWN
                || constant == OpenType.HB_OT_MATH_CONSTANT_RADICAL_DEGREE_BOTTOM_RAISE_PERCENT
                ? value
                : value * (pixelScale / 64F);
    }

    @Override
    public java.util.List<MathData.Variant> mathVariants(int glyphId) {
        return mathVariants(glyphId, MathAxis.VERTICAL);
    }

    @Override
    public java.util.List<MathData.Variant> mathVariants(int glyphId, MathAxis axis) {
        checkMath();
        checkGlyph(glyphId);
        int direction = mathDirection(axis);
        java.util.List<MathData.Variant> result = new java.util.ArrayList<>();
        try (MemoryStack stack = stackPush()) {
            IntBuffer count = stack.ints(0);
            int total = OpenType.hb_ot_math_get_glyph_variants(font, glyphId,
                    direction, 0, count, null);
            if (total == 0) return Collections.emptyList();
            try (hb_ot_math_glyph_variant_t.Buffer variants =
                         hb_ot_math_glyph_variant_t.malloc(total)) {
                count.put(0, total);
                OpenType.hb_ot_math_get_glyph_variants(font, glyphId, direction, 0,
                        count, variants);
                for (int i = 0; i < count.get(0); i++) {
                    hb_ot_math_glyph_variant_t variant = variants.get(i);
                    result.add(new MathData.Variant(
                            variant.glyph(), variant.advance() * (pixelScale / 64F), axis));
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public MathData.Assembly mathAssembly(int glyphId) {
        return mathAssembly(glyphId, MathAxis.VERTICAL);
    }

    @Override
    public MathData.Assembly mathAssembly(int glyphId, MathAxis axis) {
        checkMath();
        checkGlyph(glyphId);
        int direction = mathDirection(axis);
        try (MemoryStack stack = stackPush()) {
            IntBuffer count = stack.ints(0), italic = stack.ints(0);
            int total = OpenType.hb_ot_math_get_glyph_assembly(font, glyphId, direction,
                    0, count, null, italic);
            if (total == 0) return null;
            java.util.List<MathData.Part> result = new java.util.ArrayList<>();
            float scale = pixelScale / 64F;
            try (hb_ot_math_glyph_part_t.Buffer parts = hb_ot_math_glyph_part_t.malloc(total)) {
                count.put(0, total);
                OpenType.hb_ot_math_get_glyph_assembly(font, glyphId, direction, 0,
                        count, parts, italic);
                for (int i = 0; i < count.get(0); i++) {
                    hb_ot_math_glyph_part_t part = parts.get(i);
                    // flags 位 1 标记可重复的延伸部件
                    result.add(new MathData.Part(part.glyph(),
                            part.start_connector_length() * scale,
                            part.end_connector_length() * scale,
                            part.full_advance() * scale,
                            (part.flags() & 1) != 0));
                }
            }
            return new MathData.Assembly(result,
                    OpenType.hb_ot_math_get_min_connector_overlap(font, direction) * scale,
                    italic.get(0) * scale, axis);
        }
    }

    private static int mathDirection(MathAxis axis) {
        // HORIZONTAL maps to left-to-right and every other axis to top-to-bottom; null is
        // rejected.
        return Objects.requireNonNull(axis, "axis") == MathAxis.HORIZONTAL
                ? HarfBuzz.HB_DIRECTION_LTR
                : HarfBuzz.HB_DIRECTION_TTB;
    }

    @Override
    public float mathTopAccentAttachment(int glyphId) {
        checkGlyph(glyphId);
        if (!hasMathData()) {
            return Float.NaN;
        }
        if (topAccentGlyphs == null) {
            topAccentGlyphs = readTopAccentCoverage();
        }
        // 只有覆盖表登记过的 glyph 才取 HarfBuzz 的附着点；其余返回 NaN 表示回退。
        if (!topAccentGlyphs.get(glyphId)) {
            return Float.NaN;
        }
        return OpenType.hb_ot_math_get_glyph_top_accent_attachment(font, glyphId)
                * (pixelScale / 64F);
    }

    /**
     * Parses the MATH table directly, in big-endian order, to learn which glyphs the top-accent
     * coverage lists. The header's MathGlyphInfo offset leads to the attachment subtable, which
     * holds a coverage offset and a count of 4-byte value records. A glyph is marked only if its
     * coverage index falls below that count. A short table or a zero offset gives an empty set.
     */
    private BitSet readTopAccentCoverage() {
        final int MINIMUM_HEADER_SIZE = 10;
        final int GLYPH_INFO_OFFSET = 6;
        final int ATTACHMENT_OFFSET = 2;
        final int ENTRY_SIZE = 4;
        final int VALUE_COUNT_OFFSET = 2;
        final int INVERSE_ENTRY_SIZE = 6;
        final int COVERAGE_COUNT_OFFSET = 2;
        final int COVERAGE_HEADER_SIZE = 4;
        final int RANGE_FIRST_VALUE_OFFSET = 4;
        BitSet covered = new BitSet();
        long blob = HarfBuzz.hb_face_reference_table(
                HarfBuzz.hb_font_get_face(font), HarfBuzz.hb_tag_from_string("MATH"));
        try {
            ByteBuffer data = HarfBuzz.hb_blob_get_data(blob);
            if (data == null || data.remaining() < MINIMUM_HEADER_SIZE) {
                return covered;
            }
            // The duplicate gets its own byte order and position; all reads below are absolute,
            // relative to the table start.
            data = data.duplicate().order(ByteOrder.BIG_ENDIAN);
            int info = data.getShort(GLYPH_INFO_OFFSET) & 0xFFFF;
            if (info == 0) {
                return covered;
            }
            int attachment = data.getShort(info + ATTACHMENT_OFFSET) & 0xFFFF;
            if (attachment == 0) {
                return covered;
            }
            attachment += info;
            int coverageOffset = data.getShort(attachment) & 0xFFFF;
            if (coverageOffset == 0) {
                return covered;
            }
            int valueCount = data.getShort(attachment + VALUE_COUNT_OFFSET) & 0xFFFF;
            // Checks in long arithmetic that the 4-byte header plus all value records fit:
            // valueCount 3 needs attachment + 16 ≤ limit.
            if (attachment + 4L + valueCount * (long) ENTRY_SIZE > data.limit()) {
                throw new UnsupportedOperationException("MATH top-accent 记录越界");
            }
            int coverage = attachment + coverageOffset;
            int format = data.getShort(coverage) & 0xFFFF;
            int count = data.getShort(coverage + COVERAGE_COUNT_OFFSET) & 0xFFFF;
            for (int i = 0; i < count; i++) {
                if (format == 1) {
                    int glyph = data.getShort(coverage + COVERAGE_HEADER_SIZE
                            + i * Short.BYTES) & 0xFFFF;
                    if (i < valueCount) {
                        covered.set(glyph);
                    }
                } else if (format == 2) {
                    int record = coverage + COVERAGE_HEADER_SIZE + i * INVERSE_ENTRY_SIZE;
                    int start = data.getShort(record) & 0xFFFF;
                    int end = data.getShort(record + Short.BYTES) & 0xFFFF;
                    int first = data.getShort(record + RANGE_FIRST_VALUE_OFFSET) & 0xFFFF;
                    // Each range covers start..end with coverage indices counting up from first:
                    // start 10, end 12, first 5 and valueCount 7 mark glyphs 10 and 11, then stop
                    // at index 7.
                    for (int glyph = start;
                         glyph <= end && first + glyph - start < valueCount;
                         glyph++) {
                        covered.set(glyph);
                    }
                } else {
                    throw new UnsupportedOperationException("MATH top-accent coverage 格式非法");
                }
            }
            return covered;
        } catch (IndexOutOfBoundsException error) {
            throw new UnsupportedOperationException("MATH top-accent coverage 越界", error);
        } finally {
            // The table blob is released whether parsing returns or throws.
            HarfBuzz.hb_blob_destroy(blob);
        }
    }

    private void checkGlyph(int glyphId) {
        checkOpen();
        // Glyph 0 is rejected here, while hasColorGlyph and rawInkBounds accept it.
        if (glyphId <= 0 || glyphId >= face.num_glyphs()) {
            throw new IllegalArgumentException("无效数学 glyph ID");
        }
    }

    @Override
    public float mathItalicCorrection(int glyphId) {
        checkMath();
        checkGlyph(glyphId);
        return OpenType.hb_ot_math_get_glyph_italics_correction(font, glyphId)
                * (pixelScale / 64F);
    }

    @Override
    public float glyphHorizontalAdvance(int glyphId) {
        checkGlyph(glyphId);
        // The advance comes from HarfBuzz, which loads glyphs with the flags set in the
        // constructor, and is converted from 1/64 units.
        return HarfBuzz.hb_font_get_glyph_h_advance(font, glyphId) * (pixelScale / 64F);
    }

    private static boolean splitSurrogate(String text, int index) {
        // True only when index sits between a high and a low surrogate; 0 and length never split.
        // In "a😀" the pair occupies indices 1 and 2, so index 2 splits.
        return index > 0 && index < text.length()
                && Character.isHighSurrogate(text.charAt(index - 1))
                && Character.isLowSurrogate(text.charAt(index));
    }

    @Override
    public GlyphBitmap rasterize(int glyphId) {
        return rasterize(glyphId, GlyphRasterStyle.NORMAL);
    }

    @Override
    public GlyphBitmap rasterize(int glyphId, GlyphRasterStyle style) {
        Objects.requireNonNull(style, "style");
        checkOpen();
        check(FT_Load_Glyph(face, glyphId, FT_LOAD_DEFAULT | FT_LOAD_COLOR),
                "FT_Load_Glyph");
        FT_GlyphSlot slot = face.glyph();
        if (slot.format() != FT_GLYPH_FORMAT_BITMAP) {
            check(FT_Render_Glyph(slot, 0), "FT_Render_Glyph");
        }
        // The slot's bitmap is copied, with the scaled offsets passed as FreeType reports them
        // (bitmap_top measured upward), before the style is applied.
        return FreeTypeBitmap.copy(
                slot.bitmap(),
                slot.bitmap_left() * pixelScale,
                slot.bitmap_top() * pixelScale,
                pixelScale
        ).styled(style);
    }

    @Override
    public void close() {
        owner.checkThread();
        try {
            if (font != 0L) {
                long owned = font;
                font = 0L;
                HarfBuzz.hb_font_destroy(owned);
            }
        } finally {
            try {
                if (faceAddress != 0L) {
                    long owned = faceAddress;
                    faceAddress = 0L;
                    face = null;
                    check(FreeType.nFT_Done_Face(owned), "FT_Done_Face");
                }
            } finally {
                if (bytes != null) {
                    ByteBuffer owned = bytes;
                    bytes = null;
                    memFree(owned);
                }
                owner.forget(this);
            }
        }
    }
}
