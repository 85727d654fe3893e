// Stand-in for the game launcher's part: the class loader that applies the mods' mixins.
package standin.launch.boot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Set;

/**
 * Defines the game's classes (the stand-ins and the mods) itself, child-first, from the class path
 * it is given, passing each class's bytes through Mixin's transformer. The JDK, Mixin, ASM, the
 * libraries, LWJGL 3, this launcher and the mixin packages come from the parent, so that there is
 * one copy of each and no mixin class is ever defined.
 */
final class GameLoader extends URLClassLoader {
    static { registerAsParallelCapable(); }

    private static final List<String> SHARED = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.", "org.xml.", "org.w3c.",
            "org.spongepowered.", "org.objectweb.asm.", "com.llamalad7.", "org.apache.logging.", "com.google.", "io.netty.",
            "org.lwjgl.", "org.junit.", "org.opentest4j.", "org.apiguardian.", "standin.launch.boot.");
    /** The LWJGL 2 stand-ins are game classes, although their packages are LWJGL's. */
    private static final List<String> GAME = List.of("org.lwjgl.opengl.Display", "org.lwjgl.input.", "org.lwjgl.LWJGLUtil");

    private final Set<String> mixinPackages;

    GameLoader(URL[] classPath, ClassLoader parent, Set<String> mixinPackages) {
        super("game", classPath, parent);
        this.mixinPackages = mixinPackages;
    }

    private boolean shared(String name) {
        for (String prefix : GAME) if (name.startsWith(prefix)) return false;
        for (String prefix : SHARED) if (name.startsWith(prefix)) return true;
        for (String prefix : mixinPackages) if (name.startsWith(prefix)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (shared(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                URL url = findResource(name.replace('.', '/') + ".class");
                if (url == null) return super.loadClass(name, resolve);
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                // LaunchWrapper's class loader runs every registered transformer, FML's among
                // them, and may pass a remapped name as the second argument; this one runs only
                // the transformer in Service.transformer and gives the same name twice.
                bytes = Service.transformer.transformClassBytes(name, name, bytes);
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }
}
