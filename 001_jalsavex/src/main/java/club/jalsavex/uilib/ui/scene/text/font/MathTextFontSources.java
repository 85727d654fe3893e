/*
 * Builds the bundled math-text font chains: three aliases, each mapped to one family source made
 * of four static faces (regular, bold, italic, bold-italic) read from classpath resources under
 * BASE. The overload that takes defaults copies each chain and appends the given sources after the
 * bundled family, so the bundled faces come first. The maps keep the insertion order roman, sans,
 * mono and, like the chains, cannot be modified.
 */
package club.jalsavex.uilib.ui.scene.text.font;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Bundled static 数学文本字体集合。 */
public final class MathTextFontSources {
    public static final String ROMAN = "math-text-roman";
    public static final String SANS = "math-text-sans";
    public static final String MONO = "math-text-mono";
    private static final String BASE = "assets/qz_uilib/fonts/math-text/";

    private MathTextFontSources() {}

    /** 使用本类的 classloader 加载资源。 */
    public static Map<String, List<FontSource>> namedSources(long revision) {
        return namedSources(MathTextFontSources.class.getClassLoader(), revision);
    }

    public static Map<String, List<FontSource>> namedSources(
        ClassLoader loader, long revision) {
        Map<String, List<FontSource>> result = new LinkedHashMap<>();
        result.put(ROMAN, Collections.singletonList(
            staticFamily(loader, ROMAN, "roman/NotoSerif", revision)));
        result.put(SANS, Collections.singletonList(
            staticFamily(loader, SANS, "sans/NotoSans", revision)));
        result.put(MONO, Collections.singletonList(
            staticFamily(loader, MONO, "mono/IBMPlexMono", revision)));
        return Collections.unmodifiableMap(result);
    }

    /** Math face 优先，defaults 依次追加为低优先级候选。 */
    public static Map<String, List<FontSource>> namedSources(
        long revision, List<FontSource> defaults) {
        // A null defaults list or a null element throws NullPointerException; each alias gets its
        // own copy of the same default sources.
        Objects.requireNonNull(defaults, "defaults");
        Map<String, List<FontSource>> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<FontSource>> entry
            : namedSources(revision).entrySet()) {
            List<FontSource> chain = new ArrayList<>(entry.getValue());
            for (FontSource source : defaults)
                chain.add(Objects.requireNonNull(source, "candidate"));
            result.put(entry.getKey(), Collections.unmodifiableList(chain));
        }
        return Collections.unmodifiableMap(result);
    }

    private static FontSource staticFamily(
        ClassLoader loader, String alias, String stem, long revision) {
        // Face ids are the alias plus a style suffix, e.g. math-text-sans-bold for
        // sans/NotoSans-Bold.ttf.
        return FontSource.family(alias, Arrays.asList(
            resource(loader, alias + "-regular", revision, stem + "-Regular.ttf"),
            resource(loader, alias + "-bold", revision, stem + "-Bold.ttf"),
            resource(loader, alias + "-italic", revision, stem + "-Italic.ttf"),
            resource(loader, alias + "-bold-italic", revision, stem + "-BoldItalic.ttf")));
    }

    private static FontSource resource(ClassLoader loader,String id,long revision,String path){
        try {
            // Mono faces get only the Latn script set and the others get Latn, Grek and Cyrl; an
            // IOException from FontSource.resource is rethrown as UncheckedIOException.
            return FontSource.resource(id, revision, loader,
                BASE + path, false, new LinkedHashSet<>(
                    path.startsWith("mono/") ? Arrays.asList("Latn")
                        : Arrays.asList("Latn", "Grek", "Cyrl")));
        } catch (IOException failure) { throw new UncheckedIOException(failure); }
    }
}
