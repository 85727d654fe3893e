// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.client.resources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraft.util.ResourceLocation;

/**
 * Looks a resource up in the packs, the last pack first, among those that name its domain, and
 * then on the class path as assets/domain/path. reload() swaps the packs and tells every listener.
 */
public class ReloadableResourceManager implements IReloadableResourceManager {
    private final ClassLoader loader;
    private final List<IResourceManagerReloadListener> listeners = new CopyOnWriteArrayList<>();
    private volatile List<IResourcePack> packs = List.of();

    public ReloadableResourceManager(ClassLoader loader) { this.loader = loader; }

    @Override
    public IResource func_110536_a(ResourceLocation location) throws IOException {
        List<IResourcePack> current = packs;
        for (int i = current.size() - 1; i >= 0; i--) {
            IResourcePack pack = current.get(i);
            if (pack.func_110587_b().contains(location.func_110624_b()) && pack.func_110589_b(location)) {
                InputStream stream = pack.func_110590_a(location);
                return () -> stream;
            }
        }
        // Falls back to the class path, unlike Minecraft, which finds assets only through its
        // packs and throws otherwise.
        InputStream stream = loader.getResourceAsStream("assets/" + location.func_110624_b() + "/" + location.func_110623_a());
        if (stream == null) throw new FileNotFoundException(location.toString());
        return () -> stream;
    }

    /**
     * Only records the listener; Minecraft also calls its reload at once on registering.
     */
    @Override
    public void func_110542_a(IResourceManagerReloadListener listener) { listeners.add(listener); }

    /** The domains of the packs and of the assets folders on the class path. */
    public Set<String> domains() {
        Set<String> domains = new TreeSet<>();
        for (IResourcePack pack : packs) domains.addAll(pack.func_110587_b());
        try {
            for (URL url : Collections.list(loader.getResources("assets"))) {
                if ("file".equals(url.getProtocol())) {
                    File[] folders = new File(url.toURI()).listFiles(File::isDirectory);
                    if (folders != null) for (File folder : folders) domains.add(folder.getName());
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            String[] parts = entry.getName().split("/");
                            if (parts.length > 2 || entry.isDirectory() && parts.length == 2) {
                                if (parts[0].equals("assets")) domains.add(parts[1]);
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot list the asset domains", e);
        }
        return domains;
    }

    public void reload(List<IResourcePack> next) {
        packs = List.copyOf(next);
        for (IResourceManagerReloadListener listener : listeners) listener.func_110549_a(this);
    }
}
