/*
 * Declares node animation bindings as plain values. Most factories forward straight to
 * NodeBinding, while the scalar ones pass a channel name, a flag and a callback that writes the
 * animated float onto the node. Colour animation splits an ARGB target into four premultiplied
 * channels and runs one motion binding per channel on the same node. It recombines the channels on
 * every update, so the apply callback always receives a whole colour.
 */
package club.jalsavex.uilib.ui.scene.motion;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.BindingActivation;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

/** 场景节点动画能力的声明入口，只创建普通声明值而不持有运行时。 */
public final class SceneMotion {
    private SceneMotion() {
    }

    /** 创建入场动画绑定。 */
    public static NodeBinding enter(ReadableSignal<EntranceOptions> options) {
        return NodeBinding.enter(options);
    }

    /** 创建滚动释放回弹绑定；惯性仅在显式声明时启用。 */
    public static NodeBinding scroll(ReadableSignal<ScrollMotionOptions> options) {
        return NodeBinding.scrollMotion(options);
    }

    /** 创建由业务真值驱动的存在与过渡动画。 */
    public static NodeBinding presence(ReadableSignal<Boolean> present, ReadableSignal<PresenceOptions> options) {
        return NodeBinding.presence(present, options);
    }

    /** 动画化布局形成的节点位置。 */
    public static NodeBinding layoutPositions(ReadableSignal<MotionSpec> spec) {
        return NodeBinding.layoutPositions(spec);
    }

    /** 动画化布局形成的节点尺寸。 */
    public static NodeBinding layoutSize(ReadableSignal<MotionSpec> spec) {
        return NodeBinding.layoutSize(spec);
    }

    /** 动画化透明度，结果限制在 0 到 1 之间。 */
    public static NodeBinding opacity(ReadableSignal<Float> target, ReadableSignal<MotionSpec> spec) {
        return NodeBinding.motion(target, spec, false, "opacity",
                (node, value) -> node.opacity(Math.max(0.0F, Math.min(1.0F, value))));
    }

    /**
     * Writes only the X translation and reads the node's current Y at each update, so a translateY
     * binding on the same node keeps its value.
     */
    public static NodeBinding translateX(ReadableSignal<Float> target, ReadableSignal<MotionSpec> spec) {
        return NodeBinding.motion(target, spec, true, "translateX",
                (node, value) -> node.translation(value, node.translationY()));
    }

    public static NodeBinding translateY(ReadableSignal<Float> target, ReadableSignal<MotionSpec> spec) {
        return NodeBinding.motion(target, spec, true, "translateY",
                (node, value) -> node.translation(node.translationX(), value));
    }

    /**
     * Uses the generic colour path with SceneNode::background as the apply callback.
     */
    public static NodeBinding background(ReadableSignal<Integer> target, ReadableSignal<MotionSpec> spec) {
        return color(target, spec, "background", SceneNode::background);
    }

    /** 把 ARGB 颜色拆成预乘透明度的四个分量分别动画化，再合成交给呈现回调。 */
    public static NodeBinding color(ReadableSignal<Integer> target,
                                    ReadableSignal<MotionSpec> spec,
                                    Object channel,
                                    BiConsumer<SceneNode, Integer> apply) {
        Objects.requireNonNull(target, "颜色目标");
        Objects.requireNonNull(apply, "颜色呈现");
        // Runs at activation time, so each activated node gets its own components array and
        // activation list and shares no channel state with other nodes.
        return (runtime, node, owner) -> {
            float[] components = new float[4];
            List<BindingActivation> active = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                // Copies the loop index so the lambdas below capture a fixed channel number.
                int component = i;
                // Re-reads the target on every evaluation and extracts one channel; a null colour
                // throws here.
                ReadableSignal<Float> source = () -> colorComponent(Objects.requireNonNull(target.get(), "颜色目标"), component);
                // Suffixes the channel with its index, for example "background.0" to
                // "background.3", keeping the four motions distinct.
                active.add(NodeBinding.motion(source, spec, false, channel + "." + i, (n, value) -> {
                    // Stores the clamped value and then recomposes from the latest value of all
                    // four channels; a channel that has not updated yet still holds 0.
                    components[component] = Math.max(0.0F, Math.min(1.0F, value));
                    apply.accept(n, composeColor(components));
                }).activate(runtime, node, owner));
            }
            // Fans refresh and close out to all four channel activations.
            return new BindingActivation() {
                @Override
                public void refresh() {
                    for (BindingActivation binding : active) {
                        binding.refresh();
                    }
                }

                @Override
                public void close() {
                    for (BindingActivation binding : active) {
                        binding.close();
                    }
                }
            };
        };
    }

    /** 分量 0 为透明度，其余为按透明度预乘的 R、G、B。 */
    private static float colorComponent(int color, int component) {
        int alpha = color >>> 24;
        // For 0x80FF0000 and component 1, alpha is 128 and the shift is 16, giving red 255. The
        // result is 255*128/65025 ≈ 0.502, which equals the alpha component 128/255.
        return component == 0 ? alpha / 255.0F : ((color >>> (24 - component * 8)) & 0xFF) * alpha / 65025.0F;
    }

    /** 把预乘分量还原为 ARGB 颜色。 */
    private static int composeColor(float[] components) {
        float alpha = components[0];
        int color = Math.round(alpha * 255.0F) << 24;
        // A zero alpha returns early with the RGB bits left at zero, which avoids dividing by zero
        // below.
        if (alpha <= 0.0F) {
            return color;
        }
        for (int component = 1; component < 4; component++) {
            // Divides alpha back out, so 0.502/0.502 gives 255. The cap at 1 matters when channels
            // animate at different rates and a colour channel runs ahead of alpha.
            color |= Math.round(Math.min(1.0F, components[component] / alpha) * 255.0F) << (24 - component * 8);
        }
        return color;
    }

    /**
     * Scales only the alpha byte and keeps the RGB bits. For example, alpha 0xFF at opacity 0.5
     * rounds 127.5 to 128, which is 0x80.
     */
    public static int alpha(int color, float opacity) {
        return color & 0x00FFFFFF | Math.round((color >>> 24) * opacity) << 24;
    }
}
