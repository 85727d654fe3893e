/*
 * Turns the font.candidates setting into an ordered list of font sources. Each entry is either
 * builtin:<id>, naming one of the supplied builtin sources, or file:<path>, which a
 * caller-supplied FileResolver loads. key, migrate and resolve all run lists through validate, so
 * they reject the same bad entries.
 */
package club.jalsavex.uilib.ui.scene.text.font;

import club.jalsavex.uilib.ui.config.ConfigCodecs;
import club.jalsavex.uilib.ui.config.ConfigKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class FontCandidateConfiguration
{
    public static final String KEY = "font.candidates";
    private FontCandidateConfiguration() { }

    public static ConfigKey<List<String>> key(List<FontSource> builtins)
    {
        // The map is built once here, so a duplicate builtin id fails as soon as the key is
        // created, and the validator closure reuses the map on every check.
        Map<String, FontSource> available = index(builtins);
        // A rejected list is signalled by the exception validate throws; the lambda itself only
        // ever returns true.
        return new ConfigKey<>(KEY, ConfigCodecs.STRING_LIST, defaults(builtins),
                values -> { validate(values, available); return true; })
                .withComment("完整有序字体候选：builtin:<内置来源id> 或 file:<字体路径>；空列表不追加默认字体。");
    }

    public static List<String> defaults(List<FontSource> builtins)
    {
        List<String> result = new ArrayList<>();
        // For builtins with ids ui and emoji the result is [builtin:ui, builtin:emoji], in the
        // given order.
        for(FontSource source : builtins) result.add("builtin:"+source.id);
        return Collections.unmodifiableList(result);
    }

    /** 旧配置只保存外部字体；迁移后保留旧顺序并追加全部内置兜底。 */
    public static List<String> migrate(List<String> oldPaths, List<FontSource> builtins)
    {
        List<String> result = new ArrayList<>();
        // A null old path throws NullPointerException; old paths [a.ttf] with builtin ui become
        // [file:a.ttf, builtin:ui].
        for(String path : oldPaths) result.add("file:"+Objects.requireNonNull(path, "path"));
        result.addAll(defaults(builtins));
        validate(result, index(builtins));
        return Collections.unmodifiableList(result);
    }

    public static List<String> files(List<String> declarations)
    {
        List<String> result = new ArrayList<>();
        for(String declaration : declarations)
            if(declaration.startsWith("file:")) result.add(declaration.substring(5));
        return Collections.unmodifiableList(result);
    }

    public static List<FontSource> resolve(List<String> declarations, List<FontSource> builtins,
            FileResolver files) throws IOException
    {
        Map<String, FontSource> available = index(builtins);
        // Validating first guarantees below that every entry not starting with builtin: starts
        // with file:, and that each builtin lookup finds a source.
        validate(declarations, available);
        List<FontSource> result = new ArrayList<>();
        for(int index = 0; index < declarations.size(); index++)
        {
            String declaration = declarations.get(index);
            if(declaration.startsWith("builtin:")) result.add(available.get(declaration.substring(8)));
            else try
            {
                // The resolver also gets the entry's position; a null result throws
                // NullPointerException, and runtime exceptions pass through unwrapped.
                result.add(Objects.requireNonNull(files.resolve(declaration.substring(5), index),
                        "font"));
            }
            catch(IOException error)
            {
                throw new IOException("font.candidates["+index+"] 来源读取失败: "+declaration, error);
            }
        }
        return Collections.unmodifiableList(result);
    }

    private static Map<String, FontSource> index(List<FontSource> builtins)
    {
        Map<String, FontSource> result = new LinkedHashMap<>();
        for(FontSource source : builtins)
            if(result.put(source.id, source) != null) throw new IllegalArgumentException("重复内置字体来源: "+source.id);
        return result;
    }

    private static void validate(List<String> declarations, Map<String, FontSource> builtins)
    {
        Objects.requireNonNull(declarations, KEY);
        for(int index = 0; index < declarations.size(); index++)
        {
            String value = declarations.get(index);
            String error = "font.candidates["+index+"] 无效候选: "+value;
            // An empty list passes; each bad entry reports its index, so a blank file:   at
            // position 2 fails as font.candidates[2].
            if(value == null) throw new IllegalArgumentException(error);
            if(value.startsWith("builtin:"))
            {
                if(!builtins.containsKey(value.substring(8))) throw new IllegalArgumentException(error);
            }
            else if(!value.startsWith("file:") || value.substring(5).trim().isEmpty())
                throw new IllegalArgumentException(error);
        }
    }

    public interface FileResolver
    {
        FontSource resolve(String path, int index) throws IOException;
    }
}
