/*
 * Holds the paragraph text for shaping and is bound to its creating thread. text() and close()
 * throw IllegalStateException on any other thread. Closing drops the text, so a later text() call
 * throws too.
 */
package club.jalsavex.uilib.ui.scene.text.font.nativefont;

import java.util.Objects;

/** 持有整段文本的整形上下文，仅限创建线程使用。 */
public class ShapeContext implements AutoCloseable {
    private final Thread thread = Thread.currentThread();
    private String text;

    public ShapeContext(String text) { this.text = Objects.requireNonNull(text, "text"); }

    /** 返回创建上下文时捕获的整段文本。 */
    public String text() {
        checkThread();
        if (text == null) throw new IllegalStateException("整形上下文已关闭");
        return text;
    }

    private void checkThread() {
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("整形上下文仅限创建线程使用");
        }
    }

    @Override public void close() {
        checkThread();
        text = null;
    }
}
