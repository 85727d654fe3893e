/*
 * An immutable decoded unit, built only through the video and audio factories. Fields that do not
 * apply to the kind stay zero. YIELD is an empty non-video item with zero timing.
 */
package club.jalsavex.uilib.ui.media.spi;

import java.nio.ByteBuffer;

/** 一项已解码的音频或视频数据。 */
public final class MediaDecoded {
    public static final MediaDecoded YIELD =
            new MediaDecoded(false, 0L, 0L, 0, 0, 0, 0, ByteBuffer.allocate(0));

    public final boolean video;
    public final long presentationNanos;
    public final long durationNanos; public final int width, height, sampleRate, channels;
    /** 只读视图，防止消费方改写数据。 */
    public final ByteBuffer data;

    private MediaDecoded(boolean video, long presentationNanos, long durationNanos,
                         int width, int height, int sampleRate, int channels,
                         ByteBuffer owned) {
        this.video = video;
        this.presentationNanos = presentationNanos;
        this.durationNanos = durationNanos;
        this.width = width;
        this.height = height;
        this.sampleRate = sampleRate;
        this.channels = channels;
        // The read-only view has its own position and limit, so a consumer moving through it does
        // not disturb the producer's buffer. It still shares the producer's content.
        this.data = owned.asReadOnlyBuffer();
    }

    public static MediaDecoded video(long pts,long duration,int w,int h,
                                     ByteBuffer rgba) {
        return new MediaDecoded(true,pts,duration,w,h,0,0,rgba);
    }

    public static MediaDecoded audio(long pts,int rate,int channels,ByteBuffer s16) {
        // Audio must be 16-bit mono or stereo, and the byte count must be a whole number of frames
        // of 2 bytes per channel.
        if (rate < 1 || channels < 1 || channels > 2 || s16.remaining()%(2*channels) !=0) {
            throw new IllegalArgumentException("无效 PCM");
        }
        // Duration comes from the frame count. Example: 96000 stereo bytes is 24000 frames, and at
        // 48000 Hz that gives 500,000,000 ns.
        long frames = s16.remaining()/(2*channels), duration = frames*1000_000_000L/rate;
        return new MediaDecoded(false,pts,duration,0,0,rate,channels,s16);
    }
}
