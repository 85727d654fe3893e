/*
 * Declares a slider node for the scene graph whose value comes from an immutable Model signal and
 * is reported through separate change and commit callbacks. Pointer drags write a Preview signal
 * that drives painting and semantics; changed fires on each move and committed on release.
 * Keyboard edits and accessibility actions quantize a value and fire both callbacks at once. With
 * ElasticOptions set, dragging past the track ends stretches the track, and releasing starts a
 * rebound animation through the runtime. Track turns the layout box, theme metrics and current
 * elastic state into geometry for hit testing, value mapping and painting.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.input.ScenePointerEvent;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.motion.ElasticOptions;
import club.jalsavex.uilib.ui.scene.motion.MotionSpec;
import club.jalsavex.uilib.ui.scene.motion.MotionValue;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.paint.ScenePaintShapes;
import club.jalsavex.uilib.ui.scene.runtime.BindingActivation;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticRequest;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.function.DoubleConsumer;

/** 场景图滑杆控制。 */
public final class SceneSlider {

  private SceneSlider() {}

  /** 滑杆声明。 */
  public static final class Model {
    /** 最小值。 */
    public final double min;
    /** 最大值。 */
    public final double max;
    /** 步长。 */
    public final double step;
    /** 键盘步长。 */
    public final double keyStep;
    /** 当前值。 */
    public final double value;
    /** 缓冲起点。 */
    public final double bufferStart;
    /** 缓冲终点。 */
    public final double bufferEnd;
    /** 是否启用。 */
    public final boolean enabled;
    /** 外部提交令牌。 */
    public final long token;
    /** 非空时启用轨道边界弹性；null 保持原来的硬边界行为。 */
    public final ElasticOptions elastic;

    /** 创建滑杆声明。 */
    public Model(double min, double max, double step, double value, boolean enabled) {
      this(min, max, step, step, value, enabled, 0L, Double.NaN, Double.NaN, null);
    }

    /**
     * Validates the range, step and value; the public constructor passes step as keyStep and NaN
     * buffer ends, so no buffer is drawn.
     */
    private Model(
        double min,
        double max,
        double step,
        double keyStep,
        double value,
        boolean enabled,
        long token,
        double bufferStart,
        double bufferEnd,
        ElasticOptions elastic) {
      if (!Double.isFinite(min)
          || !Double.isFinite(max)
          || max < min
          || !Double.isFinite(max - min)
          || !Double.isFinite(step)
          || step <= 0
          || !Double.isFinite(value)) {
        throw new IllegalArgumentException("无效滑杆范围");
      }
      this.min = min;
      this.max = max;
      this.step = step;
      this.keyStep = keyStep;
      // An out-of-range value is clamped rather than rejected: Model(0, 10, 1, 15, true) stores
      // 10.
      this.value = clamp(value, min, max);
      // A zero-width range such as min = max = 5 always yields a disabled model, so no drag can
      // divide by an empty range.
      this.enabled = enabled && max > min;
      this.token = token;
      this.bufferStart = bufferStart;
      this.bufferEnd = bufferEnd;
      this.elastic = elastic;
    }

    /** 创建带缓冲区间的声明。 */
    public Model buffered(double start, double end) {
      if (!Double.isFinite(start) || !Double.isFinite(end) || end < start) {
        throw new IllegalArgumentException("无效缓冲范围");
      }
      return new Model(min, max, step, keyStep, value, enabled, token, start, end, elastic);
    }

    /** 创建独立键盘步长的声明。 */
    public Model keyboardStep(double amount) {
      if (!Double.isFinite(amount) || amount <= 0) {
        throw new IllegalArgumentException("无效键盘步长");
      }
      return new Model(min, max, step, amount, value, enabled, token, bufferStart, bufferEnd, elastic);
    }

    /** 创建带新外部令牌的声明。 */
    public Model token(long token) {
      return new Model(min, max, step, keyStep, value, enabled, token, bufferStart, bufferEnd, elastic);
    }

    /** 启用、关闭或调整边界弹性。 */
    public Model elastic(ElasticOptions options) {
      return new Model(min, max, step, keyStep, value, enabled, token, bufferStart, bufferEnd, options);
    }

    /**
     * Snaps a value to min plus a whole number of steps; values at or beyond either bound return
     * that bound exactly.
     */
    private double quantize(double value) {
      if (value <= min) {
        return min;
      }
      if (value >= max) {
        return max;
      }
      // Math.rint rounds halves to even, and the outer clamp catches a grid point past max: min 0,
      // max 1, step 0.6, value 0.95 gives 0.95/0.6 ≈ 1.58, rounded to 2, so 1.2, clamped to 1.
      return clamp(min + Math.rint((value - min) / step) * step, min, max);
    }
  }

  /** 拖动预览。 */
  public static final class Preview {
    /** 是否正在拖动。 */
    public final boolean active;
    /** 预览值。 */
    public final double value;

    Preview(boolean active, double value) {
      this.active = active;
      this.value = value;
    }
  }

  /** 创建滑杆。 */
  public static SceneNode create(
      ScenePageContext page,
      ReadableSignal<Model> model,
      DoubleConsumer onChange,
      DoubleConsumer onCommit) {
    return create(page, model, onChange, onCommit, page.theme());
  }

  /** 使用局部主题创建滑杆。 */
  public static SceneNode create(
      ScenePageContext page,
      ReadableSignal<Model> model,
      DoubleConsumer onChange,
      DoubleConsumer onCommit,
      ReadableSignal<SceneTheme> theme) {
    // Throws before any node or signal exists if the page domain rejects writes from the calling
    // thread.
    Objects.requireNonNull(page).domain().checkWrite();
    Control control =
        new Control(page, Objects.requireNonNull(onChange), Objects.requireNonNull(onCommit), Objects.requireNonNull(theme));
    SceneNode node =
        new SceneNode()
            .control(control)
            .size(Size.fill(1), Size.natural())
            .focusable(true)
            .clickFocus(true);
    // Set before any binding runs, because track() reads node.style() for theme metrics.
    control.node = node;
    // Applies the theme's text style and stores the layout key in sizing, so a theme change
    // triggers remeasure only when the key differs.
    node.bind(
        NodeBinding.value(
            theme,
            (self, value) -> {
              self.defaultStyle(value.metrics(SceneControlMetrics.Kind.SLIDER).textStyle);
              control.sizing.set(value.metrics(SceneControlMetrics.Kind.SLIDER, self.style()).layoutKey());
            }));
    node.bind(SceneControlBindings.declaration(model, (target, next) -> control.configure(target, next)));
    // 运动策略或交互修订变化时也刷新弹性状态，而不只在声明变化时刷新。
    node.bind(
        SceneControlBindings.declaration(
            () -> {
              control.runtime.motionPolicy().get();
              control.runtime.interactionRevision().get();
              return control.actual.get();
            },
            (target, next) -> control.refreshElastic(target)));
    // Captures the runtime the node is attached to; closing the activation cancels any drag,
    // reverting the preview to the declared value without a commit.
    node.bind(
        (runtime, target, owner) -> {
          control.runtime = runtime;
          return new BindingActivation() {
            @Override
            public void refresh() {}

            @Override
            public void close() {
              control.gesture.cancel();
            }
          };
        });
    return node;
  }

  /** 观察滑杆拖动预览。 */
  public static ReadableSignal<Preview> preview(SceneNode node) {
    if (!(node.control() instanceof Control)) {
      throw new IllegalArgumentException("不是滑杆");
    }
    Control control = (Control) node.control();
    // Returns the getter of the internal preview signal, so callers see live drag values but
    // cannot write them.
    return control.gesture.preview::get;
  }

  /** 观察弹性轴向位移；非弹性与静止时均为 0。 */
  public static ReadableSignal<Double> elasticOffset(SceneNode node) {
    if (!(node.control() instanceof Control)) {
      throw new IllegalArgumentException("不是滑杆");
    }
    Control control = (Control) node.control();
    return control.elastic.offset::get;
  }

  private static double clamp(double value, double min, double max) {
    return Math.max(min, Math.min(max, value));
  }

  /**
   * Holds the last declared model in both a plain field, read by input handling, and the actual
   * signal, read by semantics, paint and the elastic binding.
   */
  private static final class Control implements SceneControl {
    SceneRuntime runtime;
    final Signal<Model> actual;
    final DoubleConsumer changed;
    final DoubleConsumer committed;
    final ReadableSignal<SceneTheme> theme;
    /**
     * Holds the theme's slider layout key; it is the only measure dependency.
     */
    final Signal<Object> sizing;
    SceneNode node;
    final Gesture gesture;
    final Elastic elastic;
    /**
     * Placeholder until the first declaration: a disabled model on 0..1 with value 0.
     */
    Model model = new Model(0, 1, 1, 0, false);

    Control(
        ScenePageContext page,
        DoubleConsumer changed,
        DoubleConsumer committed,
        ReadableSignal<SceneTheme> theme) {
      runtime = page.runtime();
      actual = page.domain().signal(model);
      gesture = new Gesture(page.domain().signal(new Preview(false, 0)));
      elastic = new Elastic(page.domain().signal(Double.valueOf(0)));
      this.changed = changed;
      this.committed = committed;
      this.theme = theme;
      sizing = page.domain().signal(theme.get().metrics(SceneControlMetrics.Kind.SLIDER).layoutKey());
    }

    /**
     * Receives each new declaration from the model binding and keeps the preview consistent with
     * it.
     */
    void configure(SceneNode node, Model next) {
      Objects.requireNonNull(next, "滑杆声明");
      // A new token or a disabled declaration aborts an active drag; otherwise a drag survives and
      // its preview is clamped into the new range.
      boolean invalid = !next.enabled || next.token != model.token;
      model = next;
      actual.set(next);
      node.enabled(next.enabled);
      if (invalid) {
        gesture.cancel();
      } else if (gesture.dragging)
        gesture.publish(true, clamp(gesture.value(), next.min, next.max));
      else gesture.publish(false, next.value);
      // Removing elastic options drops any stretch, rebound and thumb pickup state, so the track
      // returns to its hard edges at once.
      if (next.elastic == null) {
        elastic.clear();
        gesture.resetPickup();
      }
    }

    /**
     * Called whenever the motion policy, interaction revision or declaration changes; a node that
     * is no longer interactive loses its drag.
     */
    void refreshElastic(SceneNode node) {
      if (!runtime.interactive(node)) {
        gesture.cancel();
        return;
      }
      if (model.elastic == null) {
        elastic.clear();
        gesture.resetPickup();
        return;
      }
      elastic.refresh();
    }

    @Override
    public SceneSemantics semantics(SceneNode node) {
      Model model = actual.get();
      Preview preview = gesture.preview.get();
      EnumSet<SceneSemantics.Action> actions = EnumSet.noneOf(SceneSemantics.Action.class);
      if (node.focusable()) actions.add(SceneSemantics.Action.FOCUS);
      // While dragging, value-changing actions are withheld; increment and decrement appear only
      // when the preview is below max or above min.
      if (model.enabled && !preview.active) {
        actions.add(SceneSemantics.Action.SET_VALUE);
        if (preview.value < model.max) actions.add(SceneSemantics.Action.INCREMENT);
        if (preview.value > model.min) actions.add(SceneSemantics.Action.DECREMENT);
      }
      return SceneSemantics.builder(SceneSemantics.Role.SLIDER)
          .range(model.min, model.max, preview.value)
          .actions(actions.toArray(new SceneSemantics.Action[0]))
          .build();
    }

    @Override
    public boolean semanticAction(SceneNode node, SceneSemanticRequest request) {
      // 拖动预览是权威值；同步语义必须失败，不能把外部声明当作更新。
      if (!model.enabled || gesture.dragging) return false;
      // Starts from the preview value, which matches the declared value when no drag is active;
      // changeAndCommit quantizes and clamps the result.
      double next = gesture.value();
      switch (request.action) {
        case INCREMENT:
          next += model.keyStep;
          break;
        case DECREMENT:
          next -= model.keyStep;
          break;
        case SET_VALUE:
          if (!Double.isFinite(request.value)) return false;
          next = request.value;
          break;
        case FOCUS:
        default:
          return false;
      }
      changeAndCommit(next);
      return true;
    }

    @Override
    public List<ReadableSignal<?>> measureDependencies(SceneNode node) {
      return Arrays.asList(sizing);
    }

    @Override
    public List<ReadableSignal<?>> paintDependencies(SceneNode node) {
      return Arrays.asList(theme, gesture.preview, actual, elastic.offset);
    }

    @Override
    public MeasuredSize measure(SceneNode node, Constraints c, SceneTextMeasurer text) {
      SceneControlMetrics metrics = theme.get().metrics(SceneControlMetrics.Kind.SLIDER, node.style());
      return new MeasuredSize(metrics.sliderWidth, metrics.sliderHeight);
    }

    @Override
    public ChildPlacements arrange(
        SceneNode node, LayoutBox box, SceneChildMeasurer children) {
      return new ChildPlacements(Collections.emptyList());
    }

    @Override
    public Object pointerTarget(SceneNode node, SceneGeometryView geometry, int x, int y) {
      SceneGeometryView.Entry entry = geometry.get(node);
      // With elastic enabled the thumb may be drawn outside the layout box on a stretched track,
      // so a hit on the thumb circle also counts as a target.
      return !model.enabled
              || entry == null
              || (!entry.box.contains(x, y)
                  && (model.elastic == null
                      || !track(entry.box).containsThumb(model, gesture.value(), x, y)))
          ? null
          : this;
    }

    @Override
    public boolean pointerTargetValid(SceneNode node, Object target) {
      return model.enabled && target == this;
    }

    @Override
    public boolean capturesPointer() {
      return model.enabled;
    }

    @Override
    public boolean cancelCaptureOnEscape(SceneNode node) {
      return gesture.dragging;
    }

    @Override
    public boolean passiveHover() {
      return true;
    }

    @Override
    public void captureLost(SceneNode node) {
      gesture.cancel();
    }

    @Override
    public void focusChanged(SceneNode node, boolean focused, boolean eligible) {
      if (!focused) gesture.cancel();
    }

    @Override
    public void inputFrameCancelled(SceneNode node) {
      gesture.cancel();
    }

    /**
     * Returns 0 to request input frames every tick while an elastic drag or a nonzero offset is
     * live, and Long.MAX_VALUE to request none.
     */
    @Override
    public long nextInputNanos(SceneNode node) {
      Model model = actual.get();
      Preview preview = gesture.preview.get();
      double offset = elastic.offset.get();
      return model.elastic != null && (preview.active || offset != 0) ? 0L : Long.MAX_VALUE;
    }

    @Override
    public void inputFrame(SceneNode node, SceneGeometryView geometry, long now) {
      synchronizeElastic(node, geometry);
    }

    @Override
    public void inputGeometryChanged(SceneNode node, SceneGeometryView geometry) {
      synchronizeElastic(node, geometry);
    }

    private void synchronizeElastic(SceneNode node, SceneGeometryView geometry) {
      // Has work only with elastic enabled and either a drag or a running rebound.
      if (model.elastic == null || (!gesture.dragging && !elastic.active())) return;
      SceneGeometryView.Entry entry = geometry.get(node);
      if (entry == null || !runtime.interactive(node)) {
        gesture.cancel();
        return;
      }
      Track current = track(entry.box);
      // During a drag the value and stretch are recomputed for the new geometry; otherwise the
      // rebound bounds are tightened to the new track width.
      if (gesture.dragging) gesture.synchronize(current);
      else elastic.constrain(current.baseWidth);
    }

    @Override
    public void preparePointerRelease(SceneNode node, ScenePointerEvent event, SceneGeometryView geometry) {
      // Applies the release position as a final move, so the committed value reflects where the
      // pointer was let go.
      if (gesture.dragging) gesture.move(geometry.get(node).box, event.x);
    }

    @Override
    public void pointer(SceneNode node, ScenePointerEvent event, SceneGeometryView geometry) {
      // Non-primary buttons are ignored only for DOWN and UP; MOVE and CANCEL are still handled.
      if (event.button != 0
          && (event.kind == ScenePointerEvent.Kind.DOWN
              || event.kind == ScenePointerEvent.Kind.UP)) return;
      switch (event.kind) {
        case DOWN:
          if (model.enabled) {
            gesture.begin(geometry.get(node).box, event.x, event.y);
          }
          break;
        case MOVE:
          if (gesture.dragging) gesture.move(geometry.get(node).box, event.x);
          break;
        case UP:
          if (gesture.dragging) gesture.release(node);
          break;
        case CANCEL:
          gesture.cancel();
          break;
        default:
          break;
      }
    }

    @Override
    public boolean edit(SceneNode node, SceneEditEvent event, SceneGeometryView geometry) {
      if (!model.enabled || event.command == null) return false;
      double next = gesture.value();
      switch (event.command) {
        case LEFT:
        case DOWN:
          next -= model.keyStep;
          break;
        case RIGHT:
        case UP:
          next += model.keyStep;
          break;
        case HOME:
          next = model.min;
          break;
        case END:
          next = model.max;
          break;
        case PAGE_DOWN:
          // Page keys move ten keyboard steps: value 0.5 with keyStep 0.1 and PAGE_UP gives 1.5,
          // which quantize clamps to a max of 1.
          next -= model.keyStep * 10;
          break;
        case PAGE_UP:
          next += model.keyStep * 10;
          break;
        case ESCAPE:
          if (!gesture.dragging) return false;
          gesture.cancel();
          return true;
        default:
          return false;
      }
      // Keys are consumed but ignored while a drag is in progress, so the keyboard cannot fight
      // the pointer.
      if (gesture.dragging) return true;
      changeAndCommit(next);
      return true;
    }

    /**
     * Used by keyboard and semantic input: drops elastic state, quantizes, publishes an inactive
     * preview, then fires changed and committed with the same value.
     */
    private void changeAndCommit(double next) {
      elastic.clear();
      gesture.resetPickup();
      next = model.quantize(next);
      gesture.publish(false, next);
      changed.accept(next);
      committed.accept(next);
    }

    /**
     * Builds geometry from the current elastic offset, edge and engagement, so hit tests and paint
     * match what is on screen.
     */
    private Track track(LayoutBox box) {
      return Track.create(
          box,
          theme.get().metrics(SceneControlMetrics.Kind.SLIDER, node.style()),
          model.elastic,
          elastic.offset.get(),
          elastic.edge,
          elastic.engagement(gesture.dragging));
    }

    @Override
    public void paint(
        SceneNode node, SceneGeometryView geometry, PaintPlanBuilder paint) {
      SceneGeometryView.Entry entry = geometry.get(node);
      boolean focusVisible = node.runtime() != null && node.runtime().focusRouter().focusVisible(node);
      track(entry.box)
          .paint(paint, entry.clip, model, gesture.value(), new SceneAppearance.Palette(theme.get()), focusVisible);
    }

    /**
     * Drag state: the Preview signal plus the pointer mapping used to turn pointer x into a value
     * and overshoot.
     */
    private final class Gesture {
      final Signal<Preview> preview;
      /**
       * pointerX is the last pointer x; pointerAdjustment is added to it so a picked-up thumb
       * keeps its offset from the pointer.
       */
      boolean dragging;
      int pointerX;
      double pointerAdjustment;
      /**
       * Scales the visible outside distance into raw overshoot after a pickup; 1 means no scaling.
       */
      double inputScale = 1;
      /**
       * Track at pickup time; while it is set and the pointer has not moved, the value is not
       * recomputed.
       */
      Track pickedTrack;

      Gesture(Signal<Preview> preview) {
        this.preview = preview;
      }

      double value() {
        return preview.get().value;
      }

      /**
       * Sets the signal only on a real change; Double.compare treats NaN as equal to NaN and
       * separates 0.0 from -0.0.
       */
      void publish(boolean active, double value) {
        Preview previous = preview.get();
        if (previous.active != active || Double.compare(previous.value, value) != 0) {
          preview.set(new Preview(active, value));
        }
      }

      void resetPickup() {
        pointerAdjustment = 0;
        inputScale = 1;
        pickedTrack = null;
      }

      /**
       * Reverts the preview to the declared value and stops elastic motion; neither callback
       * fires.
       */
      void cancel() {
        dragging = false;
        elastic.cancel();
        resetPickup();
        publish(false, model.value);
      }

      /**
       * Starts a drag from a pointer press.
       */
      void begin(LayoutBox box, int x, int y) {
        Track current = track(box);
        // Grabbing the thumb during a rebound takes over its current stretched position instead of
        // jumping to the pointer.
        if (model.elastic != null
            && elastic.active()
            && current.containsThumb(model, value(), x, y)) {
          pickThumb(current, x);
          return;
        }
        elastic.clear();
        resetPickup();
        dragging = true;
        // A normal press moves the value to the pressed position right away.
        move(box, x);
      }

      /**
       * Converts the displayed displacement back to raw overshoot and aligns the pointer mapping
       * with it, so the thumb continues from where it is drawn.
       */
      private void pickThumb(Track current, int x) {
        double value = value();
        double offset = elastic.offset.get();
        double raw = elastic.takeOver(current.baseWidth);
        pickedTrack = current;
        pointerX = x;
        dragging = true;
        // 已接管位置决定后续移动差；按值反算会在接近 min/max 时把移动量夹空。
        double position = current.exactPosition(model, value);
        pointerAdjustment = position - x;
        double outside = current.outside(position);
        // Example: the thumb is drawn at 220 with baseRight 200, so outside is 20; if takeOver
        // returns a raw value of 50, inputScale is 2.5. When outside and offset differ in sign or
        // either is zero, the scale stays 1.
        inputScale = outside * offset > 0 ? raw / outside : 1;
        publish(true, value);
        changed.accept(value);
      }

      /**
       * Maps pointer x to a quantized value on the base track and turns any distance beyond the
       * base edges into elastic overshoot.
       */
      void move(LayoutBox box, int x) {
        // An unmoved pointer after pickup only re-reports the value, keeping the taken-over
        // stretch intact.
        if (pickedTrack != null && x == pointerX) {
          changed.accept(value());
          return;
        }
        pickedTrack = null;
        pointerX = x;
        Track current = track(box);
        double position = position();
        double value = current.pointerValue(model, position);
        publish(true, value);
        elastic.follow(current.overshoot(position, inputScale), false);
        changed.accept(value);
      }

      /**
       * Skipped while the picked track's base edges are unchanged, so a layout-neutral frame keeps
       * the picked-up state.
       */
      void synchronize(Track current) {
        if (pickedTrack != null && pickedTrack.sameBase(current)) return;
        pickedTrack = null;
        double position = position();
        publish(true, current.pointerValue(model, position));
        elastic.follow(current.overshoot(position, inputScale), false);
      }

      private double position() {
        return pointerX + pointerAdjustment;
      }

      /**
       * Ends the drag, commits the preview value, and hands the current offset to the rebound.
       */
      void release(SceneNode node) {
        double value = value();
        dragging = false;
        pickedTrack = null;
        publish(false, value);
        elastic.release(node);
        committed.accept(value);
      }
    }

    /**
     * Elastic stretch state: offset is the visible displacement in pixels, and overshoot is the
     * raw pointer distance it was derived from.
     */
    private final class Elastic {
      final Signal<Double> offset;
      final MotionValue rebound = new MotionValue();
      /**
       * edge is the sign of the raw overshoot: -1 stretches the left end, 1 the right end, and 0
       * neither.
       */
      int edge;
      double overshoot;
      /**
       * releaseOrigin is the offset at release and feeds engagement(); scheduled is the handle of
       * the running rebound animation.
       */
      double releaseOrigin;
      AutoCloseable scheduled;

      Elastic(Signal<Double> offset) {
        this.offset = offset;
      }

      boolean active() {
        return rebound.active();
      }

      void cancel() {
        overshoot = 0;
        clear();
      }

      /**
       * Stops any animation and snaps the offset to 0, but keeps overshoot; cancel() also zeroes
       * that.
       */
      void clear() {
        stopScheduled();
        rebound.snap(0, runtime.inputNanos());
        offset.set(0D);
        edge = 0;
        releaseOrigin = 0;
      }

      /**
       * Closing may throw a checked exception, which is rethrown unchecked; the handle is nulled
       * either way.
       */
      private void stopScheduled() {
        if (scheduled == null) return;
        try {
          scheduled.close();
        } catch (Exception failure) {
          throw new IllegalStateException("滑杆回弹释放失败", failure);
        } finally {
          scheduled = null;
        }
      }

      /**
       * Freezes the rebound at its current offset and returns the raw overshoot that maps to it,
       * clamped to plus or minus the track width.
       */
      double takeOver(int width) {
        double current = offset.get();
        stopScheduled();
        rebound.snap(current, runtime.inputNanos());
        overshoot = rawOffset(current, width);
        return overshoot;
      }

      private double rawOffset(double displacement, int width) {
        return clamp(
            model.elastic.overshoot(displacement, runtime.motionPolicy().get()), -width, width);
      }

      /**
       * Maps raw overshoot to displacement under the current motion policy and shows it at once,
       * without animation.
       */
      void follow(double raw, boolean keepEdge) {
        overshoot = raw;
        double current = model.elastic == null ? 0 : model.elastic.displacement(raw, runtime.motionPolicy().get());
        stopScheduled();
        rebound.snap(current, runtime.inputNanos());
        offset.set(current);
        // keepEdge is true only for a refresh during a pickup, so the stretched end stays the
        // same.
        if (!keepEdge) edge = Double.compare(raw, 0D);
        releaseOrigin = 0;
      }

      /**
       * During a drag, reapplies the overshoot under the current policy; during a rebound,
       * re-bounds and retargets it to 0 with the release motion.
       */
      void refresh() {
        if (gesture.dragging) {
          follow(overshoot, gesture.pickedTrack != null);
          return;
        }
        if (!rebound.active()) return;
        long now = runtime.inputNanos();
        // 回弹边界按当前越界量和运动策略重新计算。
        double limit =
            Math.abs(model.elastic.displacement(Math.abs(overshoot), runtime.motionPolicy().get()));
        // Limits the rebound to the displacement of the current overshoot, so a policy change
        // cannot push the offset past it.
        rebound.constrain(-limit, limit, now);
        rebound.retarget(0, runtime.motionPolicy().get().resolve(model.elastic.releaseMotion, true), now);
        offset.set(rebound.value());
        if (!rebound.active()) clear();
      }

      /**
       * After a geometry change, clamps overshoot and the rebound range to the new track width.
       */
      void constrain(int width) {
        overshoot = clamp(overshoot, -width, width);
        double limit = Math.abs(model.elastic.displacement(width, runtime.motionPolicy().get()));
        rebound.constrain(-limit, limit, runtime.inputNanos());
        offset.set(rebound.value());
        if (!rebound.active()) clear();
      }

      /**
       * Starts a rebound from the current offset toward 0 with zero initial velocity; if it
       * finishes at once, state is cleared immediately.
       */
      void release(SceneNode node) {
        if (model.elastic == null) {
          clear();
          return;
        }
        releaseOrigin = offset.get();
        MotionSpec strategy = runtime.motionPolicy().get().resolve(model.elastic.releaseMotion, true);
        rebound.release(releaseOrigin, 0, 0, strategy, runtime.inputNanos());
        offset.set(rebound.value());
        if (rebound.active())
          scheduled = runtime.animate(now -> advance(node, now));
        else clear();
      }

      /**
       * Animation callback; returning false stops scheduling. A node that is no longer interactive
       * cancels the gesture instead.
       */
      private boolean advance(SceneNode node, long now) {
        if (!runtime.interactive(node)) {
          gesture.cancel();
          return false;
        }
        boolean active = rebound.advance(now);
        offset.set(rebound.value());
        if (!active) {
          scheduled = null;
          edge = 0;
          releaseOrigin = 0;
        }
        return active;
      }

      /**
       * 1 while dragging; after release, the share of the release offset that remains:
       * releaseOrigin 30 and offset 15 give 0.5. It is 0 when no release is in progress.
       */
      double engagement(boolean dragging) {
        if (dragging) return 1D;
        return releaseOrigin == 0
            ? 0D
            : Math.min(1D, Math.abs(offset.get() / releaseOrigin));
      }
    }
  }

  /**
   * Geometry of one frame: base edges come from the layout box alone, while left and right include
   * the elastic shift on the stretched end.
   */
  private static final class Track {
    final int baseLeft;
    final int baseRight;
    final int baseWidth;
    final int left;
    final int right;
    final int y;
    final int thickness;
    final int radius;

    Track(
        int baseLeft, int baseRight, int left, int right, int y, int thickness, int radius) {
      this.baseLeft = baseLeft;
      this.baseRight = baseRight;
      this.baseWidth = baseRight - baseLeft;
      this.left = left;
      this.right = right;
      this.y = y;
      this.thickness = thickness;
      this.radius = radius;
    }

    /**
     * Without elastic options the inset comes from theme metrics, capped at half the box width;
     * with them, thickness and thumb radius vary with engagement and stretch.
     */
    static Track create(
        LayoutBox box,
        SceneControlMetrics metrics,
        ElasticOptions options,
        double offset,
        int edge,
        double engagement) {
      float em = metrics.textStyle.logicalEm;
      int inset = Math.min(metrics.sliderInset, box.width / 2);
      int thickness = metrics.sliderThickness;
      int radius = metrics.sliderThumbRadius;
      if (options != null) {
        // 弹性几何必须只用布局盒，不能反馈轨道已经偏移后的命中区。
        inset = Math.min(Math.max(radius + 6, box.width / 10), box.width / 2);
        // 指针边缘连续加粗，并在最大位移处轻微反向变形；释放也跟随位置回弹。
        double resting = clamp(em * 0.85D, 12D, 16D);
        // Example at em 16: resting 13.6, active 19.2; with engagement 1 and no stretch the
        // thickness is 19, and at full stretch it is 19.2 × 0.78 ≈ 15.
        double active = clamp(em * 1.2D, 18D, 22D);
        double stretch = Math.min(1D, Math.abs(offset) / options.maximumDisplacement);
        thickness = Math.max(1, (int) Math.round((resting + (active - resting) * engagement) * (1 - 0.22D * stretch)));
        // The thumb radius is kept at least one pixel larger than half the thickness: thickness 15
        // gives at least 9.
        radius = Math.max(radius, (thickness + 1) / 2 + 1);
      }
      int baseLeft = box.x + inset;
      int baseRight = box.x + box.width - inset;
      // Only the end named by edge moves, by the rounded offset; a negative offset on the left end
      // lengthens the track leftward.
      int left = baseLeft + (edge < 0 ? (int) Math.round(offset) : 0);
      int right = baseRight + (edge > 0 ? (int) Math.round(offset) : 0);
      return new Track(
          baseLeft,
          baseRight,
          left,
          right,
          box.y + box.height / 2,
          thickness,
          radius);
    }

    /**
     * Compares only base edges, which do not depend on the elastic offset.
     */
    boolean sameBase(Track other) {
      return baseLeft == other.baseLeft && baseRight == other.baseRight;
    }

    /**
     * Signed distance beyond the base edges: with base 30..270, x 290 gives 20, x 10 gives -20,
     * and any x inside gives 0.
     */
    double outside(double x) {
      return x - clamp(x, baseLeft, baseRight);
    }

    double overshoot(double x, double inputScale) {
      return clamp(outside(x) * inputScale, -baseWidth, baseWidth);
    }

    /**
     * Uses base edges, so stretch never changes the value: base 30..270, range 0..100, step 1, x
     * 90 gives 60/240 = 0.25, so 25. Math.max(1, ...) avoids dividing by zero on a collapsed
     * track.
     */
    double pointerValue(Model model, double x) {
      double raw =
          model.min
              + (model.max - model.min)
                  * clamp((x - baseLeft) / Math.max(1, baseWidth), 0D, 1D);
      return model.quantize(raw);
    }

    /**
     * Uses the shifted edges, so the thumb rides the stretched track; a zero-width range puts it
     * at left.
     */
    double exactPosition(Model model, double value) {
      double ratio =
          model.max == model.min ? 0D : (clamp(value, model.min, model.max) - model.min) / (model.max - model.min);
      return left + (right - left) * ratio;
    }

    int position(Model model, double value) {
      return (int) Math.round(exactPosition(model, value));
    }

    /**
     * Tests the pixel centre (x + 0.5, y + 0.5) against the thumb circle at its rounded position.
     */
    boolean containsThumb(Model model, double value, int x, int y) {
      double dx = x + 0.5 - position(model, value);
      double dy = y + 0.5 - this.y;
      return dx * dx + dy * dy <= (double) radius * radius;
    }

    /**
     * Paints in order: the full track, an optional buffer span, the filled part up to the value,
     * an optional focus ring, the thumb, and the thumb's inner disc in the background colour.
     */
    void paint(
        PaintPlanBuilder paint,
        LayoutBox clip,
        Model model,
        double value,
        SceneAppearance.Palette colors,
        boolean focusVisible) {
      ScenePaintShapes.rounded(
          paint,
          new LayoutBox(left, y - thickness / 2, Math.max(0, right - left), thickness),
          clip,
          colors.border,
          thickness / 2);
      // The buffer is drawn only when both ends are finite, which holds only after buffered() was
      // called.
      if (Double.isFinite(model.bufferStart) && Double.isFinite(model.bufferEnd)) {
        int start = position(model, model.bufferStart);
        int end = position(model, model.bufferEnd);
        ScenePaintShapes.rounded(
            paint,
            new LayoutBox(
                start, y - thickness / 2, Math.max(0, end - start), thickness),
            clip,
            colors.muted,
            thickness / 2);
      }
      int current = position(model, value);
      ScenePaintShapes.rounded(
          paint,
          new LayoutBox(left, y - thickness / 2, Math.max(0, current - left), thickness),
          clip,
          model.enabled ? colors.primary : colors.muted,
          thickness / 2);
      // 焦点环只是视觉补充，滑块命中圆仍保持单一。
      if (focusVisible) {
        ScenePaintShapes.rounded(
            paint,
            new LayoutBox(current - radius - 3, y - radius - 3, radius * 2 + 6, radius * 2 + 6),
            clip,
            colors.muted,
            radius + 3);
      }
      ScenePaintShapes.rounded(
          paint,
          new LayoutBox(current - radius, y - radius, radius * 2, radius * 2),
          clip,
          model.enabled ? colors.primary : colors.muted,
          radius);
      ScenePaintShapes.rounded(
          paint,
          new LayoutBox(
              current - radius + 2,
              y - radius + 2,
              Math.max(0, radius * 2 - 4),
              Math.max(0, radius * 2 - 4)),
          clip,
          colors.background,
          Math.max(1, radius - 2));
    }
  }
}
