/*
 * Keeps Angelica's tracked GL state and the real GL state in step while a font producer draws, so
 * both report the same bindings. The constructor first saves both sides: the tracked ("effective")
 * and real ("actual") VAO, buffers, texture bindings on units 0 and 1 and active unit, plus the
 * tracked matrix mode, matrices, color, normal, vertex flags and the captured block/entity/item
 * ids. It then loads the context's matrices, color, normal, block id and lightmap texture, and the
 * source's ids and lightmap matrix when a source is active. Callers then call configure before
 * pointer/attribute, may bind an atlas, and must close to restore every saved value.
 */
package club.jalsavex.uilib.compat.mc1710.angelica.shared;

import club.jalsavex.uilib.host.client.font.compat.CompatBuffers;
import club.jalsavex.uilib.host.client.font.context.FontRenderContext;
import club.jalsavex.uilib.host.client.gl.GlApi;

import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.util.Objects;

/**
 * producer状态scope：同时设置Angelica记录的状态与实际GL状态，关闭时一并恢复。
 */
public final class ProducerStateScope implements AutoCloseable {
    private final GlApi gl;
    /**
     * Reflected methods taken from the bindings; all are invoked statically through call, except
     * the block and entity setters, which run on captured.
     */
    private final Method getFloat, getInteger, matrixMode, loadMatrix, bindVao, bindBuffer, pointer, integerPointer, enable, disable, setFlags;
    private final Method activeTexture, bindTexture, color, normalSetter, blockSetter, entitySetter;
    /**
     * Object read from a static field in the bindings; its getters supply the saved ids and its
     * setters receive the new and restored ids.
     */
    private final Object captured;
    /**
     * Effective values come from the reflected getInteger and actual values from the real
     * glGetInteger; they are kept apart because close restores each side to its own saved value.
     */
    private final int effectiveTexture0, actualTexture0, effectiveTexture1, actualTexture1, actualActiveTexture, effectiveVao, effectiveVbo, effectiveEbo, actualVao, actualVbo, actualEbo, oldMode;
    private final int oldActiveTexture, oldFlags, oldBlock, oldEntity, oldItem;
    private final float[] oldProjection, oldModelView, oldLightmapMatrix, oldColor, oldNormal;
    private final int positionBit, colorBit, textureBit, normalBit, brightnessBit;
    /**
     * producerVao stays 0 until configure succeeds, which is how pointer and integerPointer detect
     * a missing configure.
     */
    private boolean closed; private int producerVao;

    ProducerStateScope(GlApi gl,FontRenderContext context,HostProgramSnapshot source,DrawState drawState,IrisReflectionBindings.Producer bindings)throws ReflectiveOperationException{
        this.gl=Objects.requireNonNull(gl,"gl"); getFloat=bindings.getFloat; getInteger=bindings.getInteger; matrixMode=bindings.matrixMode; loadMatrix=bindings.loadMatrix; bindVao=bindings.bindVao;bindBuffer=bindings.bindBuffer; pointer=bindings.pointer; integerPointer=bindings.integerPointer; enable=bindings.enable; disable=bindings.disable;bindTexture=bindings.bindTexture;activeTexture=bindings.activeTexture;color=bindings.color;normalSetter=bindings.normalSetter;setFlags=bindings.setFlags;oldFlags=drawState.vertexFlags();
        positionBit=bindings.positionBit.getInt(null); colorBit=bindings.colorBit.getInt(null); textureBit=bindings.textureBit.getInt(null);normalBit=bindings.normalBit.getInt(null);brightnessBit=bindings.brightnessBit.getInt(null);oldNormal=bindings.normal();
        captured=bindings.captured.get(null); blockSetter=bindings.blockSetter;entitySetter=bindings.entitySetter;oldBlock=((Number)bindings.getBlock.invoke(captured)).intValue();oldEntity=((Number)bindings.getEntity.invoke(captured)).intValue();oldItem=((Number)bindings.getItem.invoke(captured)).intValue();
        // The tracked active unit is switched to unit 0 here because the texture binding query
        // answers for the active unit only.
        effectiveVao=integer(34229);effectiveVbo=integer(34964);effectiveEbo=integer(34965);actualVao=gl.glGetInteger(34229);actualVbo=gl.glGetInteger(34964);actualEbo=gl.glGetInteger(34965);oldMode=integer(2976);oldActiveTexture=integer(34016);actualActiveTexture=gl.glGetInteger(34016);call(activeTexture,0x84C0);
        // The finally block puts both active units back even if a read fails, so a failed
        // constructor never leaves unit 0 selected.
        try{effectiveTexture0=integer(0x8069);gl.glActiveTexture(0x84C0);actualTexture0=gl.glGetInteger(0x8069);}finally{call(activeTexture,oldActiveTexture);gl.glActiveTexture(actualActiveTexture);}
        // Projection, modelview and color are read under the restored active unit; the lightmap
        // matrix is read only after switching to unit 1, because the texture matrix is per unit.
        oldProjection=read(2983,16);oldModelView=read(2982,16);oldColor=read(2816,4);call(activeTexture, 0x84C1);
        try{oldLightmapMatrix=read(2984,16);effectiveTexture1=integer(0x8069);gl.glActiveTexture(0x84C1);actualTexture1=gl.glGetInteger(0x8069);}finally{call(activeTexture,oldActiveTexture);gl.glActiveTexture(actualActiveTexture);}
        // Any failure after the snapshot runs close to undo what was already applied; a cleanup
        // failure is added as suppressed to the original error, which is then rethrown.
        try{
            // matrix() changes the tracked matrix mode as a side effect, which is why the saved
            // mode is reloaded at the end of this block.
            matrix(5889, context.state.projection()); matrix(5888, context.state.modelView()); float[] normalValues=context.state.normal(); float[] colorValues=context.state.color(); call(normalSetter,normalValues[0],normalValues[1],normalValues[2]); call(color,colorValues[0],colorValues[1],colorValues[2],colorValues[3]);
            // The lightmap texture is bound on unit 1 in both tracked and real state, then both
            // active units return to their saved values.
            callOn(blockSetter, captured, context.state.blockEntityId); call(activeTexture, 0x84C1); gl.glActiveTexture(0x84C1); call(bindTexture, 3553, context.state.lightmapTexture); gl.glBindTexture(3553, context.state.lightmapTexture); call(activeTexture, oldActiveTexture); gl.glActiveTexture(actualActiveTexture);
            // Only an active source sets entity/item ids and the unit 1 texture matrix; like all
            // matrix loads here, this goes through the tracked methods only.
            if(source!=null&&source.active){callOn(entitySetter,captured,source.entityId,source.itemId);call(activeTexture,0x84C1);matrix(5890,source.lightmapMatrix);call(activeTexture,oldActiveTexture);}
            call(matrixMode,oldMode);
        }catch(RuntimeException|Error error){try{close();}catch(RuntimeException|Error cleanup){cleanupFailure(error,cleanup);}throw error;}
    }
    /**
     * Reads one integer from Angelica's tracked state by invoking getInteger statically and
     * narrowing the returned Number.
     */
    private int integer(int name)throws ReflectiveOperationException{return ((Number)getInteger.invoke(null,name)).intValue();}
    /**
     * Values are copied out by absolute index, so the buffer's position after getFloat does not
     * affect the result.
     */
    private float[] read(int name,int length)throws ReflectiveOperationException{FloatBuffer buffer=CompatBuffers.floats(length);getFloat.invoke(null,name,buffer);float[] result=new float[length];for(int i=0;i<length;i++)result[i]=buffer.get(i);return result;}
    private static void call(Method method,Object...args){callOn(method,null,args);}
    /**
     * Invocation failures, including exceptions thrown inside the target (delivered as
     * InvocationTargetException), become an IllegalStateException naming the method.
     */
    private static void callOn(Method method,Object target,Object...args){try{method.invoke(target,args);}catch(ReflectiveOperationException error){throw new IllegalStateException("Angelica producer状态操作失败："+method,error);}}
    /**
     * After put and flip the buffer limit equals value.length, so more than 16 entries overflows;
     * the tracked matrix mode is left set to mode.
     */
    private void matrix(int mode,float[] value){FloatBuffer buffer=CompatBuffers.floats(16);buffer.put(value).flip();call(matrixMode,mode);call(loadMatrix,buffer);}
    private void check(){if(closed)throw new IllegalStateException("producer状态scope已关闭");}
    /**
     * Rejects zero VAO/VBO and the saved tracked VAO; the EBO may be 0. Flags always include
     * position, so uv and color only give positionBit|textureBit|colorBit.
     */
    public void configure(int vao,int vbo,int ebo,boolean uv,boolean color,boolean lightmap,boolean normal){check();if(vao==0||vbo==0)throw new IllegalArgumentException("producer须自有非零VAO/VBO");if(vao==effectiveVao)throw new IllegalArgumentException("producer不得改写回放入口宿主VAO");producerVao=vao;call(bindVao,vao);gl.glBindVertexArray(vao);call(bindBuffer,34962,vbo);gl.glBindBuffer(34962,vbo);call(bindBuffer,34963,ebo);gl.glBindBuffer(34963,ebo);call(setFlags,positionBit|(uv?textureBit:0)|(color?colorBit:0)|(lightmap?brightnessBit:0)|(normal?normalBit:0));}
    /**
     * The pointer and the enable of its location go through Angelica only; the real GL side is
     * reached only through whatever those reflected methods do.
     */
    public void pointer(int location,int size,int type,boolean normalized,int stride,long offset){check();if(producerVao==0)throw new IllegalStateException("先configure producer");call(pointer,location,size,type,normalized,stride,offset);call(enable,location);}
    public void integerPointer(int location,int size,int type,int stride,long offset){check();if(producerVao==0)throw new IllegalStateException("先configure producer");call(integerPointer,location,size,type,stride,offset);call(enable,location);}
    /**
     * Leaves unit 0 active in both tracked and real state until close resets the active units.
     */
    public void bindTexture2D(int texture){check();if(texture<=0)throw new IllegalArgumentException("无效atlas texture");call(activeTexture,0x84C0);gl.glActiveTexture(0x84C0);call(bindTexture,3553,texture);gl.glBindTexture(3553,texture);}
    public void disable(int location){check();call(disable,location);}
    /**
     * Immutable attribute description; size must be 1 to 4 and location, stride and offset
     * non-negative, while type is not checked.
     */
    public static final class VertexAttribute{
        public final int location,size,type,stride;public final long offset;public final boolean normalized,integer;
        public VertexAttribute(int location,int size,int type,boolean normalized,int stride,long offset,boolean integer){if(location<0||size<1||size>4||stride<0||offset<0)throw new IllegalArgumentException("无效producer属性");this.location=location;this.size=size;this.type=type;this.normalized=normalized;this.stride=stride;this.offset=offset;this.integer=integer;}
    }
    /**
     * Integer attributes go to integerPointer (no normalized flag); all others go to pointer.
     */
    public void attribute(VertexAttribute attribute){
        if(attribute.integer)integerPointer(attribute.location,attribute.size,attribute.type,attribute.stride,attribute.offset);
        else pointer(attribute.location,attribute.size,attribute.type,attribute.normalized,attribute.stride,attribute.offset);
    }
    /**
     * The first failure is kept and later ones are added as suppressed; the same object is never
     * suppressed on itself, which addSuppressed would reject.
     */
    private static Throwable cleanupFailure(Throwable failure,Throwable error){if(failure==null)return error;if(failure!=error)failure.addSuppressed(error);return failure;}
    private Throwable restoreMatrix(Throwable failure,int mode,float[] value){try{matrix(mode,value);}catch(RuntimeException|Error error){failure=cleanupFailure(failure,error);}return failure;}
    private static Throwable restoreCall(Throwable failure,Method method,Object target,Object...arguments){try{callOn(method,target,arguments);}catch(RuntimeException|Error error){failure=cleanupFailure(failure,error);}return failure;}
    /**
     * Runs once, since closed is set first. Every step runs even after an earlier one fails, and
     * the first failure is rethrown at the end; only RuntimeException or Error can reach there.
     * 0x1701 and 0x1700 are the same modes as 5889 and 5888 in the constructor. Matrix mode is
     * restored after all matrix loads because each load changes it. The real VAO is rebound before
     * the real buffers, so the element buffer binding lands in the restored VAO.
     */
    @Override public void close(){if(closed)return;closed=true;Throwable failure=restoreMatrix(null,0x1701,oldProjection);failure=restoreMatrix(failure,0x1700,oldModelView);failure=restoreCall(failure,activeTexture,null,0x84C1);try{gl.glActiveTexture(0x84C1);}catch(RuntimeException|Error error){failure=cleanupFailure(failure,error);}failure=restoreMatrix(failure,0x1702,oldLightmapMatrix);failure=restoreCall(failure,bindTexture,null,3553,effectiveTexture1);try{gl.glBindTexture(3553,actualTexture1);}catch(RuntimeException|Error error){failure=cleanupFailure(failure,error);}failure=restoreCall(failure,activeTexture,null,0x84C0);try{gl.glActiveTexture(0x84C0);}catch(RuntimeException|Error error){failure=cleanupFailure(failure,error);}failure=restoreCall(failure,bindTexture,null,3553,effectiveTexture0);try{gl.glBindTexture(3553,actualTexture0);}catch(RuntimeException|Error error){failure=cleanupFailure(failure,error);}failure=restoreCall(failure,activeTexture,null,oldActiveTexture);try{gl.glActiveTexture(actualActiveTexture);}catch(RuntimeException|Error error){failure=cleanupFailure(failure,error);}failure=restoreCall(failure,matrixMode,null,oldMode);failure=restoreCall(failure,normalSetter,null,oldNormal[0],oldNormal[1],oldNormal[2]);failure=restoreCall(failure,color,null,oldColor[0],oldColor[1],oldColor[2],oldColor[3]);failure=restoreCall(failure,entitySetter,captured,oldEntity,oldItem);failure=restoreCall(failure,blockSetter,captured,oldBlock);failure=restoreCall(failure,bindVao,null,effectiveVao);failure=restoreCall(failure,setFlags,null,oldFlags);failure=restoreCall(failure,bindBuffer,null,34962,effectiveVbo);failure=restoreCall(failure,bindBuffer,null,34963,effectiveEbo);try{gl.glBindVertexArray(actualVao);}catch(RuntimeException|Error error){failure=cleanupFailure(failure,error);}try{gl.glBindBuffer(34962,actualVbo);}catch(RuntimeException|Error error){failure=cleanupFailure(failure,error);}try{gl.glBindBuffer(34963,actualEbo);}catch(RuntimeException|Error error){failure=cleanupFailure(failure,error);}if(failure instanceof RuntimeException)throw (RuntimeException)failure;if(failure instanceof Error)throw (Error)failure;}
}
