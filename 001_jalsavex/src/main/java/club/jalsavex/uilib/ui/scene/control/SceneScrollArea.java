/*
 * Wraps a content node in a scroll area built from nested viewports. A horizontal ROW viewport
 * holds a vertical COLUMN viewport, which holds the content, and a root places the outer viewport
 * beside two scrollbars. create checks write access, then Composition builds the tree and keeps
 * two signals, the active axes and the bar thickness. A declaration binding on the root refreshes
 * those signals from the options, with bar settings resolved against the theme. Frame reads the
 * signals to size the bars, and Horizontal reads the axes to widen the inner viewport and to
 * choose wheel handling.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.motion.SceneMotion;
import club.jalsavex.uilib.ui.scene.motion.ScrollMotionOptions;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 支持单轴或双轴滚动的可复用区域。
 *
 * <p>调用者只提供内容节点；区域负责 viewport 和两条轴的滚动条。</p>
 */
public final class SceneScrollArea {
   /** 可滚动的坐标轴集合。 */
   public enum Axes {
      /** 禁用区域自身滚动。 */
      NONE,
      /** 只滚动水平方向。 */
      HORIZONTAL,
      /** 只滚动纵向；这是默认值。 */
      VERTICAL,
      /** 同时滚动两条轴。 */
      BOTH;

      boolean includes(SceneNode.Axis axis) {
         // ROW maps to HORIZONTAL and COLUMN to VERTICAL; BOTH includes either axis and NONE
         // includes neither.
         return this == BOTH || this == (axis == SceneNode.Axis.ROW ? HORIZONTAL : VERTICAL);
      }
   }

   /** 区域外壳的不可变配置；每个设置方法都返回新副本。 */
   public static final class Options {
      /**
       * Starts null; both viewports read whatever value is stored here.
       */
      private ScrollMotionOptions motion;
      private Axes axes = Axes.VERTICAL;
      private Axes forceVisible = Axes.NONE;
      /**
       * Shared by both axes; the only per-axis difference comes from forceVisible in bar().
       */
      private SceneScrollbar.Options bars = new SceneScrollbar.Options();

      public Options() {
      }

      /**
       * Shallow copy, used by every setter and by the root binding to derive a new instance
       * without touching this one.
       */
      private Options(Options from) {
         motion = from.motion;
         axes = from.axes;
         forceVisible = from.forceVisible;
         bars = from.bars;
      }

      /** 替换 viewport 的滚动动画参数。 */
      public Options motion(ScrollMotionOptions value) {
         Options next = new Options(this);
         next.motion = value;
         return next;
      }

      /** 选择可滚动轴。 */
      public Options axes(Axes value) {
         Options next = new Options(this);
         next.axes = Objects.requireNonNull(value, "axes");
         return next;
      }

      /** 强制显示指定轴的 scrollbar。 */
      public Options forceVisible(Axes value) {
         Options next = new Options(this);
         next.forceVisible = Objects.requireNonNull(value, "forceVisible");
         return next;
      }

      /** 透传给两条轴 scrollbar 的自动隐藏设置。 */
      public Options autoHide(boolean value) {
         Options next = new Options(this);
         next.bars = bars.autoHide(value);
         return next;
      }

      /** 透传 scrollbar 的轨道跳转策略。 */
      public Options clickOnTrack(boolean value) {
         Options next = new Options(this);
         next.bars = bars.clickOnTrack(value);
         return next;
      }

      /** 一次同时调整厚度、thumb 最小尺寸与轨道内边距。 */
      public Options dimensions(int thickness, int minimumThumb, int inset) {
         Options next = new Options(this);
         next.bars = bars.dimensions(thickness, minimumThumb, inset);
         return next;
      }

      /** 配置隐藏延迟和淡出时长。 */
      public Options timing(long hideDelayMillis, long fadeMillis) {
         Options next = new Options(this);
         next.bars = bars.timing(hideDelayMillis, fadeMillis);
         return next;
      }

      /** 配置 scrollbar 的轨道、静止拇指和 hover/drag 拇指颜色。 */
      public Options colors(int track, int thumb, int active) {
         Options next = new Options(this);
         next.bars = bars.colors(track, thumb, active);
         return next;
      }

      boolean includes(SceneNode.Axis axis) {
         return axes.includes(axis);
      }

      SceneScrollbar.Options bar(SceneNode.Axis axis) {
         // Each axis gets the shared bar options with forceVisible set by whether that axis is
         // listed. For example, forceVisible VERTICAL gives true for COLUMN and false for ROW.
         return bars.forceVisible(forceVisible.includes(axis));
      }
   }

   /** 区域由根、横向 viewport、纵向 viewport 三个节点组成。 */
   public static final class Area {
      private final SceneNode node;
      private final SceneNode horizontal;
      private final SceneNode vertical;

      Area(SceneNode node, SceneNode horizontal, SceneNode vertical) {
         this.node = node;
         this.horizontal = horizontal;
         this.vertical = vertical;
      }

      /** 插入父节点的 fill 根。 */
      public SceneNode node() {
         return node;
      }

      /** 读取对应轴真正拥有 scroll offset 的 viewport。 */
      public SceneNode viewport(SceneNode.Axis axis) {
         // ROW returns the outer horizontal viewport; COLUMN returns the inner vertical one.
         return Objects.requireNonNull(axis, "axis") == SceneNode.Axis.ROW ? horizontal : vertical;
      }
   }

   private SceneScrollArea() {
   }

   /** 使用默认单轴配置包裹 content。 */
   public static Area create(ScenePageContext context, SceneNode content) {
      return create(context, content, new Options());
   }

   public static Area create(ScenePageContext context, SceneNode content, Options options) {
      Objects.requireNonNull(options, "options");
      // A fixed options object is wrapped in a supplier, so every overload goes through the
      // reactive path.
      return create(context, content, () -> options, context.theme());
   }

   /** 响应式配置变化只调整轴和滚动条，不会重建 content。 */
   public static Area create(ScenePageContext context, SceneNode content, ReadableSignal<Options> options) {
      return create(context, content, options, context.theme());
   }

   /** 显式提供主题源。 */
   public static Area create(
      ScenePageContext context,
      SceneNode content,
      ReadableSignal<Options> options,
      ReadableSignal<SceneTheme> theme
   ) {
      // Write access is checked before any node or signal is created.
      Objects.requireNonNull(context, "context").domain().checkWrite();
      Objects.requireNonNull(content, "content");
      Objects.requireNonNull(options, "options");
      Objects.requireNonNull(theme, "theme");
      // Each area gets a fresh Composition, and so its own axes and thickness signals.
      Composition composition = new Composition(context);
      return composition.create(context, content, options, theme);
   }

   private static final class Composition {
      final Signal<Axes> axes;
      final Signal<Integer> thickness;

      Composition(ScenePageContext context) {
         // VERTICAL and 11 hold only until the root's declaration binding calls configure.
         axes = context.domain().signal(Axes.VERTICAL);
         thickness = context.domain().signal(11);
      }

      Area create(
         ScenePageContext context,
         SceneNode content,
         ReadableSignal<Options> options,
         ReadableSignal<SceneTheme> theme
      ) {
         // Inner viewport: natural width, so content can be wider than the area, and fill height.
         // It is clipped and owns the vertical scroll offset.
         SceneNode vertical = new SceneNode()
            .size(Size.natural(), Size.fill(1))
            .axis(SceneNode.Axis.COLUMN)
            .clip(true)
            .add(content);
         // The outer viewport fills the area and owns the horizontal offset. Its Horizontal
         // control decides how wide the inner viewport is laid out.
         SceneNode horizontal = new SceneNode()
            .size(Size.fill(1), Size.fill(1))
            .axis(SceneNode.Axis.ROW)
            .clip(true)
            .control(new Horizontal(vertical, axes))
            .add(vertical);
         // Both viewports read the motion from the current options on each evaluation, so a new
         // options value changes animation without rebuilding.
         horizontal.bind(SceneMotion.scroll(() -> options.get().motion));
         vertical.bind(SceneMotion.scroll(() -> options.get().motion));

         SceneNode root = new SceneNode()
            .size(Size.fill(1), Size.fill(1))
            .clip(true);
         // The declaration derives a copy of the options with bars resolved against the current
         // theme, leaving the caller's object unchanged. configure then pushes it into the signals
         // and the viewports.
         root.bind(SceneControlBindings.declaration(
            () -> {
               Options value = Objects.requireNonNull(options.get(), "scroll area options");
               Options next = new Options(value);
               next.bars = value.bars.resolve(theme.get());
               return next;
            },
            (node, next) -> configure(next, horizontal, vertical)
         ));
         // Each bar is tied to the viewport that owns its axis and uses the root as its scope.
         SceneNode xBar = bar(context, root, horizontal, SceneNode.Axis.ROW, options, theme);
         SceneNode yBar = bar(context, root, vertical, SceneNode.Axis.COLUMN, options, theme);
         // Children are added as viewport, horizontal bar, vertical bar, the same order
         // Frame.arrange places them in.
         root.control(new Frame(horizontal, xBar, yBar, axes, thickness))
            .add(horizontal)
            .add(xBar)
            .add(yBar);
         return new Area(root, horizontal, vertical);
      }

      private void configure(Options next, SceneNode horizontal, SceneNode vertical) {
         Objects.requireNonNull(next, "scroll area options");
         axes.set(next.axes);
         thickness.set(next.bars.thickness);
         // A viewport is scrollable only when its axis is enabled; NONE turns off both.
         setAxis(horizontal, next.axes.includes(SceneNode.Axis.ROW));
         setAxis(vertical, next.axes.includes(SceneNode.Axis.COLUMN));
      }

      private static void setAxis(SceneNode node, boolean enabled) {
         // Writes only on change, so repeated options refreshes do not call scrollable needlessly.
         if (node.scrollable() != enabled) {
            node.scrollable(enabled);
         }
      }

      private static SceneNode bar(
         ScenePageContext context,
         SceneNode scope,
         SceneNode viewport,
         SceneNode.Axis axis,
         ReadableSignal<Options> options,
         ReadableSignal<SceneTheme> theme
      ) {
         return SceneScrollbar.create(
            context,
            SceneScrollViewport.of(context, viewport, axis),
            () -> options.get().bar(axis),
            theme,
            scope
         );
      }
   }

   /** 根节点布局：放置 viewport 和启用轴对应的 scrollbar。 */
   private static final class Frame implements SceneControl {
      private final SceneNode content;
      private final SceneNode xBar;
      private final SceneNode yBar;
      private final ReadableSignal<Axes> axes;
      private final ReadableSignal<Integer> thickness;

      Frame(
         SceneNode content,
         SceneNode xBar,
         SceneNode yBar,
         ReadableSignal<Axes> axes,
         ReadableSignal<Integer> thickness
      ) {
         this.content = content;
         this.xBar = xBar;
         this.yBar = yBar;
         this.axes = axes;
         this.thickness = thickness;
      }

      @Override
      public List<ReadableSignal<?>> arrangementDependencies(SceneNode node) {
         return Arrays.asList(axes, thickness);
      }

      @Override
      public MeasuredSize measure(SceneNode node, Constraints body, SceneTextMeasurer text) {
         // Returns zero; real sizing comes from the overload with a child measurer, which reports
         // the viewport's size.
         return new MeasuredSize(0, 0);
      }

      @Override
      public MeasuredSize measure(
         SceneNode node,
         Constraints body,
         SceneTextMeasurer text,
         SceneChildMeasurer children
      ) {
         return children.measureChild(content, body);
      }

      @Override
      public ChildPlacements arrange(SceneNode node, LayoutBox allocated, SceneChildMeasurer children) {
         // The content fills the padded box, and the bars overlay its bottom and right edges
         // rather than shrinking it. Each bar's thickness is capped by the other dimension, and
         // each bar is shortened by the other's thickness to leave the corner free. For 200x100,
         // no padding, BOTH and thickness 11: content 0,0,200,100; xBar 0,89,189,11; yBar
         // 189,0,11,89. A disabled axis gets a bar of thickness 0.
         int p = node.padding();
         int w = Math.max(0, allocated.width - p * 2);
         int h = Math.max(0, allocated.height - p * 2);
         int tx = axes.get().includes(SceneNode.Axis.ROW) ? Math.min(h, thickness.get()) : 0;
         int ty = axes.get().includes(SceneNode.Axis.COLUMN) ? Math.min(w, thickness.get()) : 0;
         return new ChildPlacements(Arrays.asList(
            new ChildPlacements.Entry(content, new LayoutBox(p, p, w, h)),
            new ChildPlacements.Entry(xBar, new LayoutBox(p, p + h - tx, Math.max(0, w - ty), tx)),
            new ChildPlacements.Entry(yBar, new LayoutBox(p + w - ty, p, ty, Math.max(0, h - tx)))
         ));
      }

      @Override
      public boolean passiveHover() {
         return true;
      }

      @Override
      public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder target) {
      }
   }

   private static final class Horizontal implements SceneControl {
      private final SceneNode vertical;
      private final ReadableSignal<Axes> axes;

      Horizontal(SceneNode vertical, ReadableSignal<Axes> axes) {
         this.vertical = vertical;
         this.axes = axes;
      }

      @Override
      public List<ReadableSignal<?>> measureDependencies(SceneNode node) {
         return Collections.singletonList(axes);
      }

      @Override
      public MeasuredSize measure(SceneNode node, Constraints body, SceneTextMeasurer text) {
         return new MeasuredSize(0, 0);
      }

      @Override
      public MeasuredSize measure(
         SceneNode node,
         Constraints body,
         SceneTextMeasurer text,
         SceneChildMeasurer children
      ) {
         // Reports the inner viewport's measured size as its own.
         return children.measureChild(vertical, body);
      }

      @Override
      public boolean scrollsWithWheel(SceneNode node) {
         // The outer viewport takes wheel input only when vertical scrolling is off; with VERTICAL
         // or BOTH, the wheel is left to the vertical viewport.
         return !axes.get().includes(SceneNode.Axis.COLUMN);
      }

      @Override
      public ChildPlacements arrange(SceneNode node, LayoutBox box, SceneChildMeasurer children) {
         // The inner viewport is measured against the outer box. With horizontal scrolling on, it
         // takes its desired width when that is wider: box 300 and content 480 give width 480 to
         // scroll through. Otherwise it is held to the box width.
         MeasuredSize desired = children.measureChild(vertical, new Constraints(box.width, box.height));
         int width = axes.get().includes(SceneNode.Axis.ROW) ? Math.max(box.width, desired.width) : box.width;
         return new ChildPlacements(Collections.singletonList(
            new ChildPlacements.Entry(vertical, new LayoutBox(0, 0, width, box.height))));
      }

      @Override
      public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder target) {
      }
   }
}
