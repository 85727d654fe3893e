/*
 * Immutable pointer event that carries one position in two forms: world coordinates fixed when the
 * event is made, and target coordinates in the frame of the geometry it was last projected into.
 * The static factories build events in the identity frame, so target and world coordinates start
 * out equal. in() derives new target coordinates from the world coordinates through the inverse of
 * a geometry's transform, world() returns the event to the identity frame, and at() only restamps
 * the time. Every path ends in the full constructor, which rounds the precise coordinates into the
 * integer aliases.
 */
package club.jalsavex.uilib.ui.scene.input;

import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;

import java.util.Objects;

/**
 * 描述场景指针输入的单个平台事件。
 *
 * <p>同一个结构同时携带局部坐标和世界坐标，用来区分“命中判断者当前使用的目标
 * 坐标”与“需要稳定识别位置的全局语义”。</p>
 * <p>事件还保存高精度坐标与产生时间。</p>
 */
public final class ScenePointerEvent {
    /**
     * 平台没有提供滚轮阶段时使用的本地单脉冲语义。该值只服务历史构造入口；
     * 真实跨平台输入应根据滚动事实选择 {@link ScrollPhase#UPDATE}。
     */
    public enum ScrollPhase { DISCRETE, UPDATE, END, MOMENTUM }

    public enum Kind { DOWN, MOVE, UP, CANCEL, ALL_BUTTONS_RELEASED, SCROLL, SYNTHETIC_ACTIVATION }

    public final Kind kind;

    /** 只对 {@link Kind#DOWN} 和 {@link Kind#UP} 有意义。 */
    public final int button;

    /**
     * 目标坐标系中的离散像素。这别名保留旧整数调用方的含义；新管线应读取
     * {@link #preciseX} 和 {@link #preciseY}，避免把子像素输入提前截断。
     */
    public final int x;
    public final int y;
    public final int delta;

    /**
     * 目标坐标系中的浮点像素。离散坐标由它四舍五入得到。
     */
    public final double preciseX;
    public final double preciseY;

    /**
     * Frame the precise coordinates are expressed in; it is IDENTITY for factory-built events, and
     * in() compares against it to skip re-projection when the target frame is unchanged.
     */
    private final SceneTransform frame;

    /** 事件产生时间（纳秒）。 */
    public final long timeNanos;
    public final ScrollPhase scrollPhase;

    /**
     * 世界坐标是跨目标的稳定语义。
     * 普通平台事件的世界和场景坐标相同；路由期间把同一份世界坐标映射到
     * 各自几何。
     */
    public final double worldX;
    public final double worldY;

    /**
     * Stamps the current System.nanoTime() and the DISCRETE phase; every factory except
     * scrollGesture comes through here.
     */
    private ScenePointerEvent(Kind kind, int button, int x, int y, int delta) {
        this(kind, button, x, y, delta, System.nanoTime(), ScrollPhase.DISCRETE);
    }

    private ScenePointerEvent(Kind kind, int button, int x, int y, int delta,
                              long timeNanos, ScrollPhase scrollPhase) {
        // World coordinates start equal to the given integer position, in the identity frame.
        this(kind, button, x, y, delta, timeNanos, scrollPhase, x, y,
                SceneTransform.IDENTITY);
    }

    private ScenePointerEvent(Kind kind, int button, double x, double y,
                              int delta, long timeNanos,
                              ScrollPhase scrollPhase,
                              double worldX, double worldY,
                              SceneTransform frame) {
        this.worldX = worldX;
        this.worldY = worldY;
        this.preciseX = x;
        this.preciseY = y;
        this.frame = frame;
        this.timeNanos = timeNanos;
        this.scrollPhase = Objects.requireNonNull(scrollPhase, "滚动输入阶段");
        this.kind = kind;
        this.button = button;
        // Math.round rounds halves upward, so a precise 2.5 gives 3 and -2.5 gives -2.
        this.x = (int) Math.round(x);
        this.y = (int) Math.round(y);
        this.delta = delta;
    }

    public ScenePointerEvent at(long replacementTimeNanos) {
        return new ScenePointerEvent(kind, button, preciseX, preciseY, delta,
                replacementTimeNanos, scrollPhase, worldX, worldY, frame);
    }

    public ScenePointerEvent in(SceneGeometryView geometry) {
        SceneTransform next = geometry.coordinateTransform();
        if (next.equals(frame)) {
            return this;
        }
        // Projection always starts from the world coordinates, not the current target ones, so
        // chaining in() calls across several geometries never compounds transforms.
        SceneTransform inverse = next.inverse();
        // A null inverse marks a frame that cannot be inverted; the event is refused instead of
        // being projected.
        if (inverse == null) {
            throw new IllegalArgumentException(
                    "指针目标坐标系不可逆，必须先取消联系");
        }
        return new ScenePointerEvent(kind, button,
                inverse.x(worldX, worldY), inverse.y(worldX, worldY), delta,
                timeNanos, scrollPhase, worldX, worldY, next);
    }

    public ScenePointerEvent world() {
        // An event already in an identity frame is returned as is; otherwise the world coordinates
        // become the target coordinates.
        return frame.identity() ? this : new ScenePointerEvent(kind, button,
                worldX, worldY, delta, timeNanos, scrollPhase,
                worldX, worldY, SceneTransform.IDENTITY);
    }

    public static ScenePointerEvent scrollGesture(
            int x, int y, int delta, ScrollPhase phase, long timeNanos) {
        return new ScenePointerEvent(Kind.SCROLL, -1, x, y, delta,
                timeNanos, phase);
    }

    public static ScenePointerEvent down(int button, int x, int y) {
        return button(Kind.DOWN, button, x, y);
    }

    public static ScenePointerEvent up(int button, int x, int y) {
        return button(Kind.UP, button, x, y);
    }

    private static ScenePointerEvent button(Kind kind, int button, int x, int y) {
        // Only button events validate the number; the other kinds store -1 as a no-button marker.
        if (button < 0) {
            throw new IllegalArgumentException("物理按钮号不能为负");
        }
        return new ScenePointerEvent(kind, button, x, y, 0);
    }

    public static ScenePointerEvent move(int x, int y) {
        return new ScenePointerEvent(Kind.MOVE, -1, x, y, 0);
    }

    public static ScenePointerEvent cancel() {
        // Cancel and release events are placed at the origin because callers supply no position.
        return new ScenePointerEvent(Kind.CANCEL, -1, 0, 0, 0);
    }

    /**
     * 显式表达“所有按钮都已释放”。
     */
    public static ScenePointerEvent allButtonsReleased() {
        return new ScenePointerEvent(Kind.ALL_BUTTONS_RELEASED, -1, 0, 0, 0);
    }

    public static ScenePointerEvent scroll(int x, int y, int delta) {
        return new ScenePointerEvent(Kind.SCROLL, -1, x, y, delta);
    }

    /**
     * 表示在目标上完成一次没有平台 DOWN/UP 的等效激活。
     */
    public static ScenePointerEvent syntheticActivation(int x, int y) {
        return new ScenePointerEvent(Kind.SYNTHETIC_ACTIVATION, -1, x, y, 0);
    }
}
