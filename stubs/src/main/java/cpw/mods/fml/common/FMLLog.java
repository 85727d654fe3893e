// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package cpw.mods.fml.common;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FMLLog {
    private static final Logger LOG = LogManager.getLogger("FML");

    private FMLLog() {}

    public static void log(Level level, Throwable failure, String format, Object... args) {
        LOG.log(level, String.format(format, args), failure);
    }

    public static void info(String format, Object... args) { log(Level.INFO, null, format, args); }

    public static void warning(String format, Object... args) { log(Level.WARN, null, format, args); }
}
