/*
 * Binds a scene node and a scroll axis to the runtime's scroll procedures. Every read and write
 * passes the node and the currently supplied axis to SceneRuntime, and a disabled gate turns reads
 * into null and writes into 0. The axis is either fixed or follows node.axis(), so snapshots
 * record the axis they were taken on. The public factories check write access on the page
 * context's domain before building a viewport.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** 控件层滚动端口，只调用 runtime 过程 API，不持有平台类。 */
public final class SceneScrollViewport {

    /** 单轴滚动状态。 */
    public static final class Snapshot {
        public final LayoutBox box;
        public final LayoutBox clip;
        public final int offset;
        public final int maximum;
        public final int extent;
        /**
         * Null for snapshots built with the public constructor; snapshot() fills it with the axis
         * it queried.
         */
        private final SceneNode.Axis axis;

        public Snapshot(LayoutBox box, LayoutBox clip, int offset, int maximum, int extent) {
            this(box, clip, offset, maximum, extent, null);
        }

        private Snapshot(LayoutBox box, LayoutBox clip, int offset, int maximum, int extent, SceneNode.Axis axis) {
            this.box = java.util.Objects.requireNonNull(box, "box");
            this.clip = clip;
            this.offset = offset;
            this.maximum = maximum;
            this.extent = extent;
            this.axis = axis;
        }

        /**
         * Box and clip are not compared, so a layout move that keeps axis, offset, maximum and
         * extent still counts as the same range.
         */
        public boolean sameRange(Snapshot other) {
            return other != null && axis == other.axis && offset == other.offset && maximum == other.maximum && extent == other.extent;
        }
    }

    private final SceneRuntime runtime;
    private final SceneNode node;
    private final Supplier<SceneNode.Axis> axis;
    private final BooleanSupplier enabled;

    public SceneScrollViewport(SceneRuntime runtime, SceneNode node, SceneNode.Axis axis) {
        // The explicit check after delegation makes a null axis fail at construction, since the
        // supplier is not called until axis() runs.
        this(runtime, node, () -> Objects.requireNonNull(axis, "axis"), () -> true);
        Objects.requireNonNull(axis, "axis");
    }

    private SceneScrollViewport(SceneRuntime runtime, SceneNode node, Supplier<SceneNode.Axis> axis, BooleanSupplier enabled) {
        this.runtime = Objects.requireNonNull(runtime, "runtime");
        this.node = Objects.requireNonNull(node, "node");
        this.axis = axis;
        this.enabled = enabled;
    }

    /** 轴向跟随节点自身的 axis()。 */
    public static SceneScrollViewport of(ScenePageContext context, SceneNode node) {
        Objects.requireNonNull(context, "context").domain().checkWrite();
        return new SceneScrollViewport(context.runtime(), node, node::axis, () -> true);
    }

    /**
     * Builds a new viewport sharing runtime, node and axis; the receiver keeps its own gate.
     */
    SceneScrollViewport enabled(BooleanSupplier enabled) {
        return new SceneScrollViewport(runtime, node, axis, enabled);
    }

    /**
     * Reference comparison with the runtime this viewport was built from.
     */
    public boolean belongsTo(SceneRuntime candidate) { return runtime == candidate; }

    public static SceneScrollViewport of(ScenePageContext context, SceneNode node, SceneNode.Axis axis) {
        Objects.requireNonNull(context, "context").domain().checkWrite();
        return new SceneScrollViewport(context.runtime(), node, axis);
    }

    public SceneNode node() { return node; }

    public SceneNode.Axis axis() { return axis.get(); }

    public Snapshot snapshot(SceneGeometryView geometry) {
        if (!enabled.getAsBoolean()) return null;
        SceneNode.Axis current = axis();
        // The runtime's result is copied with the queried axis attached, so sameRange can tell
        // apart equal ranges read on different axes.
        Snapshot view = runtime.scrollSnapshot(node, current, geometry);
        return view == null ? null : new Snapshot(view.box, view.clip, view.offset, view.maximum, view.extent, current);
    }

    Snapshot layoutSnapshot(SceneGeometryView geometry) {
        // Unlike snapshot, the runtime's result is returned without the axis tag.
        return enabled.getAsBoolean() ? runtime.scrollLayoutSnapshot(node, axis(), geometry) : null;
    }

    public int moveByPixels(int pixels) {
        // A disabled viewport reports 0 pixels moved, which SceneScrollResult.moved turns into
        // IGNORED.
        return enabled.getAsBoolean() ? runtime.scrollByPixels(node, axis(), pixels) : 0;
    }

    public int moveToPixels(int offset) {
        return enabled.getAsBoolean() ? runtime.scrollToPixels(node, axis(), offset) : 0;
    }

    /**
     * The observer is registered regardless of the enabled gate; the returned AutoCloseable is its
     * handle.
     */
    public AutoCloseable observe(Consumer<Snapshot> changed) { return runtime.observeScroll(this, changed); }
}
