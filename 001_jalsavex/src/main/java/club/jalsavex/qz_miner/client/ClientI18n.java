/*
 * Looks up a translation key through I18n.func_135052_a, with no format arguments.
 */
package club.jalsavex.qz_miner.client;

import net.minecraft.client.resources.I18n;

/** Client translations in the current language. */
public final class ClientI18n {
    private ClientI18n() {}

    /** An untranslated key comes back unchanged. */
    public static String tr(String key) {
        return I18n.func_135052_a(key);
    }
}
