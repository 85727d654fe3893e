/*
 * Starts the client as a separate JVM on this test's class path, writes a command script to its
 * stdin and waits for it to exit. The four tests only inspect what that single run left behind:
 * the log, the exit code, a screenshot and the config files. Output goes to log.txt in the shared
 * game directory, so every test depends on @BeforeAll finishing first.
 */
package club.jalsavex.uilib.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays the mods in the stand-in client, as the README starts it, on this test's class path: one
 * session opens the main menu, opens qz_uilib's config screen as the Mods list does, switches the
 * theme to dark, applies and saves it, leaves with Esc and quits. Needs an X display (Xvfb).
 */
class StandInClientTest {
    @TempDir static Path game;
    private static String log;
    private static int exit;

    @BeforeAll
    static void play() throws Exception {
        // Without DISPLAY the whole class is skipped rather than failed.
        assumeTrue(System.getenv("DISPLAY") != null, "no X display");
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.launch.boot.Main",
                "--gameDir", game.toString(), "--width", "1280", "--height", "720")
                .redirectErrorStream(true).redirectOutput(game.resolve("log.txt").toFile()).start();
        // GUI units are 3 pixels at 1280x720; the points are the dark theme card, "apply all" and "save to file".
        String commands = String.join("\n", "wait 20", "screenshot " + game.resolve("menu.png"), "config qz_uilib", "wait 20",
                "click 313 108", "wait 5", "click 348 209", "wait 10", "click 305 209", "wait 20",
                "keydown ESCAPE", "keyup ESCAPE", "wait 10", "quit", "");
        // The trailing empty string gives quit its newline, and closing the stream ends the
        // script.
        try (OutputStream in = client.getOutputStream()) {
            in.write(commands.getBytes(StandardCharsets.UTF_8));
        }
        // exitValue throws if the process is still running, so this timeout check must come first.
        assertTrue(client.waitFor(180, TimeUnit.SECONDS), "the client did not stop");
        exit = client.exitValue();
        log = Files.readString(game.resolve("log.txt"));
    }

    @Test
    void loadsBothModsAndWritesTheirConfigs() {
        assertTrue(log.contains("Loaded mod qz_uilib (Qz UILib"), log);
        assertTrue(log.contains("Loaded mod qz_uilib_compat (Qz UILib Compat"), log);
        assertTrue(Files.isRegularFile(game.resolve("config/qz_uilib.yaml")));
        assertTrue(Files.isRegularFile(game.resolve("config/qz_uilib_compat.yaml")));
    }

    /** The stand-in FontRenderer alone draws each character as a filled box; the toolkit draws glyph strokes. */
    @Test
    void drawsTheMenuTitleWithGlyphs() throws Exception {
        BufferedImage menu = ImageIO.read(new File(game.resolve("menu.png").toString()));
        // Pixel (2,2) is taken as the background colour. Any pixel whose summed RGB difference
        // from it is 60 or more counts as ink.
        int background = menu.getRGB(2, 2), ink = 0, left = menu.getWidth(), right = -1, top = menu.getHeight(), bottom = -1;
        // Rows 48 to 80 are GUI rows 16 to 27 at 3 pixels per unit, where the title is expected.
        for (int y = 16 * 3; y < 27 * 3; y++) {
            for (int x = 0; x < menu.getWidth(); x++) {
                if (distance(menu.getRGB(x, y), background) < 60) continue;
                ink++;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        assertTrue(right > left, "no title drawn");
        double cover = ink / (double) ((right - left + 1) * (bottom - top + 1));
        // This is ink over the title's bounding box. Filled boxes cover nearly all of it, while
        // glyph strokes stay below 0.4. For example, 300 ink pixels in a 100 by 10 box give 0.3.
        assertTrue(cover < 0.4, "the title is drawn as boxes: " + cover);
    }

    @Test
    void settingsScreenSavesTheChangedThemeAndEscReturns() throws Exception {
        int opened = log.indexOf("Showing club.jalsavex.uilib.host.client.settings.UILibGuiFactory$SettingsScreen");
        assertTrue(opened >= 0, log);
        // Searching from the settings screen's position requires the main menu to be shown after
        // it, which is what Esc must bring about.
        assertTrue(log.indexOf("Showing standin.launch.MainMenu", opened) > opened, log);
        assertTrue(Files.readString(game.resolve("config/qz_uilib.yaml")).contains("theme: dark"));
    }

    @Test
    void quitShutsDownWithoutError() {
        assertEquals(0, exit, log);
        assertTrue(log.contains("ok quit") && log.contains("Stopped"), log);
        assertFalse(log.contains("ERROR") || log.contains("Exception"), log);
    }

    private static int distance(int a, int b) {
        // Sums the absolute per-channel differences of red, green and blue, ignoring alpha, so it
        // ranges from 0 to 765.
        return Math.abs((a >> 16 & 255) - (b >> 16 & 255)) + Math.abs((a >> 8 & 255) - (b >> 8 & 255)) + Math.abs((a & 255) - (b & 255));
    }
}
