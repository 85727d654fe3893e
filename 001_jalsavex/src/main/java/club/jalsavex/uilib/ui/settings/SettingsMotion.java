/*
 * Maps the settings page animations to the current palette's motion specs. Presence animations use
 * the feedback spec with a budget of 4. Dialog slide and scroll motion use the spatial spec. All
 * three are suppliers read on demand, so a palette change takes effect the next time they are
 * read.
 */
package club.jalsavex.uilib.ui.settings;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.motion.MotionSpec;
import club.jalsavex.uilib.ui.scene.motion.PresenceOptions;
import club.jalsavex.uilib.ui.scene.motion.SceneMotion;
import club.jalsavex.uilib.ui.scene.motion.ScrollMotionOptions;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

/**
 * 将设置页面的动效映射到当前皮肤的运动角色和预算。
 */
final class SettingsMotion {
    final ReadableSignal<MotionSpec> spatial;
    final ReadableSignal<MotionSpec> feedback;
    private final ReadableSignal<PresenceOptions> presence;

    SettingsMotion(ReadableSignal<SceneAppearance.Palette> palette) {
        spatial = () -> palette.get().source.spatialMotion;
        feedback = () -> palette.get().source.feedbackMotion;
        presence = () -> new PresenceOptions(feedback.get()).budget(4);
    }

    SceneNode reveal(SceneNode node, ReadableSignal<Boolean> present) {
        return node.bind(SceneMotion.presence(present, presence));
    }

    SceneNode dialog(SceneNode layer, SceneNode window, ReadableSignal<Boolean> present) {
        window.bind(SceneMotion.presence(present, presence));
        // The layer slides from 16 units down to 0 while present is true and back when it turns
        // false; the window fades in or out through the presence binding.
        return layer.bind(SceneMotion.translateY(
                        () -> present.get() ? 0F : 16F, spatial))
                .add(window);
    }

    SceneNode scroll(SceneNode viewport) {
        // Scroll animation displacement is capped at 24 units.
        return viewport.bind(SceneMotion.scroll(() -> new ScrollMotionOptions(spatial.get())
                .maximumDisplacement(24)));
    }
}
