/*
 * Constants-only holder of OpenGL enum values as plain ints, so callers can pass them straight to
 * GL calls. Each value must equal the OpenGL enum of the same name, because a wrong number is not
 * caught at compile time and the driver either reports an invalid enum or acts on a different one.
 */
package club.jalsavex.uilib.host.client.gl;

/** The GL enum values that the item capture and world-text state read, by their GL names. */
public final class GlDraw {
    /**
     * Sorted by name; in OpenGL the _BINDING, _WRITEMASK, _BOX and MAX_ names are glGet state
     * names, while the others are targets, formats, capabilities and parameters.
     */
    public static final int ACTIVE_TEXTURE = 0x84E0;
    public static final int BACK = 0x405;
    public static final int CLAMP_TO_EDGE = 0x812F;
    public static final int COLOR = 0x1800;
    public static final int COLOR_ATTACHMENT0 = 0x8CE0;
    public static final int COLOR_WRITEMASK = 0xC23;
    public static final int DEPTH24_STENCIL8 = 0x88F0;
    public static final int DEPTH_FUNC = 0xB74;
    public static final int DEPTH_STENCIL = 0x84F9;
    public static final int DEPTH_STENCIL_ATTACHMENT = 0x821A;
    public static final int DEPTH_TEST = 0xB71;
    public static final int DEPTH_WRITEMASK = 0xB72;
    public static final int DRAW_FRAMEBUFFER = 0x8CA9;
    public static final int FRAMEBUFFER_BINDING = 0x8CA6;
    public static final int FRAMEBUFFER_COMPLETE = 0x8CD5;
    public static final int FRONT = 0x404;
    public static final int LINEAR = 0x2601;
    public static final int MAX_TEXTURE_SIZE = 0xD33;
    public static final int READ_FRAMEBUFFER = 0x8CA8;
    public static final int READ_FRAMEBUFFER_BINDING = 0x8CAA;
    public static final int RENDERBUFFER = 0x8D41;
    public static final int RENDERBUFFER_BINDING = 0x8CA7;
    public static final int RGBA = 0x1908;
    public static final int RGBA8 = 0x8058;
    public static final int SAMPLER_BINDING = 0x8919;
    public static final int SCISSOR_BOX = 0xC10;
    public static final int SCISSOR_TEST = 0xC11;
    public static final int STENCIL_BACK_WRITEMASK = 0x8CA5;
    public static final int STENCIL_TEST = 0xB90;
    public static final int STENCIL_WRITEMASK = 0xB98;
    /**
     * TEXTURE1 is TEXTURE0 plus one, because OpenGL numbers texture units consecutively.
     */
    public static final int TEXTURE0 = 0x84C0;
    public static final int TEXTURE1 = 0x84C1;
    public static final int TEXTURE_2D = 0xDE1;
    public static final int TEXTURE_BINDING_2D = 0x8069;
    public static final int TEXTURE_MAG_FILTER = 0x2800;
    public static final int TEXTURE_MIN_FILTER = 0x2801;
    public static final int TEXTURE_WRAP_S = 0x2802;
    public static final int TEXTURE_WRAP_T = 0x2803;
    public static final int UNSIGNED_BYTE = 0x1401;
    public static final int VIEWPORT = 0xBA2;

    /**
     * Private, so the holder is never instantiated.
     */
    private GlDraw() {
    }
}
