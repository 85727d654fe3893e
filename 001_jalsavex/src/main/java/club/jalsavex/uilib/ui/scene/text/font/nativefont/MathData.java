/*
 * Immutable value classes for OpenType MATH glyph variants and glyph assemblies, returned by
 * FontFace's math queries. The private constructor keeps the outer class a pure namespace.
 */
package club.jalsavex.uilib.ui.scene.text.font.nativefont;

import club.jalsavex.uilib.ui.scene.text.math.MathAxis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** OpenType MATH 数据的只读值类型。 */
public final class MathData {
    private MathData() {}

    public static final class Variant {
        public final int glyphId;
        public final float stretchAdvance;
        public final float verticalAdvance;
        public final MathAxis axis;

        /**
         * Defaults the axis to VERTICAL, so the advance lands in both stretchAdvance and
         * verticalAdvance.
         */
        public Variant(int glyphId, float verticalAdvance) {
            this(glyphId, verticalAdvance, MathAxis.VERTICAL);
        }

        public Variant(int glyphId, float stretchAdvance, MathAxis axis) {
            this.glyphId = glyphId;
            this.axis = java.util.Objects.requireNonNull(axis, "axis");
            this.stretchAdvance = stretchAdvance;
            // verticalAdvance mirrors stretchAdvance only on the vertical axis. Any other axis
            // gives NaN, so only stretchAdvance is meaningful there.
            this.verticalAdvance = axis == MathAxis.VERTICAL ? stretchAdvance : Float.NaN;
        }
    }

    public static final class Part {
        public final int glyphId;
        public final float startConnector;
        public final float endConnector;
        public final float fullAdvance;
        public final boolean extender;

        public Part(int glyphId, float startConnector, float endConnector,
                    float fullAdvance, boolean extender) {
            this.glyphId = glyphId;
            this.startConnector = startConnector;
            this.endConnector = endConnector;
            this.fullAdvance = fullAdvance;
            this.extender = extender;
        }
    }

    /**
     * Ordered glyph parts with the minimum overlap between neighbours and an italic correction,
     * for the axis given.
     */
    public static final class Assembly {
        public final MathAxis axis;
        private final List<Part> parts;
        public final float minOverlap;
        public final float italicCorrection;

        public Assembly(List<Part> parts, float minOverlap, float italicCorrection) {
            this(parts, minOverlap, italicCorrection, MathAxis.VERTICAL);
        }

        public Assembly(List<Part> parts, float minOverlap,
                        float italicCorrection, MathAxis axis) {
            this.axis = java.util.Objects.requireNonNull(axis, "axis");
            // Copies the caller's list, so later edits to it do not reach the assembly. A null
            // list or a null part throws NullPointerException.
            List<Part> safe = new ArrayList<>(parts);
            for (Part part : safe) Objects.requireNonNull(part, "part");
            // Callers cannot add, remove or replace parts through parts().
            this.parts = Collections.unmodifiableList(safe);
            this.minOverlap = minOverlap;
            this.italicCorrection = italicCorrection;
        }

        public List<Part> parts() { return parts; }
    }
}
