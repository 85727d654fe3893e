/*
 * Picks one handle to reveal, preferring the focus router's pending reveal over a locally
 * requested one, and scrolls each scrollable ancestor up to and including the layer boundary so
 * the handle's node comes into view. After a control preparation or a scroll that changes
 * something, the caller-supplied relayout runs so outer ancestors are measured against fresh
 * geometry. Along the scroll axis the rectangular delta is refined for clip masks that are not
 * rectangles, searching triangle pairs for the integer delta nearest the preferred one at which
 * the content overlaps the mask.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.scene.geometry.SceneClipRegion;
import club.jalsavex.uilib.ui.scene.geometry.SceneMesh;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometry;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.Objects;
import java.util.function.Supplier;

/** Resolves navigation reveal requests into ancestor scroll adjustments. */
final class SceneNavigationReveal {
  private final SceneRuntime runtime;
  private MountHandle pending;

  SceneNavigationReveal(SceneRuntime runtime) {
    this.runtime = runtime;
  }

  /** Registers a handle that should be revealed if it is still active. */
  void request(MountHandle target) {
    pending = target;
  }

  void clear() {
    pending = null;
  }

  /**
   * Consumes the focus router's pending reveal, or else the pending request,
   * and scrolls its scrollable ancestors within the layer boundary.
   */
  SceneGeometry reveal(SceneGeometry geometry, Supplier<SceneGeometry> relayout) {
    MountHandle focused = runtime.focusRouter().takeReveal();
    MountHandle target = focused == null ? pending : focused;
    // The local request is dropped even when the focus router's reveal wins.
    pending = null;
    if (!active(target)) return geometry;
    if (prepareTarget(target.node(), geometry)) {
      geometry = Objects.requireNonNull(relayout.get(), "geometry");
    }
    SceneNode boundary = geometry.layerBoundary(target.node());
    SceneNode ancestor = parentWithin(target.node(), boundary);
    // Relayouts can change focus or activity, so the walk stops once a focused target is no longer
    // owned by the router or a requested one is no longer active.
    while (ancestor != null && (focused != null ? runtime.focusRouter().owns(target) : active(target))) {
      if (ancestor.scrollable()
          && revealIn(ancestor, target.node(), geometry)) {
        geometry = Objects.requireNonNull(relayout.get(), "geometry");
      }
      // The boundary itself is processed, because parentWithin returns null only after reaching
      // it.
      ancestor = parentWithin(ancestor, boundary);
    }
    return geometry;
  }

  private boolean active(MountHandle target) {
    return target != null && target.active() && runtime.interactive(target.node());
  }

  private boolean prepareTarget(SceneNode node, SceneGeometry geometry) {
    if (node.control() != null
        && node.control().prepareNavigation(node, geometry.asControl(node))) {
      runtime.invalidateGeometry();
      return true;
    }
    return false;
  }

  private static SceneNode parentWithin(SceneNode node, SceneNode boundary) {
    // Returning null at the boundary stops the upward walk there.
    return node == boundary ? null : node.parent();
  }

  /**
   * Scrolls {@code ancestor} so that {@code target} becomes visible; returns
   * whether the scroll position changed.
   */
  private boolean revealIn(SceneNode ancestor, SceneNode target, SceneGeometry geometry) {
    SceneGeometryView local = geometry.asControl(ancestor);
    SceneGeometryView.Entry entry = local.get(ancestor);
    SceneGeometry.RevealRegion reveal = runtime.domain().readOnly(() ->
        SceneGeometry.revealTarget(target, ancestor, local));
    LayoutBox region = reveal == null ? null : reveal.box;
    if (entry == null || empty(region)) {
      return false;
    }
    LayoutBox window = SceneGeometry.revealWindow(ancestor, local);
    // A window with zero width or height has no room to reveal anything.
    if (window.width == 0 || window.height == 0) return false;
    boolean row = ancestor.axis() == SceneNode.Axis.ROW;
    long delta = SceneGeometry.revealDelta(
        row ? region.x : region.y,
        row ? region.width : region.height,
        row ? window.x : window.y,
        row ? window.width : window.height);
    // Adjust the rectangular delta for non-rectangular clip masks.
    delta = shapeVisibleDelta(entry, reveal.subject, window, delta, row);
    return runtime.revealScrollPosition(ancestor, entry, delta);
  }

  /**
   * Returns the scroll delta closest to {@code preferred} at which the subject
   * mesh overlaps a non-rectangular clip mask, testing triangle pairs with
   * separating axes along the scroll direction.
   */
  private static long shapeVisibleDelta(SceneGeometryView.Entry entry, SceneMesh subject,
                                        LayoutBox window, long preferred, boolean row) {
    // Without an inverse transform no scroll is proposed.
    if (entry.inverse == null) return 0L;
    // The ancestor's own world clip is brought into local space and limited to the visible window.
    SceneClipRegion mask = entry.ownWorldClip.transformed(entry.inverse)
        .intersect(SceneClipRegion.rectangle(window));
    if (mask.rectangular() || mask.unbounded() || mask.empty()) {
      // Only tessellated masks need the polygon search.
      return preferred;
    }
    SceneMesh shape = mask.mesh();
    // The delta is kept so that the resulting offset stays within zero and the scroll maximum;
    // with offset 30 and maximum 100 it is clamped to -30..70.
    long min = -entry.scrollOffset;
    long max = (long) entry.scrollMaximum - (long) entry.scrollOffset;
    preferred = Math.max(min, Math.min(max, preferred));
    // Scrolling by a delta moves content the opposite way, hence the negated translation; if the
    // clamped preferred delta already overlaps, it is kept.
    if (mask.intersects(subject.transformed(
        SceneTransform.translation(row ? -preferred : 0.0, row ? 0.0 : -preferred)))) {
      return preferred;
    }
    long best = Long.MAX_VALUE;
    for (int i = 0; i < subject.vertexCount(); i += 3) {
      for (int j = 0; j < shape.vertexCount(); j += 3) {
        // The search runs on the translation t, which is minus the delta, so its bounds are the
        // negated delta bounds.
        double lo = -max;
        double hi = -min;
        boolean possible = true;
        for (int source = 0; source < 2 && possible; source++) {
          SceneMesh edges = source == 0 ? subject : shape;
          int first = source == 0 ? i : j;
          for (int edge = 0; edge < 3; edge++) {
            int a = first + edge;
            int b = first + (edge + 1) % 3;
            // Edge normal of the current triangle; projecting both triangles on it gives
            // intervals, and the subject's interval moves by velocity times t.
            double nx = edges.y(a) - edges.y(b);
            double ny = edges.x(b) - edges.x(a);
            double velocity = row ? nx : ny;
            double s0 = Double.POSITIVE_INFINITY;
            double s1 = Double.NEGATIVE_INFINITY;
            double m0 = Double.POSITIVE_INFINITY;
            double m1 = Double.NEGATIVE_INFINITY;
            for (int k = 0; k < 3; k++) {
              double s = nx * subject.x(i + k) + ny * subject.y(i + k);
              double m = nx * shape.x(j + k) + ny * shape.y(j + k);
              s0 = Math.min(s0, s); s1 = Math.max(s1, s);
              m0 = Math.min(m0, m); m1 = Math.max(m1, m);
            }
            if (velocity == 0.0) {
              // A normal perpendicular to the scroll axis never changes; disjoint or merely
              // touching intervals rule out this pair for every delta.
              if (s1 <= m0 || m1 <= s0) possible = false;
              continue;
            }
            // The intervals overlap strictly for t between t0 and t1; dividing by a negative
            // velocity swaps them, hence the min and max.
            double t0 = (m0 - s1) / velocity;
            double t1 = (m1 - s0) / velocity;
            lo = Math.max(lo, Math.min(t0, t1));
            hi = Math.min(hi, Math.max(t0, t1));
            if (lo >= hi) possible = false;
          }
        }
        if (!possible) continue;
        // Valid deltas lie strictly between minus hi and minus lo, so e.g. 2.0 to 5.0 gives the
        // integers 3 and 4; snapping near-integers keeps an edge that only touches from being
        // chosen.
        long first = Math.max(min, (long) Math.floor(integerBoundary(-hi)) + 1L);
        long last = Math.min(max, (long) Math.ceil(integerBoundary(-lo)) - 1L);
        if (first <= last) {
          long candidate = Math.max(first, Math.min(last, preferred));
          // The closest candidate to the preferred delta wins, and on a tie the first pair found
          // is kept.
          if (best == Long.MAX_VALUE
              || Math.abs(candidate - preferred) < Math.abs(best - preferred)) {
            best = candidate;
          }
        }
      }
    }
    // If no triangle pair admits an integer delta, the clamped preferred delta is used.
    return best == Long.MAX_VALUE ? preferred : best;
  }

  private static double integerBoundary(double value) {
    double integer = Math.rint(value);
    // Values within four ulps of an integer, scaled by magnitude with a floor of one, are treated
    // as that integer.
    return Math.abs(value - integer) <= Math.ulp(Math.max(1.0, Math.abs(value))) * 4.0
        ? integer : value;
  }

  private static boolean empty(LayoutBox box) {
    return box == null || box.width == 0 || box.height == 0;
  }
}
