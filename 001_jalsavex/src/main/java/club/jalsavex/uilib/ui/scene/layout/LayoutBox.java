/*
 * Immutable integer rectangle with an overlap test and a half-open point test.
 */
package club.jalsavex.uilib.ui.scene.layout;

/** 整数矩形：布局结果、裁剪与命中测试共用的不可变盒子 */
public final class LayoutBox {
  public final int x;
  public final int y;
  public final int width;
  public final int height;

  public LayoutBox(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  /** 两盒的重叠部分；不重叠时宽或高为 0，从不返回 null */
  public LayoutBox intersect(LayoutBox other) {
    int left = Math.max(x, other.x);
    int top = Math.max(y, other.y);
    // Edges are summed in long so that x + width beyond Integer.MAX_VALUE does not wrap.
    long right = Math.min((long) x + width, (long) other.x + other.width);
    long bottom = Math.min((long) y + height, (long) other.y + other.height);
    // Example: (0,0,10,10) with (5,5,10,10) gives (5,5,5,5); with (20,0,5,5) the right edge 10
    // lies left of 20, so the width clamps to 0 at x 20.
    return new LayoutBox(left, top, (int) Math.max(0, right - left), (int) Math.max(0, bottom - top));
  }

  /** 点是否在盒内；与 SceneClipRegion.contains 一样不含右边与下边 */
  public boolean contains(int px, int py) {
    return px >= x && py >= y && px < (long) x + width && py < (long) y + height;
  }
}
