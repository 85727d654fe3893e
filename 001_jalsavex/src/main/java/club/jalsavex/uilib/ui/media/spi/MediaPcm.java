/*
 * A PCM chunk tagged with a generation. It is validated like MediaDecoded.audio and copied into a
 * private array, so later writes to the source buffer do not reach it.
 */
package club.jalsavex.uilib.ui.media.spi;

import java.nio.ByteBuffer;

/** 已复制并校验的一段交错 16 位 PCM。 */
public final class MediaPcm {
    public final long generation, presentationNanos, durationNanos;
    public final int sampleRate, channels;
    private final byte[] bytes;

    public MediaPcm(long generation, long presentationNanos,
                    int sampleRate, int channels, ByteBuffer samples) {
        if (sampleRate < 1 || channels < 1 || channels > 2
                || samples.remaining() % (2 * channels) != 0) {
            throw new IllegalArgumentException("无效 PCM");
        }
        this.generation = generation;
        this.presentationNanos = presentationNanos;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bytes = new byte[samples.remaining()];
        // duplicate() reads the bytes without moving the caller's buffer position.
        samples.duplicate().get(bytes);
        // The cast keeps the product in long. Example: 1764 mono bytes is 882 frames, and at 44100
        // Hz that is 20,000,000 ns.
        this.durationNanos = (long)(bytes.length / (2 * channels))
                * 1_000_000_000L / sampleRate;
    }

    public ByteBuffer samples() {
        // Each call returns a new read-only view of the same array starting at position 0.
        return ByteBuffer.wrap(bytes).asReadOnlyBuffer();
    }

    public int bytes() { return bytes.length; }
}
