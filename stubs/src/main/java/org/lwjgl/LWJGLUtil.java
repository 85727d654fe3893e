// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package org.lwjgl;

public final class LWJGLUtil {
    public static final int PLATFORM_LINUX = 1;
    public static final int PLATFORM_MACOSX = 2;
    public static final int PLATFORM_WINDOWS = 3;

    private LWJGLUtil() {}

    public static int getPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        if (os.startsWith("mac")) return PLATFORM_MACOSX;
        if (os.startsWith("windows")) return PLATFORM_WINDOWS;
        return PLATFORM_LINUX;
    }
}
