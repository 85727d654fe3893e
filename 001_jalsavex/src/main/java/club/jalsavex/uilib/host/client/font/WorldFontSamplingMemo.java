/*
 * Bounded least-recently-used cache of world text samplings, keyed by layout identity, box
 * position and Source. A new resource revision empties it before lookup. On a miss it computes the
 * level with FontPlanSampling, then evicts the least recently used key once the size passes 256.
 */
package club.jalsavex.uilib.host.client.font;

import club.jalsavex.uilib.host.client.font.context.FontPlanSampling;
import club.jalsavex.uilib.host.client.font.context.FontRenderContext;
import club.jalsavex.uilib.host.client.font.context.RasterPolicy;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.text.RasterSampling;
import club.jalsavex.uilib.ui.scene.text.TextLayout;

import java.util.LinkedHashMap;

/** 最近世界命令采样结果的有界缓存。 */
final class WorldFontSamplingMemo {
    private static final int LIMIT = 256;
    /**
     * Access-order mode makes each get move its key to the end, so the first key in iteration
     * order is the least recently used.
     */
    private final LinkedHashMap<Key, RasterSampling> values =
            new LinkedHashMap<Key, RasterSampling>(LIMIT, 0.75f, true);
    /**
     * Starts at 0, so the first source with any other revision clears the empty map and records
     * its revision.
     */
    private long revision;
    private final RasterPolicy policy;

    WorldFontSamplingMemo(RasterPolicy policy) {
        this.policy = policy;
    }

    /** 返回投影事实与计划几何对应的固定像素等级。 */
    RasterSampling sample(
            PaintCommand command,
            FontRenderContext context,
            WorldFontSampling.Source source
    ) {
        // Only text commands with a layout can be sampled; any other kind throws.
        if (command.kind != PaintCommand.Kind.TEXT || command.text == null) {
            throw new IllegalArgumentException("采样需要文本计划");
        }
        if (revision != source.revision) {
            values.clear();
            revision = source.revision;
        }
        Key key = new Key(command, source);
        RasterSampling result = values.get(key);
        if (result != null) return result;
        result = FontPlanSampling.sampling(command, context, policy);
        values.put(key, result);
        // At most one key is evicted per call because the map grows by at most one each time.
        if (values.size() > LIMIT) values.remove(values.keySet().iterator().next());
        return result;
    }

    void clear() {
        values.clear();
    }

    /** 计划身份与位置保证同一缓存项只对应一组冻结绘制事实。 */
    private static final class Key {
        final TextLayout logical;
        final int x;
        final int y;
        final int hash;
        final WorldFontSampling.Source source;

        /**
         * Box width and height are not part of the key. The layout is matched by identity, so an
         * equal but separate layout object misses.
         */
        Key(PaintCommand command, WorldFontSampling.Source source) {
            logical = command.text;
            x = command.box.x;
            y = command.box.y;
            this.source = source;
            hash = 31 * (31 * (31 * System.identityHashCode(logical) + x) + y)
                    + source.valueHash;
        }

        @Override public int hashCode() {
            return hash;
        }

        /**
         * Matches hashCode: the same layout object at the same x and y under a bitwise-equal
         * Source.
         */
        @Override public boolean equals(Object other) {
            if (!(other instanceof Key)) return false;
            Key key = (Key) other;
            return logical == key.logical
                    && x == key.x
                    && y == key.y
                    && source.same(key.source);
        }
    }
}
