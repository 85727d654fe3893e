/*
 * Builds one face list per font family for the configured font files. Every face of each
 * configured file is read first, and the family of its first face becomes that file's seed; any
 * failure there is fatal. The files' own directories plus the extra directories are then scanned,
 * and faces from other font files join a list only when their family is already a seed family,
 * with scan and parse failures only reported to diagnostics.
 */
package club.jalsavex.uilib.ui.scene.text.font;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** 聚合配置字体所在目录及可用目录中与配置字体同族的字体。 */
public final class FontFamilyResolver {
    private final Map<String, List<FontSource>> families = new LinkedHashMap<>();
    /**
     * Keyed by normalized absolute path, so family must normalize its argument the same way to
     * find an entry.
     */
    private final Map<Path, String> seeds = new LinkedHashMap<>();

    public FontFamilyResolver(List<Path> configured, List<Path> availableDirectories, long revision,
            Consumer<String> diagnostics) throws IOException {
        LinkedHashSet<Path> selected = new LinkedHashSet<>();
        LinkedHashSet<Path> directories = new LinkedHashSet<>();
        for (Path file : configured) {
            Path path = file.toAbsolutePath().normalize();
            // The set drops duplicate paths, so a file configured twice is read once.
            selected.add(path);
            if (path.getParent() != null) directories.add(path.getParent());
        }
        Map<Path, List<FontSource>> selectedFaces = new LinkedHashMap<>();
        for (Path file : selected)
            try {
                List<FontSource> group = read(file, revision);
                String family = group.get(0).metadata().family;
                seeds.put(file, family);
                // The empty list is created before any faces are added, so faces from every
                // configured file of this family land in it.
                families.computeIfAbsent(family, key -> new ArrayList<>());
                selectedFaces.put(file, group);
            } catch (IOException | RuntimeException exception) {
                throw new IOException("配置字体元数据读取失败: " + file, exception);
            }
        for (List<FontSource> group : selectedFaces.values())
            add(group, families.keySet());
        if (selected.isEmpty()) return;
        // 发现扫描是可失败的增强集合，不能替换合法候选的快照真相。
        for (Path directory : availableDirectories)
            directories.add(directory.toAbsolutePath().normalize());
        LinkedHashSet<Path> ordered = new LinkedHashSet<>();
        for (Path directory : directories) {
            if (!Files.isDirectory(directory)) continue;
            try (Stream<Path> scanned = Files.list(directory)) {
                scanned.filter(Files::isRegularFile).filter(FontFamilyResolver::fontFile)
                        .sorted().forEach(file -> ordered.add(file.toAbsolutePath().normalize()));
            } catch (IOException | RuntimeException failure) {
                diagnostics.accept("忽略不可列出目录: " + directory + " / " + failure);
            }
        }
        // Configured files were already read above and are skipped here.
        for (Path file : ordered) if (!selected.contains(file))
            try {
                add(read(file, revision), families.keySet());
            } catch (IOException | RuntimeException failure) {
                diagnostics.accept("忽略不可解析字体: " + file + " / " + failure);
            }
    }

    private static List<FontSource> read(Path path, long revision) throws IOException {
        FontSource candidate = FontSource.file(path.toString(), revision, path, 0L, false,
                Collections.emptySet());
        // Each file is opened at face 0 and expanded into the face list collectionFaces returns,
        // each face prepared before use.
        List<FontSource> faces = candidate.collectionFaces();
        for (FontSource face : faces) face.prepare();
        return faces;
    }

    private void add(List<FontSource> group, Set<String> selected) {
        for (FontSource source : group) {
            String family = source.metadata().family;
            if (selected.contains(family)) families.get(family).add(source);
        }
    }

    private static boolean fontFile(Path file) {
        // Lowercasing with Locale.ROOT keeps the check independent of the default locale, so
        // Font.TTF matches.
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".ttf") || name.endsWith(".ttc") || name.endsWith(".otf")
                || name.endsWith(".otc");
    }

    public FontSource family(Path configured, String id) throws IOException {
        Path path = configured.toAbsolutePath().normalize();
        String name = seeds.get(path);
        // A path that was not configured has no seed and fails here.
        if (name == null) throw new IOException("字体没有可用face0: " + path);
        return FontSource.family(id, families.get(name)).prepare();
    }
}
