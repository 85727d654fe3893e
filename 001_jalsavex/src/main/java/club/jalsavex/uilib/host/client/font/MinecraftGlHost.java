/*
 * Picks and instantiates the LWJGL3 or LWJGL2 GL adapter by reflection, depending on which GL
 * classes the class loader can find.
 */
package club.jalsavex.uilib.host.client.font;

import club.jalsavex.uilib.host.client.gl.GlApi;

/**按是否存在LWJGL3的GL类选择对应的GL适配实现。*/
final class MinecraftGlHost{
    private MinecraftGlHost(){
    }

    static GlApi create(){
        ClassLoader loader=MinecraftGlHost.class.getClassLoader();
        // LWJGL3 is detected by whether this class file resource exists.
        boolean lwjgl3=loader.getResource("org/lwjgl/opengl/GL.class")!=null;
        String implementation="club.jalsavex.uilib.host.client.gl."+(lwjgl3?"Lwjgl3GlApi":"Lwjgl2GlApi");
        try{
            return (GlApi)Class.forName(implementation,true,loader).getConstructor().newInstance();
        }catch(ReflectiveOperationException failure){
            throw new IllegalStateException("无法加载MC窗口宿主的GPU适配: "+implementation,failure);
        }
    }
}
