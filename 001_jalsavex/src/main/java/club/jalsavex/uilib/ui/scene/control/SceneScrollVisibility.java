/*
 * Drives scrollbar opacity. Hover, area hover, drag and other activity snap the opacity signal to
 * 1. schedule then arms a hide timer of hideDelayMillis when autoHide is on and nothing holds the
 * bar visible. advance, called with frame time, waits for fadeAt, starts a linear fade to 0
 * measured from that deadline, and writes each sampled alpha into the signal. The fade spec is
 * cached by duration and policy instance.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.motion.MotionPolicy;
import club.jalsavex.uilib.ui.scene.motion.MotionSpec;
import club.jalsavex.uilib.ui.scene.motion.MotionValue;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;

/** 内部淡隐状态，负责滚动条透明度。 */
final class SceneScrollVisibility {

    final Signal<Float> opacity;
    private final SceneRuntime runtime;
    private final ReadableSignal<SceneScrollbar.Options> source;
    private final MotionValue alpha = new MotionValue();
    private boolean hovered;
    private boolean areaHovered;
    private boolean dragging;
    private boolean waiting;
    private long fadeAt;
    /**
     * Starting at -1 with a null policy makes the first motion() call resolve a spec.
     */
    private long fadeMillis = -1L;
    private MotionSpec fade;
    private MotionPolicy policy;

    SceneScrollVisibility(SceneRuntime runtime, ReadableSignal<SceneScrollbar.Options> source) {
        this.runtime = runtime;
        this.source = source;
        this.opacity = runtime.domain().signal(0F);
    }

    /** 新的活动先立即显现，空闲后再淡出。 */
    void activity() {
        alpha.snap(1D, runtime.inputNanos());
        opacity.set(1F);
        schedule();
    }

    /** 滚动条自身的悬停状态。 */
    void hover(boolean inside) { hovered = inside; if (inside) activity(); else schedule(); }

    void areaHover(boolean inside) { areaHovered = inside; if (inside) activity(); else schedule(); }

    void configure() { schedule(); }

    void drag(boolean active) { dragging = active; if (active) activity(); else schedule(); }

    private void schedule() {
        // Freezes any running fade at the opacity currently shown, so rescheduling restarts the
        // delay from that level.
        alpha.snap(opacity.get(), runtime.inputNanos());
        SceneScrollbar.Options options = source.get();
        fadeAt = runtime.inputNanos() + options.hideDelayMillis * 1_000_000L;
        // No wait is armed while hovered, area-hovered, dragging, or already fully transparent;
        // e.g. a 500 ms delay sets fadeAt to now plus 500,000,000 ns.
        waiting = options.autoHide && !hovered && !areaHovered && !dragging && opacity.get() > 0F;
        // A zero delay starts the fade immediately instead of waiting for the next advance.
        if (waiting && options.hideDelayMillis == 0L) advance(runtime.inputNanos());
    }

    boolean active() { return waiting || alpha.active(); }

    /** 未开启自动隐藏时始终完全不透明。 */
    float alpha() { return source.get().autoHide ? opacity.get() : 1F; }

    private MotionSpec motion() {
        long duration = source.get().fadeMillis;
        MotionPolicy current = runtime.motionPolicy().get();
        if (duration != fadeMillis || current != policy) {
            fadeMillis = duration;
            policy = current;
            fade = current.resolve(MotionSpec.tween(duration * 1_000_000L, MotionSpec.LINEAR), false);
        }
        return fade;
    }

    void policy() {
        if (!alpha.active()) return;
        alpha.retarget(0D, motion(), runtime.inputNanos());
        opacity.set((float) alpha.value());
    }

    void advance(long now) {
        if (waiting) {
            // Comparing by difference stays correct if the nanosecond counter wraps.
            if (now - fadeAt < 0L) return;
            waiting = false;
            // Starting the fade at fadeAt rather than at now means a late frame sees the fade
            // already partly progressed.
            alpha.snap(opacity.get(), fadeAt);
            alpha.retarget(0D, motion(), fadeAt);
        }
        if (alpha.active()) alpha.retarget(0D, motion(), now);
        opacity.set((float) alpha.value());
    }

    /**
     * Hover flags are left as they are here; close clears them as well.
     */
    void stop() { waiting = false; dragging = false; alpha.snap(0D, runtime.inputNanos()); opacity.set(0F); }

    /** 关闭时清除悬停状态并立即隐藏。 */
    void close() { areaHovered = false; hovered = false; stop(); }
}
