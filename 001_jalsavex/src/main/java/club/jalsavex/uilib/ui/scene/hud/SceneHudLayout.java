/*
 * Provides the three controls behind a HUD. Content lays out its children with flow at natural
 * size and applies the scale as a presentation transform. Scaled measures that content under
 * constraints divided by the scale, reports the scaled size, and places the content unscaled at
 * the origin. Anchored takes the whole offered space, places its child by an anchor fraction plus
 * an offset clamped into the free room, and saves a Frame that drop uses to turn a drag delta into
 * a new offset. dimension rounds sizes up, and clamp rounds positions to the nearest value within
 * the room.
 */
package club.jalsavex.uilib.ui.scene.hud;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.control.SceneControl;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneFlowLayout;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** HUD 的自然内容、容器缩放与单层宿主归位。 */
final class SceneHudLayout {
    private SceneHudLayout() {}

    /**
     * Rounds up and floors at 0: 10.2 gives 11 and -3 gives 0. NaN, either infinity, or anything
     * above Integer.MAX_VALUE throws.
     */
    private static int dimension(double value) {
        if (!Double.isFinite(value) || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("HUD 缩放后尺寸超出 Scene 范围");
        }
        return (int) Math.max(0, Math.ceil(value));
    }

    /**
     * Caps first, so a huge quotient from a tiny scale becomes Integer.MAX_VALUE instead of
     * throwing; NaN still reaches dimension and throws.
     */
    private static int constraintDimension(double value) {
        return dimension(Math.min(Integer.MAX_VALUE, value));
    }

    /**
     * Placement list holding only the given child in the given box.
     */
    private static ChildPlacements place(SceneNode child, int x, int y, int width, int height) {
        return new ChildPlacements(Collections.singletonList(new ChildPlacements.Entry(
                child, new LayoutBox(x, y, width, height))));
    }

    /**
     * Base control with a zero-size fallback for the text-only measure and no painting of its own;
     * the subclasses override the child-aware measure.
     */
    private abstract static class Layout implements SceneControl {
        @Override public MeasuredSize measure(SceneNode node, Constraints constraints, SceneTextMeasurer text) {
            return new MeasuredSize(0, 0);
        }

        @Override public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder paint) {}
    }

    /** 内容节点的控制：按 flow 排布自然尺寸，并以呈现变换施加缩放。 */
    static final class Content extends Layout {
        final ReadableSignal<Float> scale;
        final ReadableSignal<Integer> width;
        final ReadableSignal<Integer> height;
        final SceneHud.Fit fit;

        Content(ReadableSignal<Float> scale, ReadableSignal<Integer> width,
                ReadableSignal<Integer> height, SceneHud.Fit fit) {
            this.scale = scale;
            this.width = width;
            this.height = height;
            this.fit = fit;
        }

        /**
         * Scale and viewport size are declared as measure dependencies.
         */
        @Override public List<ReadableSignal<?>> measureDependencies(SceneNode node) {
            return Arrays.asList(scale, width, height);
        }

        /** CONTAIN 模式的量测约束：宽度取视口宽度除以缩放，高度不限。 */
        Constraints natural() {
            // Example: viewport width 800 and scale 2.0 give floor(400.0) = 400 wide, with
            // unlimited height.
            return new Constraints(
                    constraintDimension(Math.floor(width.get() / scale.get().doubleValue())),
                    Integer.MAX_VALUE);
        }

        /**
         * Example in CONTAIN: scale 2, natural 500x100, viewport 800x600 gives min(2, 800/500 =
         * 1.6, 600/100 = 6) = 1.6. CLIP returns the scale unchanged. A zero natural dimension is
         * skipped.
         */
        double factor(int naturalWidth, int naturalHeight) {
            double value = scale.get().doubleValue();
            if (fit == SceneHud.Fit.CLIP) return value;
            if (naturalWidth > 0) value = Math.min(value, width.get() / (double) naturalWidth);
            if (naturalHeight > 0) value = Math.min(value, height.get() / (double) naturalHeight);
            // Floors at 0 in case a viewport signal reports a negative size.
            return Math.max(0.0, value);
        }

        @Override public MeasuredSize measure(SceneNode node, Constraints constraints,
                SceneTextMeasurer textMeasurer, SceneChildMeasurer children) {
            // 缩放由呈现变换施加，flow 仍只量测自然尺寸。
            return SceneFlowLayout.measure(node, constraints, children);
        }

        @Override public ChildPlacements arrange(SceneNode node, LayoutBox outer,
                SceneChildMeasurer children) {
            return SceneFlowLayout.arrange(node, outer, children);
        }

        /**
         * Scaled gives this node its unscaled box, so factor sees the natural dimensions here.
         */
        @Override public SceneTransform presentationTransform(SceneNode node, LayoutBox outer) {
            double value = factor(outer.width, outer.height);
            return SceneTransform.scale(value, value);
        }
    }

    /** 包裹内容节点，按缩放后的尺寸占位。 */
    static final class Scaled extends Layout {
        final SceneNode content;
        final Content fit;

        Scaled(SceneNode content, Content fit) {
            this.content = content;
            this.fit = fit;
        }

        /**
         * Reuses the content's dependencies, so the wrapper is re-measured on the same changes.
         */
        @Override public List<ReadableSignal<?>> measureDependencies(SceneNode node) {
            return fit.measureDependencies(node);
        }

        private MeasuredSize natural(Constraints constraints, SceneChildMeasurer children) {
            double value = fit.scale.get().doubleValue();
            // CLIP 以可用空间除以缩放作为约束；CONTAIN 以视口宽度为准。
            Constraints contentConstraints = fit.fit == SceneHud.Fit.CONTAIN
                    ? fit.natural()
                    : new Constraints(constraintDimension(
                            Math.floor(constraints.availableWidth / value)),
                            constraintDimension(
                                    Math.floor(constraints.availableHeight / value)));
            return children.measureChild(content, contentConstraints);
        }

        @Override public MeasuredSize measure(
                SceneNode node, Constraints constraints, SceneTextMeasurer textMeasurer,
                SceneChildMeasurer children) {
            MeasuredSize unscaled = natural(constraints, children);
            // Example: unscaled 500x100 with factor 1.6 gives 800x160.
            double value = fit.factor(unscaled.width, unscaled.height);
            return new MeasuredSize(
                    dimension(unscaled.width * value), dimension(unscaled.height * value));
        }

        @Override public ChildPlacements arrange(
                SceneNode node, LayoutBox outer, SceneChildMeasurer children) {
            // The outer box is already the scaled size, so natural divides it by the scale again
            // to get the content constraints back.
            MeasuredSize unscaled = natural(
                    new Constraints(outer.width, outer.height), children);
            // 内容按未缩放尺寸放在原点，缩放由其呈现变换完成。
            return place(content, 0, 0, unscaled.width, unscaled.height);
        }
    }

    /** 按锚点与偏移定位单个子节点，并夹在可用区域内。 */
    static final class Anchored extends Layout {
        final ReadableSignal<SceneHudPlacement> placement;
        SceneNode content;
        /**
         * Result of the latest arrange; drop fails with an exception until one exists.
         */
        private Frame frame;

        Anchored(ReadableSignal<SceneHudPlacement> placement) {
            this.placement = placement;
        }

        /**
         * Placement is declared as an arrangement dependency.
         */
        @Override public List<ReadableSignal<?>> arrangementDependencies(SceneNode node) {
            return Collections.singletonList(placement);
        }

        @Override public MeasuredSize measure(SceneNode node, Constraints constraints,
                SceneTextMeasurer textMeasurer, SceneChildMeasurer children) {
            // Claims exactly the space offered.
            return new MeasuredSize(constraints.availableWidth, constraints.availableHeight);
        }

        @Override public ChildPlacements arrange(SceneNode node, LayoutBox outer,
                SceneChildMeasurer children) {
            int padding = node.padding();
            // Padding is taken from both sides of each axis.
            int availableWidth = Math.max(0, outer.width - padding * 2);
            int availableHeight = Math.max(0, outer.height - padding * 2);
            MeasuredSize measured = children.measureChild(
                    content, new Constraints(availableWidth, availableHeight));
            SceneHudPlacement value = Objects.requireNonNull(placement.get(), "HUD 位置");
            // Example: available width 800, child 200, a right-column anchor gives base 600;
            // offset -50 gives raw 550 and x 550, while offset +100 gives raw 700, clamped to 600,
            // and marks X as clamped.
            double baseX = anchorX(value.anchor) * Math.max(0, availableWidth - measured.width);
            double baseY = anchorY(value.anchor) * Math.max(0, availableHeight - measured.height);
            double rawX = baseX + value.offsetX;
            double rawY = baseY + value.offsetY;
            // When the child is larger than the area, the room is negative; clamp treats it as 0,
            // so x is 0.
            int x = clamp(rawX, availableWidth - measured.width);
            int y = clamp(rawY, availableHeight - measured.height);
            // Stores the room before it is floored, together with the raw positions, so drop can
            // tell whether each axis was out of bounds.
            frame = new Frame(x, y, baseX, baseY, rawX,
                    rawY, availableWidth - measured.width,
                    availableHeight - measured.height);
            return place(content, padding + x, padding + y, measured.width, measured.height);
        }

        /** base 是当前锚点的插值位置；夹到边界不能抹掉尚未越界的偏移。 */
        void drop(Signal<SceneHudPlacement> target, int deltaX, int deltaY) {
            Frame current = Objects.requireNonNull(frame, "HUD 尚未排列");
            SceneHudPlacement value = Objects.requireNonNull(target.get(), "HUD 位置");
            double nextX = offsetAfterDrop(
                    value.offsetX, deltaX, current.x, current.baseX,
                    current.roomX, current.clampedX);
            double nextY = offsetAfterDrop(
                    value.offsetY, deltaY, current.y, current.baseY,
                    current.roomY, current.clampedY);
            SceneHudPlacement next = new SceneHudPlacement(
                    value.anchor, nextX, nextY, value.scale);
            // Writes only on a real change, so a no-op drop causes no new arrangement.
            if (!value.equals(next)) target.set(next);
        }

        private static double offsetAfterDrop(
                double original, int delta, int rawStart, double base, int room,
                boolean outsideBeforeDrop) {
            // 目标位置仍可能触边；写出的偏移必须经同一归位规则得到相同落点。
            int destination = clamp((double) rawStart + delta, room);
            // A drag that ends where it started keeps the offset as it was, including a push
            // against an edge already touched. Example: at x 600 against room 600 with offset 100,
            // delta +30 clamps back to 600, so the offset stays 100.
            if (delta == 0 || destination == rawStart) return original;
            // 原偏移已越界时从落点重算偏移，否则在原偏移上累加位移。
            double candidate = outsideBeforeDrop
                    ? destination - base : original + delta;
            int projected = clamp(base + candidate, room);
            // If the candidate would land elsewhere once clamped and rounded, the offset is taken
            // directly from the destination instead.
            return projected == destination ? candidate : destination - base;
        }
    }

    /**
     * Snapshot of one arrange: the clamped position, the anchor bases, the free room, and whether
     * the raw position fell outside it.
     */
    private static final class Frame {
        final int x;
        final int y;
        final int roomX;
        final int roomY;
        final double baseX;
        final double baseY;
        final boolean clampedX;
        final boolean clampedY;

        Frame(int x, int y, double baseX, double baseY, double rawX, double rawY,
                int roomX, int roomY) {
            this.x = x;
            this.y = y;
            this.baseX = baseX;
            this.baseY = baseY;
            this.roomX = roomX;
            this.roomY = roomY;
            clampedX = outside(rawX, roomX);
            clampedY = outside(rawY, roomY);
        }

        private static boolean outside(double value, int room) {
            // A negative room counts as 0, matching clamp.
            int safeRoom = Math.max(0, room);
            return value < 0 || value > safeRoom;
        }
    }

    private static int clamp(double value, int room) {
        // Examples: clamp(612.6, 600) = 600, clamp(-4, 600) = 0, clamp(12.5, 600) = 13, and any
        // value with room -50 gives 0.
        return (int) Math.round(Math.max(0, Math.min(Math.max(0, room), value)));
    }

    private static double anchorX(SceneHudPlacement.Anchor anchor) {
        // Horizontal fraction: the left column gives 0, the centre column .5, and the right column
        // (the default branch) 1.
        switch (anchor) {
            case TOP_LEFT:
            case CENTER_LEFT:
            case BOTTOM_LEFT:
                return 0;
            case TOP_CENTER:
            case CENTER:
            case BOTTOM_CENTER:
                return .5;
            default:
                return 1;
        }
    }

    private static double anchorY(SceneHudPlacement.Anchor anchor) {
        // Vertical fraction: the top row gives 0, the centre row .5, and the bottom row (the
        // default branch) 1.
        switch (anchor) {
            case TOP_LEFT:
            case TOP_CENTER:
            case TOP_RIGHT:
                return 0;
            case CENTER_LEFT:
            case CENTER:
            case CENTER_RIGHT:
                return .5;
            default:
                return 1;
        }
    }
}
