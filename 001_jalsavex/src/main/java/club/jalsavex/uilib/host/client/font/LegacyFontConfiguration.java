/*
 * Parses the legacy font configuration strictly into a Snapshot of the enabled flag and the path
 * list. reader decodes the whole file according to its byte order mark. read then walks the lines
 * with two states: inside the font category and inside the path list. At most one category, one
 * boolean key and one path list are accepted. Any other syntax, a duplicate or an unclosed bracket
 * raises an IOException built by error with file, line and key.
 */
package club.jalsavex.uilib.host.client.font;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the legacy font category with its boolean switch and multiline font path list.
 */
public final class LegacyFontConfiguration {

    /**
     * These dotted names appear only in error messages.
     */
    private static final String ENABLED = "font.replaceVanillaFont";
    private static final String PATHS = "font.systemFontFiles";
    /**
     * Matched against the whole trimmed line, so font { or "font"{ opens the category, but any
     * text after the brace does not match.
     */
    private static final Pattern CATEGORY = Pattern.compile("(?:font|\"font\")\\s*\\{");
    /**
     * Group 1 takes everything after =, e.g. B:replaceVanillaFont=false yields false.
     */
    private static final Pattern BOOLEAN = Pattern.compile(
            "B\\s*:\\s*(?:replaceVanillaFont|\"replaceVanillaFont\")\\s*=(.*)");
    /**
     * The line must end at <, so list entries begin on the following line.
     */
    private static final Pattern LIST = Pattern.compile(
            "S\\s*:\\s*(?:systemFontFiles|\"systemFontFiles\")\\s*<");

    public static final class Snapshot {
        public final boolean enabled;
        public final List<String> paths;

        private Snapshot(boolean enabled, List<String> paths) {
            this.enabled = enabled;
            this.paths = Collections.unmodifiableList(new ArrayList<>(paths));
        }
    }

    private LegacyFontConfiguration() { }

    /** Decodes by byte order mark, defaulting to UTF-8, and rejects malformed input. */
    private static BufferedReader reader(Path file) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        Charset encoding = StandardCharsets.UTF_8;
        int start = 0;
        // A UTF-8 mark is only skipped, while the two UTF-16 marks and the UTF-32BE mark also
        // switch the charset.
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF
                && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            start = 3;
        } else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE
                && (bytes[1] & 0xFF) == 0xFF) {
            encoding = StandardCharsets.UTF_16BE;
            start = 2;
        } else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF
                && (bytes[1] & 0xFF) == 0xFE) {
            encoding = StandardCharsets.UTF_16LE;
            start = 2;
        } else if (bytes.length >= 4 && bytes[0] == 0 && bytes[1] == 0
                && (bytes[2] & 0xFF) == 0xFE && (bytes[3] & 0xFF) == 0xFF) {
            encoding = Charset.forName("UTF-32BE");
            start = 4;
        }
        // REPORT makes malformed or unmappable bytes throw CharacterCodingException instead of
        // being replaced.
        String text = encoding.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, start, bytes.length - start))
                .toString();
        return new BufferedReader(new StringReader(text));
    }

    public static Snapshot read(Path file) throws IOException {
        // Defaults to true when the boolean key is absent.
        boolean enabled = true;
        boolean category = false, categorySeen = false, enabledSeen = false;
        boolean pathsSeen = false, list = false;
        List<String> paths = new ArrayList<>();
        int lineNumber = 0;
        try (BufferedReader reader = reader(file)) {
            String raw;
            while ((raw = reader.readLine()) != null) {
                ++lineNumber;
                // Drops a leading U+FEFF still present in the decoded first line.
                if (lineNumber == 1 && raw.startsWith("\uFEFF")) {
                    raw = raw.substring(1);
                }
                String line = raw.trim();
                // Inside the list every line is a path until ">"; stray brackets are errors.
                if (list) {
                    if (line.equals(">")) {
                        list = false;
                    } else if (line.startsWith(">")) {
                        throw error(file, lineNumber, PATHS, "列表闭合符后有多余字符");
                    } else if (line.equals("}") || line.equals("{") || line.equals("<")) {
                        throw error(file, lineNumber, PATHS, "列表未闭合或括号错误");
                    } else if (line.isEmpty()) {
                        throw error(file, lineNumber, PATHS, "字体路径为空");
                    } else {
                        paths.add(line);
                    }
                    continue;
                }
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Outside the category only its header may appear, and a second header counts as a
                // duplicate even after the first one was closed.
                if (!category) {
                    if (!CATEGORY.matcher(line).matches()) {
                        throw error(file, lineNumber, "font", "未知语法或类别括号错误: " + line);
                    }
                    if (categorySeen) {
                        throw error(file, lineNumber, "font", "重复类别");
                    }
                    category = true;
                    categorySeen = true;
                    continue;
                }
                if (line.equals("}")) {
                    category = false;
                    continue;
                }
                Matcher value = BOOLEAN.matcher(line);
                if (value.matches()) {
                    if (enabledSeen) {
                        throw error(file, lineNumber, ENABLED, "重复键");
                    }
                    // Accepts true or false in any case, e.g. TRUE gives true.
                    String text = value.group(1).trim();
                    if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
                        throw error(file, lineNumber, ENABLED, "非法 boolean: " + text);
                    }
                    enabled = Boolean.parseBoolean(text);
                    enabledSeen = true;
                } else if (LIST.matcher(line).matches()) {
                    if (pathsSeen) {
                        throw error(file, lineNumber, PATHS, "重复键");
                    }
                    pathsSeen = true;
                    list = true;
                } else {
                    // The error key is chosen by which property name the line contains, falling
                    // back to font.
                    throw error(file, lineNumber, line.contains("systemFontFiles") ? PATHS :
                        line.contains("replaceVanillaFont") ? ENABLED : "font",
                        "未知语法或属性括号错误: " + line);
                }
            }
        }
        // Unclosed constructs are reported one line past the last, and an open list is reported
        // before an open category.
        if (list) {
            throw error(file, lineNumber + 1, PATHS, "文件结束时列表未闭合");
        }
        if (category) {
            throw error(file, lineNumber + 1, "font", "文件结束时类别未闭合");
        }
        return new Snapshot(enabled, paths);
    }

    private static IOException error(Path file, int line, String key, String message) {
        return new IOException("旧字体配置 " + file + ":" + line + " [" + key + "] " + message);
    }
}
