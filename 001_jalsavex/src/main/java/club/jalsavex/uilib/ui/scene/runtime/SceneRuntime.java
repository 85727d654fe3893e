/*
 * Assembles one reactive domain, a tree of mounted scene nodes and the input, focus, scroll,
 * motion and semantics helpers around it. Mounting a subtree gives each node a Mount record with
 * its own child Owner and activates its bindings; later declaration changes go through reconcile
 * or relocate inside the mutation window that attach, detach, move, destroy and
 * preparePresentation open. Each invalidation bumps one or more of the revision counters
 * (revision, geometryRevision, measureRevision, wholeMeasureRevision, interactionRevision), which
 * the host compares to decide what to redo. The host syncs viewport and metrics, calls
 * preparePresentation to settle bindings, then publishes input geometry with prepareInputGeometry
 * and prepareScrollPositions, which routing, navigation and scrolling read. Input callbacks into
 * controls run with routing set, so command() rejects commands issued from inside them.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.reactive.Observation;
import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.control.SceneLayer;
import club.jalsavex.uilib.ui.scene.control.SceneScrollResult;
import club.jalsavex.uilib.ui.scene.control.SceneScrollViewport;
import club.jalsavex.uilib.ui.scene.control.SceneTheme;
import club.jalsavex.uilib.ui.scene.control.ScrollConfiguration;
import club.jalsavex.uilib.ui.scene.edit.SceneCompositionTarget;
import club.jalsavex.uilib.ui.scene.geometry.SceneMesh;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.input.SceneEditContinuation;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.input.SceneFocusTraversal;
import club.jalsavex.uilib.ui.scene.input.SceneKey;
import club.jalsavex.uilib.ui.scene.input.SceneKeyEvent;
import club.jalsavex.uilib.ui.scene.input.SceneKeyInterpreter;
import club.jalsavex.uilib.ui.scene.input.SceneNavigationEvent;
import club.jalsavex.uilib.ui.scene.input.ScenePointerEvent;
import club.jalsavex.uilib.ui.scene.input.SceneShortcut;
import club.jalsavex.uilib.ui.scene.inspection.SceneInspectionSnapshot;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometry;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.SceneLayoutPresentation;
import club.jalsavex.uilib.ui.scene.motion.EntranceOptions;
import club.jalsavex.uilib.ui.scene.motion.MotionPolicy;
import club.jalsavex.uilib.ui.scene.motion.MotionSpec;
import club.jalsavex.uilib.ui.scene.motion.PresenceOptions;
import club.jalsavex.uilib.ui.scene.motion.ScrollMotionOptions;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticId;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticRequest;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticSnapshot;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongPredicate;
import java.util.function.Supplier;

/**
 * 单一身份树、反应域与场景会话的装配根。
 */
public final class SceneRuntime implements AutoCloseable {
    /**
     * Per-node mount record. A new Mount with a fresh token is made on every mount, so a
     * MountHandle captured earlier stops matching after the node is detached and mounted again.
     * Disposing owner closes every activation it owns. Move-binding activations are kept apart in
     * transfers, with at most one per node, so they can be refreshed before the other bindings.
     */
    private static final class Mount {
        /**
         * Compared by identity in isCurrentMount and requireMount; no two mounts share a token.
         */
        final Object token = new Object();
        final Owner owner;
        final List<BindingActivation> bindings = new ArrayList<>();
        final List<BindingActivation> transfers = new ArrayList<>();
        /**
         * The node's local measure revision: taken from nodeMeasureRevisionClock at mount, then
         * overwritten by invalidate(origin) for origin and each mounted ancestor.
         */
        long measureRevision;

        Mount(Owner owner, long measureRevision) {
            this.owner = owner;
            this.measureRevision = measureRevision;
        }
    }

    /**
     * Scroll state of one scrollable node. declaration is the node's declared offset as last seen
     * by prepareScrollPositions, value is the effective offset, maximum is the clamp bound, and
     * intentRevision counts changes driven by user or declaration, which correctScrollPosition
     * does not bump.
     */
    private static final class ScrollPosition {
        int declaration;
        int value;
        int maximum;
        long intentRevision;
    }

    /**
     * Entries are created in prepareScrollPositions and removed in releaseSubtree; keys are
     * compared by identity.
     */
    private final Map<SceneNode, ScrollPosition> scrolling = new IdentityHashMap<>();
    // 仍在进行中的键盘续接。
    private final List<SceneKeyContinuation> keyContinuations = new ArrayList<>();
    // runtime 拥有唯一快捷键注册表。
    private final SceneShortcuts shortcuts = new SceneShortcuts(this);
    // 滚动观察只订阅已发布的输入几何。
    private final SceneScrollObservers scrollObservers = new SceneScrollObservers();
    // 滚动视口的自动滚动条附属节点。
    private final SceneScrollDecorations scrollDecorations;
    // 提示浮层由 runtime 统一协调。
    private final SceneTooltipCoordinator tooltips;
    // 按节点和运动通道记录当前驱动者，同一通道只能被一个驱动者占用。
    private final Map<SceneNode, Map<Object, Object>> motionChannels = new IdentityHashMap<>();
    private final ScenePointerRouter pointerRouter;
    private final SceneFocusRouter focusRouter;
    /**
     * Holds the node currently held down by a keyboard press; set in beginKeyPress and cleared
     * when that press's scope owner is disposed.
     */
    private final Signal<SceneNode> keyboardPressed;
    private final ReactiveDomain domain;
    // 运动策略以响应式值保存，由外部来源绑定。
    private final Signal<MotionPolicy> motionPolicy;
    /**
     * Observation that copies the bound source into motionPolicy. Its invalidation only sets
     * motionPolicyDirty, so the copy is deferred to the next preparePresentation instead of
     * running mid-frame.
     */
    private Observation motionPolicySource;
    /**
     * Frame-step time graph; also the clock behind inputNanos().
     */
    private final SceneTransitions transitions = new SceneTransitions();
    private final Signal<Integer> viewportWidth;
    private final Signal<Integer> viewportHeight;
    // 文字测量代际只由嵌入者明确推进。
    private final Signal<Long> metricsGeneration;
    /**
     * Root owner of the domain: parent of root mounts, the scroll-step binding and key-press
     * scopes; disposed last in close.
     */
    private final Owner owner;
    /**
     * Last time accepted by advanceInputFrame; together with inputSampled it keeps a frame from
     * being advanced twice at the same time.
     */
    private boolean inputSampled;
    private long inputNanos;

    /** 挂载到当前时间图的一次性入口动画。 */
    BindingActivation bindEntrance(SceneNode node, ReadableSignal<EntranceOptions> source, Owner owner) {
        // Delegates to entrances, whose lifetime is tied to the given owner.
        return entrances.bind(node, source, owner);
    }

    /** 入口动画的当前变换。 */
    public SceneTransform entranceTransform(SceneNode node) {
        return entrances.transform(node);
    }

    /** 入口动画的当前不透明度。 */
    public float entranceOpacity(SceneNode node) {
        return entrances.opacity(node);
    }

    /**
     * Field initializers run before the constructor body, so when these collaborators receive
     * this, domain, owner and the signals are still unassigned.
     */
    private final ScenePresence presence = new ScenePresence(this);
    private final SceneEntrances entrances = new SceneEntrances(this);

    void configureScrollMotion(SceneNode node, ScrollMotionOptions options) {
        scrollMotions.configure(node, options);
    }

    void removeScrollMotion(SceneNode node) {
        scrollMotions.remove(node);
    }

    /** 把已验证的滚动偏移转换为当前时刻的绘制偏移。 */
    public int scrollPresentationOffset(SceneNode node) {
        return scrollMotions.offset(node);
    }

    /**
     * A node without a control is its own scroll viewport; otherwise the control names the
     * viewport node, and that lookup runs inside domain.readOnly.
     */
    private SceneNode scrollMotionViewport(SceneNode node) {
        return node.control() == null ? node :
                domain.readOnly(() -> node.control().scrollMotionViewport(node));
    }

    void endScrollMotionSequence(SceneNode node) {
        // Resolves the owning viewport first so sequences are tracked per viewport, not per child
        // node.
        scrollMotions.endSequence(scrollMotionViewport(node));
    }

    void cancelScrollMotion(SceneNode node) {
        cancelScrollPresentation(scrollMotionViewport(node));
    }

    /** 取消全部滚动动画。 */
    void cancelScrollMotions() {
        // Passing null to cancelScrollPresentation means every viewport.
        cancelScrollPresentation(null);
    }

    /** 取消滚动动画并通知输入观察者；两步都执行，后续失败作为抑制异常保留。 */
    private void cancelScrollPresentation(SceneNode viewport) {
        // Both steps run even if the first fails. Example: if cancelling throws E1 and notifying
        // throws E2, E1 is rethrown with E2 suppressed. The identity check is needed because
        // Throwable.addSuppressed rejects self-suppression, and the getSuppressed scan keeps the
        // same throwable from being attached twice.
        Throwable failure = null;
        try {
            if (viewport == null) scrollMotions.cancelAll();
            else scrollMotions.cancel(viewport, true);
        } catch (RuntimeException | Error e) {
            failure = e;
        }
        try {
            scrollObservers.input(viewport);
        } catch (RuntimeException | Error e) {
            if (failure == null) failure = e;
            else if (e != failure && !Arrays.asList(failure.getSuppressed()).contains(e)) {
                failure.addSuppressed(e);
            }
        }
        // Only RuntimeException and Error are caught above, so these two casts cover every stored
        // failure.
        if (failure instanceof Error) throw (Error) failure;
        if (failure instanceof RuntimeException) throw (RuntimeException) failure;
    }

    /** 把指针输入交给节点所属的滚动视口。 */
    void scrollMotionInput(SceneNode node, ScenePointerEvent event) {
        // Pointer input on a child node is routed to its viewport's scroll motion.
        scrollMotions.input(scrollMotionViewport(node), event);
    }

    void scrollMotionRelease(SceneNode node, ScenePointerEvent event) {
        scrollMotions.release(scrollMotionViewport(node), event);
    }

    /** 判断指针输入是否已抵达滚动视口边界。 */
    boolean scrollMotionBoundary(SceneNode node, ScenePointerEvent event) {
        return scrollMotions.boundary(scrollMotionViewport(node), event);
    }

    /**
     * Declared after the methods that use it; field order only matters for initializers, and this
     * one needs nothing but this.
     */
    private final SceneScrollMotions scrollMotions = new SceneScrollMotions(this);

    void declarePresence(SceneNode node, boolean present, PresenceOptions options) {
        presence.declare(node, present, options);
    }

    void removePresence(SceneNode node) {
        presence.removeVisibility(node);
    }

    AutoCloseable registerPresenceSource(SceneNode parent, Object scope) {
        return presence.registerSource(parent, scope);
    }

    /** 每帧读取呈现透明度。 */
    public float presenceOpacity(SceneNode node) {
        return presence.opacity(node);
    }

    /** 需要捕获旧绘制计划的节点。 */
    public List<SceneNode> presenceCaptureNodes() {
        return presence.captureNodes();
    }

    /** 由绘制管线把捕获的旧计划交给 runtime 保留。 */
    public void capturePresencePaint(Map<SceneNode, PresencePaint> plans,
            SceneGeometryView geometry) {
        presence.captured(plans, geometry);
    }

    /** 返回呈现运动仍需要保留的旧计划。 */
    public PaintPlan retainedPresencePaint(SceneGeometryView geometry) {
        return presence.paint(geometry);
    }

    boolean configureLayoutMotion(SceneNode node, boolean size, MotionSpec spec) {
        // Layout motion can only be configured inside a mutation window, such as binding
        // activation during attach or preparePresentation. When the method returns normally, the
        // result is true.
        checkMutation();
        layoutMotions.configure(node, size, spec);
        return true;
    }

    void removeLayoutMotion(SceneNode node, boolean size) {
        layoutMotions.remove(node, size);
    }

    public boolean hasLayoutMotion() {
        return layoutMotions.declared();
    }

    public boolean prepareLayoutSizes(SceneGeometryView target) {
        // Sizes are prepared against the target geometry and positions against the current one;
        // the host calls the two separately.
        return layoutMotions.prepareSizes(target);
    }

    public boolean prepareLayoutPositions(SceneGeometryView current) {
        return layoutMotions.preparePositions(current);
    }

    public SceneLayoutPresentation layoutPresentation(boolean positions) {
        return layoutMotions.presentation(positions);
    }

    /** 正常排版已提交新几何后，交给布局运动记录。 */
    public void publishLayoutGeometry(SceneGeometryView current) {
        layoutMotions.published(current);
    }

    private final SceneLayoutMotions layoutMotions = new SceneLayoutMotions(this);

    SceneTransitions transitions() {
        return transitions;
    }

    /**
     * Volatile so readers on other threads see the latest value written by the binding effect. The
     * default applies until scrollStep(source) is called.
     */
    private volatile int scrollStep = ScrollConfiguration.KEY.defaultValue();
    /**
     * Child owner of the effect that writes scrollStep; closing it stops the updates.
     */
    private Owner scrollStepBinding;
    private boolean motionPolicyDirty;
    /**
     * interactionRevision publishes interactionClock; each writer first increments the clock and
     * then sets the signal, so observers see strictly increasing values.
     */
    private final Signal<Long> interactionRevision;
    private long interactionClock;

    public int scrollStep() {
        return scrollStep;
    }

    /** 绑定滚轮距离来源；每个值都必须有效。 */
    public void scrollStep(ReadableSignal<Integer> source) {
        // The initial value is validated before the previous binding is closed, so a source that
        // starts invalid leaves the old binding and step in place. Later values are checked inside
        // the effect. Example: a source that changes from 12 to 0 throws from the effect and
        // scrollStep stays 12.
        command();
        Objects.requireNonNull(source, "滚轮距离来源");
        int initial = source.get();
        if (!ScrollConfiguration.validStep(initial)) {
            throw new IllegalArgumentException("滚轮距离必须为正");
        }
        // Closing the old binding first leaves one effect writing scrollStep.
        if (scrollStepBinding != null) scrollStepBinding.close();
        scrollStep = initial;
        scrollStepBinding = owner.child();
        domain.effect(scrollStepBinding, () -> {
            int next = source.get();
            if (!ScrollConfiguration.validStep(next)) {
                throw new IllegalArgumentException("滚轮距离必须为正");
            }
            scrollStep = next;
        });
    }

    public ReadableSignal<Long> interactionRevision() {
        return interactionRevision;
    }

    public ReadableSignal<MotionPolicy> motionPolicy() {
        return motionPolicy;
    }

    /** 绑定运动策略来源；新值在下一次呈现准备时生效。 */
    public void motionPolicy(ReadableSignal<MotionPolicy> source) {
        // Rebinding closes the previous observation. Null policy values are rejected when they are
        // copied. motionPolicyDirty is set at once so the next preparePresentation refreshes the
        // new observation and copies the source value.
        command();
        Objects.requireNonNull(source, "动效限制来源");
        if (motionPolicySource != null) motionPolicySource.close();
        motionPolicySource = domain.observe(owner,
                () -> motionPolicy.set(Objects.requireNonNull(source.get(), "动效限制")),
                () -> motionPolicyDirty = true);
        motionPolicyDirty = true;
    }

    /** 占用节点的一个运动通道；关闭返回的句柄即释放。 */
    AutoCloseable claimMotion(SceneNode node, Object channel, Object driver) {
        // A channel can have one driver at a time: putIfAbsent returns the existing driver and the
        // claim throws. The release uses two-argument remove, so it frees the channel only if it
        // is still held by this driver, and it drops the node entry once no channel remains.
        Map<Object, Object> channels = motionChannels.computeIfAbsent(node, ignored -> new HashMap<>());
        if (channels.putIfAbsent(channel, driver) != null) {
            throw new IllegalArgumentException("重复运动通道: node=" + node.id() + " channel=" + channel);
        }
        return () -> {
            channels.remove(channel, driver);
            if (channels.isEmpty()) motionChannels.remove(node);
        };
    }

    /** 在时间图中启动一个逐帧步进；关闭返回的句柄即停止。 */
    public AutoCloseable animate(LongPredicate step) {
        // The predicate is wrapped once and the same Step instance is given to both start and
        // stop, so stop finds it by that instance.
        domain.checkWrite();
        SceneTransitions.Step active = step::test;
        transitions.start(active);
        return () -> transitions.stop(active);
    }

    /**
     * A node counts as mounted exactly when it has an entry here.
     */
    private final Map<SceneNode, Mount> mounts = new IdentityHashMap<>();
    /**
     * Order matters: activeModal scans roots from last to first, and dispatchEscape uses the first
     * non-modal root.
     */
    private final List<SceneNode> roots = new ArrayList<>();
    /**
     * Insertion order is kept and duplicates collapse, so each node is refreshed at most once per
     * settle batch, in the order it was marked.
     */
    private final Set<SceneNode> dirtyBindings = new LinkedHashSet<>();
    /**
     * Nodes whose control reports a next input time other than Long.MAX_VALUE.
     */
    private final Set<SceneNode> inputFrames = new LinkedHashSet<>();
    private final SceneNavigationReveal navigationReveal = new SceneNavigationReveal(this);
    /**
     * mutation is true only while attach, detach, move, destroy or preparePresentation runs;
     * routing is true while a control or action callback runs. checkMutation needs mutation
     * without routing; command() needs routing off.
     */
    private boolean mutation;
    private boolean routing;
    private boolean disposed;
    /**
     * revision moves on every invalidation, including paint-only and interaction ones;
     * geometryRevision moves only through invalidateArrangement.
     */
    private long revision;
    private long geometryRevision;
    private long measureRevision;
    /**
     * wholeMeasureRevision moves only through invalidate() on the whole tree;
     * nodeMeasureRevisionClock supplies the per-node values stored in Mount.measureRevision.
     */
    private long wholeMeasureRevision;
    private long nodeMeasureRevisionClock;
    private SceneGeometryView inputGeometry;
    /**
     * Cleared by invalidateArrangement and set again by prepareInputGeometry, so it tells whether
     * inputGeometry matches the current arrangement.
     */
    private boolean inputGeometryReady;
    // 输入几何发布时的几何代际；与当前代际不一致时导航不读取它。
    private long inputGeometryRevision = -1L;
    /**
     * Both caches are keyed by geometryRevision; starting at -1 forces the first check to compute,
     * since geometryRevision starts at 0.
     */
    private long layerPresenceRevision = -1L;
    private long layerValidationRevision = -1L;
    private boolean layersDeclared;
    /**
     * Cached result of the tree scan for a modal when no layers are declared; any mount, release
     * or arrangement change clears it.
     */
    private SceneNode logicalModal;
    private boolean logicalModalKnown;
    private final SceneComposition composition = new SceneComposition(this);

    Owner inspectionOwner() {
        return owner;
    }

    SceneSemanticId inspectionId(SceneNode node) {
        // Null passes through, so callers need no null check.
        return node == null ? null : semantics.id(node);
    }

    public void inspectionRecording(ReadableSignal<Boolean> source) {
        command();
        // command() first, so recording cannot be rebound from inside a routed callback.
        inspection.recording(Objects.requireNonNull(source, "检查记录来源"));
    }

    public void inspectionBegin() {
        inspection.begin();
    }

    public void inspectionEnd(boolean success, long generation) {
        inspection.end(success, generation);
    }

    public void inspectionMeasured() {
        inspection.measured();
    }

    public void inspectionArranged() {
        inspection.arranged();
    }

    public void inspectionPaintCollected() {
        inspection.collected();
    }

    public void inspectionReason(SceneNode source, SceneInspectionSnapshot.Category category) {
        inspection.record(source, category);
    }

    public SceneInspectionSnapshot inspect(ScenePresentation presentation, long metrics) {
        domain.checkAccess();
        // The snapshot is built inside readOnly, so reading it does not write reactive state.
        return domain.readOnly(() -> inspection.snapshot(presentation, metrics));
    }

    private final SceneSemanticCoordinator semantics = new SceneSemanticCoordinator(this);
    private final SceneInspection inspection = new SceneInspection(this);

    public SceneRuntime(ReactiveDomain domain) {
        this.domain = domain;
        // Access is checked before any signal is created, so a runtime cannot be built from
        // outside the domain's access context.
        domain.checkAccess();
        this.interactionRevision = domain.signal(0L);
        this.keyboardPressed = domain.signal(null);
        this.motionPolicy = domain.signal(MotionPolicy.NORMAL);
        this.viewportWidth = domain.signal(0);
        this.viewportHeight = domain.signal(0);
        this.metricsGeneration = domain.signal(0L);
        // The routers and helpers are built after the signals and owner, so they receive a runtime
        // whose domain state is already assigned.
        this.owner = domain.owner();
        this.pointerRouter = new ScenePointerRouter(this);
        this.focusRouter = new SceneFocusRouter(this);
        this.scrollDecorations = new SceneScrollDecorations(this);
        this.tooltips = new SceneTooltipCoordinator(this);
    }

    /** 当前已提交的视口宽度。 */
    public ReadableSignal<Integer> viewportWidth() {
        return viewportWidth;
    }

    /** 当前已提交的视口高度。 */
    public ReadableSignal<Integer> viewportHeight() {
        return viewportHeight;
    }

    /** 由嵌入者持有的文字测量代际。 */
    public ReadableSignal<Long> metricsRevision() {
        // Returned as a method reference, so callers get a read-only view and only
        // prepareMetricsRevision can advance it.
        return metricsGeneration::get;
    }

    /** 在布局读取 {@link #metricsRevision()} 之前同步最新代际。 */
    public void prepareMetricsRevision(long revision) {
        command();
        // No-op when the generation is unchanged. Example: current 3, revision 3 does nothing;
        // revision 4 records a RESOURCE reason and sets 4.
        if (metricsGeneration.get().longValue() != revision) {
            inspection.record(null, SceneInspectionSnapshot.Category.RESOURCE);
            metricsGeneration.set(revision);
        }
    }

    /**
     * 在任何自动尺寸布局之前同步宿主视口。
     */
    public void prepareViewport(int width, int height) {
        // Uses checkAlive and checkWrite, not command(), so it does not check the routing flag.
        checkAlive();
        domain.checkWrite();
        if (width < 0 || height < 0) throw new IllegalArgumentException("宿主尺寸不能为负");
        // A VIEWPORT reason is recorded only when a dimension changes, but both signals are set in
        // every call.
        if (viewportWidth.get().intValue() != width || viewportHeight.get().intValue() != height) {
            inspection.record(null, SceneInspectionSnapshot.Category.VIEWPORT);
        }
        viewportWidth.set(width);
        viewportHeight.set(height);
    }

    SceneTooltipCoordinator tooltips() {
        return tooltips;
    }

    /** 使用已发布的几何与当前测量代际准备提示。 */
    public void prepareTooltips(SceneGeometryView geometry, SceneTextMeasurer text, long metrics) {
        tooltips.prepare(geometry, text, metrics);
    }

    /** 把提示浮层的绘制命令追加到目标计划。 */
    public void paintTooltip(SceneNode source, PaintPlanBuilder target) {
        tooltips.paint(source, target);
    }

    public ReactiveDomain domain() {
        return domain;
    }

    public boolean alive() {
        domain.checkAccess();
        // Reports disposal without throwing, unlike the other checked accessors.
        return !disposed;
    }

    /** 返回该 runtime 拥有的指针路由器。 */
    public ScenePointerRouter pointerRouter() {
        domain.checkAccess();
        return pointerRouter;
    }

    /** 返回该 runtime 的焦点路由器。 */
    public SceneFocusRouter focusRouter() {
        domain.checkAccess();
        return focusRouter;
    }

    /**
     * 使交互事实失效，而不改变身份树或几何。
     */
    public void invalidateInteraction() {
        domain.checkAccess();
        // Bumps interaction and overall revision but neither geometry nor measure, so layout
        // caches stay valid while the routers revalidate their targets.
        interactionRevision.set(interactionClock += 1L);
        revision += 1L;
        pointerRouter.revalidate();
        focusRouter.revalidate();
    }

    /**
     * 捕获节点当前挂载的运行时句柄。
     *
     * <p>调用者需要在之后重新校验句柄是否仍然有效。</p>
     */
    public MountHandle captureMount(SceneNode node) {
        // Throws for unmounted nodes; the handle carries the current token so it can later tell
        // whether the node has been remounted.
        checkAlive();
        Mount mount = mounts.get(node);
        if (mount == null) throw new IllegalArgumentException("节点未挂载");
        return new MountHandle(this, node, mount.token);
    }

    boolean isCurrentMount(SceneNode node, Object token) {
        domain.checkAccess();
        Mount mount = mounts.get(node);
        // False after close, after detach, or once the node has been mounted again with a new
        // token.
        return !disposed && mount != null && mount.token == token;
    }

    public List<SceneNode> roots() {
        domain.checkAccess();
        // An unmodifiable view, so it shows later attach and detach calls without letting callers
        // change the list.
        return Collections.unmodifiableList(roots);
    }

    public long revision() {
        domain.checkAccess();
        return revision;
    }

    public long geometryRevision() {
        domain.checkAccess();
        return geometryRevision;
    }

    /** 由声明、可见性和资源事实变化推进的测量代际。 */
    public long measureRevision() {
        domain.checkAccess();
        return measureRevision;
    }

    /**
     * 使整树测量缓存无效。
     */
    public void invalidate() {
        // Whole-tree invalidation moves both measure counters and then invalidates arrangement, so
        // it also bumps revision and geometryRevision.
        domain.checkAccess();
        inspection.record(null, SceneInspectionSnapshot.Category.MEASURE);
        wholeMeasureRevision += 1L;
        measureRevision += 1L;
        invalidateArrangement();
    }

    /**
     * 使一棵子树的测量缓存失效。
     *
     * <p>origin 及其已挂载祖先获得新的局部测量代际；origin 未挂载时退回整树失效。</p>
     */
    public void invalidate(SceneNode origin) {
        // Semantics are invalidated even on the fallback path. Example: leaf L under P under root
        // R, all mounted, clock at 7: L, P and R each get 8, measureRevision grows by one, and
        // siblings of L keep their earlier values. An unmounted or null origin falls back to
        // whole-tree invalidation.
        domain.checkAccess();
        inspection.record(origin, SceneInspectionSnapshot.Category.MEASURE);
        semantics.invalidate(origin);
        if (origin == null || !mounts.containsKey(origin)) {
            invalidate();
            return;
        }
        scrollDecorations.changed(origin);
        long next = nodeMeasureRevisionClock += 1L;
        for (SceneNode node = origin; node != null; node = node.parent()) {
            Mount mount = mounts.get(node);
            // The walk stops at the first ancestor without a mount.
            if (mount == null) break;
            mount.measureRevision = next;
        }
        measureRevision += 1L;
        invalidateArrangement(origin);
    }

    /** 整树测量代际；局部变化不推进它。 */
    public long wholeMeasureRevision() {
        domain.checkAccess();
        return wholeMeasureRevision;
    }

    /** 节点的局部测量代际。 */
    public long nodeMeasureRevision(SceneNode node) {
        domain.checkAccess();
        Mount mount = mounts.get(node);
        if (mount == null) throw new IllegalArgumentException("节点未挂载到此运行时");
        return mount.measureRevision;
    }

    /**
     * 使当前运行时重新排版并发布几何。
     */
    public void invalidateGeometry() {
        invalidateGeometry(null);
    }

    public void invalidateGeometry(SceneNode origin) {
        invalidateArrangement(origin);
    }

    private void invalidateArrangement() {
        invalidateArrangement(null);
    }

    private void invalidateArrangement(SceneNode origin) {
        // Any arrangement change can move the modal or the layers, so the modal cache is cleared
        // and inputGeometry is marked stale. Until prepareInputGeometry runs again,
        // navigationGeometry returns null and, when layers exist, scopeFactsReady is false.
        domain.checkAccess();
        inspection.record(origin, SceneInspectionSnapshot.Category.ARRANGE);
        clearLogicalModal();
        revision += 1L;
        geometryRevision += 1L;
        inputGeometryReady = false;
        pointerRouter.revalidate();
        focusRouter.revalidate();
    }

    public void invalidateRange() {
        // A range change bumps the interaction revision and tells focus before the whole tree is
        // re-measured.
        domain.checkAccess();
        inspection.record(null, SceneInspectionSnapshot.Category.RANGE);
        interactionRevision.set(interactionClock += 1L);
        focusRouter.rangeChanged();
        invalidate();
    }

    /** origin 下的子节点范围变化后调用。 */
    public void invalidateRange(SceneNode origin) {
        // Same as invalidateRange() but narrowed to origin; invalidate(origin) falls back to the
        // whole tree when origin is not mounted.
        domain.checkAccess();
        inspection.record(origin, SceneInspectionSnapshot.Category.RANGE);
        semantics.invalidate(origin);
        interactionRevision.set(interactionClock += 1L);
        focusRouter.rangeChanged();
        invalidate(origin);
    }

    /**
     * 以移除前记录的父节点更新范围。
     *
     * <p>被移除的是根节点时，没有父节点可收窄，因此按整树推进范围与测量代际。</p>
     */
    private void invalidateRemovedRange(SceneNode formerParent) {
        // For a removed root there is no parent to narrow to: the range, measureRevision and
        // arrangement advance, but wholeMeasureRevision does not.
        if (formerParent != null) invalidateRange(formerParent);
        else {
            interactionRevision.set(interactionClock += 1L);
            focusRouter.rangeChanged();
            measureRevision += 1L;
            invalidateArrangement();
        }
    }

    /** 标记一次纯绘制变化。 */
    public void invalidatePaint() {
        invalidatePaint(null);
    }

    public void invalidatePaint(SceneNode origin) {
        // Paint-only changes bump revision alone, leaving measure and geometry counters untouched.
        domain.checkAccess();
        inspection.record(origin, SceneInspectionSnapshot.Category.PAINT);
        revision += 1L;
    }

    /**
     * 标记某个节点的运行时绑定待更新。
     *
     * @param node 拥有可变声明的已挂载节点
     */
    public void invalidateBinding(SceneNode node) {
        // Only queues the node; its activations are refreshed in the next preparePresentation
        // settle loop.
        domain.checkAccess();
        inspection.record(node, SceneInspectionSnapshot.Category.BINDING);
        dirtyBindings.add(node);
    }

    public void checkMutation() {
        // Declarations may change only inside a mutation window and never from a routed input
        // callback.
        domain.checkWrite();
        checkAlive();
        if (routing || !mutation) {
            throw new IllegalStateException("挂载后声明仅由呈现运行时更新");
        }
    }

    private void checkAlive() {
        domain.checkAccess();
        if (disposed) throw new IllegalStateException("场景运行时已释放");
    }

    private void command() {
        // Guard for public commands: write access, a live runtime, and no routed callback in
        // progress.
        domain.checkWrite();
        checkAlive();
        if (routing) {
            throw new IllegalStateException("输入操作仅发布状态或意图");
        }
    }

    public MountHandle attach(SceneNode parent, SceneNode root) {
        return attach(parent, root, null);
    }

    public MountHandle attachOwned(SceneNode root, Object logicalScope) {
        return attach(null, root, Objects.requireNonNull(logicalScope, "logicalScope"));
    }

    private MountHandle attach(SceneNode parent, SceneNode root, Object logicalScope) {
        // Precondition order: the parent must be mounted and the root must be free, then the whole
        // subtree is validated before any parent pointer is written. mutation is opened so
        // bindings activated during mounting may call checkMutation.
        command();
        Objects.requireNonNull(root, "root");
        if (parent != null && !mounts.containsKey(parent)) {
            throw new IllegalArgumentException("父节点未挂载");
        }
        if (root.parent() != null || root.runtime() != null || root.destroyed()) {
            throw new IllegalArgumentException("节点不可重复挂载");
        }
        // 整棵子树在写入任何父指针前完成验证。
        validateSubtree(root);
        mutation = true;
        try {
            // A child mount's logical owner is its parent; attachOwned passes a scope instead; a
            // plain root gets neither.
            root.frameworkParent(this, parent);
            if (parent != null) root.frameworkOwnership(this, parent);
            else if (logicalScope != null) root.frameworkOwnership(this, logicalScope);
            if (parent == null) roots.add(root);
            // A child's Owner hangs under the parent's mount owner, so disposing the parent's
            // owner also disposes the descendants' mounts.
            mountSubtree(root, parent == null ? owner : mounts.get(parent).owner);
            // A new root invalidates itself; a new child invalidates its parent's range.
            invalidateRange(parent == null ? root : parent);
            return new MountHandle(this, root, mounts.get(root).token);
        } catch (RuntimeException | Error failure) {
            // partial is null when the failure came before the root's Mount was created. If it
            // exists, dispose and release roll back everything mounted so far, and cleanup
            // failures are attached to the original one.
            Mount partial = mounts.get(root);
            if (partial != null) {
                try {
                    partial.owner.dispose();
                } catch (RuntimeException | Error cleanup) {
                    // Identity check because addSuppressed rejects self-suppression.
                    if (cleanup != failure) failure.addSuppressed(cleanup);
                }
                releaseSubtree(root);
            }
            roots.remove(root);
            root.frameworkParent(this, null);
            try {
                invalidateRemovedRange(parent);
            } catch (RuntimeException | Error cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        } finally {
            // The window closes on both success and failure.
            mutation = false;
        }
    }

    private void validateSubtree(SceneNode node) {
        // Recursive check: any destroyed, retired or already-mounted node anywhere in the subtree
        // rejects the whole attach.
        if (node.destroyed() || node.retired() || node.runtime() != null) {
            throw new IllegalArgumentException("子树已挂载或销毁");
        }
        for (SceneNode child : node.children()) validateSubtree(child);
    }

    private void mountSubtree(SceneNode node, Owner parentOwner) {
        // The Mount is stored before the bindings activate, so bindings see the node as mounted.
        // Nodes are mounted in preorder: the parent first, then each child under the parent's
        // owner.
        Mount mount = new Mount(parentOwner.child(), nodeMeasureRevisionClock += 1L);
        mounts.put(node, mount);
        clearLogicalModal();
        node.frameworkRuntime(this, true);
        semantics.mount(node);
        for (NodeBinding binding : node.bindings()) {
            BindingActivation active = binding.activate(this, node, mount.owner);
            // Move bindings go to transfers. Example: a node with two move declarations throws on
            // the second one, and the enclosing attach or reconcile rolls back.
            if (binding instanceof MoveBinding) {
                if (!mount.transfers.isEmpty()) {
                    throw new IllegalArgumentException("节点具有多个移动声明: " + node.id());
                }
                mount.transfers.add(active);
            } else mount.bindings.add(active);
            // Each activation is owned by the mount owner, so disposing that owner closes it.
            mount.owner.own(active);
        }
        if (node.control() != null) {
            // Three observers map the control's dependency lists to measure, geometry and paint
            // invalidation; each also marks the node's bindings dirty.
            observeControl(node, mount, () -> node.control().measureDependencies(node),
                    () -> invalidate(node));
            observeControl(node, mount, () -> node.control().arrangementDependencies(node),
                    () -> invalidateGeometry(node));
            observeControl(node, mount, () -> node.control().paintDependencies(node),
                    () -> invalidatePaint(node));
            // 控件请求输入帧时登记到 inputFrames，不再请求时移除。
            Observation input = domain.observe(mount.owner,
                    () -> {
                        // Long.MAX_VALUE means the control requests no input frame.
                        if (node.control().nextInputNanos(node) == Long.MAX_VALUE) {
                            inputFrames.remove(node);
                        } else {
                            inputFrames.add(node);
                        }
                    },
                    () -> invalidateBinding(node));
            // The wrapper lets settle refresh the observation, and on close it also drops the node
            // from inputFrames.
            mount.bindings.add(new BindingActivation() {
                @Override
                public void refresh() {
                    input.refresh();
                }

                @Override
                public void close() {
                    inputFrames.remove(node);
                    input.close();
                }
            });
        }
        // Listed in bindings so settle refreshes it, and owned so disposal closes it.
        BindingActivation semanticObservation = semantics.observe(node, mount.owner);
        mount.bindings.add(semanticObservation);
        mount.owner.own(semanticObservation);
        // Marking the node dirty makes the next settle loop refresh every activation just created.
        dirtyBindings.add(node);
        // Decorations are told about each mounted node so scrollbars can be added for new
        // scrollable nodes.
        scrollDecorations.changed(node);
        for (SceneNode child : node.children()) mountSubtree(child, mount.owner);
    }

    public BindingActivation bindSemantics(SceneNode node, ReadableSignal<SceneSemantics> source) {
        domain.checkWrite();
        // The last argument marks default semantics; bindDefaultSemantics passes true.
        return semantics.bind(node, source, false);
    }

    /** 为节点安装默认语义。 */
    public BindingActivation bindDefaultSemantics(SceneNode node, ReadableSignal<SceneSemantics> source) {
        domain.checkWrite();
        return semantics.bind(node, source, true);
    }

    /** 返回语义目标的已准备焦点候选。 */
    public SceneNode semanticFocusTarget(SceneNode node) {
        domain.checkAccess();
        return semantics.preparedFocusTarget(node);
    }

    /** 按给定几何发布语义快照。 */
    public SceneSemanticSnapshot semanticSnapshot(SceneGeometryView geometry) {
        domain.checkWrite();
        return semantics.publish(geometry);
    }

    /** 清空已发布的语义快照。 */
    public SceneSemanticSnapshot clearSemantics() {
        domain.checkWrite();
        return semantics.clear();
    }

    /** 把外部语义请求分配给 runtime 中的目标。 */
    public boolean dispatchSemantic(SceneSemanticRequest request, SceneGeometryView geometry) {
        command();
        // command() first, so semantic requests are refused during routed callbacks.
        return semantics.dispatch(request, geometry);
    }

    /** 语义激活与指针、键盘共享同一组合独占规则。 */
    boolean semanticCompositionActive(SceneNode target) {
        return composition.activeFor(target);
    }

    /** 执行语义动作；激活与选择只在指针空闲时生效。 */
    boolean invokeSemanticAction(SceneNode node, SceneSemanticRequest request) {
        // Activation and selection are refused while a pointer gesture is in progress.
        if ((request.action == SceneSemantics.Action.ACTIVATE
                || request.action == SceneSemantics.Action.SELECT)
                && !pointerRouter.idle()) return false;
        // The control gets the first chance with routing set; the previous routing value is
        // restored, not cleared.
        boolean previous = routing;
        routing = true;
        try {
            if (node.control() != null && node.control().semanticAction(node, request)) return true;
        } finally {
            routing = previous;
        }
        // Only activation and selection fall back to the click action, and pointer idleness is
        // checked again after the control callback has run.
        if (request.action != SceneSemantics.Action.ACTIVATE
                && request.action != SceneSemantics.Action.SELECT) return false;
        if (node.clickAction() == null || !pointerRouter.idle()) return false;
        dispatchClick(node);
        return true;
    }

    /** 声明自动滚动条的视觉主题。 */
    public void scrollbarTheme(ReadableSignal<SceneTheme> theme) {
        domain.checkWrite();
        scrollDecorations.theme(Objects.requireNonNull(theme, "theme"));
    }

    /** host 的滚动条附属节点。 */
    public List<SceneNode> scrollDecorations(SceneNode host) {
        domain.checkAccess();
        return Collections.unmodifiableList(scrollDecorations.nodes(host));
    }

    /** 用户是否已经占用自动滚动条的指定轴。 */
    public boolean hasExplicitScrollbar(SceneNode host, SceneNode.Axis axis) {
        domain.checkAccess();
        return scrollDecorations.claimed(host, axis);
    }

    /** 为视口登记一个显式滚动条。 */
    public AutoCloseable claimScrollbar(SceneScrollViewport viewport) {
        domain.checkWrite();
        return scrollDecorations.claim(viewport);
    }

    /** 附属节点变化会改变布局与命中树，必须重新排版。 */
    void invalidateScrollDecorations() {
        // Decorations change the layout and hit tree, so arrangement is invalidated rather than
        // paint.
        invalidateArrangement();
    }

    void mountScrollDecoration(SceneNode host, SceneNode bar) {
        // The bar is mounted under the host's mount owner, so disposing the host's owner disposes
        // the bar too; the host must be mounted.
        bar.frameworkDecorationParent(this, host);
        mountSubtree(bar, mounts.get(host).owner);
    }

    void releaseScrollDecoration(SceneNode bar) {
        // The finally block releases, detaches and destroys the bar even when disposing its owner
        // throws.
        Mount mount = mounts.get(bar);
        try {
            if (mount != null) mount.owner.dispose();
        } finally {
            releaseSubtree(bar);
            bar.frameworkDecorationParent(this, null);
            bar.destroy();
        }
    }

    /**
     * 观察 host 子树中的指针悬停。
     *
     * <p>关闭返回的句柄即移除该观察。</p>
     */
    public AutoCloseable observeScrollHover(SceneNode host, Consumer<Boolean> changed) {
        // The hover binding activates under the host's mount owner and is marked dirty so the next
        // settle refreshes it; the host must be mounted. Closing the handle removes it from the
        // list and closes it.
        Mount mount = mounts.get(host);
        BindingActivation active = NodeBinding.hoverWithin(0L, (node, inside) -> changed.accept(inside)).activate(this, host, mount.owner);
        mount.bindings.add(active);
        dirtyBindings.add(host);
        return () -> {
            mount.bindings.remove(active);
            active.close();
        };
    }

    private void observeControl(SceneNode node, Mount mount, Supplier<List<ReadableSignal<?>>> sources,
                                Runnable changed) {
        // The compute step reads every signal the supplier returns, registering them as
        // dependencies; the supplier is asked again on each refresh, so the dependency list may
        // change between frames.
        Observation dependencies = domain.observe(mount.owner,
                () -> {
                    for (ReadableSignal<?> source : sources.get()) source.get();
                },
                () -> {
                    invalidateBinding(node);
                    changed.run();
                });
        mount.bindings.add(new BindingActivation() {
            @Override
            public void refresh() {
                dependencies.refresh();
            }

            @Override
            public void close() {
                dependencies.close();
            }
        });
    }

    /** 返回动画时钟的当前读数。 */
    public long inputNanos() {
        domain.checkAccess();
        // Reads the transition clock, not the inputNanos field that advanceInputFrame keeps.
        return transitions.now();
    }

    /** 一次输入帧推进所涉及的控件。 */
    public static final class InputFrame {
        private final List<MountHandle> participants = new ArrayList<>();
        private boolean cancelled;
    }

    /**
     * 把输入帧时间交给到期的控件。
     *
     * <p>时间未前进时不重复推进。</p>
     */
    public void advanceInputFrame(SceneGeometryView geometry, long now, InputFrame frame) {
        command();
        // Time is compared by difference, which also works for nanoTime-style values that wrap.
        // Example: last 1000, now 1000 gives 0 and returns. The sample is stored even when no
        // control is waiting.
        if (inputSampled && now - inputNanos <= 0L) return;
        inputSampled = true;
        inputNanos = now;
        if (inputFrames.isEmpty()) return;
        // Iterates a copy because control callbacks can add or remove entries; removed or
        // unmounted nodes are skipped by the contains checks.
        for (SceneNode node : new ArrayList<>(inputFrames)) {
            if (!inputFrames.contains(node) || !mounts.containsKey(node) || node.control() == null) continue;
            long next = domain.readOnly(() -> node.control().nextInputNanos(node));
            // Due when next <= now. Example: next 900, now 1000 runs; next 1100 waits.
            if (next == Long.MAX_VALUE || next - now > 0L) continue;
            // The handle is recorded before the callback runs, so a control that throws is still
            // reached by cancelInputFrame.
            frame.participants.add(captureMount(node));
            boolean previous = routing;
            routing = true;
            try {
                node.control().inputFrame(node, geometry.asControl(node), now);
            } finally {
                routing = previous;
            }
        }
    }

    /** 重新排版后，把新几何交给本帧仍有效的控件。 */
    public void refreshInputFrameGeometry(SceneGeometryView geometry, InputFrame frame) {
        command();
        // A cancelled frame gets no geometry updates.
        if (frame.cancelled) return;
        for (MountHandle target : frame.participants) {
            if (!target.active() || target.node().control() == null) continue;
            boolean previous = routing;
            routing = true;
            try {
                target.node().control().inputGeometryChanged(target.node(), geometry.asControl(target.node()));
            } finally {
                routing = previous;
            }
        }
    }

    /** 取消输入帧并通知所有仍有效的控件。 */
    public void cancelInputFrame(InputFrame frame) {
        domain.checkWrite();
        // Scope exit is cancelled even for a frame that was already cancelled; the remaining work
        // runs once per frame.
        focusRouter.cancelScopeExit();
        if (frame.cancelled) return;
        frame.cancelled = true;
        // 一个控件失败不阻止通知其余控件；首个异常为主异常，其余作为抑制项保留。
        Throwable failure = null;
        for (MountHandle target : frame.participants) {
            if (!target.active() || target.node().control() == null) continue;
            boolean previous = routing;
            routing = true;
            try {
                target.node().control().inputFrameCancelled(target.node());
            } catch (RuntimeException | Error next) {
                if (failure == null) failure = next;
                else if (next != failure && !Arrays.asList(failure.getSuppressed()).contains(next)) {
                    failure.addSuppressed(next);
                }
            } finally {
                routing = previous;
            }
        }
        // Cleared after notifying, so a later cancel or refresh reaches no control.
        frame.participants.clear();
        if (failure instanceof Error) throw (Error) failure;
        if (failure instanceof RuntimeException) throw (RuntimeException) failure;
    }

    /**
     * 以当前时间推进运动策略、转场与声明绑定。
     */
    public void preparePresentation() {
        // Uses System.nanoTime as the monotonic frame time.
        preparePresentation(System.nanoTime());
    }

    /** 使用宿主提供的单调时间推进当前运行时的转场。 */
    public void preparePresentation(long frameNanos) {
        command();
        mutation = true;
        try {
            // The deferred motion policy is copied first, then transitions and presence catch up
            // with the new time and policy.
            if (motionPolicyDirty) {
                motionPolicyDirty = false;
                motionPolicySource.refresh();
            }
            transitions.advance(frameNanos);
            presence.syncPolicy();
            // Layer validation, focus scopes and visibility settling may mark more bindings dirty,
            // so the loop repeats until the set stays empty; do-while makes these checks run once
            // even when nothing was dirty.
            do {
                settleBindingDeclarations();
                validateCurrentLayerPolicies();
                if (scopeFactsReady()) focusRouter.prepareScopes();
                transitions.settleVisibility(interactionRevision.get());
                entrances.settleVisibility();
            } while (!dirtyBindings.isEmpty());
        } finally {
            mutation = false;
        }
    }

    /**
     * 逐批刷新待处理的移动声明与节点绑定，直到没有待处理声明。
     *
     * <p>每一批先提交移动声明，再刷新节点绑定，使移动引起的目标变化留在脏集合中，
     * 由下一批继续处理。</p>
     */
    private void settleBindingDeclarations() {
        // Also loops while scroll decorations are pending. The batch is copied and cleared before
        // refreshing, so nodes marked during a refresh form the next batch. Example: refreshing A
        // marks B, so the next pass handles [B].
        while (!dirtyBindings.isEmpty() || scrollDecorations.pending()) {
            List<SceneNode> batch = new ArrayList<>(dirtyBindings);
            dirtyBindings.clear();
            refreshTransferDeclarations(batch);
            refreshNodeDeclarations(batch);
            scrollDecorations.settle();
        }
    }

    /** 先刷新同一批的移动声明。 */
    private void refreshTransferDeclarations(List<SceneNode> batch) {
        for (SceneNode node : batch) {
            Mount mount = mounts.get(node);
            // Nodes unmounted since they were queued have no Mount and are skipped.
            if (mount == null) continue;
            for (BindingActivation active : mount.transfers) active.refresh();
        }
    }

    private void refreshNodeDeclarations(List<SceneNode> batch) {
        for (SceneNode node : batch) {
            Mount mount = mounts.get(node);
            if (mount == null) continue;
            for (BindingActivation active : mount.bindings) active.refresh();
        }
    }

    private void validateCurrentLayerPolicies() {
        // 同一几何代际内只校验一次图层策略。
        if (layerValidationRevision == geometryRevision) return;
        if (hasLayers()) for (SceneNode root : roots) validateLayerPolicies(root, null);
        layerValidationRevision = geometryRevision;
    }

    private Mount requireMount(SceneNode node, Object token) {
        command();
        Mount mount = mounts.get(node);
        // A token mismatch means the handle belongs to an earlier mount of this node.
        if (mount == null || mount.token != token) {
            throw new IllegalStateException("挂载句柄已结束");
        }
        return mount;
    }

    void detach(SceneNode node, Object token) {
        Mount mount = requireMount(node, token);
        // The former parent is read before frameworkParent clears it, because
        // invalidateRemovedRange needs it.
        SceneNode formerParent = node.parent();
        mutation = true;
        try {
            try {
                // The inner finally releases and unlinks the subtree even when disposing its owner
                // throws.
                mount.owner.dispose();
            } finally {
                releaseSubtree(node);
                roots.remove(node);
                node.frameworkParent(this, null);
                invalidateRemovedRange(formerParent);
            }
        } finally {
            mutation = false;
        }
    }

    private void releaseSubtree(SceneNode node) {
        // Decorations go first, then children depth-first, then the node's own state; removing the
        // mount entry is what makes the node unmounted, and the runtime link is cleared last.
        for (SceneNode bar : scrollDecorations.remove(node)) releaseScrollDecoration(bar);
        for (SceneNode child : node.children()) releaseSubtree(child);
        scrollMotions.remove(node);
        presence.release(node);
        layoutMotions.release(node);
        semantics.unmount(node);
        mounts.remove(node);
        clearLogicalModal();
        scrolling.remove(node);
        inputFrames.remove(node);
        dirtyBindings.remove(node);
        node.frameworkRuntime(this, false);
    }

    void move(SceneNode node, Object token, SceneNode next) {
        Mount mount = requireMount(node, token);
        // Moving to the current parent is a no-op.
        if (node.parent() == next) return;
        if (next != null && !mounts.containsKey(next)) {
            throw new IllegalArgumentException("目标父节点未挂载");
        }
        // Walks up from the target. Example: moving A under its descendant C visits C, B, then A
        // and throws.
        for (SceneNode cursor = next; cursor != null; cursor = cursor.parent()) {
            if (cursor == node) throw new IllegalArgumentException("节点不能包含自身");
        }
        mutation = true;
        try {
            transferMounted(node, mount, next);
        } finally {
            mutation = false;
        }
    }

    void destroy(SceneNode node, Object token) {
        // The handle is checked up front so a stale one throws before anything changes. If detach
        // fails, the subtree is still destroyed and both failures are merged.
        requireMount(node, token);
        // 分离失败也继续销毁；两阶段的异常合并后抛出。
        Throwable failure = null;
        try {
            detach(node, token);
        } catch (RuntimeException | Error error) {
            failure = error;
        }
        mutation = true;
        try {
            destroySubtree(node);
        } catch (RuntimeException | Error error) {
            failure = collectFailure(failure, error);
        } finally {
            mutation = false;
        }
        throwFailure(failure);
    }

    private void destroySubtree(SceneNode node) {
        node.frameworkDestroy(this);
    }

    /**
     * 在声明更新中把已挂载节点移到新父节点下。
     *
     * @throws IllegalArgumentException 形成环、节点或目标未挂载时
     */
    public void relocate(SceneNode node, SceneNode next) {
        // Unlike move, this runs inside an existing declaration update instead of opening its own
        // window, and it takes no handle.
        checkMutation();
        Mount mount = mounts.get(node);
        if (mount == null || next != null && !mounts.containsKey(next)) {
            throw new IllegalArgumentException("移动节点或目标父未挂载: " + node.id());
        }
        if (node.parent() == next) return;
        for (SceneNode cursor = next; cursor != null; cursor = cursor.parent()) {
            if (cursor == node) throw new IllegalArgumentException("移动形成环: " + node.id());
        }
        transferMounted(node, mount, next);
    }

    private void transferMounted(SceneNode node, Mount mount, SceneNode next) {
        SceneNode formerParent = node.parent();
        // The mount owner follows the node so disposing the new parent disposes it; a node moved
        // to root hangs under the runtime owner.
        mount.owner.moveTo(next == null ? owner : mounts.get(next).owner);
        roots.remove(node);
        node.frameworkParent(this, next);
        node.frameworkTransfer(this, next);
        if (next == null) roots.add(node);
        // The old parent's range is invalidated, or the new parent's if the node was a root.
        // Example: root R moved under P gives invalidateRange(P); a node moved from Q to P also
        // re-measures P.
        invalidateRange(formerParent == null ? next : formerParent);
        if (formerParent != null && next != null) invalidate(next);
    }

    public void reconcile(SceneNode parent, List<SceneNode> declared) {
        reconcile(parent, declared, null);
    }

    public void reconcile(SceneNode parent, List<SceneNode> declared, Object scope) {
        // Passing a scope makes the children owned by default.
        reconcile(parent, declared, scope, scope != null);
    }

    public void reconcile(SceneNode parent, List<SceneNode> declared,
                          Object scope, boolean owned) {
        reconcile(parent, declared, scope, owned, null, null);
    }

    void reconcile(SceneNode parent, List<SceneNode> declared, Object scope,
            boolean owned, PresenceOptions exits, Map<SceneNode, ?> keys) {
        checkMutation();
        if (!mounts.containsKey(parent)) throw new IllegalArgumentException("父节点未挂载");
        // Works on a copy, so later changes to the caller's list have no effect.
        List<SceneNode> next = new ArrayList<>(declared);
        Set<SceneNode> members = validateDeclaredChildren(parent, next, scope);

        // Exit options are set for the scope before any child leaves, so removals in this call
        // already use them.
        presence.configureSource(scope, exits);
        // If the order is unchanged, ownership is only re-applied; nothing is removed, mounted or
        // invalidated.
        if (parent.children().equals(next)) {
            adoptDeclaredOwnership(next, scope, owned);
            return;
        }
        // Steps: remove children this declaration owns but no longer lists, mount new ones, then
        // publish the merged order.
        settleExitedChildren(parent, members, scope, owned, exits, keys);
        attachDeclaredChildren(parent, next, scope, owned);
        publishChildrenOrder(parent, next, members);
    }

    private Set<SceneNode> validateDeclaredChildren(
            SceneNode parent, List<SceneNode> next, Object scope) {
        // Identity set, so two equal but distinct nodes are both allowed while the same instance
        // twice is rejected.
        Set<SceneNode> members = Collections.newSetFromMap(new IdentityHashMap<>());
        for (SceneNode node : next) {
            if (!members.add(node))
                throw new IllegalArgumentException("声明子序列重复节点");
            validateDeclaredPlacement(parent, node);
        }
        for (SceneNode node : next) {
            // An existing child may be listed only if this declaration owns it; a child owned by
            // another scope throws.
            if (node.parent() == parent &&
                    !belongsToDeclaration(node, parent, scope)) {
                throw new IllegalArgumentException("声明拥有权冲突: "
                        + parent.id() + " -> " + node.id());
            }
        }
        return members;
    }

    private void validateDeclaredPlacement(SceneNode parent, SceneNode node) {
        // Nodes already under this parent are accepted; new ones must be free and fully unmounted.
        if (node.parent() == parent) return;
        if (node.parent() != null || node.runtime() != null) {
            throw new IllegalArgumentException("新增节点已有归属");
        }
        validateSubtree(node);
        if (node == parent) throw new IllegalArgumentException("节点不能包含自身");
    }

    private boolean belongsToDeclaration(
            SceneNode node, SceneNode parent, Object scope) {
        // Example: with scope S, a child whose logical owner is S belongs here; a parent-owned
        // child belongs here only if it was not transferred. A null scope also matches children
        // whose logical owner is null.
        return node.logicalOwner() == scope
                || node.logicalOwner() == parent && !node.transferred();
    }

    private void adoptDeclaredOwnership(
            List<SceneNode> next, Object scope, boolean owned) {
        for (SceneNode node : next)
            node.frameworkOwnership(this, scope, owned);
    }

    private void settleExitedChildren(SceneNode parent,
            Set<SceneNode> members, Object scope, boolean owned,
            PresenceOptions exits, Map<SceneNode, ?> keys) {
        Throwable failure = null;
        // Iterates a copy because removal changes the parent's children; children owned by other
        // scopes stay. Every removal is tried, and the first failure is thrown with the rest
        // suppressed.
        for (SceneNode child : new ArrayList<>(parent.children())) {
            if (!members.contains(child) &&
                    belongsToDeclaration(child, parent, scope)) {
                try {
                    removeDeclared(child, owned, exits, scope,
                            keys == null ? child : keys.get(child));
                } catch (RuntimeException | Error error) {
                    failure = collectFailure(failure, error);
                }
            }
        }
        throwFailure(failure);
    }

    private void attachDeclaredChildren(
            SceneNode parent, List<SceneNode> next, Object scope, boolean owned) {
        for (SceneNode node : next) {
            // Fresh means not yet attached to any runtime. Its parent is set before mounting,
            // while ownership is re-applied to every listed node, including ones already mounted.
            boolean fresh = node.runtime() == null;
            if (fresh) node.frameworkParent(this, parent);
            node.frameworkOwnership(this, scope, owned);
            if (fresh) mountDeclaredChild(parent, node, owned);
        }
    }

    private void mountDeclaredChild(
            SceneNode parent, SceneNode node, boolean owned) {
        try {
            // If mounting fails, the child is removed with the same ownership rule before the
            // failure is rethrown.
            mountSubtree(node, mounts.get(parent).owner);
        } catch (RuntimeException | Error error) {
            try {
                removeDeclared(node, owned);
            } catch (RuntimeException | Error cleanup) {
                if (cleanup != error) error.addSuppressed(cleanup);
            }
            throw error;
        }
    }

    private void publishChildrenOrder(
            SceneNode parent, List<SceneNode> next, Set<SceneNode> members) {
        List<SceneNode> ordered = new ArrayList<>();
        // Children outside the declaration keep their relative order ahead of the declared ones.
        // Example: children [X from another scope, A, B], declared [B, C], A removed: the
        // published order is [X, B, C].
        for (SceneNode child : parent.children()) {
            if (!members.contains(child)) ordered.add(child);
        }
        ordered.addAll(next);
        parent.frameworkChildrenOrder(this, ordered);
        invalidateRange(parent);
    }
    private void removeDeclared(
            SceneNode node, boolean owned) {
        removeDeclared(node, owned, null, null, null);
    }

    private void removeDeclared(SceneNode node, boolean owned,
            PresenceOptions exits, Object scope, Object key) {
        // A node is kept for its exit motion only when owned and presence agrees to retain it
        // under this scope and key.
        boolean retained = owned && presence.retain(node, scope, key, exits);
        SceneNode formerParent = node.parent();
        Throwable failure = null;
        Mount mount = mounts.get(node);
        try {
            if (mount != null) mount.owner.dispose();
        } catch (RuntimeException | Error error) {
            failure = error;
        }
        // Release runs even if disposing the owner failed, so the node is always unlinked from the
        // runtime.
        releaseSubtree(node);
        node.frameworkParent(this, null);
        if (retained) {
            // 为退场保留的节点只退役，不立即销毁。
            node.frameworkRetire(this);
        } else if (owned) {
            try {
                destroySubtree(node);
            } catch (RuntimeException | Error error) {
                failure = collectFailure(failure, error);
            }
        } else {
            node.frameworkOwnership(this, null);
        }
        try {
            invalidateRemovedRange(formerParent);
        } catch (RuntimeException | Error error) {
            failure = collectFailure(failure, error);
        }
        throwFailure(failure);
    }

    static Throwable collectFailure(Throwable failure, Throwable error) {
        // The first failure stays primary; identity is checked because addSuppressed rejects
        // self-suppression.
        if (failure == null) return error;
        if (failure != error) failure.addSuppressed(error);
        return failure;
    }

    static void throwFailure(Throwable failure) {
        // A null failure passes through without throwing.
        if (failure instanceof RuntimeException) throw (RuntimeException) failure;
        if (failure instanceof Error) throw (Error) failure;
    }

    private SceneLayer.Policy layerPolicy(SceneNode node) {
        // Nodes without a control declare no layer.
        return node.control() == null ? null : node.control().layerPolicy(node);
    }

    private void validateLayerPolicies(SceneNode node, SceneNode passive) {
        SceneLayer.Policy policy = layerPolicy(node);
        // PASSIVE 作用于整棵子树，其下不得嵌套 modal。
        if (policy != null && policy.participation == SceneLayer.Participation.PASSIVE) passive = node;
        if (passive != null && node.modal()) {
            throw new IllegalArgumentException("PASSIVE 所属层不能嵌套 modal: layer=" + passive.id()
                    + " node=" + node.id());
        }
        for (SceneNode child : node.children()) validateLayerPolicies(child, passive);
    }

    private boolean hasLayers(SceneNode node) {
        if (layerPolicy(node) != null) return true;
        for (SceneNode child : node.children()) if (hasLayers(child)) return true;
        return false;
    }

    private boolean hasLayers() {
        // Recomputed only when geometryRevision has moved since the last scan.
        if (layerPresenceRevision != geometryRevision) {
            layersDeclared = false;
            for (SceneNode root : roots) {
                if (hasLayers(root)) {
                    layersDeclared = true;
                    break;
                }
            }
            layerPresenceRevision = geometryRevision;
        }
        return layersDeclared;
    }

    /** 已经为当前几何代际准备好的输入几何。 */
    SceneGeometryView navigationGeometry() {
        // Null unless the published geometry is ready and was published at the current geometry
        // revision.
        return inputGeometryReady && inputGeometryRevision == geometryRevision ? inputGeometry : null;
    }

    /**
     * 判断焦点范围所需的事实是否已准备好。
     *
     * <p>没有图层的树总是就绪；声明了图层后需要当前输入几何。</p>
     */
    boolean scopeFactsReady() {
        return !hasLayers() || inputGeometryReady;
    }

    /**
     * 发布渲染后的输入几何，供命令复用同一布局结果。
     */
    public void prepareInputGeometry(SceneGeometryView geometry) {
        command();
        // A new instance or a stale flag counts as a change; republishing the same ready instance
        // keeps focus ranges but still prepares scopes.
        boolean changed = inputGeometry != geometry || !inputGeometryReady;
        inputGeometry = Objects.requireNonNull(geometry, "geometry");
        inputGeometryReady = true;
        inputGeometryRevision = geometryRevision;
        // 新的几何需要重新确定焦点范围。
        if (changed) focusRouter.rangeChanged();
        focusRouter.prepareScopes();
        // 滚动观察和指针命中读取同一份输入几何。
        scrollObservers.publish(geometry, revision);
        pointerRouter.prepare(geometry);
    }

    /**
     * 节点是否可交互：本地可交互、所属图层在输入几何中可见，且位于当前 modal 之内。
     * 焦点、动作和语义分配复用同一定义。
     */
    public boolean interactive(SceneNode node) {
        checkAlive();
        // Checks run in order: local interactivity, layer presence, then modal containment.
        if (!locallyInteractive(node)) return false;
        SceneNode cursor = node;
        while (cursor != null) {
            // Only the nearest ancestor with a layer policy is checked; the loop breaks after it.
            if (layerPolicy(cursor) == null) {
                cursor = cursor.parent();
                continue;
            }
            // 位于图层内的节点需要输入几何；几何已就绪时节点必须出现在其中。
            if (inputGeometry == null || inputGeometryReady && inputGeometry.get(node) == null) return false;
            break;
        }
        SceneNode modal = activeModal();
        if (modal != null) {
            // With an active modal, only the modal and its descendants are interactive.
            for (SceneNode cursor1 = node; cursor1 != null; cursor1 = cursor1.parent()) {
                if (cursor1 == modal) return true;
            }
            return false;
        }
        return true;
    }

    /** 只按挂载、启用、可见和图层策略判断的交互性，不考虑 modal。 */
    boolean locallyInteractive(SceneNode node) {
        domain.checkAccess();
        if (!mounts.containsKey(node)) return false;
        for (SceneNode cursor = node; cursor != null; cursor = cursor.parent()) {
            // Every ancestor must be enabled, visible and alive; a PASSIVE layer, or a layer whose
            // source is missing from ready geometry, blocks its whole subtree.
            if (!cursor.enabled() || !cursor.visible() || cursor.destroyed()) return false;
            SceneLayer.Policy policy = layerPolicy(cursor);
            if (policy != null && (policy.participation == SceneLayer.Participation.PASSIVE
                    || inputGeometryReady && !inputGeometry.layerSourceAvailable(cursor))) return false;
        }
        return true;
    }

    /** 节点已挂载且其祖先链全部可见。 */
    boolean visibleInTree(SceneNode node) {
        domain.checkAccess();
        if (!mounts.containsKey(node)) return false;
        // Only visibility is checked, not enabled state or layers.
        for (SceneNode cursor = node; cursor != null; cursor = cursor.parent()) if (!cursor.visible()) return false;
        return true;
    }

    private void clearLogicalModal() {
        // Cleared together so the next activeModal call scans again.
        logicalModal = null;
        logicalModalKnown = false;
    }

    /** 有图层时读取输入几何中的 modal，否则按树缓存查找最上层的 modal。 */
    SceneNode activeModal() {
        // With layers, the modal comes from published input geometry, or null before any
        // publication. Without layers, roots are scanned from last to first and the result is
        // cached.
        if (hasLayers()) return inputGeometry == null ? null : inputGeometry.activeModal();
        if (!logicalModalKnown) {
            for (int i = roots.size() - 1; i >= 0; i--) {
                logicalModal = findModal(roots.get(i));
                if (logicalModal != null) break;
            }
            logicalModalKnown = true;
        }
        return logicalModal;
    }

    private SceneNode findModal(SceneNode node) {
        // Hidden, disabled or unmounted subtrees are skipped entirely. Children are visited last
        // to first before the node itself. Example: a modal dialog holding a modal popup returns
        // the popup.
        if (!mounts.containsKey(node) || !node.visible() || !node.enabled()) return null;
        for (int i = node.children().size() - 1; i >= 0; i--) {
            SceneNode found = findModal(node.children().get(i));
            if (found != null) return found;
        }
        return node.modal() ? node : null;
    }

    /**
     * 在 boundary 子树内按声明顺序开始一次焦点遍历。
     */
    public SceneFocusTraversal.Cursor beginFocusTraversal(
            SceneNode boundary, SceneNode from, boolean backward) {
        domain.checkWrite();
        checkAlive();
        // The boundary must be mounted here; traversal follows declaration order.
        if (Objects.requireNonNull(boundary, "boundary").runtime() != this) {
            throw new IllegalArgumentException("焦点子树必须已挂载到当前runtime");
        }
        return new SceneLogicalNavigation(this, Collections.singletonList(boundary), from, backward, false);
    }

    /**
     * 从 from 出发，在给定子树中开始一次四方向空间导航。
     */
    public SceneFocusTraversal.DirectionalCursor beginDirectionalTraversal(
            List<SceneNode> roots, SceneNode from, SceneNavigationEvent direction, LayoutBox origin) {
        domain.checkWrite();
        checkAlive();
        for (SceneNode root : Objects.requireNonNull(roots, "roots")) {
            if (Objects.requireNonNull(root, "root").runtime() != this) {
                throw new IllegalArgumentException("焦点子树必须已挂载到当前runtime");
            }
        }
        // Only the four directional events are accepted; the starting node is captured as a handle
        // so the cursor can tell if it is unmounted later.
        if (!Objects.requireNonNull(direction, "direction").directional()) {
            throw new IllegalArgumentException("需要四方向导航");
        }
        return new SceneSpatialNavigation(this, roots,
                captureMount(Objects.requireNonNull(from, "from")), direction, Objects.requireNonNull(origin, "origin"));
    }

    /**
     * 触发一次容器切换。
     *
     * @return 控件是否处理了这次切换
     */
    boolean dispatchScopeNavigation(SceneNode node, boolean backward) {
        domain.checkWrite();
        command();
        // Non-interactive or control-less nodes report false without calling anything.
        if (node == null || !interactive(node) || node.control() == null) return false;
        boolean previous = routing;
        routing = true;
        try {
            return node.control().navigateScope(node, backward);
        } finally {
            routing = previous;
        }
    }

    /**
     * 在 anchor 上绑定快捷键；关闭返回的句柄即解除绑定。
     */
    public AutoCloseable bindShortcuts(SceneNode anchor, SceneShortcut.Scope scope,
                                       SceneShortcut... entries) {
        domain.checkWrite();
        checkAlive();
        // The registry decides how anchor and scope apply; the returned handle removes the
        // entries.
        return shortcuts.bind(anchor, scope, entries);
    }

    /**
     * 当前被键盘按住的节点。
     */
    public ReadableSignal<SceneNode> keyboardPressedTarget() {
        // Read-only view; only this runtime sets the signal.
        return keyboardPressed::get;
    }

    /** 节点是否被指针或键盘按住。 */
    public boolean pressed(SceneNode node) {
        domain.checkAccess();
        // Pointer press and keyboard press are checked separately and either one counts.
        return pointerRouter.pressed(node) || keyboardPressed.get() == node;
    }

    /**
     * 开始一次键盘按压激活，固定本次激活的目标与焦点范围。
     *
     * <p>条件不满足时返回 null；续接触发时，目标仍聚焦且可交互才会点击。</p>
     */
    public SceneKeyContinuation beginKeyPress(MountHandle target,
            SceneFocusRouter.RangeHandle range) {
        domain.checkWrite();
        command();
        // Returns null unless the handle is current, the captured focus range still holds, the
        // target is focused and interactive, and it has a click action.
        if (target == null || !target.active() || !range.current() ||
                focusRouter.focused().get() != target.node() ||
                !interactive(target.node()) || target.node().clickAction() == null) return null;
        focusRouter.keyboardInput();
        // 按压状态随该作用域结束而清除。
        Owner scope = owner.child();
        scope.own(() -> {
            if (keyboardPressed.get() == target.node()) {
                keyboardPressed.set(null);
                invalidatePaint();
            }
        });
        SceneEditContinuation action = new SceneEditContinuation() {
            // Accepts only the same target while it still has a click action; every repeat is
            // accepted.
            @Override public boolean accepts(SceneNode actual) {
                return actual == target.node() && actual.clickAction() != null;
            }
            @Override public boolean repeat(SceneEditEvent event) {
                return true;
            }
        };
        SceneKeyContinuation held = null;
        try {
            held = new SceneKeyContinuation(this, target.node(), range, action,
                    SceneEditEvent.Command.ACTIVATE_ONLY, scope, () -> {
                if (target.active() && range.current() && focusRouter.focused().get() == target.node() &&
                        interactive(target.node())) dispatchClick(target.node());
            });
            keyContinuations.add(held);
            held.refresh();
            // 续接已登记后才公开按压状态。
            keyboardPressed.set(target.node());
            invalidatePaint();
            return held;
        } catch (RuntimeException | Error failure) {
            // On failure the continuation is closed if it exists, otherwise the scope is disposed
            // directly, so the press state never outlives the error.
            try {
                if (held != null) held.close();
                else scope.dispose();
            } catch (RuntimeException | Error cleanup) {
                if (cleanup != failure) failure.addSuppressed(cleanup);
            }
            throw failure;
        }
    }

    /**
     * 物理按键的编辑分配结果。
     */
    public enum KeyResult {
        IGNORED,
        EDITED,
        RESERVED
    }

    /**
     * 解释并分配一次物理按键。
     *
     * @return 编辑已被消费、已保留，或仍可由上层继续处理
     */
    public KeyResult dispatchKeyEdit(SceneKeyEvent event) {
        return dispatchKeyEdit(event, null);
    }

    /**
     * 分配一次物理按键，并允许接纳者安装键事件续接。
     */
    public KeyResult dispatchKeyEdit(SceneKeyEvent event, Consumer<SceneKeyContinuation> continuation) {
        domain.checkWrite();
        command();
        // 只有按下事件参与编辑分配。
        if (event.phase != SceneKeyEvent.Phase.DOWN) return KeyResult.RESERVED;
        // ESCAPE 走取消路径；重复按键不再触发。
        if (event.key == SceneKey.ESCAPE) return !event.repeat && !dispatchEscape()
                ? KeyResult.IGNORED : KeyResult.RESERVED;
        // 组合输入进行中时，应用快捷键与导航键保留给组合。
        if ((event.applicationChord() || SceneKeyInterpreter.navigation(event) != null)
                && composition.reservesShortcut()) return KeyResult.RESERVED;
        // Keys the interpreter cannot map to an edit return IGNORED.
        SceneEditEvent edit = SceneKeyInterpreter.edit(event);
        return edit != null && dispatchEdit(edit, continuation) ? KeyResult.EDITED : KeyResult.IGNORED;
    }

    /**
     * 把一次按键交给快捷键注册表。
     *
     * @return 按键是否已被处置
     */
    public boolean dispatchKeyCommand(SceneKeyEvent event) {
        domain.checkWrite();
        command();
        // A true result means disposed: key-up events, an active composition, and text keys aimed
        // at a text-accepting focused control are all swallowed before the registry sees them.
        if (event.phase != SceneKeyEvent.Phase.DOWN) return true;
        // 组合输入进行中或焦点控件接受文本时，文本键不触发快捷键。
        if (composition.reservesShortcut()) return true;
        SceneNode focused = focusRouter.focused().get();
        if (event.textKey() && focused != null && focused.control() != null &&
                (focused.control() instanceof SceneCompositionTarget ||
                        domain.readOnly(() -> focused.control().acceptsTextInput(focused)))) return true;
        boolean previous = routing;
        routing = true;
        try {
            return shortcuts.dispatch(event);
        } finally {
            routing = previous;
        }
    }

    /**
     * 把一次编辑事件分配给焦点控件。
     *
     * @return 编辑目标是否已处置本次事件
     */
    public boolean dispatchEdit(SceneEditEvent event) {
        return dispatchEdit(event, null);
    }

    /** 供物理按键路径捕获焦点范围的编辑分配。 */
    private boolean dispatchEdit(SceneEditEvent event,
                                 Consumer<SceneKeyContinuation> continuation) {
        domain.checkWrite();
        command();
        // Composition is revalidated before targeting; composition events go to the composition's
        // target, and other events may be redirected to an ancestor.
        composition.revalidate();
        SceneNode focused = focusRouter.focused().get();
        SceneNode node = focused;
        if (event.compositionSource != null) {
            node = composition.target(event, node);
            // 组合事件已没有目标时直接消费。
            if (node == null) return true;
        } else {
            node = editTarget(node, event);
        }
        // The range is captured only when a continuation was requested, so the continuation is
        // tied to the current focus range.
        SceneFocusRouter.RangeHandle range = continuation == null ? null : focusRouter.captureRange();
        return dispatchTargetEdit(node, focused, event, range, continuation);
    }

    private SceneNode editTarget(SceneNode focused, SceneEditEvent event) {
        // Example: focused F inside list L whose control claims the event through editActivator
        // goes to L; if no ancestor claims it, F keeps it. A non-interactive focus gives no
        // target.
        if (focused == null || !interactive(focused)) return null;
        for (SceneNode ancestor = focused.parent(); ancestor != null; ancestor = ancestor.parent()) {
            SceneNode candidate = ancestor;
            if (interactive(candidate) && candidate.control() != null &&
                    domain.readOnly(() -> candidate.control().editActivator(candidate, focused, event))) return candidate;
        }
        return focused;
    }

    private boolean dispatchTargetEdit(SceneNode node, SceneNode focused, SceneEditEvent event,
            SceneFocusRouter.RangeHandle range, Consumer<SceneKeyContinuation> continuation) {
        if (node == null || !interactive(node)) return false;
        if (node.control() != null) focusRouter.keyboardInput();
        boolean previous = routing;
        routing = true;
        boolean consumed;
        try {
            // The target's control tries first. Only commands or non-empty, non-composition text
            // fall back up the ancestors, and the walk stops if focus moves or the focused node
            // stops being interactive.
            consumed = node.control() != null &&
                    dispatchConsumerEdit(node, focused, event, false, range, continuation);
            // 目标未接纳时，命令或非组合文本沿焦点的祖先链回退。
            boolean containerCommand = event.command != null ||
                    (!event.compositionEvent && !event.composing && event.text != null &&
                            !event.text.isEmpty() && !composition.reservesShortcut());
            if (!consumed && event.compositionSource == null && containerCommand && focused != null &&
                    focusRouter.focused().get() == focused && interactive(focused)) {
                for (SceneNode ancestor = focused.parent(); ancestor != null; ancestor = ancestor.parent()) {
                    if (interactive(ancestor) && ancestor.control() != null &&
                            dispatchConsumerEdit(ancestor, focused, event, true, range, continuation)) {
                        consumed = true;
                        break;
                    }
                    if (focusRouter.focused().get() != focused || !interactive(focused)) break;
                }
            }
            if (consumed && node.control() == null) focusRouter.keyboardInput();
            // A consumed Escape invalidates every composition.
            if (event.command == SceneEditEvent.Command.ESCAPE && consumed) composition.invalidate(null);
        } finally {
            try {
                // Composition finishing runs before routing is restored, even on exceptions.
                composition.finish(event);
            } finally {
                routing = previous;
            }
        }
        return consumed;
    }

    private boolean dispatchConsumerEdit(SceneNode consumer, SceneNode focused, SceneEditEvent event,
            boolean fallback, SceneFocusRouter.RangeHandle range, Consumer<SceneKeyContinuation> capture) {
        SceneKeyContinuation held = null;
        try {
            // A continuation is made before the edit only for commands outside composition. It is
            // handed to capture only if the edit is consumed; otherwise the finally closes it.
            if (capture != null && event.command != null && event.compositionSource == null) {
                SceneEditContinuation action = domain.readOnly(
                        () -> consumer.control().editContinuation(consumer, focused, event));
                if (action != null) {
                    held = new SceneKeyContinuation(this, consumer, range, action, event.command, owner.child());
                    keyContinuations.add(held);
                    held.refresh();
                }
            }
            // The control sees geometry in its own coordinates, or null if none has been
            // published.
            SceneGeometryView local = inputGeometry == null ? null : inputGeometry.asControl(consumer);
            boolean consumed = fallback ? consumer.control().editFallback(consumer, focused, event, local)
                    : consumer.control().edit(consumer, event, local);
            if (consumed && held != null) {
                capture.accept(held);
                held = null;
            }
            return consumed;
        } finally {
            if (held != null) held.close();
        }
    }

    void forgetKeyContinuation(SceneKeyContinuation held) {
        keyContinuations.remove(held);
    }

    Throwable keyFocusChanged(SceneNode actual) {
        // Every continuation is notified over a copy, since notification may remove entries;
        // failures are returned rather than thrown so the caller can merge them.
        Throwable failure = null;
        for (SceneKeyContinuation held : new ArrayList<>(keyContinuations)) {
            try {
                held.focusChanged(actual);
            } catch (RuntimeException | Error error) {
                failure = collectFailure(failure, error);
            }
        }
        return failure;
    }

    boolean continueKeyEdit(SceneEditContinuation action, SceneEditEvent event) {
        domain.checkWrite();
        command();
        // Repeats are refused while composition reserves shortcuts.
        if (composition.reservesShortcut()) return false;
        boolean previous = routing;
        routing = true;
        try {
            focusRouter.keyboardInput();
            return action.repeat(event);
        } finally {
            routing = previous;
        }
    }

    /** 使目标的文本组合失效。 */
    public void invalidateComposition(SceneNode target) {
        composition.invalidate(target);
    }

    /** 重新确认当前文本组合是否仍然有效。 */
    void revalidateComposition() {
        composition.revalidate();
    }

    /** 把焦点变化递送给控件。 */
    void dispatchControlFocus(SceneNode node, boolean focused, boolean eligible) {
        domain.checkWrite();
        // Control-less nodes are skipped; routing is restored to its previous value.
        if (node.control() == null) return;
        boolean previous = routing;
        routing = true;
        try {
            node.control().focusChanged(node, focused, eligible);
        } finally {
            routing = previous;
        }
    }

    /** 在指针释放前通知控件。 */
    void prepareControlPointerRelease(SceneNode node, ScenePointerEvent event,
                                      SceneGeometryView geometry) {
        command();
        // The event is converted into the control's coordinates before the callback.
        if (!interactive(node) || node.control() == null) return;
        boolean previous = routing;
        routing = true;
        try {
            node.control().preparePointerRelease(node, event.in(geometry.asControl(node)),
                    geometry.asControl(node));
        } finally {
            routing = previous;
        }
    }

    void dispatchControlPointer(SceneNode node, ScenePointerEvent event,
                                SceneGeometryView geometry) {
        command();
        // Pointer capture decides eligibility here, not interactive().
        if (!pointerRouter.captureInteractive(node) || node.control() == null) return;
        routing = true;
        try {
            node.control().pointer(node, event.in(geometry.asControl(node)), geometry.asControl(node));
        } finally {
            routing = false;
        }
    }

    void dispatchControlCaptureLost(SceneNode node) {
        domain.checkWrite();
        if (node.control() == null) return;
        boolean previous = routing;
        routing = true;
        try {
            node.control().captureLost(node);
        } finally {
            routing = previous;
        }
    }

    /** 把滚动事件交给控件；视图变化而控件未自行失效时重新排版。 */
    SceneScrollResult dispatchControlScroll(SceneNode node, ScenePointerEvent event,
                                            SceneGeometryView geometry) {
        command();
        if (!interactive(node) || node.control() == null || !node.control().scrollableContent()) {
            return SceneScrollResult.IGNORED;
        }
        // If the control's callback did not invalidate arrangement itself but reports a changed
        // view, arrangement is invalidated here. Example: revision 9 before and still 9 after with
        // viewChanged true triggers invalidateArrangement(node).
        long previousGeometry = geometryRevision;
        routing = true;
        SceneScrollResult result;
        try {
            result = node.control().scrollResult(node, event.in(geometry.asControl(node)), geometry.asControl(node));
        } finally {
            routing = false;
        }
        if (result.viewChanged && geometryRevision == previousGeometry) invalidateArrangement(node);
        return result;
    }

    /**
     * 以命令方式点击节点；指针进行中时不执行。
     */
    public void dispatchClick(SceneNode node) {
        command();
        // Ignored while a pointer gesture is in progress.
        if (!pointerRouter.idle()) return;
        invokeClick(node);
    }

    /**
     * 由指针路由器提交的点击。
     *
     * <p>节点已不可交互时，既不改变焦点，也不执行动作。</p>
     */
    void dispatchPointerClick(SceneNode node) {
        command();
        if (interactive(node) && node.clickAction() != null) {
            // Focus is requested before the action runs when the node asks for focus on click and
            // is focusable.
            if (node.clickFocus() && node.focusable()) focusRouter.request(captureMount(node));
            invokeClick(node);
        }
    }

    /** 指针目标是否仍然有效。 */
    boolean pointerTargetValid(SceneNode node, Object target) {
        domain.checkAccess();
        // The node itself counts as a target only with a click action; any other target is checked
        // by the control.
        return target == node ? node.clickAction() != null
                : node.control() != null && node.control().pointerTargetValid(node, target);
    }

    /** 提交指针目标；目标是节点自身时按指针点击处理。 */
    void dispatchPointerTarget(SceneNode node, Object target) {
        command();
        if (!interactive(node) || !pointerTargetValid(node, target)) return;
        // A target equal to the node is an ordinary pointer click; any other target is activated
        // by the control.
        if (target == node) {
            dispatchPointerClick(node);
            return;
        }
        routing = true;
        try {
            node.control().activatePointer(node, target);
        } finally {
            routing = false;
        }
    }

    private void invokeClick(SceneNode node) {
        // Interactivity is checked again right before the action runs.
        if (!interactive(node) || node.clickAction() == null) return;
        routing = true;
        try {
            node.clickAction().run();
        } finally {
            routing = false;
        }
    }

    public int scrollOffset(SceneNode node) {
        checkAlive();
        ScrollPosition position = scrolling.get(node);
        // If the declaration changed since the last prepareScrollPositions, the new declaration
        // wins. Example: stored declaration 40, value 55 returns 55; after the node declares 0 it
        // returns 0.
        return position == null || position.declaration != node.scrollOffset()
                ? node.scrollOffset() : position.value;
    }

    /** 滚动意图的代际，程序校正不推进它。 */
    public long scrollIntentRevision(SceneNode node) {
        domain.checkAccess();
        ScrollPosition position = scrolling.get(node);
        return position == null ? 0L : position.intentRevision;
    }

    /** 仅当 expectedIntent 仍是当前意图时，写回裁剪后的滚动位置。 */
    public boolean correctScrollPosition(SceneNode node, long expectedIntent, int pixels) {
        domain.checkWrite();
        checkAlive();
        ScrollPosition position = scrolling.get(node);
        // Only applied while the caller's intent revision is still current, so a correction
        // computed before newer user input is dropped.
        if (position == null || !mounts.containsKey(node) || position.intentRevision != expectedIntent) {
            return false;
        }
        // Clamped to [0, maximum]. Example: maximum 300, pixels 500 gives 300; the intent revision
        // stays unchanged.
        int next = Math.max(0, Math.min(position.maximum, pixels));
        if (next != position.value) {
            position.value = next;
            invalidateArrangement(node);
        }
        return true;
    }

    public void prepareScrollPositions(SceneGeometryView geometry) {
        command();
        for (SceneGeometryView.Entry entry : geometry.ordered()) {
            // Syncs each mounted scrollable node from published geometry; the intent revision
            // moves only when the declared offset has changed.
            if (!entry.node.scrollable() || !mounts.containsKey(entry.node)) continue;
            ScrollPosition position = scrolling.computeIfAbsent(entry.node, ignored -> new ScrollPosition());
            if (position.declaration != entry.node.scrollOffset()) position.intentRevision++;
            position.declaration = entry.node.scrollOffset();
            position.value = entry.scrollOffset;
            position.maximum = entry.scrollMaximum;
            scrollMotions.range(entry.node, entry);
        }
    }

    /**
     * 观察输入几何中滚动节点的偏移与范围。
     *
     * <p>只有偏移、最大值或尺寸变化时才通知。</p>
     */
    public AutoCloseable observeScroll(SceneNode viewport,
                                       Consumer<SceneGeometryView.Entry> changed) {
        domain.checkWrite();
        checkAlive();
        Objects.requireNonNull(viewport, "viewport");
        Objects.requireNonNull(changed, "changed");
        // Nodes that are not scrollable or not interactive map to null; changes are reported only
        // when offset, maximum, width or height differ.
        SceneGeometryView.Entry current = inputGeometryReady && inputGeometry != null
                && viewport.scrollable() && interactive(viewport) ? inputGeometry.get(viewport) : null;
        AutoCloseable actual = scrollObservers.observe(current, geometry ->
                        viewport.scrollable() && interactive(viewport) ? geometry.get(viewport) : null,
                (left, right) -> left.scrollOffset == right.scrollOffset
                        && left.scrollMaximum == right.scrollMaximum
                        && left.box.width == right.box.width
                        && left.box.height == right.box.height,
                changed);
        // Closing also requires write access.
        return () -> {
            domain.checkWrite();
            actual.close();
        };
    }

    /** 读取可交互节点的滚动视口快照。 */
    public SceneScrollViewport.Snapshot scrollSnapshot(SceneNode node, SceneNode.Axis axis, SceneGeometryView geometry) {
        domain.checkAccess();
        checkAlive();
        // Non-interactive nodes return null; otherwise the result matches scrollLayoutSnapshot.
        if (!interactive(node)) return null;
        return scrollLayoutSnapshot(node, axis, geometry);
    }

    /**
     * 读取布局声明的滚动视口快照，不检查节点是否可交互。
     *
     * <p>交互命令应使用 {@link #scrollSnapshot(SceneNode, SceneNode.Axis, SceneGeometryView)}。</p>
     */
    public SceneScrollViewport.Snapshot scrollLayoutSnapshot(
            SceneNode node, SceneNode.Axis axis, SceneGeometryView geometry) {
        domain.checkAccess();
        checkAlive();
        if (geometry == null) return null;
        SceneGeometryView local = geometry.asControl(node);
        SceneGeometryView.Entry entry = local.get(node);
        if (entry == null) return null;
        // The control's own viewport wins; otherwise a snapshot is built for a scrollable node on
        // this axis. Example: box 10,20 size 100x50 with padding 4 gives content window 14,24 size
        // 92x42; extent is width for ROW, height otherwise.
        SceneScrollViewport.Snapshot own = node.control() == null ? null
                : node.control().scrollViewport(node, axis, local);
        if (own == null) {
            if (!node.scrollable() || node.axis() != axis) return null;
            int padding = node.padding();
            LayoutBox contentWindow = new LayoutBox(
                    entry.box.x + padding, entry.box.y + padding,
                    Math.max(0, entry.box.width - padding * 2),
                    Math.max(0, entry.box.height - padding * 2));
            own = new SceneScrollViewport.Snapshot(contentWindow, entry.clip, entry.scrollOffset,
                    entry.scrollMaximum, axis == SceneNode.Axis.ROW ? entry.box.width : entry.box.height);
        }
        // 把节点坐标换算到几何视图的坐标系。
        SceneTransform inverse = geometry.coordinateTransform().inverse();
        if (inverse == null) return own;
        // Maps the entry into the view's coordinate space; a non-invertible view transform returns
        // the untransformed snapshot.
        SceneTransform relative = inverse.multiply(entry.transform);
        // 恒等变换时直接返回，避免多余的取整。
        if (relative.identity()) return own;
        LayoutBox box = own.box;
        LayoutBox clip = own.clip;
        // Box and clip become bounding boxes of the transformed rectangles; offset, maximum and
        // extent stay unchanged.
        box = SceneGeometryView.bounds(SceneMesh.rectangle(
                box.x, box.y, box.width, box.height).transformed(relative));
        if (clip != null) {
            clip = SceneGeometryView.bounds(SceneMesh.rectangle(
                    clip.x, clip.y, clip.width, clip.height).transformed(relative));
        }
        return new SceneScrollViewport.Snapshot(box, clip, own.offset, own.maximum, own.extent);
    }

    /**
     * 观察包含该节点的输入几何。
     *
     * <p>以几何视图的引用身份判断变化。</p>
     */
    public AutoCloseable observeGeometry(SceneNode node, Consumer<SceneGeometryView> changed) {
        domain.checkWrite();
        checkAlive();
        Function<SceneGeometryView, SceneGeometryView> read =
                geometry -> geometry != null && geometry.get(node) != null ? geometry : null;
        AutoCloseable actual = scrollObservers.observe(
                inputGeometryReady ? read.apply(inputGeometry) : null,
                read, (left, right) -> left == right, Objects.requireNonNull(changed, "changed"));
        return () -> {
            domain.checkWrite();
            actual.close();
        };
    }

    /** 观察用户对指定滚动视口的输入接管。 */
    public AutoCloseable observeScrollInput(SceneScrollViewport viewport, Runnable takeover) {
        domain.checkWrite();
        checkAlive();
        // A viewport from another runtime is rejected; input is observed on the resolved
        // scroll-motion viewport.
        if (!Objects.requireNonNull(viewport, "viewport").belongsTo(this)) {
            throw new IllegalArgumentException("滚动输入观察运行时与视口不同");
        }
        AutoCloseable actual = scrollObservers.observeInput(
                scrollMotionViewport(viewport.node()), Objects.requireNonNull(takeover, "takeover"));
        return () -> {
            domain.checkWrite();
            actual.close();
        };
    }

    /** 观察滚动视口快照的范围变化。 */
    public AutoCloseable observeScroll(SceneScrollViewport viewport,
            Consumer<SceneScrollViewport.Snapshot> changed) {
        domain.checkWrite();
        checkAlive();
        // The current snapshot is the starting value, and sameRange decides which updates count as
        // changes.
        AutoCloseable actual = scrollObservers.observe(
                inputGeometryReady ? viewport.snapshot(inputGeometry) : null, viewport::snapshot,
                SceneScrollViewport.Snapshot::sameRange, changed);
        return () -> {
            domain.checkWrite();
            actual.close();
        };
    }

    /** 把滚动视口设到绝对偏移；返回实际应用量，不可交互视口不响应。 */
    public int scrollToPixels(SceneNode node, SceneNode.Axis axis, int offset) {
        domain.checkWrite();
        checkAlive();
        // Returns 0 for non-interactive nodes or missing geometry.
        SceneScrollViewport.Snapshot view = scrollSnapshot(node, axis, inputGeometry);
        if (view == null) return 0;
        boolean specialized = node.control() != null && node.control().scrollViewport(node, axis, inputGeometry.asControl(node)) != null;
        int current = specialized ? view.offset : scrollOffset(node);
        // The target is clamped, then applied as a delta. Example: maximum 200, current 50, offset
        // 500 gives target 200 and delta 150. The control then receives the raw requested offset.
        int applied = scrollByPixels(node, axis, Math.max(0, Math.min(view.maximum, offset)) - current);
        if (node.control() != null && interactive(node)) {
            boolean previous = routing;
            routing = true;
            try {
                node.control().scrollPositionRequested(node, axis, offset, view);
            } finally {
                routing = previous;
            }
        }
        return applied;
    }

    /**
     * 按像素沿指定轴滚动视口。
     *
     * <p>控件提供自有滚动视口时由控件处理，否则沿节点自身的滚动轴滚动。返回实际滚动量。</p>
     */
    public int scrollByPixels(SceneNode node, SceneNode.Axis axis, int pixels) {
        domain.checkWrite();
        checkAlive();
        if (!interactive(node) || inputGeometry == null) return 0;
        // Control-owned viewports scroll themselves; any movement invalidates arrangement.
        // Otherwise only the node's own axis scrolls.
        if (node.control() != null && node.control().scrollViewport(node, axis, inputGeometry.asControl(node)) != null) {
            boolean previousRouting = routing;
            routing = true;
            int applied;
            try {
                applied = node.control().scrollByPixels(node, axis, pixels, inputGeometry.asControl(node));
            } finally {
                routing = previousRouting;
            }
            if (applied != 0) invalidateArrangement(node);
            return applied;
        }
        return node.axis() == axis ? scrollByPixels(node, pixels) : 0;
    }

    /** 请求把可交互节点滚动到可见区域。 */
    public void requestInputReveal(SceneNode node) {
        domain.checkWrite();
        checkAlive();
        // Only interactive nodes are queued, captured as handles so a later unmount can be
        // detected.
        if (interactive(node)) navigationReveal.request(captureMount(node));
    }

    /** 沿节点自身的滚动轴滚动，返回实际滚动量。 */
    public int scrollByPixels(SceneNode node, int pixels) {
        domain.checkWrite();
        checkAlive();
        if (!node.scrollable() || !interactive(node)) return 0;
        ScrollPosition position = scrolling.get(node);
        if (position == null) return 0;
        // Long arithmetic avoids int overflow before clamping. Example: value 100, maximum 250,
        // pixels 400 gives 250, so 150 is applied and the intent revision moves.
        int next = (int) Math.max(0L, Math.min(position.maximum, (long) position.value + pixels));
        int applied = next - position.value;
        if (applied != 0) {
            position.value = next;
            position.intentRevision++;
            invalidateArrangement(node);
        }
        return applied;
    }

    /**
     * 处理待定的显示请求，必要时通过 relayout 重新排版。
     */
    public SceneGeometry revealNavigation(SceneGeometry geometry,
                                          Supplier<SceneGeometry> relayout) {
        domain.checkWrite();
        command();
        // relayout is supplied by the host, for use when a reveal needs new layout.
        return navigationReveal.reveal(geometry, relayout);
    }

    boolean revealScrollPosition(SceneNode node, SceneGeometryView.Entry entry, long delta) {
        ScrollPosition position = scrolling.get(node);
        if (position == null || !mounts.containsKey(node)) return false;
        // The new value is clamped against the entry's published offset and maximum, and changes
        // only when it differs from the stored value.
        int next = (int) Math.max(0L, Math.min(entry.scrollMaximum, entry.scrollOffset + delta));
        if (next == position.value) return false;
        position.value = next;
        position.intentRevision++;
        invalidateArrangement(node);
        return true;
    }

    /** 分发 Escape：指针、编辑、提示、模态，最后是首个非模态根。 */
    public boolean dispatchEscape() {
        domain.checkWrite();
        command();
        // Each stage stops the chain when it handles Escape: pointer cancel, focused edit, tooltip
        // dismissal, the modal, then a root.
        if (pointerRouter.cancelOnEscape()) return true;
        if (dispatchEdit(SceneEditEvent.command(SceneEditEvent.Command.ESCAPE, false, null))) return true;
        if (tooltips.dismiss()) return true;
        SceneNode modal = activeModal();
        if (modal != null && locallyInteractive(modal) && escape(modal)) return true;
        // Only the first non-modal root is tried; its result is returned even if false.
        for (SceneNode root : roots) {
            if (root.modal()) continue;
            return locallyInteractive(root) && escape(root);
        }
        return false;
    }

    private boolean escape(SceneNode node) {
        // The handler's boolean result tells whether Escape was handled.
        if (node.escapeAction() == null) return false;
        routing = true;
        try {
            return node.escapeAction().getAsBoolean();
        } finally {
            routing = false;
        }
    }

    public void dispatchScroll(SceneNode node, int delta) {
        tryDispatchScroll(node, delta);
    }

    boolean tryDispatchScroll(SceneNode node, int delta) {
        command();
        if (!interactive(node)) return false;
        boolean consumed = false;
        // A positive delta scrolls toward zero. Example: step 20, delta 2, value 100 gives 60.
        // Controls can opt out of wheel scrolling.
        if (node.scrollable() && (node.control() == null || node.control().scrollsWithWheel(node))) {
            ScrollPosition position = scrolling.get(node);
            if (position != null) {
                int next = (int) Math.max(0L,
                        Math.min(position.maximum, position.value - (long) delta * node.scrollStep()));
                if (next != position.value) {
                    position.value = next;
                    position.intentRevision++;
                    invalidateArrangement(node);
                    consumed = true;
                }
            }
        }
        // A node with a scroll action always reports consumed once the action runs.
        if (node.scrollAction() == null) return consumed;
        routing = true;
        try {
            node.scrollAction().accept(delta);
            return true;
        } finally {
            routing = false;
        }
    }

    @Override
    public void close() {
        domain.checkAccess();
        // A second close is a no-op. Shutdown order: tooltips, routers, each root detached with
        // its current token, then the root owner; failures after the first are suppressed.
        if (disposed) return;
        command();
        Throwable failure = null;
        tooltips.close();
        try {
            pointerRouter.close();
        } catch (RuntimeException | Error e) {
            failure = e;
        }
        try {
            focusRouter.close();
        } catch (RuntimeException | Error e) {
            if (failure == null) failure = e;
            else if (e != failure) failure.addSuppressed(e);
        }
        for (SceneNode root : new ArrayList<>(roots)) {
            try {
                detach(root, mounts.get(root).token);
            } catch (RuntimeException | Error e) {
                // 一棵根失败时继续分离其余根，最终一并报告。
                if (failure == null) failure = e;
                else if (e != failure) failure.addSuppressed(e);
            }
        }
        try {
            owner.dispose();
        } catch (RuntimeException | Error e) {
            if (failure == null) failure = e;
            else if (e != failure) failure.addSuppressed(e);
        } finally {
            // Runs even if disposal failed, so the runtime is marked disposed and its caches
            // emptied in every case.
            clearLogicalModal();
            inputGeometry = null;
            inputGeometryReady = false;
            navigationReveal.clear();
            inputFrames.clear();
            transitions.clear();
            motionChannels.clear();
            semantics.clear();
            scrollObservers.clear();
            inspection.close();
            disposed = true;
        }
        if (failure instanceof Error) throw (Error) failure;
        if (failure instanceof RuntimeException) throw (RuntimeException) failure;
    }
}
