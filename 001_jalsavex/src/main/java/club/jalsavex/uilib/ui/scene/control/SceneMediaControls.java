/*
 * Builds a reactive player panel around an existing MediaSession. The panel holds a seek timeline,
 * play and mute buttons with a time label and a volume slider, a seek preview label, an error
 * line, a status row and a collapsible grid of precise input fields. Every label reads a
 * MediaSnapshot signal from a MediaViewPump view, and the root node attaches that view when it is
 * bound into a runtime. Actions call the session directly and read session.snapshot() for current
 * values. The static toggle, liveEdge and label helpers are shared by the panel and by the
 * keyboard-driven Viewing control that viewing() wraps around any content. A failure at the
 * "live-window" stage that still has a seekable range is treated as recoverable, not as a reason
 * to disable controls.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.media.MediaRange;
import club.jalsavex.uilib.ui.media.MediaSession;
import club.jalsavex.uilib.ui.media.MediaSnapshot;
import club.jalsavex.uilib.ui.media.MediaState;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.edit.SceneEditState;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.video.MediaViewPump;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * 只绑定 {@link MediaSession} 的标准播放器控件组合。
 *
 * <p>本类不创建、不销毁会话也不选择渲染后端；应用层可复用它并自由替换 SceneGraph 外壳。</p>
 */
public final class SceneMediaControls {
    private SceneMediaControls() {}

    public static SceneNode create(ScenePageContext page, MediaSession session) {
        return create(page, session, page.theme());
    }

    public static SceneNode create(ScenePageContext page, MediaSession session, ReadableSignal<SceneTheme> theme) {
        return new Controls(page, session, theme).create();
    }

    /**
     * Holds the state of one panel: the appearance scope owned by the root, the pump view whose
     * snapshot drives every label, a signal that shows or hides the precise fields, and a signal
     * holding the last interaction error, where an empty string means no error.
     */
    private static final class Controls {
        private final ScenePageContext page;
        private final MediaSession session;
        private final ReadableSignal<SceneTheme> theme;
        private final SceneAppearance style;
        private final MediaViewPump pump;
        private final MediaViewPump.View view;
        private final ReadableSignal<MediaSnapshot> state;
        private final Signal<Boolean> precise;
        private final Signal<String> interaction;

        Controls(ScenePageContext page, MediaSession session, ReadableSignal<SceneTheme> theme) {
            this.page = page;
            this.session = session;
            this.theme = theme;
            style = new SceneAppearance(page, theme);
            pump = page.mediaViews();
            // The view is only created here; pump.attach in create() binds it to the runtime
            // domain once the root is mounted.
            view = pump.view(page.domain(), session);
            state = view.snapshot();
            precise = page.domain().signal(false);
            interaction = page.domain().signal("");
        }

        SceneNode create() {
            SceneNode timeline = timelineControl();
            // A second preview signal is taken from the same timeline node, so the label under the
            // buttons shows the target time during a drag.
            ReadableSignal<SceneSlider.Preview> preview = SceneSlider.preview(timeline);
            SceneNode root = SceneAppearance.column(8).own(style.scope);
            // Attaching at bind time ties the view to whichever runtime domain actually hosts the
            // root.
            root.bind((runtime, node, owner) -> pump.attach(view, runtime.domain()));
            root.add(timeline)
                    .add(playbackButtons())
                    .add(style.label(() -> preview.get().active
                            ? "定位预览 " + clock(Math.round(preview.get().value)) : "", .85f, true)
                            .bind(NodeBinding.value(() -> preview.get().active, SceneNode::visible)))
                    .add(style.error(interaction))
                    .add(statusRow())
                    .add(preciseFields().bind(NodeBinding.value(precise, SceneNode::visible)));
            return root;
        }

        private SceneNode timelineControl() {
            // The slider's first callback is a no-op and seekPreview is passed as the second, so
            // the session moves only through seekPreview. The model is recomputed from the
            // snapshot through timeline().
            SceneNode timeline = SceneSlider.create(page, () -> timeline(state.get()),
                    value -> {}, this::seekPreview, theme);
            ReadableSignal<SceneSlider.Preview> preview = SceneSlider.preview(timeline);
            SceneTooltip.attach(page, timeline, () -> SceneTooltip.Content.text(
                            preview.get().active
                                    ? "跳转到 " + clock(Math.round(preview.get().value))
                                    : seekRange(state.get()), "← / → · Home / End"),
                    () -> new SceneTooltip.Options(), theme);
            return timeline;
        }

        private void seekPreview(double value) {
            // Reads the session's own snapshot rather than the view signal, because the seekable
            // range may have moved since the slider was drawn. A target outside the range is
            // refused with a message instead of being sent.
            MediaRange range = session.snapshot().info.seekable;
            long target = Math.round(value);
            if (range == null || !range.contains(target)) {
                interaction.set("时间范围已变化，请重新选择位置");
                return;
            }
            try {
                // A successful seek clears any earlier message, and a rejection from the session
                // becomes the visible error text.
                session.seek(target);
                interaction.set("");
            } catch (IllegalArgumentException | IllegalStateException failure) {
                interaction.set(failure.getMessage());
            }
        }

        private SceneNode playbackButtons() {
            SceneNode buttons = SceneAppearance.row(10);
            buttons.add(style.action(() -> playLabel(state.get()), null,
                    () -> toggle(session), SceneAppearance.Role.PRIMARY));
            buttons.add(style.action(() -> state.get().muted ? "取消静音" : "静音", null,
                    () -> session.muted(!session.snapshot().muted), SceneAppearance.Role.OUTLINE));
            // The buttons stay enabled unless the session is closed, or has failed for a reason
            // other than an expired live window. After that one failure the play button can still
            // return to live.
            buttons.bind(NodeBinding.value(() -> state.get().state != MediaState.CLOSED
                    && (state.get().state != MediaState.FAILED || liveExpired(state.get())),
                    SceneNode::enabled));
            buttons.add(style.label(() -> timeLabel(state.get()), 1f, false)
                    .size(Size.fill(1), Size.natural()));
            buttons.add(volumeSlider());
            // This "back to live" button shows only for live sources, meaning an unknown duration
            // with a seekable range. It hides while the live window has expired, because the play
            // button then offers the same action.
            return buttons.add(style.action(() -> "回到直播", null,
                    () -> liveEdge(session), SceneAppearance.Role.OUTLINE)
                    .bind(NodeBinding.value(() -> !state.get().info.durationKnown() && state.get().info.seekable != null
                            && !liveExpired(state.get()), SceneNode::visible)));
        }

        private SceneNode volumeSlider() {
            // The volume model spans 0 to 1 in steps of 0.01 and is disabled once the session is
            // closed; its first callback writes straight to session.volume. The tooltip shows, for
            // example, 0.456 as "音量 46%".
            SceneNode slider = SceneSlider.create(page, () -> new SceneSlider.Model(
                    0, 1, .01, state.get().volume, state.get().state != MediaState.CLOSED),
                    session::volume, value -> {}, theme).size(Size.fixed(110), Size.natural());
            return SceneTooltip.attach(page, slider, () -> SceneTooltip.Content.text(
                            "音量 " + String.format(Locale.ROOT, "%.0f%%", state.get().volume * 100),
                            "← / →"), () -> new SceneTooltip.Options(), theme);
        }

        private SceneNode statusRow() {
            return SceneAppearance.row(8)
                    .add(style.label(() -> status(state.get()), .9f, true)
                            .size(Size.fill(1), Size.natural()))
                    .add(style.action(() -> precise.get() ? "收起精确控制" : "精确控制", null,
                            () -> precise.set(!precise.get()), SceneAppearance.Role.GHOST));
        }

        private SceneNode preciseFields() {
            return SceneGrid.create(page, () -> new SceneGrid.Policy(
                    Math.round(style.colors.get().textStyle.logicalEm * 18f), 16, 16))
                    .add(volumeField())
                    .add(seekField());
        }

        private SceneNode volumeField() {
            // The edit state starts from the volume at construction time; later changes made
            // elsewhere are pushed in by the effect below.
            SceneEditState volume = new SceneEditState(page.domain(), Double.toString(state.get().volume));
            SceneNode field = SceneTextField.create(page, volume, () -> style.colors.get().editorTheme(),
                    () -> state.get().state == MediaState.CLOSED, submission -> {
                        try {
                            // Accepts only finite numbers from 0 to 1. Input such as "1.5", "NaN"
                            // or non-numeric text is rejected, since NumberFormatException is an
                            // IllegalArgumentException, and the failure message is shown under the
                            // field.
                            double value = Double.parseDouble(submission.text.trim());
                            if (!Double.isFinite(value) || value < 0 || value > 1) {
                                throw new IllegalArgumentException("音量须为0到1");
                            }
                            session.volume(value);
                            volume.accept(submission, Double.toString(value));
                        } catch (IllegalArgumentException | IllegalStateException failure) {
                            volume.reject(submission, failure.getMessage());
                        }
                    }, SceneTextField.SubmitPolicy.CONFIRM, () -> "音量（0到1）", false);
            // The effect is owned by style.scope, so it ends when the panel's root is disposed. It
            // re-syncs the field text whenever the snapshot volume changes, for example after a
            // slider drag or an arrow key.
            page.domain().effect(style.scope, () -> volume.synchronizeExternal(
                    Double.toString(state.get().volume)));
            return SceneAppearance.column(8)
                    .add(style.label(() -> "音量 " + String.format(Locale.ROOT, "%.0f%%",
                            state.get().volume * 100), .9f, false))
                    .add(style.field(field))
                    .add(style.error(() -> volume.snapshot().get().error));
        }

        private SceneNode seekField() {
            SceneEditState seek = new SceneEditState(page.domain(), "");
            SceneNode field = SceneTextField.create(page, seek, () -> style.colors.get().editorTheme(),
                    () -> state.get().info.seekable == null || state.get().state == MediaState.CLOSED,
                    submission -> {
                        try {
                            // Converts decimal seconds to nanoseconds exactly, rounding half up:
                            // "12.3456789015" becomes 12345678901.5 and then 12345678902. Values
                            // too large for a long throw ArithmeticException from longValueExact
                            // and are rejected like other bad input.
                            long nanos = new BigDecimal(submission.text.trim()).movePointRight(9)
                                    .setScale(0, RoundingMode.HALF_UP).longValueExact();
                            // The range is checked against the session's snapshot at submit time,
                            // not against the range shown in the label.
                            MediaRange range = session.snapshot().info.seekable;
                            if (range == null || !range.contains(nanos)) {
                                throw new IllegalArgumentException("定位目标不在当前有效范围");
                            }
                            session.seek(nanos);
                            seek.accept(submission, submission.text.trim());
                        } catch (ArithmeticException | IllegalArgumentException | IllegalStateException failure) {
                            seek.reject(submission, failure.getMessage());
                        }
                    }, SceneTextField.SubmitPolicy.CONFIRM, () -> "输入秒数，Enter 确认", false);
            return SceneAppearance.column(8)
                    .add(style.label(() -> "跳转到", .9f, false))
                    .add(style.field(field))
                    .add(style.label(() -> seekRange(state.get()), .85f, true))
                    .add(style.error(() -> seek.snapshot().get().error));
        }
    }

    /** 为既有视图附加空格、方向键和 M 键控制。 */
    public static SceneNode viewing(ScenePageContext page, MediaSession session, SceneNode content) {
        return viewing(page, session, content, page.theme());
    }

    public static SceneNode viewing(ScenePageContext page, MediaSession session,
                                    SceneNode content, ReadableSignal<SceneTheme> theme) {
        // The empty onClick combined with clickFocus lets a click focus the area, so Viewing
        // receives the key events.
        SceneNode area = new SceneNode()
                .control(new Viewing(session))
                .size(Size.fill(1), Size.fill(1))
                .focusable(true).clickFocus(true)
                .onClick(() -> {})
                .add(content);
        return SceneTooltip.attach(page, area, () -> SceneTooltip.Content.text("播放区域",
                "Space 播放/暂停 · ←/→ 5秒 · ↑/↓ 音量 · M 静音"),
                () -> new SceneTooltip.Options().width(30), theme);
    }

    /**
     * Keyboard control for a viewing area. Space or activation toggles playback, left and right
     * seek 5 seconds, up and down change volume by 0.05, and the m key toggles mute. edit returns
     * true only for events it acts on, so other events pass on.
     */
    private static final class Viewing extends SceneAppearance.Flow {
        final MediaSession session;

        Viewing(MediaSession session) {
            this.session = session;
        }

        @Override
        public boolean edit(SceneNode node, SceneEditEvent event, SceneGeometryView geometry) {
            MediaSnapshot current = session.snapshot();
            // Input is ignored when the session is closed, and while an input-method composition
            // is in progress or is the source of the event, so typing through an input method
            // never triggers shortcuts.
            if (current.state != MediaState.CLOSED && !event.compositionEvent
                    && event.compositionSource == null) {
                if (event.command == null) {
                    return text(event.text, current);
                }
                switch (event.command) {
                    case ACTIVATE_ONLY:
                    case SPACE:
                        SceneMediaControls.toggle(session);
                        return true;
                    case LEFT:
                    case RIGHT:
                        seek(current, event.command == SceneEditEvent.Command.LEFT
                                ? -5_000_000_000L : 5_000_000_000L);
                        return true;
                    case UP:
                    case DOWN:
                        // Volume is clamped to the 0 to 1 range: 0.98 plus 0.05 gives 1, and 0.02
                        // minus 0.05 gives 0.
                        session.volume(Math.max(0, Math.min(1, current.volume
                                + (event.command == SceneEditEvent.Command.UP ? .05 : -.05))));
                        return true;
                    default:
                        return false;
                }
            }
            return false;
        }

        private boolean text(String text, MediaSnapshot current) {
            // The match ignores case, so both "m" and "M" toggle mute; any other text is left
            // unhandled.
            if (!"m".equalsIgnoreCase(text)) {
                return false;
            }
            session.muted(!current.muted);
            return true;
        }

        private void seek(MediaSnapshot current, long step) {
            MediaRange range = current.info.seekable;
            // Without a seekable range, or while failed, no seek happens, yet edit still reports
            // the arrow key as handled.
            if (range == null || current.state == MediaState.FAILED) {
                return;
            }
            // Forward steps are clamped to the range end, with a guard against long overflow near
            // Long.MAX_VALUE; backward steps are clamped to the range start. Example: at position
            // 3 s in a 0–60 s range, the left arrow gives max(0, −2 s) = 0.
            long target = step > 0
                    ? Math.min(range.endNanos, current.positionNanos > Long.MAX_VALUE - step
                    ? Long.MAX_VALUE : current.positionNanos + step)
                    : Math.max(range.startNanos, current.positionNanos + step);
            try {
                // A target the session rejects with IllegalArgumentException is dropped without
                // any message.
                session.seek(target);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Chooses the single play-button action from the current snapshot. An expired live window
     * jumps back to the live edge. An ended session restarts from the seekable start, or reopens
     * its source when nothing is seekable, and then plays. Otherwise the play intent, not the
     * displayed state, decides between pause and play.
     */
    public static void toggle(MediaSession session) {
        MediaSnapshot current = session.snapshot();
        if (liveExpired(current)) {
            liveEdge(session);
            return;
        }
        if (current.state == MediaState.ENDED) {
            if (current.info.seekable != null) {
                session.seek(current.info.seekable.startNanos);
            } else {
                session.source(current.source);
            }
            session.play();
            return;
        }
        if (current.playIntent) {
            session.pause();
        } else {
            session.play();
        }
    }

    /** 后端已报告时间移出直播缓存；移动起点后可继续播放的错误不应禁用控制。 */
    private static boolean liveExpired(MediaSnapshot current) {
        // A seekable range is also required, because liveEdge needs one to recover.
        return current.failure != null
                && "live-window".equals(current.failure.stage)
                && current.info.seekable != null;
    }

    /**
     * Acts only on live sources, meaning a seekable range with an unknown duration. It seeks to 2
     * seconds before the window end, but never before its start, then plays. A 10–70 s range gives
     * 68 s; a 0–1 s range gives 0.
     */
    public static void liveEdge(MediaSession session) {
        MediaSnapshot current = session.snapshot();
        MediaRange range = current.info.seekable;
        if (range == null || current.info.durationKnown()) {
            return;
        }
        session.seek(Math.max(range.startNanos, range.endNanos - 2_000_000_000L));
        session.play();
    }

    private static String playLabel(MediaSnapshot current) {
        // The branch order follows toggle, so the label always names the action a click will take.
        return liveExpired(current) ? "回到直播"
                : current.state == MediaState.ENDED
                ? (current.info.seekable == null ? "重新打开" : "重新播放")
                : current.playIntent ? "暂停" : "播放";
    }

    private static String timeLabel(MediaSnapshot current) {
        if (!current.info.durationKnown() && current.info.seekable != null) {
            // Shows how far playback trails the live window end: with the end at 70 s and the
            // position at 65.5 s, this gives "4.5 秒". A position past the end shows 0.
            return "直播 · 落后 " + String.format(Locale.ROOT, "%.1f 秒",
                    Math.max(0, current.info.seekable.endNanos - current.positionNanos) / 1_000_000_000d);
        }
        return clock(current.positionNanos) + " / "
                + (current.info.durationKnown() ? clock(current.info.durationNanos) : "未知时长");
    }

    /**
     * An empty or inverted range would give the slider no span, so it falls back to a disabled 0–1
     * model. Otherwise the step is 1 ms and the keyboard step is 5 s, and the snapshot generation
     * is passed as the model token.
     */
    private static SceneSlider.Model timeline(MediaSnapshot state) {
        MediaRange range = state.info.seekable;
        boolean valid = range != null && range.endNanos > range.startNanos;
        SceneSlider.Model model = new SceneSlider.Model(
                valid ? range.startNanos : 0, valid ? range.endNanos : 1, 1_000_000,
                state.positionNanos, valid && state.state != MediaState.CLOSED
                && state.state != MediaState.FAILED).token(state.generation)
                .keyboardStep(5_000_000_000L);
        MediaRange buffered = state.info.buffered;
        return buffered == null ? model : model.buffered(buffered.startNanos, buffered.endNanos);
    }

    private static String seekRange(MediaSnapshot snapshot) {
        MediaRange range = snapshot.info.seekable;
        return range == null ? "当前来源不可定位"
                : String.format(Locale.ROOT, "可定位 %.1f–%.1f 秒",
                range.startNanos / 1_000_000_000d, range.endNanos / 1_000_000_000d);
    }

    private static String clock(long nanos) {
        // Negative positions clamp to 0, and minutes are not wrapped into hours: 125 s gives
        // "02:05" and 3725 s gives "62:05".
        long seconds = Math.max(0, nanos) / 1_000_000_000L;
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private static String status(MediaSnapshot snapshot) {
        // Checked before the generic failure branch, because an expired live window also carries a
        // failure.
        if (liveExpired(snapshot)) {
            return "暂停位置已离开直播窗口，请选择有效位置或回到直播。";
        }
        if (snapshot.failure != null) {
            return "播放失败 · " + snapshot.failure.stage + "：" + snapshot.failure.cause.getMessage();
        }
        // For live sources, the window bounds are put before the playing, paused, seeking and
        // buffering texts.
        String window = !snapshot.info.durationKnown() && snapshot.info.seekable != null
                ? "直播窗口 " + clock(snapshot.info.seekable.startNanos) + "–"
                + clock(snapshot.info.seekable.endNanos) + " · " : "";
        switch (snapshot.state) {
            case LOADING:
                return "正在加载媒体…";
            case PLAYING:
                return window + "正在播放";
            case PAUSED:
                return window + "已暂停";
            case SEEKING:
                return window + "正在定位…";
            case BUFFERING:
                return window + "正在缓冲…";
            case ENDED:
                return "播放已结束";
            case CLOSED:
                return "播放已关闭";
            default:
                return "准备就绪";
        }
    }
}
