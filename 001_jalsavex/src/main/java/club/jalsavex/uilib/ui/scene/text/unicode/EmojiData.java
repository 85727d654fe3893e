/*
 * Parses Unicode emoji data files into two code point sets, Emoji and Emoji_Presentation, and a
 * trie of RGI sequences, then answers membership and longest-sequence queries. read() fills the
 * sets from the properties text and loads each sequence reader into the trie, rejecting the result
 * if any of the three is empty. bundled() opens four classpath files, checks the variation file's
 * records without keeping them, and hands the rest to read(). sequenceEnd() walks the trie for the
 * longest match, and isRgiSequence() asks whether that match covers the whole range.
 */
package club.jalsavex.uilib.ui.scene.text.unicode;

import club.jalsavex.uilib.shadow.com.ibm.icu.text.UnicodeSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Emoji属性与RGI序列数据。
 */
public final class EmojiData {
    /** Unicode Emoji版本 */
    public final String version;

    private final UnicodeSet emoji;
    private final UnicodeSet presentation;
    private final Trie rgi;

    private EmojiData(String version, UnicodeSet emoji, UnicodeSet presentation, Trie rgi) {
        this.version = version;
        // Both sets are frozen so the finished object cannot change them.
        this.emoji = emoji.freeze();
        this.presentation = presentation.freeze();
        this.rgi = rgi;
    }

    /** @return 码点是否拥有Emoji属性 */
    public boolean isEmoji(int cp) { return emoji.contains(cp); }
    /** @return 默认是否采用彩色图形展示 */
    public boolean isDefaultEmoji(int cp) { return presentation.contains(cp); }
    /** @return 范围是否恰好是一个RGI序列 */
    public boolean isRgiSequence(String text, int start, int end) {
        // An empty range is never a sequence; otherwise the longest match from start must end
        // exactly at end, so a range holding a sequence plus trailing text returns false.
        return start < end && sequenceEnd(text, start, end) == end;
    }

    /** 从文本读取Emoji属性与RGI序列。 */
    public static EmojiData read(String version, Reader properties, Reader... sequences) throws IOException {
        UnicodeSet emoji = new UnicodeSet();
        UnicodeSet presentation = new UnicodeSet();
        Trie rgi = new Trie();
        BufferedReader props = new BufferedReader(properties);
        String line;
        while ((line = props.readLine()) != null) {
            // Text after # is a comment; lines that are blank once it is removed are skipped.
            String body = line.split("#", 2)[0].trim();
            if (body.isEmpty()) continue;
            String[] columns = body.split(";");
            if (columns.length < 2) throw new IOException("无效Emoji property记录: " + line);
            // Only the Emoji and Emoji_Presentation properties are kept; rows for any other
            // property are ignored.
            UnicodeSet target = "Emoji".equals(columns[1].trim()) ? emoji
                : "Emoji_Presentation".equals(columns[1].trim()) ? presentation : null;
            if (target == null) continue;
            try {
                // The first column is one hex code point or a start..end range with both ends
                // inclusive: "1F600..1F64F" adds that whole block, "231A" adds one point, and bad
                // hex becomes an IOException.
                String[] range = columns[0].trim().split("\\.\\.");
                int start = Integer.parseInt(range[0], 16);
                int end = range.length == 1 ? start : Integer.parseInt(range[1], 16);
                target.add(start, end);
            } catch (IllegalArgumentException error) {
                throw new IOException("无效Emoji property范围", error);
            }
        }
        for (Reader sequence : sequences) parseSequences(sequence, rgi);
        if (emoji.isEmpty() || presentation.isEmpty() || rgi.next.isEmpty())
            throw new IOException("Emoji属性/序列集为空");
        return new EmojiData(version, emoji, presentation, rgi);
    }

    private static void parseSequences(Reader reader, Trie rgi) throws IOException {
        BufferedReader seq = new BufferedReader(reader);
        String line;
        while ((line = seq.readLine()) != null) {
            String body = line.split("#", 2)[0].trim();
            if (body.isEmpty()) continue;
            String[] columns = body.split(";");
            if (columns.length < 2) throw new IOException("无效RGI记录: " + line);
            String kind = columns[1].trim();
            // Rows of any other sequence kind are skipped, not rejected.
            if (!kind.equals("fully-qualified") && !kind.equals("component")
                && !kind.equals("Basic_Emoji") && !kind.equals("Emoji_Keycap_Sequence")
                && !kind.startsWith("RGI_Emoji_")) continue;
            try {
                String field = columns[0].trim();
                // A range field adds each code point in it as its own one-point sequence, after
                // checking that both ends are valid and in order.
                if (field.contains("..")) {
                    String[] range = field.split("\\.\\.");
                    int a = Integer.parseInt(range[0], 16);
                    int b = Integer.parseInt(range[1], 16);
                    if (a > b || !Character.isValidCodePoint(a) || !Character.isValidCodePoint(b))
                        throw new IllegalArgumentException("无效range");
                    for (int cp = a; cp <= b; cp++) insert(rgi, new int[]{cp});
                    continue;
                }
                // Otherwise the field is a space-separated list of hex code points inserted as one
                // multi-point sequence.
                String[] tokens = field.split("\\s+");
                int[] cps = new int[tokens.length];
                for (int i = 0; i < cps.length; i++) {
                    cps[i] = Integer.parseInt(tokens[i], 16);
                    if (!Character.isValidCodePoint(cps[i])) throw new IllegalArgumentException("无效码点");
                }
                insert(rgi, cps);
            } catch (IllegalArgumentException error) {
                throw new IOException("无效RGI序列: " + line, error);
            }
        }
    }

    private static void insert(Trie rgi, int[] cps) {
        Trie current = rgi;
        for (int cp : cps) {
            Trie next = current.next.get(cp);
            if (next == null) {
                next = new Trie();
                current.next.put(cp, next);
            }
            current = next;
        }
        // Marks where a complete sequence ends; intermediate nodes stay non-terminal, so a prefix
        // of a longer sequence matches only if it was inserted itself.
        current.terminal = true;
    }

    /** 从类路径内置资源读取Unicode 17.0数据。 */
    public static EmojiData bundled(ClassLoader loader) throws IOException {
        String base = "assets/qz_uilib/unicode/emoji17/";
        try (InputStream emojiDataIn = required(loader, base + "emoji-data.txt");
             InputStream sequencesIn = required(loader, base + "emoji-sequences.txt");
             InputStream zwjIn = required(loader, base + "emoji-zwj-sequences.txt");
             InputStream variationIn = required(loader, base + "emoji-variation-sequences.txt")) {
            // The variation file is read only to check that every record is text style or emoji
            // style and that at least one exists; its content is not stored.
            BufferedReader variation = new BufferedReader(new InputStreamReader(variationIn, StandardCharsets.UTF_8));
            int count = 0;
            String line;
            while ((line = variation.readLine()) != null) {
                String body = line.split("#", 2)[0].trim();
                if (body.isEmpty()) continue;
                String[] columns = body.split(";");
                if (columns.length < 2 || !columns[1].trim().equals("text style")
                    && !columns[1].trim().equals("emoji style"))
                    throw new IOException("无效Emoji variation记录");
                count++;
            }
            if (count == 0) throw new IOException("Emoji variation集合为空");
            // The three readers are used inside the try block, so all four streams stay open until
            // read() returns and are closed afterward.
            return read("17.0", new InputStreamReader(emojiDataIn, StandardCharsets.UTF_8),
                new InputStreamReader(sequencesIn, StandardCharsets.UTF_8),
                new InputStreamReader(zwjIn, StandardCharsets.UTF_8));
        }
    }

    private static InputStream required(ClassLoader loader, String path) throws IOException {
        InputStream in = loader.getResourceAsStream(path);
        if (in == null) throw new IOException("缺少Emoji资源: " + path);
        return in;
    }

    /**
     * @return 从start开始匹配的最长RGI序列结束索引，未命中返回start
     */
    public int sequenceEnd(String text, int start, int end) {
        // Walks one code point per step and remembers the last terminal node: with sequences A and
        // A B C in the trie, text A B D returns the index after A, since B is not terminal and D
        // has no child.
        Trie current = rgi;
        int found = start, i = start;
        while (i < end) {
            int cp = text.codePointAt(i);
            current = current.next.get(cp);
            if (current == null) break;
            i += Character.charCount(cp);
            if (current.terminal) found = i;
        }
        return found;
    }

    private static final class Trie {
        final Map<Integer, Trie> next = new HashMap<Integer, Trie>();
        boolean terminal;
    }
}
