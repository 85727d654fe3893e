/*
 * Implements GlApi by forwarding each call to LWJGL 3's core-profile classes, GL11C through GL33C,
 * mostly one to one. Three calls do more than forward. glGetActiveAttribute reads a name, size and
 * type and then looks up the location. glUniformMatrix4fv copies a float array into a native
 * buffer. capabilities() builds the project's GlCapabilities from LWJGL's. The direct buffers held
 * in fields are reused on every such call, so one instance's results must be read before its next
 * call.
 */
package club.jalsavex.uilib.host.client.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;

import me.eigenraven.lwjgl3ify.api.Lwjgl3Aware;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GLCapabilities;

@Lwjgl3Aware
public final class Lwjgl3GlApi implements GlApi {
    /**
     * 64 bytes hold 16 floats, one 4x4 matrix, in native byte order as LWJGL expects for direct
     * buffers.
     */
    private final FloatBuffer matrix = ByteBuffer.allocateDirect(64)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
    /**
     * One int each, reused as the size and type outputs of glGetActiveAttrib.
     */
    private final IntBuffer attributeSize = ByteBuffer.allocateDirect(4)
            .order(ByteOrder.nativeOrder()).asIntBuffer();
    private final IntBuffer attributeType = ByteBuffer.allocateDirect(4)
            .order(ByteOrder.nativeOrder()).asIntBuffer();

    public void glDisableVertexAttribArray(int location) {
        GL20C.glDisableVertexAttribArray(location);
    }
    @Override
    public void glGetVertexAttribfv(int location,int pname,float[] values) {
        GL20C.glGetVertexAttribfv(location,pname,values);
    }
    @Override
    public GlProgramAttribute glGetActiveAttribute(int program,int index)
    {
        // GL counts the null terminator in this length. A program with an attribute named
        // "position" reports 9, and no active attributes gives 0.
        int maximum = GL20C.glGetProgrami(program, GL20C.GL_ACTIVE_ATTRIBUTE_MAX_LENGTH);
        // At least one byte, so a zero maximum still yields a usable buffer.
        ByteBuffer nameBuffer = ByteBuffer.allocateDirect(Math.max(1, maximum));
        IntBuffer length = ByteBuffer.allocateDirect(4)
                .order(ByteOrder.nativeOrder()).asIntBuffer();
        // clear() resets position and limit, so GL writes at index 0 of each output.
        attributeSize.clear();
        attributeType.clear();
        GL20C.glGetActiveAttrib(program, index, length, attributeSize, attributeType, nameBuffer);
        // The returned length excludes the terminator. For "position" it is 8, so 8 bytes are
        // copied from the start of the 9-byte buffer.
        byte[] encoded = new byte[length.get(0)];
        nameBuffer.position(0);
        nameBuffer.get(encoded);
        String name = new String(encoded, StandardCharsets.UTF_8);
        // The location is queried separately by name, because glGetActiveAttrib does not report
        // it.
        return new GlProgramAttribute(name,
                GL20C.glGetAttribLocation(program, name),
                attributeType.get(0),
                attributeSize.get(0));
    }
    public GlCapabilities capabilities() {
        GLCapabilities c;
        try {
            // LWJGL throws IllegalStateException when no capabilities are set for the current
            // thread. createCapabilities then builds them from the context current on this thread.
            c = GL.getCapabilities();
        } catch (IllegalStateException missing) {
            c = GL.createCapabilities();
        }
        // The second flag is true only on GL 3.2 or later. Samplers count as supported on GL 3.3
        // or with ARB_sampler_objects.
        return new GlCapabilities(c, c.OpenGL32, c.OpenGL33 || c.GL_ARB_sampler_objects);
    }

    @Override
    public void glActiveTexture(int texture) {
        GL13C.glActiveTexture(texture);
    }

    public void glAttachShader(int program, int shader) {
        GL20C.glAttachShader(program, shader);
    }

    public void glBindAttribLocation(int program, int index, String name) {
        GL20C.glBindAttribLocation(program, index, name);
    }

    @Override
    public void glBindBuffer(int target, int buffer) {
        GL15C.glBindBuffer(target, buffer);
    }

    public void glBindFragDataLocation(int program, int colorNumber, String name) {
        GL30C.glBindFragDataLocation(program, colorNumber, name);
    }

    public void glBindFramebuffer(int target, int framebuffer) {
        GL30C.glBindFramebuffer(target, framebuffer);
    }

    public void glBindRenderbuffer(int target, int renderbuffer) {
        GL30C.glBindRenderbuffer(target, renderbuffer);
    }

    public int glCheckFramebufferStatus(int target) {
        return GL30C.glCheckFramebufferStatus(target);
    }

    public void glClearBufferfv(int buffer, int drawbuffer, float[] value) {
        GL30C.glClearBufferfv(buffer, drawbuffer, value);
    }

    public void glClearBufferfi(int buffer, int drawbuffer, float depth, int stencil) {
        GL30C.glClearBufferfi(buffer, drawbuffer, depth, stencil);
    }

    /**
     * Deletes a single framebuffer name through LWJGL's single-int overload. The other delete
     * methods below work the same way.
     */
    public void glDeleteFramebuffers(int framebuffer) {
        GL30C.glDeleteFramebuffers(framebuffer);
    }

    public void glDeleteRenderbuffers(int renderbuffer) {
        GL30C.glDeleteRenderbuffers(renderbuffer);
    }

    public void glFramebufferTexture2D(int target, int attachment, int textureTarget, int texture, int level) {
        GL30C.glFramebufferTexture2D(target, attachment, textureTarget, texture, level);
    }

    public void glFramebufferRenderbuffer(int target, int attachment, int renderbufferTarget, int renderbuffer) {
        GL30C.glFramebufferRenderbuffer(target, attachment, renderbufferTarget, renderbuffer);
    }

    public int glGenFramebuffers() {
        return GL30C.glGenFramebuffers();
    }

    public int glGenRenderbuffers() {
        return GL30C.glGenRenderbuffers();
    }

    public void glRenderbufferStorage(int target, int format, int width, int height) {
        GL30C.glRenderbufferStorage(target, format, width, height);
    }

    /**
     * A GL33C entry point for sampler objects, the feature that the third flag from capabilities()
     * reports.
     */
    public void glBindSampler(int unit, int sampler) {
        GL33C.glBindSampler(unit, sampler);
    }

    @Override
    public void glBindTexture(int target, int texture) {
        GL11C.glBindTexture(target, texture);
    }

    @Override
    public void glBindVertexArray(int array) {
        GL30C.glBindVertexArray(array);
    }

    public void glBlendColor(float red, float green, float blue, float alpha) {
        GL14C.glBlendColor(red, green, blue, alpha);
    }

    public void glBlendEquationSeparate(int modeRgb, int modeAlpha) {
        GL20C.glBlendEquationSeparate(modeRgb, modeAlpha);
    }

    public void glBlendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GL14C.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    @Override
    public void glBufferData(int target, long size, int usage) {
        // Allocates size bytes of storage for the bound buffer without uploading anything.
        GL15C.glBufferData(target, size, usage);
    }

    @Override
    public void glBufferData(int target, int[] data, int usage) {
        // Uploads the whole array, so the buffer size is 4 bytes per element.
        GL15C.glBufferData(target, data, usage);
    }

    @Override
    public void glBufferSubData(int target, long offset, ByteBuffer data) {
        // offset is in bytes. The bytes from data's position to its limit are written there.
        GL15C.glBufferSubData(target, offset, data);
    }

    public void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        GL11C.glColorMask(red, green, blue, alpha);
    }

    public void glCompileShader(int shader) {
        GL20C.glCompileShader(shader);
    }

    public int glCreateProgram() {
        return GL20C.glCreateProgram();
    }

    public int glCreateShader(int type) {
        return GL20C.glCreateShader(type);
    }

    public void glCullFace(int mode) {
        GL11C.glCullFace(mode);
    }

    @Override
    public void glDeleteBuffers(int buffer) {
        GL15C.glDeleteBuffers(buffer);
    }

    public void glDeleteProgram(int program) {
        GL20C.glDeleteProgram(program);
    }

    public void glDeleteShader(int shader) {
        GL20C.glDeleteShader(shader);
    }

    public void glDeleteTextures(int texture) {
        GL11C.glDeleteTextures(texture);
    }

    @Override
    public void glDeleteVertexArrays(int array) {
        GL30C.glDeleteVertexArrays(array);
    }

    public void glDepthFunc(int func) {
        GL11C.glDepthFunc(func);
    }

    public void glDepthMask(boolean flag) {
        GL11C.glDepthMask(flag);
    }

    public void glDepthRange(double near, double far) {
        GL11C.glDepthRange(near, far);
    }

    public void glDisable(int cap) {
        GL11C.glDisable(cap);
    }

    @Override
    public void glDrawElements(int mode, int count, int type, long indices) {
        // indices is a byte offset into the bound element array buffer, not a client pointer.
        GL11C.glDrawElements(mode, count, type, indices);
    }

    public void glEnable(int cap) {
        GL11C.glEnable(cap);
    }

    @Override
    public void glEnableVertexAttribArray(int index) {
        GL20C.glEnableVertexAttribArray(index);
    }

    public void glFrontFace(int mode) {
        GL11C.glFrontFace(mode);
    }

    @Override
    public int glGenBuffers() {
        return GL15C.glGenBuffers();
    }

    public int glGenTextures() {
        return GL11C.glGenTextures();
    }

    @Override
    public int glGenVertexArrays() {
        return GL30C.glGenVertexArrays();
    }

    public boolean glGetBoolean(int pname) {
        return GL11C.glGetBoolean(pname);
    }

    /**
     * params receives one byte per boolean value of pname.
     */
    public void glGetBooleanv(int pname, ByteBuffer params) {
        GL11C.glGetBooleanv(pname, params);
    }

    public float glGetFloat(int pname) {
        return GL11C.glGetFloat(pname);
    }

    public void glGetFloatv(int pname, float[] params) {
        GL11C.glGetFloatv(pname, params);
    }

    @Override
    public int glGetInteger(int pname) {
        return GL11C.glGetInteger(pname);
    }

    public void glGetIntegerv(int pname, int[] params) {
        GL11C.glGetIntegerv(pname, params);
    }

    public String glGetProgramInfoLog(int program) {
        return GL20C.glGetProgramInfoLog(program);
    }

    @Override
    public int glGetProgrami(int program, int pname) {
        return GL20C.glGetProgrami(program, pname);
    }

    public String glGetShaderInfoLog(int shader) {
        return GL20C.glGetShaderInfoLog(shader);
    }

    public int glGetShaderi(int shader, int pname) {
        return GL20C.glGetShaderi(shader, pname);
    }

    public int glGetUniformLocation(int program, String name) {
        return GL20C.glGetUniformLocation(program, name);
    }

    public boolean glIsEnabled(int cap) {
        return GL11C.glIsEnabled(cap);
    }

    public void glLinkProgram(int program) {
        GL20C.glLinkProgram(program);
    }

    public void glPixelStorei(int pname, int param) {
        GL11C.glPixelStorei(pname, param);
    }

    public void glPolygonOffset(float factor, float units) {
        GL11C.glPolygonOffset(factor, units);
    }

    public void glScissor(int x, int y, int width, int height) {
        GL11C.glScissor(x, y, width, height);
    }

    public void glShaderSource(int shader, String string) {
        GL20C.glShaderSource(shader, string);
    }

    public void glStencilFuncSeparate(int face, int func, int ref, int mask) {
        GL20C.glStencilFuncSeparate(face, func, ref, mask);
    }

    public void glStencilMaskSeparate(int face, int mask) {
        GL20C.glStencilMaskSeparate(face, mask);
    }

    public void glStencilOpSeparate(int face, int sfail, int dpfail, int dppass) {
        GL20C.glStencilOpSeparate(face, sfail, dpfail, dppass);
    }

    public void glTexImage2D(int target, int level, int internalFormat, int width, int height,
                             int border, int format, int type, ByteBuffer pixels) {
        // LWJGL accepts a null pixels buffer here, which allocates the level without uploading
        // data.
        GL11C.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
    }

    public void glTexImage3D(int target, int level, int internalFormat, int width, int height,
                             int depth, int border, int format, int type, ByteBuffer pixels) {
        GL12C.glTexImage3D(target, level, internalFormat, width, height, depth, border, format, type, pixels);
    }

    public void glTexParameteri(int target, int pname, int param) {
        GL11C.glTexParameteri(target, pname, param);
    }

    public void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width,
                                int height, int format, int type, ByteBuffer pixels) {
        GL11C.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
    }

    public void glTexSubImage3D(int target, int level, int xoffset, int yoffset, int zoffset,
                                int width, int height, int depth, int format, int type, ByteBuffer pixels) {
        GL12C.glTexSubImage3D(target, level, xoffset, yoffset, zoffset, width, height, depth, format, type, pixels);
    }

    public void glUniform1f(int location, float v0) {
        GL20C.glUniform1f(location, v0);
    }

    public void glUniform1i(int location, int v0) {
        GL20C.glUniform1i(location, v0);
    }

    public void glUniform2f(int location, float v0, float v1) {
        GL20C.glUniform2f(location, v0, v1);
    }

    public void glUniform3f(int location, float v0, float v1, float v2) {
        GL20C.glUniform3f(location, v0, v1, v2);
    }

    public void glUniform3fv(int location, float[] value) {
        GL20C.glUniform3fv(location, value);
    }

    public void glUniformMatrix4fv(int location, boolean transpose, float[] value) {
        // put copies value into the shared buffer, and flip sets the limit to the count copied.
        // LWJGL reads that count, so 16 floats give one matrix. More than 16 floats makes put
        // throw BufferOverflowException.
        matrix.clear();
        matrix.put(value).flip();
        GL20C.glUniformMatrix4fv(location, transpose, matrix);
    }

    public void glUseProgram(int program) {
        GL20C.glUseProgram(program);
    }

    @Override
    public void glVertexAttribPointer(int index, int size, int type, boolean normalized,
                                      int stride, long pointer) {
        // pointer is a byte offset into the buffer bound to GL_ARRAY_BUFFER, as core profile
        // requires.
        GL20C.glVertexAttribPointer(index, size, type, normalized, stride, pointer);
    }

    public void glViewport(int x, int y, int width, int height) {
        GL11C.glViewport(x, y, width, height);
    }
}
