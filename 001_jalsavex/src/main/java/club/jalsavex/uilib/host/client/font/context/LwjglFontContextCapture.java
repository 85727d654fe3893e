/*
 * Builds FontRenderContext snapshots by querying live GL state through a GlApi. RasterQueries
 * supplies the default GL queries, and MatrixStateProvider adds a source of matrix state. That
 * source is either fixed (explicit) or read from fixed-function state (compatibility). capture
 * combines the matrix state with viewport, scissor, raster, framebuffer and depth queries into one
 * context.
 */
package club.jalsavex.uilib.host.client.font.context;

import club.jalsavex.uilib.host.client.gl.GlApi;

import java.util.Objects;

public final class LwjglFontContextCapture {private final GlApi gl;private final MatrixStateProvider provider;
    /**
     * booleans reads through integers and treats any non-zero value as true.
     */
    public interface RasterQueries{GlApi gl();default int integer(int name){return gl().glGetInteger(name);}default int[] integers(int name,int n){int[]v=new int[n];gl().glGetIntegerv(name,v);return v;}default boolean enabled(int c){return gl().glIsEnabled(c);}default boolean[]booleans(int name,int n){int[]v=integers(name,n);boolean[]b=new boolean[n];for(int i=0;i<n;i++)b[i]=v[i]!=0;return b;}default float[] floats(int name,int n){float[]v=new float[n];gl().glGetFloatv(name,v);return v;}}
    public static FontRenderContext.RasterState driverCapture(GlApi gl){return captureRaster(new RasterQueries(){public GlApi gl(){return gl;}});}
    /**
     * Java evaluates arguments left to right, so the GL queries run in constructor-parameter
     * order. stencil reads the seven fields of one face, picking the front or back enum by the
     * flag.
     */
    static FontRenderContext.RasterState captureRaster(RasterQueries q){return new FontRenderContext.RasterState(q.enabled(3042),q.integer(32969),q.integer(32968),q.integer(32971),q.integer(32970),q.integer(32777),q.integer(34877),q.floats(32773,4),q.enabled(2960),stencil(q,false),stencil(q,true),q.booleans(3107,4),q.floats(2928,2),q.enabled(2884),q.integer(2885),q.integer(2886),q.enabled(32823),q.floats(32824,1)[0],q.floats(10752,1)[0]);}private static FontRenderContext.StencilFace stencil(RasterQueries q,boolean back){return new FontRenderContext.StencilFace(q.integer(back?34816:2962),q.integer(back?36003:2967),q.integer(back?36004:2963),q.integer(back?36005:2968),q.integer(back?34817:2964),q.integer(back?34818:2965),q.integer(back?34819:2966));}
    /**
     * Implementers supply gl() and capture(); raster state and depth write are read from the same
     * GlApi.
     */
    public interface MatrixStateProvider extends RasterQueries{default FontRenderContext.RasterState rasterState(){return captureRaster(this);}FontRenderContext.MatrixState capture();default boolean depthWrite(){return booleans(2930,1)[0];}}
    public LwjglFontContextCapture(GlApi gl,MatrixStateProvider p){this.gl=Objects.requireNonNull(gl,"gl");provider=Objects.requireNonNull(p,"provider");}
    /**
     * drawHeight is used as sourceFramebufferHeight and is not queried. Matrix state, viewport,
     * scissor and raster state are all read before the openGL32 check, so a context without that
     * flag runs these queries and then throws.
     */
    public FontRenderContext capture(int drawHeight,long revision,int passKey){if(drawHeight<=0)throw new IllegalArgumentException("须提供当前target的framebuffer像素高度");Object id=gl.capabilities().contextIdentity;FontRenderContext.MatrixState s=Objects.requireNonNull(provider.capture(),"provider返回null");int[] vp=provider.integers(2978,4),scissor=provider.integers(3088,4);FontRenderContext.RasterState raster=Objects.requireNonNull(provider.rasterState(),"provider rasterState");
        if(!gl.capabilities().openGL32) throw new IllegalStateException("capture要求OpenGL3实际draw framebuffer，旧context须显式target adapter");int fb=provider.integer(36006);return new FontRenderContext(new FontProjection(s.projection(),s.modelView(),vp),fb,drawHeight,provider.enabled(2929),provider.integer(2932),provider.depthWrite(),provider.enabled(3089),scissor,s,id,revision,passKey,raster);}
    /**
     * Every capture returns the same state object, while viewport, raster and depth values are
     * still queried live.
     */
    public static MatrixStateProvider explicit(GlApi gl,FontRenderContext.MatrixState state){Objects.requireNonNull(state,"state");return new MatrixStateProvider(){public GlApi gl(){return gl;}public FontRenderContext.MatrixState capture(){return state;}};}
    /** 从固定管线读取矩阵状态；启用FFP光照时拒绝。 */public static MatrixStateProvider compatibility(GlApi gl){return new MatrixStateProvider(){public GlApi gl(){return gl;}public FontRenderContext.MatrixState capture(){requireCompatibility(gl);if(gl.glIsEnabled(2896))throw new IllegalStateException("driver FFP lighting须由显式world provider提供，不可用UI默认lighting假代替");return new FontRenderContext.MatrixState(read(gl,2983,16),read(gl,2982,16),read(gl,2816,4),gl.glIsEnabled(3008),gl.glGetInteger(3009),gl.glGetFloat(3010),false,0,0f,0f,0,read(gl,2818,3),new float[]{1f,1f,1f},-1);}};}
    /**
     * On an openGL32 context, a set lowest bit in either queried mask blocks fixed-function reads.
     * Other contexts skip both checks.
     */
    private static void requireCompatibility(GlApi gl){if(gl.capabilities().openGL32&&(gl.glGetInteger(37158)&1)!=0)throw new IllegalStateException("core context必须提供显式或宿主有效矩阵provider，禁止legacy glGetFloat");if(gl.capabilities().openGL32&&(gl.glGetInteger(33310)&1)!=0)throw new IllegalStateException("forward-compatible context禁止固定管线矩阵读取");}private static float[]read(GlApi gl,int c,int n){float[]v=new float[n];gl.glGetFloatv(c,v);return v;}}
