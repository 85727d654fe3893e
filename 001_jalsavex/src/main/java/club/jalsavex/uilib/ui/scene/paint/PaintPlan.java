/*
 * Immutable ordered list of paint commands, with whole-plan rewrites and a layered view of the
 * image resource branches. transformed and presented pass each command through
 * PaintCommand.withGeometry or presented. Transformation and Presentation each keep one identity
 * map across apply calls, so commands shared between plans, or between a plan and a branch plan,
 * come out as shared results. resourceLayers walks the branch plans breadth first: ready overlays
 * join the current layer, while pending and failed plans go to the next.
 */
package club.jalsavex.uilib.ui.scene.paint;

import club.jalsavex.uilib.ui.scene.geometry.SceneClipRegion;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * 产出物:有序 PaintCommand 清单,由平台后端消费。
 */
public final class PaintPlan {
    private final List<PaintCommand> commands;

    PaintPlan(List<PaintCommand> commands) {
        // The list is copied, so later changes to the caller's list, such as a builder adding more
        // commands, do not reach this plan.
        this.commands = Collections.unmodifiableList(new ArrayList<>(commands));
    }

    public List<PaintCommand> commands() {
        return commands;
    }

    /** 对整份清单施加变换与外部裁剪区域。 */
    public PaintPlan transformed(SceneTransform transform, SceneClipRegion clip) {
        // Each call uses a fresh Transformation, so sharing holds only within this plan.
        return transformation(transform, clip).apply(this);
    }

    /** 可复用的变换；同一实例内已变换过的命令共享同一结果引用。 */
    public static Transformation transformation(SceneTransform transform, SceneClipRegion clip) {
        return new Transformation(Objects.requireNonNull(transform), Objects.requireNonNull(clip));
    }

    public static final class Transformation {
        private final SceneTransform transform;
        private final SceneClipRegion clip;
        /**
         * Lives as long as the instance, so plans applied one after another share their rebuilt
         * commands.
         */
        private final Map<PaintCommand, PaintCommand> mapped = new IdentityHashMap<>();

        private Transformation(SceneTransform transform, SceneClipRegion clip) {
            this.transform = transform;
            this.clip = clip;
        }

        public PaintPlan apply(PaintPlan plan) {
            return plan.transformed(transform, clip, mapped);
        }
    }

    PaintPlan transformed(SceneTransform transform, SceneClipRegion clip,
                          Map<PaintCommand, PaintCommand> mapped) {
        // An identity pass with no clip returns this plan only when every command already has
        // scene geometry; an empty plan qualifies.
        if (transform.identity() && clip.unbounded()) {
            boolean marked = true;
            for (PaintCommand command : commands) {
                if (!command.sceneGeometry) { marked = false; break; }
            }
            if (marked) return this; // 恒等变换且所有命令已带场景几何，无需重建。
        }
        List<PaintCommand> result = new ArrayList<>();
        // One map serves every command and its branches.
        for (PaintCommand command : commands) result.add(command.withGeometry(transform, clip, mapped));
        return new PaintPlan(result);
    }

    /** 平移、调整透明度并按 clip 限制本清单；opacity 须在 0 到 1 之间。 */
    public PaintPlan presented(int dx, int dy, float opacity, LayoutBox clip) {
        if (!Float.isFinite(opacity) || opacity < 0f || opacity > 1f) {
            throw new IllegalArgumentException("片段透明度须在0到1之间");
        }
        return presentation(dx, dy, opacity, clip).apply(this);
    }

    public static Presentation presentation(int dx, int dy, float opacity, LayoutBox clip) {
        if (!Float.isFinite(opacity) || opacity < 0f || opacity > 1f) {
            throw new IllegalArgumentException("片段透明度须在0到1之间");
        }
        return new Presentation(dx, dy, opacity, clip);
    }

    public static final class Presentation {
        private final int dx;
        private final int dy;
        private final float opacity;
        private final LayoutBox clip;
        private final Map<PaintCommand, PaintCommand> mapped = new IdentityHashMap<>();

        private Presentation(int dx, int dy, float opacity, LayoutBox clip) {
            this.dx = dx;
            this.dy = dy;
            this.opacity = opacity;
            this.clip = clip;
        }

        public PaintPlan apply(PaintPlan plan) {
            return plan.presented(dx, dy, opacity, clip, mapped);
        }
    }

    PaintPlan presented(int dx, int dy, float opacity, LayoutBox clip,
                        Map<PaintCommand, PaintCommand> mapped) {
        // A no-op presentation returns the same plan reference, and this also holds for branch
        // plans reached recursively.
        if (dx == 0 && dy == 0 && opacity == 1f && clip == null) return this;
        List<PaintCommand> result = new ArrayList<>();
        for (PaintCommand command : commands)
            result.add(command.presented(dx, dy, opacity, clip, mapped));
        return new PaintPlan(result);
    }

    /**
     * 按资源分支分层返回命令：readyOverlay 并入当前层，pendingPaint 与 failedPaint
     * 进入下一层；每个清单只收录一次。无资源分支时复用既有清单引用。
     */
    public List<List<PaintCommand>> resourceLayers() {
        // Only top-level commands are checked. Without branches, the commands list itself is the
        // single layer, or there are no layers if it is empty.
        if (!hasResourceBranches()) {
            return commands.isEmpty() ? Collections.emptyList() : Collections.singletonList(commands);
        }
        // Example: a plan [A], where A has ready R=[r], pending P=[p] and failed F=[f], yields
        // [[A, r], [p, f]].
        List<List<PaintCommand>> layers = new ArrayList<>();
        // Identity set, so a plan reached from several commands is listed only once.
        Set<PaintPlan> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        List<PaintPlan> segments = new ArrayList<>();
        segments.add(this);
        while (!segments.isEmpty()) {
            List<PaintCommand> layer = new ArrayList<>();
            List<PaintPlan> next = new ArrayList<>();
            // An index loop is used because ready overlays appended during the loop must be
            // visited in the same pass.
            for (int i = 0; i < segments.size(); i++) {
                PaintPlan segment = segments.get(i);
                if (!visited.add(segment)) continue;
                layer.addAll(segment.commands);
                for (PaintCommand command : segment.commands) {
                    if (command.readyOverlay != null) segments.add(command.readyOverlay);
                    if (command.pendingPaint != null) next.add(command.pendingPaint);
                    // A failed plan that is the same reference as the pending plan has already
                    // been queued.
                    if (command.failedPaint != null && command.failedPaint != command.pendingPaint) {
                        next.add(command.failedPaint);
                    }
                }
            }
            // A level whose plans were all visited before, or held no commands, adds no layer.
            if (!layer.isEmpty()) layers.add(Collections.unmodifiableList(layer));
            segments = next;
        }
        return Collections.unmodifiableList(layers);
    }

    private boolean hasResourceBranches() {
        for (int i = 0; i < commands.size(); i++) {
            PaintCommand command = commands.get(i);
            if (command.readyOverlay != null || command.pendingPaint != null
                    || command.failedPaint != null) return true;
        }
        return false;
    }

    /** 按 {@link #resourceLayers()} 的层次与承载顺序暴露递归资源命令。 */
    public void visitResources(Consumer<PaintCommand> visitor) {
        for (List<PaintCommand> layer : resourceLayers()) {
            for (PaintCommand command : layer) visitor.accept(command);
        }
    }

    /** 扁平视图:保持分层顺序，多层时分配新列表. */
    public List<PaintCommand> resourceCommands() {
        List<List<PaintCommand>> layers = resourceLayers();
        if (layers.isEmpty()) return Collections.emptyList();
        // A single layer is returned directly, and it may be this plan's own commands list.
        if (layers.size() == 1) return layers.get(0);
        List<PaintCommand> resources = new ArrayList<>();
        for (List<PaintCommand> layer : layers) resources.addAll(layer);
        return Collections.unmodifiableList(resources);
    }
}
