/*
 * RGBA frame that owns a private copy of its pixels, tagged with a frame key, a presentation time
 * and a duration.
 */
package club.jalsavex.uilib.ui.media;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * 一张明确拥有的 RGBA 视频帧
 *
 * 构造时复制像素，RGBA 字节属于帧本身
 */
public final class MediaVideoFrame {
  public final MediaFrameKey key;
  public final long presentationNanos,durationNanos;
  public final int width,height;
  private final byte[] rgba;
  public MediaVideoFrame(MediaFrameKey key,long presentationNanos,long durationNanos,
                         int width,int height,ByteBuffer pixels) {
    // The size is computed in long so width*height*4 cannot overflow int. For example, 1920x1080
    // needs 8,294,400 bytes, and pixels must have exactly that many remaining.
    long bytes=(long)width*height*4;
    if(width<1||height<1||bytes>Integer.MAX_VALUE||
       pixels.remaining()!=bytes||durationNanos<0)
      throw new IllegalArgumentException("无效视频帧");
    this.key=Objects.requireNonNull(key,"key");
    this.presentationNanos=presentationNanos;this.durationNanos=durationNanos;
    this.width=width;this.height=height;rgba=new byte[(int)bytes];
    // Reading through duplicate copies the bytes without moving the caller's buffer position.
    pixels.duplicate().get(rgba);
  }
  /** 只读视图不暴露内部数组 */
  public ByteBuffer pixels() { return ByteBuffer.wrap(rgba).asReadOnlyBuffer(); }
  /**
   * Equals width*height*4.
   */
  public long bytes() { return rgba.length; }
}
