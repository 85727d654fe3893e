/*
 * Runs the game client in a child JVM on the test classpath, feeds it a command script on stdin
 * and keeps its combined output as a log. All three tests read the log and game folder of that
 * single run, so the run happens once in @BeforeAll.
 */
package club.jalsavex.qz_miner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays qz_miner in the stand-in client with the sample world, as the README starts it: opens its
 * config screen in the world, goes to the HUD editor and back, saves a chain radius of 3, mines the
 * vein with the chain key held, then tries a radius of 0 and quits. Needs an X display (Xvfb).
 */
class MinerClientTest {
    @TempDir static Path game;
    private static String log;
    private static int exit;

    /** GUI units are 3 pixels at 1280x720: the radius field, save, the preview section, its scroll bar and "edit HUD". */
    private static String radius(String value) {
        // Clicks the radius field, moves the caret to the end and deletes one character, types the
        // value, then clicks save and waits.
        return String.join("\n", "click 255 125", "keydown END", "keyup END", "keydown BACK", "keyup BACK", "type " + value, "click 359 224", "wait 10");
    }

    @BeforeAll
    static void play() throws Exception {
        // Without DISPLAY the whole class is skipped rather than failed.
        assumeTrue(System.getenv("DISPLAY") != null, "no X display");
        Path world = Path.of(MinerClientTest.class.getResource("/worlds/qz_miner.txt").toURI());
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.launch.boot.Main",
                "--gameDir", game.toString(), "--world", world.toString(), "--width", "1280", "--height", "720")
                .redirectErrorStream(true).redirectOutput(game.resolve("log.txt").toFile()).start();
        String commands = String.join("\n", "wait 10", "config qz_miner", "wait 10", "click 85 62", "wait 5", "click 374 200",
                "wait 5", "click 158 180", "wait 10", "keydown ESCAPE", "keyup ESCAPE", "wait 10", radius("3"),
                "hotbar 1", "press key.qz_miner.chain", "wait 2", "break 0 63 2", "wait 5", "hotbar", "blocks -1 60 1 7 63 5", "blocks 6 62 -6 6 62 -6",
                "release key.qz_miner.chain", "config qz_miner", "wait 10", radius("0"), "quit", "");
        // Closing stdin after writing ends the script input; the script itself ends with quit.
        try (OutputStream in = client.getOutputStream()) {
            in.write(commands.getBytes(StandardCharsets.UTF_8));
        }
        // The 180-second limit turns a hung client into a failed assertion instead of a stuck
        // build.
        assertTrue(client.waitFor(180, TimeUnit.SECONDS), "the client did not stop");
        exit = client.exitValue();
        log = Files.readString(game.resolve("log.txt"));
    }

    @Test
    void settingsScreenOpensTheHudEditorAndSavesOnlyAValidRadius() throws Exception {
        // Each indexOf starts from the previous hit, so the screens must appear in the order
        // settings, editor, settings.
        int settings = log.indexOf("Showing club.jalsavex.qz_miner.client.settings.MinerSettingsScreen");
        int editor = log.indexOf("Showing club.jalsavex.uilib.ui.host.minecraft.MinecraftHudEditorScreen", settings);
        assertTrue(settings >= 0 && editor > settings, log);
        assertTrue(log.indexOf("Showing club.jalsavex.qz_miner.client.settings.MinerSettingsScreen", editor) > editor, log);
        // The file still holds 3.0 after the later attempt with 0, so that value was not saved.
        assertTrue(Files.readString(game.resolve("config/qz_miner.yaml")).contains("chainRadius: 3.0"));
    }

    @Test
    void chainKeyMinesTheVeinWithTheSwappedPickaxeAndNothingElse() {
        // Cuts the log from the break command's ok line to the first blocks command's ok line, a
        // span that holds the hotbar command's output.
        String vein = log.substring(log.indexOf("ok break"), log.indexOf("ok blocks"));
        assertTrue(vein.contains("hotbar 0 minecraft:iron_pickaxe"), vein);
        assertTrue(vein.contains("1 62 3 minecraft:coal_ore:0") && !vein.contains("iron_ore"), vein);
        // The lone block at (6,62,-6) is queried on its own and must still be there, just before
        // the end marker.
        assertTrue(log.contains("6 62 -6 minecraft:iron_ore:0\nend"), log);
    }

    @Test
    void quitShutsDownWithoutError() {
        assertEquals(0, exit, log);
        // Any ERROR or Exception text fails the run, even when the exit code is 0.
        assertFalse(log.contains("ERROR") || log.contains("Exception"), log);
    }
}
