/*
 * Holds what a document needs to load images: the image service, a signal for the base URI, a
 * fixed map of image references keyed by source string, and a lookup function for parsing sources.
 * target resolves a string against the current base, returning it unchanged when the base is null,
 * empty or invalid, and source parses that resolved string with the lookup function.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.image.ImageOptions;
import club.jalsavex.uilib.ui.scene.image.ImageService;
import club.jalsavex.uilib.ui.scene.image.ImageSource;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public final class DocumentResources {
    public final ImageService images;

    public final ReadableSignal<String> base;
    /**
     * Copied into an unmodifiable insertion-ordered map, so later changes to the caller's map have
     * no effect here.
     */
    private final Map<String, ImageReference> references;
    /**
     * Not null-checked; it is handed as is to ImageSource.parse.
     */
    private final Function<String, ImageSource> items;

    /** 按来源字符串绑定的一套图片来源与位图选项。 */
    public static final class ImageReference {
        public final ReadableSignal<ImageSource> source;
        public final ReadableSignal<ImageOptions> options;

        public ImageReference(
                ReadableSignal<ImageSource> source,
                ReadableSignal<ImageOptions> options) {
            this.source = Objects.requireNonNull(source, "source");
            this.options = Objects.requireNonNull(options, "options");
        }
    }

    public DocumentResources(
            ImageService images,
            ReadableSignal<String> base,
            Map<String, ImageReference> references,
            Function<String, ImageSource> items) {
        this.images = Objects.requireNonNull(images, "images");
        this.base = Objects.requireNonNull(base, "base");
        this.references = Collections.unmodifiableMap(new LinkedHashMap<>(references));
        this.items = items;
    }

    /**
     * Looks up the raw string, not the base-resolved one, and returns null when no reference
     * exists.
     */
    ImageReference reference(String uri) {
        return references.get(uri);
    }

    String target(String uri) {
        // The base is read on each call, so changes to the signal apply to later lookups. Example:
        // base "/docs/" and "img/a.png" resolve to "/docs/img/a.png".
        String root = base.get();
        if (root == null || root.isEmpty()) return uri;
        try {
            return URI.create(root).resolve(uri).toString();
        } catch (IllegalArgumentException invalid) {
            return uri;
        }
    }

    ImageSource source(String uri) {
        return ImageSource.parse(target(uri), items);
    }
}
