/*
 * Keeps three kinds of pending scroll state for a virtual collection over a VirtualHeightIndex.
 * The first is an anchor: a row key plus a pixel offset inside it, recorded by remember, frozen by
 * beginAnchor and applied by correctAnchor so the view stays on that row as heights above it
 * change. The second is end-follow, armed by scrollRequested when the request reaches the maximum
 * and completed by finishEnd. The third is a reveal that scrolls a row, or a focusable node inside
 * it, into view through issueReveal and advanceReveal. Each pending state records the scroll
 * intent revision or a focus-router range, and validate and observeIntent drop it once those no
 * longer match or the root stops being interactive.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometry;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.MountHandle;
import club.jalsavex.uilib.ui.scene.runtime.SceneFocusRouter;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;

import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * 虚拟集合的滚动锚点补偿、到底跟随和输入reveal状态。
 */
final class VirtualCollectionPosition<K> {
    private final SceneRuntime runtime;
    private final SceneNode root;
    private final VirtualHeightIndex<K> heights;

    /**
     * Latest anchor from remember. Its key is null when the offset lies past the last row.
     */
    private Anchor<K> observed;
    /**
     * Frozen anchor waiting for correctAnchor. While it is set, remember stops updating observed.
     */
    private Anchor<K> correction;
    private long lastIntent;
    private End<K> end;
    private Reveal<K> reveal;

    /**
     * within is the pixel distance from the row's start to the scroll offset; intent is the scroll
     * revision it was taken under.
     */
    private static final class Anchor<K> {
        final K key;
        final long within;
        final long intent;

        Anchor(K key, long within, long intent) {
            this.key = key;
            this.within = within;
            this.intent = intent;
        }
    }

    private static final class End<K> {
        final K key;
        final long intent;
        final SceneFocusRouter.RangeHandle range;

        End(K key, long intent, SceneFocusRouter.RangeHandle range) {
            this.key = key;
            this.intent = intent;
            this.range = range;
        }
    }

    private static final class Reveal<K> {
        final K key;
        final boolean focus;
        final Function<SceneNode, SceneNode> select;
        final SceneFocusRouter.RangeHandle range;
        final SceneFocusRouter.IntentHandle intent;
        MountHandle target;

        Reveal(K key, boolean focus, Function<SceneNode, SceneNode> select,
            SceneFocusRouter.RangeHandle range,
            SceneFocusRouter.IntentHandle intent) {
            this.key = key;
            this.focus = focus;
            this.select = select;
            this.range = range;
            this.intent = intent;
        }
    }

    VirtualCollectionPosition(SceneRuntime runtime, SceneNode root,
        VirtualHeightIndex<K> heights) {
        this.runtime = runtime;
        this.root = root;
        this.heights = heights;
    }

    void reset() {
        correction = null;
        observed = null;
        lastIntent = 0L;
        end = null;
        reveal = null;
    }

    /**
     * Unlike reset, this keeps the anchor state and only drops end-follow and reveal.
     */
    void unavailable() {
        end = null;
        reveal = null;
    }

    void dataReordered() { correction = null; }

    boolean endPending() { return end != null; }

    boolean revealPending() { return reveal != null; }

    K endKey() { return end == null ? null : end.key; }

    K revealKey() { return reveal == null ? null : reveal.key; }

    long observedIntent() { return lastIntent; }

    /**
     * There is nothing to hold at offset 0. An existing correction is never overwritten, and the
     * current revision is stamped so observeIntent discards the correction after newer scroll
     * input.
     */
    void beginAnchor(int offset) {
        if (correction == null && observed != null && observed.key != null
            && offset > 0) {
            correction = new Anchor<>(observed.key, observed.within,
                runtime.scrollIntentRevision(root));
        }
    }

    void validate() {
        boolean interactive = runtime.interactive(root);
        // The reveal is dropped if its key has left the index, if the root is not interactive, if
        // its focus range has ended, or if a focus reveal's intent no longer holds.
        if (reveal != null && (
            heights.position(reveal.key) < 0 || !interactive
                || !reveal.range.active()
                || reveal.focus && !reveal.intent.getAsBoolean())) {
            reveal = null;
        }
        // End-follow is dropped once its key is no longer the last row, including when the
        // collection is empty.
        if (end != null && (heights.size() == 0
            || !Objects.equals(end.key, heights.key(heights.size() - 1))
            || !interactive || !end.range.active())) {
            end = null;
        }
    }

    /**
     * A different revision means newer scroll input, so neither the old correction nor the old
     * end-follow applies.
     */
    void observeIntent(long intent) {
        if (correction != null && correction.intent != intent) {
            correction = null;
        }
        if (end != null && (end.intent != intent || !end.range.active()
            || !runtime.interactive(root))) {
            end = null;
        }
    }

    /**
     * Adds the keys whose rows must stay materialized. The correction key is added only while it
     * is still in the index.
     */
    void retain(Set<K> needed) {
        if (correction != null && heights.position(correction.key) >= 0) {
            needed.add(correction.key);
        }
        if (end != null) {
            needed.add(end.key);
        }
        if (reveal != null) {
            needed.add(reveal.key);
        }
    }

    /**
     * A request replaces any end-follow. Only focus requests carry an intent, reusing the given
     * one or starting a new one, which is why validate checks reveal.focus first.
     */
    void request(K key, boolean focus,
        Function<SceneNode, SceneNode> select,
        SceneFocusRouter.IntentHandle intent) {
        end = null;
        reveal = new Reveal<>(key, focus,
            Objects.requireNonNull(select, "焦点目标准备"),
            runtime.focusRouter().captureRange(),
            focus ? intent == null ? runtime.focusRouter().beginIntent()
                : intent : null);
    }

    /**
     * With previous maximum 500, a request of 500 or more arms following on the current last key
     * and drops the correction, while 499 clears it. When content fits (maximum 0) it never
     * follows.
     */
    void scrollRequested(int requested, SceneScrollViewport.Snapshot previous) {
        if (requested >= previous.maximum && previous.maximum > 0
            && heights.size() > 0) {
            end = new End<>(heights.key(heights.size() - 1),
                runtime.scrollIntentRevision(root),
                runtime.focusRouter().captureRange());
            correction = null;
        } else {
            end = null;
        }
    }

    /**
     * Requires end to be set, since end.intent is read.
     */
    void correctEnd(SceneGeometryView.Entry view) {
        correction = null;
        runtime.correctScrollPosition(root, end.intent,
            view.scrollMaximum);
    }

    /**
     * A placed row counts as visible when its bottom plus the root padding is within the viewport
     * bottom. For example, with view y=0 h=300, row y=250 h=40 and padding 10, 300<=300 holds. The
     * long casts keep the sums from overflowing. An unplaced row counts only if it was omitted.
     */
    boolean finishEnd(SceneGeometryView geometry, SceneNode row,
        boolean omitted, boolean prepared, int offset) {
        SceneGeometryView.Entry view = geometry.get(root);
        SceneGeometryView.Entry placed = row == null ? null : geometry.get(row);
        boolean visible = placed == null ? omitted
            : (long) placed.box.y + placed.box.height + root.padding()
            <= (long) view.box.y + view.box.height;
        if (prepared && visible && offset == view.scrollMaximum) {
            end = null;
            return true;
        }
        return false;
    }

    /**
     * Returns true when the reveal finished or was abandoned, and false while it still has to
     * wait. It requires reveal to be set, and an omitted row ends the request at once.
     */
    boolean advanceReveal(SceneGeometryView geometry, SceneNode row,
        boolean omitted, boolean prepared) {
        if (omitted) {
            reveal = null;
            return true;
        }
        if (row == null || geometry.get(row) == null) {
            return false;
        }
        Reveal<K> request = reveal;
        // A false result means issueReveal dropped or replaced the request, which either way ends
        // this one.
        if (request.target == null && !issueReveal(request, row)) {
            return true;
        }
        SceneNode target = request.target.node();
        if (!request.target.active() || !runtime.interactive(target)
            || !contains(row, target)) {
            reveal = null;
            return true;
        }
        LayoutBox region = runtime.domain().readOnly(
            () -> SceneGeometry.revealRegion(target, root, geometry));
        LayoutBox window = SceneGeometry.revealWindow(root, geometry);
        // A missing region counts as not reached, while a zero-sized region or window counts as
        // reached because there is nothing to scroll. Otherwise the reveal is reached when the
        // needed delta is 0.
        boolean reached = region != null && (region.width == 0
            || region.height == 0 || window.width == 0 || window.height == 0
            || SceneGeometry.revealDelta(region.y, region.height,
            window.y, window.height) == 0L);
        if (reached && prepared) {
            reveal = null;
            return true;
        }
        if (!reached) {
            runtime.requestInputReveal(target);
        }
        return false;
    }

    /**
     * select and navigateTo run outside code that can replace reveal, so identity is re-checked
     * after each. The method returns true only if this request is still current with a mounted
     * target.
     */
    private boolean issueReveal(Reveal<K> request, SceneNode row) {
        SceneNode target = request.focus ? request.select.apply(row) : row;
        if (reveal != request) {
            return false;
        }
        if (target == null || request.focus
            && (!request.intent.getAsBoolean() || !target.focusable()
            || !contains(row, target) || target.runtime() != runtime
            || !runtime.interactive(target))) {
            reveal = null;
            return false;
        }
        request.target = runtime.captureMount(target);
        if (request.focus) {
            if (!request.intent.navigateTo(request.target) || reveal != request) {
                if (reveal == request) {
                    reveal = null;
                }
                return false;
            }
        } else {
            runtime.requestInputReveal(target);
        }
        return reveal == request;
    }

    /**
     * Anchors only on a row whose height is known. within is clamped to [0, height-1], so start
     * 1200, height 40 and within 55 give 1239. Zero-height rows or offsets beyond int skip the
     * scroll, but the correction is still cleared.
     */
    void correctAnchor() {
        if (correction == null || !heights.known(correction.key)) {
            return;
        }
        int position = heights.position(correction.key);
        if (position >= 0 && heights.height(position) > 0) {
            long desired = heights.start(position)
                + Math.min(Math.max(0L, correction.within),
                heights.height(position) - 1L);
            if (desired <= Integer.MAX_VALUE) {
                runtime.correctScrollPosition(root, correction.intent,
                    (int) desired);
            }
        }
        correction = null;
    }

    /**
     * lastIntent is always refreshed. For rows starting at 300 and an offset of 320, the anchor
     * becomes that row with within 20; past the end, at returns size, so the key is null.
     */
    void remember(int offset) {
        lastIntent = runtime.scrollIntentRevision(root);
        if (correction != null) {
            return;
        }
        int position = heights.at(offset);
        K key = position < heights.size() ? heights.key(position) : null;
        observed = new Anchor<>(key, key == null ? 0L
            : (long) offset - heights.start(position),
            runtime.scrollIntentRevision(root));
    }

    /**
     * Walks parents from target itself, so a row contains itself.
     */
    private static boolean contains(SceneNode row, SceneNode target) {
        for (SceneNode cursor = target; cursor != null; cursor = cursor.parent()) {
            if (cursor == row) {
                return true;
            }
        }
        return false;
    }
}
