/*
 * Holds the width and height a node may use; the constructor rejects either one being negative
 * with IllegalArgumentException.
 */
package club.jalsavex.uilib.ui.scene.layout;

/** Exclusive available-size constraints for one node level. */
public final class Constraints {
    public final int availableWidth;
    public final int availableHeight;

    public Constraints(int availableWidth, int availableHeight) {
        if (availableWidth < 0 || availableHeight < 0)
            throw new IllegalArgumentException("可用空间不能为负");
        this.availableWidth = availableWidth;
        this.availableHeight = availableHeight;
    }
}
