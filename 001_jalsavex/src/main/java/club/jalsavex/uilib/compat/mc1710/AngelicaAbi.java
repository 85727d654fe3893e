/*
 * Probes Angelica's state manager and batching font renderer by reflection and resource lookups,
 * so an incompatible build fails at load time rather than during drawing. StateProfile resolves
 * the split GLSM interfaces when GLSMQueries is present; otherwise it routes every operation to
 * the state manager class itself. It checks a core set of entry points while it is being built.
 * method maps an operation name to its owning class and rejects entries that are not static or
 * have the wrong return type. select inspects the font renderer's class bytes without loading the
 * class and returns a label for the emitRangeThroughPipeline signature it finds.
 */
package club.jalsavex.uilib.compat.mc1710;

import club.jalsavex.uilib.compat.mc1710.lwjgl3ify.sdl.SceneNativeInputSupport;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * 探测并解析Angelica已部署的字体/状态ABI。
 */
public final class AngelicaAbi {
    private AngelicaAbi() {}

    /** 解析GLSM及其拆分后的子接口。 */
    public static StateProfile states(Class<?> glStateManager) throws ReflectiveOperationException {
        return new StateProfile(glStateManager);
    }

    /** 已验证Angelica公共状态操作入口；核心成员缺失时在加载阶段失败。 */
    public static final class StateProfile {
        /**
         * Owner class for each state domain; each one is either the matching split interface or
         * glStateManager itself.
         */
        public final Class<?> glStateManager, queries, enable, matrices, blend, depthStencilAlpha, rasterizer;
        public final Class<?> textures;
        private final Class<?> vertexInput, buffers, currentAttribs, attribStack, programs, framebuffer;
        private final Class<?> texEnvGen, draws;

        private StateProfile(Class<?> glsm) throws ReflectiveOperationException {
            this.glStateManager = glsm;
            ClassLoader loader = glsm.getClassLoader();
            String package$ = "com.gtnewhorizons.angelica.glsm.";
            // Only GLSMQueries is probed as a resource. When it exists, every other split
            // interface must exist too, or Class.forName throws ClassNotFoundException and
            // construction fails.
            boolean interfaces = loader.getResource(package$.replace('.', '/') + "GLSMQueries.class") != null;
            // Passing false resolves each class without running its static initializer.
            this.queries = interfaces ? Class.forName(package$ + "GLSMQueries", false, loader) : glsm;
            this.enable = interfaces ? Class.forName(package$ + "GLSMEnable", false, loader) : glsm;
            this.matrices = interfaces ? Class.forName(package$ + "GLSMMatrices", false, loader) : glsm;
            this.blend = interfaces ? Class.forName(package$ + "GLSMBlend", false, loader) : glsm;
            this.depthStencilAlpha = interfaces ? Class.forName(package$ + "GLSMDepthStencilAlpha", false, loader) : glsm;
            this.rasterizer = interfaces ? Class.forName(package$ + "GLSMRasterizer", false, loader) : glsm;
            this.textures = interfaces ? Class.forName(package$ + "GLSMTextures", false, loader) : glsm;
            this.vertexInput = interfaces ? Class.forName(package$ + "GLSMVertexInput", false, loader) : glsm;
            this.buffers = interfaces ? Class.forName(package$ + "GLSMBuffers", false, loader) : glsm;
            this.currentAttribs = interfaces ? Class.forName(package$ + "GLSMCurrentAttribs", false, loader) : glsm;
            this.attribStack = interfaces ? Class.forName(package$ + "GLSMAttribStack", false, loader) : glsm;
            this.programs = interfaces ? Class.forName(package$ + "GLSMPrograms", false, loader) : glsm;
            this.framebuffer = interfaces ? Class.forName(package$ + "GLSMFramebuffer", false, loader) : glsm;
            this.texEnvGen = interfaces ? Class.forName(package$ + "GLSMTexEnvGen", false, loader) : glsm;
            this.draws = interfaces ? Class.forName(package$ + "GLSMDraws", false, loader) : glsm;
            // Resolving these seven operations now makes a missing or mismatched core entry fail
            // here instead of at first use. Other names are only checked when method is called for
            // them.
            method("glGetFloat", int.class, FloatBuffer.class);
            method("glGetInteger", int.class);
            method("glGetInteger", int.class, IntBuffer.class);
            method("glGetBoolean", int.class, ByteBuffer.class);
            method("glIsEnabled", int.class);
            method("glMatrixMode", int.class);
            method("glLoadMatrix", FloatBuffer.class);
        }

        /** 按状态域选择静态入口，并校验其返回类型。 */
        public Method method(String name, Class<?>... parameters) throws NoSuchMethodException {
            Class<?> owner;
            // Any name not listed here throws at once, so a new operation must be added to this
            // switch before it can be looked up.
            switch (name) {
                case "glGetFloat": case "glGetInteger": case "glGetBoolean": owner = queries; break;
                case "glIsEnabled": case "glEnable": case "glDisable": owner = enable; break;
                case "glMatrixMode": case "glLoadMatrix": case "glPopMatrix":
                case "getMatrixStack":
                case "getMatrixStackDepth": owner = matrices; break;
                case "glBindTexture": case "glActiveTexture": case "glClientActiveTexture": owner = textures; break;
                case "glBindVertexArray": case "glVertexAttribPointer": case "glVertexAttribIPointer":
                case "glEnableVertexAttribArray": case "glDisableVertexAttribArray":
                case "glDisableClientState": owner = vertexInput; break;
                case "glBindBuffer": owner = buffers; break;
                case "glColor4f": case "glNormal3f": owner = currentAttribs; break;
                case "glPushAttrib": case "glPopAttrib": case "glPushClientAttrib": case "glPopClientAttrib":
                case "getAttribDepth": owner = attribStack; break;
                case "glUseProgram": owner = programs; break;
                case "glBindFramebuffer": owner = framebuffer; break;
                case "glTexEnvi": owner = texEnvGen; break;
                case "glAlphaFunc": owner = depthStencilAlpha; break;
                case "preDraw": owner = draws; break;
                default: throw new NoSuchMethodException("未声明的Angelica状态操作: " + name);
            }
            // getMethod only finds public methods; a missing one surfaces as
            // NoSuchMethodException.
            Method method = owner.getMethod(name, parameters);
            // Expected return type: boolean for glIsEnabled; int for the one-argument
            // glGetInteger, getAttribDepth and getMatrixStackDepth; org.joml.Matrix4fStack for
            // getMatrixStack; void for everything else. For example, glGetInteger(int) must return
            // int, while glGetInteger(int, IntBuffer) must return void.
            String result = "glIsEnabled".equals(name) ? "boolean"
                    : ("glGetInteger".equals(name) && parameters.length == 1)
                    || "getAttribDepth".equals(name) || "getMatrixStackDepth".equals(name) ? "int"
                    : "getMatrixStack".equals(name) ? "org.joml.Matrix4fStack" : "void";
            // Only static entries with exactly the expected return type pass. Anything else is
            // reported as NoSuchMethodException, just like a missing method.
            if (!Modifier.isStatic(method.getModifiers()) || !result.equals(method.getReturnType().getName())) {
                throw new NoSuchMethodException("Angelica状态入口签名不匹配: " + method);
            }
            return method;
        }
    }

    /** 按emitRangeThroughPipeline的返回类型选择ABI版本；未安装Angelica字体渲染器时返回null。 */
    public static String select(ClassLoader loader) {
        String owner = "com/gtnewhorizons/angelica/client/font/BatchingFontRenderer";
        // Returns null without reading anything when the renderer's class file is absent.
        if (loader.getResource(owner + ".class") == null) return null;
        // JVM parameter descriptor: the renderer, an array of its FontDrawCmd, three ints and
        // three floats. The two accepted forms differ only in their return type.
        String args = "(L" + owner + ";[L" + owner + "$FontDrawCmd;IIIFFF)";
        try {
            // A boolean return is tried first and yields v2210; a void return yields v2228.
            if (SceneNativeInputSupport.member(loader, owner + ".class", true,
                    "emitRangeThroughPipeline", args + "Z", 8)) {
                return "v2210";
            }
            if (SceneNativeInputSupport.member(loader, owner + ".class", true,
                    "emitRangeThroughPipeline", args + "V", 8)) {
                return "v2228";
            }
        } catch (IOException failure) {
            throw new IllegalStateException("无法读取Angelica ABI", failure);
        }
        // Reached when the renderer exists but neither signature matches, so an unrecognised
        // Angelica is an error rather than a null result.
        throw new IllegalStateException("Angelica存在但pipeline helper ABI不受支持");
    }
}
