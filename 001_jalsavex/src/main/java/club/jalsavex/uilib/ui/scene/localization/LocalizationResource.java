/*
 * Opens the properties input for a language identifier, either from a class loader or from a
 * directory. Both factories validate the identifier with requireLanguage before building the name
 * language + ".properties". Their toString values show the location in load errors.
 */
package club.jalsavex.uilib.ui.scene.localization;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * 声明按语言标识打开 properties 资料的地址，并将底层 IO 失败告知调用方。
 */
@FunctionalInterface
public interface LocalizationResource {
    /**
     * @param language 语言标识
     * @return 资料输入流
     * @throws IOException 资料地址或读取失败
     */
    InputStream open(String language) throws IOException;

    /**
     * 读取类路径。根路径首尾的斜杠会被去掉，结果是 {@code root/zh-CN.properties} 形式的资源名。
     */
    static LocalizationResource classpath(ClassLoader loader, String root) {
        ClassLoader classLoader = Objects.requireNonNull(loader, "loader");
        Objects.requireNonNull(root, "root");
        // A root of "/i18n/" becomes the prefix "i18n/", so language zh-CN opens
        // "i18n/zh-CN.properties". A root made only of slashes gives no prefix.
        String normalized = root;
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        String prefix = normalized.isEmpty() ? "" : normalized + "/";
        return new LocalizationResource() {
            @Override
            public InputStream open(String language) throws IOException {
                String name = prefix + requireLanguage(language) + ".properties";
                InputStream input = classLoader.getResourceAsStream(name);
                // getResourceAsStream signals absence with null, which is turned into
                // FileNotFoundException so callers receive an IOException.
                if (input == null) {
                    throw new FileNotFoundException("classpath:" + name);
                }
                return input;
            }

            @Override
            public String toString() {
                return "classpath:" + prefix;
            }
        };
    }

    /** 读取文件系统目录。文件缺失由实际文件系统读取时抛出异常，源本身只暴露地址。 */
    static LocalizationResource directory(Path root) {
        Path directory = Objects.requireNonNull(root, "root");
        return new LocalizationResource() {
            @Override
            public InputStream open(String language) throws IOException {
                // Files.newInputStream throws an IOException such as NoSuchFileException when the
                // file is absent.
                return Files.newInputStream(directory.resolve(requireLanguage(language) + ".properties"));
            }

            @Override
            public String toString() {
                return directory.toString();
            }
        };
    }

    /**
     * Accepts an identifier only if it can stand as one file name segment. It must be non-empty,
     * must not be "." or "..", and must not end in a dot or space. It must not contain a slash, a
     * backslash, a control character or any of <>:"|?*. For example, "zh-CN" passes and "en/US"
     * throws IllegalArgumentException.
     */
    static String requireLanguage(String language) {
        LocalizationSnapshot.requireKey(language);
        if (".".equals(language) || "..".equals(language) || language.endsWith(".") || language.endsWith(" ")) {
            throw new IllegalArgumentException("非法语言标识: " + language);
        }
        for (int i = 0; i < language.length(); i++) {
            char value = language.charAt(i);
            if (value == '/' || value == '\\' || Character.isISOControl(value) || "<>:\"|?*".indexOf(value) >= 0) {
                throw new IllegalArgumentException("非法语言标识: " + language);
            }
        }
        return language;
    }
}
