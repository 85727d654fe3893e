/*
 * Runs the compat mod's pre-init against a temporary config directory and checks that the text
 * mapping sends a private-use code point to another code point. It then switches the option off in
 * the written YAML and calls resourcesReloaded on every extension service, after which the mapping
 * must return the code point unchanged.
 */
package club.jalsavex.uilib.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import club.jalsavex.uilib.host.client.extension.MinecraftHostExtension;
import club.jalsavex.uilib.host.client.extension.MinecraftHostExtensions;

import cpw.mods.fml.common.event.FMLPreInitializationEvent;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GTNH private-use mapping as the program joins it: the compat mod's pre-init reads its config
 * file, the extension service hands the vanilla font its mapping, and a resource reload applies an
 * edited file.
 */
class CompatModTest {
    @TempDir Path config;

    @Test
    void mapsPrivateCharactersUntilAReloadReadsThemOff() throws Exception {
        new CompatMod().preInit(new FMLPreInitializationEvent(config.toFile(), "qz_uilib_compat"));
        assertEquals(0x26CF, MinecraftHostExtensions.textMapping().applyAsInt(0xE007));

        Path file = config.resolve("qz_uilib_compat.yaml");
        // This relies on pre-init having written mapPrivateCharacters: true spelled exactly so;
        // otherwise replace changes nothing and the last assert fails.
        Files.writeString(file, Files.readString(file).replace("mapPrivateCharacters: true", "mapPrivateCharacters: false"));
        // What the font services' reload listener does on a resource reload.
        for (MinecraftHostExtension extension : MinecraftHostExtensions.services()) extension.resourcesReloaded();
        assertEquals(0xE007, MinecraftHostExtensions.textMapping().applyAsInt(0xE007));
    }
}
