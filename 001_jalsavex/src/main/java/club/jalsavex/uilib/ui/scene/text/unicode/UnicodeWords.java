/*
 * Finds the caret target for a word jump. Stops are the ICU word breaks for the given language
 * that are also grapheme boundaries, plus every grapheme boundary where whitespace begins or ends.
 * The caret moves to the nearest stop in the given direction while skipping runs that are all
 * whitespace.
 */
package club.jalsavex.uilib.ui.scene.text.unicode;

import club.jalsavex.uilib.shadow.com.ibm.icu.lang.UCharacter;
import club.jalsavex.uilib.shadow.com.ibm.icu.text.BreakIterator;
import club.jalsavex.uilib.shadow.com.ibm.icu.util.ULocale;

import java.util.Arrays;
import java.util.Objects;
import java.util.TreeSet;

/**
 * 按语言计算Ctrl+方向键的单词停靠位置。
 */
public final class UnicodeWords {
    private UnicodeWords() {}

    /**
     * 计算下一停靠位置。
     *
     * @param language BCP-47语言标签
     * @return [0,text.length]内的目标边界
     */
    public static int target(String text, int caret, int direction, String language,
                             UnicodeGraphemes.Profile profile) {
        if (direction != -1 && direction != 1)
            throw new IllegalArgumentException("direction 必须是 -1 或 1");
        int[] graphemes = profile.boundaries(text);
        BreakIterator words = BreakIterator.getWordInstance(
            ULocale.forLanguageTag(Objects.requireNonNull(language, "language")));
        words.setText(text);
        TreeSet<Integer> stops = new TreeSet<Integer>();
        for (int b = words.first(); b != BreakIterator.DONE; b = words.next())
            if (Arrays.binarySearch(graphemes, b) >= 0) stops.add(b);
        for (int b : graphemes) {
            if (b <= 0 || b >= text.length()) continue;
            if (UCharacter.isUWhiteSpace(text.codePointBefore(b))
                != UCharacter.isUWhiteSpace(text.codePointAt(b))) stops.add(b);
        }
        int position = caret;
        if (direction < 0) {
            // In "ab  cd" the stops are 0, 2, 4 and 6: moving back from 4 skips the spaces between
            // 2 and 4 and returns 0, while moving back from 6 returns 4.
            while (position > 0 && whitespace(text, stops.lower(position), position))
                position = stops.lower(position);
            return position == 0 ? 0 : stops.lower(position);
        }
        if (position < text.length()) position = stops.higher(position);
        // Moving forward from 0 in the same text goes to 2, then past the whitespace between 2 and
        // 4, and returns 4, the start of the next word.
        while (position < text.length() && whitespace(text, position, stops.higher(position)))
            position = stops.higher(position);
        return position;
    }

    private static boolean whitespace(String text, int start, int end) {
        for (int p = start; p < end; ) {
            int code = text.codePointAt(p);
            if (!UCharacter.isUWhiteSpace(code)) return false;
            p += Character.charCount(code);
        }
        return true;
    }
}
