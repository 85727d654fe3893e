/*
 * The backend's end-of-input verdict: end flags for the whole input, audio and video, plus the end
 * times. UNKNOWN has false flags and -1 times, and is the MediaDecoder default.
 */
package club.jalsavex.uilib.ui.media.spi;

/** 解码后端对输入结束的判定。 */
public final class MediaInputState {
    public static final MediaInputState UNKNOWN = new MediaInputState(false, false, false, -1L, -1L);
    public final boolean inputEnded, audioEnded, videoEnded; public final long audioEndNanos, videoEndNanos;
    public MediaInputState(boolean inputEnded, boolean audioEnded, boolean videoEnded,
                           long audioEndNanos, long videoEndNanos) {
        this.inputEnded = inputEnded; this.audioEnded = audioEnded; this.videoEnded = videoEnded;
        this.audioEndNanos = audioEndNanos; this.videoEndNanos = videoEndNanos;
    }
}
