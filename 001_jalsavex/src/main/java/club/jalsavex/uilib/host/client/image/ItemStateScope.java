/*
 * Wraps a raw GL image draw. The constructor records GL bindings, viewport, scissor and per-unit
 * texture and sampler bindings, snapshots fixed-function state through one or two reflective
 * Ports, pushes attribute stacks and unbinds the VAO and buffers. place() then loads an
 * orthographic projection and a scale-and-translate modelview and prepares unit 0 for 2D
 * texturing; close() pops and rebinds in reverse. The raw Port calls LWJGL's GL11/GL13 directly,
 * the effective Port comes from a host extension, and when both exist every step is applied to
 * each.
 */
package club.jalsavex.uilib.host.client.image;

import club.jalsavex.uilib.host.client.extension.MinecraftHostExtension;
import club.jalsavex.uilib.host.client.extension.MinecraftHostExtensions;
import club.jalsavex.uilib.host.client.gl.GlApi;
import club.jalsavex.uilib.ui.scene.image.ImagePlacement;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** 裸写GL图像前临时切到物品固定管线，结束后恢复调用方可见状态。 */
public final class ItemStateScope implements AutoCloseable {
	/**
	 * driver snapshots the raw port and cached snapshots the effective port; each is null when its
	 * port is. Each textures row holds the four target bindings in BINDINGS order, then the
	 * sampler binding in slot 4 when samplers are supported.
	 */
	private final GlApi gl;private final Port raw,effective;private final LegacySnapshot driver,cached;private final int program,vao,vbo,ebo,drawFbo,readFbo,activeUnit;private final int[][]textures;private final boolean samplers;private final int[]viewport=new int[4],scissorBox=new int[4];private final boolean scissor;private boolean closed;
	private static final int GL_NORMALIZE=0x0BA1,GL_TEXTURE_2D=0x0DE1,GL_TEXTURE_2D_ARRAY=0x8C1A,GL_TEXTURE_3D=0x806F,GL_TEXTURE_CUBE_MAP=0x8513;
	private static final int[]TARGETS={GL_TEXTURE_2D,GL_TEXTURE_2D_ARRAY,GL_TEXTURE_3D,GL_TEXTURE_CUBE_MAP};
	/**
	 * BINDINGS[j] is the query for TARGETS[j]: the constructor reads with one and close rebinds
	 * with the other, so the two arrays must keep the same order.
	 */
	private static final int[]BINDINGS={0x8069,0x8C1D,0x806A,0x8514};
	/**
	 * raw exists only when the capability flag is false or bit 1 of the queried value is clear;
	 * the first extension returning a non-null port supplies effective, and construction fails if
	 * neither exists. The unit count is capped by the effective port's view, and the active unit
	 * is reset in finally after the per-unit reads. If anything after the snapshots fails, close()
	 * unwinds what was already pushed, and cleanup RuntimeExceptions are attached as suppressed.
	 */
	public ItemStateScope(GlApi gl){this.gl=Objects.requireNonNull(gl,"gl");ClassLoader loader=ItemStateScope.class.getClassLoader();raw=!gl.capabilities().openGL32||(gl.glGetInteger(37158)&1)==0?new Port(loader):null;Port selected=null;for(MinecraftHostExtension service:MinecraftHostExtensions.services()){selected=service.itemPort(loader);if(selected!=null)break;}effective=selected;if(raw==null&&effective==null)throw new IllegalStateException("当前 core profile 缺少物品固定管线宿主端口");program=gl.glGetInteger(35725);vao=gl.glGetInteger(34229);vbo=gl.glGetInteger(34964);ebo=gl.glGetInteger(34965);drawFbo=gl.glGetInteger(36006);readFbo=gl.glGetInteger(36010);activeUnit=gl.glGetInteger(34016);gl.glGetIntegerv(2978,viewport);scissor=gl.glIsEnabled(3089);gl.glGetIntegerv(3088,scissorBox);samplers=gl.capabilities().samplerObjects;int units=gl.glGetInteger(35661);if(effective!=null)units=Math.min(units,effective.integer(35661));textures=new int[units][5];try{for(int i=0;i<textures.length;i++){gl.glActiveTexture(33984+i);for(int j=0;j<BINDINGS.length;j++)textures[i][j]=gl.glGetInteger(BINDINGS[j]);if(samplers)textures[i][4]=gl.glGetInteger(35097);}}finally{gl.glActiveTexture(activeUnit);}driver=raw==null?null:new LegacySnapshot(raw,raw.integer(34018));cached=effective==null?null:new LegacySnapshot(effective,effective.integer(34018));try{if(driver!=null)driver.push();if(cached!=null)cached.push();if(effective!=null)effective.one("glBindVertexArray",0);gl.glBindVertexArray(0);if(driver!=null)driver.pushDefaultClient();if(cached!=null)cached.pushDefaultClient();if(effective!=null){effective.call("glBindBuffer",new Class[]{int.class,int.class},34962,0);effective.call("glBindBuffer",new Class[]{int.class,int.class},34963,0);}gl.glBindBuffer(34962,0);gl.glBindBuffer(34963,0);}catch(RuntimeException|Error failure){try{close();}catch(RuntimeException cleanup){failure.addSuppressed(cleanup);}throw failure;}}
	/**
	 * The projection maps pixels to clip space with y flipped: x' = 2x/w - 1 and y' = 1 - 2y/h, so
	 * with w=800, h=600 the point (800,600) lands at (1,-1). The model scales content to placement
	 * size, for example 64/16 gives 4, then translates to (p.x, p.y). Scissor y is converted to a
	 * bottom origin: with clip.y=10, height 20 and h=600, the box starts at 570. matrices.size()-2
	 * is the captured texture-unit count.
	 */
	public void place(ImagePlacement p,LayoutBox clip,int w,int h){float[]proj={2f/w,0,0,0,0,-2f/h,0,0,0,0,-.001f,0,-1,1,0,1};float sx=p.width/p.content.width,sy=p.height/p.content.height;float[]model={sx,0,0,0,0,sy,0,0,0,0,1,0,p.x,p.y,0,1};if(effective!=null){effective.matrix(5889,proj);effective.matrix(5888,model);effective.mode(5888);}if(raw!=null){raw.matrix(5889,proj);raw.matrix(5888,model);raw.mode(5888);}if(effective!=null)effective.one("glEnable",GL_NORMALIZE);if(raw!=null)raw.one("glEnable",GL_NORMALIZE);if(effective!=null)effective.one("glUseProgram",0);gl.glUseProgram(0);gl.glViewport(0,0,w,h);if(clip!=null){gl.glEnable(3089);gl.glScissor(clip.x,h-clip.y-clip.height,clip.width,clip.height);}if(effective!=null)effective.guiTextures(cached.matrices.size()-2);if(raw!=null)raw.guiTextures(driver.matrices.size()-2);gl.glActiveTexture(33984);if(effective!=null)effective.active(33984);if(samplers){gl.glBindSampler(0,0);if(textures.length>1)gl.glBindSampler(1,0);}}
	/** 恢复客户端VAO/缓冲、视口与剪裁，modelview/projection/texture堆栈及当前纹理，属性状态由LIFO弹出。 */
	@Override public void close(){if(closed)return;closed=true;RuntimeException f=null;if(driver!=null){driver.unwindDelegatedAttribs();driver.unwindDelegatedClients();}if(cached!=null)try{cached.restore();}catch(RuntimeException e){f=e;}gl.glBindFramebuffer(36009,drawFbo);gl.glBindFramebuffer(36008,readFbo);gl.glBindVertexArray(vao);gl.glBindBuffer(34962,vbo);gl.glBindBuffer(34963,ebo);try{if(driver!=null)driver.restore();}catch(RuntimeException e){if(f==null)f=e;else f.addSuppressed(e);}try{gl.glBindVertexArray(vao);gl.glBindBuffer(34962,vbo);gl.glBindBuffer(34963,ebo);gl.glBindFramebuffer(36009,drawFbo);gl.glBindFramebuffer(36008,readFbo);gl.glUseProgram(program);gl.glViewport(viewport[0],viewport[1],viewport[2],viewport[3]);if(scissor)gl.glEnable(3089);else gl.glDisable(3089);gl.glScissor(scissorBox[0],scissorBox[1],scissorBox[2],scissorBox[3]);for(int i=0;i<textures.length;i++){gl.glActiveTexture(33984+i);for(int j=0;j<TARGETS.length;j++)gl.glBindTexture(TARGETS[j],textures[i][j]);if(samplers)gl.glBindSampler(i,textures[i][4]);}}finally{gl.glActiveTexture(activeUnit);}if(f!=null)throw f;}

	/**
	 * One port's captured state: matrix mode, active unit, stack depths, VAO and current normal,
	 * plus program, buffer and framebuffer bindings and an extension-supplied restoring Runnable
	 * for cached ports. The pushed flags record which pushes happened, so restore pops only those.
	 */
	private static final class LegacySnapshot {
		final Port p; final int mode,active,vao,vbo,ebo,attribDepth,clientDepth,program,drawFbo,readFbo;
		final Runnable captured; final float[]normal; final List<Matrix>matrices=new ArrayList<>();
		boolean pushed,clientPushed,defaultClientPushed;
		/**
		 * matrices always holds the two non-texture modes first, then one texture-mode entry per
		 * unit, which place relies on. Each Matrix switches the active unit and mode, so finally
		 * puts both back.
		 */
		LegacySnapshot(Port p,int units){this.p=p;mode=p.integer(2976);active=p.integer(34016);attribDepth=p.cached?((Number)p.none("getAttribDepth")).intValue():p.integer(2992);vao=p.integer(34229);vbo=p.cached?p.integer(34964):0;ebo=p.cached?p.integer(34965):0;program=p.cached?p.integer(35725):0;drawFbo=p.cached?p.integer(36006):0;readFbo=p.cached?p.integer(36010):0;clientDepth=p.clientDepth();Runnable c=null;if(p.cached)for(MinecraftHostExtension service:MinecraftHostExtensions.services()){c=service.captureItemContext(p.type.getClassLoader());if(c!=null)break;}captured=c;normal=p.cached?p.normal():p.floats(2818,3);try{matrices.add(new Matrix(p,5889,active));matrices.add(new Matrix(p,5888,active));for(int i=0;i<units;i++)matrices.add(new Matrix(p,5890,33984+i));}finally{p.active(active);p.mode(mode);}}
		void push(){p.one("glPushAttrib",1048575);pushed=true;p.one("glPushClientAttrib",-1);clientPushed=true;}
		void pushDefaultClient(){p.one("glPushClientAttrib",-1);defaultClientPushed=true;}
		/**
		 * owned is the depth this scope may hold: the caller's depth plus its own push plus the
		 * default push, so a caller depth of 2 with both pushes gives 4. Anything above is popped;
		 * anything below means caller entries are gone, and it throws.
		 */
		void unwindDelegatedClients(){if(!clientPushed)return;int owned=clientDepth+1+(defaultClientPushed?1:0);if(p.clientDepth()<owned)throw new IllegalStateException("物品hook弹出了调用方client栈");while(p.clientDepth()>owned)p.none("glPopClientAttrib");}
		/**
		 * Each client push is popped with the VAO it was made under: the default push under VAO 0
		 * and the first push under the caller's VAO.
		 */
		void restoreClients(){unwindDelegatedClients();if(defaultClientPushed){p.bindVao(0);p.none("glPopClientAttrib");defaultClientPushed=false;}if(clientPushed){p.bindVao(vao);p.none("glPopClientAttrib");clientPushed=false;}}
		/**
		 * Stops one above the recorded depth, leaving this scope's own attribute push for restore
		 * to pop.
		 */
		void unwindDelegatedAttribs(){if(!pushed)return;while((p.cached?((Number)p.none("getAttribDepth")).intValue():p.integer(2992))>attribDepth+1)p.none("glPopAttrib");}
		/**
		 * Runs two failure-collecting phases, stack and binding unwinding and then matrix, normal,
		 * program and binding restore; the first exception is rethrown and later ones are
		 * suppressed. The captured Runnable and the reset of active unit and mode run in finally,
		 * so they happen even if both phases fail.
		 */
		void restore(){RuntimeException failure=null;unwindDelegatedAttribs();try{if(p.cached){p.call("glBindFramebuffer",new Class[]{int.class,int.class},36009,drawFbo);p.call("glBindFramebuffer",new Class[]{int.class,int.class},36008,readFbo);}restoreClients();if(p.cached){p.one("glBindVertexArray",vao);p.call("glBindBuffer",new Class[]{int.class,int.class},34962,vbo);p.call("glBindBuffer",new Class[]{int.class,int.class},34963,ebo);}if(pushed){if(p.cached){while(((Number)p.none("getAttribDepth")).intValue()>attribDepth)p.none("glPopAttrib");}else while(p.integer(2992)>attribDepth)p.none("glPopAttrib");}}catch(RuntimeException e){failure=e;}try{for(Matrix m:matrices)m.restore(p);p.call("glNormal3f",new Class[]{float.class,float.class,float.class},normal[0],normal[1],normal[2]);if(p.cached){p.one("glUseProgram",program);p.call("glBindFramebuffer",new Class[]{int.class,int.class},36009,drawFbo);p.call("glBindFramebuffer",new Class[]{int.class,int.class},36008,readFbo);p.one("glBindVertexArray",vao);p.call("glBindBuffer",new Class[]{int.class,int.class},34962,vbo);p.call("glBindBuffer",new Class[]{int.class,int.class},34963,ebo);}}catch(RuntimeException e){if(failure==null)failure=e;else failure.addSuppressed(e);}finally{try{if(captured!=null)captured.run();}finally{p.active(active);p.mode(mode);}}if(failure!=null)throw failure;}
	}
	/**
	 * Saved depth and top matrix of one mode on one unit, plus the bound 2D texture for a
	 * texture-mode entry on a cached port.
	 */
	private static final class Matrix {
		final int mode,unit,depth,texture;final float[]top;
		Matrix(Port p,int mode,int unit){this.mode=mode;this.unit=unit;p.active(unit);p.mode(mode);depth=p.depth(mode);texture=mode==5890&&p.cached?p.integer(32873):0;top=p.floats(mode==5889?2983:mode==5888?2982:2984,16);}
		/**
		 * depthNow-->depth pops until the saved depth is reached, so saved 1 and now 3 gives two
		 * pops; the saved top is then reloaded.
		 */
		void restore(Port p){p.active(unit);p.mode(mode);int depthNow=p.depth(mode);if(depthNow<depth)throw new IllegalStateException("物品 hook 弹出了调用方矩阵栈");while(depthNow-->depth)p.none("glPopMatrix");p.matrix(mode,top);if(mode==5890&&p.cached)p.call("glBindTexture",new Class[]{int.class,int.class},GL_TEXTURE_2D,texture);}
	}
	/** 固定管线GL端口：raw 反射调用 LWJGL 的 GL11/GL13，cached 调用宿主扩展提供的类型。 */
	public static class Port {
		/**
		 * For cached ports, type also serves as multitexture, and matrix and attribute depths come
		 * from the host type's own methods instead of glGetInteger.
		 */
		protected final Class<?>type;protected final Class<?>multitexture;protected final boolean cached;
		/**
		 * Classes are looked up without initializing them; a missing class becomes
		 * IllegalStateException.
		 */
		public Port(ClassLoader loader){cached=false;try{type=Class.forName("org.lwjgl.opengl.GL11",false,loader);multitexture=Class.forName("org.lwjgl.opengl.GL13",false,loader);}catch(ClassNotFoundException e){throw new IllegalStateException("缺少固定管线端口",e);}}
		protected Port(Class<?>type){cached=true;this.type=type;multitexture=type;}
		/**
		 * For a raw port, bindVao resolves GL30 through type's class loader on every call.
		 */
		protected Object call(String name,Class<?>[]sig,Object...args){return invoke(type,name,sig,args);}protected Object none(String name){return call(name,new Class<?>[0]);}void one(String name,int value){call(name,new Class<?>[]{int.class},value);}protected int integer(int pname){return((Number)call("glGetInteger",new Class<?>[]{int.class},pname)).intValue();}void bindVao(int vao){if(cached)one("glBindVertexArray",vao);else try{Class<?>gl30=Class.forName("org.lwjgl.opengl.GL30",false,type.getClassLoader());invoke(gl30,"glBindVertexArray",new Class<?>[]{int.class},vao);}catch(ClassNotFoundException e){throw new IllegalStateException("缺少VAO端口",e);}}void mode(int v){one("glMatrixMode",v);}void active(int v){invoke(multitexture,"glActiveTexture",new Class<?>[]{int.class},v);}
		/**
		 * floats always reads into a 16-float direct buffer and copies the first count values by
		 * absolute index. In matrix, flip() sets the limit to the 16 floats just put, so the whole
		 * matrix is passed.
		 */
		float[]floats(int pname,int count){FloatBuffer b=buffer(16);call("glGetFloat",new Class<?>[]{int.class,FloatBuffer.class},pname,b);float[]r=new float[count];for(int i=0;i<count;i++)r[i]=b.get(i);return r;}void matrix(int mode,float[]m){mode(mode);FloatBuffer b=buffer(16);b.put(m).flip();call("glLoadMatrix",new Class<?>[]{FloatBuffer.class},b);}
		/**
		 * Unit 0 gets 2D texturing enabled and every other unit has it disabled; every unit's
		 * texture matrix is reset to identity. It ends with client and active unit 0 and the
		 * matrix mode switched back.
		 */
		void guiTextures(int units){float[]identity={1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};for(int i=0;i<units;i++){active(33984+i);one("glDisable",GL_TEXTURE_3D);one("glDisable",GL_TEXTURE_CUBE_MAP);one("glDisable",0x0DE0);one(i==0?"glEnable":"glDisable",GL_TEXTURE_2D);matrix(5890,identity);}invoke(multitexture,"glClientActiveTexture",new Class<?>[]{int.class},33984);one("glDisableClientState",32885);one("glDisableClientState",32886);active(33984);call("glTexEnvi",new Class<?>[]{int.class,int.class,int.class},8960,8704,8448);mode(5888);call("glColor4f",new Class<?>[]{float.class,float.class,float.class,float.class},1f,1f,1f,1f);call("glAlphaFunc",new Class<?>[]{int.class,float.class},516,.1f);}
		/**
		 * For cached ports, depth ignores mode, fetches the host's stack object and passes it with
		 * its runtime class as the parameter type. buffer uses native byte order, as the GL calls
		 * expect.
		 */
		public int clientDepth(){return integer(2993);}public float[]normal(){return floats(2818,3);}int depth(int mode){if(!cached)return integer(mode==5889?2980:mode==5888?2979:2981);Object stack=none("getMatrixStack");return((Number)call("getMatrixStackDepth",new Class<?>[]{stack.getClass()},stack)).intValue();}static FloatBuffer buffer(int n){return ByteBuffer.allocateDirect(n*4).order(ByteOrder.nativeOrder()).asFloatBuffer();}
		/**
		 * Only static methods are called, with a null receiver. If the exact name is missing,
		 * two-argument glGetFloat retries as glGetFloatv and glLoadMatrix as glLoadMatrixf; other
		 * names rethrow. Runtime exceptions and errors from the call propagate unwrapped, while
		 * checked causes and reflection failures become IllegalStateException.
		 */
		protected static Object invoke(Class<?>target,String name,Class<?>[]signature,Object...args){try{Method method;try{method=target.getMethod(name,signature);}catch(NoSuchMethodException alias){String alternate="glGetFloat".equals(name)&&signature.length==2?"glGetFloatv":"glLoadMatrix".equals(name)?"glLoadMatrixf":null;if(alternate==null)throw alias;method=target.getMethod(alternate,signature);}return method.invoke(null,args);}catch(InvocationTargetException e){Throwable cause=e.getCause();if(cause instanceof RuntimeException)throw(RuntimeException)cause;if(cause instanceof Error)throw(Error)cause;throw new IllegalStateException("物品状态操作失败："+name,cause);}catch(ReflectiveOperationException e){throw new IllegalStateException("物品状态端口不支持："+name,e);}}
	}
}
