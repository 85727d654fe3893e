/*
 * Builds a HUD node tree: a host with an Anchored control, an optional draggable wrapper, a zoom
 * node with a Scaled control, then a source node with a Content control holding the given content.
 * The create variants only read placement. The edit variants pass the same signal for reading and
 * writing, and route drops through the host's drop. A drop needs the host to have been arranged at
 * least once, because drop reads the frame saved by arrange.
 */
package club.jalsavex.uilib.ui.scene.hud;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.control.SceneDraggable;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.Objects;

/** 按锚点、偏移与统一缩放放置的 HUD 内容；编辑模式下可拖拽并写回位置。 */
public final class SceneHud {
    /** CLIP 按给定缩放绘制并裁切；CONTAIN 另将缩放限制在视口能容纳的范围内。 */
    public enum Fit { CLIP, CONTAIN }

    /**
     * Static factory holder; not instantiable.
     */
    private SceneHud() {}

    public static SceneNode create(
            ScenePageContext context,
            SceneNode content,
            ReadableSignal<SceneHudPlacement> placement) {
        return create(context, content, placement, Fit.CLIP);
    }

    public static SceneNode create(
            ScenePageContext context,
            SceneNode content,
            ReadableSignal<SceneHudPlacement> placement,
            Fit fit) {
        return create(context, content, placement, null, null, fit);
    }

    /** 可拖拽编辑的 HUD：落点写回 placement，拖拽按 snap 网格吸附。 */
    public static SceneNode edit(
            ScenePageContext context,
            SceneNode content,
            Signal<SceneHudPlacement> placement,
            ReadableSignal<Integer> gridProperty) {
        return edit(context, content, placement, gridProperty, Fit.CLIP);
    }

    public static SceneNode edit(
            ScenePageContext context,
            SceneNode content,
            Signal<SceneHudPlacement> placement,
            ReadableSignal<Integer> gridProperty,
            Fit fit) {
        // A null gridProperty fails here with the label "snap", before any node is built.
        Objects.requireNonNull(gridProperty, "snap");
        return create(context, content, placement, placement, gridProperty, fit);
    }

    private static SceneNode create(
            ScenePageContext context,
            SceneNode content,
            ReadableSignal<SceneHudPlacement> placement,
            Signal<SceneHudPlacement> editedPlacement,
            ReadableSignal<Integer> gridProperty,
            Fit fitPolicy) {
        Objects.requireNonNull(fitPolicy, "HUD 适配");
        // The context's domain write check runs first, before any argument is used to build nodes.
        Objects.requireNonNull(context, "context").domain().checkWrite();
        Objects.requireNonNull(content, "content");
        Objects.requireNonNull(placement, "placement");
        // 三层结构：source 按自然尺寸排布内容并声明缩放，zoom 按缩放后尺寸占位，
        // host 按锚点与偏移定位并裁切。
        ReadableSignal<Float> scale = () -> {
            float factor = Objects.requireNonNull(placement.get(), "HUD 位置").scale;
            if (!Float.isFinite(factor) || factor <= 0f) {
                throw new IllegalArgumentException("HUD 缩放须为有限正数");
            }
            return factor;
        };
        // One instance is shared by source and zoom, so both see the same scale, viewport size and
        // fit policy.
        SceneHudLayout.Content adaptationContent = new SceneHudLayout.Content(
                scale, context.viewportWidth(), context.viewportHeight(), fitPolicy);
        SceneNode source = new SceneNode()
                .size(Size.natural(), Size.natural())
                .control(adaptationContent)
                .add(content);
        SceneNode zoom = new SceneNode()
                .control(new SceneHudLayout.Scaled(source, adaptationContent))
                .add(source);
        SceneHudLayout.Anchored stableHost =
                new SceneHudLayout.Anchored(placement);
        // Without an edited placement, zoom is the host's direct child.
        SceneNode subject = zoom;
        if (editedPlacement != null) {
            SceneDraggable.State drag = SceneDraggable.state(context.domain());
            subject = SceneDraggable.create(context, zoom, drag, () -> {
                // The grid is read each time the options are built; null throws, a negative value
                // throws, and 0 is passed on unchanged.
                int grid = Objects.requireNonNull(gridProperty.get(), "HUD 网格")
                        .intValue();
                if (grid < 0) throw new IllegalArgumentException("HUD 网格不能为负");
                // 落点交给宿主按当前排列换算为新的偏移。
                return new SceneDraggable.Options().activation(1, 0L, 0)
                        .bounds(SceneDraggable.Bounds.PARENT).grid(grid, grid)
                        .autoScroll(false).onDrop(drop -> stableHost.drop(
                                editedPlacement, drop.deltaX, drop.deltaY));
            });
        }
        // The host measures and places this child in arrange, so it must point at the outermost
        // child: the draggable wrapper when editing.
        stableHost.content = subject;
        // The host fills its parent on both axes and clips, so any part pushed past the viewport
        // is cut.
        return new SceneNode()
                .size(Size.fill(1), Size.fill(1))
                .clip(true)
                .control(stableHost)
                .add(subject);
    }
}
