/*
 * Immutable sizing rule for one axis: a mode, its value and inclusive bounds. The factories
 * validate their input and start with bounds [0, Integer.MAX_VALUE], and constrain clamps a
 * requested size into the bounds.
 */
package club.jalsavex.uilib.ui.scene.layout;

/** 描述一条轴向上的尺寸策略与边界 */
public final class Size {
  /**
   * 自然：按内容尺寸
   * 固定：以主轴像素为首选量
   * 填充：按正整数权重分配剩余空间
   */
  public enum Mode {NATURAL, FIXED, FILL}

  /** 策略类型 */
  public final Mode mode;

  /**
   * 固定模式下是首选像素尺寸，填充模式下是正整数权重，自然模式下不参与计算
   */
  public final int value;
  /** 尺寸下界与上界，由 constrain 夹取 */
  public final int min;
  public final int max;

  private Size(Mode mode, int value, int min, int max) {
    this.mode = mode;
    this.value = value;
    this.min = min;
    this.max = max;
  }

  /** 自然尺寸 */
  public static Size natural() {
    return new Size(Mode.NATURAL, 0, 0, Integer.MAX_VALUE);
  }

  /**
   * 固定像素
   *
   * @param pixels 首选像素，不能为负
   */
  public static Size fixed(int pixels) {
    if (pixels < 0) {
      throw new IllegalArgumentException("固定尺寸不能为负");
    }
    return new Size(Mode.FIXED, pixels, 0, Integer.MAX_VALUE);
  }

  /**
   * 正整数权重填充；零或负权重非法
   */
  public static Size fill(int weight) {
    if (weight <= 0) {
      throw new IllegalArgumentException("填充权重必须为正");
    }
    return new Size(Mode.FILL, weight, 0, Integer.MAX_VALUE);
  }

  /**
   * 返回带闭区间 [min, max] 边界的副本；min 不能为负且 max 不能小于 min
   */
  public Size bounds(int min, int max) {
    if (min < 0 || max < min) {
      throw new IllegalArgumentException("尺寸边界无效");
    }
    // Mode and value carry over, and the new bounds replace the old ones rather than narrowing
    // them.
    return new Size(mode, value, min, max);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Size)) {
      return false;
    }
    Size size = (Size) other;
    // All four fields take part, matching hashCode.
    return mode == size.mode && value == size.value && min == size.min && max == size.max;
  }

  @Override
  public int hashCode() {
    int hash = mode.hashCode();
    hash = 31 * hash + value;
    hash = 31 * hash + min;
    return 31 * hash + max;
  }

  public int constrain(int requested) {
    // Every construction path keeps min ≤ max, so the result lies in [min, max]. With bounds [10,
    // 50], 5 gives 10, 80 gives 50 and 30 stays 30.
    return Math.max(min, Math.min(max, requested));
  }
}
