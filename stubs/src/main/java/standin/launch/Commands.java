// Stand-in for the player: commands on standard input, run on the client thread between frames.
package standin.launch;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The launcher's commands by name. A line is a command name and its arguments, split at spaces; the
 * handler gets the arguments. After a command the client prints "ok NAME", or "error NAME: why",
 * on standard output, so whoever feeds the lines can wait for each. "wait N" holds the next lines for
 * N client ticks; a command that queues steps holds them too, until its last step has run.
 */
public final class Commands {
    private static final Logger LOG = LogManager.getLogger("commands");
    private static final Map<String, Consumer<String[]>> HANDLERS = new ConcurrentHashMap<>();
    private static final Queue<String> LINES = new ConcurrentLinkedQueue<>();
    private static final Queue<Runnable> STEPS = new ArrayDeque<>();
    private static String stepping;
    private static int waiting;

    private Commands() {}

    /** Adds or replaces the command; the handler runs on the client thread. */
    public static void register(String name, Consumer<String[]> handler) { HANDLERS.put(name, handler); }

    /** For a handler: runs the steps one a client tick after it; the command answers after the last. */
    public static void steps(List<Runnable> steps) { STEPS.addAll(steps); }

    /** Reads lines from the stream on a daemon thread; they run on the next client ticks. */
    static void read(InputStream in) {
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) if (!line.isBlank()) LINES.add(line.strip());
            } catch (Exception e) {
                LOG.warn("standard input closed", e);
            }
        }, "commands");
        reader.setDaemon(true);
        reader.start();
    }

    /** Called once a client tick: runs a step or counts a wait down, else runs the waiting lines up to the next wait. */
    static void tick() {
        if (!STEPS.isEmpty()) {
            STEPS.poll().run();
            if (STEPS.isEmpty()) done(stepping);
            return;
        }
        if (waiting > 0) {
            if (--waiting == 0) done("wait");
            return;
        }
        for (String line; waiting == 0 && STEPS.isEmpty() && (line = LINES.poll()) != null; ) run(line);
    }

    private static void run(String line) {
        String[] words = line.split("\\s+");
        String name = words[0];
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        Consumer<String[]> handler = HANDLERS.get(name);
        if (handler == null && !name.equals("wait")) {
            System.out.println("error " + name + ": unknown command");
            return;
        }
        try {
            if (handler == null) {
                waiting = Math.max(1, args.length == 0 ? 1 : Integer.parseInt(args[0]));
                return;
            }
            handler.accept(args);
            if (STEPS.isEmpty()) done(name);
            else stepping = name;
        } catch (RuntimeException e) {
            LOG.error("command failed: " + line, e);
            System.out.println("error " + name + ": " + e);
        }
    }

    private static void done(String name) {
        System.out.println("ok " + name);
        System.out.flush();
    }
}
