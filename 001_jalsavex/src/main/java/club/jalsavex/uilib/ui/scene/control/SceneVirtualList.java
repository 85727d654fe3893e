/*
 * Wraps a VirtualCollectionController in a vertical, scrollable, clipping node that fills its
 * parent, and exposes a column-axis scroll viewport over it. The public factory checks its
 * arguments, requires write access to the page domain, and supplies a measurement condition that
 * returns null plus the theme's VIRTUAL metrics. The package-level measured factories pass their
 * condition and metrics through unchecked. Reveal, focus, traversal and position queries are
 * forwarded to the controller, which holds the item state.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.input.SceneFocusTraversal;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.SceneFocusRouter;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * 纵向虚拟列表。
 */
public final class SceneVirtualList<T, K> {
  private final VirtualCollectionController<T, K> controller;
  private final SceneNode node;
  private final SceneScrollViewport viewport;

  /**
   * Immutable; each setter returns a new copy. Defaults are 0 and -1, values neither setter
   * accepts.
   */
  public static final class Options {
    final int estimate;
    final int overscan;
    public Options() { this(0, -1); }
    private Options(int estimate, int overscan) { this.estimate = estimate; this.overscan = overscan; }
    /**
     * Example: new Options().estimatedRowHeight(32).overscan(0) holds 32 and 0; a row height of 0
     * throws.
     */
    public Options estimatedRowHeight(int pixels) {
      if (pixels <= 0) throw new IllegalArgumentException("估算行高须为正");
      return new Options(pixels, overscan);
    }
    public Options overscan(int pixels) {
      if (pixels < 0) throw new IllegalArgumentException("预取距离不能为负");
      return new Options(estimate, pixels);
    }
  }

  /**
   * Order: build the controller, make it the node's control, attach it to the node, then build the
   * viewport on that node.
   */
  private SceneVirtualList(ScenePageContext page, ReadableSignal<List<T>> items,
      Function<T, K> key, Function<ReadableSignal<T>, SceneNode> declaration,
      ReadableSignal<Options> options, ReadableSignal<?> measurementCondition,
      ReadableSignal<SceneControlMetrics> metrics) {
    controller = new VirtualCollectionController<>(page, items, key, declaration,
        options, measurementCondition, metrics);
    node = new SceneNode().size(Size.fill(1), Size.fill(1)).clip(true).scrollable(true)
        .control(controller);
    controller.attach(node);
    viewport = SceneScrollViewport.of(page, node, SceneNode.Axis.COLUMN);
  }

  /** 使用默认选项创建虚拟列表。 */
  public static <T, K> SceneVirtualList<T, K> create(ScenePageContext page,
      ReadableSignal<List<T>> items, Function<T, K> key,
      Function<ReadableSignal<T>, SceneNode> declaration) {
    // Each read of this options signal creates a fresh default Options.
    return create(page, items, key, declaration, () -> new Options());
  }

  public static <T, K> SceneVirtualList<T, K> create(ScenePageContext page,
      ReadableSignal<List<T>> items, Function<T, K> key,
      Function<ReadableSignal<T>, SceneNode> declaration,
      ReadableSignal<Options> options) {
    // page is checked for null before its domain's write access is checked.
    Objects.requireNonNull(page, "page").domain().checkWrite();
    return new SceneVirtualList<>(page, Objects.requireNonNull(items, "items"),
        Objects.requireNonNull(key, "key"),
        Objects.requireNonNull(declaration, "declaration"),
        Objects.requireNonNull(options, "options"), () -> null,
        () -> page.theme().get().metrics(SceneControlMetrics.Kind.VIRTUAL));
  }

  /** 创建带测量条件的虚拟列表，使用主题的虚拟列表指标。 */
  static <T, K> SceneVirtualList<T, K> measured(ScenePageContext page,
      ReadableSignal<List<T>> items, Function<T, K> key,
      Function<ReadableSignal<T>, SceneNode> declaration,
      ReadableSignal<Options> options, ReadableSignal<?> measurementCondition) {
    return measured(page, items, key, declaration, options, measurementCondition,
        () -> page.theme().get().metrics(SceneControlMetrics.Kind.VIRTUAL));
  }

  /** 创建带测量条件的虚拟列表，使用调用方提供的指标。 */
  static <T, K> SceneVirtualList<T, K> measured(ScenePageContext page,
      ReadableSignal<List<T>> items, Function<T, K> key,
      Function<ReadableSignal<T>, SceneNode> declaration,
      ReadableSignal<Options> options, ReadableSignal<?> measurementCondition,
      ReadableSignal<SceneControlMetrics> metrics) {
    return new SceneVirtualList<>(page, items, key, declaration, options,
        measurementCondition, metrics);
  }

  /** 覆写集合与行的语义角色。 */
  void semanticRoles(SceneSemantics.Role collection, SceneSemantics.Role item) {
    controller.semanticRoles(collection, item);
  }

  /** 返回键对应的逻辑位置。 */
  int logicalPosition(K key) {
    return controller.logicalPosition(key);
  }

  /** 返回逻辑行总数。 */
  int logicalCount() {
    return controller.logicalCount();
  }

  public SceneNode node() { return node; }

  public SceneScrollViewport viewport() { return viewport; }

  /** 请求揭示指定逻辑项。 */
  public boolean reveal(K key) { return controller.request(key, false); }

  /** 请求聚焦并揭示指定逻辑项。 */
  public boolean focus(K key) { return controller.request(key, true); }

  /** 按给定焦点意图继续聚焦指定项。 */
  boolean continueFocus(K key, SceneFocusRouter.IntentHandle intent) {
    return controller.continueFocus(key, intent);
  }

  /** 聚焦指定逻辑项内由target选出的节点。 */
  boolean focus(K key, Function<SceneNode, SceneNode> target) {
    return controller.request(key, true, target);
  }

  /** 返回从指定项开始的焦点遍历游标。 */
  SceneFocusTraversal.Cursor beginAt(K key, boolean backward) {
    return controller.beginAt(key, backward);
  }

  /**
   * Same as beginAt above, with an explicit reveal flag passed to the controller.
   */
  SceneFocusTraversal.Cursor beginAt(K key, boolean backward,
      boolean reveal) {
    return controller.beginAt(key, backward, reveal);
  }
}
