/*
 * Public entry point for drag-to-reorder lists within one container or across several. Small
 * immutable value types describe groups, rows with drag handles, container hosts, committed moves,
 * timed transitions and options. The create methods hand all of these to SceneSortableModel and
 * return its root node. Options are immutable: each setter returns a copy with one field changed.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.motion.MotionSpec;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;

/** Scene sortable 组件：提供单容器和跨容器拖拽排序。 */
public final class SceneSortable {
    /** 容器主轴布局。 */
    public enum Layout { VERTICAL, HORIZONTAL, GRID }

    /** 容器分组，items 按当前显示顺序表达。 */
    public static final class Group<C, T> {
        public final C key; public final List<T> items;
        /**
         * Item order is copied into an unmodifiable list, so later edits to the caller's list do
         * not reach the group.
         */
        public Group(C key, List<T> items) { this.key = Objects.requireNonNull(key, "group key"); this.items = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(items, "items"))); }
    }

    /** 可拖拽行：content 是行内容，handles 是拖拽句柄。 */
    public static final class Row {
        public final SceneNode content; public final SceneNode[] handles;
        /**
         * The handle array is cloned and each handle must be non-null; a row with no handles is
         * allowed.
         */
        public Row(SceneNode content, SceneNode... handles) { this.content = Objects.requireNonNull(content, "content"); this.handles = Objects.requireNonNull(handles, "handles").clone(); for (SceneNode handle : this.handles) Objects.requireNonNull(handle, "handle"); }
    }

    /** 自定义容器宿主。items 是各项节点的父节点。 */
    public static final class Container {
        public final SceneNode root, items; public final Layout layout;
        public Container(SceneNode root, SceneNode items, Layout layout) { this.root = Objects.requireNonNull(root, "root"); this.items = Objects.requireNonNull(items, "items"); this.layout = Objects.requireNonNull(layout, "layout"); }
    }

    /** 提交后的真实移动。 */
    public static final class Move<K, C> {
        public final K key; public final C containerKey; public final K beforeKey;
        /**
         * Package-private constructor, so callers receive moves through onMove but cannot create
         * them.
         */
        Move(K key, C containerKey, K beforeKey) { this.key = key; this.containerKey = containerKey; this.beforeKey = beforeKey; }
    }

    /** 属性补间，easing 把 [0,1] 的进度映射为插值。 */
    public static final class Transition {
        public final long millis; final DoubleUnaryOperator easing;
        /**
         * The upper bound keeps millis times 1,000,000 within long range, so the duration can be
         * turned into nanoseconds without overflow.
         */
        public Transition(long millis, DoubleUnaryOperator easing) { if (millis < 0 || millis > Long.MAX_VALUE / 1_000_000L) throw new IllegalArgumentException("过渡时长无效"); this.millis = millis; this.easing = Objects.requireNonNull(easing, "easing"); }
        public Transition(long millis, double x1, double y1, double x2, double y2) { this(millis, curve(x1, y1, x2, y2)); }
        /** 三次 Bezier 缓动：二分求解 x 对应的参数 t，再取 y。 */
        private static DoubleUnaryOperator curve(double x1, double y1, double x2, double y2) {
            // The x control points are kept in [0,1], which keeps x(t) non-decreasing so the
            // bisection has a single answer; y is not bounded, so the curve may overshoot.
            if (!Double.isFinite(x1) || !Double.isFinite(x2) || !Double.isFinite(y1) || !Double.isFinite(y2) || x1 < 0 || x1 > 1 || x2 < 0 || x2 > 1) throw new IllegalArgumentException("Bezier 控制点无效");
            return progress -> {
                // Progress at or beyond either end is returned unchanged, so 0 maps to 0 and 1
                // maps to 1.
                if (progress <= 0 || progress >= 1) return progress;
                double low = 0, high = 1;
                // Thirty-two halvings narrow t to an interval of 2^-32 before y is read at its
                // midpoint.
                for (int i = 0; i < 32; i++) {
                    double t = (low + high) / 2;
                    if (bezier(t, x1, x2) < progress) low = t; else high = t;
                }
                return bezier((low + high) / 2, y1, y2);
            };
        }
        /**
         * One coordinate of a cubic Bezier with end points 0 and 1; for t 0.5 with a 0.25 and b
         * 0.5 it gives 0.09375 + 0.1875 + 0.125 = 0.40625.
         */
        private static double bezier(double t, double a, double b) { return 3 * (1 - t) * (1 - t) * t * a + 3 * (1 - t) * t * t * b + t * t * t; }
    }

    /** Sortable 配置。默认可拖拽、可跨容器、重排 250ms、落位 250ms、自动滚动。 */
    public static final class Options<T, C> {
        /**
         * Both defaults last 250 ms and differ only in curve shape.
         */
        private static final Transition REORDER = new Transition(250L, 0.25, 1, 0.5, 1);
        private static final Transition DROP = new Transition(250L, 0.25, 0.1, 0.25, 1);
        final Predicate<T> draggable; final BiPredicate<C, T> accepts; final boolean autoScroll; final double autoScrollSpeed;
        final Transition transition, dropAnimation; final MotionSpec reorderMotion, dropMotion;
        /**
         * Defaults allow every item to be dragged into any container, enable auto-scroll at speed
         * 1 and leave both springs null.
         */
        public Options() { this(value -> true, (container, value) -> true, true, 1, REORDER, DROP, null, null); }
        private Options(Predicate<T> draggable, BiPredicate<C, T> accepts, boolean autoScroll, double speed, Transition transition, Transition drop, MotionSpec reorderMotion, MotionSpec dropMotion) {
            this.draggable = draggable; this.accepts = accepts; this.autoScroll = autoScroll; this.autoScrollSpeed = speed;
            this.transition = transition; this.dropAnimation = drop; this.reorderMotion = reorderMotion; this.dropMotion = dropMotion;
        }
        public Options<T, C> draggable(Predicate<T> value) { return new Options<>(Objects.requireNonNull(value, "draggable"), accepts, autoScroll, autoScrollSpeed, transition, dropAnimation, reorderMotion, dropMotion); }
        public Options<T, C> accepts(BiPredicate<C, T> value) { return new Options<>(draggable, Objects.requireNonNull(value, "accepts"), autoScroll, autoScrollSpeed, transition, dropAnimation, reorderMotion, dropMotion); }
        public Options<T, C> transition(Transition value) { return new Options<>(draggable, accepts, autoScroll, autoScrollSpeed, value, dropAnimation, reorderMotion, dropMotion); }
        public Options<T, C> dropAnimation(Transition value) { return new Options<>(draggable, accepts, autoScroll, autoScrollSpeed, transition, value, reorderMotion, dropMotion); }
        /** 设置重排弹簧。 */
        public Options<T, C> reorderMotion(MotionSpec value) { return new Options<>(draggable, accepts, autoScroll, autoScrollSpeed, transition, dropAnimation, value, dropMotion); }
        /** 设置落位弹簧。 */
        public Options<T, C> dropMotion(MotionSpec value) { return new Options<>(draggable, accepts, autoScroll, autoScrollSpeed, transition, dropAnimation, reorderMotion, value); }
        public Options<T, C> autoScroll(boolean value) { return new Options<>(draggable, accepts, value, autoScrollSpeed, transition, dropAnimation, reorderMotion, dropMotion); }
        /**
         * The speed factor must be finite and non-negative; zero is accepted.
         */
        public Options<T, C> autoScrollSpeed(double value) { if (!Double.isFinite(value) || value < 0) throw new IllegalArgumentException("自动滚动速度倍率无效"); return new Options<>(draggable, accepts, autoScroll, value, transition, dropAnimation, reorderMotion, dropMotion); }
    }

    private SceneSortable() {}

    /**
     * 使用默认配置创建可重排列表。
     *
     * @param context 创建页面上下文。
     * @param groups 分组列表，分组成员顺序即显示顺序。
     * @param key 稳定主键。
     * @param containerFactory 按分组键创建容器。
     * @param rowFactory 每项可见 Row。
     * @param previewFactory 拖拽预览节点。
     * @param onMove 提交后的真实移动；由调用方把同一次移动写回 groups。
     * @param <T> item value type.
     * @param <K> stable key type.
     * @param <C> group key type.
     */
    public static <T, K, C> SceneNode create(ScenePageContext context,
                                             ReadableSignal<List<Group<C, T>>> groups,
                                             Function<T, K> key,
                                             Function<C, Container> containerFactory,
                                             Function<ReadableSignal<T>, Row> rowFactory,
                                             Function<ReadableSignal<T>, SceneNode> previewFactory,
                                             Consumer<Move<K, C>> onMove) {
        // The defaults are built once and served by a constant signal.
        Options<T, C> defaults = new Options<>();
        return create(context, groups, key, containerFactory, rowFactory, previewFactory, onMove, () -> defaults);
    }

    public static <T, K, C> SceneNode create(ScenePageContext context,
                                             ReadableSignal<List<Group<C, T>>> groups,
                                             Function<T, K> key,
                                             Function<C, Container> containerFactory,
                                             Function<ReadableSignal<T>, Row> rowFactory,
                                             Function<ReadableSignal<T>, SceneNode> previewFactory,
                                             Consumer<Move<K, C>> onMove,
                                             ReadableSignal<Options<T, C>> options) {
        // Write access is checked first, and every argument is null-checked before the model is
        // built.
        Objects.requireNonNull(context, "context").domain().checkWrite();
        return new SceneSortableModel<>(context, Objects.requireNonNull(groups, "groups"),
                Objects.requireNonNull(key, "key"), Objects.requireNonNull(containerFactory, "containerFactory"),
                Objects.requireNonNull(rowFactory, "rowFactory"), Objects.requireNonNull(previewFactory, "previewFactory"),
                Objects.requireNonNull(onMove, "onMove"), Objects.requireNonNull(options, "options")).root;
    }
}
