/*
 * Draws batches of quads from OrderedQuadBatch with OpenGL 3.2 shaders, saving host GL state
 * before each submission and putting it back afterwards. The constructor compiles three fragment
 * variants (single 2D texture, texture array, dual 2D texture) and allocates a VAO, a streaming
 * vertex buffer and a static index buffer sized for `capacity` quads. A caller opens a Scope with
 * one of the begin overloads (plain UI with an MVP, or a font-world pass driven by a
 * FontRenderContext), passes batches to consumeBatch, then closes the Scope. Only one Scope may be
 * open at a time, and the renderer's own close refuses while one is. Within a scope, vertices go
 * through a direct staging buffer into the VBO, each Draw range sets its material, texture and
 * scissor, and program and texture binds that would change nothing are skipped.
 */
package club.jalsavex.uilib.host.client.gl;

import club.jalsavex.uilib.host.client.font.context.FontRenderContext;
import club.jalsavex.uilib.ui.render.batch.OrderedQuadBatch;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

/** GL3.2 indexed renderer for one four-vertex quad per batch entry with sparse binding snapshots. */
public final class GlQuadRenderer implements AutoCloseable {

    /**
     * Material codes read by the fragment shader: 0 outputs the tint premultiplied by its alpha, 1
     * uses one texture channel as coverage times tint alpha, and 2 scales the premultiplied texel
     * by tint alpha.
     */
    public static final int SOLID = 0;
    public static final int MONOCHROME_COVERAGE = 1;
    public static final int COLOR_PREMULT = 2;

    /**
     * OpenGL enum values passed straight to GlApi; they follow the standard OpenGL numbering.
     */
    private static final int GL_TRIANGLES = 4;
    private static final int GL_ONE = 1;
    private static final int GL_ONE_MINUS_SRC_ALPHA = 771;
    private static final int GL_CULL_FACE = 2884;
    private static final int GL_DEPTH_TEST = 2929;
    private static final int GL_ALPHA_TEST = 3008;
    private static final int GL_BLEND = 3042;
    private static final int GL_SCISSOR_BOX = 3088;
    private static final int GL_SCISSOR_TEST = 3089;
    private static final int GL_TEXTURE_2D = 3553;
    private static final int GL_UNSIGNED_INT = 5125;
    private static final int GL_FLOAT = 5126;
    private static final int GL_FUNC_ADD = 32774;
    private static final int GL_BLEND_EQUATION_RGB = 32777;
    private static final int GL_TEXTURE_BINDING_2D = 32873;
    private static final int GL_BLEND_DST_RGB = 32968;
    private static final int GL_BLEND_SRC_RGB = 32969;
    private static final int GL_BLEND_DST_ALPHA = 32970;
    private static final int GL_BLEND_SRC_ALPHA = 32971;
    private static final int GL_TEXTURE0 = 33984;
    private static final int GL_TEXTURE2 = 33986;
    private static final int GL_ACTIVE_TEXTURE = 34016;
    private static final int GL_VERTEX_ARRAY_BINDING = 34229;
    private static final int GL_BLEND_EQUATION_ALPHA = 34877;
    private static final int GL_ARRAY_BUFFER = 34962;
    private static final int GL_ELEMENT_ARRAY_BUFFER = 34963;
    private static final int GL_ARRAY_BUFFER_BINDING = 34964;
    private static final int GL_STREAM_DRAW = 35040;
    private static final int GL_STATIC_DRAW = 35044;
    private static final int GL_SAMPLER_BINDING = 35097;
    private static final int GL_FRAGMENT_SHADER = 35632;
    private static final int GL_VERTEX_SHADER = 35633;
    private static final int GL_COMPILE_STATUS = 35713;
    private static final int GL_LINK_STATUS = 35714;
    private static final int GL_CURRENT_PROGRAM = 35725;
    private static final int GL_TEXTURE_2D_ARRAY = 35866;
    private static final int GL_TEXTURE_BINDING_2D_ARRAY = 35869;
    private static final int GL_CONTEXT_PROFILE_MASK = 37158;
    private static final int GL_CONTEXT_COMPATIBILITY_PROFILE_BIT = 2;

    private final GlApi gl;
    private final GlProgramProvider programProvider;
    /**
     * Each vertex is 9 floats (36 bytes): position xy, uv st, layer and RGBA color. This matches
     * the write order in vertex() and the attribute offsets 0, 8, 16 and 20 set in the
     * constructor.
     */
    private static final int STRIDE = 9 * Float.BYTES;
    /**
     * Maximum quads per batch. The staging buffer and VBO hold capacity*4 vertices, and the index
     * buffers cover capacity quads.
     */
    private final int capacity;
    private final ResourceProvider resources;
    /**
     * Direct, native-order buffer reused for every upload; cleared and flipped around each batch
     * and set to null by release.
     */
    private ByteBuffer staging;
    private int vao;
    private int vbo;
    private int ebo;
    /**
     * Index buffer with reversed triangle winding, created only on the first font-world begin and
     * reused afterwards; 0 until then.
     */
    private int fontEbo;
    /**
     * Created on the first Iris scope and kept for later ones; release closes it.
     */
    private GlVertexProducer programProducer;
    /**
     * The single open Scope. Each begin path sets it, and Scope.close clears it in a finally
     * block.
     */
    private Scope active;
    private boolean closed;

    /**
     * Cumulative totals that are never reset; Counters copies them.
     */
    private long draws;
    private long uploads;
    private long bytes;
    private long bindings;
    private long indexUploads;

    /**
     * The returned object is a snapshot, so work done after this call does not change it.
     */
    public Counters counters() {
        return new Counters(this);
    }

    /**
     * UI entry point. Without world state, the scope reads blend, cull, scissor and depth from
     * live GL queries and restores all of them on close.
     */
    public Scope begin(float[] mvp, int framebufferHeight, boolean depthEnabled) {
        return begin(mvp, framebufferHeight, depthEnabled, null);
    }

    private Scope begin(float[] mvp, int framebufferHeight, boolean depthEnabled, GlFontWorldState world) {
        // Nesting is refused because each Scope captures state at construction and restores it on
        // close, and interleaved scopes would restore each other's changes.
        if (closed || active != null) throw new IllegalStateException("backend 已关闭或范围重入");
        // The framebuffer height flips y for scissor rectangles in applyClip; zero is accepted.
        if (mvp == null || mvp.length != 16 || framebufferHeight < 0) throw new IllegalArgumentException("无效宿主范围");
        for (float value : mvp) {
            if (!Float.isFinite(value)) throw new IllegalArgumentException("无效 MVP");
        }
        // Cloned so that later changes to the caller's array do not affect uniforms uploaded
        // during this scope.
        Scope scope = new Scope(mvp.clone(), framebufferHeight, world);
        active = scope;
        try {
            // The Scope constructor has already captured the prior state. That is why active is
            // set first: the catch below can close the scope, which restores that state and clears
            // active.
            scope.selectTextureUnit();
            gl.glBindVertexArray(vao);
            gl.glBindBuffer(GL_ARRAY_BUFFER, vbo);
            // The element buffer binding is part of VAO state, so it is rebound here after the
            // VAO. A previous font scope may have left the font index buffer attached to it.
            gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ebo);
            gl.glEnable(GL_BLEND);
            gl.glBlendEquationSeparate(GL_FUNC_ADD, GL_FUNC_ADD);
            // Premultiplied-alpha blending, matching shader output whose rgb is already multiplied
            // by alpha.
            gl.glBlendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
            enable(GL_CULL_FACE, false);
            enable(GL_DEPTH_TEST, depthEnabled);
            // GL_ALPHA_TEST exists only in compatibility contexts. If it were left on there, the
            // fixed-function test could still discard fragments.
            if (scope.compatibility) enable(GL_ALPHA_TEST, false);
            return scope;
        } catch (RuntimeException | Error e) {
            scope.close();
            throw e;
        }
    }

    /**
     * Uniform locations are looked up once per program. A name a variant does not declare, such as
     * image2 outside the dual program or material inside it, gets -1, and GL ignores uniform calls
     * made with -1.
     */
    private static final class ProgramUniforms {
        final int mvp;
        final int material;
        final int image;
        final int image2;
        final int coverageRed;
        final int hostLighting;
        final int hostAlpha;
        final int outputStraight;
        final int alphaEnabled;
        final int alphaFunction;
        final int alphaReference;
        final int lightmapEnabled;
        final int lightmapImage;
        final int lightmapUv;

        ProgramUniforms(GlApi gl, int program) {
            mvp = gl.glGetUniformLocation(program, "mvp");
            material = gl.glGetUniformLocation(program, "material");
            image = gl.glGetUniformLocation(program, "image");
            image2 = gl.glGetUniformLocation(program, "image2");
            coverageRed = gl.glGetUniformLocation(program, "coverageRed");
            hostLighting = gl.glGetUniformLocation(program, "hostLighting");
            hostAlpha = gl.glGetUniformLocation(program, "hostAlpha");
            outputStraight = gl.glGetUniformLocation(program, "outputStraight");
            alphaEnabled = gl.glGetUniformLocation(program, "alphaEnabled");
            alphaFunction = gl.glGetUniformLocation(program, "alphaFunction");
            alphaReference = gl.glGetUniformLocation(program, "alphaReference");
            lightmapEnabled = gl.glGetUniformLocation(program, "lightmapEnabled");
            lightmapImage = gl.glGetUniformLocation(program, "lightmapImage");
            lightmapUv = gl.glGetUniformLocation(program, "lightmapUv");
        }

        /**
         * Copies the host font state into uniforms: lighting, the alpha component of the state
         * color, and the alpha-test code and reference. outputStraight is set when the context
         * carries a raster state. The lightmap is sampled from texture unit 1 at one fixed UV for
         * the whole draw.
         */
        void world(GlApi gl, FontRenderContext context) {
            gl.glUniform3fv(hostLighting, context.state.lighting());
            gl.glUniform1f(hostAlpha, context.state.color()[3]);
            gl.glUniform1i(outputStraight, context.rasterState != null ? 1 : 0);
            gl.glUniform1i(alphaEnabled, context.state.alphaTest ? 1 : 0);
            gl.glUniform1i(alphaFunction, context.state.alphaFunction);
            gl.glUniform1f(alphaReference, context.state.alphaReference);
            gl.glUniform1i(lightmapEnabled, context.state.lightmapActive ? 1 : 0);
            gl.glUniform1i(lightmapImage, 1);
            gl.glUniform2f(lightmapUv, context.state.lightmapU, context.state.lightmapV);
        }

        /**
         * Neutral values for UI drawing: white lighting, full alpha, premultiplied output, and no
         * alpha test or lightmap. The alpha function and reference are left unset because
         * alphaEnabled 0 means they are never read.
         */
        void ui(GlApi gl) {
            gl.glUniform3f(hostLighting, 1f, 1f, 1f);
            gl.glUniform1f(hostAlpha, 1f);
            gl.glUniform1i(outputStraight, 0);
            gl.glUniform1i(alphaEnabled, 0);
            gl.glUniform1i(lightmapEnabled, 0);
            gl.glUniform1i(lightmapImage, 1);
        }
    }

    /**
     * Indexed by program variant: 0 uses sampler2D, 1 uses sampler2DArray, and DUAL_2D uses two
     * sampler2D units.
     */
    private final int[] programs = new int[3];
    private final ProgramUniforms[] uniforms = new ProgramUniforms[3];
    private static final int DUAL_2D = 2;
    /**
     * Variant 1 (the same value as MONOCHROME_COVERAGE) samples an array at layer texLayer.
     * Variant 2 decodes the material, coverage channel and texture slot per vertex from texLayer.
     * After the material step, the result is scaled by hostAlpha, hostLighting and optionally the
     * lightmap, then discarded if it fails the alpha test; each known alphaFunction code maps to
     * one comparison and any other code passes. With outputStraight, materials 0 and 1 take their
     * rgb from the tint, and material 2 divides by alpha, or gives black at zero alpha.
     */
    private static String fragment(int variant) {
        boolean array = variant == MONOCHROME_COVERAGE;
        boolean dual = variant == DUAL_2D;
        return "#version 150\nuniform " + (array ? "sampler2DArray" : "sampler2D")
                + " image; " + (dual ? "uniform sampler2D image2; " : "uniform int material,coverageRed; ")
                + "uniform vec3 hostLighting; uniform float hostAlpha; uniform int alphaEnabled,alphaFunction,lightmapEnabled,outputStraight; uniform float alphaReference; uniform sampler2D lightmapImage; uniform vec2 lightmapUv; in vec2 texUv; flat in float texLayer; in vec4 tint; out vec4 result; bool alphaPass(float a){if(alphaFunction==512)return false;if(alphaFunction==513)return a<alphaReference;if(alphaFunction==514)return a==alphaReference;if(alphaFunction==515)return a<=alphaReference;if(alphaFunction==516)return a>alphaReference;if(alphaFunction==517)return a!=alphaReference;if(alphaFunction==518)return a>=alphaReference;return true;} void main(){"
                + (dual ? "int selector=int(texLayer);int material=1+(selector/2)%2;int coverageRed=selector%2;" : "")
                + "if(material==0){result=vec4(tint.rgb*tint.a,tint.a);}else{vec4 s=" + (dual ? "(selector<4?texture(image,texUv):texture(image2,texUv))" : "texture(image," + (array ? "vec3(texUv,texLayer)" : "texUv") + ")")
                + ";if(material==1){float a=(coverageRed!=0?s.r:s.a)*tint.a;result=vec4(tint.rgb*a,a);}else{result=s*tint.a;}}"
                + "result*=hostAlpha;result.rgb*=hostLighting;if(lightmapEnabled!=0)result.rgb*=texture(lightmapImage,lightmapUv).rgb;"
                + "if(alphaEnabled!=0&&!alphaPass(result.a))discard;"
                + "if(outputStraight!=0){if(material==0||material==1){result.rgb=tint.rgb*hostLighting;if(lightmapEnabled!=0)result.rgb*=texture(lightmapImage,lightmapUv).rgb;}"
                + "else result.rgb=result.a>0.0?result.rgb/result.a:vec3(0.0);}}";
    }
    /**
     * Positions are 2D with z fixed at 0. Layer is declared flat, so the fragment shader sees the
     * provoking vertex's exact value instead of an interpolated one, which the int() selector
     * decode and the array layer rely on.
     */
    private static final String VERTEX = "#version 150\nin vec2 position; in vec2 uv; in float layer; in vec4 color; uniform mat4 mvp; out vec2 texUv; flat out float texLayer; out vec4 tint; void main(){gl_Position=mvp*vec4(position,0,1);texUv=uv;texLayer=layer;tint=color;}";

    /**
     * Construction saves the current VAO and array-buffer bindings and restores them in the
     * finally block, so host bindings are unchanged afterwards. The element binding is covered
     * too, because it belongs to the VAO. On failure, every object created so far is deleted and
     * the renderer is marked closed, so any later begin throws.
     */
    public GlQuadRenderer(GlApi gl, int capacity, ResourceProvider resources, GlProgramProvider provider) {
        this.gl = Objects.requireNonNull(gl, "gl");
        this.programProvider = Objects.requireNonNull(provider, "programs");
        if (!gl.capabilities().openGL32) throw new IllegalStateException("renderer要求实际OpenGL3.2/GLSL150");
        if (capacity <= 0 || capacity > 14913080) throw new IllegalArgumentException("无效 staging 容量");
        this.capacity = capacity;
        this.resources = Objects.requireNonNull(resources, "resources");
        int previousVao = gl.glGetInteger(GL_VERTEX_ARRAY_BINDING);
        int previousVbo = gl.glGetInteger(GL_ARRAY_BUFFER_BINDING);
        try {
            // The size is computed in int arithmetic. For example, capacity 1000 gives 1000*4*36 =
            // 144000 bytes, the same byte count given to glBufferData below.
            staging = ByteBuffer.allocateDirect(capacity * 4 * STRIDE).order(ByteOrder.nativeOrder());
            for (int i = 0; i < programs.length; i++) {
                programs[i] = program(fragment(i)); uniforms[i] = new ProgramUniforms(gl, programs[i]);
            }
            vao = gl.glGenVertexArrays(); vbo = gl.glGenBuffers(); ebo = gl.glGenBuffers();
            gl.glBindVertexArray(vao);
            gl.glBindBuffer(GL_ARRAY_BUFFER, vbo);
            gl.glBufferData(GL_ARRAY_BUFFER, (long) capacity * 4 * STRIDE, GL_STREAM_DRAW);
            gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ebo);
            // Draw offsets elsewhere assume six indices per quad in this buffer; that is why draw
            // ranges multiply by 6.
            gl.glBufferData(GL_ELEMENT_ARRAY_BUFFER, OrderedQuadBatch.quadIndices(capacity), GL_STATIC_DRAW);
            indexUploads++;
            // Attributes 0 to 3 match the locations bound by name in program(), so one VAO layout
            // serves all three programs.
            int[] size = {2, 2, 1, 4};
            int[] offset = {0, 8, 16, 20};
            for (int i = 0; i < size.length; i++) {
                gl.glEnableVertexAttribArray(i);
                gl.glVertexAttribPointer(i, size[i], GL_FLOAT, false, STRIDE, offset[i]);
            }
        } catch (RuntimeException | Error e) {
            release();
            closed = true;
            throw e;
        } finally {
            gl.glBindVertexArray(previousVao);
            gl.glBindBuffer(GL_ARRAY_BUFFER, previousVbo);
        }
    }

    /**
     * Compiles one shader stage. A failed compile throws with the info log, and the shader is
     * deleted on any exception.
     */
    private int shader(int type, String source) {
        int id = gl.glCreateShader(type);
        try {
            gl.glShaderSource(id, source); gl.glCompileShader(id);
            if (gl.glGetShaderi(id, GL_COMPILE_STATUS) == 0) throw new IllegalStateException(gl.glGetShaderInfoLog(id));
            return id;
        } catch (RuntimeException | Error e) { gl.glDeleteShader(id); throw e; }
    }

    /**
     * Attribute and fragment-output locations are bound before linking because those bindings take
     * effect at link time. The finally block deletes the shader objects on success as well; GL
     * keeps attached shaders alive until the program itself is deleted. On failure the program is
     * deleted too.
     */
    private int program(String fragment) {
        int vertex = 0; int fragmentShader = 0; int program = 0;
        try {
            vertex = shader(GL_VERTEX_SHADER, VERTEX); fragmentShader = shader(GL_FRAGMENT_SHADER, fragment);
            program = gl.glCreateProgram(); gl.glAttachShader(program, vertex); gl.glAttachShader(program, fragmentShader);
            String[] names = {"position", "uv", "layer", "color"};
            for (int i = 0; i < names.length; i++) gl.glBindAttribLocation(program, i, names[i]);
            gl.glBindFragDataLocation(program, 0, "result");
            gl.glLinkProgram(program);
            if (gl.glGetProgrami(program, GL_LINK_STATUS) == 0) throw new IllegalStateException(gl.glGetProgramInfoLog(program));
            return program;
        } catch (RuntimeException | Error e) {
            if (program != 0) gl.glDeleteProgram(program);
            throw e;
        } finally {
            if (vertex != 0) gl.glDeleteShader(vertex); if (fragmentShader != 0) gl.glDeleteShader(fragmentShader);
        }
    }

    /**
     * The field initializers below run before the constructor body, so the program, VAO, VBO,
     * profile and alpha-test queries see host state before begin changes anything.
     */
    public final class Scope implements AutoCloseable {
        private final float[] mvp;
        private final int height;
        private final int program = gl.glGetInteger(GL_CURRENT_PROGRAM);
        private final int oldVao = gl.glGetInteger(GL_VERTEX_ARRAY_BINDING);
        private final int oldVbo = gl.glGetInteger(GL_ARRAY_BUFFER_BINDING);
        private final int unit;
        private final int eqRgb; private final int eqAlpha; private final int srcRgb; private final int dstRgb;
        private final int srcAlpha; private final int dstAlpha; private final boolean blend; private final boolean cull;
        private final boolean restoreBlendCull; private final boolean scissor; private final boolean depth;
        private final int[] box;
        private final int texture2d; private final int textureArray; private final int sampler;
        /**
         * Only the compatibility profile has an alpha test, so GL_ALPHA_TEST is queried and
         * restored only in that case.
         */
        private final boolean compatibility = (gl.glGetInteger(GL_CONTEXT_PROFILE_MASK) & GL_CONTEXT_COMPATIBILITY_PROFILE_BIT) != 0;
        private final boolean alphaTest = compatibility && gl.glIsEnabled(GL_ALPHA_TEST);
        private boolean done;
        /**
         * -1 matches no variant, so the first draw in a scope always selects a program and uploads
         * its uniforms.
         */
        private int currentProgram = -1;
        private final boolean samplerObjects = gl.capabilities().samplerObjects;
        /**
         * Cached texture ids on unit 0, seeded from the captured bindings. Draws compare against
         * them to skip redundant glBindTexture calls.
         */
        private int bound2d;
        private int boundArray;
        /**
         * When set by the Iris begin path, consumeBatch hands each batch to programProducer
         * instead of drawing it here.
         */
        private GlProgramScope iris;
        private GlFontWorldState world;
        /**
         * Unit 2 state is captured lazily the first time the dual-texture path binds there, and it
         * is restored only if that happened.
         */
        private boolean secondCaptured;
        private int secondTexture;
        private int secondSampler;
        private int boundSecond;

        /**
         * A UI scope reads unit, scissor, depth and blend/cull from live GL. A world scope takes
         * them from the world snapshot and shares its scissor box array. In a world scope,
         * restoreBlendCull is false, so close leaves blend and cull untouched. The world parameter
         * is read here but not stored; callers assign scope.world themselves.
         */
        private Scope(float[] mvp, int height, GlFontWorldState world) {
            this.mvp = mvp; this.height = height;
            unit = world == null ? gl.glGetInteger(GL_ACTIVE_TEXTURE) : world.unit;
            scissor = world == null ? gl.glIsEnabled(GL_SCISSOR_TEST) : world.scissor;
            depth = world == null ? gl.glIsEnabled(GL_DEPTH_TEST) : world.depth;
            box = world == null ? new int[4] : world.box;
            FontRenderContext.RasterState worldEntryRaster = world == null ? null : world.entryRaster;
            restoreBlendCull = world == null;
            eqRgb = restoreBlendCull ? gl.glGetInteger(GL_BLEND_EQUATION_RGB) : worldEntryRaster.blendEquationRgb;
            eqAlpha = restoreBlendCull ? gl.glGetInteger(GL_BLEND_EQUATION_ALPHA) : worldEntryRaster.blendEquationAlpha;
            srcRgb = restoreBlendCull ? gl.glGetInteger(GL_BLEND_SRC_RGB) : worldEntryRaster.blendSrcRgb;
            dstRgb = restoreBlendCull ? gl.glGetInteger(GL_BLEND_DST_RGB) : worldEntryRaster.blendDstRgb;
            srcAlpha = restoreBlendCull ? gl.glGetInteger(GL_BLEND_SRC_ALPHA) : worldEntryRaster.blendSrcAlpha;
            dstAlpha = restoreBlendCull ? gl.glGetInteger(GL_BLEND_DST_ALPHA) : worldEntryRaster.blendDstAlpha;
            blend = restoreBlendCull ? gl.glIsEnabled(GL_BLEND) : worldEntryRaster.blendEnabled;
            cull = restoreBlendCull ? gl.glIsEnabled(GL_CULL_FACE) : worldEntryRaster.cullEnabled;
            if (world == null) gl.glGetIntegerv(GL_SCISSOR_BOX, box);
            try {
                // Texture and sampler bindings are per texture unit, so reading them requires
                // switching to unit 0. The finally block switches back to the host's unit even if
                // a query throws.
                if (unit != GL_TEXTURE0) gl.glActiveTexture(GL_TEXTURE0);
                texture2d = gl.glGetInteger(GL_TEXTURE_BINDING_2D);
                textureArray = gl.glGetInteger(GL_TEXTURE_BINDING_2D_ARRAY);
                bound2d = texture2d;
                boundArray = textureArray;
                sampler = samplerObjects ? gl.glGetInteger(GL_SAMPLER_BINDING) : 0;
            } finally {
                if (unit != GL_TEXTURE0) gl.glActiveTexture(unit);
            }
        }

        /**
         * All drawing samples unit 0. Unbinding the sampler object there makes the texture's own
         * filtering parameters apply.
         */
        private void selectTextureUnit() {
            gl.glActiveTexture(GL_TEXTURE0);
            if (samplerObjects) gl.glBindSampler(0, 0);
        }

        /**
         * An empty batch returns before any upload. Otherwise the batch goes to the Iris producer,
         * the dual-texture path or the standard path. The standard path uploads every quad once
         * and then issues one indexed draw per Draw range. It picks variant 1 for array textures
         * and 0 for everything else, solid included. Program-wide uniforms are sent only when the
         * variant changes, while material and coverage channel are set for every draw.
         */
        public void consumeBatch(OrderedQuadBatch batch) {
            if (done || active != this) throw new IllegalStateException("范围已结束");
            Objects.requireNonNull(batch, "batch");
            if (batch.quads().size() > capacity) throw new IllegalArgumentException("提交段超过 backend 容量");
            if (batch.quads().isEmpty()) return;
            if (iris != null) {
                // Iris path: the vertex producer uploads and draws the whole batch.
                bytes += programProducer.consume(batch, iris, world.context, resources); uploads++;
                draws += batch.draws().size(); return;
            }
            if (consumeDual2d(batch)) return;

            staging.clear();
            // For variant 1 the per-quad layer becomes the array layer the shader samples.
            for (OrderedQuadBatch.Quad quad : batch.quads()) quad(quad, quad.layer);
            staging.flip();
            // Writing at offset 0 replaces the previous batch's vertices. The byte count is quads
            // times 144, for example 10 quads add 1440.
            gl.glBufferSubData(GL_ARRAY_BUFFER, 0L, staging); uploads++; bytes += staging.remaining();
            for (OrderedQuadBatch.Draw draw : batch.draws()) {
                int material = draw.state.material;
                if (material < SOLID || material > COLOR_PREMULT) throw new IllegalArgumentException("未知材质: " + material);
                // A missing texture makes the provider return null, which throws here before any
                // draw of this range.
                Texture t = material == SOLID ? null : Objects.requireNonNull(resources.resolve(draw.state.resource, draw.state.generation), "texture");
                int variant = t == null || t.target != GL_TEXTURE_2D_ARRAY ? 0 : 1;
                ProgramUniforms u = uniforms[variant];
                if (currentProgram != variant) {
                    gl.glUseProgram(programs[variant]);
                    gl.glUniformMatrix4fv(u.mvp, false, mvp); gl.glUniform1i(u.image, 0);
                    if (world == null) u.ui(gl); else u.world(gl, world.context);
                    currentProgram = variant;
                }
                gl.glUniform1i(u.material, material);
                gl.glUniform1i(u.coverageRed, t != null && t.coverageChannel == CoverageChannel.RED ? 1 : 0);
                // bindings counts only real binds, since a matching cached id skips the call.
                if (t != null && (variant == 0 ? bound2d : boundArray) != t.id) {
                    gl.glBindTexture(t.target, t.id);
                    if (variant == 0) bound2d = t.id; else boundArray = t.id;
                    bindings++;
                }
                applyClip(draw.state.clip);
                // The offset is in bytes: firstQuad 3 with quadCount 2 draws 12 indices starting
                // at byte 3*6*4 = 72.
                gl.glDrawElements(GL_TRIANGLES, draw.quadCount * 6, GL_UNSIGNED_INT, (long) draw.firstQuad * 6L * Integer.BYTES);
                draws++;
            }
        }

        /**
         * Merges a batch into a single draw when its draws use exactly two distinct 2D textures.
         * The batch must be a world scope with a raster state and have at least two draws. Each
         * draw must be textured, have a positive resource id and the first draw's geometry, and
         * the ranges must be contiguous from quad 0 and cover every quad. Any mismatch returns
         * false before staging is written or GL is touched, so the standard path then handles the
         * batch.
         */
        private boolean consumeDual2d(OrderedQuadBatch batch) {
            if (world == null || world.context.rasterState == null || batch.draws().size() < 2) return false;
            OrderedQuadBatch.State firstState = batch.draws().get(0).state;
            long firstResource = firstState.resource; long firstGeneration = firstState.generation;
            long secondResource = 0L; long secondGeneration = 0L; int expected = 0;
            for (OrderedQuadBatch.Draw draw : batch.draws()) {
                OrderedQuadBatch.State state = draw.state;
                if (!((state.material == MONOCHROME_COVERAGE || state.material == COLOR_PREMULT)
                        && state.resource > 0 && sameGeometry(firstState, state)
                        && draw.firstQuad == expected && draw.quadCount > 0
                        && draw.quadCount <= batch.quads().size() - expected)) return false;
                expected += draw.quadCount;
                if (state.resource == firstResource && state.generation == firstGeneration) continue;
                if (secondResource == 0L) { secondResource = state.resource; secondGeneration = state.generation; }
                else if (state.resource != secondResource || state.generation != secondGeneration) return false;
            }
            // A batch using only one texture has no second resource and is drawn by the standard
            // path.
            if (secondResource == 0L || expected != batch.quads().size()) return false;
            Texture firstTexture = Objects.requireNonNull(resources.resolve(firstResource, firstGeneration), "texture");
            Texture secondTexture = Objects.requireNonNull(resources.resolve(secondResource, secondGeneration), "texture");
            if (firstTexture.target != GL_TEXTURE_2D || secondTexture.target != GL_TEXTURE_2D
                    || firstTexture.id == secondTexture.id) return false;
            staging.clear();
            for (OrderedQuadBatch.Draw draw : batch.draws()) {
                boolean firstSlot = draw.state.resource == firstResource && draw.state.generation == firstGeneration;
                Texture texture = firstSlot ? firstTexture : secondTexture;
                // Selector packs texture slot (bit 2), material (bit 1) and coverage channel (bit 0).
                int selector = (firstSlot ? 0 : 4)
                        + (draw.state.material - 1) * 2 + (texture.coverageChannel == CoverageChannel.RED ? 1 : 0);
                // Example: a second-slot COLOR_PREMULT draw with alpha coverage gets 4 + 2 + 0 =
                // 6. The shader decodes material 1+(6/2)%2 = 2, coverageRed 6%2 = 0, and samples
                // image2 because 6 is not below 4.
                for (int index = draw.firstQuad; index < draw.firstQuad + draw.quadCount; index++)
                    quad(batch.quads().get(index), selector);
            }
            staging.flip();
            gl.glBufferSubData(GL_ARRAY_BUFFER, 0L, staging); uploads++; bytes += staging.remaining();
            bindSecondTexture(secondTexture.id);
            ProgramUniforms u = uniforms[DUAL_2D];
            if (currentProgram != DUAL_2D) {
                gl.glUseProgram(programs[DUAL_2D]); gl.glUniformMatrix4fv(u.mvp, false, mvp);
                // image2 reads unit 2, where bindSecondTexture has just bound the second texture.
                gl.glUniform1i(u.image, 0); gl.glUniform1i(u.image2, 2); u.world(gl, world.context);
                currentProgram = DUAL_2D;
            }
            if (bound2d != firstTexture.id) {
                // The cache is set to -1 before binding, so if the bind throws, the next call does
                // not trust a stale id and binds again.
                bound2d = -1; gl.glBindTexture(GL_TEXTURE_2D, firstTexture.id); bound2d = firstTexture.id; bindings++;
            }
            // Every draw shares the first draw's clip, as checked by sameGeometry.
            applyClip(firstState.clip);
            // Offset 0 is correct because the ranges were verified to start at quad 0 and run
            // contiguously.
            gl.glDrawElements(GL_TRIANGLES, expected * 6, GL_UNSIGNED_INT, 0L);
            draws++;
            return true;
        }

        /**
         * Transform and shapeClip are compared with equals. Clips match if they are the same
         * reference or both non-null with equal x, y, width and height; one null and one non-null
         * count as different.
         */
        private boolean sameGeometry(OrderedQuadBatch.State a, OrderedQuadBatch.State b) {
            LayoutBox ca = a.clip;
            LayoutBox cb = b.clip;
            return a.transform.equals(b.transform) && a.shapeClip.equals(b.shapeClip)
                    && (ca == cb || ca != null && cb != null && ca.x == cb.x && ca.y == cb.y
                    && ca.width == cb.width && ca.height == cb.height);
        }

        /**
         * On first use, captures unit 2's texture and sampler bindings before changing them. It
         * then unbinds the sampler there and binds the texture unless the cache already holds it.
         * Unit 0 is made active again in the finally block because all other drawing assumes unit
         * 0.
         */
        private void bindSecondTexture(int texture) {
            try {
                gl.glActiveTexture(GL_TEXTURE2);
                if (!secondCaptured) {
                    int binding = gl.glGetInteger(GL_TEXTURE_BINDING_2D);
                    int samplerBinding = samplerObjects ? gl.glGetInteger(GL_SAMPLER_BINDING) : 0;
                    boundSecond = secondTexture = binding;
                    secondSampler = samplerBinding;
                    secondCaptured = true;
                }
                if (samplerObjects) gl.glBindSampler(2, 0);
                if (boundSecond != texture) {
                    boundSecond = -1; gl.glBindTexture(GL_TEXTURE_2D, texture); boundSecond = texture; bindings++;
                }
            } finally { gl.glActiveTexture(GL_TEXTURE0); }
        }

        /**
         * Each restore step runs even if an earlier one threw. The first failure is rethrown with
         * the later ones suppressed, and the host's active unit is selected last.
         */
        private void restoreSecondTexture() {
            Throwable cleanup = null;
            try { gl.glActiveTexture(GL_TEXTURE2); gl.glBindTexture(GL_TEXTURE_2D, secondTexture); }
            catch (RuntimeException | Error e) { cleanup = e; }
            try { if (samplerObjects) gl.glBindSampler(2, secondSampler); }
            catch (RuntimeException | Error e) { cleanup = cleanupFailure(cleanup, e); }
            try { gl.glActiveTexture(unit); }
            catch (RuntimeException | Error e) { cleanup = cleanupFailure(cleanup, e); }
            if (cleanup instanceof Error e) throw e;
            if (cleanup != null) throw (RuntimeException) cleanup;
        }

        /**
         * In world scopes, the batch clip is replaced by the context viewport. When the host
         * scissor is enabled, its bottom-left box is converted to top-down coordinates and
         * intersected with that clip. Example with height 600: scissor (10,100,200,50) becomes
         * (10,450,200,50). Intersected with (0,460,300,100) it gives (10,460,200,40), which
         * glScissor receives back as y = 600-460-40 = 100. Long math and toIntExact throw on int
         * overflow, and a disjoint intersection becomes a zero-sized box that clips everything.
         */
        private void applyClip(LayoutBox clip) {
            if (world != null) clip = GlFontVisibility.viewport(world.context);
            if (world != null && world.context.scissorEnabled) {
                int[] s = world.context.scissor();
                LayoutBox hostClip = new LayoutBox(s[0],
                        Math.toIntExact((long) height - s[1] - s[3]), s[2], s[3]);
                if (clip == null) clip = hostClip;
                else {
                    long left = Math.max((long) clip.x, hostClip.x);
                    long top = Math.max((long) clip.y, hostClip.y);
                    long right = Math.min((long) clip.x + clip.width, (long) hostClip.x + hostClip.width);
                    long bottom = Math.min((long) clip.y + clip.height, (long) hostClip.y + hostClip.height);
                    clip = new LayoutBox(Math.toIntExact(left), Math.toIntExact(top),
                            Math.toIntExact(Math.max(0, right - left)), Math.toIntExact(Math.max(0, bottom - top)));
                }
            }
            // A null clip means no clipping, so the scissor test is switched off.
            enable(GL_SCISSOR_TEST, clip != null);
            if (clip != null) gl.glScissor(clip.x, Math.toIntExact((long) height - clip.y - clip.height), clip.width, clip.height);
        }

        /**
         * A second call does nothing. Each restore group runs even if an earlier one failed; the
         * first failure is kept and later ones are attached as suppressed. The world and Iris
         * scopes are closed last. active is cleared in a finally block, so the renderer can begin
         * again even after a failed close.
         */
        @Override public void close() {
            if (done) return; done = true;
            Throwable failure = null;
            try {
                gl.glUseProgram(program);
                gl.glBindVertexArray(oldVao); gl.glBindBuffer(GL_ARRAY_BUFFER, oldVbo);
                // Unit 0 bindings are restored on unit 0, where they were captured, before the
                // host's active unit is reselected.
                gl.glActiveTexture(GL_TEXTURE0); gl.glBindTexture(GL_TEXTURE_2D, texture2d); gl.glBindTexture(GL_TEXTURE_2D_ARRAY, textureArray);
                gl.glActiveTexture(unit);
                if (restoreBlendCull) {
                    gl.glBlendEquationSeparate(eqRgb, eqAlpha); gl.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
                    enable(GL_BLEND, blend); enable(GL_CULL_FACE, cull);
                }
                gl.glScissor(box[0], box[1], box[2], box[3]); enable(GL_SCISSOR_TEST, scissor);
                // Depth is left alone only in a differential world scope whose captured depth
                // already equals the context's depth flag; every other case writes the captured
                // value back.
                if (world == null || !world.differential() || depth != world.context.depthTest) enable(GL_DEPTH_TEST, depth);
                if (compatibility) enable(GL_ALPHA_TEST, alphaTest);
                if (samplerObjects) gl.glBindSampler(0, sampler);
            } catch (RuntimeException | Error e) { failure = e; }
            // Unit 2 is restored only if the dual-texture path captured it.
            try { if (secondCaptured) restoreSecondTexture(); }
            catch (RuntimeException | Error e) { failure = cleanupFailure(failure, e); }
            try { if (world != null) world.close(); } catch (RuntimeException | Error e) { if (failure == null) failure = e; else failure.addSuppressed(e); }
            try { if (iris != null) iris.close(); } catch (RuntimeException | Error e) { if (failure == null) failure = e; else failure.addSuppressed(e); } finally { active = null; }
            if (failure instanceof RuntimeException e) throw e;
            if (failure instanceof Error e) throw e;
        }
    }

    /**
     * Writes the quad's four corners in order 0 to 3, which the index buffers expand into two
     * triangles.
     */
    private void quad(OrderedQuadBatch.Quad q, float layer) {
        vertex(q, q.x0, q.y0, q.s0, q.t0, layer);
        vertex(q, q.x1, q.y1, q.s1, q.t1, layer);
        vertex(q, q.x2, q.y2, q.s2, q.t2, layer);
        vertex(q, q.x3, q.y3, q.s3, q.t3, layer);
    }

    /**
     * color is unpacked as ARGB: bits 16-23 red, 8-15 green, 0-7 blue, and 24-31 alpha, read
     * unsigned through >>>. For example, 0x80FF0000 gives (1, 0, 0, 128/255 ≈ 0.502). The values
     * are straight, and the shader premultiplies them.
     */
    private void vertex(OrderedQuadBatch.Quad q, float x, float y, float s, float t, float layer) {
        staging.putFloat(x).putFloat(y).putFloat(s).putFloat(t).putFloat(layer);
        staging.putFloat(((q.color >>> 16) & 255) / 255f).putFloat(((q.color >>> 8) & 255) / 255f)
                .putFloat((q.color & 255) / 255f).putFloat((q.color >>> 24) / 255f);
    }
    /**
     * Starts from the standard quad indices and swaps the second and third index and the fifth and
     * sixth index in each group of six. A group (a,b,c,d,e,f) becomes (a,c,b,d,f,e), reversing
     * both triangles' winding.
     */
    static int[] fontIndices(int capacity) {
        int[] indices = OrderedQuadBatch.quadIndices(capacity);
        for (int index = 0; index < indices.length; index += 6) {
            int swap = indices[index + 1];
            indices[index + 1] = indices[index + 2];
            indices[index + 2] = swap;
            swap = indices[index + 4];
            indices[index + 4] = indices[index + 5];
            indices[index + 5] = swap;
        }
        return indices;
    }

    /**
     * Binding while the renderer's VAO is bound attaches the font indices to that VAO, which is
     * why the UI begin rebinds ebo explicitly.
     */
    private void bindFontIndices() {
        if (fontEbo == 0) {
            fontEbo = gl.glGenBuffers();
            gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, fontEbo);
            gl.glBufferData(GL_ELEMENT_ARRAY_BUFFER, fontIndices(capacity), GL_STATIC_DRAW);
            indexUploads++;
        } else gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, fontEbo);
    }
    /**
     * Has three paths. When the program provider previews the context, it opens an Iris scope that
     * draws through programProducer. With no raster state, it goes through the UI begin using the
     * world snapshot. With a raster state, it binds only the VAO and VBO, corrects depth and alpha
     * test, and leaves the host's blend and cull alone. Any failure closes the scope, or only the
     * world state if no scope exists yet, and attaches cleanup failures to the original exception
     * as suppressed.
     */
    public Scope begin(FontRenderContext context) {
        Objects.requireNonNull(context, "context");
        if (closed || active != null) throw new IllegalStateException("backend已关闭或范围重入");
        GlFontWorldState world = new GlFontWorldState(gl, context);
        Scope scope = null;
        try {
            if (programProvider.preview(context)) {
                scope = new Scope(context.projection.mvp(), context.sourceFramebufferHeight, world);
                // active and world are set before opening the Iris scope, so a failure here still
                // closes both through Scope.close; a null Iris scope is treated as a failure.
                active = scope; scope.world = world; scope.iris = programProvider.open(context); if (scope.iris == null) throw new IllegalStateException("Iris prepare/render activepass不一致");
                scope.selectTextureUnit(); if (programProducer == null) programProducer = Objects.requireNonNull(programProvider.createVertexProducer(gl, capacity), "vertex producer");
                programProducer.configure(scope.iris); world.applyIris(); return scope;
            }
            if (context.rasterState == null) {
                // The Scope constructor does not keep the world, so it is assigned here;
                // consumeBatch, applyClip and close all read it.
                scope = begin(context.projection.mvp(), context.sourceFramebufferHeight, context.depthTest, world); scope.world = world;
            } else {
                scope = new Scope(context.projection.mvp(), context.sourceFramebufferHeight, world); active = scope; scope.world = world; scope.selectTextureUnit();
                gl.glBindVertexArray(vao); gl.glBindBuffer(GL_ARRAY_BUFFER, vbo);
                // Depth changes only when the captured value differs from what the context
                // requires.
                if (scope.depth != context.depthTest) enable(GL_DEPTH_TEST, context.depthTest);
                if (scope.compatibility) enable(GL_ALPHA_TEST, false);
            }
            world.apply();
            bindFontIndices(); return scope;
        } catch (RuntimeException | Error e) { try { if (scope != null) scope.close(); else world.close(); } catch (RuntimeException | Error cleanup) { e.addSuppressed(cleanup); } throw e; }
    }
    private void enable(int capability, boolean value) { if (value) gl.glEnable(capability); else gl.glDisable(capability); }

    /**
     * Closes the producer and deletes buffers, the VAO and the programs. Each deletion is
     * attempted after earlier failures, and each handle is zeroed. The first failure is rethrown
     * with the rest suppressed.
     */
    private void release() {
        Throwable failure = null;
        if (programProducer != null) {
            try { programProducer.close(); }
            catch (RuntimeException | Error e) { failure = cleanupFailure(failure, e); }
            finally { programProducer = null; }
        }
        for (int deletable : new int[]{fontEbo, ebo, vbo}) if (deletable != 0) try {
            gl.glDeleteBuffers(deletable);
        } catch (RuntimeException | Error e) { failure = cleanupFailure(failure, e); }
        vbo = 0; ebo = 0; fontEbo = 0;
        if (vao != 0) try {
            gl.glDeleteVertexArrays(vao);
        } catch (RuntimeException | Error e) { failure = cleanupFailure(failure, e); } finally { vao = 0; }
        for (int i = 0; i < programs.length; i++) if (programs[i] != 0) try {
            gl.glDeleteProgram(programs[i]);
        } catch (RuntimeException | Error e) { failure = cleanupFailure(failure, e); } finally { programs[i] = 0; uniforms[i] = null; }
        staging = null;
        if (failure instanceof Error error) throw error;
        if (failure != null) throw (RuntimeException) failure;
    }

    /**
     * Keeps the first failure and attaches later ones as suppressed. It skips self-suppression
     * because addSuppressed throws IllegalArgumentException when given its own receiver.
     */
    private static Throwable cleanupFailure(Throwable existing, Throwable next) {
        if (existing == null) return next;
        if (existing != next) existing.addSuppressed(next); return existing;
    }

    /**
     * Refusing while a scope is open leaves closed false, so close can be called again after the
     * scope ends.
     */
    @Override public void close() { if (closed) return; if (active != null) throw new IllegalStateException("先结束提交范围"); closed = true; release(); }

    /**
     * Maps a resource id and generation to a GL texture. A null result makes consumeBatch throw
     * NullPointerException.
     */
    public interface ResourceProvider { Texture resolve(long resourceId, long generation); }
    public enum CoverageChannel { ALPHA, RED }
    /**
     * Accepts only 2D or 2D-array targets with a positive id. The coverage channel defaults to
     * alpha and is used only by coverage materials.
     */
    public static final class Texture {
        public final int target; public final int id; public final CoverageChannel coverageChannel;
        public Texture(int target, int id) { this(target, id, CoverageChannel.ALPHA); }
        public Texture(int target, int id, CoverageChannel coverageChannel) {
            if ((target != GL_TEXTURE_2D && target != GL_TEXTURE_2D_ARRAY) || id <= 0) throw new IllegalArgumentException("无效纹理绑定");
            this.target = target; this.id = id; this.coverageChannel = Objects.requireNonNull(coverageChannel, "coverageChannel");
        }
    }
    /**
     * Read-only copy of the renderer's counters taken at construction.
     */
    public static final class Counters {
        public final long draws; public final long vertexUploads; public final long vertexBytes;
        public final long textureBindings; public final long indexUploads;
        private Counters(GlQuadRenderer renderer) {
            draws = renderer.draws; vertexUploads = renderer.uploads; vertexBytes = renderer.bytes;
            textureBindings = renderer.bindings; indexUploads = renderer.indexUploads;
        }
    }
}
