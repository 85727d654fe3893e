/*
 * Displays the newest frame of a media session as a childless control. create takes a view from
 * the page's MediaViewPump and attaches it to the runtime domain whenever the node is bound. The
 * view's extent signal drives measuring, while its frame signal and the options signal drive
 * repainting. Measuring reports the media extent and rescales one axis to keep the aspect ratio
 * when only the other axis is non-natural. Painting draws a visible background, then fits the
 * current frame into the padded box with the chosen fit and alignment.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.media.MediaSession;
import club.jalsavex.uilib.ui.media.MediaSnapshot;
import club.jalsavex.uilib.ui.media.MediaVideoFrame;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;
import club.jalsavex.uilib.ui.scene.video.MediaViewPump;
import club.jalsavex.uilib.ui.scene.video.VideoPlacement;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** 视频画面控件：按媒体尺寸测量并绘制最新帧。 */
public final class SceneVideo implements SceneControl {

  private final MediaViewPump.View view;
  private final ReadableSignal<Options> options;

  /** 画面填充方式和对齐比例。 */
  public static final class Options {

    public final VideoPlacement.Fit fit;
    public final float alignX;
    public final float alignY;

    /**
     * Rejects NaN, infinities and values outside 0 to 1; both bounds are allowed.
     */
    public Options(VideoPlacement.Fit fit, float alignX, float alignY) {
      this.fit = Objects.requireNonNull(fit, "fit");
      if (!Float.isFinite(alignX) || !Float.isFinite(alignY)
          || alignX < 0f || alignX > 1f || alignY < 0f || alignY > 1f) {
        throw new IllegalArgumentException("视频对齐须在0到1之间");
      }
      this.alignX = alignX;
      this.alignY = alignY;
    }

    /**
     * Contain fit, centered on both axes.
     */
    public static Options defaults() {
      return new Options(VideoPlacement.Fit.CONTAIN, 0.5f, 0.5f);
    }
  }

  private SceneVideo(MediaViewPump.View view, ReadableSignal<Options> options) {
    this.view = view;
    this.options = options;
  }

  /** 显示会话的最新帧，使用默认配置。 */
  public static SceneNode create(ScenePageContext page, MediaSession session) {
    // Options are built once and served by a constant signal.
    Options options = Options.defaults();
    return create(page, session, () -> options);
  }

  /** 显示会话的最新帧，并使用给定的视频配置；绑定时接入帧泵。 */
  public static SceneNode create(ScenePageContext page, MediaSession session,
      ReadableSignal<Options> options) {
    MediaViewPump pump = page.mediaViews();
    MediaViewPump.View view = pump.view(page.domain(), session);
    SceneNode node = new SceneNode().control(
        new SceneVideo(view, Objects.requireNonNull(options, "options")));
    // Each binding attaches the view to the binding runtime's domain.
    node.bind((runtime, target, owner) -> pump.attach(view, runtime.domain()));
    return node;
  }

  /** 读取视频节点的媒体快照。 */
  public static ReadableSignal<MediaSnapshot> snapshot(SceneNode node) {
    if (!(node.control() instanceof SceneVideo)) {
      throw new IllegalArgumentException("不是视频控件");
    }
    return ((SceneVideo) node.control()).view.snapshot();
  }

  /**
   * Remeasure when the media extent changes.
   */
  @Override
  public List<ReadableSignal<?>> measureDependencies(SceneNode node) {
    return Collections.singletonList(view.extent());
  }

  /**
   * Repaint on a new frame or new options.
   */
  @Override
  public List<ReadableSignal<?>> paintDependencies(SceneNode node) {
    return Arrays.asList(view.frame(), options);
  }

  @Override
  public MeasuredSize measure(SceneNode node, Constraints constraints,
      SceneTextMeasurer text) {
    // Starts from the media extent. Example: extent 1920x1080 with non-natural width, natural
    // height and 960 available width gives height round(960*1080/1920) = 540. The height case
    // needs a bounded available height. A zero dimension skips scaling and is reported as is.
    MediaViewPump.Extent size = view.extent().get();
    int w = size.width;
    int h = size.height;
    if (w > 0 && h > 0) {
      if (node.width().mode != Size.Mode.NATURAL
          && node.height().mode == Size.Mode.NATURAL) {
        w = constraints.availableWidth;
        h = round((double) w * size.height / size.width);
      } else if (node.width().mode == Size.Mode.NATURAL
          && node.height().mode != Size.Mode.NATURAL
          && constraints.availableHeight != Integer.MAX_VALUE) {
        h = constraints.availableHeight;
        w = round((double) h * size.width / size.height);
      }
    }
    return new MeasuredSize(w, h);
  }

  /**
   * Rounds to a long and clamps to 0..Integer.MAX_VALUE, so the int cast cannot wrap.
   */
  private static int round(double value) {
    return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, Math.round(value)));
  }

  /**
   * No child nodes to place.
   */
  @Override
  public ChildPlacements arrange(SceneNode node, LayoutBox allocated,
      SceneChildMeasurer children) {
    return new ChildPlacements(Collections.emptyList());
  }

  @Override
  public void paint(SceneNode node, SceneGeometryView geometry,
      PaintPlanBuilder target) {
    // Nothing is painted for a node without a geometry entry.
    SceneGeometryView.Entry entry = geometry.get(node);
    if (entry == null) {
      return;
    }
    // Background is painted only when its top byte is nonzero, over the full box with the entry
    // clip.
    if ((node.background() >>> 24) != 0) {
      target.add(PaintCommand.rect(entry.box, entry.clip, node.background()));
    }
    MediaVideoFrame frame = view.frame().get();
    if (frame == null) {
      return;
    }
    // Frame goes inside the padding; the clip is the padded box, narrowed by the entry clip when
    // there is one.
    LayoutBox box = SceneControlPaint.inner(entry.box, node.padding());
    LayoutBox clip = entry.clip == null
        ? box : box.intersect(entry.clip);
    Options value = options.get();
    target.add(PaintCommand.video(box, clip, VideoPlacement.fit(frame, box,
        value.fit, value.alignX, value.alignY)));
  }
}
