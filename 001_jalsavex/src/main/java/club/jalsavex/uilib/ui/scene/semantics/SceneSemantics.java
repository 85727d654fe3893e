/*
 * Holds the semantic description attached to a scene node: a role, text values, state flags,
 * positions and ranges in Values, plus label and description node references, supported actions,
 * an exclusion flag and a focus redirect. Instances are built through Builder and do not change
 * afterwards. Any field may be null, meaning unspecified, which lets merge layer an override over
 * defaults field by field.
 */
package club.jalsavex.uilib.ui.scene.semantics;

import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class SceneSemantics {
    public enum Role { GROUP, LABEL, BUTTON, IMAGE, CHECKBOX, SWITCH, RADIO_GROUP, RADIO,
        TEXT_FIELD, TEXT_AREA, SLIDER, SCROLLBAR, LIST, LIST_ITEM, TABLE, ROW, COLUMN_HEADER,
        CELL, TREE, TREE_ITEM, TAB_LIST, TAB, TAB_PANEL, SELECT, LISTBOX, OPTION, MENU, MENU_ITEM }

    public enum Action {
        FOCUS, ACTIVATE, SET_TEXT, SUBMIT, INCREMENT, DECREMENT, SET_VALUE, EXPAND, COLLAPSE, SELECT
    }

    /**
     * Plain values compared by content; boxed types let null stand for unset, which merge skips
     * and equals still compares.
     */
    public static final class Values {
        public final Role role;
        public final String name;
        public final String description;
        public final String value;
        public final Boolean readOnly;
        public final Boolean selected;
        public final Boolean checked;
        public final Boolean mixed;
        public final Boolean expanded;
        public final Integer index;
        public final Integer count;
        public final Integer level;
        public final Integer row;
        public final Integer column;
        public final Integer rowCount;
        public final Integer columnCount;
        public final Double minimum;
        public final Double maximum;
        public final Double current;

        /**
         * Values reads from the outer Builder, so each build captures the builder's field values
         * as they are at that moment.
         */
        private Values(Builder b) {
            this.role = b.role;
            this.name = b.name;
            this.description = b.description;
            this.value = b.value;
            this.readOnly = b.readOnly;
            this.selected = b.selected;
            this.checked = b.checked;
            this.mixed = b.mixed;
            this.expanded = b.expanded;
            this.index = b.index;
            this.count = b.count;
            this.level = b.level;
            this.row = b.row;
            this.column = b.column;
            this.rowCount = b.rowCount;
            this.columnCount = b.columnCount;
            this.minimum = b.minimum;
            this.maximum = b.maximum;
            this.current = b.current;
        }

        /**
         * equals and hashCode both run over the same fields array, so they stay consistent; a new
         * field has to be added to fields as well.
         */
        @Override public boolean equals(Object other) {
            if (!(other instanceof Values)) return false;
            Values v = (Values) other;
            return Arrays.equals(fields(), v.fields());
        }
        private Object[] fields() {
            return new Object[] { role, name, description, value, readOnly, selected, checked, mixed,
                expanded, index, count, level, row, column, rowCount, columnCount, minimum, maximum, current };
        }
        @Override public int hashCode() { return Arrays.hashCode(fields()); }
    }

    /**
     * Null in labelledBy, describedBy, actions, excluded or focusTarget means the field was never
     * set, which differs from an empty list or set when merging.
     */
    public final Values values;
    public final List<SceneNode> labelledBy;
    public final List<SceneNode> describedBy;
    public final Set<Action> actions;
    public final Boolean excluded;
    public final SceneNode focusTarget;

    private SceneSemantics(Builder b) {
        this.values = new Values(b);
        this.labelledBy = copy(b.labelledBy);
        this.describedBy = copy(b.describedBy);
        // EnumSet.copyOf accepts an empty EnumSet, so an empty action set survives as an empty,
        // non-null set.
        this.actions = b.actions == null ? null : Collections.unmodifiableSet(java.util.EnumSet.copyOf(b.actions));
        this.excluded = b.excluded;
        this.focusTarget = b.focusTarget;
    }

    private static <T> List<T> copy(List<T> source) {
        return source == null ? null : Collections.unmodifiableList(new ArrayList<T>(source));
    }

    public static Builder builder() { return new Builder(); }
    public static Builder builder(Role role) { return new Builder().role(role); }
    public Builder toBuilder() { return new Builder(this); }

    /**
     * Starts from a copy of defaults and lets each non-null field of override replace it; lists
     * and the action set are replaced whole, not combined. For example, defaults with role BUTTON
     * and name OK, merged with an override whose only field is name Save, yield role BUTTON with
     * name Save.
     */
    public static SceneSemantics merge(SceneSemantics defaults, SceneSemantics override) {
        // When either side is null the other instance itself is returned, not a copy; both null
        // gives null.
        if (defaults == null) return override;
        if (override == null) return defaults;
        Builder b = defaults.toBuilder();
        Values v = override.values;
        if (v.role != null) b.role = v.role;
        if (v.name != null) b.name = v.name;
        if (v.description != null) b.description = v.description;
        if (v.value != null) b.value = v.value;
        if (v.readOnly != null) b.readOnly = v.readOnly;
        if (v.selected != null) b.selected = v.selected;
        if (v.checked != null) b.checked = v.checked;
        if (v.mixed != null) b.mixed = v.mixed;
        if (v.expanded != null) b.expanded = v.expanded;
        if (v.index != null) b.index = v.index;
        if (v.count != null) b.count = v.count;
        if (v.level != null) b.level = v.level;
        if (v.row != null) b.row = v.row;
        if (v.column != null) b.column = v.column;
        if (v.rowCount != null) b.rowCount = v.rowCount;
        if (v.columnCount != null) b.columnCount = v.columnCount;
        if (v.minimum != null) b.minimum = v.minimum;
        if (v.maximum != null) b.maximum = v.maximum;
        if (v.current != null) b.current = v.current;
        if (override.labelledBy != null) b.labelledBy = override.labelledBy;
        if (override.describedBy != null) b.describedBy = override.describedBy;
        // override.actions is an unmodifiable Set, so it is copied into a new EnumSet to fit the
        // builder field; an empty override set still wipes out the defaults' actions.
        if (override.actions != null) {
            b.actions = EnumSet.noneOf(Action.class);
            b.actions.addAll(override.actions);
        }
        if (override.excluded != null) b.excluded = override.excluded;
        if (override.focusTarget != null) b.focusTarget = override.focusTarget;
        return b.build();
    }

    /**
     * focusTarget is compared by reference, while the node lists use List.equals over their
     * elements.
     */
    @Override public boolean equals(Object other) {
        if (!(other instanceof SceneSemantics)) return false;
        SceneSemantics v = (SceneSemantics) other;
        return values.equals(v.values) && Objects.equals(labelledBy, v.labelledBy)
                && Objects.equals(describedBy, v.describedBy) && Objects.equals(actions, v.actions)
                && Objects.equals(excluded, v.excluded) && focusTarget == v.focusTarget;
    }
    @Override public int hashCode() {
        return Objects.hash(values, labelledBy, describedBy, actions, excluded, focusTarget);
    }

    /**
     * Collects optional fields; anything never set stays null and is treated as unspecified.
     */
    public static final class Builder {
        private Role role; private String name; private String description; private String value;
        private Boolean readOnly; private Boolean selected; private Boolean checked; private Boolean mixed;
        private Boolean expanded; private Boolean excluded; private Integer index; private Integer count;
        private Integer level; private Integer row; private Integer column; private Integer rowCount;
        private Integer columnCount; private Double minimum; private Double maximum; private Double current;
        private List<SceneNode> labelledBy; private List<SceneNode> describedBy; private EnumSet<Action> actions;
        private SceneNode focusTarget;

        private Builder() {}
        /**
         * Copies the actions into a new EnumSet so changes made through this builder cannot reach
         * the source's set; the node lists are reused as they are, since the setters replace them
         * instead of editing them.
         */
        private Builder(SceneSemantics s) {
            Values v = s.values;
            this.role = v.role; this.name = v.name; this.description = v.description; this.value = v.value;
            this.readOnly = v.readOnly; this.selected = v.selected; this.checked = v.checked; this.mixed = v.mixed;
            this.expanded = v.expanded; this.index = v.index; this.count = v.count; this.level = v.level;
            this.row = v.row; this.column = v.column; this.rowCount = v.rowCount; this.columnCount = v.columnCount;
            this.minimum = v.minimum; this.maximum = v.maximum; this.current = v.current;
            this.labelledBy = s.labelledBy; this.describedBy = s.describedBy;
            this.actions = s.actions == null ? null : EnumSet.noneOf(Action.class);
            if (actions != null) actions.addAll(s.actions);
            this.excluded = s.excluded; this.focusTarget = s.focusTarget;
        }

        public Builder focusTarget(SceneNode node) { this.focusTarget = node; return this; }
        public Builder role(Role v) { this.role = v; return this; }
        public Builder name(String v) { this.name = v; return this; }
        public Builder description(String v) { this.description = v; return this; }
        public Builder value(String v) { this.value = v; return this; }
        /**
         * The setters take primitives, so once a field is set it cannot be put back to null
         * through the builder.
         */
        public Builder readOnly(boolean v) { this.readOnly = v; return this; }
        public Builder selected(boolean v) { this.selected = v; return this; }
        public Builder checked(boolean v) { this.checked = v; return this; }
        public Builder mixed(boolean v) { this.mixed = v; return this; }
        public Builder expanded(boolean v) { this.expanded = v; return this; }
        public Builder excluded(boolean v) { this.excluded = v; return this; }
        /**
         * position writes index and count together; a later call to count overwrites count alone.
         */
        public Builder position(int index, int count) { this.index = index; this.count = count; return this; }
        public Builder level(int v) { this.level = v; return this; }
        public Builder count(int v) { this.count = v; return this; }
        public Builder tableSize(int rows, int columns) { this.rowCount = rows; this.columnCount = columns; return this; }
        /**
         * cell sets the same rowCount and columnCount that tableSize sets, so whichever is called
         * last wins.
         */
        public Builder cell(int row, int column, int rows, int columns) {
            this.row = row; this.column = column; this.rowCount = rows; this.columnCount = columns; return this;
        }
        public Builder range(double minimum, double maximum, double current) {
            this.minimum = minimum; this.maximum = maximum; this.current = current; return this;
        }
        /**
         * The array is cloned first, so the caller refilling its array afterwards does not change
         * the stored list.
         */
        public Builder labelledBy(SceneNode... nodes) { this.labelledBy = Arrays.asList(nodes.clone()); return this; }
        public Builder describedBy(SceneNode... nodes) { this.describedBy = Arrays.asList(nodes.clone()); return this; }
        /**
         * Replaces any earlier action set; calling it with no arguments gives an empty, non-null
         * set, which in merge removes every default action.
         */
        public Builder actions(Action... values) {
            this.actions = EnumSet.noneOf(Action.class);
            this.actions.addAll(Arrays.asList(values));
            return this;
        }
        /**
         * Each call yields a new instance from the current state, so the builder can be changed
         * and built again.
         */
        public SceneSemantics build() { return new SceneSemantics(this); }
    }
}
