package club.jalsavex.uilib.ui.scene.text.font;

import club.jalsavex.uilib.shadow.com.ibm.icu.lang.UScript;
import club.jalsavex.uilib.shadow.com.ibm.icu.text.Bidi;
import club.jalsavex.uilib.shadow.com.ibm.icu.text.BidiRun;
import club.jalsavex.uilib.shadow.com.ibm.icu.text.BreakIterator;
import club.jalsavex.uilib.shadow.com.ibm.icu.util.ULocale;
import club.jalsavex.uilib.ui.scene.text.AttributedText;
import club.jalsavex.uilib.ui.scene.text.FontStyle;
import club.jalsavex.uilib.ui.scene.text.InlineBox;
import club.jalsavex.uilib.ui.scene.text.RasterSampling;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;
import club.jalsavex.uilib.ui.scene.text.StyleSpan;
import club.jalsavex.uilib.ui.scene.text.TextDecoration;
import club.jalsavex.uilib.ui.scene.text.TextEffects;
import club.jalsavex.uilib.ui.scene.text.TextInput;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.TextPolicy;
import club.jalsavex.uilib.ui.scene.text.TextScript;
import club.jalsavex.uilib.ui.scene.text.TextStyle;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.FontEngine;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.FontFace;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.FontMetrics;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.FontSession;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.GlyphRasterStyle;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.InkBounds;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.MathData;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.ShapeContext;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.ShapeDirection;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.ShapedGlyph;
import club.jalsavex.uilib.ui.scene.text.math.MathAxis;
import club.jalsavex.uilib.ui.scene.text.math.MathFont;
import club.jalsavex.uilib.ui.scene.text.unicode.EmojiData;
import club.jalsavex.uilib.ui.scene.text.unicode.UnicodeGraphemes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Not thread-safe by design: every public method goes through check or an equivalent thread
 * comparison, so all use, including closing listener handles, must stay on the thread that
 * constructed the service.
 */
public final class FontTextService implements SceneTextMeasurer, AutoCloseable {
    /**
     * Captured once at construction; check and close compare the caller against it and throw
     * IllegalStateException for any other thread.
     */
    private final Thread thread = Thread.currentThread();
    /**
     * Opened from the engine as the last constructor step and closed by close; every face is
     * opened through this session.
     */
    private final FontSession nativeService;
    /**
     * emojiData and unicodeProfile mirror the latest snapshot taken from unicodeRules; check
     * replaces both when the snapshot object changes by identity, then invalidates every cache.
     */
    private EmojiData emojiData;
    private UnicodeGraphemes.Source unicodeRules;
    private UnicodeGraphemes.Profile unicodeProfile;
    /**
     * faceLimit caps open faces and remembered open failures; layoutLimit caps cached layouts,
     * with 0 disabling layout caching; cachedTextLimit is the longest text, in chars, whose layout
     * may be cached.
     */
    private final int faceLimit, layoutLimit, cachedTextLimit;
    private final FontMatchCache matching;
    /**
     * Access-ordered (third constructor argument true), so the first key of the iterator is the
     * least recently used entry; face eviction and trim both rely on that.
     */
    private final LinkedHashMap<FaceKey, FontFace> faces = new LinkedHashMap<>(16, .75f, true);
    /**
     * Remembers why a face key failed to open so the source is not retried until invalidate clears
     * this map; trimmed to faceLimit like the faces.
     */
    private final LinkedHashMap<FaceKey, String> failures = new LinkedHashMap<>(16, .75f, true);
    private final LinkedHashMap<ColorKey, Boolean> colors = new LinkedHashMap<>(16, .75f, true);
    private final LinkedHashMap<InkKey, InkBounds> ink = new LinkedHashMap<>(16, .75f, true);
    /**
     * Holds both LayoutKey entries from the plain-string path and AttributedKey entries from the
     * attributed path in one LRU budget.
     */
    private final LinkedHashMap<Object, FontLayoutEntry> layouts = new LinkedHashMap<>(16, .75f, true);
    private final Map<String, List<FontSource>> named = new HashMap<>();
    /**
     * Names whose lists still come from the built-in source set; reload refreshes only these, and
     * register removes a name so a user registration survives later reloads.
     */
    private final Set<String> defaultMathTextNames = new TreeSet<>();
    private final List<Runnable> invalidation = new ArrayList<>();
    /**
     * Fallback chain used when a style has no explicit candidates and its font name is not
     * registered.
     */
    private List<FontSource> defaults;
    private final LinkedHashMap<FaceKey, List<ObfuscatedGlyph>> obfuscationPools = new LinkedHashMap<>(16, .75f, true);
    /**
     * Starts at 1 and is incremented by every invalidate; layouts carry the value and the math
     * methods reject layouts from an older generation.
     */
    private long generation = 1;
    private boolean closed;
    /**
     * True when built from FontResources; then registered and explicit candidate lists must
     * already be prepared and reload(List) is refused.
     */
    private final boolean preparedOnly;

    /**
     * Uses the bundled source chain at revision 1 with the default budgets of 16 faces, 128
     * layouts and 8192 cached characters.
     */
    public FontTextService(FontEngine engine) throws IOException {
        this(defaultSources(FontTextService.class.getClassLoader(), 1), engine);
    }

    public FontTextService(List<FontSource> defaults, FontEngine engine) {
        this(defaults, engine, 16, 128, 8192);
    }

    public FontTextService(List<FontSource> defaults, FontEngine engine, int faceLimit, int layoutLimit, int cachedTextLimit) {
        this(defaults, engine, faceLimit, layoutLimit, cachedTextLimit, UnicodeGraphemes.defaults());
    }

    public FontTextService(List<FontSource> defaults, FontEngine engine, int faceLimit, int layoutLimit, int cachedTextLimit, UnicodeGraphemes.Source rules) {
        this(defaults, engine, faceLimit, layoutLimit, cachedTextLimit, rules, null);
    }

    /**
     * Takes defaults, named lists and the Unicode profile from the prepared resources; the rules
     * source is a fixed wrapper around that profile.
     */
    public FontTextService(FontResources resources, FontEngine engine, int faceLimit, int layoutLimit, int cachedTextLimit) {
        this(resources.defaults, engine, faceLimit, layoutLimit, cachedTextLimit, UnicodeGraphemes.fixed(resources.unicodeProfile), resources);
    }

    private FontTextService(List<FontSource> defaults, FontEngine engine, int faceLimit, int layoutLimit, int cachedTextLimit, UnicodeGraphemes.Source rules, FontResources resources) {
        // The resources argument is null on every path except the FontResources constructor, which
        // is what switches prepared-only mode on.
        this.preparedOnly = resources != null;
        // At least one face must fit, because face inserts the newly opened face before evicting;
        // with a limit of zero the loop would close the face it is about to return.
        if (faceLimit < 1 || layoutLimit < 0 || cachedTextLimit < 0) throw new IllegalArgumentException("无效字体缓存预算");
        this.faceLimit = faceLimit;
        this.layoutLimit = layoutLimit;
        this.cachedTextLimit = cachedTextLimit;
        // The match cache shares the layout budgets, so setting layoutLimit to 0 also sizes it to
        // 0.
        matching = new FontMatchCache(layoutLimit, cachedTextLimit);
        // Defaults are copied into an unmodifiable list and null elements are rejected before
        // anything else is built from them.
        this.defaults = copy(defaults);
        this.unicodeRules = Objects.requireNonNull(rules, "rules");
        unicodeProfile = Objects.requireNonNull(unicodeRules.snapshot(), "profile");
        emojiData = unicodeProfile.emoji;
        // Without resources the named lists are built synchronously from the defaults at revision
        // 1; with resources the prepared map is copied as is.
        named.putAll(resources == null ? synchronousNamed(1, this.defaults) : resources.named);
        // Every name present at construction is treated as built-in, so reload may overwrite it
        // until register replaces it.
        defaultMathTextNames.addAll(named.keySet());
        // The session is opened last, so an argument failure above never leaves a native session
        // open.
        nativeService = Objects.requireNonNull(engine, "engine").openSession();
    }

    /**
     * Returns the bundled fallback chain in the order matching tries it; each entry names the
     * script set it is tied to, an empty set for general sources, and the boolean argument is true
     * only for the colour-emoji entry.
     */
    public static List<FontSource> defaultSources(ClassLoader loader, long revision) throws IOException {
        String b = "assets/qz_uilib/fonts/";
        // The result is unmodifiable, so callers cannot reorder the chain that copy later
        // snapshots.
        return Collections.unmodifiableList(Arrays.asList(
                FontSource.resource("unifont", revision, loader, b + "unifont/unifont-16.0.04.otf", false, Collections.emptySet()),
                FontSource.resource("noto-arabic", revision, loader, b + "noto/NotoSansArabic.ttf", false, set("Arab")),
                FontSource.resource("noto-devanagari", revision, loader, b + "noto/NotoSansDevanagari.ttf", false, set("Deva")),
                FontSource.resource("noto-thai", revision, loader, b + "noto/NotoSansThai.ttf", false, set("Thai")),
                FontSource.resource("noto-color-emoji", revision, loader, b + "noto/NotoColorEmoji.ttf", true, Collections.emptySet()),
                FontSource.resource("noto-emoji-text", revision, loader, b + "noto/NotoEmoji.ttf", false, Collections.emptySet()),
                FontSource.resource("noto-bengali", revision, loader, b + "noto/NotoSansBengali.ttf", false, set("Beng")),
                FontSource.resource("noto-gurmukhi", revision, loader, b + "noto/NotoSansGurmukhi.ttf", false, set("Guru")),
                FontSource.resource("noto-gujarati", revision, loader, b + "noto/NotoSansGujarati.ttf", false, set("Gujr")),
                FontSource.resource("noto-oriya", revision, loader, b + "noto/NotoSansOriya.ttf", false, set("Orya")),
                FontSource.resource("noto-tamil", revision, loader, b + "noto/NotoSansTamil.ttf", false, set("Taml")),
                FontSource.resource("noto-telugu", revision, loader, b + "noto/NotoSansTelugu.ttf", false, set("Telu")),
                FontSource.resource("noto-kannada", revision, loader, b + "noto/NotoSansKannada.ttf", false, set("Knda")),
                FontSource.resource("noto-malayalam", revision, loader, b + "noto/NotoSansMalayalam.ttf", false, set("Mlym")),
                FontSource.resource("noto-sinhala", revision, loader, b + "noto/NotoSansSinhala.ttf", false, set("Sinh")),
                FontSource.resource("noto-symbols", revision, loader, b + "noto/NotoSansSymbols-Regular.ttf", false, Collections.emptySet())
        ));
    }

    /**
     * Builds the named lists: the math-text families, the single "math" source, the UI sans list
     * under two names, and "settings-path", which is the first math-text-mono source followed by
     * the UI list.
     */
    private static Map<String, List<FontSource>> synchronousNamed(long revision, List<FontSource> defaults) {
        Map<String, List<FontSource>> result = new LinkedHashMap<>(MathTextFontSources.namedSources(revision, defaults));
        result.put("math", Collections.singletonList(FontSource.fromResource("stix-two-math", revision, "assets/qz_uilib/fonts/math/STIXTwoMath-Regular.otf", false)));
        List<FontSource> ui = UiFontSources.sans();
        result.put("uilib-ui", ui);
        result.put("settings-ui", ui);
        // subList(0, 1) requires the math-text lists to contain a non-empty "math-text-mono"
        // entry; a missing key would fail here with a NullPointerException.
        List<FontSource> path = new ArrayList<>(result.get("math-text-mono").subList(0, 1));
        path.addAll(ui);
        result.put("settings-path", Collections.unmodifiableList(path));
        return result;
    }

    private static Set<String> set(String value) {
        return Collections.singleton(value);
    }

    /**
     * Makes an unmodifiable snapshot and rejects a null list or any null element, so later
     * matching never meets a null source.
     */
    private static List<FontSource> copy(List<FontSource> sources) {
        ArrayList<FontSource> result = new ArrayList<>(Objects.requireNonNull(sources, "sources"));
        for (FontSource s : result) Objects.requireNonNull(s, "source");
        return Collections.unmodifiableList(result);
    }

    /**
     * Runs at the top of every public call: thread ownership first, then the closed flag, then an
     * identity comparison of the rules snapshot; a new profile object swaps emoji data and
     * triggers a full invalidate with listener callbacks.
     */
    private void check() {
        if (Thread.currentThread() != thread) throw new IllegalStateException("FontTextService belongs to its creating thread");
        if (closed) throw new IllegalStateException("FontTextService is closed");
        UnicodeGraphemes.Profile next = Objects.requireNonNull(unicodeRules.snapshot(), "profile");
        if (next != unicodeProfile) {
            unicodeProfile = next;
            emojiData = next.emoji;
            invalidate();
        }
    }

    /**
     * Exists only to run check, which picks up a changed Unicode profile and invalidates if
     * needed.
     */
    public void refreshUnicodeRules() {
        check();
    }

    public long generation() {
        check();
        return generation;
    }

    public String emojiVersion() {
        check();
        return emojiData.version;
    }

    /**
     * Replaces the rules source with a fixed one around a fresh profile; the second check then
     * compares its snapshot against the current profile and invalidates when they differ.
     */
    public void reloadEmojiData(EmojiData data) {
        check();
        unicodeRules = UnicodeGraphemes.fixed(new UnicodeGraphemes.Profile(data));
        check();
    }

    /**
     * Counts are taken after check, so a pending profile change has already emptied the caches
     * before the size is read.
     */
    public int cachedFaceCount() {
        check();
        return faces.size();
    }

    public int cachedLayoutCount() {
        check();
        return layouts.size();
    }

    public List<FontSource> defaultCandidates() {
        check();
        return defaults;
    }

    /**
     * The returned handle removes the listener on close; that close also runs check, so it must be
     * called on the owning thread while the service is still open.
     */
    public AutoCloseable onInvalidated(Runnable listener) {
        check();
        invalidation.add(Objects.requireNonNull(listener, "listener"));
        return new AutoCloseable() {
            public void close() {
                check();
                invalidation.remove(listener);
            }
        };
    }

    /**
     * Stores the list prepared or copied depending on mode, removes the name from the built-in set
     * so reloads leave it alone, and invalidates so no cached layout keeps the old list.
     */
    public void register(String name, List<FontSource> candidates) {
        check();
        named.put(Objects.requireNonNull(name, "name"), preparedOnly ? FontResources.prepared(candidates) : copy(candidates));
        defaultMathTextNames.remove(name);
        invalidate();
    }

    /**
     * Refused in prepared mode; rebuilds built-in named lists at revision generation + 1, which
     * matches the generation invalidate is about to set, and replaces only names not taken over by
     * register.
     */
    public void reload(List<FontSource> candidates) {
        check();
        if (preparedOnly) throw new IllegalStateException("UI 字体重载必须发布已准备的 FontResources");
        defaults = copy(candidates);
        Map<String, List<FontSource>> refreshed = synchronousNamed(generation + 1, defaults);
        // A name that no longer appears in the rebuilt map is stored with a null list, which
        // candidates then treats as unregistered and falls back to defaults.
        for (String name : defaultMathTextNames) named.put(name, refreshed.get(name));
        invalidate();
    }

    /**
     * Swaps defaults, profile, rules and emoji data together before invalidating, so the next
     * check sees the same profile object and does not invalidate a second time.
     */
    public void reload(FontResources resources) {
        check();
        defaults = resources.defaults;
        unicodeProfile = resources.unicodeProfile;
        unicodeRules = UnicodeGraphemes.fixed(unicodeProfile);
        emojiData = unicodeProfile.emoji;
        for (String name : defaultMathTextNames) named.put(name, resources.named.get(name));
        invalidate();
    }

    /**
     * Clears every cache first, so a listener that lays out text during notification starts from
     * empty caches with the new generation.
     */
    private void invalidate() {
        generation++;
        layouts.clear();
        matching.clear();
        colors.clear();
        ink.clear();
        failures.clear();
        obfuscationPools.clear();
        // Faces are copied out and the map cleared before closing, so a failing close cannot leave
        // a closed face reachable from the cache.
        List<FontFace> retiredFaces = new ArrayList<>(faces.values());
        faces.clear();
        // Close every face and notify every listener; the first failure is rethrown with the rest suppressed.
        Throwable failure = null;
        for (FontFace face : retiredFaces) try {
            face.close();
        } catch (RuntimeException | Error error) {
            // Comparing against the stored failure avoids addSuppressed on itself, which Throwable
            // rejects with IllegalArgumentException when the same error object is thrown twice.
            if (failure == null) failure = error;
            else if (error != failure) failure.addSuppressed(error);
        }
        // Iterating a copy lets a listener close its own handle, removing itself from the list,
        // without breaking the loop.
        for (Runnable listener : new ArrayList<>(invalidation)) try {
            listener.run();
        } catch (RuntimeException | Error error) {
            if (failure == null) failure = error;
            else if (error != failure) failure.addSuppressed(error);
        }
        // Errors and runtime exceptions are rethrown unchanged only after every face was closed
        // and every listener ran.
        if (failure instanceof Error) throw (Error) failure;
        if (failure instanceof RuntimeException) throw (RuntimeException) failure;
    }

    /**
     * Returns null when no candidate opens with MATH data; otherwise the view stores only the
     * style and re-runs the selection on each call, so it follows later reloads.
     */
    public MathFont mathFont(TextStyle style) {
        check();
        Objects.requireNonNull(style, "style");
        return mathSelection(style) == null ? null : new ServiceMathFont(style);
    }

    /**
     * Tries explicit candidates or the "math" list in order, resolving each for the requested font
     * style and variation support; the first resolved source whose face opens and has MATH data
     * wins, and failures earlier in the list become diagnostics on a throwaway document.
     */
    private MathSelection mathSelection(TextStyle style) {
        check();
        List<FontSource> sources = style.candidates() == null ? named.get("math") : style.candidates();
        if (sources == null) return null;
        // In prepared mode an unprepared math source is an error rather than something to skip.
        if (preparedOnly) for (FontSource source : sources) if (!source.isPrepared()) throw new IllegalStateException("UI 数学字体尚未准备: " + source.origin);
        UnicodeText doc = new UnicodeText(TextInput.string(""), TextPolicy.NO_WRAP);
        for (FontSource candidate : sources) {
            List<FontSource> resolved;
            try {
                resolved = candidate.resolve(style.fontStyle, nativeService.supportsVariations());
            } catch (IllegalStateException | IllegalArgumentException error) {
                // The cause text is appended only when present, so wrapped parse errors keep their
                // root message in the diagnostic.
                String cause = error.getCause() == null ? "" : "; cause=" + error.getCause();
                doc.diagnostics.add(new TextLayout.Diagnostic(TextLayout.Diagnostic.Kind.FONT_RESOURCE, 0, 0, candidate.id + " (" + candidate.origin + "): " + error + cause));
                continue;
            }
            for (FontSource source : resolved) {
                FontFace current = face(source, style.logicalEm, doc);
                if (current == null || !current.hasMathData()) continue;
                // The selected style is renamed "math" and pinned to the single chosen source, so
                // later layout of math text shapes only with that face and never falls back.
                TextStyle selected = new TextStyle("math", style.logicalEm, style.color, Collections.singletonList(source), style.effects, style.decoration, style.fontStyle, style.baselineShift, style.letterSpacing, style.highlightColor, style.defaultHighlightColor, style.script);
                return new MathSelection(source, current, selected, doc.diagnostics);
            }
        }
        return null;
    }

    /**
     * Result of a math selection; the diagnostics are copied into an unmodifiable list so later
     * additions to the throwaway document cannot change them.
     */
    private static final class MathSelection {
        final FontSource source;
        final FontFace face;
        final TextStyle style;
        final List<TextLayout.Diagnostic> diagnostics;

        MathSelection(FontSource source, FontFace face, TextStyle style, List<TextLayout.Diagnostic> diagnostics) {
            this.source = source;
            this.face = face;
            this.style = style;
            this.diagnostics = Collections.unmodifiableList(new ArrayList<>(diagnostics));
        }
    }

    /**
     * MathFont view bound to one requested style; every operation calls current, so it always uses
     * the face of the present generation.
     */
    private final class ServiceMathFont implements MathFont {
        private final TextStyle requested;

        ServiceMathFont(TextStyle requested) {
            this.requested = requested;
        }

        /**
         * Throws UnsupportedOperationException instead of returning null because the view was
         * created when a math face existed and a later reload may have removed it.
         */
        private MathSelection current() {
            MathSelection selected = mathSelection(requested);
            if (selected == null) throw new UnsupportedOperationException("当前候选链没有可用数学字体");
            return selected;
        }

        /**
         * Unions glyph outline boxes translated by glyph positions; any glyph from another source
         * or with unknown outline makes the whole result UNKNOWN, and an empty layout also yields
         * UNKNOWN because left stays infinite.
         */
        public InkBounds outlineBounds(TextLayout layout) {
            MathSelection selected = current();
            float left = Float.POSITIVE_INFINITY;
            float top = Float.POSITIVE_INFINITY;
            float right = Float.NEGATIVE_INFINITY;
            float bottom = Float.NEGATIVE_INFINITY;
            for (TextLayout.Line line : layout.lines()) for (TextLayout.Glyph glyph : line.glyphs()) {
                if (!selected.source.equals(glyph.source)) return InkBounds.UNKNOWN;
                InkBounds ink = selected.face.glyphOutlineBounds(glyph.glyphId);
                if (!ink.known) return InkBounds.UNKNOWN;
                left = Math.min(left, glyph.x + ink.left);
                right = Math.max(right, glyph.x + ink.right);
                top = Math.min(top, glyph.y + ink.top);
                bottom = Math.max(bottom, glyph.y + ink.bottom);
            }
            return Float.isFinite(left) ? new InkBounds(true, left, top, right, bottom) : InkBounds.UNKNOWN;
        }

        public float constant(MathFont.Constant value) {
            Objects.requireNonNull(value, "value");
            return current().face.mathConstant(value.id);
        }

        /**
         * Lays out the string with the pinned math style on one unwrapped line and rejects the
         * result if any missing-glyph or invalid-input diagnostic appears or any glyph is id 0 or
         * a replacement.
         */
        public TextLayout text(String value) {
            Objects.requireNonNull(value, "value");
            MathSelection selected = current();
            // Integer.MAX_VALUE width together with NO_WRAP keeps the math run on a single line.
            TextLayout result = layout(value, selected.style, Integer.MAX_VALUE, TextPolicy.NO_WRAP);
            for (TextLayout.Diagnostic diagnostic : result.diagnostics()) if (diagnostic.kind == TextLayout.Diagnostic.Kind.MISSING_GLYPH || diagnostic.kind == TextLayout.Diagnostic.Kind.INVALID_INPUT) throw new UnsupportedOperationException("数学文字无法完整生成: " + diagnostic.message);
            for (TextLayout.Line line : result.lines()) for (TextLayout.Glyph glyph : line.glyphs()) if (glyph.glyphId == 0 || glyph.replacement) throw new UnsupportedOperationException("数学文字未生成有效字形");
            // Selection diagnostics are prepended only when there are any, so the common case
            // returns the layout object unchanged.
            if (selected.diagnostics.isEmpty()) return result;
            List<TextLayout.Diagnostic> diagnostics = new ArrayList<>(selected.diagnostics);
            diagnostics.addAll(result.diagnostics());
            // The rebuilt layout keeps every field of the result and only swaps in the merged
            // diagnostics; withPolicy carries the policy across.
            return new TextLayout(result.width, result.height, result.advanceWidth, result.advanceHeight, result.style, result.lines(), result.logicalText, result.originalText, result.generation, diagnostics, result.input).withPolicy(result.policy());
        }

        public TextLayout stretch(int codepoint, float minimumHeight) {
            return stretch(codepoint, minimumHeight, MathAxis.VERTICAL);
        }

        /**
         * Strict form: the result must reach the requested advance, using a glyph assembly when no
         * single variant is long enough.
         */
        public TextLayout stretch(int codepoint, float minimumAdvance, MathAxis axis) {
            return variantLayout(codepoint, minimumAdvance, Objects.requireNonNull(axis, "axis"), true);
        }

        /**
         * Non-strict form: when no variant reaches the preferred height, the largest variant is
         * used instead of building an assembly.
         */
        public TextLayout displayOperator(int codepoint, float preferredHeight) {
            return variantLayout(codepoint, preferredHeight, MathAxis.VERTICAL, false);
        }

        /**
         * Picks the smallest variant whose stretch advance is at least the target; for variants
         * 10, 15 and 22 and a target of 14 it picks 15, while a target of 30 picks none, so strict
         * mode builds an assembly and non-strict mode takes 22.
         */
        private TextLayout variantLayout(int codepoint, float minimumAdvance, MathAxis axis, boolean strict) {
            // Surrogate code points are rejected along with invalid ones, since toChars on a lone
            // surrogate would produce text that cannot shape as a math character.
            if (!Character.isValidCodePoint(codepoint) || codepoint >= 0xd800 && codepoint <= 0xdfff) throw new IllegalArgumentException("无效数学码点");
            if (!Float.isFinite(minimumAdvance) || minimumAdvance < 0f) throw new IllegalArgumentException("数学伸缩目标必须有限且非负");
            MathSelection selected = current();
            int base = selected.face.glyphIndex(codepoint);
            if (base == 0) throw new UnsupportedOperationException("数学字体缺字 U+" + Integer.toHexString(codepoint));
            List<MathData.Variant> variants = selected.face.mathVariants(base, axis);
            MathData.Variant chosen = null;
            MathData.Variant largest = null;
            float maximum = 0;
            for (MathData.Variant variant : variants) {
                maximum = Math.max(maximum, variant.stretchAdvance);
                if (largest == null || variant.stretchAdvance > largest.stretchAdvance) largest = variant;
                if (variant.stretchAdvance >= minimumAdvance && (chosen == null || variant.stretchAdvance < chosen.stretchAdvance)) chosen = variant;
            }
            // Without variants the base glyph itself stands in, measured by ink height on the
            // vertical axis or by horizontal advance; strict mode accepts it only when it already
            // reaches the target.
            if (variants.isEmpty()) {
                InkBounds baseInk = selected.face.glyphInkBounds(base);
                if (baseInk.known) {
                    maximum = axis == MathAxis.VERTICAL
                            ? baseInk.bottom - baseInk.top
                            : selected.face.glyphHorizontalAdvance(base);
                    if (!strict || maximum >= minimumAdvance)
                        chosen = new MathData.Variant(base, maximum, axis);
                }
            }
            if (chosen == null && !strict) chosen = largest;
            // An assembly failure is rethrown with axis, code point, font, em, request and the
            // largest variant size so the caller sees why stretching was impossible.
            if (chosen == null && strict) try {
                return buildMathAssembly(selected, codepoint, selected.face.mathAssembly(base, axis), minimumAdvance, axis);
            } catch (UnsupportedOperationException error) {
                throw new UnsupportedOperationException("数学伸缩不可构建 axis=" + axis + " U+" + Integer.toHexString(codepoint) + " font=" + selected.source + " em=" + requested.logicalEm + ": requested=" + minimumAdvance + ", maximumVariant=" + maximum + "; " + error.getMessage(), error);
            }
            // Reached in non-strict mode when there were no variants and the base ink was unknown,
            // leaving both chosen and largest null.
            if (chosen == null) throw new UnsupportedOperationException("数学完整字形不可用 U+" + Integer.toHexString(codepoint) + " font=" + selected.source);
            return buildMathGlyph(selected, codepoint, chosen);
        }

        /**
         * Builds a one-glyph layout whose ascent and descent come from the ink box clamped at
         * zero; left is min(0, ink left) and the glyph is drawn at x = -left so ink never starts
         * before 0. For ink left -2, ink right 12 and advance 10: left -2, width 14, glyph x 2.
         */
        private TextLayout buildMathGlyph(MathSelection selected, int codepoint, MathData.Variant variant) {
            int glyphId = variant.glyphId;
            boolean horizontal = variant.axis == MathAxis.HORIZONTAL;
            float advance = selected.face.glyphHorizontalAdvance(glyphId);
            InkBounds bounds = selected.face.glyphInkBounds(glyphId);
            if (!bounds.known) throw new UnsupportedOperationException("数学 variant 墨迹边界不可用");
            float ascent = Math.max(0f, -bounds.top);
            float descent = Math.max(0f, bounds.bottom);
            float height = ascent + descent;
            float left = Math.min(0f, bounds.left);
            float width = Math.max(advance, bounds.right) - left;
            // A horizontal variant reports its stretch advance as the cluster advance, because
            // that is the length it was chosen for; a vertical one keeps its own horizontal
            // advance.
            float logicalAdvance = horizontal ? variant.stretchAdvance : advance;
            if (horizontal) width = Math.max(width, logicalAdvance);
            String value = new String(Character.toChars(codepoint));
            int end = value.length();
            // The single glyph and cluster span the whole code point, one or two chars, so caret
            // and source mapping cover both surrogate halves.
            TextLayout.Glyph glyph = new TextLayout.Glyph(selected.source, requested.logicalEm, glyphId, 0, end, 0, end, -left, ascent, advance, 0f, false, false, bounds, requested.logicalEm, 1f, GlyphRasterStyle.NORMAL, selected.style, 0);
            TextLayout.Cluster cluster = new TextLayout.Cluster(0, end, 0, end, 0, 1, horizontal ? 0f : -left, logicalAdvance, selected.style);
            TextLayout.Line line = new TextLayout.Line(value, 0, 0, 0, end, 0, end, width, ascent, ascent, descent, height, Collections.singletonList(glyph), Collections.singletonList(cluster), Collections.emptyList());
            UnicodeText doc = new UnicodeText(TextInput.string(value), TextPolicy.NO_WRAP);
            doc.diagnostics.addAll(selected.diagnostics);
            styleDiagnostic(selected.source, selected.style, doc, 0, end);
            // Integer width and height are ceiled for the scene while the float advance values
            // stay exact.
            return new TextLayout(ceil(width), ceil(height), width, height, selected.style, Collections.singletonList(line), value, value, generation, doc.diagnostics, TextInput.string(value));
        }

        /**
         * Places assembly parts from MathAssembly offsets: horizontally along x with the total
         * advance equal to the stretch advance, vertically stacked upward at y = -offset with the
         * advance equal to the widest part. Ink and advance are fetched once per distinct glyph id
         * through the local maps.
         */
        private TextLayout buildMathAssembly(MathSelection selected, int codepoint, MathData.Assembly assembly, float minimumAdvance, MathAxis axis) {
            // An assembly for another axis is rejected; a null assembly is passed on to
            // MathAssembly.build as is.
            if (assembly != null && assembly.axis != axis) throw new UnsupportedOperationException("assembly 轴与请求不一致");
            MathAssembly.Result result = MathAssembly.build(assembly, minimumAdvance);
            boolean horizontal = axis == MathAxis.HORIZONTAL;
            List<MathAssembly.Placement> positions = result.placements();
            List<InkBounds> bounds = new ArrayList<>(positions.size());
            float[] advances = new float[positions.size()];
            Map<Integer, InkBounds> partInk = new HashMap<>();
            Map<Integer, Float> partAdvance = new HashMap<>();
            // Bounds start at zero rather than infinity, so the box always includes the origin and
            // ascent = -top is never negative.
            float left = 0f, right = 0f, top = 0f, bottom = 0f, advance = 0f;
            for (int i = 0; i < positions.size(); i++) {
                MathAssembly.Placement position = positions.get(i);
                int id = position.part.glyphId;
                InkBounds ink = partInk.get(id);
                if (ink == null) {
                    ink = selected.face.glyphInkBounds(id);
                    if (!ink.known) throw new UnsupportedOperationException("assembly 部件墨迹不可用");
                    partInk.put(id, ink);
                    partAdvance.put(id, selected.face.glyphHorizontalAdvance(id));
                }
                bounds.add(ink);
                advances[i] = partAdvance.get(id);
                float x = horizontal ? position.offset : 0f;
                float y = horizontal ? 0f : -position.offset;
                advance = horizontal ? result.stretchAdvance : Math.max(advance, advances[i]);
                left = Math.min(left, x + ink.left);
                right = Math.max(right, horizontal ? Math.max(result.stretchAdvance, x + ink.right) : Math.max(advances[i], ink.right));
                top = Math.min(top, y + ink.top);
                bottom = Math.max(bottom, y + ink.bottom);
            }
            // Width is measured from the leftmost ink, and the glyph x values below subtract left
            // so the box starts at zero.
            float ascent = -top, descent = bottom, height = ascent + descent, width = right - left;
            String value = new String(Character.toChars(codepoint));
            int end = value.length();
            List<TextLayout.Glyph> glyphs = new ArrayList<>(positions.size());
            for (int i = 0; i < positions.size(); i++) {
                MathAssembly.Placement position = positions.get(i);
                InkBounds ink = bounds.get(i);
                // Neighbouring parts overlap; each part is clipped at the midpoint of the overlap.
                float clipLeft = ink.left, clipRight = ink.right, clipTop = ink.top, clipBottom = ink.bottom;
                // Horizontally the left clip of part i is the midpoint between the previous part's
                // ink right and this part's ink left in absolute coordinates, made local by
                // subtracting the offset; with previous offset 0 and ink right 10, and this offset
                // 8 and ink left 0, the midpoint is 9 and the local clip is 1.
                if (i > 0) {
                    MathAssembly.Placement previous = positions.get(i - 1);
                    InkBounds prior = bounds.get(i - 1);
                    if (horizontal) clipLeft = Math.max(clipLeft, ((previous.offset + prior.right) + (position.offset + ink.left)) / 2f - position.offset);
                    else clipBottom = Math.min(clipBottom, ((-previous.offset + prior.top) - position.offset + ink.bottom) / 2f + position.offset);
                }
                // Vertical parts work the same way with y = -offset: the top clip is the midpoint
                // between this part's ink top and the next part's ink bottom, so adjacent parts
                // never paint over each other.
                if (i + 1 < positions.size()) {
                    MathAssembly.Placement next = positions.get(i + 1);
                    InkBounds after = bounds.get(i + 1);
                    if (horizontal) clipRight = Math.min(clipRight, (position.offset + ink.right + next.offset + after.left) / 2f - position.offset);
                    else clipTop = Math.max(clipTop, ((-position.offset + ink.top) - next.offset + after.bottom) / 2f + position.offset);
                }
                // Each part keeps its unclipped ink bounds for measurement and carries the clip
                // box as its paint clip.
                glyphs.add(new TextLayout.Glyph(selected.source, requested.logicalEm, position.part.glyphId, 0, end, 0, end, -left + (horizontal ? position.offset : 0f), ascent - (horizontal ? 0f : position.offset), advances[i], 0f, false, false, bounds.get(i), requested.logicalEm, 1f, GlyphRasterStyle.NORMAL, selected.style, 0, new InkBounds(true, clipLeft, clipTop, clipRight, clipBottom)));
            }
            // One cluster covers every part, so the assembly acts as a single character for caret
            // and hit testing.
            TextLayout.Cluster cluster = new TextLayout.Cluster(0, end, 0, end, 0, glyphs.size(), -left, advance, selected.style);
            TextLayout.Line line = new TextLayout.Line(value, 0, 0, 0, end, 0, end, width, ascent, ascent, descent, height, glyphs, Collections.singletonList(cluster), Collections.emptyList());
            UnicodeText doc = new UnicodeText(TextInput.string(value), TextPolicy.NO_WRAP);
            doc.diagnostics.addAll(selected.diagnostics);
            styleDiagnostic(selected.source, selected.style, doc, 0, end);
            return new TextLayout(ceil(width), ceil(height), width, height, selected.style, Collections.singletonList(line), value, value, generation, doc.diagnostics, TextInput.string(value), new TextLayout.MathAssemblyFacts(selected.source, requested.logicalEm, generation, axis, assembly.italicCorrection));
        }

        /**
         * Requires the current generation and glyphs from the current source and em; returns the
         * topmost known radical-bar box, the one with the smallest y + top, in layout coordinates,
         * or UNKNOWN when no glyph has one.
         */
        public InkBounds radicalBarBounds(TextLayout layout) {
            MathSelection selected = current();
            if (layout.generation != generation) throw new IllegalArgumentException("数学布局已换代");
            InkBounds result = InkBounds.UNKNOWN;
            for (TextLayout.Line line : layout.lines()) for (TextLayout.Glyph g : line.glyphs()) {
                if (!g.source.equals(selected.source) || g.logicalEm != requested.logicalEm) throw new IllegalArgumentException("数学布局不是当前字体实例");
                InkBounds bar = selected.face.glyphRadicalBarBounds(g.glyphId);
                if (bar.known && (!result.known || g.y + bar.top < result.top)) result = new InkBounds(true, g.x + bar.left, g.y + bar.top, g.x + bar.right, g.y + bar.bottom);
            }
            return result;
        }

        /**
         * Extends the topmost radical bar to the x position right: extra = right - (glyph x + bar
         * right), so for glyph x 5, bar right 20 and right 30 the bar grows by 5. A bar already
         * long enough returns the same layout; no bar or no finite split column returns null.
         */
        public TextLayout extendRadicalBar(TextLayout layout, float right) {
            Objects.requireNonNull(layout, "layout");
            if (!Float.isFinite(right)) throw new IllegalArgumentException("无效根号横线跨度");
            MathSelection selected = current();
            if (layout.generation != generation) throw new IllegalArgumentException("数学布局已换代，须重新布局后延长顶横");
            TextLayout.Glyph terminal = null;
            InkBounds bar = InkBounds.UNKNOWN;
            float top = Float.POSITIVE_INFINITY;
            for (TextLayout.Line line : layout.lines()) for (TextLayout.Glyph g : line.glyphs()) {
                if (!g.source.equals(selected.source) || g.logicalEm != requested.logicalEm) throw new IllegalArgumentException("数学布局不是当前字体实例");
                InkBounds candidate = selected.face.glyphRadicalBarBounds(g.glyphId);
                if (candidate.known && g.y + candidate.top < top) {
                    terminal = g;
                    bar = candidate;
                    top = g.y + candidate.top;
                }
            }
            if (terminal == null) return null;
            float extra = right - terminal.x - bar.right;
            if (extra <= 0f) return layout;
            // The split column is taken at ratio 1, in layout units; sample recomputes it later
            // for the raster em.
            float split = radicalSplit(selected.face, terminal.glyphId, 1f);
            if (!Float.isFinite(split)) return null;
            TextLayout.GlyphXExtension extension = new TextLayout.GlyphXExtension(split, extra);
            List<TextLayout.Line> lines = new ArrayList<>();
            for (TextLayout.Line line : layout.lines()) {
                List<TextLayout.Glyph> glyphs = new ArrayList<>();
                for (TextLayout.Glyph g : line.glyphs()) {
                    if (g != terminal) { glyphs.add(g); continue; }
                    // Only the terminal glyph is replaced, gaining the x extension and ink widened
                    // to the right by extra; every other glyph is kept as the same object.
                    glyphs.add(new TextLayout.Glyph(g.source, g.size, g.glyphId, g.logicalStart, g.logicalEnd, g.sourceStart, g.sourceEnd, g.x, g.y, g.xAdvance, g.yAdvance, g.color, g.replacement, extendedInk(g.inkBounds, extra), g.logicalEm, g.rasterToLayout, g.rasterStyle, g.resolvedStyle, g.clusterIndex, g.paintClip, extension));
                }
                lines.add(new TextLayout.Line(line.text, line.x, line.y, line.logicalStart, line.logicalEnd, line.sourceStart, line.sourceEnd, Math.max(line.advance, right), line.baseline, line.ascent, line.descent, line.lineHeight, glyphs, line.clusters(), line.decorations(), line.paragraphRtl));
            }
            // Height is unchanged; width and line advance grow to right only when right exceeds
            // the current advance.
            return new TextLayout(ceil(Math.max(layout.advanceWidth, right)), layout.height, Math.max(layout.advanceWidth, right), layout.advanceHeight, layout.style, lines, layout.logicalText, layout.originalText, layout.generation, layout.diagnostics(), layout.input, layout.mathAssembly).withPolicy(layout.policy());
        }

        /**
         * Returns NaN unless the layout is exactly one glyph on one line and not an assembly;
         * otherwise the glyph x plus the font's top-accent attachment, or NaN when the font has
         * none.
         */
        public float topAccentAttachment(TextLayout layout) {
            Objects.requireNonNull(layout, "layout");
            MathSelection selected = current();
            if (layout.generation != generation) throw new IllegalArgumentException("数学布局已换代，须重新布局后查询附件点");
            TextLayout.Glyph single = null;
            int count = 0;
            for (TextLayout.Line line : layout.lines()) for (TextLayout.Glyph glyph : line.glyphs()) {
                if (!glyph.source.equals(selected.source) || glyph.logicalEm != requested.logicalEm) throw new IllegalArgumentException("数学布局不是当前字体实例");
                single = glyph;
                count++;
            }
            TextLayout.MathAssemblyFacts assembly = assemblyFacts(layout, selected);
            if (count != 1 || layout.lines().size() != 1 || assembly != null) return Float.NaN;
            float attachment = selected.face.mathTopAccentAttachment(single.glyphId);
            return Float.isNaN(attachment) ? Float.NaN : single.x + attachment;
        }

        /**
         * Assembly facts take precedence; otherwise the correction of the last glyph visited,
         * which is the last glyph of the last line, and 0 for a layout with no glyphs.
         */
        public float italicCorrection(TextLayout layout) {
            Objects.requireNonNull(layout, "layout");
            MathSelection selected = current();
            if (layout.generation != generation) throw new IllegalArgumentException("数学布局已换代，须重新布局后查询修正");
            TextLayout.Glyph terminal = null;
            for (TextLayout.Line line : layout.lines()) for (TextLayout.Glyph glyph : line.glyphs()) {
                if (!glyph.source.equals(selected.source) || glyph.logicalEm != requested.logicalEm) throw new IllegalArgumentException("数学布局不是当前字体实例");
                terminal = glyph;
            }
            TextLayout.MathAssemblyFacts assembly = assemblyFacts(layout, selected);
            return assembly != null ? assembly.italicCorrection
                    : terminal == null ? 0f : selected.face.mathItalicCorrection(terminal.glyphId);
        }

        /**
         * Assembly facts from another source, em or generation are rejected, so facts cannot leak
         * between font instances or across reloads.
         */
        private TextLayout.MathAssemblyFacts assemblyFacts(TextLayout layout, MathSelection selected) {
            TextLayout.MathAssemblyFacts assembly = layout.mathAssembly;
            if (assembly != null && (!assembly.source.equals(selected.source)
                    || assembly.logicalEm != requested.logicalEm
                    || assembly.generation != generation))
                throw new IllegalArgumentException("数学 assembly 不是当前字体实例");
            return assembly;
        }
    }

    /**
     * Explicit candidates win, checked for preparation in prepared mode; then the list registered
     * under the style's font name; an unknown name falls back to the defaults without a
     * diagnostic.
     */
    private List<FontSource> candidates(TextStyle style) {
        if (style.candidates() != null) {
            if (preparedOnly) for (FontSource source : style.candidates()) if (!source.isPrepared()) throw new IllegalStateException("UI 显式字体尚未准备: " + source.origin);
            return style.candidates();
        }
        List<FontSource> result = named.get(style.font);
        return result == null ? defaults : result;
    }

    public TextLayout layout(String text, TextStyle style, int width) {
        return layout(text, style, width, TextPolicy.NORMAL);
    }

    /**
     * Styles carrying effects, decoration, baseline shift, letter spacing, highlight or script go
     * through the attributed path as one span over the text, and a non-normal font style goes
     * through it as plain attributed text; only fully plain styles use the LayoutKey cache.
     */
    public TextLayout layout(String text, TextStyle style, int width, TextPolicy policy) {
        check();
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(style, "style");
        Objects.requireNonNull(policy, "policy");
        if (!style.effects.equals(TextEffects.NORMAL) || !style.decoration.equals(TextDecoration.NONE) || style.baselineShift != 0f || style.letterSpacing != 0f || style.highlightColor != null || !style.script.equals(TextScript.NONE))
            return layout(new AttributedText(TextInput.string(text), text, style, text.isEmpty() ? Collections.emptyList() : Collections.singletonList(new StyleSpan(0, text.length(), style))), width, policy);
        // Candidates are resolved before the font-style branch, so an unprepared explicit source
        // throws in prepared mode on every remaining path.
        List<FontSource> sources = candidates(style);
        if (!style.fontStyle.equals(FontStyle.NORMAL)) return layout(AttributedText.plain(TextInput.string(text), style), width, policy);
        // The key holds text, sources, em, width and policy but not colour, so a hit is rebound to
        // the caller's style before it is returned.
        LayoutKey key = new LayoutKey(text, sources, style.logicalEm, width, policy);
        FontLayoutEntry cached = layouts.get(key);
        if (cached != null) return rebindResolvedStyle(cached.geometry, style, key.sources);
        TextLayout result = build(TextInput.string(text), text, style, width, policy, sources);
        // Layouts of texts longer than cachedTextLimit chars are built but never stored.
        if (layoutLimit > 0 && text.length() <= cachedTextLimit) {
            layouts.put(key, new FontLayoutEntry(result));
            trim(layouts, layoutLimit);
        }
        return result;
    }

    /**
     * Refuses to rebind unless both styles resolve to the same sources and agree on em, effects,
     * decoration, shift, spacing, script and highlight; when only paint fields differ, every
     * glyph, cluster and decoration is rebuilt carrying the new style.
     */
    private TextLayout rebindResolvedStyle(TextLayout cached, TextStyle style, List<FontSource> resolvedSources) {
        if (!candidates(cached.style).equals(resolvedSources) || !candidates(style).equals(resolvedSources) || cached.style.logicalEm != style.logicalEm || !cached.style.effects.equals(style.effects) || !cached.style.decoration.equals(style.decoration) || cached.style.baselineShift != style.baselineShift || cached.style.letterSpacing != style.letterSpacing || !cached.style.script.equals(style.script) || !Objects.equals(cached.style.highlightColor, style.highlightColor))
            throw new IllegalArgumentException("缓存样式没有等价的实际字体身份");
        // With the same font and the same default highlight colour, withStyle on the cached layout
        // is enough and nothing is copied.
        if (cached.style.sameFont(style) && cached.style.defaultHighlightColor == style.defaultHighlightColor) return cached.withStyle(style);
        List<TextLayout.Line> lines = new ArrayList<>();
        for (TextLayout.Line line : cached.lines()) {
            List<TextLayout.Glyph> glyphs = new ArrayList<>();
            List<TextLayout.Cluster> clusters = new ArrayList<>();
            List<TextLayout.Decoration> decorations = new ArrayList<>();
            for (TextLayout.Glyph g : line.glyphs()) glyphs.add(new TextLayout.Glyph(g.source, g.size, g.glyphId, g.logicalStart, g.logicalEnd, g.sourceStart, g.sourceEnd, g.x, g.y, g.xAdvance, g.yAdvance, g.color, g.replacement, g.inkBounds, g.logicalEm, g.rasterToLayout, g.rasterStyle, style, g.clusterIndex, g.paintClip, g.xExtension));
            for (TextLayout.Cluster c : line.clusters()) clusters.add(new TextLayout.Cluster(c.logicalStart, c.logicalEnd, c.sourceStart, c.sourceEnd, c.glyphIndexStart, c.glyphIndexEnd, c.x, c.advance, style, c.rtl));
            // Highlight decorations keep their own colour; underline and strike take the new
            // style's colour.
            for (TextLayout.Decoration d : line.decorations()) decorations.add(new TextLayout.Decoration(d.kind, d.x, d.y, d.width, d.height, d.kind == TextLayout.Decoration.Kind.HIGHLIGHT ? d.color : style.color, d.logicalStart, d.logicalEnd, d.sourceStart, d.sourceEnd));
            lines.add(new TextLayout.Line(line.text, line.x, line.y, line.logicalStart, line.logicalEnd, line.sourceStart, line.sourceEnd, line.advance, line.baseline, line.ascent, line.descent, line.lineHeight, glyphs, clusters, decorations, line.paragraphRtl));
        }
        return new TextLayout(cached.width, cached.height, cached.advanceWidth, cached.advanceHeight, style, lines, cached.logicalText, cached.originalText, cached.generation, cached.diagnostics(), cached.input).withPolicy(cached.policy());
    }

    /**
     * A TextInput is always laid out through the attributed path and is never cached by LayoutKey.
     */
    public TextLayout layout(TextInput text, TextStyle style, int width, TextPolicy policy) {
        check();
        Objects.requireNonNull(style, "style");
        Objects.requireNonNull(policy, "policy");
        return layout(AttributedText.plain(Objects.requireNonNull(text, "text"), style), width, policy);
    }
    /**
     * Returns a cached face, or null when the key failed before; otherwise opens it and records an
     * IllegalState or IllegalArgument failure for later calls, while any other exception
     * propagates. Each failure message is added to a document at most once.
     */
    private FontFace face(FontSource source, float size, UnicodeText doc) {
        FaceKey key = new FaceKey(source, size);
        FontFace found = faces.get(key);
        if (found != null) return found;
        String failure = failures.get(key);
        if (failure == null) {
            try {
                found = source.openFace(nativeService, size);
            } catch (IllegalStateException | IllegalArgumentException error) {
                failure = error.toString();
                failures.put(key, failure);
                trim(failures, faceLimit);
            }
            if (found != null) {
                // The new face goes to the access-order tail, so eviction closes the least
                // recently used faces and never the one just inserted while faceLimit is at least
                // 1.
                faces.put(key, found);
                while (faces.size() > faceLimit) {
                    FaceKey oldest = faces.keySet().iterator().next();
                    faces.remove(oldest).close();
                }
                return found;
            }
        }
        String message = source + " (" + source.origin + "): " + failure;
        for (TextLayout.Diagnostic d : doc.diagnostics) if (d.kind == TextLayout.Diagnostic.Kind.FONT_RESOURCE && d.message.equals(message)) return null;
        doc.diagnostics.add(new TextLayout.Diagnostic(TextLayout.Diagnostic.Kind.FONT_RESOURCE, 0, 0, message));
        return null;
    }

    /**
     * Caches per source, size and glyph whether the face draws it as a colour glyph; matching
     * compares this flag with the emoji flag, and the cache is trimmed to 1024 entries.
     */
    private boolean color(FontSource source, float size, int glyph, FontFace face) {
        ColorKey key = new ColorKey(source, size, glyph);
        Boolean found = colors.get(key);
        if (found == null) {
            found = face.hasColorGlyph(glyph);
            colors.put(key, found);
            trim(colors, 1024);
        }
        return found;
    }

    /**
     * Ink bounds are cached per source, size, glyph and raster style up to 1024 entries; the face
     * must reopen because the glyph was already matched to it, so a failure here throws rather
     * than degrading.
     */
    private InkBounds inkBounds(FontSource source, float size, int glyph, GlyphRasterStyle variant, UnicodeText doc) {
        InkKey key = new InkKey(source, size, glyph, variant);
        InkBounds result = ink.get(key);
        if (result == null) {
            FontFace face = face(source, size, doc);
            if (face == null) throw new IllegalStateException("已匹配字体无法取得真实墨迹边界");
            result = face.glyphInkBounds(glyph, variant);
            ink.put(key, result);
            trim(ink, 1024);
        }
        return result;
    }

    /**
     * Removes least recently accessed entries, which come first in an access-ordered
     * LinkedHashMap, until the size fits.
     */
    private static <K, V> void trim(LinkedHashMap<K, V> cache, int limit) {
        while (cache.size() > limit) cache.remove(cache.keySet().iterator().next());
    }

    /**
     * Walks the paragraph's units, skipping inline boxes, and assigns a font to each matching
     * range; ranges that are invisible or start with a tab keep a null source and later become
     * plain advance cells. The independent map memoises matches only within this call.
     */
    private void match(UnicodeText doc, List<UnicodeText.Unit> units, Bidi bidi, int paragraphStart, TextPolicy policy) {
        Map<FontMatchCache.MatchKey, FontSource> independent = new HashMap<>();
        for (int i = 0; i < units.size();) {
            if (units.get(i).inlineBox != null) { i++; continue; }
            MatchingRange range = matchingRange(units, i, bidi, paragraphStart);
            List<FontSource> sources = resolvedCandidates(range.first.shapeStyle, doc);
            if (UnicodeText.visible(doc.display, range.first.start, range.end) && doc.display.charAt(range.first.start) != '\t')
                publishMatch(doc, units, range, selectFont(doc, range, policy, sources, independent));
            i = range.unitEnd;
        }
    }

    /**
     * Complex-script ranges extend over following units with the same script, bidi level and
     * shaping font, stopping at emoji and inline boxes; other scripts match one unit at a time.
     * Even bidi levels shape LTR and odd levels RTL.
     */
    private static MatchingRange matchingRange(List<UnicodeText.Unit> units, int from, Bidi bidi, int paragraphStart) {
        UnicodeText.Unit first = units.get(from);
        boolean contextual = UnicodeText.complex(first.script);
        int level = bidi.getLevelAt(first.start - paragraphStart);
        int to = from + 1;
        if (contextual) while (to < units.size() && units.get(to).inlineBox == null && units.get(to).script == first.script && !units.get(to).emoji && bidi.getLevelAt(units.get(to).start - paragraphStart) == level && sameShapingFont(units.get(to).shapeStyle, first.shapeStyle)) to++;
        return new MatchingRange(from, to, first, units.get(to - 1).end, contextual, (level & 1) == 0 ? ShapeDirection.LTR : ShapeDirection.RTL);
    }

    /**
     * Tries the per-call memo, then the cross-call match cache, then a scan of the resolved
     * candidates, and finally a stable replacement. Contextual ranges get no key, because their
     * shaping depends on surrounding text, so they are scanned every time.
     */
    private FontSelection selectFont(UnicodeText doc, MatchingRange range, TextPolicy policy, List<FontSource> sources, Map<FontMatchCache.MatchKey, FontSource> independent) {
        UnicodeText.Unit first = range.first;
        TextStyle style = first.shapeStyle;
        String matchText = range.contextual ? null : doc.display.substring(first.start, range.end);
        FontMatchCache.MatchKey key = matchText == null ? null : new FontMatchCache.MatchKey(sources, style.fontStyle, style.logicalEm, first.script, first.emoji, range.direction, policy.language, matchText);
        FontSource cached = key == null ? null : independent.get(key);
        boolean resourceFailure = false;
        if (cached != null) {
            if (face(cached, style.logicalEm, doc) != null) return new FontSelection(cached, false, 0);
            resourceFailure = true;
        }
        // A remembered match is only reused when every earlier candidate still opens.
        cached = key == null ? null : matching.matched(key);
        // The walk stops at the remembered candidate; if it or any earlier candidate failed to
        // open, the loop breaks and the full scan below runs instead.
        if (cached != null) for (FontSource candidate : sources) {
            FontFace available = face(candidate, style.logicalEm, doc);
            if (available == null) resourceFailure = true;
            if (candidate == cached) {
                if (available == null || resourceFailure) break;
                independent.put(key, cached);
                return new FontSelection(cached, false, 0);
            }
        }
        for (FontSource candidate : sources) {
            FontFace available = face(candidate, style.logicalEm, doc);
            if (available == null) { resourceFailure = true; continue; }
            if (!candidateMatches(doc, range, policy, matchText, candidate, available)) continue;
            if (key != null) {
                independent.put(key, candidate);
                // The cross-call cache is updated only when no candidate failed to open, since a
                // failure may be temporary and would change which candidate wins.
                if (!resourceFailure) matching.remember(key, candidate);
            }
            return new FontSelection(candidate, false, 0);
        }
        return stableReplacement(doc, range, sources);
    }

    /**
     * Contextual ranges require script support and are shaped inside the whole display string;
     * others shape the match text alone. Every visible cluster's glyph must be non-zero with a
     * colour flag equal to the emoji flag, and an emoji range needs exactly one visible glyph.
     */
    private boolean candidateMatches(UnicodeText doc, MatchingRange range, TextPolicy policy, String matchText, FontSource candidate, FontFace face) {
        UnicodeText.Unit first = range.first;
        String script = UScript.getShortName(first.script);
        float em = first.shapeStyle.logicalEm;
        if (range.contextual && !face.supportsScript(script)) return false;
        String context = range.contextual ? doc.display : matchText;
        int from = range.contextual ? first.start : 0;
        int limit = range.contextual ? range.end : matchText.length();
        List<ShapedGlyph> shaped = face.shape(context, from, limit, range.direction, policy.language, script, !range.contextual, !range.contextual);
        if (shaped.isEmpty()) return false;
        // The limit is added to the cluster set so higher() on the last cluster returns the range
        // end instead of null.
        TreeSet<Integer> clusters = new TreeSet<>();
        clusters.add(limit);
        for (ShapedGlyph glyph : shaped) clusters.add(glyph.cluster);
        int visible = 0;
        for (ShapedGlyph glyph : shaped) if (glyph.cluster < limit && UnicodeText.visible(context, glyph.cluster, clusters.higher(glyph.cluster))) {
            visible++;
            if (glyph.glyphId == 0 || color(candidate, em, glyph.glyphId, face) != first.emoji) return false;
        }
        return !first.emoji || visible == 1;
    }

    /**
     * Adds a MISSING_GLYPH diagnostic, then prefers the first candidate with a monochrome U+FFFD
     * glyph, then the first whose glyph 0 is monochrome; with neither, it throws with every
     * diagnostic collected so far.
     */
    private FontSelection stableReplacement(UnicodeText doc, MatchingRange range, List<FontSource> sources) {
        doc.diagnostics.add(new TextLayout.Diagnostic(TextLayout.Diagnostic.Kind.MISSING_GLYPH, doc.source(range.first.start), doc.source(range.end), "候选列表无法正确生成 " + UScript.getShortName(range.first.script) + " 范围；使用列表内稳定替代"));
        float em = range.first.shapeStyle.logicalEm;
        for (FontSource candidate : sources) {
            FontFace face = face(candidate, em, doc);
            if (face == null) continue;
            int id = face.glyphIndex(0xfffd);
            if (id != 0 && !color(candidate, em, id, face)) return new FontSelection(candidate, true, id);
        }
        for (FontSource candidate : sources) {
            FontFace face = face(candidate, em, doc);
            if (face != null && !color(candidate, em, 0, face)) return new FontSelection(candidate, true, 0);
        }
        StringBuilder failure = new StringBuilder("候选列表无有效文字字体，不能生成稳定替代: ").append(sources);
        for (TextLayout.Diagnostic diagnostic : doc.diagnostics) failure.append("\n").append(diagnostic.kind).append(": ").append(diagnostic.message);
        throw new IllegalStateException(failure.toString());
    }

    /**
     * Writes the chosen source to every unit of the range, together with the replacement flag and
     * glyph id when a replacement was chosen, and adds style-fallback diagnostics for the range.
     */
    private void publishMatch(UnicodeText doc, List<UnicodeText.Unit> units, MatchingRange range, FontSelection selected) {
        styleDiagnostic(selected.source, range.first.shapeStyle, doc, range.first.start, range.end);
        for (int k = range.unitStart; k < range.unitEnd; k++) {
            UnicodeText.Unit unit = units.get(k);
            unit.source = selected.source;
            if (selected.replacement) {
                unit.replacement = true;
                unit.replacementId = selected.replacementId;
            }
        }
    }

    private static final class MatchingRange {
        final int unitStart, unitEnd, end;
        final UnicodeText.Unit first;
        final boolean contextual;
        final ShapeDirection direction;
        MatchingRange(int unitStart, int unitEnd, UnicodeText.Unit first, int end, boolean contextual, ShapeDirection direction) {
            this.unitStart = unitStart;
            this.unitEnd = unitEnd;
            this.first = first;
            this.end = end;
            this.contextual = contextual;
            this.direction = direction;
        }
    }

    private static final class FontSelection {
        final FontSource source;
        final boolean replacement;
        final int replacementId;
        FontSelection(FontSource source, boolean replacement, int replacementId) {
            this.source = source;
            this.replacement = replacement;
            this.replacementId = replacementId;
        }
    }

    /**
     * Expands each requested source for the font style and variation support; a source that fails
     * to resolve is skipped with a diagnostic, and the result is cached only when no diagnostic
     * was added, so a failing list is retried next time.
     */
    private List<FontSource> resolvedCandidates(TextStyle style, UnicodeText doc) {
        List<FontSource> requested = candidates(style);
        boolean variations = nativeService.supportsVariations();
        FontMatchCache.CandidatesKey key = new FontMatchCache.CandidatesKey(requested, style.fontStyle, variations);
        List<FontSource> known = matching.resolved(key);
        if (known != null) return known;
        int diagnostics = doc.diagnostics.size();
        List<FontSource> result = new ArrayList<>();
        for (FontSource source : requested) {
            try {
                result.addAll(source.resolve(style.fontStyle, variations));
            } catch (RuntimeException error) {
                doc.diagnostics.add(new TextLayout.Diagnostic(TextLayout.Diagnostic.Kind.FONT_RESOURCE, 0, 0, source + " (" + source.origin + "): SFNT元数据解析失败: " + error));
            }
        }
        List<FontSource> resolved = Collections.unmodifiableList(result);
        if (doc.diagnostics.size() == diagnostics) matching.remember(key, resolved);
        return resolved;
    }

    /**
     * STYLE_FALLBACK is reported when the actual face style differs from the request, and
     * UNSUPPORTED when the face has variation axes but the backend cannot apply them.
     */
    private void styleDiagnostic(FontSource source, TextStyle style, UnicodeText doc, int start, int end) {
        if (!source.actualStyle().equals(style.fontStyle)) doc.diagnostics.add(new TextLayout.Diagnostic(TextLayout.Diagnostic.Kind.STYLE_FALLBACK, doc.source(start), doc.sourceEnd(end), "请求=" + style.fontStyle + " 实际=" + source.actualStyle() + " family=" + source.metadata().family + " origin=" + source.origin + " face=" + source.faceIndex + " axes=" + source.axisValues()));
        if (!nativeService.supportsVariations() && !source.metadata().axes.isEmpty()) doc.diagnostics.add(new TextLayout.Diagnostic(TextLayout.Diagnostic.Kind.UNSUPPORTED, doc.source(start), doc.sourceEnd(end), "字体后端不支持可变轴，采用静态实际成员: " + source));
    }

    private TextLayout build(TextInput input, String original, TextStyle style, int width, TextPolicy policy, List<FontSource> sources) {
        // The em limit of 32767 is enforced here for the plain-string path; sample enforces the
        // same bound for raster ems.
        if (style.logicalEm > 32_767f) throw new IllegalArgumentException("native em 字号上限为32767");
        return build(AttributedText.plain(input, style), original, width, policy);
    }

    public TextLayout layout(AttributedText text, float width, TextPolicy policy) {
        check();
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(policy, "policy");
        // Width must be finite; a negative width is accepted here and treated as 0 during line
        // selection.
        if (!Float.isFinite(width)) throw new IllegalArgumentException("无效布局宽度");
        AttributedText resolved = supportedText(resolveScripts(text));
        AttributedKey key = new AttributedKey(resolved, width, policy);
        FontLayoutEntry cached = layouts.get(key);
        if (cached == null) {
            AttributedText positioned = positionStyles(resolved);
            cached = new FontLayoutEntry(build(positioned, positioned.originalText, width, policy));
            // The cache limit applies to the input text length, the same measure as the
            // plain-string path.
            if (layoutLimit > 0 && positioned.input.text.length() <= cachedTextLimit) {
                layouts.put(key, cached);
                trim(layouts, layoutLimit);
            }
        }
        return cached.paint(resolved);
    }

    public TextStyle resolveStyle(TextStyle style) {
        return resolveScript(style);
    }

    public TextStyle resolveScript(TextStyle style) {
        check();
        return resolveScript(Objects.requireNonNull(style, "style"), new UnicodeText(TextInput.string("")));
    }

    /**
     * Runs only when a base, span or trailing style has a script; each distinct style is resolved
     * once through the map, and only diagnostics produced here are appended to the text's own.
     */
    private AttributedText resolveScripts(AttributedText value) {
        boolean needed = !value.baseStyle.script.equals(TextScript.NONE) || !value.trailingStyle.script.equals(TextScript.NONE);
        for (StyleSpan span : value.spans()) needed |= !span.style.script.equals(TextScript.NONE);
        if (!needed) return value;
        UnicodeText doc = new UnicodeText(value.input);
        int existing = doc.diagnostics.size();
        Map<TextStyle, TextStyle> resolved = new HashMap<>();
        Function<TextStyle, TextStyle> resolve = style -> resolved.computeIfAbsent(style, key -> resolveScript(key, doc));
        TextStyle base = resolve.apply(value.baseStyle);
        List<StyleSpan> spans = new ArrayList<>();
        for (StyleSpan span : value.spans()) spans.add(new StyleSpan(span.logicalStart, span.logicalEnd, resolve.apply(span.style)));
        TextStyle trailing = resolve.apply(value.trailingStyle);
        List<TextLayout.Diagnostic> diagnostics = new ArrayList<>(value.diagnostics());
        diagnostics.addAll(doc.diagnostics.subList(existing, doc.diagnostics.size()));
        return new AttributedText(value.input, value.originalText, base, spans, trailing, diagnostics).withInlineBoxes(value.inlineBoxes());
    }

    /**
     * Applies script steps in order: a step with an em resets the size and depth, every other step
     * picks the first openable face at the current em and scales em and baseline shift. With MATH
     * data the first level scales by scriptPercent/100 and the second by
     * scriptScriptPercent/scriptPercent, so 70 and 50 give 0.7 and then about 0.714, a total of
     * 0.5.
     */
    private TextStyle resolveScript(TextStyle style, UnicodeText doc) {
        if (style.script.equals(TextScript.NONE)) return style;
        float em = style.logicalEm;
        float shift = style.baselineShift;
        int depth = 0;
        for (TextScript.Step step : style.script.steps()) {
            if (step.em != null) { em = step.em; depth = 0; continue; }
            TextStyle current = style.withScript(TextScript.NONE).withEm(em);
            FontFace selected = null;
            for (FontSource source : resolvedCandidates(current, doc)) {
                FontFace candidate = face(source, em, doc);
                if (candidate != null) { selected = candidate; break; }
            }
            if (selected == null) throw new IllegalStateException("上下标候选列表无有效文字字体: " + candidates(current));
            FontMetrics metrics = selected.metrics();
            float scale, rise, drop;
            if (selected.hasMathData()) {
                float first = selected.mathConstant(MathFont.Constant.SCRIPT_PERCENT_SCALE_DOWN.id);
                float second = selected.mathConstant(MathFont.Constant.SCRIPT_SCRIPT_PERCENT_SCALE_DOWN.id);
                // Depths beyond the second keep scale 1, so third-level scripts stay at the second
                // level's size.
                scale = depth == 0 ? first / 100f : depth == 1 ? second / first : 1f;
                rise = selected.mathConstant(MathFont.Constant.SUPERSCRIPT_SHIFT_UP.id);
                drop = selected.mathConstant(MathFont.Constant.SUBSCRIPT_SHIFT_DOWN.id);
            } else {
                // Without MATH data the scale is taken from the x-height to cap-height ratio.
                int xId = selected.glyphIndex('x');
                int capId = selected.glyphIndex('H');
                InkBounds x = xId == 0 ? InkBounds.UNKNOWN : selected.glyphOutlineBounds(xId);
                InkBounds cap = capId == 0 ? InkBounds.UNKNOWN : selected.glyphOutlineBounds(capId);
                float xHeight = x.known ? Math.max(0f, -x.top) : 0f;
                float capHeight = cap.known ? Math.max(0f, -cap.top) : 0f;
                // Without a usable x-height and cap-height the scale is ascent/(ascent+descent);
                // for ascent 12, descent 4, x-height 7 and cap-height 10 the ratio path gives
                // scale 0.7, rise 3.6 and drop 4 + 1.2 = 5.2.
                scale = xHeight > 0f && capHeight > xHeight ? xHeight / capHeight : metrics.ascent / (metrics.ascent + metrics.descent);
                rise = metrics.ascent * (1f - scale);
                drop = metrics.descent + metrics.descent * (1f - scale);
            }
            // Scale must lie in (0, 1] and rise and drop must be finite and non-negative, so a
            // malformed font cannot flip or grow scripts.
            if (!Float.isFinite(scale) || scale <= 0f || scale > 1f || !Float.isFinite(rise) || rise < 0f || !Float.isFinite(drop) || drop < 0f) throw new IllegalStateException("字体上下标度量无效: em=" + em + ", scale=" + scale);
            // Superscripts move up with a negative shift, subscripts down with a positive shift,
            // and shifts accumulate across nested steps.
            shift += step.superscript ? -rise : drop;
            em *= scale;
            depth++;
        }
        // The returned style has script NONE, so resolving it again is a no-op, and its decoration
        // is re-resolved for the final em.
        return new TextStyle(style.font, em, style.color, style.candidates(), style.effects, style.decoration.resolveEm(em), style.fontStyle, shift, style.letterSpacing, style.highlightColor, style.defaultHighlightColor, TextScript.NONE);
    }

    private static AttributedText supportedText(AttributedText value) {
        boolean unsupported = value.baseStyle.effects.obfuscated || value.trailingStyle.effects.obfuscated;
        for (StyleSpan s : value.spans()) unsupported |= s.style.effects.obfuscated;
        if (!unsupported) return value;
        List<StyleSpan> spans = new ArrayList<>();
        List<TextLayout.Diagnostic> diagnostics = new ArrayList<>(value.diagnostics());
        for (StyleSpan s : value.spans()) {
            if (s.style.effects.obfuscated) diagnostics.add(new TextLayout.Diagnostic(TextLayout.Diagnostic.Kind.UNSUPPORTED, value.input.sourceStart(s.logicalStart), value.input.sourceEnd(s.logicalEnd-1), "属性布局不支持混淆动画，显示原正文"));
            spans.add(new StyleSpan(s.logicalStart, s.logicalEnd, withoutObfuscation(s.style)));
        }
        if (spans.isEmpty() && value.trailingStyle.effects.obfuscated) diagnostics.add(new TextLayout.Diagnostic(TextLayout.Diagnostic.Kind.UNSUPPORTED, 0, value.input.sourceRight(value.input.text.length()), "属性布局不支持混淆动画，保留空正文"));
        return new AttributedText(value.input, value.originalText, withoutObfuscation(value.baseStyle), spans, withoutObfuscation(value.trailingStyle), diagnostics).withInlineBoxes(value.inlineBoxes());
    }

    private static TextStyle withoutObfuscation(TextStyle style) {
        TextEffects e = style.effects;
        return e.obfuscated ? style.withEffects(new TextEffects(e.bold, e.italic, e.underline, e.strike, false, e.boldAdvance, e.italicShear)) : style;
    }

    /**
     * Splits the display text at '\n'; the <= bound makes a trailing newline produce a final empty
     * paragraph, so "a\n" yields paragraphs [0,1) and [2,2). Each paragraph emits at least one
     * line through the do-while loop, even when empty.
     */
    private TextLayout build(AttributedText attributed, String original, float width, TextPolicy policy) {
        attributed = supportedText(resolveScripts(attributed));
        TextInput input = attributed.input;
        // Inline boxes are handed to the document so their units are kept out of font matching and
        // laid out as advance cells.
        UnicodeText doc = new UnicodeText(input, policy, attributed.inlineBoxes());
        doc.diagnostics.addAll(attributed.diagnostics());
        List<TextLayout.Line> lines = new ArrayList<>();
        float y = 0f;
        float maxWidth = 0f;
        for (int start = 0; start <= doc.display.length();) {
            int newline = doc.display.indexOf('\n', start);
            int end = newline < 0 ? doc.display.length() : newline;
            ParagraphPlan paragraph = prepareParagraph(doc, attributed, start, end, policy);
            int lineStart = start;
            do {
                FinalLine line = selectFinalLine(doc, paragraph, lineStart, width, policy);
                lines.add(materialize(doc, line, y));
                // Layout width is the widest line's shaped width, and height is the sum of line
                // heights.
                maxWidth = Math.max(maxWidth, line.shaped.width);
                y += line.height;
                lineStart = line.end;
            } while (lineStart < end);
            if (newline < 0) break;
            start = end + 1;
        }
        return new TextLayout(ceil(maxWidth), ceil(y), maxWidth, y, attributed.baseStyle, lines, input.text, original, generation, doc.diagnostics, input).withPolicy(policy);
    }

    /**
     * Prepares one paragraph: its style comes from the first char, bidi runs with AUTO mapped to
     * default LTR, units get the style at their first logical index, fonts are matched, the whole
     * paragraph is shaped once, and break points are collected with prefix advances for width
     * estimation.
     */
    private ParagraphPlan prepareParagraph(UnicodeText doc, AttributedText attributed, int start, int end, TextPolicy policy) {
        TextStyle style = attributed.styleAt(doc.logical[start]);
        List<FontSource> sources = candidates(style);
        String paragraph = doc.display.substring(start, end);
        Bidi bidi = new Bidi();
        byte level = policy.direction == TextPolicy.Direction.AUTO ? Bidi.LEVEL_DEFAULT_LTR : policy.direction == TextPolicy.Direction.LTR ? Bidi.LTR : Bidi.RTL;
        bidi.setPara(paragraph, level, null);
        List<UnicodeText.Unit> units = doc.units(start, end, unicodeProfile);
        int spanCursor = 0;
        // Spans ending before the paragraph are skipped; the cursor only moves forward, which
        // relies on units arriving in ascending order.
        List<StyleSpan> requested = attributed.spans();
        while (spanCursor < requested.size() && requested.get(spanCursor).logicalEnd <= doc.logical[start]) spanCursor++;
        for (UnicodeText.Unit unit : units) {
            unit.style = attributed.styleAt(doc.logical[unit.start]);
            unit.shapeStyle = unit.style;
            while (spanCursor < requested.size() && requested.get(spanCursor).logicalEnd <= doc.logical[unit.start]) spanCursor++;
            // A later span with a different style starting inside the unit cannot split a
            // grapheme, so the unit keeps its first style and a STYLE_COALESCED diagnostic is
            // recorded.
            for (int k = spanCursor + 1; k < requested.size() && requested.get(k).logicalStart < doc.logical[unit.end]; k++) if (!requested.get(k).style.equals(unit.style)) {
                doc.diagnostics.add(new TextLayout.Diagnostic(TextLayout.Diagnostic.Kind.STYLE_COALESCED, doc.source(unit.start), doc.sourceEnd(unit.end), "字素内部样式统一使用逻辑首样式"));
                break;
            }
        }
        match(doc, units, bidi, start, policy);
        // Candidate break points start as every unit boundary plus the paragraph ends, so lines
        // never split a grapheme.
        TreeSet<Integer> safe = new TreeSet<>();
        safe.add(start);
        safe.add(end);
        for (UnicodeText.Unit unit : units) {
            safe.add(unit.start);
            safe.add(unit.end);
        }
        UnitIndex index = new UnitIndex(units);
        Draft whole = shape(doc, index, bidi, start, start, end, style, policy, sources);
        // Boundaries inside a shaped glyph cluster cannot be break points.
        for (Placed glyph : whole.glyphs) safe.subSet(glyph.start, false, glyph.end, false).clear();
        for (Iterator<Integer> boundaries = safe.iterator(); boundaries.hasNext();) {
            int boundary = boundaries.next();
            // Boundaries the document marks as prohibiting a break are dropped; the paragraph ends
            // stay.
            if (boundary > start && boundary < end && UnicodeText.prohibitsBreak(doc.display, boundary)) boundaries.remove();
        }
        BreakIterator breaks = BreakIterator.getLineInstance(ULocale.forLanguageTag(policy.language));
        breaks.setText(paragraph);
        TreeSet<Integer> normal = new TreeSet<>();
        // BreakIterator offsets are paragraph-relative, so start is added; only points already in
        // the safe set are kept.
        for (int b = breaks.first(); b != BreakIterator.DONE; b = breaks.next()) if (safe.contains(start + b)) normal.add(start + b);
        safe.add(end);
        normal.add(end);
        // EMERGENCY wrapping may break at any safe boundary; other modes use only line-break
        // opportunities that are also safe.
        BreakPlan plan = new BreakPlan(policy.wrap == TextPolicy.Wrap.EMERGENCY ? safe : normal, whole.prefix(start, end), start);
        return new ParagraphPlan(start, end, style, sources, bidi, index, whole, plan);
    }

    /**
     * Estimates a line end from prefix advances, shrinks it while the shaped line is too wide,
     * then grows it while the next break still fits. A line never ends before the first break
     * after start, so an over-wide word still advances and the loop always terminates.
     */
    private FinalLine selectFinalLine(UnicodeText doc, ParagraphPlan paragraph, int start, float width, TextPolicy policy) {
        int end = paragraph.end;
        BreakPlan plan = paragraph.breaks;
        int first = start < end ? plan.firstAfter(start) : end;
        float availableWidth = Math.max(0f, width);
        int lineEnd = policy.wrap == TextPolicy.Wrap.NONE || start == end ? end : plan.estimate(start, availableWidth);
        // The whole-paragraph draft is reused when the line covers the full paragraph, avoiding a
        // second shape.
        Draft chosen = start == paragraph.start && lineEnd == end ? paragraph.whole : shapeLine(doc, paragraph, start, lineEnd, policy);
        if (policy.wrap != TextPolicy.Wrap.NONE && start < end) {
            while (chosen.width > availableWidth && lineEnd > first) {
                lineEnd = plan.before(lineEnd);
                chosen = shapeLine(doc, paragraph, start, lineEnd, policy);
            }
            while (chosen.width <= availableWidth && lineEnd < end) {
                int next = plan.firstAfter(lineEnd);
                Draft expanded = shapeLine(doc, paragraph, start, next, policy);
                if (expanded.width > availableWidth) break;
                lineEnd = next;
                chosen = expanded;
            }
        }
        // A line ending at a soft hyphen adopts the diagnostics hyphen recorded for its
        // substituted hyphen glyph, so they appear only when the hyphen is actually shown.
        if (lineEnd < end && lineEnd > start && doc.display.charAt(lineEnd - 1) == '\u00ad') {
            List<TextLayout.Diagnostic> adopted = paragraph.units.hyphenDiagnostics.get(lineEnd - 1);
            if (adopted != null) doc.diagnostics.addAll(adopted);
        }
        // A positive policy line height overrides font metrics; otherwise the taller of
        // ascent+descent and the font line height, with the em as the last fallback.
        float height = policy.lineHeight > 0f ? policy.lineHeight : Math.max(chosen.ascent + chosen.descent, chosen.metricHeight);
        if (height <= 0f) height = paragraph.style.logicalEm;
        // An empty line has no bidi object, and materialize then marks no cluster RTL.
        Bidi direction = start == lineEnd ? null : lineBidi(doc, paragraph.bidi, paragraph.start, start, lineEnd);
        return new FinalLine(start, lineEnd, chosen, height, direction, lineEnd == end, (paragraph.bidi.getParaLevel() & 1) != 0);
    }

    private Draft shapeLine(UnicodeText doc, ParagraphPlan paragraph, int start, int end, TextPolicy policy) {
        return shape(doc, paragraph.units, paragraph.bidi, paragraph.start, start, end, paragraph.style, policy, paragraph.sources);
    }

    /**
     * Turns a draft into a TextLayout line: display offsets become logical and source indices,
     * each cluster gets its RTL flag from the line bidi level at its start, and highlight,
     * underline and strike decorations are added per cluster.
     */
    private TextLayout.Line materialize(UnicodeText doc, FinalLine line, float y) {
        TextInput input = doc.input;
        int a = line.start;
        int b = line.end;
        Draft chosen = line.shaped;
        float baseline = y + chosen.ascent;
        List<TextLayout.Glyph> glyphs = new ArrayList<>();
        List<TextLayout.Cluster> cells = new ArrayList<>();
        List<TextLayout.Decoration> decorations = new ArrayList<>();
        Bidi finalDirection = line.direction;
        Map<Cell, Integer> cellIds = new IdentityHashMap<>();
        for (Cell c : chosen.cells) {
            int id = cells.size();
            cellIds.put(c, id);
            int ls = doc.logical[c.start], le = doc.logical[c.end], ss = doc.source(c.start), se = doc.sourceEnd(c.end);
            cells.add(new TextLayout.Cluster(ls, le, ss, se, c.glyphStart, c.glyphEnd, c.x, c.advance, c.style, finalDirection != null && (finalDirection.getLevelAt(c.start-a)&1)!=0));
            // Highlights span the full line ascent plus descent regardless of the cluster's own
            // font.
            if (c.style.highlightColor != null) decorations.add(new TextLayout.Decoration(TextLayout.Decoration.Kind.HIGHLIGHT, c.x, baseline - chosen.ascent, c.advance, chosen.ascent + chosen.descent, c.style.highlightColor, ls, le, ss, se));
            TextDecoration d = c.style.decoration;
            // Underlines start at the decoration's start offset and shorten by it, so a shifted
            // underline still ends at the cluster's right edge.
            if (c.style.effects.underline && d.underlineThickness > 0) decorations.add(new TextLayout.Decoration(TextLayout.Decoration.Kind.UNDERLINE, c.x + d.underlineStartOffset, baseline + c.style.baselineShift + d.underlineTop, c.advance - d.underlineStartOffset, d.underlineThickness, c.style.color, ls, le, ss, se));
            if (c.style.effects.strike && d.strikeThickness > 0) decorations.add(new TextLayout.Decoration(TextLayout.Decoration.Kind.STRIKE, c.x, baseline + c.style.baselineShift + d.strikeTop, c.advance, d.strikeThickness, c.style.color, ls, le, ss, se));
        }
        for (Placed g : chosen.glyphs) {
            TextStyle paint = g.cell.style;
            GlyphRasterStyle variant = variant(paint, 1f);
            // Glyph y adds the baseline shift to the baseline and the shaped y offset; ink bounds
            // are looked up at the logical em.
            glyphs.add(new TextLayout.Glyph(g.source, paint.logicalEm, g.id, doc.logical[g.cell.start], doc.logical[g.cell.end], doc.source(g.cell.start), doc.sourceEnd(g.cell.end), g.x, baseline + paint.baselineShift + g.y, g.advance, g.yAdvance, g.color, g.replacement, inkBounds(g.source, paint.logicalEm, g.id, variant, doc), paint.logicalEm, 1f, variant, paint, cellIds.get(g.cell)));
        }
        // Line y is floored to an int; the source end uses sourceRight only at the paragraph end
        // and sourceLeft otherwise.
        return new TextLayout.Line(input.text.substring(doc.logical[a], doc.logical[b]), 0, (int) Math.floor(y), doc.logical[a], doc.logical[b], input.sourceLeft(doc.logical[a]), line.paragraphEnd ? input.sourceRight(doc.logical[b]) : input.sourceLeft(doc.logical[b]), chosen.width, baseline, chosen.ascent, chosen.descent, line.height, glyphs, cells, decorations, line.paragraphRtl);
    }

    private static final class ParagraphPlan {
        final int start, end;
        final TextStyle style;
        final List<FontSource> sources;
        final Bidi bidi;
        final UnitIndex units;
        final Draft whole;
        final BreakPlan breaks;
        ParagraphPlan(int start, int end, TextStyle style, List<FontSource> sources, Bidi bidi, UnitIndex units, Draft whole, BreakPlan breaks) {
            this.start = start;
            this.end = end;
            this.style = style;
            this.sources = sources;
            this.bidi = bidi;
            this.units = units;
            this.whole = whole;
            this.breaks = breaks;
        }
    }

    private static final class FinalLine {
        final int start, end;
        final Draft shaped;
        final float height;
        final Bidi direction;
        final boolean paragraphEnd, paragraphRtl;
        FinalLine(int start, int end, Draft shaped, float height, Bidi direction, boolean paragraphEnd, boolean paragraphRtl) {
            this.start = start;
            this.end = end;
            this.shaped = shaped;
            this.height = height;
            this.direction = direction;
            this.paragraphEnd = paragraphEnd;
            this.paragraphRtl = paragraphRtl;
        }
    }

    private static final class ObfuscatedGlyph {
        final FontSource source;
        final int id;
        final float advance;
        ObfuscatedGlyph(FontSource source, int id, float advance) {
            this.source = source;
            this.id = id;
            this.advance = advance;
        }
    }

    /**
     * Tries the preferred source, then the resolved candidates without duplicates; for each face
     * the pool holds the printable ASCII glyphs 33 to 126 that shape to one non-zero monochrome
     * glyph with positive advance. Pools are cached per face key, up to 32, and empty pools are
     * skipped on later calls.
     */
    private List<ObfuscatedGlyph> obfuscationPool(FontSource preferred, float em, UnicodeText doc, TextStyle style) {
        List<FontSource> sources = new ArrayList<>();
        sources.add(preferred);
        for (FontSource source : resolvedCandidates(style, doc)) if (!sources.contains(source)) sources.add(source);
        for (FontSource source : sources) {
            FaceKey key = new FaceKey(source, em);
            List<ObfuscatedGlyph> cached = obfuscationPools.get(key);
            if (cached != null && !cached.isEmpty()) return cached;
            if (cached != null) continue;
            FontFace f = face(source, em, doc);
            if (f == null) continue;
            List<ObfuscatedGlyph> pool = new ArrayList<>();
            for (int cp = 33; cp <= 126; cp++) {
                List<ShapedGlyph> shaped = f.shape(String.valueOf((char) cp), ShapeDirection.LTR, "und");
                if (shaped.size() == 1) {
                    ShapedGlyph g = shaped.get(0);
                    if (g.glyphId != 0 && g.xAdvance > 0 && !color(source, em, g.glyphId, f)) pool.add(new ObfuscatedGlyph(source, g.glyphId, g.xAdvance));
                }
            }
            obfuscationPools.put(key, Collections.unmodifiableList(pool));
            trim(obfuscationPools, 32);
            if (!pool.isEmpty()) return pool;
        }
        throw new IllegalStateException("显式候选没有可用于完整簇混淆的实际单色glyph");
    }

    /**
     * Rebuilds style spans from cluster styles keyed by logical start, with the layout style at 0
     * unless a cluster starts there; a later cluster with the same start overrides an earlier one.
     */
    public TextLayout obfuscate(TextLayout layout, long tick, long salt) {
        TreeMap<Integer, TextStyle> styles = new TreeMap<>();
        styles.put(0, layout.style);
        for (TextLayout.Line line : layout.lines()) for (TextLayout.Cluster cluster : line.clusters()) styles.put(cluster.logicalStart, cluster.style);
        List<StyleSpan> spans = new ArrayList<>();
        List<Integer> starts = new ArrayList<>(styles.keySet());
        for (int i = 0; i < starts.size(); i++) {
            int start = starts.get(i), end = i + 1 < starts.size() ? starts.get(i + 1) : layout.logicalText.length();
            if (start < end) spans.add(new StyleSpan(start, end, styles.get(start)));
        }
        TextInput input = layout.input == null ? TextInput.string(layout.logicalText) : layout.input;
        AttributedText requests = new AttributedText(input, layout.originalText, layout.style, spans);
        return obfuscate(layout, requests, tick, salt);
    }

    public TextLayout obfuscate(TextLayout layout, AttributedText request, long tick, long salt) {
        check();
        UnicodeText doc = new UnicodeText(request.input, TextPolicy.NORMAL, request.inlineBoxes());
        TreeMap<Integer, Integer> scripts = new TreeMap<>();
        // Scripts are keyed by the logical start of each unit, so floorEntry later finds the
        // script of any cluster start.
        for (UnicodeText.Unit unit : doc.units(0, doc.display.length(), unicodeProfile)) scripts.put(doc.logical[unit.start], unit.script);
        List<TextLayout.Line> lines = new ArrayList<>();
        boolean glyphsReplaced = false;
        for (TextLayout.Line line : layout.lines()) {
            List<TextLayout.Glyph> output = new ArrayList<>();
            List<TextLayout.Cluster> clusters = new ArrayList<>();
            ObfuscationRange range = new ObfuscationRange();
            int glyphCursor = 0;
            for (int ci = 0; ci < line.clusters().size(); ci = range.visualEnd) {
                range.resolve(line, request, ci, doc, scripts);
                if (range.replace) {
                    appendObfuscatedRange(line, range, tick, salt, doc, output, clusters);
                    glyphsReplaced = true;
                } else appendOriginalRange(line, range, output, clusters);
                glyphCursor = range.glyphEnd;
            }
            if (glyphCursor != line.glyphs().size()) throw new IllegalStateException("混淆簇未覆盖全部glyph");
            lines.add(new TextLayout.Line(line.text, line.x, line.y, line.logicalStart, line.logicalEnd, line.sourceStart, line.sourceEnd, line.advance, line.baseline, line.ascent, line.descent, line.lineHeight, output, clusters, line.decorations(), line.paragraphRtl));
        }
        List<TextLayout.Diagnostic> diagnostics = new ArrayList<>(layout.diagnostics());
        diagnostics.addAll(doc.diagnostics);
        return new TextLayout(layout.width, layout.height, layout.advanceWidth, layout.advanceHeight, layout.style, lines, layout.logicalText, layout.originalText, layout.generation, diagnostics, layout.input, glyphsReplaced ? null : layout.mathAssembly).withPolicy(layout.policy());
    }

    /**
     * Mutable scratch state reused across the clusters of one line; resolve overwrites every field
     * before use.
     */
    private static final class ObfuscationRange {
        int visualStart, visualEnd, glyphEnd;
        TextLayout.Cluster logicalLeading;
        boolean replace;
        int logicalStart, logicalEnd, sourceStart, sourceEnd;
        float x, advance;

        /**
         * Starts with a single cluster; a complex-script cluster with glyphs extends over
         * following clusters with glyphs that share its script, direction, shaping font and first
         * glyph source, so text shaped together is replaced as one range.
         */
        void resolve(TextLayout.Line line, AttributedText request, int start, UnicodeText doc, TreeMap<Integer, Integer> scripts) {
            List<TextLayout.Cluster> original = line.clusters();
            TextLayout.Cluster visualFirst = original.get(start);
            visualStart = start;
            visualEnd = start + 1;
            logicalLeading = visualFirst;
            replace = request.styleAt(visualFirst.logicalStart).effects.obfuscated;
            int script = scripts.floorEntry(visualFirst.logicalStart).getValue();
            boolean complex = visualFirst.glyphIndexEnd > visualFirst.glyphIndexStart && UnicodeText.complex(script);
            if (complex) {
                // Complex-script clusters shaped together are replaced as one range.
                FontSource source = line.glyphs().get(visualFirst.glyphIndexStart).source;
                // Stopping at clusters without glyphs keeps advance-only cells such as tabs
                // outside the replaced range.
                while (visualEnd < original.size()) {
                    TextLayout.Cluster next = original.get(visualEnd);
                    if (next.glyphIndexStart == next.glyphIndexEnd || scripts.floorEntry(next.logicalStart).getValue() != script || next.rtl != visualFirst.rtl || !sameShapingFont(next.style, visualFirst.style) || line.glyphs().get(next.glyphIndexStart).source != source) break;
                    visualEnd++;
                }
            }
            glyphEnd = original.get(visualEnd - 1).glyphIndexEnd;
            if (complex) {
                for (int j = start + 1; j < visualEnd; j++) if (original.get(j).logicalStart < logicalLeading.logicalStart) logicalLeading = original.get(j);
                replace = request.styleAt(logicalLeading.logicalStart).effects.obfuscated;
                int rangeEnd = logicalLeading.sourceEnd;
                for (int j = start; j < visualEnd; j++) rangeEnd = Math.max(rangeEnd, original.get(j).sourceEnd);
                for (int j = start; j < visualEnd; j++) if (request.styleAt(original.get(j).logicalStart).effects.obfuscated != replace) {
                    doc.diagnostics.add(new TextLayout.Diagnostic(TextLayout.Diagnostic.Kind.STYLE_COALESCED, logicalLeading.sourceStart, rangeEnd, "复杂脚本必要范围混淆状态使用逻辑首样式"));
                    break;
                }
            }
            // Ranges with zero advance or no glyphs are never replaced, since there is no width
            // for a substitute glyph.
            replace = replace && logicalLeading.advance > 0 && logicalLeading.glyphIndexStart < logicalLeading.glyphIndexEnd;
            if (replace) {
                advance = 0;
                logicalStart = Integer.MAX_VALUE;
                logicalEnd = 0;
                sourceStart = Integer.MAX_VALUE;
                sourceEnd = 0;
                // x becomes the smallest cluster x and advance the sum of advances, so the
                // replacement covers the full visual extent of the range.
                x = logicalLeading.x;
                for (int j = start; j < visualEnd; j++) {
                    TextLayout.Cluster c = original.get(j);
                    advance += c.advance;
                    logicalStart = Math.min(logicalStart, c.logicalStart);
                    logicalEnd = Math.max(logicalEnd, c.logicalEnd);
                    sourceStart = Math.min(sourceStart, c.sourceStart);
                    sourceEnd = Math.max(sourceEnd, c.sourceEnd);
                    x = Math.min(x, c.x);
                }
            }
        }
    }

    /**
     * Prefers pool glyphs whose advance equals the range advance exactly, else the whole pool; the
     * chosen glyph is scaled down when wider than the range and centred. For range advance 8, a
     * glyph of 10 gets fit 0.8 and offset 0, while a glyph of 6 keeps fit 1 and is offset by 1.
     */
    private void appendObfuscatedRange(TextLayout.Line line, ObfuscationRange range, long tick, long salt, UnicodeText doc, List<TextLayout.Glyph> output, List<TextLayout.Cluster> clusters) {
        TextLayout.Cluster leading = range.logicalLeading;
        TextLayout.Glyph first = line.glyphs().get(leading.glyphIndexStart);
        List<ObfuscatedGlyph> pool = obfuscationPool(first.source, leading.style.logicalEm, doc, leading.style);
        List<ObfuscatedGlyph> equal = new ArrayList<>();
        for (ObfuscatedGlyph candidate : pool) if (candidate.advance == range.advance) equal.add(candidate);
        List<ObfuscatedGlyph> selection = equal.isEmpty() ? pool : equal;
        // Deterministic per tick and range, so the same frame always picks the same glyph.
        long seed = tick * 0x9e3779b97f4a7c15L + salt + (range.logicalStart * 31L) + range.logicalEnd;
        // The shift-xor folds high bits into the low bits before the modulo, so nearby ticks do
        // not map to nearby indexes.
        seed ^= seed >>> 33;
        // floorMod keeps the index non-negative even when the mixed seed is negative.
        ObfuscatedGlyph chosen = selection.get(Math.floorMod(seed, selection.size()));
        float fit = Math.min(1f, range.advance / chosen.advance);
        float ratio = fit;
        GlyphRasterStyle variant = variant(leading.style, ratio);
        InkBounds raw = inkBounds(chosen.source, leading.style.logicalEm, chosen.id, variant, doc);
        InkBounds mapped = raw.known ? new InkBounds(true, raw.left * ratio, raw.top * ratio, raw.right * ratio, raw.bottom * ratio) : InkBounds.UNKNOWN;
        int begin = output.size();
        // The single glyph keeps the range advance, and its raster em is the logical em times fit,
        // so ink bounds and drawing agree with the scaled size.
        output.add(new TextLayout.Glyph(chosen.source, leading.style.logicalEm, chosen.id, range.logicalStart, range.logicalEnd, range.sourceStart, range.sourceEnd, range.x + (range.advance - chosen.advance * fit) / 2f, line.baseline + leading.style.baselineShift, range.advance, 0f, false, false, mapped, leading.style.logicalEm * fit, ratio, variant, leading.style, clusters.size()));
        clusters.add(new TextLayout.Cluster(range.logicalStart, range.logicalEnd, range.sourceStart, range.sourceEnd, begin, output.size(), range.x, range.advance, leading.style, leading.rtl));
    }

    /**
     * Copies the original glyphs and clusters of the range unchanged except for cluster indexes,
     * renumbered against the new output list.
     */
    private static void appendOriginalRange(TextLayout.Line line, ObfuscationRange range, List<TextLayout.Glyph> output, List<TextLayout.Cluster> clusters) {
        for (int j = range.visualStart; j < range.visualEnd; j++) {
            TextLayout.Cluster c = line.clusters().get(j);
            int begin = output.size();
            for (int g = c.glyphIndexStart; g < c.glyphIndexEnd; g++) {
                TextLayout.Glyph a = line.glyphs().get(g);
                output.add(new TextLayout.Glyph(a.source, a.size, a.glyphId, a.logicalStart, a.logicalEnd, a.sourceStart, a.sourceEnd, a.x, a.y, a.xAdvance, a.yAdvance, a.color, a.replacement, a.inkBounds, a.logicalEm, a.rasterToLayout, a.rasterStyle, a.resolvedStyle, clusters.size(), a.paintClip, a.xExtension));
            }
            clusters.add(new TextLayout.Cluster(c.logicalStart, c.logicalEnd, c.sourceStart, c.sourceEnd, begin, output.size(), c.x, c.advance, c.style, c.rtl));
        }
    }

    private static GlyphRasterStyle variant(TextStyle style, float ratio) {
        return GlyphRasterStyle.NORMAL;
    }

    /**
     * Rebinds glyphs to a raster em = logical em × pixels per layout unit, maps raster ink back by
     * ratio = logical / raster em, and recomputes radical-bar split columns at the raster face.
     * For logical em 16 and 2 pixels per unit: em 32, ratio 0.5, raster ink right 20 becomes 10.
     */
    public TextLayout sample(TextLayout layout, RasterSampling sampling) {
        check();
        Objects.requireNonNull(layout, "layout");
        Objects.requireNonNull(sampling, "sampling");
        UnicodeText doc = new UnicodeText(layout.input == null ? TextInput.string(layout.logicalText) : layout.input);
        List<TextLayout.Line> lines = new ArrayList<>();
        for (TextLayout.Line line : layout.lines()) {
            List<TextLayout.Glyph> glyphs = new ArrayList<>();
            for (TextLayout.Glyph g : line.glyphs()) {
                float em = g.logicalEm * sampling.pixelsPerLayoutUnit;
                // The raster em is checked against the same 32767 bound that layout applies to
                // logical ems.
                if (!Float.isFinite(em) || em <= 0 || em > 32_767f) throw new IllegalArgumentException("采样em超过原生范围");
                float ratio = g.logicalEm / em;
                TextStyle style = g.resolvedStyle == null ? layout.style : g.resolvedStyle;
                GlyphRasterStyle variant = variant(style, ratio);
                InkBounds raw = inkBounds(g.source, em, g.glyphId, variant, doc);
                InkBounds mapped = raw.known ? new InkBounds(true, raw.left * ratio, raw.top * ratio, raw.right * ratio, raw.bottom * ratio) : InkBounds.UNKNOWN;
                TextLayout.GlyphXExtension extension = g.xExtension;
                if (extension != null) {
                    float split = radicalSplit(face(g.source, em, doc), g.glyphId, ratio);
                    if (!Float.isFinite(split)) throw new UnsupportedOperationException("采样face没有根号顶横采样列");
                    extension = new TextLayout.GlyphXExtension(split, extension.extraWidth);
                    // The extra width stays in layout units; only the split column is re-sampled
                    // for the raster face.
                    mapped = extendedInk(mapped, extension.extraWidth);
                }
                glyphs.add(new TextLayout.Glyph(g.source, em, g.glyphId, g.logicalStart, g.logicalEnd, g.sourceStart, g.sourceEnd, g.x, g.y, g.xAdvance, g.yAdvance, g.color, g.replacement, mapped, g.logicalEm, ratio, variant, style, g.clusterIndex, g.paintClip, extension));
            }
            lines.add(new TextLayout.Line(line.text, line.x, line.y, line.logicalStart, line.logicalEnd, line.sourceStart, line.sourceEnd, line.advance, line.baseline, line.ascent, line.descent, line.lineHeight, glyphs, line.clusters(), line.decorations(), line.paragraphRtl));
        }
        List<TextLayout.Diagnostic> diagnostics = new ArrayList<>(layout.diagnostics());
        diagnostics.addAll(doc.diagnostics);
        return new TextLayout(layout.width, layout.height, layout.advanceWidth, layout.advanceHeight, layout.style, lines, layout.logicalText, layout.originalText, layout.generation, diagnostics, layout.input, layout.mathAssembly).withPolicy(layout.policy());
    }

    private static InkBounds extendedInk(InkBounds ink, float extra) {
        return ink.known ? new InkBounds(true, ink.left, ink.top, ink.right + extra, ink.bottom) : ink;
    }

    private static float radicalSplit(FontFace face, int glyphId, float ratio) {
        return face.glyphRadicalBarSampleX(glyphId) * ratio;
    }

    /**
     * Rejects non-finite sizes and values beyond int range, and clamps negative values to 0 before
     * ceiling.
     */
    private static int ceil(float value) {
        if (!Float.isFinite(value) || value > Integer.MAX_VALUE / 1.0f) throw new IllegalArgumentException("文本布局尺寸超出 scene 范围");
        return (int) Math.ceil(Math.max(0, value));
    }

    /**
     * An empty range only receives default metrics; otherwise the line text, with any soft hyphen
     * substituted, is prepared once as a native shape context that stays open while every visual
     * run is shaped.
     */
    private Draft shape(UnicodeText doc, UnitIndex units, Bidi paragraphBidi, int paragraphStart, int start, int end, TextStyle style, TextPolicy policy, List<FontSource> sources) {
        LineShaper line = new LineShaper(doc, units, start, end, style, policy, sources);
        if (start == end) return line.emptyLine();
        line.prepareLine(paragraphBidi, paragraphStart);
        try (ShapeContext prepared = nativeService.prepareShapeContext(line.context)) {
            line.appendVisualRuns(prepared);
        }
        return line.finish();
    }

    /**
     * Per-line shaping state: pen is the running x position, and style and sources switch to each
     * span's shaping style as spans are appended.
     */
    private final class LineShaper {
        private final UnicodeText doc;
        private final UnitIndex units;
        private final int start;
        private final int end;
        private final TextPolicy policy;
        private final Draft draft = new Draft();
        private float pen;
        private TextStyle style;
        private List<FontSource> sources;
        private Bidi visualBidi;
        private String context;
        private boolean hyphenated;

        LineShaper(UnicodeText doc, UnitIndex units, int start, int end, TextStyle style, TextPolicy policy, List<FontSource> sources) {
            this.doc = doc;
            this.units = units;
            this.start = start;
            this.end = end;
            this.style = style;
            this.policy = policy;
            this.sources = sources;
        }

        Draft emptyLine() {
            defaultMetrics(draft, style, doc, sources);
            return draft;
        }

        /**
         * Uses the line's bidi levels and keeps a local copy of the line text as the shaping
         * context.
         */
        void prepareLine(Bidi paragraphBidi, int paragraphStart) {
            visualBidi = lineBidi(doc, paragraphBidi, paragraphStart, start, end);
            context = doc.display.substring(start, end);
            // A soft hyphen ending a broken line is shown as a visible hyphen.
            hyphenated = end < paragraphStart + paragraphBidi.getLength() && end > start && doc.display.charAt(end - 1) == '\u00ad';
            // The substituted context keeps the same length, so span offsets relative to start
            // stay valid.
            if (hyphenated) context = context.substring(0, context.length() - 1) + "-";
        }

        void appendVisualRuns(ShapeContext prepared) {
            // Runs come in visual order, so pen grows left to right across the whole line.
            for (int r = 0; r < visualBidi.countRuns(); r++) appendVisualRun(visualBidi.getVisualRun(r), prepared);
        }

        private void appendVisualRun(BidiRun run, ShapeContext prepared) {
            List<Span> spans = collectSpans(run);
            // Within an RTL run the spans are reversed so they are appended in visual order too.
            if (run.isOddRun()) Collections.reverse(spans);
            ShapeDirection direction = run.isOddRun() ? ShapeDirection.RTL : ShapeDirection.LTR;
            for (Span span : spans) appendSpan(span, direction, prepared);
        }

        /**
         * Collects the units overlapping the run, clipping them to the run, and merges
         * neighbouring non-special spans that share source, script and shaping font and touch.
         */
        private List<Span> collectSpans(BidiRun run) {
            int runStart = start + run.getStart();
            int runEnd = start + run.getLimit();
            List<Span> spans = new ArrayList<>();
            // floorKey finds a unit that starts before the run but overlaps it; it needs a unit at
            // or before the run start, which holds because the paragraph's first unit starts at
            // the paragraph start.
            int firstUnit = units.starts.floorKey(runStart);
            for (UnicodeText.Unit original : units.starts.subMap(firstUnit, true, runEnd, false).values()) {
                UnicodeText.Unit unit = shapingUnit(original);
                int from = Math.max(runStart, unit.start);
                int to = Math.min(runEnd, unit.end);
                boolean special = specialSpan(unit, from, to);
                Span previous = spans.isEmpty() ? null : spans.get(spans.size() - 1);
                if (canMerge(previous, unit, from, special)) previous.end = to;
                else spans.add(new Span(from, to, unit, special));
            }
            return spans;
        }

        private UnicodeText.Unit shapingUnit(UnicodeText.Unit original) {
            // Only the last unit of a hyphenated line is swapped for the hyphen unit, which
            // carries its own matched font.
            return hyphenated && original.start == end - 1 ? hyphen(doc, units, original, policy) : original;
        }

        private boolean specialSpan(UnicodeText.Unit unit, int from, int to) {
            // Tabs, invisible text, replacements, inline boxes and unmatched units are special and
            // never merged, since each gets its own cell.
            return doc.display.charAt(from) == '\t' || !UnicodeText.visible(context, from - start, to - start) || unit.replacement || unit.inlineBox != null || unit.source == null;
        }

        private boolean canMerge(Span previous, UnicodeText.Unit unit, int from, boolean special) {
            return !special && previous != null && !previous.special && previous.unit.source.equals(unit.source) && previous.unit.script == unit.script && sameShapingFont(previous.unit.shapeStyle, unit.shapeStyle) && previous.end == from;
        }

        /**
         * Dispatch order matters: inline boxes and tabs are handled before the visibility test, so
         * both still produce advance cells even though they draw nothing.
         */
        private void appendSpan(Span span, ShapeDirection direction, ShapeContext prepared) {
            UnicodeText.Unit unit = span.unit;
            style = unit.shapeStyle;
            sources = candidates(style);
            if (unit.inlineBox != null) {
                appendInlineBox(span);
                return;
            }
            if (doc.display.charAt(span.start) == '\t') {
                appendTab(span);
                return;
            }
            if (!UnicodeText.visible(context, span.start - start, span.end - start)) return;
            if (unit.source == null) {
                // A visible unit without a source gets one em of blank advance.
                appendAdvanceCell(span, style.logicalEm);
                pen += style.logicalEm;
                return;
            }
            appendGlyphSpan(span, direction, prepared);
        }

        /**
         * The box baseline sets ascent and the rest of its height sets descent, both adjusted by
         * the unit's baseline shift; a box of height 20, baseline 15 and shift 2 gives ascent 13
         * and descent 7.
         */
        private void appendInlineBox(Span span) {
            UnicodeText.Unit unit = span.unit;
            InlineBox box = unit.inlineBox;
            appendAdvanceCell(span, box.width);
            draft.ascent = Math.max(draft.ascent, Math.max(0, box.baseline - unit.style.baselineShift));
            draft.descent = Math.max(draft.descent, Math.max(0, box.height - box.baseline + unit.style.baselineShift));
            draft.metricHeight = Math.max(draft.metricHeight, box.height);
            pen += box.width;
        }

        private void appendTab(Span span) {
            // The tab width is the policy size, or four space advances; the advance reaches the
            // next multiple of it, so with tab 32 and pen 40 the advance is 24, and a pen of
            // exactly 64 advances a full 32.
            float tab = policy.tabSize > 0 ? policy.tabSize : spaceAdvance(style, doc, sources, policy) * 4;
            float advance = (float) (((Math.floor(pen / tab) + 1) * tab) - pen);
            appendAdvanceCell(span, advance);
            pen += advance;
        }

        /**
         * Advance cells have no glyphs and add a Gap, so the break-plan prefix still counts their
         * width.
         */
        private void appendAdvanceCell(Span span, float advance) {
            int glyphBegin = draft.glyphs.size();
            draft.cells.add(new Cell(span.start, span.end, pen, advance, span.unit.style, glyphBegin, glyphBegin));
            draft.spaces.add(new Gap(span.start, span.end, advance));
        }

        private void appendGlyphSpan(Span span, ShapeDirection direction, ShapeContext prepared) {
            int glyphBegin = draft.glyphs.size();
            float spanPen = pen;
            FontFace font = face(span.unit.source, style.logicalEm, doc);
            if (font == null) throw new IllegalStateException("已匹配字体无法重开");
            if (span.unit.replacement) appendReplacement(span, font);
            else appendShapedGlyphs(span, direction, prepared, font);
            // finishSpan groups the new glyphs into cells and returns pen unchanged, so the span's
            // total advance is the sum of shaped advances.
            pen = finishSpan(draft, units, doc, glyphBegin, spanPen, pen, span.unit.script);
        }

        private void appendReplacement(Span span, FontFace font) {
            UnicodeText.Unit unit = span.unit;
            // Shapes U+FFFD when a replacement glyph id exists and U+FFFF otherwise, then keeps
            // only the first glyph's metrics while drawing the recorded replacement id.
            List<ShapedGlyph> replacement = font.shape(unit.replacementId == 0 ? "\uffff" : "\ufffd", ShapeDirection.LTR, policy.language);
            ShapedGlyph glyph = replacement.get(0);
            draft.glyphs.add(new Placed(unit.source, unit.replacementId, span.start, span.end, pen + glyph.xOffset, -glyph.yOffset, glyph.xAdvance, -glyph.yAdvance, false, true));
            pen += glyph.xAdvance;
        }

        private void appendShapedGlyphs(Span span, ShapeDirection direction, ShapeContext prepared, FontFace font) {
            UnicodeText.Unit unit = span.unit;
            // Offsets are relative to the prepared line context, and the last two flags mark
            // whether the span touches the line's start or end.
            List<ShapedGlyph> shaped = font.shape(prepared, span.start - start, span.end - start, direction, policy.language, UScript.getShortName(unit.script), span.start == start, span.end == end);
            TreeSet<Integer> clusters = new TreeSet<>();
            // The span end is added so the cluster lookup for the last glyph returns the span end
            // instead of null.
            clusters.add(span.end - start);
            for (ShapedGlyph glyph : shaped) clusters.add(glyph.cluster);
            for (ShapedGlyph glyph : shaped) appendProjectedGlyph(unit, font, glyph, clusters.higher(glyph.cluster));
        }

        /**
         * Widens the glyph's cluster range to whole grapheme units, so a glyph inside a grapheme
         * maps to the full grapheme; invisible clusters with nonzero advance become Gaps rather
         * than glyphs.
         */
        private void appendProjectedGlyph(UnicodeText.Unit unit, FontFace font, ShapedGlyph glyph, int nextCluster) {
            int from = start + glyph.cluster;
            int to = start + nextCluster;
            int clusterStart = units.starts.floorEntry(from).getValue().start;
            int clusterEnd = units.starts.lowerEntry(to).getValue().end;
            if (UnicodeText.visible(context, from - start, to - start)) draft.glyphs.add(new Placed(unit.source, glyph.glyphId, clusterStart, clusterEnd, pen + glyph.xOffset, -glyph.yOffset, glyph.xAdvance, -glyph.yAdvance, color(unit.source, style.logicalEm, glyph.glyphId, font), false));
            else if (glyph.xAdvance != 0f) draft.spaces.add(new Gap(clusterStart, clusterEnd, glyph.xAdvance));
            pen += glyph.xAdvance;
        }

        /**
         * Letter spacing is applied after every span, and default metrics fill in only when no
         * glyph or box contributed any ascent or descent.
         */
        Draft finish() {
            draft.width = applyLetterSpacing(draft, doc, pen, policy);
            if (draft.ascent + draft.descent == 0f) defaultMetrics(draft, style, doc, sources);
            return draft;
        }
    }

    /**
     * For a line ending in a soft hyphen, the visible text swaps it for '-' and reuses the
     * paragraph levels with the override bit set, so the hyphen keeps the soft hyphen's direction
     * instead of being reclassified; other lines use setLine on the paragraph.
     */
    private static Bidi lineBidi(UnicodeText doc, Bidi paragraph, int base, int start, int end) {
        if (end < base + paragraph.getLength() && end > start && doc.display.charAt(end - 1) == '\u00ad') {
            // The hyphenated line keeps the paragraph's levels, forced as overrides.
            String visible = doc.display.substring(start, end - 1) + "-";
            byte[] levels = new byte[visible.length()];
            for (int i = 0; i < levels.length; i++) levels[i] = (byte) (paragraph.getLevelAt(start - base + i) | Bidi.LEVEL_OVERRIDE);
            Bidi result = new Bidi();
            result.setPara(visible, paragraph.getParaLevel(), levels);
            return result;
        }
        return paragraph.setLine(start - base, end - base);
    }

    /**
     * Matches a font for a one-character "-" document with the original unit's styles, rebases its
     * diagnostics onto the soft hyphen's source range for later adoption, and caches the resulting
     * visible unit per unit start.
     */
    private UnicodeText.Unit hyphen(UnicodeText doc, UnitIndex index, UnicodeText.Unit original, TextPolicy policy) {
        UnicodeText.Unit cached = index.hyphens.get(original.start);
        if (cached != null) return cached;
        UnicodeText projection = new UnicodeText(TextInput.string("-"), policy);
        List<UnicodeText.Unit> units = projection.units(0, 1, unicodeProfile);
        UnicodeText.Unit local = units.get(0);
        local.style = original.style;
        local.shapeStyle = original.shapeStyle;
        Bidi bidi = new Bidi("-", 0);
        match(projection, units, bidi, 0, policy);
        List<TextLayout.Diagnostic> diagnostics = new ArrayList<>();
        for (TextLayout.Diagnostic diagnostic : projection.diagnostics) diagnostics.add(new TextLayout.Diagnostic(diagnostic.kind, doc.source(original.start), doc.sourceEnd(original.end), diagnostic.message));
        index.hyphenDiagnostics.put(original.start, diagnostics);
        UnicodeText.Unit visible = new UnicodeText.Unit(original.start, original.end, original.script, false, false);
        visible.style = original.style;
        visible.shapeStyle = original.shapeStyle;
        visible.source = local.source;
        visible.replacement = local.replacement;
        visible.replacementId = local.replacementId;
        index.hyphens.put(original.start, visible);
        return visible;
    }

    /**
     * Groups the span's glyphs into cells by start offset; a cell's style takes font fields from
     * the unit's shaping style and paint fields from its requested style, and its x comes from the
     * running sum of glyph advances.
     */
    private float finishSpan(Draft draft, UnitIndex units, UnicodeText doc, int begin, float spanPen, float pen, int script) {
        LinkedHashMap<Integer, Cell> grouped = new LinkedHashMap<>();
        float nativePen = spanPen;
        for (int i = begin; i < draft.glyphs.size(); i++) {
            Placed g = draft.glyphs.get(i);
            Cell cell = grouped.get(g.start);
            if (cell == null) {
                TextStyle paint = units.starts.floorEntry(g.start).getValue().style;
                TextStyle shape = units.starts.floorEntry(g.start).getValue().shapeStyle;
                paint = new TextStyle(shape.font, shape.logicalEm, paint.color, shape.candidates(), paint.effects, paint.decoration, shape.fontStyle, paint.baselineShift, paint.letterSpacing, paint.highlightColor, paint.defaultHighlightColor, paint.script);
                cell = new Cell(g.start, g.end, nativePen, 0, paint, i, i);
                grouped.put(g.start, cell);
            }
            cell.end = Math.max(cell.end, g.end);
            cell.glyphEnd = i + 1;
            cell.advance += g.advance;
            g.cell = cell;
            nativePen += g.advance;
        }
        // Overlapping cells are merged into one, styled by the logically first unit.
        List<Cell> cells = new ArrayList<>(grouped.values());
        // Merging restarts the check at the same index, so a chain of overlapping cells collapses
        // into the first one.
        for (int i = 1; i < cells.size();) {
            Cell prev = cells.get(i - 1), next = cells.get(i);
            if (prev.start < next.end && next.start < prev.end) {
                int leading = Math.min(prev.start, next.start);
                prev.start = leading;
                prev.end = Math.max(prev.end, next.end);
                prev.advance += next.advance;
                prev.glyphEnd = next.glyphEnd;
                TextStyle requested = units.starts.floorEntry(leading).getValue().style;
                // The merged style keeps the shaping fields of the earlier cell and takes paint
                // fields from the unit at the smaller start, the logically first one.
                prev.style = new TextStyle(prev.style.font, prev.style.logicalEm, requested.color, prev.style.candidates(), requested.effects, requested.decoration, prev.style.fontStyle, requested.baselineShift, requested.letterSpacing, requested.highlightColor, requested.defaultHighlightColor, requested.script);
                for (int g = next.glyphStart; g < next.glyphEnd; g++) draft.glyphs.get(g).cell = prev;
                cells.remove(i);
            } else i++;
        }
        for (Cell cell : cells) {
            // Any unit inside a cell whose paint fields differ from the cell style triggers one
            // STYLE_COALESCED diagnostic for that source range, deduplicated against earlier ones.
            for (UnicodeText.Unit unit : units.starts.subMap(cell.start, true, cell.end, false).values()) if (!unit.style.effects.equals(cell.style.effects) || unit.style.color != cell.style.color || !unit.style.decoration.equals(cell.style.decoration) || unit.style.baselineShift != cell.style.baselineShift || unit.style.letterSpacing != cell.style.letterSpacing || !Objects.equals(unit.style.highlightColor, cell.style.highlightColor)) {
                boolean exists = false;
                for (TextLayout.Diagnostic d : doc.diagnostics) if (d.kind == TextLayout.Diagnostic.Kind.STYLE_COALESCED && d.sourceStart == doc.source(cell.start) && d.sourceEnd == doc.sourceEnd(cell.end)) { exists = true; break; }
                if (!exists) doc.diagnostics.add(new TextLayout.Diagnostic(TextLayout.Diagnostic.Kind.STYLE_COALESCED, doc.source(cell.start), doc.sourceEnd(cell.end), "HB安全簇内部效果统一使用逻辑首样式"));
                break;
            }
            // Line metrics come from the face of each cell's first glyph at the cell's em and
            // baseline shift.
            FontFace metricsFace = face(draft.glyphs.get(cell.glyphStart).source, cell.style.logicalEm, doc);
            if (metricsFace == null) throw new IllegalStateException("已匹配字体无法重开");
            draft.metrics(metricsFace.metrics(), cell.style.baselineShift);
            draft.cells.add(cell);
        }
        return pen;
    }

    /**
     * Two styles shape identically when em, font name, explicit candidates and font style match;
     * colour and effects may differ.
     */
    private static boolean sameShapingFont(TextStyle a, TextStyle b) {
        return a.logicalEm == b.logicalEm && a.font.equals(b.font) && Objects.equals(a.candidates(), b.candidates()) && a.fontStyle.equals(b.fontStyle);
    }

    /**
     * Adds the cell's letter spacing after every text cell that has text somewhere after it on the
     * line, so no trailing spacing is added; for spacing 2 and cells "ab", only a grows by 2. Tabs
     * are re-snapped to the next stop after earlier shifts.
     */
    private float applyLetterSpacing(Draft draft, UnicodeText doc, float pen, TextPolicy policy) {
        boolean[] followedByText = new boolean[draft.cells.size()];
        boolean nextText = false;
        // The backward pass records for each cell whether a later cell with advance is text;
        // zero-advance cells leave the flag unchanged.
        for (int i = draft.cells.size() - 1; i >= 0; i--) {
            Cell cell = draft.cells.get(i);
            followedByText[i] = nextText;
            if (cell.advance > 0) nextText = spacingCell(cell, doc);
        }
        float extra = 0;
        for (int i = 0; i < draft.cells.size(); i++) {
            Cell cell = draft.cells.get(i);
            cell.x += extra;
            for (int g = cell.glyphStart; g < cell.glyphEnd; g++) draft.glyphs.get(g).x += extra;
            float delta = 0;
            if (doc.display.charAt(cell.start) == '\t') {
                float tab = policy.tabSize > 0 ? policy.tabSize : spaceAdvance(cell.style, doc, candidates(cell.style), policy) * 4;
                float advance = (float) (((Math.floor(cell.x / tab) + 1) * tab) - cell.x);
                delta = advance - cell.advance;
            } else if (spacingCell(cell, doc) && followedByText[i]) delta = cell.style.letterSpacing;
            float advance = cell.advance + delta;
            // Negative letter spacing larger than a cell's advance is rejected rather than
            // overlapping clusters.
            if (!Float.isFinite(advance) || advance < 0) throw new IllegalArgumentException("字距使完整文字簇advance无效: source=[" + doc.source(cell.start) + "," + doc.sourceEnd(cell.end) + "), advance=" + cell.advance + ", letterSpacing=" + cell.style.letterSpacing);
            cell.advance = advance;
            // Each delta is recorded as a Gap so prefix advances used for break estimation include
            // the spacing.
            if (delta != 0) draft.spaces.add(new Gap(cell.start, cell.end, delta));
            extra += delta;
        }
        return pen + extra;
    }

    /**
     * A spacing cell has positive advance, carries glyphs and is not a tab.
     */
    private static boolean spacingCell(Cell cell, UnicodeText doc) {
        return cell.advance > 0 && doc.display.charAt(cell.start) != '\t' && cell.glyphStart < cell.glyphEnd;
    }
    private static final class Cell {
        int start, end, glyphEnd;
        final int glyphStart;
        float x, advance;
        TextStyle style;
        Cell(int start, int end, float x, float advance, TextStyle style, int glyphStart, int glyphEnd) {
            this.start = start;
            this.end = end;
            this.x = x;
            this.advance = advance;
            this.style = style;
            this.glyphStart = glyphStart;
            this.glyphEnd = glyphEnd;
        }
    }

    /**
     * Uses the first openable candidate's metrics; with none, ascent and descent split one em
     * around the baseline shift.
     */
    private void defaultMetrics(Draft draft, TextStyle style, UnicodeText doc, List<FontSource> sources) {
        for (FontSource source : resolvedCandidates(style, doc)) {
            FontFace f = face(source, style.logicalEm, doc);
            if (f != null) {
                draft.metrics(f.metrics(), style.baselineShift);
                return;
            }
        }
        draft.ascent = Math.max(0, style.logicalEm - style.baselineShift);
        draft.descent = Math.max(0, style.baselineShift);
        draft.metricHeight = style.logicalEm;
    }

    /**
     * Measures a shaped space from the first face that has a space glyph with positive advance,
     * falling back to half an em.
     */
    private float spaceAdvance(TextStyle style, UnicodeText doc, List<FontSource> sources, TextPolicy policy) {
        for (FontSource source : resolvedCandidates(style, doc)) {
            FontFace f = face(source, style.logicalEm, doc);
            if (f != null && f.glyphIndex(' ') != 0) {
                float advance = 0;
                for (ShapedGlyph g : f.shape(" ", ShapeDirection.LTR, policy.language)) advance += g.xAdvance;
                if (advance > 0) return advance;
            }
        }
        return style.logicalEm / 2;
    }

    /**
     * Checks only the thread, not closed, so a second close returns quietly; the native session is
     * closed after the caches are cleared.
     */
    public void close() {
        if (Thread.currentThread() != thread) throw new IllegalStateException("FontTextService belongs to its creating thread");
        if (closed) return;
        closed = true;
        layouts.clear(); matching.clear(); colors.clear(); ink.clear(); failures.clear();
        faces.clear(); obfuscationPools.clear(); named.clear(); invalidation.clear(); defaults = Collections.emptyList();
        nativeService.close();
    }

    /**
     * Sizes compare with exact float equality and hash through floatToIntBits, so each distinct em
     * opens its own face.
     */
    private static class FaceKey {
        final FontSource source;
        final float size;
        FaceKey(FontSource source, float size) {
            this.source = source;
            this.size = size;
        }
        public boolean equals(Object o) {
            // The getClass test keeps a FaceKey from equalling an InkKey or ColorKey with the same
            // source and size.
            return o != null && getClass() == o.getClass() && source.equals(((FaceKey) o).source) && size == ((FaceKey) o).size;
        }
        public int hashCode() {
            int result = 31 + Objects.hashCode(source);
            return 31 * result + Float.floatToIntBits(size);
        }
    }
    private static final class InkKey extends FaceKey {
        final int glyph;
        final GlyphRasterStyle style;

        InkKey(FontSource source, float size, int glyph, GlyphRasterStyle style) {
            super(source, size);
            this.glyph = glyph;
            this.style = style;
        }

        public boolean equals(Object o) { return super.equals(o) && glyph == ((InkKey) o).glyph && style.equals(((InkKey) o).style); }
        public int hashCode() { int result = 31 + super.hashCode(); result = 31 * result + glyph; return 31 * result + Objects.hashCode(style); }
    }

    private static final class ColorKey extends FaceKey {
        final int glyph;
        ColorKey(FontSource source, float size, int glyph) {
            super(source, size);
            this.glyph = glyph;
        }
        public boolean equals(Object o) { return super.equals(o) && glyph == ((ColorKey) o).glyph; }
        public int hashCode() { return super.hashCode() * 31 + glyph; }
    }

    /**
     * Width compares through Float.compare, so 0.0 and -0.0 are distinct keys.
     */
    private static final class AttributedKey {
        final AttributedText.PositionKey text;
        final float width;
        final TextPolicy policy;
        AttributedKey(AttributedText text, float width, TextPolicy policy) {
            this.text = text.positionKey();
            this.width = width;
            this.policy = policy;
        }
        public boolean equals(Object other) {
            if (!(other instanceof AttributedKey)) return false;
            AttributedKey key = (AttributedKey) other;
            return Float.compare(width, key.width) == 0 && policy.equals(key.policy) && text.equals(key.text);
        }
        public int hashCode() { return Objects.hash(text, width, policy); }
    }

    /**
     * Zeroes every colour so the geometry built from this copy does not carry paint colour.
     */
    private static AttributedText positionStyles(AttributedText text) {
        List<StyleSpan> spans = new ArrayList<>();
        for (StyleSpan s : text.spans()) spans.add(new StyleSpan(s.logicalStart, s.logicalEnd, s.style.withColor(0)));
        return new AttributedText(text.input, text.originalText, text.baseStyle.withColor(0), spans, text.trailingStyle.withColor(0), text.diagnostics()).withInlineBoxes(text.inlineBoxes());
    }

    /**
     * Colour is not part of the key; rebindResolvedStyle applies the caller's paint fields on a
     * hit.
     */
    private static final class LayoutKey {
        final String text;
        final List<FontSource> sources;
        final float size;
        final int width;
        final TextPolicy policy;
        LayoutKey(String text, List<FontSource> sources, float size, int width, TextPolicy policy) {
            this.text = text;
            this.sources = sources;
            this.size = size;
            this.width = width;
            this.policy = policy;
        }
        public boolean equals(Object o) {
            if (!(o instanceof LayoutKey)) return false;
            LayoutKey k = (LayoutKey) o;
            return size == k.size && width == k.width && text.equals(k.text) && sources.equals(k.sources) && policy.equals(k.policy);
        }
        public int hashCode() { return Objects.hash(text, sources, size, width, policy); }
    }

    /**
     * starts indexes units by display start for floor lookups; hyphens and hyphenDiagnostics hold
     * per-line substitutes for soft hyphens keyed by the soft hyphen's unit start.
     */
    private static final class UnitIndex {
        final Map<Integer, UnicodeText.Unit> hyphens = new HashMap<>();
        final Map<Integer, List<TextLayout.Diagnostic>> hyphenDiagnostics = new HashMap<>();
        final TreeMap<Integer, UnicodeText.Unit> starts = new TreeMap<>();

        UnitIndex(List<UnicodeText.Unit> units) {
            for (UnicodeText.Unit unit : units) starts.put(unit.start, unit);
        }
    }

    /**
     * points are sorted break offsets, and prefix holds cumulative advances indexed from base, the
     * paragraph start.
     */
    private static final class BreakPlan {
        final int[] points;
        final double[] prefix;
        final int base;

        BreakPlan(TreeSet<Integer> points, double[] prefix, int base) {
            this.points = new int[points.size()];
            int i = 0;
            for (int point : points) this.points[i++] = point;
            this.prefix = prefix;
            this.base = base;
        }

        /**
         * Index of the first point strictly greater than point: for points [0,4,9,12],
         * afterIndex(4) is 2 and afterIndex(5) is 2.
         */
        int afterIndex(int point) {
            int index = Arrays.binarySearch(points, point);
            return index >= 0 ? index + 1 : -index - 1;
        }

        int firstAfter(int point) {
            // Clamped to the last point, the paragraph end, so a start at the end still returns a
            // valid point.
            return points[Math.min(afterIndex(point), points.length - 1)];
        }

        /**
         * Previous point strictly less: before(9) is 4 and before(10) is 9; callers only ask when
         * the point is past the first break.
         */
        int before(int point) {
            int index = Arrays.binarySearch(points, point);
            return points[index >= 0 ? index - 1 : -index - 2];
        }

        // Last break point whose accumulated advance still fits from start within width.
        int estimate(int start, float width) {
            // Binary search for the largest point whose prefix is at most prefix[start] + width,
            // never before the first point after start. For points [0,4,9,12] with prefix 0, 30,
            // 70, 90, start 0 and width 75, it returns 9.
            int first = afterIndex(start);
            int low = first;
            int high = points.length;
            double target = prefix[start - base] + width;
            while (low < high) {
                int mid = (low + high) >>> 1;
                if (prefix[points[mid] - base] <= target) low = mid + 1;
                else high = mid;
            }
            return points[Math.max(first, low - 1)];
        }
    }

    /**
     * A contiguous display range shaped with one unit's font and style; end is mutable so merged
     * units extend it.
     */
    private static final class Span {
        final int start;
        int end;
        final UnicodeText.Unit unit;
        final boolean special;
        Span(int start, int end, UnicodeText.Unit unit, boolean special) {
            this.start = start;
            this.end = end;
            this.unit = unit;
            this.special = special;
        }
    }
    /**
     * Width that belongs to no drawn glyph, such as tabs, invisible clusters and letter spacing,
     * kept so prefix advances stay accurate.
     */
    private static final class Gap {
        final int start, end;
        final float advance;
        Gap(int start, int end, float advance) {
            this.start = start;
            this.end = end;
            this.advance = advance;
        }
    }
    /**
     * Glyph during shaping; x and advance stay mutable for letter spacing, and cell is set by
     * finishSpan.
     */
    private static final class Placed {
        final FontSource source;
        final int id, start, end;
        float x, advance;
        final float y, yAdvance;
        final boolean color, replacement;
        Cell cell;
        Placed(FontSource source, int id, int start, int end, float x, float y, float advance, float yAdvance, boolean color, boolean replacement) {
            this.source = source;
            this.id = id;
            this.start = start;
            this.end = end;
            this.x = x;
            this.y = y;
            this.advance = advance;
            this.yAdvance = yAdvance;
            this.color = color;
            this.replacement = replacement;
        }
    }
    /**
     * Draft line: glyphs, gaps and cells in visual order plus running metrics.
     */
    private static final class Draft {
        final List<Placed> glyphs = new ArrayList<>();
        final List<Gap> spaces = new ArrayList<>();
        final List<Cell> cells = new ArrayList<>();
        float width, ascent, descent, metricHeight;
        /**
         * A positive baseline shift lowers text, reducing ascent and increasing descent, and both
         * stay non-negative.
         */
        void metrics(FontMetrics m, float shift) {
            ascent = Math.max(ascent, Math.max(0, m.ascent - shift));
            descent = Math.max(descent, Math.max(0, m.descent + shift));
            metricHeight = Math.max(metricHeight, m.lineHeight);
        }
        /**
         * Adds each glyph's and gap's advance at its end offset relative to start, then takes
         * running sums, so prefix[i] is the advance of everything ending by start + i.
         */
        double[] prefix(int start, int end) {
            double[] prefix = new double[end - start + 1];
            for (Placed g : glyphs) prefix[g.end - start] += g.advance;
            for (Gap gap : spaces) prefix[gap.end - start] += gap.advance;
            for (int i = 1; i < prefix.length; i++) prefix[i] += prefix[i - 1];
            return prefix;
        }
    }
}
