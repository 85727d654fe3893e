/*
 * Identifies an image, independent of platform, by kind and location, with an optional in-memory
 * bitmap and pixel region. The factory methods check their input and throw on bad values. parse
 * turns any IllegalArgumentException or NullPointerException into an INVALID source whose location
 * holds the input and the error message. Equality compares kind, location and region, and compares
 * the bitmap by reference.
 */
package club.jalsavex.uilib.ui.scene.image;

import java.net.URI;
import java.util.Objects;
import java.util.function.Function;

/** 平台中立图像身份。 */
public class ImageSource {

    public final Kind kind;
    public final String location;
    public final ImageContent bitmap;
    public final Region region;

    protected ImageSource(Kind kind, String location, ImageContent bitmap, Region region) {
        this.kind = Objects.requireNonNull(kind, "kind");
        this.location = Objects.requireNonNull(location, "location");
        this.bitmap = bitmap;
        this.region = region;
    }

    public static ImageSource resource(String location) {
        return resource(location, null);
    }

    /** region为null表示完整资源。 */
    public static ImageSource resource(String location, Region region) {
        // Blank locations, including ones made only of whitespace, are rejected; the location is
        // stored untrimmed.
        if (location == null || location.trim().isEmpty()) throw new IllegalArgumentException("资源标识为空");
        return new ImageSource(Kind.RESOURCE, location, null, region);
    }

    /** 使用运行时对象标识作为位置。 */
    public static ImageSource bitmap(ImageContent content) {
        // The location embeds the content's identity, for example runtime:7, so two bitmap sources
        // differ unless they wrap the same instance.
        return new ImageSource(Kind.BITMAP, "runtime:" + Objects.requireNonNull(content, "content").identity, content, null);
    }

    public static ImageSource http(String uri) {
        // URI.create throws IllegalArgumentException on malformed input. A scheme other than http
        // or https, or a URI without a host, is rejected as well.
        URI parsed = URI.create(uri);
        if (!("http".equalsIgnoreCase(parsed.getScheme()) || "https".equalsIgnoreCase(parsed.getScheme())) || parsed.getHost() == null)
            throw new IllegalArgumentException("仅支持HTTP/HTTPS图像地址");
        return new ImageSource(Kind.HTTP, parsed.toString(), null, null);
    }

    /** 解析图像URI；无效时返回INVALID源，无item解析器时返回未解析的ITEM源。 */
    public static ImageSource parse(String uri, Function<String, ImageSource> itemResolver) {
        try {
            Objects.requireNonNull(uri, "uri");
            String scheme = URI.create(uri).getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) return http(uri);
            // Only the exact lowercase scheme resource matches here, and everything after the
            // resource: prefix becomes the location, so resource:ui/icon.png gives ui/icon.png.
            if ("resource".equals(scheme)) return resource(uri.substring("resource:".length()));
            if ("item".equals(scheme)) {
                // Without a resolver the raw URI is kept as an unresolved ITEM source. A resolver
                // that returns null raises NullPointerException, which the catch below turns into
                // an INVALID source.
                return itemResolver == null
                        ? new ImageSource(Kind.ITEM, uri, null, null)
                        : Objects.requireNonNull(itemResolver.apply(uri), "item source");
            }
            throw new IllegalArgumentException("未知图像URI: " + uri);
        } catch (IllegalArgumentException | NullPointerException invalid) {
            return new ImageSource(Kind.INVALID, String.valueOf(uri) + " — " + invalid.getMessage(), null, null);
        }
    }

    public enum Kind {
        RESOURCE, BITMAP, HTTP, ITEM, INVALID
    }

    /** 非空像素矩形。 */
    public static final class Region {
        public final int x, y, width, height;
        public Region(int x, int y, int width, int height) {
            if (x < 0 || y < 0 || width < 1 || height < 1)
                throw new IllegalArgumentException("无效图像区域");
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Region)) return false;
            Region value = (Region) other;
            return x == value.x && y == value.y && width == value.width && height == value.height;
        }
        @Override
        public int hashCode() {
            return Objects.hash(x, y, width, height);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Requires exactly the same runtime class, so a subclass instance never equals a plain
        // ImageSource with the same fields.
        if (other == null || other.getClass() != getClass()) return false;
        ImageSource value = (ImageSource) other;
        return kind == value.kind && location.equals(value.location)
                && bitmap == value.bitmap && Objects.equals(region, value.region);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, location, bitmap, region);
    }

    @Override
    public String toString() {
        return kind + ":" + location;
    }

}
