/*
 * Builds an immutable snapshot of font fallback chains for the text services: one default chain, a
 * map of named chains, and a Unicode grapheme profile built from the bundled emoji data. prepare
 * reads and parses every builtin, default and math-text font first. It then builds each named
 * chain by joining a head list to a tail list, and the constructor rejects any source that is
 * still unprepared. select derives a new snapshot with different defaults but the same revision
 * and profile, and resourcePaths lists the classpath files the snapshot may load.
 */
package club.jalsavex.uilib.ui.scene.text.font;

import club.jalsavex.uilib.ui.scene.text.unicode.EmojiData;
import club.jalsavex.uilib.ui.scene.text.unicode.UnicodeGraphemes;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 文字服务依赖的内建字体集快照。
 *
 * <p>除默认链外，还持有具名后备链（{@code math-text-*}、{@code math}、{@code uilib-ui} 等）
 * 以及 Emoji 数据对应的 Unicode 配置；构造时要求所有字体源都已准备完毕。
 */
public final class FontResources {

    public static final String MATH_PATH = "assets/qz_uilib/fonts/math/STIXTwoMath-Regular.otf";
    public static final String UI_PATH = "assets/qz_uilib/fonts/ui/NotoSansSC-VF.ttf";

    /**
     * Revision given to every source created in prepare and carried over unchanged by select.
     */
    public final long revision;
    public final UnicodeGraphemes.Profile unicodeProfile;
    public final List<FontSource> defaults;
    public final Map<String, List<FontSource>> named;

    /**
     * Each list passes through prepared, so an unprepared source fails here with
     * IllegalStateException; the LinkedHashMap keeps the named chains in insertion order before
     * the map is frozen.
     */
    private FontResources(long revision, List<FontSource> defaults,
                          Map<String, List<FontSource>> named, UnicodeGraphemes.Profile unicodeProfile) {
        this.revision = revision;
        this.unicodeProfile = Objects.requireNonNull(unicodeProfile, "unicodeProfile");
        this.defaults = prepared(defaults);
        Map<String, List<FontSource>> values = new LinkedHashMap<>();
        for (Map.Entry<String, List<FontSource>> entry : named.entrySet()) {
            values.put(entry.getKey(), prepared(entry.getValue()));
        }
        this.named = Collections.unmodifiableMap(values);
    }

    /** 在追加用户字体或显式字体前完成所有内建字体的字节读取与元数据解析。 */
    public static FontResources prepare(ClassLoader loader, long revision,
                                        List<FontSource> builtins, List<FontSource> defaults) {
        // Builtins and defaults are loaded before any chain is built, so a missing resource fails
        // here (snapshot throws IllegalStateException) and not later during layout.
        for (FontSource source : builtins) source.prepare();
        for (FontSource source : defaults) source.prepare();
        Map<String, List<FontSource>> mathText = MathTextFontSources.namedSources(loader, revision);
        Map<String, List<FontSource>> named = new LinkedHashMap<>();
        for (Map.Entry<String, List<FontSource>> entry : mathText.entrySet()) {
            for (FontSource source : entry.getValue()) source.prepare();
            // Each math-text chain is its own fonts followed by the whole default list, e.g.
            // [roman-regular, roman-bold, d1, d2].
            named.put(entry.getKey(), chain(entry.getValue(), defaults));
        }
        UnicodeGraphemes.Profile unicode;
        try {
            unicode = new UnicodeGraphemes.Profile(EmojiData.bundled(loader));
            FontSource math = FontSource.resource("stix-two-math", revision, loader,
                    MATH_PATH, false, Collections.emptySet()).prepare();
            // The math chain has a single font and no fallback.
            named.put("math", Collections.singletonList(math));
            FontSource ui = FontSource.resource("uilib-settings-ui", revision, loader,
                    UI_PATH, false, Collections.emptySet()).prepare();
            // uiChain is [ui, builtins...]; the same list instance is stored under both "uilib-ui"
            // and "settings-ui".
            List<FontSource> uiChain = chain(Collections.singletonList(ui), builtins);
            named.put("uilib-ui", uiChain);
            named.put("settings-ui", uiChain);
            // Joins the math-text-mono chain, which already ends with the defaults, to uiChain; if
            // that key were absent, get would return null and chain's ArrayList copy would throw
            // NullPointerException.
            named.put("settings-path", chain(mathText.get("math-text-mono"), uiChain));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return new FontResources(revision, defaults, named, unicode);
    }

    /** 以 {@link FontTextService} 的默认字体源作为内建字体建立快照。 */
    public static FontResources prepare(ClassLoader loader, long revision, List<FontSource> defaults) {
        try {
            return prepare(loader, revision, FontTextService.defaultSources(loader, revision), defaults);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /** 以 candidates 替换默认链，math-text-* 只保留首个字体再接 candidates；其余具名链与 Unicode 配置原样保留。 */
    public FontResources select(List<FontSource> candidates) {
        // Starts from a copy of every existing chain, so uilib-ui and the other chains keep their
        // original builtin tails.
        Map<String, List<FontSource>> selected = new LinkedHashMap<>(named);
        for (String name : Arrays.asList("math-text-roman", "math-text-sans", "math-text-mono")) {
            // Only the first font of each math-text chain is kept, e.g. [roman, d1, d2] with
            // candidates [c1] becomes [roman, c1]; an empty chain would throw
            // IndexOutOfBoundsException here.
            selected.put(name, chain(named.get(name).subList(0, 1), candidates));
        }
        // candidates must already be prepared, because the constructor checks them.
        return new FontResources(revision, candidates, selected, unicodeProfile);
    }

    /**
     * Copies the list, so later edits to the caller's list have no effect, and throws on the first
     * source that is not prepared; for a family source, isPrepared also checks its members.
     */
    public static List<FontSource> prepared(List<FontSource> sources) {
        List<FontSource> copy = new ArrayList<>(sources);
        for (FontSource source : copy) {
            if (!source.isPrepared()) throw new IllegalStateException("字体资源尚未准备: "
                    + source.id + " / " + source.origin);
        }
        return Collections.unmodifiableList(copy);
    }

    /**
     * Returns a new unmodifiable list of head then tail; neither input list is changed.
     */
    private static List<FontSource> chain(List<FontSource> head, List<FontSource> tail) {
        List<FontSource> result = new ArrayList<>(head);
        result.addAll(tail);
        return Collections.unmodifiableList(result);
    }

    /** 内建字体与 Emoji 数据的全部 classpath 资源路径。 */
    public static List<String> resourcePaths() {
        List<String> result = new ArrayList<>();
        try {
            // Revision 0 is used here only to read each source's origin; the "classpath:" prefix
            // that resource-backed sources add is removed again.
            for (FontSource source : FontTextService.defaultSources(FontResources.class.getClassLoader(), 0L))
                result.add(source.origin.substring("classpath:".length()));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        // 3 families × 4 styles give 12 math-text font paths.
        for (String family : Arrays.asList("roman/NotoSerif", "sans/NotoSans", "mono/IBMPlexMono"))
            for (String style : Arrays.asList("Regular", "Bold", "Italic", "BoldItalic"))
                result.add("assets/qz_uilib/fonts/math-text/" + family + "-" + style + ".ttf");
        result.add(MATH_PATH);
        result.add(UI_PATH);
        // The four emoji data files that the Unicode profile is built from.
        for (String file : Arrays.asList("emoji-data.txt", "emoji-sequences.txt",
                "emoji-zwj-sequences.txt", "emoji-variation-sequences.txt"))
            result.add("assets/qz_uilib/unicode/emoji17/" + file);
        return Collections.unmodifiableList(result);
    }
}
