/*
 * Immutable, ordered sequence of steps, each of which either sets a logical font size or marks
 * superscript or subscript. Every append copies the current list into a new instance, so an
 * instance never changes once shared; then joins two sequences, and hasScript tells whether any
 * step is a marker.
 */
package club.jalsavex.uilib.ui.scene.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class TextScript {
    /**
     * Steps are only made by appendEm and appendScript, so exactly one of the two fields is
     * non-null.
     */
    public static final class Step {
        /** 非空表示设置逻辑字号。 */
        public final Float em;
        /** 非空表示上标（true）或下标（false）；空值表示本步骤只设置字号。 */
        public final Boolean superscript;
        private Step(Float em, Boolean superscript) {
            this.em = em;
            this.superscript = superscript;
        }
        @Override public boolean equals(Object value) {
            if (!(value instanceof Step)) return false;
            Step s = (Step)value;
            return Objects.equals(em, s.em) && Objects.equals(superscript, s.superscript);
        }
        @Override public int hashCode() { return Objects.hash(em, superscript); }
    }

    public static final TextScript NONE = new TextScript(Collections.emptyList());
    private final List<Step> steps;
    /**
     * The list is wrapped, not copied; every caller here passes a fresh list that nothing else
     * keeps.
     */
    private TextScript(List<Step> steps) { this.steps = Collections.unmodifiableList(steps); }
    public List<Step> steps() { return steps; }

    /** 追加字号步骤。 */
    public TextScript appendEm(float em) {
        // Same bounds as TextStyle's size: for example 0, -2, NaN or 40000 throw.
        if (!Float.isFinite(em) || em <= 0f || em > 32767f) {
            throw new IllegalArgumentException("无效字号");
        }
        return append(new Step(em, null));
    }

    /** true 表示 superscript，false 表示 subscript。 */
    public TextScript appendScript(boolean superscript) {
        return append(new Step(null, superscript));
    }

    private TextScript append(Step step) {
        List<Step> copy = new ArrayList<>(steps);
        copy.add(step);
        return new TextScript(copy);
    }

    /** 在本轨迹之后追加另一轨迹的步骤。 */
    public TextScript then(TextScript other) {
        // Appending an empty script returns this unchanged; a null argument throws
        // NullPointerException.
        if (other.steps.isEmpty()) return this;
        List<Step> copy = new ArrayList<>(steps);
        copy.addAll(other.steps);
        return new TextScript(copy);
    }

    public boolean hasScript() {
        for (Step step : steps) if (step.superscript != null) return true;
        return false;
    }

    @Override public boolean equals(Object value) {
        return value instanceof TextScript && steps.equals(((TextScript)value).steps);
    }
    @Override public int hashCode() { return steps.hashCode(); }
}
