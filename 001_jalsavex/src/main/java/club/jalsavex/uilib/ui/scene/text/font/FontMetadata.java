/*
 * Reads a font's family, style and variation axis data straight from its bytes. faceCount and
 * inspect use a big-endian duplicate of the buffer with absolute reads, so the caller's position
 * and byte order stay as they were. inspect finds the chosen face's table directory, maps table
 * tags to offsets, and then reads names, weight and posture, and axes from those tables.
 */
package club.jalsavex.uilib.ui.scene.text.font;

import club.jalsavex.uilib.ui.scene.text.FontStyle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** 直接读取SFNT字体目录，返回family、face样式与variation轴范围。 */
public final class FontMetadata {
    public final String family, subfamily;
    public final FontStyle style;
    public final Map<String, Axis> axes;

    public static final class Axis {
        public final float min, def, max;

        Axis(float min, float def, float max) {
            this.min = min;
            this.def = def;
            this.max = max;
        }

        /**
         * An axis from 100 to 900 clamps 1000 to 900 and 50 to 100.
         */
        public float clamp(float value) {
            return Math.max(min, Math.min(max, value));
        }
    }

    private FontMetadata(String family, String subfamily, FontStyle style, Map<String, Axis> axes) {
        this.family = family;
        this.subfamily = subfamily;
        this.style = style;
        this.axes = Collections.unmodifiableMap(axes);
    }

    public static int faceCount(ByteBuffer source) {
        ByteBuffer data = source.duplicate().order(ByteOrder.BIG_ENDIAN);
        return data.getInt(0) == 0x74746366 ? data.getInt(8) : 1;
    }

    public static FontMetadata inspect(ByteBuffer source, long faceIndex) {
        ByteBuffer data = source.duplicate().order(ByteOrder.BIG_ENDIAN);
        int count = faceCount(data);
        if (faceIndex < 0 || faceIndex >= count) throw new IllegalArgumentException("字体face索引越界");
        // For a collection, the face's header offset comes from a run of 4-byte entries starting
        // at byte 12; otherwise the face header is at 0.
        int base = data.getInt(0) == 0x74746366 ? data.getInt(12 + (int) faceIndex * 4) : 0;
        int scaler = data.getInt(base);
        if (scaler != 0x00010000 && scaler != 0x4f54544f && scaler != 0x74727565 && scaler != 0x74797031)
            throw new IllegalArgumentException("不支持的SFNT签名: " + Integer.toHexString(scaler));
        Map<String, Integer> tables = new LinkedHashMap<>();
        // Records are 16 bytes each after a 12-byte header, holding the tag first and the offset 8
        // bytes in; a repeated tag keeps the later offset.
        int tableCount = u16(data, base + 4);
        for (int i = 0; i < tableCount; i++) {
            int record = base + 12 + i * 16;
            tables.put(tag(data, record), data.getInt(record + 8));
        }
        Map<Integer, String> names = names(data, tables.get("name"));
        // Name id 16 is preferred over id 1, and below, 17 over 2; a font with neither 16 nor 1 is
        // rejected.
        String family = names.containsKey(16) ? names.get(16) : names.get(1);
        if (family == null) throw new IllegalArgumentException("字体缺少family元数据");
        String sub = names.containsKey(17) ? names.get(17) : names.get(2);
        int weight = 400;
        FontStyle.Posture posture = FontStyle.Posture.NORMAL;
        Integer os2 = tables.get("OS/2");
        Integer head = tables.get("head");
        // OS/2 wins over head, and with neither the weight stays 400 and posture normal; bit
        // 0x0200 is checked before bit 1, so a face with both is OBLIQUE.
        if (os2 != null) {
            weight = u16(data, os2 + 4);
            int selection = u16(data, os2 + 62);
            if ((selection & 0x0200) != 0) posture = FontStyle.Posture.OBLIQUE;
            else if ((selection & 1) != 0) posture = FontStyle.Posture.ITALIC;
        } else if (head != null) {
            int macStyle = u16(data, head + 44);
            weight = (macStyle & 1) != 0 ? 700 : 400;
            if ((macStyle & 2) != 0) posture = FontStyle.Posture.ITALIC;
        }
        Map<String, Axis> axes = new LinkedHashMap<>();
        Integer fvar = tables.get("fvar");
        if (fvar != null) {
            // Axis records start at the offset stored in the fvar header and are size bytes apart,
            // each holding a tag and then min, default and max as 16.16 values.
            int offset = fvar + u16(data, fvar + 4);
            int count2 = u16(data, fvar + 8);
            int size = u16(data, fvar + 10);
            for (int i = 0; i < count2; i++) {
                int m = offset + i * size;
                axes.put(tag(data, m), new Axis(fixed(data, m + 4), fixed(data, m + 8),
                        fixed(data, m + 12)));
            }
        }
        // Weight is clamped to 1..1000, so a weight field of 0 becomes 1.
        return new FontMetadata(family, sub, new FontStyle(Math.max(1, Math.min(1000, weight)),
                posture), axes);
    }

    private static Map<Integer, String> names(ByteBuffer data, Integer base) {
        Map<Integer, String> result = new LinkedHashMap<>();
        Map<Integer, Integer> priority = new LinkedHashMap<>();
        if (base == null) return result;
        int count = u16(data, base + 2), storage = base + u16(data, base + 4);
        for (int i = 0; i < count; i++) {
            int record = base + 6 + i * 12;
            int platform = u16(data, record), language = u16(data, record + 4);
            int id = u16(data, record + 6);
            if (id != 1 && id != 2 && id != 16 && id != 17) continue;
            // A higher score wins and ties keep the earlier record, so platform 3 with language
            // 1033 scores 22 and replaces a platform 0 record's 10.
            int score = (platform == 3 ? 20 : platform == 0 ? 10 : 0) + (language == 1033 ? 2 : 0);
            if (priority.containsKey(id) && score <= priority.get(id)) continue;
            byte[] bytes = new byte[u16(data, record + 8)];
            ByteBuffer duplicate = data.duplicate();
            duplicate.position(storage + u16(data, record + 10));
            duplicate.get(bytes);
            // Platforms 0 and 3 decode as UTF-16BE; any other platform decodes one byte per
            // character.
            result.put(id, new String(bytes, platform == 0 || platform == 3
                    ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1));
            priority.put(id, score);
        }
        return result;
    }

    private static int u16(ByteBuffer data, int offset) {
        // Masking turns the signed short into 0..65535, so -1 becomes 65535.
        return data.getShort(offset) & 0xffff;
    }

    private static float fixed(ByteBuffer data, int offset) {
        // 16.16 fixed point: 0x00640000 becomes 100.0.
        return data.getInt(offset) / 65536F;
    }

    private static String tag(ByteBuffer data, int offset) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) bytes[i] = data.get(offset + i);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    @Override public String toString() {
        return family + " / " + subfamily + " / " + style + " axes=" + axes.keySet();
    }
}
