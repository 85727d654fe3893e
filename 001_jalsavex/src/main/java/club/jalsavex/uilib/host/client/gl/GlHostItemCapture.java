/*
 * Renders a host item into a private RGBA8 texture sized to the item's pixel rectangle. The
 * rectangle is clamped to the framebuffer unless the call is local, and then to the clip box. The
 * texture, a depth-stencil renderbuffer and a framebuffer are created together and reused while
 * the size stays the same. A TargetScope saves bindings, viewport, scissor, stencil and write
 * masks before rendering and restores them even if the host throws. Each non-empty capture
 * advances a generation counter, and resolve() accepts only the latest one. A Capture from an
 * earlier call therefore stops resolving once the texture has been redrawn.
 */
package club.jalsavex.uilib.host.client.gl;

import club.jalsavex.uilib.ui.scene.image.ImagePlacement;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;

/// 物品离屏合成器：把宿主物品渲染到私有framebuffer纹理，并在渲染前后保护GL状态。
final class GlHostItemCapture implements AutoCloseable {
    /// 物品合成资源码的高位标记。
    static final long RESOURCE = 0x8000_0000_0000_0000L;
    private static final float[] TRANSPARENT = {0, 0, 0, 0};
    private final GlApi gl;
    /**
     * Upper bound on width × height × 8 for one capture.
     */
    private final long maxBytes;
    private int framebuffer;
    private int texture;
    private int depthStencil;
    private int width;
    private int height;
    /// Capture世代；每次合成递增，用于识别失效引用。
    private long generation;

    /**
     * Result of one capture. Empty boxes carry generation 0; resolve() never accepts 0, because
     * the counter is at least 1 once the texture exists.
     */
    static final class Capture {
        final LayoutBox box;
        final long generation;
        Capture(LayoutBox box, long generation) {
            this.box = box;
            this.generation = generation;
        }
        boolean empty() {
            return box.width == 0 || box.height == 0;
        }
    }

    GlHostItemCapture(GlApi gl, long maxBytes) {
        // One pixel costs 8 bytes, so a budget below 8 could never hold a capture.
        if (maxBytes < 8) {
            throw new IllegalArgumentException("无效物品合成预算");
        }
        this.gl = gl;
        this.maxBytes = maxBytes;
    }

    Capture capture(ImagePlacement image, LayoutBox clip, int framebufferWidth,
        int framebufferHeight, GlImageResources.HostItems host) {
        return capture(image, clip, framebufferWidth, framebufferHeight, host, false);
    }

    /**
     * Local mode skips framebuffer clamping, so the edges may be negative or beyond any
     * framebuffer size.
     */
    Capture captureLocal(ImagePlacement image, LayoutBox clip,
        GlImageResources.HostItems host) {
        return capture(image, clip, 0, 0, host, true);
    }

    private Capture capture(ImagePlacement image, LayoutBox clip, int framebufferWidth,
        int framebufferHeight, GlImageResources.HostItems host, boolean local) {
        // Edges are floored and ceiled outward. For example, x = -3.4, width = 10.2, framebuffer
        // width 100: left = floor(-3.4) = -4, clamped to 0; right = ceil(6.8) = 7, so the width is
        // 7. In local mode left stays -4 and the width is 11.
        int left = local ? (int) Math.floor(image.x)
            : (int) Math.min(framebufferWidth, Math.max(0.0, Math.floor(image.x)));
        int top = local ? (int) Math.floor(image.y)
            : (int) Math.min(framebufferHeight, Math.max(0.0, Math.floor(image.y)));
        int right = local ? (int) Math.ceil((double) image.x + image.width)
            : (int) Math.max(0.0, Math.min(framebufferWidth,
                Math.ceil((double) image.x + image.width)));
        int bottom = local ? (int) Math.ceil((double) image.y + image.height)
            : (int) Math.max(0.0, Math.min(framebufferHeight,
                Math.ceil((double) image.y + image.height)));
        if (clip != null) {
            left = Math.max(left, clip.x);
            top = Math.max(top, clip.y);
            // The clip edge is summed in long, so clip.x + clip.width cannot wrap around int.
            right = (int) Math.min(right, (long) clip.x + clip.width);
            bottom = (int) Math.min(bottom, (long) clip.y + clip.height);
        }
        // Negative spans become 0. Math.toIntExact throws ArithmeticException if a local span
        // exceeds the int range.
        LayoutBox box = new LayoutBox(left, top,
            Math.toIntExact(Math.max(0L, (long) right - left)),
            Math.toIntExact(Math.max(0L, (long) bottom - top)));
        // Empty captures return before any GL call and before the counter moves.
        if (box.width == 0 || box.height == 0) {
            return new Capture(box, 0L);
        }
        // Budget of 8 bytes per pixel: 4 for RGBA8 colour plus 4 for DEPTH24_STENCIL8. A 64×32 box
        // needs 16384 bytes.
        long required = (long) box.width * box.height * 8L;
        int maximum = gl.glGetInteger(GlDraw.MAX_TEXTURE_SIZE);
        if (box.width > maximum || box.height > maximum || required > maxBytes) {
            throw new IllegalArgumentException("物品合成超出GL尺寸/字节预算: "
                + box.width + "x" + box.height + ", bytes=" + required + ", budget=" + maxBytes);
        }
        // The counter advances before rendering, so the previous Capture is invalid even if
        // rendering later fails. The check catches wraparound past Long.MAX_VALUE.
        if (++generation <= 0L) {
            throw new IllegalStateException("物品合成代际耗尽");
        }
        // The scope is created before allocate(), because allocate() rebinds the draw framebuffer
        // and the renderbuffer.
        try (TargetScope saved = new TargetScope()) {
            allocate(box.width, box.height);
            gl.glBindFramebuffer(GlDraw.DRAW_FRAMEBUFFER, framebuffer);
            gl.glBindFramebuffer(GlDraw.READ_FRAMEBUFFER, framebuffer);
            gl.glViewport(0, 0, width, height);
            gl.glDisable(GlDraw.SCISSOR_TEST);
            gl.glDisable(GlDraw.STENCIL_TEST);
            // Write masks are opened and scissor and stencil tests disabled, so the clears reach
            // the whole texture. Colour is cleared to transparent, depth to 1 and stencil to 0.
            gl.glColorMask(true, true, true, true);
            gl.glDepthMask(true);
            gl.glStencilMaskSeparate(GlDraw.FRONT, 0xFFFF_FFFF);
            gl.glStencilMaskSeparate(GlDraw.BACK, 0xFFFF_FFFF);
            gl.glClearBufferfv(GlDraw.COLOR, 0, TRANSPARENT);
            gl.glClearBufferfi(GlDraw.DEPTH_STENCIL, 0, 1f, 0);
            // Translating by (-left, -top) puts the box's top-left corner at the texture origin.
            // The host receives a clip covering the full texture.
            host.render(image.translated(-left, -top),
                new LayoutBox(0, 0, width, height), width, height);
        }
        return new Capture(box, generation);
    }

    private void allocate(int requestedWidth, int requestedHeight) {
        // Only an exact size match reuses the objects; any other size deletes all three and
        // recreates them.
        if (texture != 0 && width == requestedWidth && height == requestedHeight) {
            return;
        }
        close();
        try (var ignored = new GlCpuUploadScope(gl, GlDraw.TEXTURE_2D)) {
            framebuffer = gl.glGenFramebuffers();
            texture = gl.glGenTextures();
            depthStencil = gl.glGenRenderbuffers();
            gl.glBindTexture(GlDraw.TEXTURE_2D, texture);
            gl.glTexParameteri(GlDraw.TEXTURE_2D, GlDraw.TEXTURE_MIN_FILTER, GlDraw.LINEAR);
            gl.glTexParameteri(GlDraw.TEXTURE_2D, GlDraw.TEXTURE_MAG_FILTER, GlDraw.LINEAR);
            gl.glTexParameteri(GlDraw.TEXTURE_2D, GlDraw.TEXTURE_WRAP_S,
                GlDraw.CLAMP_TO_EDGE);
            gl.glTexParameteri(GlDraw.TEXTURE_2D, GlDraw.TEXTURE_WRAP_T,
                GlDraw.CLAMP_TO_EDGE);
            // A null pointer allocates storage without contents; the clears in capture() define
            // the pixels.
            gl.glTexImage2D(GlDraw.TEXTURE_2D, 0, GlDraw.RGBA8,
                requestedWidth, requestedHeight, 0, GlDraw.RGBA, GlDraw.UNSIGNED_BYTE, null);
            gl.glBindRenderbuffer(GlDraw.RENDERBUFFER, depthStencil);
            gl.glRenderbufferStorage(GlDraw.RENDERBUFFER, GlDraw.DEPTH24_STENCIL8,
                requestedWidth, requestedHeight);
            gl.glBindFramebuffer(GlDraw.DRAW_FRAMEBUFFER, framebuffer);
            gl.glFramebufferTexture2D(GlDraw.DRAW_FRAMEBUFFER, GlDraw.COLOR_ATTACHMENT0,
                GlDraw.TEXTURE_2D, texture, 0);
            gl.glFramebufferRenderbuffer(GlDraw.DRAW_FRAMEBUFFER, GlDraw.DEPTH_STENCIL_ATTACHMENT,
                GlDraw.RENDERBUFFER, depthStencil);
            int status = gl.glCheckFramebufferStatus(GlDraw.DRAW_FRAMEBUFFER);
            if (status != GlDraw.FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("物品合成framebuffer不完整: " + status);
            }
            // The size is recorded only after the completeness check. On failure, close() leaves
            // the size and handles at 0.
            width = requestedWidth;
            height = requestedHeight;
        } catch (RuntimeException | Error failure) {
            try {
                close();
            } catch (RuntimeException | Error cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
    }

    GlQuadRenderer.Texture resolve(long expectedGeneration) {
        // Rejects a reference whose generation has been overtaken, or any reference after close()
        // released the texture.
        if (texture == 0 || generation != expectedGeneration) {
            throw new IllegalArgumentException("失效物品合成引用");
        }
        return new GlQuadRenderer.Texture(GlDraw.TEXTURE_2D, texture);
    }

    /// 颜色纹理与深度模板缓冲按每像素8字节估算的保留字节。
    long retainedBytes() {
        // After close() both dimensions are 0, so this returns 0.
        return (long) width * height * 8L;
    }

    /// 释放framebuffer、深度模板缓冲与纹理；全部尝试删除后再抛出首个失败。
    @Override
    public void close() {
        // Handles are copied and the fields zeroed before any delete. If a delete throws, the next
        // close() does not delete the same names again.
        int ownedFramebuffer = framebuffer;
        int ownedDepthStencil = depthStencil;
        int ownedTexture = texture;
        height = 0;
        width = 0;
        texture = 0;
        depthStencil = 0;
        framebuffer = 0;
        Throwable failure = null;
        try {
            if (ownedFramebuffer != 0) {
                gl.glDeleteFramebuffers(ownedFramebuffer);
            }
        } catch (RuntimeException | Error next) {
            failure = next;
        }
        try {
            if (ownedDepthStencil != 0) {
                gl.glDeleteRenderbuffers(ownedDepthStencil);
            }
        } catch (RuntimeException | Error next) {
            if (failure == null) {
                failure = next;
            } else if (failure != next) {
                failure.addSuppressed(next);
            }
        }
        try {
            if (ownedTexture != 0) {
                gl.glDeleteTextures(ownedTexture);
            }
        } catch (RuntimeException | Error next) {
            if (failure == null) {
                failure = next;
            } else if (failure != next) {
                failure.addSuppressed(next);
            }
        }
        // Only RuntimeException or Error can be caught above, so the cast below cannot fail and
        // the original type is preserved.
        if (failure instanceof Error error) {
            throw error;
        }
        if (failure != null) {
            throw (RuntimeException) failure;
        }
    }

    /**
     * The field initialisers query GL when the scope is constructed, before the constructor body
     * reads the array-valued state.
     */
    private final class TargetScope implements AutoCloseable {
        final int draw = gl.glGetInteger(GlDraw.FRAMEBUFFER_BINDING);
        final int read = gl.glGetInteger(GlDraw.READ_FRAMEBUFFER_BINDING);
        final int renderbuffer = gl.glGetInteger(GlDraw.RENDERBUFFER_BINDING);
        final boolean scissor = gl.glIsEnabled(GlDraw.SCISSOR_TEST);
        final boolean stencil = gl.glIsEnabled(GlDraw.STENCIL_TEST);
        final boolean depthMask = gl.glGetBoolean(GlDraw.DEPTH_WRITEMASK);
        final int stencilFront = gl.glGetInteger(GlDraw.STENCIL_WRITEMASK);
        final int stencilBack = gl.glGetInteger(GlDraw.STENCIL_BACK_WRITEMASK);
        final int[] viewport = new int[4];
        final int[] scissorBox = new int[4];
        /**
         * glGetIntegerv reports each colour channel as an int; nonzero means writes are enabled.
         */
        final int[] colorMask = new int[4];
        TargetScope() {
            gl.glGetIntegerv(GlDraw.VIEWPORT, viewport);
            gl.glGetIntegerv(GlDraw.SCISSOR_BOX, scissorBox);
            gl.glGetIntegerv(GlDraw.COLOR_WRITEMASK, colorMask);
        }
        void restoreMasks() {
            gl.glColorMask(colorMask[0] != 0, colorMask[1] != 0,
                colorMask[2] != 0, colorMask[3] != 0);
            gl.glDepthMask(depthMask);
            gl.glStencilMaskSeparate(GlDraw.FRONT, stencilFront);
            gl.glStencilMaskSeparate(GlDraw.BACK, stencilBack);
        }
        @Override
        public void close() {
            // Framebuffer, renderbuffer, viewport, scissor and mask state go back to what was
            // captured at construction.
            gl.glBindFramebuffer(GlDraw.DRAW_FRAMEBUFFER, draw);
            gl.glBindFramebuffer(GlDraw.READ_FRAMEBUFFER, read);
            gl.glBindRenderbuffer(GlDraw.RENDERBUFFER, renderbuffer);
            gl.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            gl.glScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
            if (scissor) {
                gl.glEnable(GlDraw.SCISSOR_TEST);
            } else {
                gl.glDisable(GlDraw.SCISSOR_TEST);
            }
            if (stencil) {
                gl.glEnable(GlDraw.STENCIL_TEST);
            } else {
                gl.glDisable(GlDraw.STENCIL_TEST);
            }
            restoreMasks();
        }
    }
}
