/*
 * Reads lightmap coordinates and a packed value from Angelica, with bind choosing the
 * implementation that matches the ABI string AngelicaAbi.select reports for the class loader.
 */
package club.jalsavex.uilib.compat.mc1710.angelica.shared;

import club.jalsavex.uilib.compat.mc1710.AngelicaAbi;
import club.jalsavex.uilib.compat.mc1710.angelica.v2210.LightmapState2210;
import club.jalsavex.uilib.compat.mc1710.angelica.v2228.LightmapState2228;

/** Angelica lightmap state, bound by the selected Angelica ABI. */
public interface LightmapState {
    float x() throws ReflectiveOperationException;

    float y() throws ReflectiveOperationException;

    int packed() throws ReflectiveOperationException;

    static LightmapState bind(ClassLoader loader) throws ReflectiveOperationException {
        String abi = AngelicaAbi.select(loader);
        if ("v2210".equals(abi)) return new LightmapState2210(loader);
        if ("v2228".equals(abi)) return new LightmapState2228(loader);
        // Any ABI other than v2210 or v2228, including null, ends in IllegalStateException.
        throw new IllegalStateException("Angelica亮度来源缺席");
    }
}
