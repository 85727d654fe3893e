/*
 * Test helper that prepares a shared temporary config folder and starts the mod once per JVM.
 */
package club.jalsavex.qz_miner;

import club.jalsavex.qz_miner.client.ClientProxy;
import club.jalsavex.qz_miner.config.ConfigBootstrap;

import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * The config authority and the mod's network channel exist once per process, so the tests share
 * one config folder and start the mod once, as the launcher does (client proxy, pre-init, init).
 */
public final class TestMod {
    private static File configDir;

    private TestMod() {}

    public static synchronized File configDir() {
        try {
            if (configDir == null) configDir = Files.createTempDirectory("qz_miner-config").toFile();
            // A test that ends may have removed it; the yaml is written again on the next commit.
            Files.createDirectories(configDir.toPath());
            // Runs on every call, not only the first, so the config is bootstrapped again after
            // the folder is recreated.
            ConfigBootstrap.bootstrap(configDir, null);
            return configDir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void start() {
        // A non-null network channel marks the mod as started, so later calls return at once.
        if (MyMod.network != null) return;
        MyMod mod = new MyMod();
        // The client proxy is installed before either lifecycle call runs.
        MyMod.proxy = new ClientProxy();
        mod.preInit(new FMLPreInitializationEvent(configDir(), MyMod.MODID));
        mod.init(new FMLInitializationEvent());
    }
}
