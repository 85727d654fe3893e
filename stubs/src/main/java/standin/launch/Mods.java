// Stand-in for FML's mod loader: finds the @Mod classes and calls their lifecycle methods in FML's order.
package standin.launch;

import cpw.mods.fml.client.IModGuiFactory;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The mods: every class annotated @Mod in a class path entry that holds an mcmod.info. */
public final class Mods {
    private static final Logger LOG = LogManager.getLogger("FML");
    private static final byte[] MOD = "Lcpw/mods/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);

    /** A loaded mod: its annotation, its instance and, once made, its config screen factory. */
    public record Container(Mod mod, Object instance, IModGuiFactory[] guiFactory) {
        public String id() { return mod.modid(); }
    }

    private static final Map<String, Container> LOADED = new LinkedHashMap<>();

    private Mods() {}

    /** The mods in loading order. */
    public static List<Container> list() { return List.copyOf(LOADED.values()); }

    public static Container get(String id) { return LOADED.get(id); }

    /** Finds, orders and constructs the mods and sets their client proxies. */
    static void construct(ClassLoader loader) throws Exception {
        Map<String, Class<?>> found = new LinkedHashMap<>();
        for (URL url : ((URLClassLoader) loader).getURLs()) {
            for (String name : annotated(url)) {
                Class<?> type = Class.forName(name, false, loader);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null) found.put(mod.modid(), type);
            }
        }
        List<String> order = new ArrayList<>();
        for (String id : found.keySet()) place(id, found, order, new ArrayList<>());
        for (String id : order) {
            Class<?> type = found.get(id);
            LOG.info("Constructing mod {} ({} {})", id, type.getAnnotation(Mod.class).name(), type.getAnnotation(Mod.class).version());
            // FML also fills a mod's @Mod.Instance fields with its instance; this stub never does,
            // and of @SidedProxy it reads only clientSide, so such fields stay as the mod's
            // constructor left them.
            Object instance = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getDeclaredFields()) {
                SidedProxy proxy = field.getAnnotation(SidedProxy.class);
                if (proxy == null) continue;
                field.setAccessible(true);
                Object value = Class.forName(proxy.clientSide(), true, loader).getDeclaredConstructor().newInstance();
                field.set(Modifier.isStatic(field.getModifiers()) ? null : instance, value);
            }
            LOADED.put(id, new Container(type.getAnnotation(Mod.class), instance, new IModGuiFactory[1]));
        }
    }

    /** Puts the mod after the mods it names with required-after/after, and those it must follow first. */
    private static void place(String id, Map<String, Class<?>> found, List<String> order, List<String> visiting) {
        if (order.contains(id)) return;
        if (visiting.contains(id)) throw new IllegalStateException("mods depend on each other in a circle: " + visiting);
        visiting.add(id);
        // FML also orders mods by before and required-before and checks the version range after @;
        // this stub follows only after and required-after and drops the range, so a version that
        // is too old still loads.
        for (String dependency : found.get(id).getAnnotation(Mod.class).dependencies().split(";")) {
            String[] parts = dependency.strip().split(":", 2);
            if (parts.length < 2 || !parts[0].endsWith("after")) continue;
            String other = parts[1].split("@", 2)[0];
            if (found.containsKey(other)) place(other, found, order, visiting);
            else if (parts[0].startsWith("required")) throw new IllegalStateException("mod " + id + " requires " + other + ", which is missing");
        }
        visiting.remove(id);
        order.add(id);
    }

    /** Calls every mod's @Mod.EventHandler methods that take this event, in loading order. */
    static void post(Object event) throws Exception {
        for (Container container : LOADED.values()) post(container, event);
    }

    static void post(Container container, Object event) throws Exception {
        for (Method method : container.instance().getClass().getDeclaredMethods()) {
            if (!method.isAnnotationPresent(Mod.EventHandler.class) || method.getParameterCount() != 1
                    || !method.getParameterTypes()[0].isInstance(event)) continue;
            method.setAccessible(true);
            try {
                method.invoke(container.instance(), event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof Exception cause) throw cause;
                throw (Error) e.getCause();
            }
        }
    }

    /** Makes each mod's config screen factory, as FML does once the mods are loaded. */
    static void makeGuiFactories(Minecraft minecraft, ClassLoader loader) throws ReflectiveOperationException {
        for (Container container : LOADED.values()) {
            if (container.mod().guiFactory().isEmpty()) continue;
            IModGuiFactory factory = (IModGuiFactory) Class.forName(container.mod().guiFactory(), true, loader).getDeclaredConstructor().newInstance();
            factory.initialize(minecraft);
            container.guiFactory()[0] = factory;
        }
    }

    /** The classes of a class path entry with an mcmod.info whose bytes name the @Mod annotation. */
    private static List<String> annotated(URL url) throws IOException, URISyntaxException {
        File entry = new File(url.toURI());
        List<String> names = new ArrayList<>();
        if (entry.isDirectory()) {
            if (!new File(entry, "mcmod.info").isFile()) return names;
            Path root = entry.toPath();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    if (names(Files.readAllBytes(file))) names.add(className(root.relativize(file).toString().replace(File.separatorChar, '/')));
                }
            }
        } else if (entry.isFile()) {
            try (JarFile jar = new JarFile(entry)) {
                if (jar.getEntry("mcmod.info") == null) return names;
                for (JarEntry file : Collections.list(jar.entries())) {
                    if (!file.getName().endsWith(".class")) continue;
                    try (InputStream in = jar.getInputStream(file)) {
                        if (names(in.readAllBytes())) names.add(className(file.getName()));
                    }
                }
            }
        }
        return names;
    }

    private static String className(String path) { return path.substring(0, path.length() - ".class".length()).replace('/', '.'); }

    private static boolean names(byte[] bytes) {
        outer:
        for (int i = 0; i + MOD.length <= bytes.length; i++) {
            for (int j = 0; j < MOD.length; j++) if (bytes[i + j] != MOD[j]) continue outer;
            return true;
        }
        return false;
    }
}
