/*
 * Draws a compass dial in a fixed 240 by 240 design space centred at (120, 120) and scaled onto
 * the node's box: a bezel, a track circle of radius 104 and 48 ticks in four weights, all turned
 * by the bearing angle. create wires the node so that one motion binding writes angle from the
 * model's bearing and another writes reveal from the navigation signal, and each update
 * invalidates paint. paint first calls prepare, which rebuilds the stroke meshes when the
 * device-pixel tolerance changes. It then draws the entrance while reveal is below 1 and the
 * settled dial otherwise.
 */
package club.jalsavex.qz_miner.client.hud;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.control.SceneControl;
import club.jalsavex.uilib.ui.scene.geometry.SceneClipRegion;
import club.jalsavex.uilib.ui.scene.geometry.SceneMesh;
import club.jalsavex.uilib.ui.scene.geometry.ScenePath;
import club.jalsavex.uilib.ui.scene.geometry.SceneStroke;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.motion.SceneMotion;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.Collections;
import java.util.List;

/**
 * 罗盘刻度环。
 * 入场时盘面放大展开、轨道与刻度逐对显现，之后随方位绕中心旋转。
 */
final class MinerHudRing implements SceneControl {
    private static final ScenePath TRACK =
            ScenePath.ellipse(120.0, 120.0, 104.0, 104.0);
    /**
     * Ticks are grouped by level so each group shares one width from TICK_STROKES, and index 3
     * (the cardinal ticks) is the heaviest. TICK_MINOR can be used here although it is declared
     * later, because it is a constant variable and is inlined.
     */
    private static final ScenePath[] TICKS = {ticks(0), ticks(1), ticks(2), ticks(3)};
    private static final SceneStroke[] TICK_STROKES = {
            new SceneStroke(1.5),
            new SceneStroke(1.8),
            new SceneStroke(2.0),
            new SceneStroke(2.8)};
    private static final ScenePath[] SWEEP = sweep();
    private static final ScenePath[] TICK_PAIRS = tickPairs();
    private static final SceneStroke STROKE = new SceneStroke(1);
    private final ReadableSignal<SceneAppearance.Palette> colors;
    private final List<ReadableSignal<?>> dependencies;
    private final MinerHudBezel bezel = new MinerHudBezel();
    private final SceneMesh[] ticks = new SceneMesh[TICKS.length];
    private SceneMesh track;
    private final SceneMesh[] sweep = new SceneMesh[SWEEP.length];
    private final SceneMesh[] tickPairs = new SceneMesh[TICK_PAIRS.length];
    /**
     * -1 makes the first prepare call build all meshes, since a positive scale always gives a
     * positive tolerance.
     */
    private double error = -1;
    /**
     * Rotation in degrees from the bearing motion; reveal below 1 selects the entrance drawing in
     * paint.
     */
    private float angle;
    private float reveal;

    private MinerHudRing(ReadableSignal<SceneAppearance.Palette> colors) {
        this.colors = colors;
        // Only the palette reaches repaint through this list; angle and reveal changes invalidate
        // paint directly inside the bindings.
        this.dependencies = Collections.singletonList(colors);
    }

    static SceneNode create(ScenePageContext page, MinerHudModel model,
            ReadableSignal<SceneAppearance.Palette> colors, ReadableSignal<Boolean> navigation) {
        MinerHudRing ring = new MinerHudRing(colors);
        SceneNode node = new SceneNode().control(ring).size(Size.fill(1), Size.fill(1));
        // The background follows the palette colour for the current selection's mode.
        node.bind(SceneMotion.background(
                () -> MinerHudPalette.mode(model.selection.get().mode, colors.get()),
                () -> colors.get().source.feedbackMotion));
        node.bind((runtime, target, owner) -> NodeBinding.motion(
                model.bearing, () -> colors.get().source.spatialMotion, true,
                "minerRing.rotation", (value, next) -> {
                    ring.angle = next;
                    runtime.invalidatePaint(target);
                }).activate(runtime, target, owner));
        // Reveal moves toward 1 while navigation is true and toward 0 otherwise, with 0F given as
        // the from value and timing taken from MinerHudEntrance.RING.
        node.bind((runtime, target, owner) -> NodeBinding.motionFrom(
                () -> 0F, () -> navigation.get() ? 1F : 0F,
                () -> MinerHudEntrance.RING, true, "minerRing.reveal",
                (value, next) -> {
                    ring.reveal = next;
                    runtime.invalidatePaint(target);
                }).activate(runtime, target, owner));
        return node;
    }

    /**
     * Splits the radius-104 track into 12 fragments. Fragment i covers 15 degrees starting i times
     * 15 degrees past the top, plus the same arc half a turn away, so the 12 pairs cover the whole
     * circle; for example, i = 2 covers 30 to 45 and 210 to 225 degrees.
     */
    private static ScenePath[] sweep() {
        ScenePath[] path = new ScenePath[12];
        for (int i = 0; i < path.length; i++) {
            ScenePath.Builder builder = ScenePath.builder();
            double begin = -Math.PI / 2 + i * Math.PI / path.length;
            for (int side = 0; side < 2; side++) {
                double start = begin + side * Math.PI;
                // Each arc begins with its own moveTo on the circle, so the two arcs of a pair are
                // separate subpaths.
                builder.moveTo(120.0 + Math.cos(start) * 104.0,
                        120.0 + Math.sin(start) * 104.0)
                        .arc(120.0, 120.0, 104.0,
                                start, Math.PI / path.length);
            }
            path[i] = builder.build();
        }
        return path;
    }

    /**
     * Pair i joins tick i with tick i + 24, half a turn away. Both ticks share a level because 24
     * is a multiple of 12, which lets prepare stroke the whole pair with TICK_STROKES[level(i)].
     */
    private static ScenePath[] tickPairs() {
        ScenePath[] pair = new ScenePath[TICK_MINOR];
        for (int direction = 0; direction < pair.length; direction++) {
            ScenePath.Builder builder = ScenePath.builder();
            for (int side = 0; side < 2; side++) {
                tick(builder, direction + side * pair.length);
            }
            pair[direction] = builder.build();
        }
        return pair;
    }

    private static final int TICK_MINOR = 24;

    /**
     * Collects the ticks of one level among the 48 positions, which are 7.5 degrees apart.
     */
    private static ScenePath ticks(int level) {
        ScenePath.Builder builder = ScenePath.builder();
        for (int i = 0; i < TICK_MINOR * 2; i++) {
            if (level(i) == level) {
                tick(builder, i);
            }
        }
        return builder.build();
    }

    private static int level(int index) {
        // Every 12th index (every 90 degrees) is level 3, other multiples of 4 are level 2, other
        // even indices are level 1 and odd indices are level 0; for example, index 8 gives 2 and
        // index 6 gives 1.
        return index % 12 == 0 ? 3 : index % 4 == 0 ? 2 : index % 2 == 0 ? 1 : 0;
    }

    private static void tick(ScenePath.Builder builder, int index) {
        int level = level(index);
        // The angle is measured from the top, with x taken from the sine and y from minus the
        // cosine. Heavier levels start further in (103.5 for level 3, 111 for level 0) and all end
        // at 114.5, so level 3 ticks are 11 units long and level 0 ticks are 3.5.
        double angle = index * Math.PI / TICK_MINOR;
        double start = level == 3 ? 103.5 : level == 2 ? 105.0 : level == 1 ? 108.5 : 111.0;
        builder.moveTo(120.0 + Math.sin(angle) * start,
                120.0 - Math.cos(angle) * start)
                .lineTo(120.0 + Math.sin(angle) * 114.5,
                        120.0 - Math.cos(angle) * 114.5);
    }

    @Override public List<ReadableSignal<?>> paintDependencies(SceneNode node) {
        return dependencies;
    }

    /**
     * Reports no intrinsic size, because create sizes the node with Size.fill on both axes;
     * arrange places no children.
     */
    @Override public MeasuredSize measure(SceneNode node, Constraints constraints, SceneTextMeasurer measurer) {
        return new MeasuredSize(0, 0);
    }

    @Override public ChildPlacements arrange(SceneNode node, LayoutBox box, SceneChildMeasurer children) {
        return new ChildPlacements(Collections.emptyList());
    }

    @Override public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder target) {
        SceneGeometryView.Entry entry = geometry.get(node);
        if (entry == null || entry.box.width == 0 || entry.box.height == 0) {
            return;
        }
        // Maps the 240-unit design square onto the box, so a 120-wide box gives an x scale of 0.5.
        SceneTransform placement = SceneTransform.translation(entry.box.x, entry.box.y)
                .multiply(SceneTransform.scale(entry.box.width / 240.0,
                        entry.box.height / 240.0));
        // Combines the page transform with the placement so that the tolerance below is measured
        // in device pixels.
        double scale = geometry.coordinateTransform().maximumScale()
                * placement.maximumScale();
        // A zero scale would make the tolerance divide by zero, so nothing is drawn.
        if (scale == 0) {
            return;
        }
        // Tessellate to a quarter of a device pixel.
        prepare(0.25 / scale);
        SceneAppearance.Palette palette = colors.get();
        SceneClipRegion clip = SceneClipRegion.rectangle(entry.clip);
        if (reveal < 1) {
            paintEntrance(node, clip, target, placement, palette);
            return;
        }
        // In the settled dial the bezel is fully opaque, the track is drawn unrotated, and only
        // the ticks turn by angle about the centre.
        bezel.paint(target, clip, placement, palette, node.background(), 1);
        target.add(PaintCommand.path(track, null, MinerHudPalette.track(palette))
                .withGeometry(placement, clip));
        SceneTransform transform = placement.multiply(SceneTransform.around(
                120.0, 120.0, SceneTransform.rotationDegrees(angle)));
        for (int i = 0; i < ticks.length; i++) {
            target.add(PaintCommand.path(ticks[i], null,
                    MinerHudPalette.tick(palette, node.background(), i))
                    .withGeometry(transform, clip));
        }
    }

    private void paintEntrance(SceneNode node, SceneClipRegion clip, PaintPlanBuilder target,
            SceneTransform placement, SceneAppearance.Palette palette) {
        double decay = 1 - reveal;
        // The dial grows cubically into place: reveal 0 gives 0.92, reveal 0.5 gives 0.99 and
        // reveal 1 gives 1.
        double scale = 1 - 0.08 * decay * decay * decay;
        SceneTransform transform = placement.multiply(SceneTransform.around(
                120.0, 120.0, SceneTransform.scale(scale, scale)));
        // The bezel fades in over the first 0.12 of reveal.
        bezel.paint(target, clip, transform, palette, node.background(),
                phase(reveal, 0, 0.12F));
        // The twelve track fragments, each a pair of opposite arcs, fade in one after another.
        for (int i = 0; i < sweep.length; i++) {
            // Start points are spread over 0 to 0.62 and each fade lasts 0.28, so the last
            // fragment (i = 11, starting near 0.568) is fully opaque near 0.848.
            float start = i * 0.62F / sweep.length;
            float alpha = phase(reveal, start, 0.28F);
            if (alpha > 0) {
                target.add(PaintCommand.path(sweep[i], null,
                        SceneMotion.alpha(MinerHudPalette.track(palette), alpha))
                        .withGeometry(transform, clip));
            }
        }
        // The ticks lag the bearing by 9 times decay squared degrees: 9 degrees behind at reveal 0
        // and 2.25 degrees behind at 0.5.
        SceneTransform rotated = transform.multiply(SceneTransform.around(
                120.0, 120.0,
                SceneTransform.rotationDegrees(angle - 9.0 * decay * decay)));
        // Each tick pair is highlighted while the reveal passes its index, then settles to its base color.
        for (int i = 0; i < tickPairs.length; i++) {
            // Pair fades start over 0 to 0.68 and each lasts 0.24, so pair 23 starts near 0.652
            // and finishes near 0.892.
            float start = i * 0.68F / tickPairs.length;
            float alpha = phase(reveal, start, 0.24F);
            // The highlight peaks when reveal reaches the pair's centre (i + 0.5) / 24 and falls
            // to zero 0.09 away from it. It is scaled by decay, so it fades as reveal nears 1; for
            // i = 0 at a reveal of about 0.021 it is about 0.98.
            float sweep = (float) (Math.max(0, 1 - Math.abs(reveal - (i + 0.5)
                    / tickPairs.length) / 0.09) * decay);
            int base = MinerHudPalette.tick(palette, node.background(), level(i));
            int color = MinerHudPalette.highlight(base, palette, sweep);
            if (alpha > 0) {
                target.add(PaintCommand.path(tickPairs[i], null,
                        SceneMotion.alpha(color, alpha)).withGeometry(rotated, clip));
            }
        }
    }

    /**
     * Clamps the position of value within the window from begin to begin + length to 0..1, then
     * eases it with 3t² - 2t³. For example, value 0.06 with a window from 0 to 0.12 gives 0.5.
     */
    private static float phase(float value, float begin, float length) {
        float local = Math.max(0, Math.min(1, (value - begin) / length));
        return local * local * (3 - 2 * local);
    }

    private void prepare(double newError) {
        // The comparison is exact, so any change of scale rebuilds every mesh, the bezel's
        // included; error is written last, after all meshes exist.
        if (error == newError) {
            return;
        }
        bezel.prepare(newError);
        track = TRACK.strokeMesh(STROKE, newError);
        for (int i = 0; i < ticks.length; i++) {
            ticks[i] = TICKS[i].strokeMesh(TICK_STROKES[i], newError);
        }
        for (int i = 0; i < sweep.length; i++) {
            sweep[i] = SWEEP[i].strokeMesh(STROKE, newError);
        }
        for (int i = 0; i < tickPairs.length; i++) {
            // Each pair uses the stroke of its level, which matches the weight of the same ticks
            // in the settled dial.
            tickPairs[i] = TICK_PAIRS[i].strokeMesh(TICK_STROKES[level(i)], newError);
        }
        error = newError;
    }
}
