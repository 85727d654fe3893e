package club.jalsavex.uilib.ui.scene.layout;

import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Controlled child placement result. */
public final class ChildPlacements {
    /**
     * One child's box relative to its parent.
     */
    public static final class Entry {
        public final SceneNode child;
        public final LayoutBox relativeBox;
        /**
         * When true {@code relativeBox} is relative to the child's content
         * origin rather than its border box.
         */
        public final boolean contentBox;
        /**
         * Boxes made this way are relative to the child's border box.
         */
        public Entry(SceneNode child, LayoutBox relativeBox) {
            this(child, relativeBox, false);
        }
        private Entry(SceneNode child, LayoutBox relativeBox,
                boolean contentBox) {
            this.child = child;
            this.relativeBox = relativeBox;
            this.contentBox = contentBox;
        }
        /** Places a child with a content-box relative box. */
        public static Entry contentBox(SceneNode child,
                LayoutBox relativeBox) {
            return new Entry(child, relativeBox, true);
        }
    }

    private final List<Entry> entries;
    private final MeasuredSize contentSize;

    public ChildPlacements(List<Entry> entries) {
        this(entries, null);
    }

    /**
     * @param contentSize content extent, or null if not given
     */
    public ChildPlacements(List<Entry> entries,
            MeasuredSize contentSize) {
        // The list is copied, so later changes to the caller's list do not reach these placements.
        // The copy is read-only.
        this.entries = Collections.unmodifiableList(
                new ArrayList<Entry>(entries));
        this.contentSize = contentSize;
    }

    /** @return content extent, or null if not given */
    public MeasuredSize contentSize() { return contentSize; }
    public List<Entry> entries() { return entries; }
}
