/*
 * Active binding contract: refresh updates it, close releases it without checked exceptions.
 */
package club.jalsavex.uilib.ui.scene.runtime;

/** 一次绑定激活后的刷新与释放契约。 */
public interface BindingActivation extends AutoCloseable {
    void refresh();

    @Override
    void close();
}
