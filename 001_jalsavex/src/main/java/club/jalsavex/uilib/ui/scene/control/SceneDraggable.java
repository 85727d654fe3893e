/*
 * Wraps a content node in a focusable wrapper whose control turns pointer and keyboard drag
 * gestures into an integer offset held in a State, published through a Snapshot signal and a
 * separate preferred Offset signal. Pointer presses and keyboard commands pass through activation,
 * where a press stays pending until a distance or delay threshold is met. DragGeometry then
 * resolves the offset under axis, grid, bounds and elastic rules, and drop hands the result to the
 * observer, the release motion and onDrop. Arrangement either shifts the content by the offset or,
 * with an overlay, leaves layout alone and places a separate preview layer. A State may be bound
 * to one wrapper only and must share the page context's reactive domain.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.geometry.SceneMesh;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.input.ScenePointerEvent;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneFlowLayout;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.motion.ElasticOptions;
import club.jalsavex.uilib.ui.scene.motion.MotionSpec;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.runtime.BindingActivation;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * 通过包裹内容节点声明拖动能力。
 * <p>
 * 控制器只拥有拖放语义和位移状态，不替代布局或视觉系统。未配置 {@code overlay} 时，
 * 它只写入位移，内容仍由有效布局流正常排列；配置 {@code overlay} 后，由预览接管拖动视觉。
 * </p>
 */
public final class SceneDraggable {
    /** 拖动位移写入的布局轴向。 */
    public enum Axis {
        /** 横向与纵向同时写入位移。 */
        BOTH,
        /** 仅写入横向位移。 */
        X,
        /** 仅写入纵向位移。 */
        Y
    }

    /** 材料化后的控制边界。 */
    public enum Bounds {
        /** 不限制拖动位移。 */
        NONE,
        /** 限制在当前视口内。 */
        VIEWPORT,
        /** 限制在父稳定分配矩形内。 */
        PARENT
    }

    /** 不可变拖动选项。 */
    public static final class Options {
        /**
         * Explicit release strategy; when null, releaseStrategy falls back to the elastic options'
         * own releaseMotion.
         */
        private MotionSpec releaseMotion;
        private ElasticOptions elastic;
        /**
         * Defaults to BOTH, so both constrainedDelta calls and both auto-scroll axes are enabled
         * until axis() narrows it.
         */
        private Axis axis = Axis.BOTH;
        private Bounds bounds = Bounds.NONE;
        /**
         * Snap steps passed to SceneDragSupport.snap in constrainedDelta; zero leaves that axis
         * unsnapped.
         */
        private int gridX;
        private int gridY;
        /**
         * Activation thresholds read by pending and nextInputNanos: distance in pixels, tolerance
         * in pixels, delay in milliseconds.
         */
        private int distance;
        private int tolerance;
        private long delayMillis;
        /**
         * Set only by activation(); while false, a handle-configured drag activates on press
         * instead of going pending.
         */
        private boolean activationExplicit;
        /**
         * An empty array means the whole source content is the drag target; pointerTarget and
         * pointerTargetValid switch on its length.
         */
        private SceneNode[] handles = new SceneNode[0];
        private SceneNode overlay;
        /**
         * Package-private overrides: sourceAnchor replaces the wrapper as the visibility anchor in
         * valid, sourceContent replaces content as the geometry source.
         */
        private SceneNode sourceAnchor;
        private SceneNode sourceContent;
        /**
         * With this set and no overlay, arrange leaves children in place and update publishes the
         * resolved offset directly instead of measuring a feedback box.
         */
        private boolean preserveSlot;
        private java.util.function.Consumer<Snapshot> onDrop;
        private SceneDragSupport.Observer observer;
        /**
         * Auto-scroll is on by default; inputFrame skips it for keyboard sessions regardless of
         * this flag.
         */
        private boolean autoScroll = true;
        private double autoScrollSpeed = 1;

        /**
         * 创建默认拖动选项。
         */
        public Options() {
        }

        /**
         * Copy constructor used by every setter, so each call yields a new Options and earlier
         * instances keep their values; handles() installs its own clone instead of writing into
         * the copied array reference.
         */
        private Options(Options value) {
            this.releaseMotion = value.releaseMotion;
            this.elastic = value.elastic;
            this.axis = value.axis;
            this.bounds = value.bounds;
            this.gridX = value.gridX;
            this.gridY = value.gridY;
            this.distance = value.distance;
            this.tolerance = value.tolerance;
            this.delayMillis = value.delayMillis;
            this.handles = value.handles;
            this.overlay = value.overlay;
            this.onDrop = value.onDrop;
            this.activationExplicit = value.activationExplicit;
            this.observer = value.observer;
            this.autoScroll = value.autoScroll;
            this.autoScrollSpeed = value.autoScrollSpeed;
            this.sourceAnchor = value.sourceAnchor;
            this.preserveSlot = value.preserveSlot;
            this.sourceContent = value.sourceContent;
        }

        /** 设置释放目标跟随策略；自由惯性归显式滚动释放。 */
        public Options releaseMotion(MotionSpec value) {
            // DECAY motions are rejected here; only target-following strategies are accepted for
            // returning content to its slot.
            Objects.requireNonNull(value, "释放策略");
            if (value.kind == MotionSpec.Kind.DECAY) {
                throw new IllegalArgumentException("回槽使用目标跟随策略，自由惯性归显式滚动释放");
            }
            Options next = new Options(this);
            next.releaseMotion = value;
            return next;
        }

        /** 设置可选橡皮筋。 */
        public Options elastic(ElasticOptions value) {
            // A null value clears the elastic behaviour; DragGeometry and legalDrop then treat
            // bounds as hard limits.
            Options next = new Options(this);
            next.elastic = value;
            return next;
        }

        /**
         * Precedence: explicit releaseMotion, then the elastic options' releaseMotion, otherwise
         * null; a null result stops the release animator in bindLifecycle and skips release in
         * Drop.finish.
         */
        private MotionSpec releaseStrategy() {
            return releaseMotion != null ? releaseMotion : elastic == null ? null : elastic.releaseMotion;
        }

        /** 设置写入轴。 */
        public Options axis(Axis value) {
            Options next = new Options(this);
            next.axis = Objects.requireNonNull(value, "axis");
            return next;
        }

        /** 设置限制矩形来源。 */
        public Options bounds(Bounds value) {
            Options next = new Options(this);
            next.bounds = Objects.requireNonNull(value, "bounds");
            return next;
        }

        /** 设置纵横网格步长；零表示该轴自由。 */
        public Options grid(int x, int y) {
            // Zero is accepted and means no snapping; only negative steps are refused.
            if (x < 0 || y < 0) {
                throw new IllegalArgumentException("网格步长不能为负");
            }
            Options next = new Options(this);
            next.gridX = x;
            next.gridY = y;
            return next;
        }

        /**
         * 设置进入拖动状态之前的位移、延迟与容差边界。
         */
        public Options activation(int distance, long delayMillis, int tolerance) {
            // The upper bound on delayMillis keeps the later delayMillis * 1_000_000L nanosecond
            // conversion in pending and nextInputNanos from overflowing a long.
            if (distance < 0 || delayMillis < 0L || delayMillis > Long.MAX_VALUE / 1_000_000L
                    || tolerance < 0) {
                throw new IllegalArgumentException("拖动激活约束无效");
            }
            Options next = new Options(this);
            next.distance = distance;
            next.delayMillis = delayMillis;
            next.tolerance = tolerance;
            // Marking the activation as explicit stops beginPointer from activating a handle drag
            // immediately on press.
            next.activationExplicit = true;
            return next;
        }

        /**
         * 把子树内的后代声明为拖动柄。
         *
         * <p>指定柄后只有柄及其后代可以启动指针拖拽；未指定时内容根本身就是拖动柄。键盘拖拽由内容
         * 或指定柄持有 focus。
         */
        public Options handles(SceneNode... value) {
            Options next = new Options(this);
            // The caller's array is cloned and every element must be non-null; passing no nodes
            // restores body dragging.
            next.handles = Objects.requireNonNull(value, "handles").clone();
            for (SceneNode handle : next.handles) {
                Objects.requireNonNull(handle, "handle");
            }
            return next;
        }

        /** 声明拖动期间接管视觉的预览子树。 */
        public Options overlay(SceneNode preview) {
            // Null removes the preview; note that the static create overload decides once, from
            // options.overlay, whether an overlay layer is installed at all.
            Options next = new Options(this);
            next.overlay = preview;
            return next;
        }

        /** 在拖动语义终止时接收最后一次材料化快照。 */
        public Options onDrop(java.util.function.Consumer<Snapshot> action) {
            // Null clears the callback; Drop captures whichever action is current when it is
            // constructed.
            Options next = new Options(this);
            next.onDrop = action;
            return next;
        }

        /** 选择拖动期间是否自动滚动父滚动域。 */
        public Options autoScroll(boolean enabled) {
            Options next = new Options(this);
            next.autoScroll = enabled;
            return next;
        }

        /** 调整自动滚动速度倍率。 */
        public Options autoScrollSpeed(double multiplier) {
            // NaN, infinities and negative multipliers are rejected; zero is accepted.
            if (!Double.isFinite(multiplier) || multiplier < 0) {
                throw new IllegalArgumentException("自动滚动速度倍率无效");
            }
            Options next = new Options(this);
            next.autoScrollSpeed = multiplier;
            return next;
        }

        /**
         * Package-private; syncObserver compares this instance with the one currently attached to
         * decide whether to reconfigure, swap or detach.
         */
        Options observer(SceneDragSupport.Observer value) {
            Options next = new Options(this);
            next.observer = value;
            return next;
        }

        SceneDragSupport.Observer observer() {
            return observer;
        }

        SceneNode sourceAnchor() {
            return sourceAnchor;
        }

        /**
         * Unlike sourceContent below, an anchor set here cannot be null.
         */
        Options sourceAnchor(SceneNode anchor) {
            Options next = new Options(this);
            next.sourceAnchor = Objects.requireNonNull(anchor, "anchor");
            return next;
        }

        Options sourceContent(SceneNode content) {
            Options next = new Options(this);
            next.sourceContent = Objects.requireNonNull(content, "content");
            return next;
        }

        /**
         * Package-private switch with no public counterpart; once set it cannot be cleared through
         * this API.
         */
        Options preserveSlot() {
            Options next = new Options(this);
            next.preserveSlot = true;
            return next;
        }
    }

    /** 拖动状态可读快照。 */
    public static final class Snapshot {
        /**
         * 指示拖动语义是否已完成激活并拥有位移状态。
         */
        public final boolean active;

        /**
         * 指示指针拖拽是否已按下但尚未越过激活阈值。
         */
        public final boolean pending;

        /**
         * 提供横向位移。
         */
        public final int deltaX;

        /**
         * 提供纵向位移。
         */
        public final int deltaY;

        /**
         * Only State and Placement construct snapshots, so published values always come from the
         * drag pipeline.
         */
        private Snapshot(boolean active, boolean pending, int deltaX, int deltaY) {
            this.active = active;
            this.pending = pending;
            this.deltaX = deltaX;
            this.deltaY = deltaY;
        }
    }

    /**
     * Immutable integer pair for the preferred offset; ZERO is the shared resting value used by
     * end and keyboardTakeover.
     */
    private static final class Offset {
        static final Offset ZERO = new Offset(0, 0);
        final int x;
        final int y;

        Offset(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /** 拖动语义状态。 */
    public static final class State {
        /**
         * Shared idle snapshot; end always resets to this instance.
         */
        private static final Snapshot INACTIVE = new Snapshot(false, false, 0, 0);
        private final ReactiveDomain domain;
        /**
         * snapshot is the published drag state; preferred is the resolved target offset that
         * arrangement follows and that may lead the snapshot until synchronize measures the
         * result.
         */
        private final Signal<Snapshot> snapshot;
        private final Signal<Offset> preferred;
        /**
         * Read-only view made from a method reference so callers of snapshot() cannot set the
         * underlying signal.
         */
        private final ReadableSignal<Snapshot> view;
        /**
         * Set by createInternal after a successful bind; a second create with the same State is
         * refused.
         */
        private boolean bound;
        private boolean keyboard;
        /**
         * True from press until the pointer moves beyond tolerance; only while true can the delay
         * threshold activate the drag.
         */
        private boolean delayAllowed;
        /**
         * Press time from runtime.inputNanos, compared against delayMillis converted to
         * nanoseconds.
         */
        private long pressedNanos;
        /**
         * Installed on mount to call observer.cancel; run by end so every termination notifies the
         * current observer.
         */
        private Runnable cancelSession;
        /**
         * Local-frame coordinates; grab is the pointer's offset from the source content's top-left
         * at press, kept constant so the content does not jump under the pointer.
         */
        private int startX;
        private int startY;
        private int pointerX;
        private int pointerY;
        private int grabX;
        private int grabY;
        /**
         * Keyboard-driven offset used by resolve in place of the pointer formula while keyboard is
         * true.
         */
        private int keyboardX;
        private int keyboardY;
        /**
         * World-space copies of the press and pointer points; pending measures distance with them
         * and remapPointer rebuilds the local values from them.
         */
        private double worldStartX;
        private double worldStartY;
        private double worldPointerX;
        private double worldPointerY;
        /**
         * Auto-scroll driver, reset on activation and advanced from inputFrame for pointer
         * sessions.
         */
        private final SceneDragSupport.AutoScroll scrolling = new SceneDragSupport.AutoScroll();

        private State(ReactiveDomain domain) {
            this.domain = domain;
            this.snapshot = domain.signal(INACTIVE);
            this.preferred = domain.signal(Offset.ZERO);
            this.view = snapshot::get;
        }

        /** 读取拖动状态快照。 */
        public ReadableSignal<Snapshot> snapshot() {
            return view;
        }

        /**
         * Sets the signal only when some field differs, so repeated identical updates do not
         * re-trigger arrangement or layer placement.
         */
        private void publish(boolean active, boolean pending, int x, int y) {
            Snapshot old = snapshot.get();
            if (old.active != active || old.pending != pending || old.deltaX != x || old.deltaY != y) {
                snapshot.set(new Snapshot(active, pending, x, y));
            }
        }

        /**
         * Same change check as publish, applied to the preferred offset.
         */
        private void prefer(Offset next) {
            Offset old = preferred.get();
            if (old.x != next.x || old.y != next.y) {
                preferred.set(next);
            }
        }

        /**
         * Zeroes the session fields but leaves world coordinates and pressedNanos alone;
         * beginPointer rewrites those on the next press.
         */
        private void end() {
            keyboard = false;
            delayAllowed = false;
            keyboardX = keyboardY = grabX = grabY = pointerX = pointerY = startX = startY = 0;
            // The finally block runs cancelSession even if setting a signal throws, so the
            // observer's cancel is still reached.
            try {
                preferred.set(Offset.ZERO);
                snapshot.set(INACTIVE);
            } finally {
                if (cancelSession != null) {
                    cancelSession.run();
                }
            }
        }
    }

    private SceneDraggable() {
    }

    /** 创建新的拖动状态。 */
    public static State state(ReactiveDomain domain) {
        // Write access on the domain is checked before the signals are allocated in it.
        Objects.requireNonNull(domain, "domain").checkWrite();
        return new State(domain);
    }

    /** 使用默认自由拖动选项包裹内容节点。 */
    public static SceneNode create(ScenePageContext context, SceneNode content, State state) {
        // Default options: both axes, no bounds, no grid, zero thresholds, so a press activates
        // immediately.
        return create(context, content, state, new Options());
    }

    /**
     * 用静态拖动选项包裹内容节点并绑定状态。
     */
    public static SceneNode create(ScenePageContext context, SceneNode content, State state, Options options) {
        Objects.requireNonNull(options, "options");
        // The overlay layer is installed only when these fixed options already carry an overlay.
        return createInternal(context, content, state, () -> options, options.overlay != null);
    }

    /**
     * 包裹内容节点并绑定拖动状态。拖动选项属于参数，可以由外部信号实时驱动。
     */
    public static SceneNode create(ScenePageContext context, SceneNode content, State state,
            ReadableSignal<Options> options) {
        // Signal-driven options may gain an overlay later, so the layer is always installed here.
        return createInternal(context, content, state, options, true);
    }

    private static SceneNode createInternal(ScenePageContext context, SceneNode content, State state,
            ReadableSignal<Options> options, boolean withOverlay) {
        // Writes to the context's domain must be allowed before any node or binding is created.
        Objects.requireNonNull(context, "context").domain().checkWrite();
        Objects.requireNonNull(content, "content");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(options, "options");
        // Signals of the state and the wrapper must live in one domain for the bindings to track
        // them.
        if (context.domain() != state.domain) {
            throw new IllegalArgumentException("拖动状态与控件必须同域");
        }
        if (state.bound) {
            throw new IllegalArgumentException("拖动状态已有所属声明");
        }
        // The wrapper takes focus from clicks so keyboard drag commands reach editActivator;
        // content is added before the overlay layer.
        Control control = new Control(context.runtime(), content, state, options);
        SceneNode node = new SceneNode()
                .focusable(true)
                .clickFocus(true)
                .control(control)
                .add(content);
        if (withOverlay) {
            control.installOverlay(context, node);
        }
        // Lifecycle binding is added before the options binding; syncObserver does nothing until
        // the mount binding sets mounted.
        control.bindLifecycle(node);
        // Every options change runs syncObserver, which may end a running drag if the observer is
        // swapped.
        node.bind(NodeBinding.value(options, (self, value) ->
                control.syncObserver(self, Objects.requireNonNull(value, "drag options"))));
        // The state is marked bound only after all bindings succeed.
        state.bound = true;
        return node;
    }

    /**
     * Control for the wrapper node; it owns the release animator, the placement helper, the
     * optional overlay layer and the attached observer.
     */
    private static final class Control implements SceneControl {
        private final SceneRuntime runtime;
        private final SceneNode content;
        private final State state;
        private final ReadableSignal<Options> source;
        /**
         * Identity sentinel returned as the pointer target when no handles are configured;
         * pointerTargetValid recognizes it by reference.
         */
        private final Object bodyTarget = new Object();
        private final SceneDragRelease release;
        /**
         * Time of the latest pointer event, handed to release.release as the start time of the
         * return motion.
         */
        private long releaseEventTime;
        private final Placement placement = new Placement();
        /**
         * Null unless installOverlay ran; DragGeometry and feedbackBox read it only when
         * options.overlay is set.
         */
        private SceneNode layer;
        /**
         * True between mount and unmount; syncObserver attaches nothing while false.
         */
        private boolean mounted;
        /**
         * Observer currently attached to the node; may differ from options().observer until
         * syncObserver runs.
         */
        private SceneDragSupport.Observer observer;

        Control(SceneRuntime runtime, SceneNode content, State state, ReadableSignal<Options> source) {
            this.runtime = runtime;
            this.content = content;
            this.state = state;
            this.source = source;
            this.release = new SceneDragRelease(runtime);
        }

        /**
         * Creates a passive layer whose geometry comes from placement.overlay in local
         * coordinates, then maps only the top-left corner through the source transform while
         * keeping the measured size. Its dependency list matches arrangementDependencies, so the
         * preview moves whenever the drag offset, options or release state change.
         */
        void installOverlay(ScenePageContext context, SceneNode node) {
            layer = SceneLayer.create(context, () -> new SceneLayer.Policy(0,
                            SceneLayer.Participation.PASSIVE),
                    new SceneLayer.GeometryPlacement() {
                        @Override
                        public LayoutBox placeGeometry(SceneNode self, SceneGeometryView.Entry source,
                                LayoutBox viewport, MeasuredSize measured) {
                            LayoutBox local = placement.overlay(node, source.layoutBox, viewport, measured);
                            SceneTransform frame = source.transform;
                            return new LayoutBox(
                                    (int) Math.round(frame.x(local.x, local.y)),
                                    (int) Math.round(frame.y(local.x, local.y)),
                                    measured.width,
                                    measured.height);
                        }
                    },
                    Arrays.asList(state.snapshot, state.preferred, source, release.active));
            // The preview is visible while a drag is active or the release animation runs, and
            // only when the current options carry an overlay.
            layer.bind(NodeBinding.value(() -> (state.snapshot.get().active
                    || release.active.get()) && options().overlay != null, SceneNode::visible));
            // The preview becomes the layer's only child; it must be a separate subtree, not the
            // content or anything inside it.
            layer.bind(NodeBinding.ownedChildren(() -> {
                SceneNode preview = options().overlay;
                if (preview != null && (preview == content || SceneDragSupport.within(preview, content))) {
                    throw new IllegalArgumentException("overlay 必须是独立预览声明");
                }
                return preview == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(preview);
            }));
            // The layer is added after content, so the wrapper's children are content then layer.
            node.add(layer);
        }

        /** 绑定释放策略与挂载生命周期。 */
        void bindLifecycle(SceneNode node) {
            // Reading motionPolicy and interactionRevision registers them as dependencies, so the
            // strategy is re-evaluated when either changes even though their values are not used
            // here.
            node.bind(NodeBinding.value(() -> {
                runtime.motionPolicy().get();
                runtime.interactionRevision().get();
                return options().releaseStrategy();
            }, (self, motion) -> {
                // With no strategy or a non-interactive node the animator is stopped; otherwise it
                // receives the new policy.
                if (motion == null || !runtime.interactive(self)) {
                    release.stop();
                } else {
                    release.policy(motion);
                }
            }));
            // Mount binding: marks the control mounted, installs the cancel hook, and registers
            // unmount with the owner; the returned activation has no refresh or close work.
            node.bind((runtime, self, owner) -> {
                mounted = true;
                state.cancelSession = () -> {
                    if (observer != null) {
                        observer.cancel(self);
                    }
                };
                owner.own(() -> unmount(self));
                return new BindingActivation() {
                    @Override
                    public void refresh() {
                    }

                    @Override
                    public void close() {
                    }
                };
            });
        }

        /**
         * Stops the release and ends the drag first; end runs cancelSession, so the observer sees
         * cancel before detach. The finally block clears the observer and hook even if ending
         * throws.
         */
        private void unmount(SceneNode node) {
            try {
                release.stop();
                state.end();
            } finally {
                mounted = false;
                if (observer != null) {
                    observer.detach(node);
                }
                observer = null;
                state.cancelSession = null;
            }
        }

        /**
         * Options signals must never yield null; every read goes through this check.
         */
        Options options() {
            return Objects.requireNonNull(source.get(), "drag options");
        }

        /**
         * Same instance or not yet mounted: nothing to do. A compatible observer (same) is
         * reconfigured in place, keeping the session. Otherwise the running drag ends, the old
         * observer detaches, and the new one attaches with state::end as its cancel callback.
         */
        private void syncObserver(SceneNode node, Options options) {
            SceneDragSupport.Observer next = options.observer;
            if (!mounted || observer == next) {
                return;
            }
            if (observer != null && observer.same(next)) {
                observer.configure(node, next);
                return;
            }
            state.end();
            if (observer != null) {
                observer.detach(node);
            }
            observer = null;
            if (next != null) {
                next.attach(runtime, node, state::end);
                observer = next;
            }
        }

        /**
         * The package-private sourceContent override, when set, replaces the wrapped content as
         * the node whose geometry and eligibility drive the drag.
         */
        private SceneNode sourceContent() {
            return options().sourceContent == null ? content : options().sourceContent;
        }

        /**
         * Requires the source content to pass SceneDragSupport.within against the wrapped content
         * and to be eligible for this node.
         */
        private boolean eligible(SceneNode node) {
            return SceneDragSupport.within(sourceContent(), content)
                    && SceneDragSupport.eligible(sourceContent(), node);
        }

        /**
         * The anchor defaults to the wrapper itself; a drag stays valid only while geometry
         * exists, the node is interactive and eligible, lies within the anchor, has an entry, and
         * the anchor is visible. Callers end the drag when this fails.
         */
        private boolean valid(SceneNode node, SceneGeometryView geometry) {
            SceneNode anchor = options().sourceAnchor == null ? node : options().sourceAnchor;
            return geometry != null
                    && runtime.interactive(node)
                    && eligible(node)
                    && SceneDragSupport.within(node, anchor)
                    && geometry.get(node) != null
                    && SceneDragSupport.visible(geometry, anchor);
        }

        /**
         * Re-arrangement is triggered by changes to the snapshot, preferred offset, options or
         * release activity.
         */
        @Override
        public List<ReadableSignal<?>> arrangementDependencies(SceneNode node) {
            return Arrays.asList(state.snapshot, state.preferred, source, release.active);
        }

        /**
         * Without a child measurer the wrapper reports zero size.
         */
        @Override
        public MeasuredSize measure(SceneNode node, Constraints body, SceneTextMeasurer text) {
            return new MeasuredSize(0, 0);
        }

        @Override
        public MeasuredSize measure(SceneNode node, Constraints body, SceneTextMeasurer text,
                SceneChildMeasurer children) {
            // With children available the wrapper sizes like a normal flow container, so the drag
            // offset never changes its measured size.
            return SceneFlowLayout.measure(node, body, children);
        }

        @Override
        public ChildPlacements arrange(SceneNode node, LayoutBox box, SceneChildMeasurer children) {
            return arrange(node, box, children, null, null);
        }

        /**
         * Configures bounds and elastic, lays children out normally and records the content box
         * for the release animator, then returns the untranslated result when idle, when an
         * overlay carries the visuals, or when preserveSlot is set.
         */
        @Override
        public ChildPlacements arrange(SceneNode node, LayoutBox box, SceneChildMeasurer children,
                LayoutBox parentAllocation, LayoutBox viewport) {
            Options current = options();
            placement.configure(node, current, parentAllocation, viewport);
            ChildPlacements ordinary = SceneFlowLayout.arrange(node, box, children);
            placement.observeContent(box, ordinary, current);
            // && binds tighter than ||: untranslated when (neither dragging nor releasing) or
            // overlay present or preserveSlot.
            if (!state.snapshot.get().active && !release.active.get()
                    || current.overlay != null || current.preserveSlot) {
                return ordinary;
            }
            // During the release animation the animator's position wins over the preferred offset.
            Offset offset = release.active.get()
                    ? new Offset(release.x(), release.y()) : state.preferred.get();
            return placement.translate(box, ordinary, offset);
        }

        /** 按拖动选项限制内容或预览在布局中的放置。 */
        private final class Placement {
            private LayoutBox bounds;

            void configure(SceneNode node, Options current, LayoutBox parentAllocation, LayoutBox viewport) {
                // Elastic options are pushed to the animator on every arrange so option changes
                // reach the release motion.
                release.elastic(current.elastic);
                switch (current.bounds) {
                    // The 4-argument arrange passes null allocation and viewport, so there
                    // VIEWPORT and PARENT both leave bounds null.
                    case NONE -> bounds = null;
                    case VIEWPORT -> bounds = viewport;
                    // PARENT uses the parent allocation inset by the parent's padding, falling
                    // back to the viewport when no allocation is given.
                    case PARENT -> bounds = parentAllocation == null ? viewport
                            : SceneControlPaint.inner(parentAllocation, node.parent().padding());
                }
            }

            /**
             * Skipped with an overlay because overlay() feeds the animator itself; otherwise the
             * content child's box, converted to absolute coordinates, becomes the release limit
             * box.
             */
            void observeContent(LayoutBox box, ChildPlacements ordinary, Options current) {
                if (current.overlay != null) {
                    return;
                }
                for (ChildPlacements.Entry entry : ordinary.entries()) {
                    if (entry.child != content) {
                        continue;
                    }
                    LayoutBox child = entry.relativeBox;
                    // Example: box at (50, 20) and content relative at (4, 4) sized 80x30 records
                    // an absolute box at (54, 24).
                    release.bounds(bounds, box.x + child.x, box.y + child.y, child.width, child.height);
                }
            }

            /**
             * Hard clamping applies only while the release animation runs inside bounds without
             * elastic; with elastic, the overshoot is left to the animator.
             */
            private boolean hardRelease() {
                return release.active.get() && bounds != null && options().elastic == null;
            }

            /**
             * Every child is shifted by the offset using long sums before conversion back to int;
             * for example child.x 10 plus offset.x 30 places it at 40.
             */
            ChildPlacements translate(LayoutBox box, ChildPlacements ordinary, Offset offset) {
                boolean hard = hardRelease();
                List<ChildPlacements.Entry> placed = new ArrayList<>();
                for (ChildPlacements.Entry entry : ordinary.entries()) {
                    LayoutBox child = entry.relativeBox;
                    int x = SceneDragSupport.integer((long) child.x + offset.x);
                    int y = SceneDragSupport.integer((long) child.y + offset.y);
                    if (hard) {
                        // Clamping is done in absolute coordinates (box origin plus relative x)
                        // and converted back to relative by subtracting the box origin.
                        x = SceneDragSupport.integer((long) SceneDragSupport.clamp((long) box.x + x,
                                child.width, bounds.x, bounds.width) - box.x);
                        y = SceneDragSupport.integer((long) SceneDragSupport.clamp((long) box.y + y,
                                child.height, bounds.y, bounds.height) - box.y);
                    }
                    placed.add(new ChildPlacements.Entry(entry.child,
                            new LayoutBox(x, y, child.width, child.height)));
                }
                return new ChildPlacements(placed);
            }

            /**
             * Preview origin is the source box plus the wrapper's padding plus the current offset;
             * for example sourceBox.x 100, padding 4 and offset 30 give x 134.
             */
            LayoutBox overlay(SceneNode node, LayoutBox sourceBox, LayoutBox viewport, MeasuredSize measured) {
                Offset current = release.active.get() ? new Offset(release.x(), release.y())
                        : state.preferred.get();
                int x = SceneDragSupport.integer((long) sourceBox.x + node.padding() + current.x);
                int y = SceneDragSupport.integer((long) sourceBox.y + node.padding() + current.y);
                // The animator gets the unshifted origin and the preview's measured size, so
                // release limits follow the preview rather than the content.
                release.bounds(bounds, viewport, sourceBox.x + node.padding(), sourceBox.y + node.padding(),
                        measured.width, measured.height);
                if (hardRelease()) {
                    x = SceneDragSupport.clamp(x, measured.width, bounds.x, bounds.width);
                    y = SceneDragSupport.clamp(y, measured.height, bounds.y, bounds.height);
                }
                return new LayoutBox(x, y, measured.width, measured.height);
            }

            /**
             * With elastic bounds the live delta may overshoot; this replaces it with the clamped
             * in-bounds delta measured from the slot plus padding, so onDrop receives a legal
             * position. Without elastic or bounds the snapshot passes through unchanged.
             */
            Snapshot legalDrop(SceneNode node, SceneGeometryView geometry, Snapshot value, LayoutBox dragBox) {
                if (options().elastic == null || bounds == null) {
                    return value;
                }
                LayoutBox slot = geometry.get(node).box;
                int baseX = slot.x + node.padding();
                int baseY = slot.y + node.padding();
                int legalX = SceneDragSupport.clamp((long) baseX + value.deltaX,
                        dragBox.width, bounds.x, bounds.width) - baseX;
                int legalY = SceneDragSupport.clamp((long) baseY + value.deltaY,
                        dragBox.height, bounds.y, bounds.height) - baseY;
                return new Snapshot(true, false, legalX, legalY);
            }
        }

        @Override
        public boolean capturesPointer() {
            // The wrapper keeps the pointer once a press starts, so MOVE and UP arrive even
            // outside its bounds.
            return true;
        }

        /**
         * With handles, only a handle under the point is a target; otherwise the sentinel is
         * returned when the point lies in the source content.
         */
        @Override
        public Object pointerTarget(SceneNode node, SceneGeometryView geometry, int x, int y) {
            if (!eligible(node)) {
                return null;
            }
            Options options = options();
            if (options.handles.length > 0) {
                return SceneDragSupport.handle(node, options.handles, geometry, x, y);
            }
            return geometry.contains(sourceContent(), x, y) ? bodyTarget : null;
        }

        /**
         * A press starts from a handle only when the hit node lies within the handle found at that
         * point.
         */
        @Override
        public Object pointerActivator(SceneNode node, SceneNode hit, SceneGeometryView geometry, int x, int y) {
            SceneNode handle = SceneDragSupport.handle(node, options().handles, geometry, x, y);
            return handle != null && SceneDragSupport.within(hit, handle) ? handle : null;
        }

        /**
         * Re-checks a captured target against the current options: the sentinel stays valid only
         * while no handles exist, a handle only while it is still listed and eligible.
         */
        @Override
        public boolean pointerTargetValid(SceneNode node, Object candidate) {
            if (!eligible(node)) {
                return false;
            }
            Options options = options();
            if (candidate == bodyTarget) {
                return options.handles.length == 0;
            }
            for (SceneNode handle : options.handles) {
                if (candidate == handle && SceneDragSupport.eligible(handle, node)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Keyboard drag commands count only when the wrapper or one of its handles holds focus.
         */
        @Override
        public boolean editActivator(SceneNode node, SceneNode focused, SceneEditEvent event) {
            return SceneDragSupport.dragCommand(event)
                    && SceneDragSupport.handleFocus(node, options().handles, focused);
        }

        /**
         * Resets the auto-scroll clock to the activation time and publishes an active snapshot
         * with zero delta.
         */
        private void activate(long now) {
            state.scrolling.reset(now);
            state.publish(true, false, 0, 0);
        }

        /**
         * Distance is Euclidean in world space; a press at (0,0) now at (3,4) has moved 5, which
         * activates when distance is 5. Moving beyond tolerance disables the delay path for the
         * rest of the press.
         */
        private void pending(long now) {
            Options options = options();
            double distance = Math.hypot(state.worldPointerX - state.worldStartX,
                    state.worldPointerY - state.worldStartY);
            if (options.distance > 0 && distance >= options.distance) {
                activate(now);
                return;
            }
            if (distance > options.tolerance) {
                state.delayAllowed = false;
            }
            // Delay is compared in nanoseconds; for example delayMillis 300 activates once
            // 300,000,000 ns have passed since the press.
            if (state.delayAllowed && options.delayMillis > 0
                    && now - state.pressedNanos >= options.delayMillis * 1_000_000L) {
                activate(now);
                return;
            }
            // With no distance threshold and no usable delay the press can never activate, so the
            // pending session ends; with a distance threshold it stays pending.
            if (options.distance == 0 && (!state.delayAllowed || options.delayMillis == 0)) {
                state.end();
            }
        }

        /** 计算并发布拖动首选位移。 */
        private DragGeometry preferPosition(SceneNode node, SceneGeometryView geometry,
                SceneDragSupport.AutoScroll.Shift shift) {
            if (!state.snapshot.get().active) {
                return null;
            }
            if (!valid(node, geometry)) {
                state.end();
                return null;
            }
            SceneGeometryView.Entry wrapper = geometry.get(node);
            SceneGeometryView.Entry sourceBox = geometry.get(sourceContent());
            if (wrapper == null || sourceBox == null) {
                state.end();
                return null;
            }
            DragGeometry drag = new DragGeometry(node, geometry, shift, wrapper.box, sourceBox.box);
            // Keyboard alignment runs before resolve so the keyboard offset already targets the
            // observer's chosen box.
            drag.alignKeyboard();
            state.prefer(drag.resolve());
            return drag;
        }

        /** 根据指针或键盘与限制更新拖动位移并通知观察者。 */
        private void update(SceneNode node, SceneGeometryView geometry, SceneDragSupport.AutoScroll.Shift shift) {
            DragGeometry drag = preferPosition(node, geometry, shift);
            if (drag == null) {
                return;
            }
            Offset preferred = state.preferred.get();
            if (!options().preserveSlot || options().overlay != null) {
                synchronize(node, geometry);
                return;
            }
            state.publish(true, false, preferred.x, preferred.y);
            LayoutBox intent = new LayoutBox(
                    SceneDragSupport.integer((long) drag.baseX + preferred.x),
                    SceneDragSupport.integer((long) drag.baseY + preferred.y),
                    drag.width, drag.height);
            // Keyboard sessions report the box centre as the pointer point; pointer sessions
            // report the pointer position.
            if (observer != null) {
                notifyObserver(node, geometry, state.keyboard, intent,
                        state.keyboard ? SceneDragSupport.centerX(intent) : state.pointerX,
                        state.keyboard ? SceneDragSupport.centerY(intent) : state.pointerY);
            }
        }

        /** 返回当前拖动视觉承载边框。 */
        private LayoutBox feedbackBox(SceneNode node, SceneGeometryView geometry) {
            if (options().preserveSlot && options().overlay == null) {
                SceneGeometryView.Entry slot = geometry.get(node);
                SceneGeometryView.Entry content = geometry.get(sourceContent());
                if (slot == null || content == null) {
                    return null;
                }
                Snapshot current = state.snapshot.get();
                return new LayoutBox(
                        SceneDragSupport.integer((long) slot.box.x + slot.node.padding() + current.deltaX),
                        SceneDragSupport.integer((long) slot.box.y + slot.node.padding() + current.deltaY),
                        content.box.width, content.box.height);
            }
            SceneGeometryView.Entry entry = geometry.get(options().overlay == null ? sourceContent() : layer);
            return entry == null ? null : entry.box;
        }

        /** 按视觉承载边框发布位移并通知观察者。 */
        private void synchronize(SceneNode node, SceneGeometryView geometry) {
            LayoutBox box = feedbackBox(node, geometry);
            SceneGeometryView.Entry slot = geometry.get(node);
            if (box == null || slot == null) {
                return;
            }
            state.publish(true, false,
                    SceneDragSupport.integer((long) box.x - slot.box.x - node.padding()),
                    SceneDragSupport.integer((long) box.y - slot.box.y - node.padding()));
            if (observer != null) {
                notifyObserver(node, geometry, state.keyboard, box,
                        state.keyboard ? SceneDragSupport.centerX(box) : state.pointerX,
                        state.keyboard ? SceneDragSupport.centerY(box) : state.pointerY);
            }
        }

        /**
         * Per-update snapshot of drag geometry: base origin including scroll shift, dragged size
         * (preview size with an overlay), and which axes may move.
         */
        private final class DragGeometry {
            private final SceneNode node;
            private final SceneGeometryView geometry;
            private final SceneDragSupport.AutoScroll.Shift shift;
            private final Options options;
            private final int baseX;
            private final int baseY;
            private final int width;
            private final int height;
            private final int scrollX;
            private final int scrollY;
            private final boolean allowX;
            private final boolean allowY;

            DragGeometry(SceneNode node, SceneGeometryView geometry, SceneDragSupport.AutoScroll.Shift shift,
                    LayoutBox wrapper, LayoutBox content) {
                this.node = node;
                this.geometry = geometry;
                this.shift = shift;
                options = options();
                // A scroll shift counts only when the wrapper lies within the shifted scroller.
                scrollX = shift.xScroller != null && SceneDragSupport.within(node, shift.xScroller) ? shift.x : 0;
                scrollY = shift.yScroller != null && SceneDragSupport.within(node, shift.yScroller) ? shift.y : 0;
                baseX = SceneDragSupport.integer((long) wrapper.x + node.padding() + scrollX);
                baseY = SceneDragSupport.integer((long) wrapper.y + node.padding() + scrollY);
                // With an overlay the dragged size is the layer's measured size rather than the
                // content's.
                SceneGeometryView.Entry overlay = options.overlay == null ? null : geometry.get(layer);
                width = overlay == null ? content.width : overlay.box.width;
                height = overlay == null ? content.height : overlay.box.height;
                allowX = options.axis != Axis.Y;
                allowY = options.axis != Axis.X;
            }

            /**
             * Keyboard sessions with an observer snap to the observer's target: the offset places
             * the dragged box's centre on the target's centre. For example target centre 200, base
             * 100 and width 40 give keyboardX 80.
             */
            void alignKeyboard() {
                if (!state.keyboard || observer == null) {
                    return;
                }
                LayoutBox target = keyboardTarget(node, geometry, null);
                if (target == null) {
                    return;
                }
                state.keyboardX = SceneDragSupport.integer(
                        (long) SceneDragSupport.centerX(target) - baseX - width / 2);
                state.keyboardY = SceneDragSupport.integer(
                        (long) SceneDragSupport.centerY(target) - baseY - height / 2);
            }

            /**
             * When the press lands while content already overshoots elastically, the grab offsets
             * are corrected so the first resolve does not jump.
             */
            void preserveElasticGrab(LayoutBox current) {
                if (options.elastic == null) {
                    return;
                }
                LayoutBox bounds = bounds();
                if (bounds == null) {
                    return;
                }
                // 按下时内容可能已处于橡皮筋越界位置，把越界修正计入抓取偏移。
                state.grabX -= grabCorrection(current.x, width, bounds.x, bounds.width);
                state.grabY -= grabCorrection(current.y, height, bounds.y, bounds.height);
            }

            /**
             * The elastic displacement for an infinite input is taken as the limit. The visible
             * overshoot, capped just below that limit, is mapped back through overshoot to the raw
             * input, and the difference between raw and visible is the correction.
             */
            private int grabCorrection(int position, int size, int edge, int available) {
                int legal = SceneDragSupport.clamp(position, size, edge, available);
                double visible = (double) position - legal;
                double limit = Math.abs(options.elastic.displacement(Double.MAX_VALUE, runtime.motionPolicy().get()));
                if (visible == 0D || limit == 0D) {
                    return 0;
                }
                // 减去四分之一像素，使修正量停在橡皮筋位移上限以内。
                double amount = Math.min(Math.abs(visible), Math.max(0D, limit - 0.25D));
                double input = options.elastic.overshoot(Math.copySign(amount, visible), runtime.motionPolicy().get());
                return SceneDragSupport.integer(Math.round(input - visible));
            }

            /** 把当前指针或键盘命令解析为逻辑像素位移。 */
            Offset resolve() {
                int rawX = state.keyboard ? state.keyboardX
                        : SceneDragSupport.integer((long) state.pointerX - state.grabX - baseX);
                int rawY = state.keyboard ? state.keyboardY
                        : SceneDragSupport.integer((long) state.pointerY - state.grabY - baseY);
                LayoutBox bounds = bounds();
                int dx = constrainedDelta(rawX, allowX, options.gridX, baseX, width, bounds, true);
                int dy = constrainedDelta(rawY, allowY, options.gridY, baseY, height, bounds, false);
                return new Offset(dx, dy);
            }

            /**
             * VIEWPORT uses the view's viewport; PARENT uses the parent's inner box, or the
             * viewport when the parent has no geometry; NONE returns null.
             */
            private LayoutBox bounds() {
                if (options.bounds == Bounds.VIEWPORT) {
                    return geometry.viewport();
                }
                if (options.bounds != Bounds.PARENT) {
                    return null;
                }
                // The scroll shift is added unless the parent itself is the scroller, in which
                // case its inner box already moves with the content.
                SceneGeometryView.Entry parent = node.parent() == null ? null : geometry.get(node.parent());
                if (parent == null) {
                    return geometry.viewport();
                }
                LayoutBox inner = SceneDragSupport.inner(parent);
                return new LayoutBox(
                        SceneDragSupport.integer((long) inner.x
                                + (shift.xScroller != node.parent() ? scrollX : 0)),
                        SceneDragSupport.integer((long) inner.y
                                + (shift.yScroller != node.parent() ? scrollY : 0)),
                        inner.width, inner.height);
            }

            /**
             * Order matters: snap to the grid, clamp the snapped value inside bounds, then add
             * elastic displacement of the remaining overshoot. Disallowed axes return 0, and
             * keyboard sessions never get elastic overshoot.
             */
            private int constrainedDelta(int raw, boolean allowed, int grid, int base, int size,
                    LayoutBox bounds, boolean horizontal) {
                if (!allowed) {
                    return 0;
                }
                int snapped = SceneDragSupport.snap(raw, grid);
                if (bounds == null) {
                    return snapped;
                }
                int legal = SceneDragSupport.integer((long) SceneDragSupport.clamp(
                        (long) base + snapped, size,
                        horizontal ? bounds.x : bounds.y,
                        horizontal ? bounds.width : bounds.height) - base);
                if (options.elastic == null || state.keyboard) {
                    return legal;
                }
                // Example: snapped 120 and legal 100 leave an overshoot of 20, and the result is
                // 100 plus the elastic displacement of 20.
                return SceneDragSupport.integer(Math.round(legal
                        + options.elastic.displacement((double) snapped - legal, runtime.motionPolicy().get())));
            }
        }

        /**
         * A final synchronize records the measured position, then the Drop is built and observers
         * receive it inside try; end always runs, and finish runs only afterwards, so release
         * motion and onDrop see an inactive state.
         */
        private void drop(SceneNode node, SceneGeometryView geometry) {
            if (state.snapshot.get().active && valid(node, geometry)
                    && (!options().preserveSlot || options().overlay != null)) {
                synchronize(node, geometry);
            }
            Snapshot finalValue = state.snapshot.get();
            LayoutBox dragBox = geometry == null ? null : feedbackBox(node, geometry);
            Drop completed = null;
            try {
                if (finalValue.active && valid(node, geometry) && dragBox != null) {
                    completed = new Drop(node, geometry, finalValue, dragBox);
                    completed.receive();
                }
            } finally {
                state.end();
            }
            if (completed != null) {
                completed.finish();
            }
        }

        /**
         * Captures everything needed after end resets the state: node, geometry, final snapshot,
         * feedback box and the onDrop action current at drop time.
         */
        private final class Drop {
            private final SceneNode node;
            private final SceneGeometryView geometry;
            private final Snapshot value;
            private final LayoutBox box;
            private final java.util.function.Consumer<Snapshot> action;
            private Runnable receiving;

            Drop(SceneNode node, SceneGeometryView geometry, Snapshot value, LayoutBox box) {
                this.node = node;
                this.geometry = geometry;
                this.value = value;
                this.box = box;
                action = options().onDrop;
            }

            /**
             * The observer's normalDrop result is kept and run only in finish, after the session
             * has ended.
             */
            void receive() {
                receiving = observer == null ? null : normalDrop(node, geometry, state.keyboard, box,
                        state.keyboard ? SceneDragSupport.centerX(box) : state.pointerX,
                        state.keyboard ? SceneDragSupport.centerY(box) : state.pointerY);
            }

            /**
             * The release motion is skipped in preserveSlot mode; otherwise it starts from the
             * final delta. The observer's deferred work runs next, and onDrop receives the
             * legalized snapshot last.
             */
            void finish() {
                Options current = options();
                MotionSpec strategy = current.releaseStrategy();
                if (strategy != null && !current.preserveSlot) {
                    release.release(value.deltaX, value.deltaY, strategy, releaseEventTime);
                }
                if (receiving != null) {
                    receiving.run();
                }
                if (action != null) {
                    action.accept(placement.legalDrop(node, geometry, value, box));
                }
            }
        }


        /**
         * Each event is re-expressed in the drag frame first; world coordinates and event time are
         * stored before dispatch so pending and release use them.
         */
        @Override
        public void pointer(SceneNode node, ScenePointerEvent event, SceneGeometryView geometry) {
            geometry = dragFrame(node, geometry);
            event = event.in(geometry);
            state.worldPointerX = event.worldX;
            state.worldPointerY = event.worldY;
            syncObserver(node, options());
            releaseEventTime = event.timeNanos;
            switch (event.kind) {
                case DOWN -> beginPointer(node, event, geometry);
                case MOVE -> continuePointer(node, event, geometry);
                case UP -> finishPointer(node, event, geometry);
                default -> {
                }
            }
        }

        /**
         * A press with no geometry for the source content is ignored. Otherwise any release
         * animation is handed over and the previous session ended before the new press is
         * recorded.
         */
        private void beginPointer(SceneNode node, ScenePointerEvent event, SceneGeometryView geometry) {
            SceneGeometryView.Entry entry = geometry.get(sourceContent());
            if (entry == null) {
                return;
            }
            release.begin();
            state.end();
            state.keyboard = false;
            state.delayAllowed = true;
            state.startX = state.pointerX = event.x;
            state.startY = state.pointerY = event.y;
            state.worldStartX = state.worldPointerX = event.worldX;
            state.worldStartY = state.worldPointerY = event.worldY;
            // Grab offset is measured from the source content's top-left in the drag frame.
            state.grabX = event.x - entry.box.x;
            state.grabY = event.y - entry.box.y;
            state.pressedNanos = runtime.inputNanos();
            Options options = options();
            // 把按下时已有的橡皮筋越界计入抓取偏移。
            new DragGeometry(node, geometry, SceneDragSupport.AutoScroll.Shift.NONE,
                    geometry.get(node).box, entry.box).preserveElasticGrab(entry.box);
            // && binds tighter than ||: immediate activation for handle drags without explicit
            // activation, or when neither distance nor delay is configured; otherwise the press
            // goes pending.
            if (options.handles.length > 0 && !options.activationExplicit
                    || options.distance == 0 && options.delayMillis == 0) {
                activate(state.pressedNanos);
            } else {
                state.publish(false, true, 0, 0);
            }
            // While pending, preferPosition returns null, so this update only has effect when the
            // press activated at once.
            update(node, geometry, SceneDragSupport.AutoScroll.Shift.NONE);
            Offset point = state.preferred.get();
            release.sample(point.x, point.y, event.timeNanos);
            sampleObserver(node, event);
        }

        /**
         * Keyboard sessions and idle states ignore moves; pending presses are rechecked against
         * thresholds before the offset is updated.
         */
        private void continuePointer(SceneNode node, ScenePointerEvent event, SceneGeometryView geometry) {
            Snapshot current = state.snapshot.get();
            if (state.keyboard || !current.active && !current.pending) {
                return;
            }
            state.pointerX = event.x;
            state.pointerY = event.y;
            if (current.pending) {
                pending(runtime.inputNanos());
            }
            update(node, geometry, SceneDragSupport.AutoScroll.Shift.NONE);
            Offset point = state.preferred.get();
            release.sample(point.x, point.y, event.timeNanos);
            sampleObserver(node, event);
        }


        /**
         * Refreshes only the preferred offset from the release point; nothing is published until
         * finishPointer and drop run.
         */
        @Override
        public void preparePointerRelease(SceneNode node, ScenePointerEvent event,
                SceneGeometryView geometry) {
            geometry = dragFrame(node, geometry);
            event = event.in(geometry);
            state.worldPointerX = event.worldX;
            state.worldPointerY = event.worldY;
            syncObserver(node, options());
            if (state.keyboard || !state.snapshot.get().active) {
                return;
            }
            state.pointerX = event.x;
            state.pointerY = event.y;
            preferPosition(node, geometry, SceneDragSupport.AutoScroll.Shift.NONE);
        }

        /**
         * Keyboard sessions ignore pointer release. In preserveSlot mode without overlay the
         * offset is published before sampling, because drop's own synchronize is skipped in that
         * mode.
         */
        private void finishPointer(SceneNode node, ScenePointerEvent event, SceneGeometryView geometry) {
            if (state.keyboard) {
                return;
            }
            state.pointerX = event.x;
            state.pointerY = event.y;
            if (options().preserveSlot && options().overlay == null) {
                update(node, geometry, SceneDragSupport.AutoScroll.Shift.NONE);
            }
            Offset preferred = state.preferred.get();
            release.sample(preferred.x, preferred.y, event.timeNanos);
            sampleObserver(node, event);
            drop(node, geometry);
        }

        /**
         * The frame is mapped only when geometry exists; keyboard commands may arrive without it.
         * Non-drag commands return false so other handlers can use them.
         */
        @Override
        public boolean edit(SceneNode node, SceneEditEvent event, SceneGeometryView geometry) {
            if (geometry != null) {
                // 键盘拖拽使用与指针相同的坐标系。
                geometry = dragFrame(node, geometry);
            }
            if (!SceneDragSupport.dragCommand(event)) {
                return false;
            }
            try {
                return editDrag(node, event, geometry);
            } catch (RuntimeException | Error failure) {
                try {
                    state.end();
                } catch (RuntimeException | Error cleanup) {
                    if (cleanup != failure) {
                        failure.addSuppressed(cleanup);
                    }
                }
                throw failure;
            }
        }

        /**
         * The observer is synced before any command so the command uses the current observer.
         */
        private boolean editDrag(SceneNode node, SceneEditEvent event, SceneGeometryView geometry) {
            syncObserver(node, options());
            switch (event.command) {
                case ACTIVATE_ONLY, SPACE -> {
                    return toggleKeyboard(node, geometry);
                }
                case ESCAPE -> {
                    return cancelKeyboard();
                }
                case LEFT, RIGHT, UP, DOWN -> {
                    return navigateKeyboard(node, event.command, geometry);
                }
                default -> {
                }
            }
            return false;
        }

        /**
         * Starts a keyboard drag when idle and drops a keyboard drag; during a pointer drag the
         * key is consumed without effect.
         */
        private boolean toggleKeyboard(SceneNode node, SceneGeometryView geometry) {
            Snapshot current = state.snapshot.get();
            if (!current.active && !current.pending) {
                beginKeyboard(node, geometry);
            } else if (state.keyboard) {
                if (options().preserveSlot && options().overlay == null) {
                    update(node, geometry, SceneDragSupport.AutoScroll.Shift.NONE);
                }
                drop(node, geometry);
            }
            return true;
        }

        /**
         * The takeover offset is read before release.begin and state.end, because it depends on
         * the running release animation; end zeroes the keyboard offset, which is then restored
         * from the takeover.
         */
        private void beginKeyboard(SceneNode node, SceneGeometryView geometry) {
            Offset takeover = keyboardTakeover(node, geometry);
            release.begin();
            state.end();
            state.keyboard = true;
            activate(runtime.inputNanos());
            // 键盘从释放动画的当前位置继续。
            state.keyboardX = takeover.x;
            state.keyboardY = takeover.y;
            state.preferred.set(takeover);
            if (geometry != null) {
                update(node, geometry, SceneDragSupport.AutoScroll.Shift.NONE);
            }
        }

        /**
         * Returns zero unless a release animation runs; otherwise the offset of the current
         * feedback box from the slot origin plus padding.
         */
        private Offset keyboardTakeover(SceneNode node, SceneGeometryView geometry) {
            if (!release.active.get() || geometry == null) {
                return Offset.ZERO;
            }
            LayoutBox current = feedbackBox(node, geometry);
            SceneGeometryView.Entry slot = geometry.get(node);
            if (current == null || slot == null) {
                return Offset.ZERO;
            }
            return new Offset(current.x - slot.box.x - node.padding(),
                    current.y - slot.box.y - node.padding());
        }

        /**
         * Escape ends only keyboard sessions and starts no release motion; pointer sessions are
         * cancelled through cancelCaptureOnEscape.
         */
        private boolean cancelKeyboard() {
            Snapshot current = state.snapshot.get();
            if (state.keyboard && (current.active || current.pending)) {
                state.end();
                return true;
            }
            return false;
        }

        /**
         * Arrows apply only to active keyboard sessions. With an observer and geometry, the
         * observer picks the next target and keys along a locked axis are consumed without moving;
         * otherwise the offset moves by a fixed step.
         */
        private boolean navigateKeyboard(SceneNode node, SceneEditEvent.Command direction, SceneGeometryView geometry) {
            if (!state.snapshot.get().active || !state.keyboard) {
                return false;
            }
            if (observer != null && geometry != null) {
                if (!navigationAllowed(direction)) {
                    return true;
                }
                // The mapped box is not used here; the call lets the observer advance its target,
                // and alignKeyboard reads the result during update.
                keyboardTarget(node, geometry, direction);
            } else {
                moveKeyboard(direction);
            }
            if (geometry != null) {
                update(node, geometry, SceneDragSupport.AutoScroll.Shift.NONE);
            }
            return true;
        }

        private boolean navigationAllowed(SceneEditEvent.Command direction) {
            // Horizontal keys need an axis other than Y, vertical keys an axis other than X.
            return direction == SceneEditEvent.Command.LEFT || direction == SceneEditEvent.Command.RIGHT
                    ? options().axis != Axis.Y : options().axis != Axis.X;
        }

        /**
         * Fixed 25-pixel steps; for example RIGHT from keyboardX 0 gives 25 and leaves keyboardY
         * unchanged.
         */
        private void moveKeyboard(SceneEditEvent.Command direction) {
            state.keyboardX = SceneDragSupport.integer((long) state.keyboardX
                    + (direction == SceneEditEvent.Command.LEFT ? -25
                    : direction == SceneEditEvent.Command.RIGHT ? 25 : 0));
            state.keyboardY = SceneDragSupport.integer((long) state.keyboardY
                    + (direction == SceneEditEvent.Command.UP ? -25
                    : direction == SceneEditEvent.Command.DOWN ? 25 : 0));
        }

        /**
         * Transforms the box's rectangle by the view's coordinate transform and takes the bounding
         * box of the result.
         */
        private LayoutBox worldBox(SceneGeometryView geometry, LayoutBox box) {
            return SceneGeometryView.bounds(SceneMesh.rectangle(box.x, box.y, box.width, box.height)
                    .transformed(geometry.coordinateTransform()));
        }

        /**
         * Samples are reported in rounded world coordinates with the event time.
         */
        private void sampleObserver(SceneNode node, ScenePointerEvent event) {
            if (observer != null) {
                observer.pointerSample(node, (int) Math.round(event.worldX), (int) Math.round(event.worldY),
                        event.timeNanos);
            }
        }

        /**
         * Box and point are converted from the drag frame to world coordinates before the observer
         * sees them.
         */
        private void notifyObserver(SceneNode node, SceneGeometryView geometry, boolean keyboard,
                LayoutBox box, int x, int y) {
            SceneTransform frame = geometry.coordinateTransform();
            observer.update(node, geometry.world(), keyboard, worldBox(geometry, box),
                    (int) Math.round(frame.x(x, y)), (int) Math.round(frame.y(x, y)));
        }

        private Runnable normalDrop(SceneNode node, SceneGeometryView geometry, boolean keyboard,
                LayoutBox box, int x, int y) {
            SceneTransform frame = geometry.coordinateTransform();
            return observer.normalDrop(node, geometry.world(), keyboard, worldBox(geometry, box),
                    (int) Math.round(frame.x(x, y)), (int) Math.round(frame.y(x, y)));
        }

        /**
         * The observer answers in world space; the box is mapped back through the inverse
         * transform, or returned unmapped when the transform has no inverse.
         */
        private LayoutBox keyboardTarget(SceneNode node, SceneGeometryView geometry,
                SceneEditEvent.Command direction) {
            LayoutBox target = observer.keyboardTarget(node, geometry.world(), direction);
            SceneTransform inverse = geometry.coordinateTransform().inverse();
            return target == null || inverse == null ? target : SceneGeometryView.bounds(SceneMesh
                    .rectangle(target.x, target.y, target.width, target.height).transformed(inverse));
        }

        /**
         * preserveSlot with an observer works in the world frame; every other case uses the
         * wrapper's control frame.
         */
        private SceneGeometryView dragFrame(SceneNode node, SceneGeometryView geometry) {
            return options().preserveSlot && observer != null
                    ? geometry.world() : geometry.world().asControl(node);
        }

        /** 把活拖拽重新设置到最新包含目标坐标系。 */
        private void remapPointer(SceneGeometryView geometry) {
            if (state.keyboard) {
                return;
            }
            SceneTransform inverse = geometry.coordinateTransform().inverse();
            if (inverse == null) {
                state.end();
                return;
            }
            state.pointerX = (int) Math.round(inverse.x(state.worldPointerX, state.worldPointerY));
            state.pointerY = (int) Math.round(inverse.y(state.worldPointerX, state.worldPointerY));
            state.startX = (int) Math.round(inverse.x(state.worldStartX, state.worldStartY));
            state.startY = (int) Math.round(inverse.y(state.worldStartX, state.worldStartY));
        }

        /**
         * Active drags ask for input every frame (0); pending presses with a usable delay ask for
         * the delay deadline; otherwise no wake-up is needed.
         */
        @Override
        public long nextInputNanos(SceneNode node) {
            Snapshot current = state.snapshot.get();
            Options options = options();
            if (current.active) {
                return 0;
            }
            return current.pending && state.delayAllowed && options.delayMillis > 0
                    ? state.pressedNanos + options.delayMillis * 1_000_000L : Long.MAX_VALUE;
        }

        /**
         * Order: remap, sync observer, validate, check keyboard focus, advance pending, update,
         * then auto-scroll. The second active check is needed because update can end the drag.
         */
        @Override
        public void inputFrame(SceneNode node, SceneGeometryView geometry, long now) {
            geometry = dragFrame(node, geometry);
            remapPointer(geometry);
            syncObserver(node, options());
            if (!valid(node, geometry)) {
                state.end();
                return;
            }
            if (state.keyboard) {
                SceneNode focused = runtime.focusRouter().focused().get();
                if (focused != node && !SceneDragSupport.handleFocus(node, options().handles, focused)) {
                    state.end();
                    return;
                }
            }
            if (state.snapshot.get().pending) {
                pending(now);
            }
            if (!state.snapshot.get().active) {
                return;
            }
            update(node, geometry, SceneDragSupport.AutoScroll.Shift.NONE);
            if (!state.snapshot.get().active) {
                return;
            }
            Options options = options();
            // With an observer the scroll source comes from it; otherwise the wrapper's parent is
            // scrolled.
            SceneNode scrollSource = observer == null ? node.parent()
                    : observer.scrollSource(node, geometry.world());
            if (!state.keyboard && options.autoScroll) {
                state.scrolling.advance(runtime, scrollSource, geometry, state.pointerX, state.pointerY,
                        now, options.axis != Axis.Y, options.axis != Axis.X, options.autoScrollSpeed);
            }
        }

        /**
         * Geometry changes remap the pointer every time, but only a live or pending session is
         * revalidated and updated.
         */
        @Override
        public void inputGeometryChanged(SceneNode node, SceneGeometryView geometry) {
            geometry = dragFrame(node, geometry);
            remapPointer(geometry);
            Snapshot current = state.snapshot.get();
            if (!current.active && !current.pending) {
                return;
            }
            syncObserver(node, options());
            if (!valid(node, geometry)) {
                state.end();
                return;
            }
            if (state.snapshot.get().active) {
                update(node, geometry, SceneDragSupport.AutoScroll.Shift.NONE);
            }
        }

        /**
         * Losing focus ends any session, including a pointer drag.
         */
        @Override
        public void focusChanged(SceneNode node, boolean focused, boolean eligible) {
            if (!focused) {
                state.end();
            }
        }

        /**
         * Escape cancels capture only for pointer sessions; keyboard sessions handle Escape
         * through cancelKeyboard.
         */
        @Override
        public boolean cancelCaptureOnEscape(SceneNode node) {
            Snapshot current = state.snapshot.get();
            return !state.keyboard && (current.active || current.pending);
        }

        /**
         * Losing capture stops the release motion and ends the session without a drop, so onDrop
         * is not called.
         */
        @Override
        public void captureLost(SceneNode node) {
            release.stop();
            state.end();
        }

        /**
         * 输入帧被撤销时停止释放动画并结束拖动。
         */
        @Override
        public void inputFrameCancelled(SceneNode node) {
            release.stop();
            state.end();
        }

        /**
         * The wrapper adds nothing to the paint plan itself.
         */
        @Override
        public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder paint) {
        }
    }
}
