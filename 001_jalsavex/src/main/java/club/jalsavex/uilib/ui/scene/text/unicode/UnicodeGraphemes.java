/*
 * Computes grapheme cluster boundaries by taking ICU's root-locale character breaks and then
 * deleting any break that falls inside an RGI emoji sequence found by EmojiData. The bundled
 * profile is built lazily, once, and a failed load surfaces as IllegalStateException; Source lets
 * callers supply either that shared profile or a fixed one.
 */
package club.jalsavex.uilib.ui.scene.text.unicode;

import club.jalsavex.uilib.shadow.com.ibm.icu.text.BreakIterator;
import club.jalsavex.uilib.shadow.com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.util.Objects;
import java.util.TreeSet;

/**
 * 图元边界Profile。
 */
public final class UnicodeGraphemes {
    private UnicodeGraphemes() {}

    /** 结合Emoji数据的图元边界Profile。 */
    public static final class Profile {
        /** Emoji执行器 */
        public final EmojiData emoji;

        /** @param emoji Emoji执行器 */
        public Profile(EmojiData emoji) {
            this.emoji = Objects.requireNonNull(emoji, "emoji");
        }

        /** @return 升序排列的图元边界（UTF-16索引） */
        public int[] boundaries(String text) {
            BreakIterator iterator = BreakIterator.getCharacterInstance(ULocale.ROOT);
            iterator.setText(text);
            TreeSet<Integer> boundaries = new TreeSet<Integer>();
            // The iterator also reports 0 and text.length(), so both ends of the text are in the
            // result.
            for (int b = iterator.first(); b != BreakIterator.DONE; b = iterator.next()) boundaries.add(b);
            // RGI序列内部的边界被移除
            for (int a = 0; a < text.length(); ) {
                // Scanning starts only at surviving boundaries; subSet with both ends exclusive
                // clears the breaks strictly inside a matched sequence, and the scan then jumps to
                // the next remaining boundary, which is the sequence end when one matched.
                int end = emoji.sequenceEnd(text, a, text.length());
                if (end > a) boundaries.subSet(a, false, end, false).clear();
                Integer next = boundaries.higher(a);
                if (next == null) break;
                a = next;
            }
            int[] result = new int[boundaries.size()];
            int i = 0;
            for (int b : boundaries) result[i++] = b;
            return result;
        }
    }

    private static final class Bundled {
        static final Profile PROFILE = load();

        private static Profile load() {
            try { return new Profile(EmojiData.bundled(UnicodeGraphemes.class.getClassLoader())); }
            catch (IOException error) { throw new IllegalStateException("Unicode资源无法载入", error); }
        }
    }

    /** @return 内置Unicode 17.0 Profile */
    public static Profile bundled() { return Bundled.PROFILE; }

    /** @return 读取内置Profile的Source */
    public static Source defaults() { return UnicodeGraphemes::bundled; }
    /** @return 固定Profile Source */
    public static Source fixed(Profile value) {
        Objects.requireNonNull(value, "profile");
        return () -> value;
    }

    /** Profile来源。 */
    public interface Source {
        /** @return 后续操作使用的Profile */
        Profile snapshot();
    }
}
