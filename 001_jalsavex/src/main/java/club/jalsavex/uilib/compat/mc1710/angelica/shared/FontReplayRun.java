/*
 * Collects flat TEXT paint plans with a compatible font context and host snapshot into one
 * bounded, single-use run. The constructor seeds the chain, accepts tests a candidate before
 * append adds it, and run merges the chain in insertion order and replays it once through the sink
 * under the source snapshot; after run or cancel, append and run throw.
 */
package club.jalsavex.uilib.compat.mc1710.angelica.shared;

import club.jalsavex.uilib.host.client.font.compat.OptionalFontHostBridge;
import club.jalsavex.uilib.host.client.font.context.FontRenderContext;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;

import java.util.Objects;

/** 可合并回放的有界font绘制区间。 */
final class FontReplayRun implements Runnable {
    /**
     * Singly linked node; commandCount is taken once when the node is built and is what append
     * charges against the run's budget.
     */
    static final class Addition {
        final PaintPlan plan;
        final int commandCount;
        Addition next;

        Addition(PaintPlan plan) {
            this.plan = plan;
            this.commandCount = plan.commands().size();
        }
    }

    /**
     * Cap on commands across all plans of one run; with 4000 already held, a further plan is
     * accepted only if it has at most 96 commands.
     */
    private static final int MAX_COMMANDS = 4096;

    private final OptionalFontHostBridge.ReplaySink sink;
    private final FontRenderContext context;
    private final HostProgramSnapshot source;
    private Addition first;
    private Addition last;
    private int commandCount;

    FontReplayRun(OptionalFontHostBridge.ReplaySink sink, PaintPlan plan,
            FontRenderContext context, HostProgramSnapshot source) {
        this.sink = Objects.requireNonNull(sink, "sink");
        this.context = Objects.requireNonNull(context, "context");
        this.source = source;
        if (!eligible(plan)) throw new IllegalArgumentException("只有有界flat TEXT计划可加入font run");
        this.first = this.last = new Addition(plan);
        this.commandCount = first.commandCount;
    }

    /**
     * Rejects empty plans, plans over the cap, and any command that is not TEXT or still carries a
     * pending or failed paint, a ready overlay or a branch source.
     */
    static boolean eligible(PaintPlan plan) {
        if (plan.commands().isEmpty() || plan.commands().size() > MAX_COMMANDS) return false;
        for (PaintCommand command : plan.commands()) {
            if (command.kind != PaintCommand.Kind.TEXT || command.pendingPaint != null
                    || command.failedPaint != null || command.readyOverlay != null
                    || command.branchSource != null) {
                return false;
            }
        }
        return true;
    }

    boolean accepts(PaintPlan plan, FontRenderContext context, HostProgramSnapshot source) {
        return first != null
                && eligible(plan)
                && plan.commands().size() <= MAX_COMMANDS - commandCount
                && FontReplayCompatibility.same(this.context, context, this.source, source);
    }

    /**
     * Only the remaining capacity is checked here, not eligibility or compatibility; the
     * subtraction form keeps the comparison within int range because commandCount never exceeds
     * MAX_COMMANDS.
     */
    void append(Addition addition) {
        if (first == null) throw new IllegalStateException("font run已消费或取消");
        if (addition.commandCount > MAX_COMMANDS - commandCount) {
            throw new IllegalStateException("font run命令容量超限");
        }
        last.next = addition;
        last = addition;
        commandCount += addition.commandCount;
    }

    @Override
    public void run() {
        Addition plans = first;
        if (plans == null) throw new IllegalStateException("font run不能重复回放");
        // Clearing before merging and drawing makes the run single-use even when the builder or
        // the draw throws.
        cancel();
        final PaintPlan merged;
        // A lone plan is passed on as is; several are flattened command by command into one plan.
        if (plans.next == null) {
            merged = plans.plan;
        } else {
            PaintPlanBuilder builder = new PaintPlanBuilder();
            for (Addition part = plans; part != null; part = part.next) {
                for (PaintCommand command : part.plan.commands()) builder.add(command);
            }
            merged = builder.build();
        }
        HostProgramSnapshot.replay(source, () -> sink.draw(merged, context));
    }

    void cancel() {
        first = last = null;
        commandCount = 0;
    }
}
