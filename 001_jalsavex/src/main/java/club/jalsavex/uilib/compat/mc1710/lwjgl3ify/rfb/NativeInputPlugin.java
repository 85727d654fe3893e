/*
 * Gives the bootstrap loader one early class transformer, building a fresh NativeInputTransformer
 * on each call.
 */
package club.jalsavex.uilib.compat.mc1710.lwjgl3ify.rfb;

import com.gtnewhorizons.retrofuturabootstrap.api.RfbClassTransformer;
import com.gtnewhorizons.retrofuturabootstrap.api.RfbPlugin;

/**
 * 注册lwjgl3ify输入捕获排序变换器。
 */
public final class NativeInputPlugin implements RfbPlugin {
    @Override
    public RfbClassTransformer[] makeEarlyTransformers() {
        return new RfbClassTransformer[]{new NativeInputTransformer()};
    }
}
