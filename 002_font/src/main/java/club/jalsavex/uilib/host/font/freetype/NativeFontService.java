/*
 * Implements a FreeType font session tied to the thread that created it. The constructor gets a
 * FreeType library handle; openFace creates faces and records them in opening order, and
 * prepareShapeContext hands out one shape context at a time that holds its text as native UTF-16.
 * Opening a face or a context checks the thread and that the library is still open. close shuts
 * the faces, then any open context, then the library, and rethrows the first failure with any
 * later ones suppressed.
 */
package club.jalsavex.uilib.host.font.freetype;

import club.jalsavex.uilib.ui.scene.text.font.nativefont.FontFace;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.FontSession;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.ShapeContext;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.Configuration;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.freetype.FreeType;

public final class NativeFontService implements FontSession {
    /**
     * Captured at construction; checkThread compares against it on later calls.
     */
    private final Thread thread = Thread.currentThread();
    /**
     * Insertion order makes close shut faces in the order they were opened; forget removes an
     * entry.
     */
    private final Set<NativeFontFace> faces = new LinkedHashSet<>();
    /**
     * Zero marks the session as closed: checkOpen rejects it and close returns early.
     */
    private long library;
    private NativeShapeContext context;

    public NativeFontService() {
        // HarfBuzz is resolved from the FreeType library
        Configuration.HARFBUZZ_LIBRARY_NAME.set("freetype");
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer out = stack.mallocPointer(1);
            // On a nonzero FreeType error, check throws and the constructor fails with library
            // still zero.
            check(FreeType.FT_Init_FreeType(out), "FT_Init_FreeType");
            library = out.get(0);
        }
    }

    public FontFace openFace(ByteBuffer source, long faceIndex, float emSize) {
        // An empty axis map opens the face with no variation settings.
        return openFace(source, faceIndex, emSize, Collections.emptyMap());
    }

    public boolean supportsVariations() { return true; }

    public FontFace openFace(
            ByteBuffer source, long faceIndex, float emSize, Map<String, Float> axes) {
        checkOpen();
        NativeFontFace face = new NativeFontFace(this, library, source, faceIndex, emSize, axes);
        // If recording the face fails, it is closed at once so its native resources are not lost,
        // and any cleanup failure is added as suppressed to the original.
        try { faces.add(face); return face; }
        catch (RuntimeException | Error failure) {
            try { face.close(); } catch (RuntimeException | Error cleanup) { failure.addSuppressed(cleanup); }
            throw failure;
        }
    }

    public ShapeContext prepareShapeContext(String text) {
        checkOpen();
        // Only one context may be open; the previous one's close clears this slot before another
        // can be prepared.
        if (context != null) throw new IllegalStateException("当前整形上下文尚未关闭");
        context = new NativeShapeContext(this, text);
        return context;
    }

    static final class NativeShapeContext extends ShapeContext {
        private final NativeFontService owner;
        private ByteBuffer utf16;

        NativeShapeContext(NativeFontService owner, String text) {
            super(text);
            this.owner = owner;
            // The false argument omits a null terminator; the native buffer is freed only by
            // close.
            this.utf16 = MemoryUtil.memUTF16(text, false);
        }

        @Override public String text() { owner.checkOpen(); return super.text(); }

        /**
         * Passing the session rejects a context from another service; calling text() checks the
         * thread and that the session is still open.
         */
        ByteBuffer utf16(NativeFontService session) {
            if (session != owner) throw new IllegalArgumentException("整形上下文不属于当前字体 session");
            text();
            return utf16;
        }

        /**
         * A second close only checks the thread and returns, since utf16 is already null; the
         * finally block clears the owner's slot even if memFree throws.
         */
        @Override public void close() {
            owner.checkThread();
            if (utf16 == null) return;
            try { MemoryUtil.memFree(utf16); } finally {
                utf16 = null;
                super.close();
                if (owner.context == this) owner.context = null;
            }
        }
    }

    void checkThread() {
        if (Thread.currentThread() != thread) throw new IllegalStateException(
                "Native font service belongs to its creating thread");
    }

    void checkOpen() {
        checkThread();
        if (library == 0L) throw new IllegalStateException("Native font service is closed");
    }

    void forget(NativeFontFace face) { faces.remove(face); }

    /**
     * FreeType returns zero on success; any other code becomes an IllegalStateException naming the
     * operation.
     */
    static void check(int error, String operation) {
        if (error != 0) throw new IllegalStateException(operation + " failed: FreeType error " + error);
    }

    public void close() {
        checkThread();
        if (library == 0L) return;
        Throwable primary = null;
        // Iterating over a copy leaves the set free to change while faces are closed, since forget
        // removes entries.
        for (NativeFontFace face : new ArrayList<>(faces)) {
            try { face.close(); }
            catch (RuntimeException | Error failure) {
                if (primary == null) primary = failure;
                else primary.addSuppressed(failure);
            }
        }
        if (context != null) {
            try { context.close(); }
            catch (RuntimeException | Error failure) {
                if (primary == null) primary = failure;
                else primary.addSuppressed(failure);
            }
        }
        // The handle is cleared before FT_Done_FreeType, so even if that call fails the session
        // counts as closed and a repeat close returns early.
        long owned = library;
        library = 0L;
        try { check(FreeType.FT_Done_FreeType(owned), "FT_Done_FreeType"); }
        catch (RuntimeException | Error failure) {
            if (primary == null) primary = failure;
            else primary.addSuppressed(failure);
        }
        // The first failure is rethrown with its own type, carrying every later failure as
        // suppressed.
        if (primary instanceof Error) throw (Error) primary;
        if (primary != null) throw (RuntimeException) primary;
    }
}
