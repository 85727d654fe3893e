/*
 * Lays out an OpenType math extended shape from its glyph parts along one axis so that its length
 * first reaches a target. build checks the parts, then tries extender repeat counts 0, 1, 2 and so
 * on, expanding the part list each time. It keeps the first count whose longest possible length,
 * with every joint shrunk to minOverlap, covers the target. equalExtension then spreads the
 * missing length evenly over the joints, and the Result holds each part's start offset and the
 * total advance. Unusable font data is reported as UnsupportedOperationException.
 */
package club.jalsavex.uilib.ui.scene.text.font;

import club.jalsavex.uilib.ui.scene.text.font.nativefont.MathData;
import club.jalsavex.uilib.ui.scene.text.math.MathAxis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * OpenType math extended shape assembly 算法。它只按 advance、connector 与重复 extender
 * 生成部件位置。
 */
public final class MathAssembly {
    /**
     * Cap on the expanded part count, checked before each list is built so that extender
     * repetition cannot grow without bound.
     */
    private static final int MAX_PARTS = 4096;
    private static final double MAX_ADVANCE = 1048576.0;

    private MathAssembly() {}

    public static final class Placement {
        public final MathData.Part part;
        /** rendered 坐标系沿轴向的 start offset。 */
        public final float offset;

        private Placement(MathData.Part part, double offset) {
            this.part = part;
            this.offset = (float)offset;
        }
    }

    public static final class Result {
        private final List<Placement> placements;
        /** assembly 沿轴向的 stretch advance。 */
        public final float stretchAdvance;
        /** 非纵向 assembly 不提供垂直 advance。 */
        public final float verticalAdvance;
        public final MathAxis axis;

        private Result(List<Placement> placements, double advance, MathAxis axis) {
            this.placements = Collections.unmodifiableList(placements);
            this.axis = axis;
            this.stretchAdvance = (float)advance;
            this.verticalAdvance = axis == MathAxis.VERTICAL
                ? this.stretchAdvance
                : Float.NaN;
        }

        public List<Placement> placements() { return placements; }
    }

    /** 重复 extender 最少次数，使总轴向长度第一次至少覆盖 targetAdvance。 */
    public static Result build(MathData.Assembly assembly, float targetAdvance) {
        // A non-finite or negative target is a caller error (IllegalArgumentException), while bad
        // font data is reported as unavailable; a part needs a positive glyph id, a positive
        // advance and both connectors between 0 and that advance.
        if (!Float.isFinite(targetAdvance) || targetAdvance < 0.0f) {
            throw new IllegalArgumentException("数学伸缩目标必须有限且非负");
        }
        if (assembly == null || assembly.parts().isEmpty()) throw unavailable("字体没有轴向 assembly");
        if (targetAdvance > MAX_ADVANCE) throw unavailable("目标超过浮点几何能力");
        if (!Float.isFinite(assembly.minOverlap) || assembly.minOverlap < 0.0f
            || !Float.isFinite(assembly.italicCorrection)) {
            throw unavailable("assembly 重叠或倾斜修正非法");
        }
        int fixed = 0;
        int extender = 0;
        for (MathData.Part part : assembly.parts()) {
            if (part.glyphId <= 0 || !Float.isFinite(part.fullAdvance) || part.fullAdvance <= 0.0f
                || !Float.isFinite(part.startConnector) || part.startConnector < 0.0f
                || part.startConnector > part.fullAdvance
                || !Float.isFinite(part.endConnector) || part.endConnector < 0.0f
                || part.endConnector > part.fullAdvance) {
                throw unavailable("assembly 部件度量非法");
            }
            if (part.extender) extender++;
            else fixed++;
        }
        double previousFull = -1.0;
        for (int repeats = 0;; repeats++) {
            long total = fixed + (long)extender * (long)repeats;
            if (total > MAX_PARTS) throw unavailable("assembly 超过部件数量上限 4096");
            if (total == 0) {
                if (extender == 0) throw unavailable("assembly 没有部件");
                continue;
            }
            List<MathData.Part> parts = new ArrayList<>((int)total);
            for (MathData.Part part : assembly.parts()) {
                int count = part.extender ? repeats : 1;
                for (int i = 0; i < count; i++) parts.add(part);
            }
            double full = 0.0, overlapTotal = 0.0;
            double[] overlaps = new double[parts.size() - 1];
            boolean valid = true;
            for (int i = 0; i < parts.size(); i++) {
                MathData.Part part = parts.get(i);
                full += part.fullAdvance;
                if (i > 0) {
                    // Each joint overlaps by the smaller of the two facing connectors, the most it
                    // can share, so full - overlapTotal is the shortest, natural length.
                    double overlap = Math.min(parts.get(i - 1).endConnector, part.startConnector);
                    if (overlap < assembly.minOverlap) valid = false;
                    overlaps[i - 1] = overlap;
                    overlapTotal += overlap;
                }
            }
            if (!valid) {
                // At repeats 0 a joint between two fixed parts may be too short, while inserting
                // an extender separates them, so that case tries again; a shortfall at any later
                // count is final.
                if (repeats == 0 && extender > 0) continue;
                throw unavailable("assembly 连接长度不足最小重叠");
            }
            // Longest reachable length, with every joint at minOverlap: two parts of advance 10
            // with connectors 4 and 3 and minOverlap 1 give overlap 3, natural length 17 and
            // maxLength 19.
            double maxLength = full - overlaps.length * (double)assembly.minOverlap;
            if (maxLength < targetAdvance) {
                if (extender == 0) throw unavailable("assembly 无 extender，无法达到目标");
                // From repeats 2 on, a count that adds no length shows that more extenders cannot
                // help, so it fails instead of looping up to the part cap.
                if (repeats > 1 && maxLength <= previousFull) {
                    throw unavailable("assembly extender 不能继续增加轴向长度");
                }
                previousFull = maxLength;
                continue;
            }
            // A target below the natural length is met by keeping full overlaps, not by shrinking;
            // in the example, target 18 gives start 18 and a shortage of 1.
            double start = Math.max(full - overlapTotal, targetAdvance);
            if (start > MAX_ADVANCE) throw unavailable("assembly 超过浮点几何能力");
            // removed is the common amount each joint gives up, capped per joint at overlap -
            // minOverlap; in the example the cap is 2, so the overlap becomes 2, the second part
            // starts at 8 and the total is 18.
            double removed = equalExtension(overlaps, assembly.minOverlap, start - (full - overlapTotal));
            List<Placement> placements = new ArrayList<>(parts.size());
            double offset = 0.0;
            for (int i = 0; i < parts.size(); i++) {
                placements.add(new Placement(parts.get(i), offset));
                if (i < overlaps.length) {
                    double overlap = overlaps[i] - Math.min(removed, overlaps[i] - assembly.minOverlap);
                    offset += parts.get(i).fullAdvance - overlap;
                }
            }
            return new Result(placements, offset + parts.get(parts.size() - 1).fullAdvance, assembly.axis);
        }
    }

    /**
     * Water-filling: finds the level x at which the sum of min(x, capacity - minOverlap) equals
     * shortage. Capacities 3, 5 and 10 with minOverlap 2 leave 1, 3 and 8; a shortage of 6 spends
     * 1 on all three, then 1.5 more on the last two, and returns 2.5 (1 + 2.5 + 2.5 = 6). With no
     * joints it returns 0.
     */
    private static double equalExtension(double[] capacities, double minOverlap, double shortage) {
        double[] remaining = capacities.clone();
        for (int i = 0; i < remaining.length; i++) remaining[i] -= minOverlap;
        Arrays.sort(remaining);
        double applied = 0.0;
        for (int i = 0; i < remaining.length; i++) {
            int count = remaining.length - i;
            double need = (remaining[i] - applied) * count;
            if (shortage <= need) return applied + shortage / count;
            shortage -= need;
            applied = remaining[i];
        }
        return applied;
    }

    private static UnsupportedOperationException unavailable(String message) {
        return new UnsupportedOperationException(message);
    }
}
