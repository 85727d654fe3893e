/*
 * Builds a private class loader so that LWJGL and the FreeType-backed engine run from their own
 * copies rather than the application's. It reads a bundled index of jar names, copies each listed
 * jar into a temporary directory and puts them on the loader's path after the jar or directory
 * holding this class. It then sets, by reflection, the isolated LWJGL configuration to use a
 * private native directory, creates the FreeType engine through that loader, and sends every
 * openSession call to it. shared() keeps one lazily built instance, and any I/O or reflection
 * failure during setup becomes an IllegalStateException.
 */
package club.jalsavex.uilib.host.font;

import club.jalsavex.uilib.ui.scene.text.font.nativefont.FontEngine;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.FontSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class IsolatedFontEngine implements FontEngine {
    /**
     * Class-path prefix, resolved through the application loader, for both the index file and the
     * jars it lists.
     */
    private static final String ROOT = "assets/qz_uilib/runtime/font/";
    private final FontEngine engine;
    private final URLClassLoader bindings;
    /**
     * Lazily set under the class lock, so concurrent first calls build one instance; if the
     * constructor throws, the field stays null and the next call tries again.
     */
    private static IsolatedFontEngine shared;
    public static synchronized FontEngine shared() {
        if (shared == null) shared = new IsolatedFontEngine();
        return shared;
    }
    private IsolatedFontEngine() {
        ClassLoader application = IsolatedFontEngine.class.getClassLoader();
        try {
            // File.deleteOnExit deletes in reverse order of registration, so the directory is
            // registered first and removed last, after the jars and native files registered later
            // have emptied it.
            Path directory = Files.createTempDirectory("qz-font-bindings-");
            directory.toFile().deleteOnExit();
            List<URL> urls = new ArrayList<>();
            // URLClassLoader searches its URLs in order, so this class's own jar or directory
            // comes first and supplies the freetype package classes.
            urls.add(implementationRoot());
            String index;
            // The index is read fully as UTF-8 text, with one jar name per line.
            try (InputStream input = application.getResourceAsStream(ROOT + "index.txt")) {
                if (input == null) throw new IOException("缺少随包CPU字体绑定清单");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int count;
                while ((count = input.read(chunk)) != -1) bytes.write(chunk, 0, count);
                index = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            // Splitting on an optional carriage return accepts both Unix and Windows line endings;
            // blank lines are skipped.
            for (String line : index.split("\r?\n")) {
                String name = line.trim();
                if (name.isEmpty()) continue;
                // Only letters, digits, dot, underscore and hyphen are allowed, so a name such as
                // "../x.jar" is rejected before resolve could place it outside the temporary
                // directory.
                if (!name.matches("[a-zA-Z0-9._-]+") || !name.endsWith(".jar"))
                    throw new IOException("无效CPU绑定资源名称: " + name);
                Path file = directory.resolve(name);
                try (InputStream input = application.getResourceAsStream(ROOT + name)) {
                    if (input == null) throw new IOException("缺少CPU绑定资源: " + name);
                    // Files.copy without options fails if the target exists, so a jar listed twice
                    // aborts setup with an IOException.
                    Files.copy(input, file);
                }
                file.toFile().deleteOnExit();
                urls.add(file.toUri().toURL());
            }
            Path nativeDirectory = Files.createDirectory(directory.resolve("native"));
            nativeDirectory.toFile().deleteOnExit();
            // URLs are taken in their collected order: this class's root, then the indexed jars.
            bindings = new BindingLoader(urls.toArray(new URL[urls.size()]), application, nativeDirectory);
            // Point the isolated LWJGL copy at the private native directory
            Class<?> configuration = Class.forName("org.lwjgl.system.Configuration", true, bindings);
            // Reflection is needed here because a direct reference to LWJGL from this class would
            // resolve through the application loader, not the isolated one.
            for (String option : new String[]{"SHARED_LIBRARY_EXTRACT_PATH", "LIBRARY_PATH"}) {
                Object setting = configuration.getField(option).get(null);
                setting.getClass().getMethod("set", Object.class).invoke(setting, nativeDirectory.toAbsolutePath().toString());
            }
            Object extractForce = configuration.getField("SHARED_LIBRARY_EXTRACT_FORCE").get(null);
            extractForce.getClass().getMethod("set", Object.class).invoke(extractForce, false);
            // The cast works because FontEngine is not in a child-first package, so both loaders
            // share the application's FontEngine class.
            Object factory = Class.forName("club.jalsavex.uilib.host.font.freetype.LwjglFontEngine", true, bindings)
                    .getConstructor().newInstance();
            engine = (FontEngine) factory;
        } catch (IOException | ReflectiveOperationException failure) {
            throw new IllegalStateException("UILib随包字体绑定初始化失败", failure);
        }
    }
    /**
     * Returns the jar file or class-path directory holding this class. For example,
     * file:/x/classes/club/jalsavex/uilib/host/font/IsolatedFontEngine.class yields file:/x/classes/.
     */
    private static URL implementationRoot() throws IOException {
        String entry = IsolatedFontEngine.class.getName().replace('.', '/') + ".class";
        URL resource = IsolatedFontEngine.class.getResource("/" + entry);
        if (resource == null) throw new IOException("缺少字体隔离入口资源: " + entry);
        // For a class inside a jar, the connection exposes the jar file URL directly.
        URLConnection connection = resource.openConnection();
        if (connection instanceof JarURLConnection)
            return ((JarURLConnection) connection).getJarFileURL();
        String location = resource.toExternalForm();
        // For an exploded directory, the relative class path is cut off the end of the file URL to
        // leave the root.
        if ("file".equals(resource.getProtocol()) && location.endsWith(entry))
            return new URL(location.substring(0, location.length() - entry.length()));
        throw new IOException("字体实现资源不支持的来源: " + resource);
    }
    /**
     * Each call produces a new session from the isolated engine.
     */
    @Override public FontSession openSession() { return engine.openSession(); }

    /**
     * The null parent means super.loadClass consults only the bootstrap loader and this loader's
     * URLs, never the application loader.
     */
    private static final class BindingLoader extends URLClassLoader {
        private final ClassLoader application;
        private final Path nativeDirectory;

        BindingLoader(URL[] urls, ClassLoader application, Path nativeDirectory) {
            super(urls, null);
            this.application = application;
            this.nativeDirectory = nativeDirectory;
        }

        // LWJGL and the FreeType implementation load child-first; everything else comes from the application
        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // findClass throws ClassNotFoundException when the bundled URLs lack the class; there
            // is no fallback to the application. The method is synchronized, so the
            // findLoadedClass check and findClass cannot race and define the same class twice.
            if (name.startsWith("org.lwjgl.") || name.startsWith("club.jalsavex.uilib.host.font.freetype.")) {
                Class<?> type = findLoadedClass(name);
                if (type == null) type = findClass(name);
                if (resolve) resolveClass(type);
                return type;
            }
            if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("sun.")) {
                return super.loadClass(name, resolve);
            }
            // All other names, including FontEngine and FontSession, come from the application
            // loader, so both sides see the same types.
            return application.loadClass(name);
        }

        // Native libraries found in the bundled jars are copied into the private native directory
        @Override
        public synchronized URL getResource(String name) {
            URL owned = findResource(name);
            boolean nativeResource = name.endsWith(".dll") || name.endsWith(".so") || name.endsWith(".dylib");
            if (owned != null && nativeResource) {
                // Normalizing and then checking the prefix rejects names like "../x.so" that would
                // resolve outside the native directory.
                Path file = nativeDirectory.resolve(name).normalize();
                if (!file.startsWith(nativeDirectory)) throw new IllegalStateException("无效字体native资源: " + name);
                try {
                    // An existing file is kept and never overwritten, so the first extraction of a
                    // name is reused by later lookups.
                    if (!Files.exists(file)) {
                        Files.createDirectories(file.getParent());
                        try (InputStream input = owned.openStream()) { Files.copy(input, file); }
                        file.toFile().deleteOnExit();
                    }
                    return file.toUri().toURL();
                } catch (IOException failure) {
                    throw new IllegalStateException("私有字体native提取失败: " + name, failure);
                }
            }
            // Only resources that are neither native libraries nor under org/lwjgl fall back to
            // the application, so the application's LWJGL files are never picked up; such names
            // missing from the bundle return null.
            return owned == null && !name.contains("org/lwjgl") && !nativeResource
                    ? application.getResource(name) : owned;
        }
    }
}
