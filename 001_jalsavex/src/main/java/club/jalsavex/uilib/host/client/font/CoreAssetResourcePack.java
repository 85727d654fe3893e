/*
 * Serves bundled font and unicode assets from the classpath as a resource pack limited to the
 * qz_uilib domain. install adds one instance to a pack list, and path maps each requested location
 * to a classpath entry or rejects it. The stream and existence methods both go through that
 * mapping, so nothing outside fonts/ or unicode/ is found or opened.
 */
package club.jalsavex.uilib.host.client.font;

import club.jalsavex.uilib.ui.scene.text.font.FontTextService;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.client.resources.IResourcePack;
import net.minecraft.client.resources.data.IMetadataSection;
import net.minecraft.client.resources.data.IMetadataSerializer;
import net.minecraft.util.ResourceLocation;

/**
 * Exposes the fonts and unicode assets bundled in this jar under the qz_uilib domain.
 */
public final class CoreAssetResourcePack implements IResourcePack {

    /**
     * Resources are looked up through the loader that loaded FontTextService, so the assets must
     * sit on that loader's classpath.
     */
    private final ClassLoader loader = FontTextService.class.getClassLoader();

    /**
     * Adds an instance only when the list holds none yet, so calling it again does not add a
     * second one.
     */
    public static void install(List<IResourcePack> defaults) {
        for (IResourcePack pack : defaults) {
            if (pack instanceof CoreAssetResourcePack) {
                return;
            }
        }
        defaults.add(new CoreAssetResourcePack());
    }

    /**
     * Returns null for other domains, for names outside fonts/ and unicode/, and for names
     * containing .. or a backslash; e.g. qz_uilib:fonts/a.ttf maps to assets/qz_uilib/fonts/a.ttf.
     */
    private String path(ResourceLocation location) {
        if (!"qz_uilib".equals(location.func_110624_b())) {
            return null;
        }
        String name = location.func_110623_a();
        if ((!name.startsWith("fonts/") && !name.startsWith("unicode/"))
                || name.contains("..") || name.indexOf('\\') >= 0) {
            return null;
        }
        return "assets/qz_uilib/" + name;
    }

    @Override
    public InputStream func_110590_a(ResourceLocation location) throws IOException {
        String name = path(location);
        InputStream input = name == null ? null : loader.getResourceAsStream(name);
        // A rejected location and a missing classpath entry both end in FileNotFoundException
        // naming the location.
        if (input == null) {
            throw new FileNotFoundException(location.toString());
        }
        return input;
    }

    @Override
    public boolean func_110589_b(ResourceLocation location) {
        String name = path(location);
        return name != null && loader.getResource(name) != null;
    }

    @Override
    public Set<String> func_110587_b() {
        return Collections.singleton("qz_uilib");
    }

    @Override
    public IMetadataSection func_135058_a(IMetadataSerializer serializer, String section) {
        return null;
    }

    @Override
    public BufferedImage func_110586_a() {
        return null;
    }

    @Override
    public String func_130077_b() {
        return "Qz UILib Core Assets";
    }
}
