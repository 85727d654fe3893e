/*
 * Turns each symbol's vector shape, drawn on a 24-unit square, into rectangles with coverage
 * levels from 0 to 16 at a given pixel size, and emits them as coloured rect commands. paint uses
 * the smaller side of the box as the size and looks up a span array keyed by symbol and size. On a
 * miss it builds the shape with path and rasterises it with raster, then scales the colour's alpha
 * by each span's coverage. raster samples each pixel on a grid and run-length encodes each row,
 * and append merges identical runs in consecutive rows. All callers share one small LRU cache,
 * locked on the map itself.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 在 24×24 坐标系中定义的矢量图标, 按子像素覆盖光栅化并缓存. */
final class SceneIconGlyph {
    /**
     * A 4×4 sample grid gives coverage counts from 0 to 16, which is why paint divides by 16.
     */
    private static final int SAMPLES = 4;
    /**
     * The map is in access order, so once it grows past 64 entries the least recently used raster
     * is dropped.
     */
    private static final Map<Long, int[]> MASKS = new LinkedHashMap<Long, int[]>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, int[]> eldest) {
            return size() > 64;
        }
    };
    private SceneIconGlyph() { }

    static void paint(
        SceneIconButton.Symbol symbol,
        LayoutBox full,
        PaintPlanBuilder target,
        LayoutBox clip,
        int colour
    ) {
        int size = Math.min(full.width, full.height);
        // An empty box or a fully transparent colour draws nothing.
        if (size <= 0 || colour >>> 24 == 0) return;
        if (clip != null) {
            // A clip that misses the box drawing nothing; otherwise the clip still goes to every
            // command.
            LayoutBox visible = full.intersect(clip);
            if (visible.width == 0 || visible.height == 0) return;
        }
        // The ordinal fills the high 32 bits and the size the low 32, so each symbol-size pair
        // gets its own raster.
        long key = ((long) symbol.ordinal() << 32) | ((long) size & 0xffff_ffffL);
        int[] spans;
        synchronized (MASKS) { spans = MASKS.get(key); }
        // The lock is not held while rasterising, so two threads that miss the same key may each
        // build it, and the later put replaces the earlier one.
        if (spans == null) {
            spans = raster(path(symbol), size);
            synchronized (MASKS) { MASKS.put(key, spans); }
        }
        // Each span takes five ints: x, y, width, height and coverage.
        for (int i = 0; i < spans.length; i += 5) {
            // Alpha is the colour's alpha times coverage over 16, rounded: alpha 255 with coverage
            // 8 gives (2040 + 8) / 16 = 128.
            int alpha = ((colour >>> 24) * spans[i + 4] + 8) / 16;
            if (alpha == 0) continue;
            // The colour's RGB is kept and only its alpha byte is replaced.
            target.add(PaintCommand.rect(new LayoutBox(full.x + spans[i], full.y + spans[i + 1],
                spans[i + 2], spans[i + 3]), clip, (colour & 0x00ff_ffff) | (alpha << 24)));
        }
    }

    private static int[] raster(Path path, int size) {
        List<int[]> spans = new ArrayList<>();
        Map<Long, int[]> lastByKey = new java.util.LinkedHashMap<>();
        for (int y = 0; y < size; y++) {
            // Starting count at -1 makes the first pixel of each row always begin a new run.
            int start = 0, count = -1;
            // The extra step at x == size has zero coverage, which flushes the row's last run.
            for (int x = 0; x <= size; x++) {
                int covered = 0;
                // Sample points sit at the centres of the sub-pixel cells and are scaled into the
                // 24-unit shape space.
                if (x < size) for (int sy = 0; sy < SAMPLES; sy++) for (int sx = 0; sx < SAMPLES; sx++)
                    if (path.contains((x + (sx + 0.5f) / SAMPLES) * 24f / size,
                        (y + (sy + 0.5f) / SAMPLES) * 24f / size)) covered++;
                if (covered == count) continue;
                // Runs with zero coverage produce no span.
                if (count > 0) append(spans, lastByKey, start, y, x - start, count);
                start = x;
                count = covered;
            }
        }
        int[] data = new int[spans.size() * 5];
        int i = 0; for (int[] span : spans) for (int value : span) data[i++] = value;
        return data;
    }

    /** 合并竖向相邻且完全一样的行段, 不引入阈值. */
    private static void append(List<int[]> spans, Map<Long, int[]> lastByKey, int x, int y, int width, int alpha) {
        // The merge key combines x, width and coverage; coverage is at most 16, so it fits below
        // width's shift.
        long key = ((long) x << 32) | ((long) width << 8) | (long) alpha;
        int[] last = lastByKey.get(key);
        // A run extends the stored span only if that span ends exactly on the row above; otherwise
        // a new span starts and replaces the map entry.
        if (last != null && last[1] + last[3] == y) { last[3]++; return; }
        int[] span = { x, y, width, 1, alpha };
        spans.add(span);
        lastByKey.put(key, span);
    }

    private static Path path(SceneIconButton.Symbol symbol) {
        Path p = new Path();
        switch (symbol) {
            // STAR_FILLED is the only filled polygon here; every other polygon is drawn as an
            // outline.
            case STAR, STAR_FILLED -> p.polygon(symbol == SceneIconButton.Symbol.STAR_FILLED, 12,2, 15,8.5f, 22,9.5f,
                17,14.5f, 18.5f,22, 12,18.2f, 5.5f,22, 7,14.5f, 2,9.5f, 9,8.5f);
            case ARCHIVE -> { p.polygon(false,4,8,20,8,20,21,4,21); p.polygon(false,3,4,21,4,21,8,3,8); p.line(12,11,12,17); p.line(9,14,12,17); p.line(12,17,15,14); }
            case MAIL -> { p.polygon(false,3,5,21,5,21,19,3,19); p.line(3,6,12,13); p.line(12,13,21,6); }
            case MAIL_OPEN -> { p.polygon(false,3,10,12,3,21,10,21,21,3,21); p.line(3,11,12,17); p.line(12,17,21,11); }
            case SEARCH -> { p.circle(10,10,6.5f,1.8f); p.line(15,15,21,21); }
            case CLOSE -> { p.line(6,6,18,18); p.line(18,6,6,18); }
            case CHEVRON_LEFT -> { p.line(15,5,8,12); p.line(8,12,15,19); }
            case CHEVRON_RIGHT -> { p.line(9,5,16,12); p.line(16,12,9,19); }
            case CHEVRON_DOWN -> { p.line(5,9,12,16); p.line(12,16,19,9); }
            case INBOX -> { p.polygon(false,3,5,21,5,21,20,3,20); p.line(3,14,8,14); p.line(8,14,10,17); p.line(10,17,14,17); p.line(14,17,16,14); p.line(16,14,21,14); }
            case ALL_MAIL -> { p.polygon(false,6,8,21,8,21,20,6,20); p.line(3,16,3,4); p.line(3,4,18,4); }
            // THEME draws a ring of radius 8 and, through the negative arc, a filled left
            // half-disc of radius 7.
            case THEME -> { p.circle(12,12,8,1.8f); p.circle(12,12,7,-1); }
            case SORT -> { p.line(4,7,20,7); p.line(7,12,17,12); p.line(10,17,14,17); }
            case CHECK -> { p.line(5,12,10,17); p.line(10,17,19,7); }
            case MINUS -> p.line(6,12,18,12);
            case MENU -> { p.line(4,6,20,6); p.line(4,12,20,12); p.line(4,18,20,18); }
            case SLIDERS -> { p.line(4,6,20,6); p.line(4,12,20,12); p.line(4,18,20,18); p.circle(8,6,2,1.5f); p.circle(16,12,2,1.5f); p.circle(10,18,2,1.5f); }
            case FILE -> { p.polygon(false,6,3,14,3,19,8,19,21,6,21); p.line(14,3,14,8); p.line(14,8,19,8); p.line(9,12,16,12); p.line(9,16,16,16); }
            case FOLDER -> p.polygon(false,3,5,9,5,12,8,21,8,21,20,3,20);
            case MONITOR -> { p.polygon(false,3,4,21,4,21,17,3,17); p.line(12,17,12,21); p.line(8,21,16,21); }
            case CHECK_BOX -> p.polygon(false,4,4,20,4,20,20,4,20);
            case TAG -> { p.polygon(false,3,3,11,3,21,13,13,21,3,11); p.circle(7,7,1,1.5f); }
            case PEOPLE -> { p.circle(9,8,3,1.8f); p.circle(17,9,2.5f,1.8f); p.polygon(false,3,20,3,17,6,14,12,14,15,17,15,20); p.line(17,14,21,17); p.line(21,17,21,20); }
            // Any symbol without a case fails here instead of drawing nothing.
            default -> throw new AssertionError(symbol);
        }
        return p;
    }

    private static final class Path {
        final List<float[]> lines = new ArrayList<>(), polygons = new ArrayList<>(), circles = new ArrayList<>();
        void line(float x0, float y0, float x1, float y1) { lines.add(new float[]{x0,y0,x1,y1}); }
        void polygon(boolean fill, float... points) {
            if (fill) { polygons.add(points); return; }
            // An outline polygon becomes closed segments: j wraps to zero, so the last point joins
            // the first.
            for (int i = 0; i < points.length; i += 2) { int j = (i + 2) % points.length; line(points[i], points[i + 1], points[j], points[j + 1]); }
        }
        /**
         * A positive arc is the thickness of a ring centred on the radius; a negative arc means a
         * filled disc limited to its left half.
         */
        void circle(float cx, float cy, float radius, float arc) { circles.add(new float[] { cx, cy, radius, arc }); }

        boolean contains(float x, float y) {
            for (float[] t : lines) {
                float dx = t[2] - t[0], dy = t[3] - t[1];
                // Clamping the projection to [0, 1] measures distance to the nearest point of the
                // segment itself, which rounds the stroke ends.
                float projection = Math.max(0f, Math.min(1f, ((x - t[0]) * dx + (y - t[1]) * dy) / (dx * dx + dy * dy)));
                float px = x - t[0] - projection * dx, py = y - t[1] - projection * dy;
                // A point hits a stroke when its squared distance is at most this value, about 0.9
                // units, which makes strokes roughly 1.8 units wide.
                if (px * px + py * py <= 0.80999994f) return true;
            }
            for (float[] c : circles) {
                float dx = x - c[0], dy = y - c[1], d = dx * dx + dy * dy, r = c[2], a = c[3];
                // A negative-arc circle covers points within the radius on or left of the centre.
                if (a < 0 && d <= r * r && x <= c[0]) return true;
                // A ring covers points whose distance from the centre lies within half the arc of
                // the radius.
                if (a > 0 && d <= (r + a / 2) * (r + a / 2) && d >= (r - a / 2) * (r - a / 2)) return true;
            }
            for (float[] p : polygons) {
                boolean inside = false; for (int i = 0, j = p.length - 2; i < p.length; j = i, i += 2)
                    if ((p[i + 1] > y) != (p[j + 1] > y) && x < (p[j] - p[i]) * (y - p[i + 1]) / (p[j + 1] - p[i + 1]) + p[i]) inside = !inside;
                if (inside) return true;
            }
            return false;
        }
    }
}
