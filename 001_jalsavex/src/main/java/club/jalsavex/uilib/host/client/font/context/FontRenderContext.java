/*
 * Holds an immutable snapshot of the draw target and GL state for text drawing, and decides
 * whether two snapshots can share one draw. The outer object keeps target, depth, scissor and
 * identity fields plus a FontProjection. MatrixState carries matrices, color, alpha and lightmap
 * values, and RasterState with StencilFace carries blend, stencil, cull and offset settings.
 * Public constructors validate and clone every array. Package-private constructors derive a
 * variant from an existing snapshot and share its arrays.
 */
package club.jalsavex.uilib.host.client.font.context;

import club.jalsavex.uilib.ui.scene.text.RasterSampling;

import java.util.Arrays;
import java.util.Objects;

public final class FontRenderContext {
    public final FontProjection projection; public final int drawFramebuffer,sourceFramebufferHeight,depthFunction,passKey;
    /**
     * rasterState is the only field here that may be null. The scissor array is handed out only as
     * a clone.
     */
    public final boolean depthTest,depthWrite,scissorEnabled; public final long revision; public final Object contextIdentity; public final MatrixState state; public final RasterState rasterState; private final int[] scissor;
    /**
     * The shorter constructor leaves rasterState null. A non-positive height fails, as does a
     * scissor that is not exactly four ints or has a negative third or fourth entry; for example
     * {0,0,-1,10} throws. The scissor is cloned, so later edits by the caller have no effect here.
     */
    public FontRenderContext(FontProjection p,int fb,int h,boolean dt,int df,boolean dw,boolean se,int[] s,MatrixState st,Object id,long r,int k){this(p,fb,h,dt,df,dw,se,s,st,id,r,k,null);} public FontRenderContext(FontProjection p,int fb,int h,boolean dt,int df,boolean dw,boolean se,int[] s,MatrixState st,Object id,long r,int k,RasterState raster){rasterState=raster;projection=Objects.requireNonNull(p,"projection"); if(h<=0||s==null||s.length!=4||s[2]<0||s[3]<0)throw new IllegalArgumentException("无效target/scissor");drawFramebuffer=fb;sourceFramebufferHeight=h;depthTest=dt;depthFunction=df;depthWrite=dw;scissorEnabled=se;scissor=s.clone();state=Objects.requireNonNull(st,"state");contextIdentity=Objects.requireNonNull(id,"contextIdentity");revision=r;passKey=k;}
    /**
     * Copies every field of source except state and rasterState, which the caller supplies. The
     * scissor array is shared rather than cloned; this holds because it is private and only ever
     * read or cloned. StandardFontContext.from uses this constructor.
     */
    FontRenderContext(FontRenderContext source,MatrixState st,RasterState raster){projection=source.projection;drawFramebuffer=source.drawFramebuffer;sourceFramebufferHeight=source.sourceFramebufferHeight;depthTest=source.depthTest;depthFunction=source.depthFunction;depthWrite=source.depthWrite;scissorEnabled=source.scissorEnabled;scissor=source.scissor;state=Objects.requireNonNull(st,"state");contextIdentity=source.contextIdentity;revision=source.revision;passKey=source.passKey;rasterState=raster;}
    public static final class MatrixState{private final float[] p,mv,color,normal,lighting; public final boolean alphaTest,lightmapActive; public final int alphaFunction,lightmapTexture,packedLight,blockEntityId; public final float alphaReference,lightmapU,lightmapV; private static final float[] WHITE={1f,1f,1f,1f};
        /**
         * Each matrix needs 16 values, color needs 4, and normal and lighting need 3 each. All
         * must be finite and each is cloned. alphaFunction, packedLight and blockEntityId are
         * accepted without checks.
         */
        public MatrixState(float[] p,float[] mv,float[] color,boolean alphaTest,int af,float ar,boolean la,int lt,float u,float v,int pl,float[] n,float[] l,int be){this.p=copy(p,16);this.mv=copy(mv,16);this.color=copy(color,4);normal=copy(n,3);lighting=copy(l,3);if(!Float.isFinite(ar)||!Float.isFinite(u)||!Float.isFinite(v)||lt<0)throw new IllegalArgumentException("无效alpha/lightmap");this.alphaTest=alphaTest;alphaFunction=af;alphaReference=ar;lightmapActive=la;lightmapTexture=lt;lightmapU=u;lightmapV=v;packedLight=pl;blockEntityId=be;}
        /**
         * Copies another state but replaces color with opaque white. Arrays, including the static
         * WHITE, are shared rather than cloned, which works because arrays leave this class only
         * as clones.
         */
        MatrixState(MatrixState s){p=s.p;mv=s.mv;color=WHITE;normal=s.normal;lighting=s.lighting;alphaTest=s.alphaTest;alphaFunction=s.alphaFunction;alphaReference=s.alphaReference;lightmapActive=s.lightmapActive;lightmapTexture=s.lightmapTexture;lightmapU=s.lightmapU;lightmapV=s.lightmapV;packedLight=s.packedLight;blockEntityId=s.blockEntityId;}
        /**
         * A null or wrong-length array fails before any copy is made. Finiteness is checked on the
         * clone.
         */
        private static float[] copy(float[] v,int n){if(v==null||v.length!=n)throw new IllegalArgumentException("无效向量长度");float[]c=v.clone();for(float f:c)if(!Float.isFinite(f))throw new IllegalArgumentException("非有限状态");return c;}
        /**
         * sameState checks the scalars first and the five arrays last, comparing floats by raw
         * bits. Every accessor returns a fresh clone. ui() builds a flat UI state: white color,
         * alpha test and lightmap off, normal (0,0,1), lighting (1,1,1) and blockEntityId -1.
         */
        private boolean sameState(MatrixState s){return this==s||s!=null&&alphaTest==s.alphaTest&&alphaFunction==s.alphaFunction&&sameFloat(alphaReference,s.alphaReference)&&lightmapActive==s.lightmapActive&&lightmapTexture==s.lightmapTexture&&sameFloat(lightmapU,s.lightmapU)&&sameFloat(lightmapV,s.lightmapV)&&packedLight==s.packedLight&&blockEntityId==s.blockEntityId&&sameFloats(p,s.p)&&sameFloats(mv,s.mv)&&sameFloats(color,s.color)&&sameFloats(normal,s.normal)&&sameFloats(lighting,s.lighting);}public float[] projection(){return p.clone();}public float[] modelView(){return mv.clone();}public float[] color(){return color.clone();}public float[] normal(){return normal.clone();}public float[] lighting(){return lighting.clone();}public static MatrixState ui(float[]p,float[]mv){return new MatrixState(p,mv,new float[]{1f,1f,1f,1f},false,516,0f,false,0,0f,0f,0,new float[]{0f,0f,1f},new float[]{1f,1f,1f},-1);}}
    /**
     * StencilFace stores seven ints without validation. The public RasterState constructor
     * requires four finite blend-color values, two finite depth-range values, a four-entry color
     * mask, non-null stencil faces and a finite polygon offset. The package-private constructor
     * copies a state, forces blending on and replaces the six blend factor and equation fields.
     */
    public static final class StencilFace{public final int function,reference,valueMask,writeMask,fail,depthFail,depthPass;public StencilFace(int function,int reference,int valueMask,int writeMask,int fail,int depthFail,int depthPass){this.function=function;this.reference=reference;this.valueMask=valueMask;this.writeMask=writeMask;this.fail=fail;this.depthFail=depthFail;this.depthPass=depthPass;}private boolean sameState(StencilFace s){return this==s||s!=null&&function==s.function&&reference==s.reference&&valueMask==s.valueMask&&writeMask==s.writeMask&&fail==s.fail&&depthFail==s.depthFail&&depthPass==s.depthPass;}}public static final class RasterState{public final boolean blendEnabled,stencilEnabled,cullEnabled,polygonOffsetFill;public final int blendSrcRgb,blendDstRgb,blendSrcAlpha,blendDstAlpha,blendEquationRgb,blendEquationAlpha,cullFace,frontFace;public final StencilFace frontStencil,backStencil;private final float[] blendColor,depthRange;private final boolean[] colorMask;public final float polygonOffsetFactor,polygonOffsetUnits;public RasterState(boolean blendEnabled,int blendSrcRgb,int blendDstRgb,int blendSrcAlpha,int blendDstAlpha,int equationRgb,int equationAlpha,float[]color,boolean stencilEnabled,StencilFace frontStencil,StencilFace backStencil,boolean[]colorMask,float[]depthRange,boolean cullEnabled,int cullFace,int frontFace,boolean polygonOffsetFill,float factor,float units){this.blendEnabled=blendEnabled;this.blendSrcRgb=blendSrcRgb;this.blendDstRgb=blendDstRgb;this.blendSrcAlpha=blendSrcAlpha;this.blendDstAlpha=blendDstAlpha;blendEquationRgb=equationRgb;blendEquationAlpha=equationAlpha;blendColor=vector(color,4);this.depthRange=vector(depthRange,2);if(colorMask==null||colorMask.length!=4)throw new IllegalArgumentException("无效colorMask");this.colorMask=colorMask.clone();this.stencilEnabled=stencilEnabled;this.frontStencil=Objects.requireNonNull(frontStencil,"frontStencil");this.backStencil=Objects.requireNonNull(backStencil,"backStencil");this.cullEnabled=cullEnabled;this.cullFace=cullFace;this.frontFace=frontFace;if(!Float.isFinite(factor)||!Float.isFinite(units))throw new IllegalArgumentException("无效polygon offset");this.polygonOffsetFill=polygonOffsetFill;polygonOffsetFactor=factor;polygonOffsetUnits=units;}RasterState(RasterState s,int r,int d,int srcAlpha,int da,int eq,int eqa){blendEnabled=true;blendSrcRgb=r;blendDstRgb=d;blendSrcAlpha=srcAlpha;blendDstAlpha=da;blendEquationRgb=eq;blendEquationAlpha=eqa;blendColor=s.blendColor;depthRange=s.depthRange;colorMask=s.colorMask;stencilEnabled=s.stencilEnabled;frontStencil=s.frontStencil;backStencil=s.backStencil;cullEnabled=s.cullEnabled;cullFace=s.cullFace;frontFace=s.frontFace;polygonOffsetFill=s.polygonOffsetFill;polygonOffsetFactor=s.polygonOffsetFactor;polygonOffsetUnits=s.polygonOffsetUnits;}private static float[] vector(float[]v,int n){if(v==null||v.length!=n)throw new IllegalArgumentException("无效光栅向量");for(float f:v)if(!Float.isFinite(f))throw new IllegalArgumentException("非有限光栅状态");return v.clone();}private boolean sameState(RasterState s){return this==s||s!=null&&blendEnabled==s.blendEnabled&&blendSrcRgb==s.blendSrcRgb&&blendDstRgb==s.blendDstRgb&&blendSrcAlpha==s.blendSrcAlpha&&blendDstAlpha==s.blendDstAlpha&&blendEquationRgb==s.blendEquationRgb&&blendEquationAlpha==s.blendEquationAlpha&&stencilEnabled==s.stencilEnabled&&cullEnabled==s.cullEnabled&&cullFace==s.cullFace&&frontFace==s.frontFace&&polygonOffsetFill==s.polygonOffsetFill&&sameFloat(polygonOffsetFactor,s.polygonOffsetFactor)&&sameFloat(polygonOffsetUnits,s.polygonOffsetUnits)&&frontStencil.sameState(s.frontStencil)&&backStencil.sameState(s.backStencil)&&sameFloats(blendColor,s.blendColor)&&sameFloats(depthRange,s.depthRange)&&Arrays.equals(colorMask,s.colorMask);}public float[]blendColor(){return blendColor.clone();}public float[]depthRange(){return depthRange.clone();}public boolean[]colorMask(){return colorMask.clone();}}
    /**
     * sameDrawState requires the very same identity object and equal values everywhere else.
     * rasterState matches when both sides are null or equal by value. sameFloat compares bit
     * patterns, so 0f and -0f differ. sameFloats needs non-null arrays, which every constructor
     * guarantees.
     */
    public boolean sameDrawState(FontRenderContext c){return this==c||c!=null&&contextIdentity==c.contextIdentity&&revision==c.revision&&passKey==c.passKey&&drawFramebuffer==c.drawFramebuffer&&sourceFramebufferHeight==c.sourceFramebufferHeight&&depthTest==c.depthTest&&depthFunction==c.depthFunction&&depthWrite==c.depthWrite&&scissorEnabled==c.scissorEnabled&&Arrays.equals(scissor,c.scissor)&&projection.sameState(c.projection)&&state.sameState(c.state)&&(rasterState==c.rasterState||rasterState!=null&&rasterState.sameState(c.rasterState));}static boolean sameFloat(float a,float b){return Float.floatToRawIntBits(a)==Float.floatToRawIntBits(b);}static boolean sameFloats(float[]a,float[]b){if(a==b)return true;if(a.length!=b.length)return false;for(int i=0;i<a.length;i++)if(!sameFloat(a[i],b[i]))return false;return true;}public int[] scissor(){return scissor.clone();}
    /**
     * Delegates to the projection and adds this snapshot's revision to the arguments.
     */
    public RasterSampling samplingAt(double x,double y,double em,RasterPolicy policy){return projection.samplingAt(x,y,em,policy,revision);}
}
