/*
 * Defines staggered entrance timings for the miner HUD parts and builds an entrance binding whose
 * options are read from the page theme and the given offsets whenever its supplier is called. Each
 * reveal spec lasts its delay plus its duration, converted from milliseconds to the nanosecond
 * unit that RING also uses. It holds at zero through the delay, then eases out on a cubic curve.
 */
package club.jalsavex.qz_miner.client.hud;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.motion.EntranceOptions;
import club.jalsavex.uilib.ui.scene.motion.MotionSpec;
import club.jalsavex.uilib.ui.scene.motion.SceneMotion;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;

final class MinerHudEntrance {
    static final MotionSpec RING = MotionSpec.tween(520_000_000L, MotionSpec.LINEAR);
    static final MotionSpec CENTER = reveal(20L, 190L);
    static final MotionSpec VERTICAL = reveal(65L, 220L);
    static final MotionSpec HORIZONTAL = reveal(95L, 230L);
    static final MotionSpec STATUS = reveal(110L, 190L);
    static final MotionSpec DETAILS = reveal(145L, 235L);

    private MinerHudEntrance() {
    }

    static NodeBinding enter(
        ScenePageContext page, MotionSpec feedback, ReadableSignal<Float> offsetX, ReadableSignal<Float> offsetY
    ) {
        return SceneMotion.enter(() -> new EntranceOptions(
            page.theme().get().spatialMotion, feedback, offsetX.get(), offsetY.get()));
    }

    private static MotionSpec reveal(long delayMillis, long durationMillis) {
        return MotionSpec.tween(
            (delayMillis + durationMillis) * 1_000_000L,
            time -> {
                // Time is a fraction of the whole span. For CENTER (20 ms delay, 190 ms duration),
                // time 0.5 is 105 ms, so progress is (105 − 20) / 190 ≈ 0.447, eased to 1 − 0.553³
                // ≈ 0.83.
                double progress = Math.max(0.0D, Math.min(1.0D, (time * (delayMillis + durationMillis)
                    - delayMillis) / durationMillis));
                return 1.0D - Math.pow(1.0D - progress, 3.0D);
            });
    }
}
