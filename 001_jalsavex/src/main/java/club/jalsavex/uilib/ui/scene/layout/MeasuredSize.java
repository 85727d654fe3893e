/*
 * Immutable width and height pair with no checks on sign or range.
 */
package club.jalsavex.uilib.ui.scene.layout;

/** 测量得到的宽高 */
public final class MeasuredSize {
  public final int width;
  public final int height;

  public MeasuredSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
