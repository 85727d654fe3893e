/*
 * Draws a one-pixel anti-aliased rounded frame behind a text field and animates its fill and edge
 * colours from the theme. The editor calls install to bind the corner radius and the two motions.
 * A surrounding node may claim the frame through take, and owns then lets only that surface, or
 * else the editor, prepare and paint it. prepare clamps the radius, builds per-corner sample
 * counts and caches a list of rectangle commands. paint only replays that cached list, so prepare
 * must run first in each frame.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * Theme, activation, focus motion and one anti-aliased frame shared by optional field decorations.
 */
final class SceneFieldPaint {
    /**
     * Implemented by a control whose editor can hand its decoration to an enclosing surface
     * through take.
     */
    interface Source {
        SceneFieldPaint fieldDecoration();
    }

    private final ReadableSignal<SceneTheme> theme;
    private final boolean framed;
    /**
     * Animates the background toward fillColor, while edge animates the one-pixel border toward
     * edgeColor.
     */
    private final SceneControlMotion fill = new SceneControlMotion();
    private final SceneControlMotion edge = new SceneControlMotion();
    private final Frame frame = new Frame();
    private SceneNode editor;
    /**
     * Held weakly so the decoration does not keep a discarded surface node alive; a cleared
     * reference makes owns fall back to the editor.
     */
    private WeakReference<SceneNode> surface;
    private int radius;

    SceneFieldPaint(ReadableSignal<SceneTheme> theme, boolean framed) {
        this.theme = theme;
        this.framed = framed;
    }

    /**
     * The editor is always recorded, because owns and the colour methods read it even when the
     * field is unframed.
     */
    void install(SceneNode node) {
        editor = node;
        if (!framed) return;
        node.bind(NodeBinding.value(theme, (self, value) ->
                radius = value.metrics(SceneControlMetrics.Kind.FIELD).radius));
        fill.install(node, () -> theme.get().feedbackMotion, self -> fillColor());
        edge.install(node, () -> theme.get().feedbackMotion, self -> edgeColor(),
                "control.edge");
    }

    /**
     * Returns null when the editor's control is not a Source or its decoration is unframed, so the
     * caller draws nothing; otherwise the surface is recorded as the frame's candidate owner.
     */
    static SceneFieldPaint take(SceneNode editor, SceneNode surface) {
        if (!(editor.control() instanceof Source)) return null;
        SceneFieldPaint decoration = ((Source) editor.control()).fieldDecoration();
        if (!decoration.framed) return null;
        decoration.surface = new WeakReference<SceneNode>(surface);
        return decoration;
    }

    ReadableSignal<SceneTheme> theme() {
        return theme;
    }

    /**
     * Exactly one node paints the frame: the recorded surface when it is a live ancestor of the
     * editor in the same runtime, otherwise the editor itself.
     */
    private boolean owns(SceneNode node) {
        SceneNode candidate = surface == null ? null : surface.get();
        return contains(candidate, editor) ? node == candidate : node == editor;
    }

    /**
     * Starts at the editor's parent, so a surface equal to the editor counts as not containing it.
     */
    static boolean contains(SceneNode surface, SceneNode editor) {
        if (surface == null || surface.runtime() == null || surface.runtime() != editor.runtime())
            return false;
        for (SceneNode at = editor.parent(); at != null; at = at.parent()) {
            if (at == surface) return true;
        }
        return false;
    }

    private int fillColor() {
        return SceneControlMotion.enabled(editor) ? theme.get().panel : theme.get().disabled;
    }

    private int edgeColor() {
        return SceneControlMotion.enabled(editor) && editor.runtime() != null
                && editor.runtime().focusRouter().focused().get() == editor
                ? theme.get().focus : theme.get().button;
    }

    /**
     * Computes the same target colours as fillColor and edgeColor and passes them through the
     * motions, so the frame gets the current animated value.
     */
    void prepare(SceneNode node, SceneGeometryView geometry) {
        if (!framed || !owns(node)) return;
        SceneTheme colors = theme.get();
        boolean enabled = SceneControlMotion.enabled(editor);
        boolean focused = enabled && editor.runtime() != null
                && editor.runtime().focusRouter().focused().get() == editor;
        frame.prepare(geometry.get(node), geometry, radius,
                fill.color(enabled ? colors.panel : colors.disabled),
                edge.color(focused ? colors.focus : colors.button));
    }

    void paint(SceneNode node, PaintPlanBuilder target) {
        if (framed && owns(node)) frame.paint(target);
    }

    static final class Frame {
        /**
         * Each pixel is split into a 4 by 4 grid, giving 16 coverage samples.
         */
        private static final int SAMPLES = 4;
        private static final int SAMPLE_COUNT = SAMPLES * SAMPLES;

        private int preparedRadius = -1;
        /**
         * Set to -1 so the first prepare always builds the coverage masks, even for radius 0.
         */
        private int maskRadius = -1;
        private int[] innerCorner = new int[0];
        private int[] ringCorner = new int[0];
        private LayoutBox box, clip;
        private List<PaintCommand> commands = Collections.emptyList();
        private int fillColor, edgeColor;

        /**
         * Clears the cached commands when there is no geometry entry, the transform scale is zero
         * or the box is empty, so paint then adds nothing.
         */
        void prepare(SceneGeometryView.Entry entry, SceneGeometryView geometry,
                int requested, int fill, int edge) {
            double scale = geometry.coordinateTransform().maximumScale();
            if (entry == null || scale == 0d || entry.box.width <= 0 || entry.box.height <= 0) {
                commands = Collections.emptyList();
                box = null;
                return;
            }
            // Clamps the radius to half the shorter side; a request of 8 on a 30 by 10 box becomes
            // 5.
            int radius = Math.max(0, Math.min(requested, Math.min(entry.box.width, entry.box.height) / 2));
            if (maskRadius != radius) {
                coverage(radius);
                maskRadius = radius;
            }
            // Commands are rebuilt only when the box, clip, radius or either colour changed;
            // otherwise the cached list is reused unchanged.
            if (!same(box, entry.box) || preparedRadius != radius || !same(clip, entry.clip)
                    || fillColor != fill || edgeColor != edge) {
                PaintPlanBuilder prepared = new PaintPlanBuilder();
                surface(prepared, entry.box, entry.clip, fill, edge, radius);
                commands = prepared.build().commands();
                fillColor = fill;
                edgeColor = edge;
            }
            box = entry.box;
            clip = entry.clip;
            preparedRadius = radius;
        }

        void paint(PaintPlanBuilder target) {
            for (int i = 0; i < commands.size(); i++) target.add(commands.get(i));
        }

        /**
         * Counts, for each pixel of a top-left corner square, how many of the 16 samples fall
         * inside the circle of radius minus one (fill) or in the one-pixel ring out to the full
         * radius (edge). The circle centre is the square's inner corner at (radius, radius).
         * Radius 0 yields empty arrays.
         */
        private void coverage(int radius) {
            innerCorner = new int[radius * radius];
            ringCorner = new int[radius * radius];
            double outer = (double) radius * radius;
            double inner = (double) (radius - 1) * (radius - 1);
            for (int y = 0; y < radius; y++) for (int x = 0; x < radius; x++) for (int sy = 0; sy < SAMPLES; sy++)
                for (int sx = 0; sx < SAMPLES; sx++) {
                    double dx = radius - x - (sx + .5) / SAMPLES;
                    double dy = radius - y - (sy + .5) / SAMPLES;
                    double squared = dx * dx + dy * dy;
                    if (squared <= inner) innerCorner[y * radius + x]++;
                    else if (squared <= outer) ringCorner[y * radius + x]++;
                }
        }

        /**
         * Fills a vertical centre band and top and bottom bands between the corners, draws
         * straight one-pixel borders, then draws the four corners from the coverage masks.
         */
        private void surface(PaintPlanBuilder target, LayoutBox bounds, LayoutBox clip,
                int fill, int edge, int cornerRadius) {
            int inset = Math.max(1, cornerRadius);
            // A pixel entirely in the ring: 0 inner and 16 ring samples give the edge composited
            // over the fill.
            int border = sampled(fill, edge, 0, SAMPLE_COUNT);
            rect(target, clip, fill, bounds.x + 1, bounds.y + inset, bounds.width - 2,
                    bounds.height - inset * 2);
            rect(target, clip, fill, bounds.x + cornerRadius, bounds.y + 1,
                    bounds.width - cornerRadius * 2, cornerRadius - 1);
            rect(target, clip, fill, bounds.x + cornerRadius, bounds.y + bounds.height - cornerRadius,
                    bounds.width - cornerRadius * 2, cornerRadius - 1);
            rect(target, clip, border, bounds.x + cornerRadius, bounds.y,
                    bounds.width - cornerRadius * 2, 1);
            // The height and width guards keep a one-pixel box from drawing the same border row or
            // column twice.
            if (bounds.height > 1) rect(target, clip, border, bounds.x + cornerRadius,
                    bounds.y + bounds.height - 1, bounds.width - cornerRadius * 2, 1);
            rect(target, clip, border, bounds.x, bounds.y + inset, 1, bounds.height - inset * 2);
            if (bounds.width > 1) rect(target, clip, border, bounds.x + bounds.width - 1,
                    bounds.y + inset, 1, bounds.height - inset * 2);
            // Each corner row is split into runs of equal colour, and each run is emitted as one
            // rectangle mirrored into all four corners.
            for (int y = 0; y < cornerRadius; y++) {
                int start = 0;
                int color = sampled(fill, edge, innerCorner[y * cornerRadius],
                        ringCorner[y * cornerRadius]);
                for (int x = 1; x <= cornerRadius; x++) {
                    int next = x == cornerRadius ? 0 : sampled(fill, edge,
                            innerCorner[y * cornerRadius + x], ringCorner[y * cornerRadius + x]);
                    if (x == cornerRadius || next != color) {
                        rect(target, clip, color, bounds.x + start, bounds.y + y, x - start, 1);
                        rect(target, clip, color, bounds.x + bounds.width - x, bounds.y + y,
                                x - start, 1);
                        rect(target, clip, color, bounds.x + start,
                                bounds.y + bounds.height - y - 1, x - start, 1);
                        rect(target, clip, color, bounds.x + bounds.width - x,
                                bounds.y + bounds.height - y - 1, x - start, 1);
                        start = x;
                        color = next;
                    }
                }
            }
        }

        /**
         * Blends fill and edge by sample counts: fill shows on inner samples and under the edge's
         * transparency on ring samples, and the edge covers ring samples by its alpha. With opaque
         * colours and 8 inner plus 8 ring samples, both weights are 520200, alpha rounds to 255
         * and each channel is the average of fill and edge.
         */
        private static int sampled(int fill, int edge, int inner, int ring) {
            int fillAlpha = fill >>> 24;
            int edgeAlpha = edge >>> 24;
            int fillWeight = fillAlpha
                    * (inner * 255 + ring * (255 - edgeAlpha));
            int edgeWeight = edgeAlpha * ring * 255;
            int weight = fillWeight + edgeWeight;
            int denominator = SAMPLE_COUNT * 255;
            int alpha = (weight + denominator / 2) / denominator;
            // A pixel with no covered samples returns fully transparent, and rect then skips it.
            if (alpha == 0) return 0;
            int color = alpha << 24;
            for (int shift = 0; shift < 24; shift += 8) {
                // Weights stay at most 255*255*16, so channel times weight stays well within int
                // range.
                int channel = ((fill >>> shift & 0xff) * fillWeight
                        + (edge >>> shift & 0xff) * edgeWeight + weight / 2) / weight;
                color |= channel << shift;
            }
            return color;
        }

        private static void rect(PaintPlanBuilder target, LayoutBox clip, int color,
                int x, int y, int width, int height) {
            // Empty or fully transparent rectangles produce no command.
            if (width > 0 && height > 0 && color >>> 24 != 0)
                target.add(PaintCommand.rect(new LayoutBox(x, y, width, height), clip, color));
        }

        private static boolean same(LayoutBox a, LayoutBox b) {
            return a == b || a != null && b != null && a.x == b.x && a.y == b.y
                    && a.width == b.width && a.height == b.height;
        }
    }
}
