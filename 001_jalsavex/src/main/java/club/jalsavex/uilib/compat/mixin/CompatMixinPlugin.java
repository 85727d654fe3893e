/*
 * Mixin config plugin that decides, per mixin, whether it is applied; every other hook is a no-op.
 */
package club.jalsavex.uilib.compat.mixin;

import club.jalsavex.uilib.compat.mc1710.AngelicaAbi;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

import java.util.List;
import java.util.Set;

/**
 * 兼容mixin的应用条件：目标mod缺席的mixin不应用，Angelica只应用AngelicaAbi选中的版本。
 * Presence is probed through class resources, so no target class is loaded here.
 */
public final class CompatMixinPlugin implements IMixinConfigPlugin {
    private static final String ANGELICA = ".angelica.";

    @Override
    public void onLoad(String mixinPackage) {}

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        ClassLoader loader = CompatMixinPlugin.class.getClassLoader();
        // Mixins inside an angelica package are gated by version rather than by whether their
        // target is present.
        int angelica = mixinClassName.indexOf(ANGELICA);
        if (angelica >= 0) {
            String version = AngelicaAbi.select(loader);
            // The package segment right after ".angelica." must begin with the selected version
            // plus a dot, e.g. version v2 matches a.angelica.v2.Foo but not a.angelica.v20.Foo; a
            // null selection applies none of them.
            return version != null && mixinClassName.startsWith(version + ".", angelica + ANGELICA.length());
        }
        // Other mixins apply only when the target's class file can be found as a resource.
        return loader.getResource(targetClassName.replace('.', '/') + ".class") != null;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those the config lists.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
