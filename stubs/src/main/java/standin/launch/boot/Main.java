// Stand-in for the game launcher: plays the part of the Forge launcher for the mods on the class path.
package standin.launch.boot;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

/**
 * Starts Mixin with the mixin configs (mixins.*.json) found at the roots of the class path, moves it
 * to the default phase, and hands the arguments to the game client, standin.launch.Client, which the
 * transforming loader defines. This class names no game class.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Throwable {
        List<URL> classPath = new ArrayList<>();
        Set<String> configs = new TreeSet<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            File file = new File(entry).getAbsoluteFile();
            classPath.add(file.toURI().toURL());
            // Mixin under LaunchWrapper takes a jar's configs from the MixinConfigs attribute in
            // its manifest; this launcher reads no manifest and takes every root file named
            // mixins.*.json, except refmaps, in sorted order.
            for (String name : roots(file)) if (name.startsWith("mixins.") && name.endsWith(".json") && !name.endsWith(".refmap.json")) configs.add(name);
        }
        Set<String> mixinPackages = new LinkedHashSet<>();
        GameLoader loader = new GameLoader(classPath.toArray(new URL[0]), Main.class.getClassLoader(), mixinPackages);
        Service.loader = loader;
        MixinBootstrap.init();
        for (String config : configs) Mixins.addConfiguration(config);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        MixinExtrasBootstrap.init();
        for (org.spongepowered.asm.mixin.transformer.Config config : Mixins.getConfigs()) {
            mixinPackages.add(config.getConfig().getMixinPackage());
        }
        // No mixin applies before the default phase.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        // The game walks Mixin through its phases as it starts; here both steps are taken at once
        // before any game class loads, so a mixin set for the preinit phase applies no earlier
        // than the rest.
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        System.out.println("[launcher] mixin configs: " + String.join(", ", configs));
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName("standin.launch.Client", true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** The file names at the root of a class path entry. */
    private static List<String> roots(File entry) throws IOException {
        if (entry.isDirectory()) {
            String[] names = entry.list();
            return names == null ? List.of() : List.of(names);
        }
        if (!entry.isFile()) return List.of();
        List<String> names = new ArrayList<>();
        try (JarFile jar = new JarFile(entry)) {
            for (var e : Collections.list(jar.entries())) if (e.getName().indexOf('/') < 0) names.add(e.getName());
        }
        return names;
    }
}
