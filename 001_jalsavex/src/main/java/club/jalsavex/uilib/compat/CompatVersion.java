/*
 * Version constant read by CompatMod's @Mod annotation, so it must stay a compile-time constant.
 */
package club.jalsavex.uilib.compat;

/**
 * Compat模块版本常量。
 */
public final class CompatVersion {
    public static final String VERSION = "1.0.0-beta3";
}
