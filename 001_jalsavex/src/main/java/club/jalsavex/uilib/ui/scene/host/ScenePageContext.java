/*
 * Builds the per-page reactive state on the page's domain: it derives theme mode, density, theme
 * and scroll-step signals from optional host configuration and pushes the theme and scroll step
 * into the scene runtime. Density flows from a replaceable source signal into a computed density,
 * which the computed theme combines with the current theme mode. Page code reaches the runtime,
 * owner scope, media service and localization through this object. Mounting and own() tie nodes
 * and closeables to the page scope so they end with it. Inspection goes through a supplier the
 * session installs before page code runs.
 */
package club.jalsavex.uilib.ui.scene.host;

import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.control.SceneDensity;
import club.jalsavex.uilib.ui.scene.control.SceneTheme;
import club.jalsavex.uilib.ui.scene.control.ScrollConfiguration;
import club.jalsavex.uilib.ui.scene.control.ThemeConfiguration;
import club.jalsavex.uilib.ui.scene.control.ThemeMode;
import club.jalsavex.uilib.ui.scene.inspection.SceneInspectionSnapshot;
import club.jalsavex.uilib.ui.scene.localization.LocalizationBinding;
import club.jalsavex.uilib.ui.scene.localization.LocalizationSource;
import club.jalsavex.uilib.ui.scene.motion.MotionPolicy;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.MountHandle;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;
import club.jalsavex.uilib.ui.scene.video.MediaViewPump;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public final class ScenePageContext {
        private final ReactiveDomain domain;
        private final Owner scope;
    private final SceneRuntime runtime;
    private final MediaViewPump mediaViews;
    private final ReadableSignal<ThemeMode> themeMode;
    private   final ReadableSignal<SceneTheme> theme;
    /**
     * The outer signal holds whichever density source is active, so density(source) swaps it with
     * one set and the computed density follows without being rebuilt.
     */
    private final Signal<ReadableSignal<SceneDensity>> densitySource;
    private   final ReadableSignal<SceneDensity> density;
    private final ReadableSignal<Integer> scrollStep;
        /**
         * Remembered only to compare, by identity, a later localization(...) call against the
         * source that created the binding.
         */
        private LocalizationSource localizationSource;
        private LocalizationBinding localization;
    /**
     * Installed through the package-private setter; inspect() calls it directly, so it must be set
     * before inspect() is used.
     */
    private Supplier<CompletableFuture<SceneInspectionSnapshot>> inspection;

    void inspection(Supplier<CompletableFuture<SceneInspectionSnapshot>> request) {
        this.inspection = request;
    }

    public CompletableFuture<SceneInspectionSnapshot> inspect() {
        domain.checkAccess();
        return inspection.get();
    }

    public void inspectionRecording(ReadableSignal<Boolean> enabled) {
        runtime.inspectionRecording(enabled);
    }

    ScenePageContext(
                    ReactiveDomain domain, Owner scope, SceneRuntime runtime, ThemeConfiguration themes) {
        this(domain, scope, runtime, themes, null);
    }

    ScenePageContext(
            ReactiveDomain domain, Owner scope, SceneRuntime runtime, ThemeConfiguration themes,
            MediaViewPump mediaViews) {
        this(domain, scope, runtime, themes, mediaViews, null);
    }

    ScenePageContext(
            ReactiveDomain domain,
            Owner scope,
            SceneRuntime runtime,
            ThemeConfiguration themes,
            MediaViewPump mediaViews,
            ScrollConfiguration scrolling) {
        this.mediaViews = mediaViews;
            this.domain = domain;
            this.scope = scope;
            this.runtime = runtime;
            // Without a theme configuration the mode is a plain LIGHT signal; otherwise it follows
            // the configuration bound to this domain and scope.
            themeMode = themes == null
                    ? domain.signal(club.jalsavex.uilib.ui.scene.control.ThemeMode.LIGHT)
                    : themes.bind(domain, scope);
            densitySource = domain.signal((ReadableSignal<SceneDensity>) () -> SceneDensity.COMFORTABLE);
            // Reads the outer signal and then the inner one, so it recomputes both when the source
            // is replaced and when the current source changes; a source yielding null fails here
            // with "页面密度".
            density = domain.computed(
                    scope, () -> Objects.requireNonNull(densitySource.get().get(), "页面密度"));
            // Recomputes when either the mode or the density changes, so switching from one mode
            // to another keeps the current density applied through withDensity.
            theme = domain.computed(scope, () -> themeMode.get().sceneTheme().withDensity(density.get()));
            runtime.scrollbarTheme(theme);
        // Without scroll configuration the step is a constant signal returning the key's default
        // value.
        scrollStep = scrolling == null
                ? () -> ScrollConfiguration.KEY.defaultValue()
                : scrolling.bind(domain, scope);
        runtime.scrollStep(scrollStep);
    }

    public ReadableSignal<ThemeMode> themeMode() {
        return themeMode;
    }

    public ReadableSignal<SceneTheme> theme() {
        return theme;
    }

    /** 返回最终生效的页面密度。 */
    public ReadableSignal<SceneDensity> density() {
        return density;
    }

    public ReadableSignal<Integer> scrollStep() {
        return scrollStep;
    }

    /** 替换当前页面的密度来源。 */
    public void density(ReadableSignal<SceneDensity> source) {
        domain.checkWrite();
        densitySource.set(Objects.requireNonNull(source, "密度来源"));
    }

    public ReadableSignal<MotionPolicy> motionPolicy() {
        return runtime.motionPolicy();
    }

    public void motionPolicy(ReadableSignal<MotionPolicy> source) {
        runtime.motionPolicy(source);
    }

    /**
     * 绑定或复用当前页面独立的本文化状态。
     *
     * <p>每个页面最多拥有一个本文化绑定；再次绑定其他来源会失败。
     */
    public LocalizationBinding localization(LocalizationSource source) {
        domain.checkWrite();
        Objects.requireNonNull(source, "source");
        // The first call creates and keeps the binding; a later call with the same instance
        // returns that binding, while any other instance, even an equal one, throws.
        if (localization == null) {
            localization = new LocalizationBinding(domain, scope, source);
            localizationSource = source;
        } else if (localizationSource != source) {
            throw new IllegalStateException("页面语言绑定已选择其他来源");
        }
        return localization;
    }

    public ReadableSignal<Integer> viewportWidth() {
        return runtime.viewportWidth();
    }

    public ReadableSignal<Integer> viewportHeight() {
        return runtime.viewportHeight();
    }

    /** 返回宿主装配的媒体呈现服务。 */
    public MediaViewPump mediaViews() {
        domain.checkAccess();
        // Only the six-argument constructor can supply the service; the shorter constructors pass
        // null, so the call throws for pages built through them.
        if (mediaViews == null) {
            throw new IllegalStateException("宿主未装配媒体呈现服务");
        }
        return mediaViews;
    }

    public ReactiveDomain domain() {
        return domain;
    }

    public Owner scope() {
        domain.checkAccess();
        return scope;
    }

    public SceneRuntime runtime() {
        domain.checkAccess();
        return runtime;
    }

    public MountHandle mount(SceneNode root) {
        domain.checkWrite();
        // Attaches with a null first argument and registers nothing with the page scope, unlike
        // mountOwned.
        return runtime.attach(null, root);
    }

    public MountHandle mountOwned(SceneNode root) {
        domain.checkWrite();
        Objects.requireNonNull(root, "root");
        // A fresh token that identifies this mount as the root's logical owner.
        Object logicalScope = new Object();
        // The cleanup is registered before attaching and destroys the root only if its logical
        // owner is still this token when the scope closes, so a root that has since been given
        // another owner is left alone.
        scope.own(
                () -> {
                    if (root.logicalOwner() == logicalScope) {
                        root.destroy();
                    }
                });
        return runtime.attachOwned(root, logicalScope);
    }

    public void own(AutoCloseable resource) {
        domain.checkWrite();
        scope.own(resource);
    }

}
