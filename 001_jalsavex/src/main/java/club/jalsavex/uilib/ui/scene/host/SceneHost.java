/*
 * Lists what a runtime needs from a rendering host. Only width, height, metricsRevision and replay
 * must be implemented; the rest default to null, an empty snapshot, a no-op or System.nanoTime.
 */
package club.jalsavex.uilib.ui.scene.host;

import club.jalsavex.uilib.ui.scene.control.ScrollConfiguration;
import club.jalsavex.uilib.ui.scene.control.ThemeConfiguration;
import club.jalsavex.uilib.ui.scene.image.ImageService;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticSnapshot;
import club.jalsavex.uilib.ui.scene.video.MediaViewPump;

/** 绑定 SceneRuntime 到具体 GPU 管线的宿主端口。 */
public interface SceneHost {
    /** Scene 使用的主题配置；null 继承运行时默认配置。*/
    default ThemeConfiguration themeConfiguration() {
        return null;
    }

    /** 滚动容器运动规格；null 沿用运行时默认值。*/
    default ScrollConfiguration scrollConfiguration() {
        return null;
    }

    /** 准备下一帧可能绘制的资源。*/
    default void prepareResources() {
    }

    /** 媒体控件所属视图泵；无宿主媒体变更通道时为 null。*/
    default MediaViewPump mediaViews() {
        return null;
    }

    /** 当前帧的单调时间戳。*/
    default long frameNanos() {
        // System.nanoTime has an arbitrary origin, so only differences between frames mean
        // anything.
        return System.nanoTime();
    }

    /** 目标渲染面的像素宽度。 */
    int width();

    /** 目标渲染面的像素高度。 */
    int height();

    /** 渲染影响布局或顶层外观的度量修订。*/
    long metricsRevision();

    /** 宿主的图片服务；无图片通道时为 null。*/
    default ImageService images() {
        return null;
    }

    /** 最近发布的无障碍语义快照。*/
    default SceneSemanticSnapshot semantics() {
        // The default returns EMPTY regardless of semanticsChanged calls, so a host that wants to
        // report published snapshots must override both.
        return SceneSemanticSnapshot.EMPTY;
    }

    /** 发布新 Scene 的无障碍语义快照。*/
    default void semanticsChanged(SceneSemanticSnapshot snapshot) {
    }

    /** 重放一整帧绘制计划。 */
    void replay(PaintPlan plan);
}
