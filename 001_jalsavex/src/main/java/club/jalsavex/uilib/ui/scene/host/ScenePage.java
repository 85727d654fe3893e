/*
 * Single callback that fills the supplied context with a complete page.
 */
package club.jalsavex.uilib.ui.scene.host;

/** 构造一个完整 Scene 页面的宿主无关回调。*/
@FunctionalInterface
public interface ScenePage {
    void build(ScenePageContext context);
}
