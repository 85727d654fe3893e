/*
 * Opens faces from font bytes, a face index and an em size. The axis overload falls back to the
 * plain overload only when the axis map is empty. Shaping contexts default to a plain
 * ShapeContext.
 */
package club.jalsavex.uilib.ui.scene.text.font.nativefont;

import java.nio.ByteBuffer;
import java.util.Map;

/** 字体后端会话。 */
public interface FontSession extends AutoCloseable {
    FontFace openFace(ByteBuffer content, long index, float emSize);

    /** 为整段文本创建整形上下文；上下文关闭后不得再使用。 */
    default ShapeContext prepareShapeContext(String text) { return new ShapeContext(text); }

    /** 后端是否支持可变字体轴设置。 */
    default boolean supportsVariations() { return false; }

    /** 打开带固定轴位置的实例；默认实现只接受空轴表。 */
    default FontFace openFace(ByteBuffer content, long index, float emSize, Map<String, Float> axes) {
        // A non-empty map throws unless a backend overrides this, and a null map throws
        // NullPointerException.
        if (!axes.isEmpty()) throw new UnsupportedOperationException("字体后端不支持可变实例");
        return openFace(content, index, emSize);
    }

    @Override
    void close();
}
