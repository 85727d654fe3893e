/*
 * Collects commands in call order and copies them into a PaintPlan on build; the builder stays
 * usable after build, and later additions do not reach plans already built.
 */
package club.jalsavex.uilib.ui.scene.paint;

import club.jalsavex.uilib.ui.scene.geometry.SceneClipRegion;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 逐条收集 PaintCommand 并构建 PaintPlan。
 */
public final class PaintPlanBuilder {
    private final List<PaintCommand> commands = new ArrayList<>();

    public PaintPlanBuilder add(PaintCommand command) {
        // Null commands are rejected here rather than at build.
        commands.add(Objects.requireNonNull(command, "command"));
        return this;
    }

    public PaintPlanBuilder addTransformed(PaintPlan plan, SceneTransform transform,
                                           SceneClipRegion clip) {
        // Each call transforms with a fresh Transformation, so commands shared between two
        // separately added plans are rebuilt separately.
        commands.addAll(plan.transformed(transform, clip).commands());
        return this;
    }

    public PaintPlan build() {
        return new PaintPlan(commands);
    }
}
