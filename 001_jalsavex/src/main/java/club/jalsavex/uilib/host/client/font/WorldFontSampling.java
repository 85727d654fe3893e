/*
 * Passes sampling results from a text command's visible-demand registration to its draw, so both
 * use one sampling. Registration calls sample with remember set and stores the result under the
 * command's identity. Draw calls it without remember: it removes the entry, reuses it when the
 * context Source is the same, and otherwise asks the shared memo. Stored entries are bounded by
 * limit and dropped by forget, endFrame or clear.
 */
package club.jalsavex.uilib.host.client.font;

import club.jalsavex.uilib.host.client.font.context.FontRenderContext;
import club.jalsavex.uilib.host.client.font.context.RasterPolicy;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;
import club.jalsavex.uilib.ui.scene.text.RasterSampling;

import java.util.IdentityHashMap;
import java.util.Objects;

/**
 * 按绘制命令身份暂存世界文本的采样结果，使同一命令的登记与绘制共用一次采样。
 * <p>采样结果按以下键判定是否可复用：
 * {@code 命令 身份 + 变换 + 视口 + 资源修订}。
 */
final class WorldFontSampling {
    private final int limit;
    private final IdentityHashMap<PaintCommand, Entry> entries = new IdentityHashMap<PaintCommand, Entry>();
    private final WorldFontSamplingMemo recent;

    WorldFontSampling(RasterPolicy policy, int limit) {
        recent = new WorldFontSamplingMemo(Objects.requireNonNull(policy, "policy"));
        // The limit must lie in 1..4096.
        if (limit < 1 || limit > 4096) {
            throw new IllegalArgumentException("采样事实容量须位于1..4096");
        }
        this.limit = limit;
    }

    /**
     * Frozen copy of a context's MVP matrix, viewport and resource revision. valueHash mixes all
     * three for hashing, and same() decides equality.
     */
    static final class Source {
        private final float[] mvp;
        private final int[] viewport;
        final long revision;
        final int valueHash;

        private Source(FontRenderContext context) {
            mvp = context.projection.mvp();
            viewport = context.projection.viewport();
            revision = context.revision;
            int hash = Long.hashCode(revision);
            // Raw float bits are used so the hash matches same(), where 0.0 and -0.0 differ and
            // identical NaN bits match.
            for (float value : mvp) hash = 31 * hash + Float.floatToRawIntBits(value);
            for (int value : viewport) hash = 31 * hash + value;
            valueHash = hash;
        }

        static Source capture(FontRenderContext context) {
            return new Source(Objects.requireNonNull(context, "context"));
        }

        /**
         * Checks revision first as the cheap reject, then compares every matrix value bitwise and
         * every viewport value.
         */
        boolean same(Source other) {
            if (this == other) return true;
            if (revision != other.revision) return false;
            for (int i = 0; i < mvp.length; i++) {
                if (Float.floatToRawIntBits(mvp[i]) != Float.floatToRawIntBits(other.mvp[i])) {
                    return false;
                }
            }
            for (int i = 0; i < viewport.length; i++) {
                if (viewport[i] != other.viewport[i]) return false;
            }
            return true;
        }
    }

    private static final class Entry {
        final Source source;
        final RasterSampling sampling;

        Entry(Source source, RasterSampling sampling) {
            this.source = source;
            this.sampling = sampling;
        }
    }

    /**
     * Without remember, the stored entry is removed whether or not it matches, so each stored
     * result serves at most one draw.
     */
    RasterSampling sample(
            PaintCommand command,
            FontRenderContext context,
            Source source,
            boolean remember
    ) {
        Objects.requireNonNull(source, "source");
        if (!remember) {
            Entry entry = entries.remove(command);
            if (entry != null && entry.source.same(source)) return entry.sampling;
        }
        RasterSampling result = recent.sample(command, context, source);
        // Once limit is reached, new commands are no longer stored, but a command already present
        // can still have its entry replaced.
        if (remember && (entries.size() < limit || entries.containsKey(command))) {
            entries.put(command, new Entry(source, result));
        }
        return result;
    }

    /** 释放计划内各命令的暂存采样结果。 */
    void forget(PaintPlan plan) {
        for (PaintCommand command : plan.commands()) entries.remove(command);
    }

    void endFrame() {
        entries.clear();
    }

    void invalidateMemo() {
        recent.clear();
    }

    void clear() {
        endFrame();
        invalidateMemo();
    }
}
