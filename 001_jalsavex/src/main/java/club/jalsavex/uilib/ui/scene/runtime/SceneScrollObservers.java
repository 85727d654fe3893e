/*
 * Keeps two registries: value observers that derive a value from each published scene geometry and
 * are called back only when that value changes, and input observers that are told when a
 * viewport's input is taken over. publish skips a repeat of the same geometry object with the same
 * revision, then walks a copy of the observers, so a callback may close itself or others. observe
 * clears the cached geometry so that the next publish reaches a newcomer even when nothing else
 * changed. input runs the matching takeover callbacks, collects their failures and rethrows the
 * first one after all of them have run.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;

/** 管理滚动状态观察者和输入接管通知。*/
final class SceneScrollObservers {
    private final Set<Observation<?>> observers = new LinkedHashSet<>();
    private final Set<InputObservation> inputs = new LinkedHashSet<>();
    private SceneGeometryView publishedGeometry;
    private long publishedRevision;

    <T> AutoCloseable observe(T initial,
                              Function<SceneGeometryView, T> read,
                              BiPredicate<T, T> same,
                              Consumer<T> changed) {
        // The callback gets the initial value at once, before registration, so a listener starts
        // in sync without waiting for a publish.
        changed.accept(initial);
        Observation<T> observation = new Observation<>(initial, read, same, changed);
        observers.add(observation);
        // Clearing the cached geometry defeats the early return in publish, so the new observation
        // reads real geometry even when the same view and revision are published again.
        publishedGeometry = null;
        return () -> observers.remove(observation);
    }

    void publish(SceneGeometryView geometry, long revision) {
        // Geometry is compared by identity together with revision. For example, publishing the
        // same view object with revision 7 twice runs the observers only once.
        if (publishedGeometry == geometry && publishedRevision == revision) return;
        publishedGeometry = geometry;
        publishedRevision = revision;
        // Iterates over a copy so callbacks may add or close observations. The contains check
        // skips any closed during this pass, and ones added during it wait for the next publish.
        for (Observation<?> observation : new ArrayList<>(observers)) {
            if (!observers.contains(observation)) continue;
            observation.publish(geometry);
        }
    }

    AutoCloseable observeInput(SceneNode viewport, Runnable takeover) {
        InputObservation observation = new InputObservation(viewport, takeover);
        inputs.add(observation);
        return () -> inputs.remove(observation);
    }

    void input(SceneNode viewport) {
        Throwable first = null;
        // A null viewport notifies every registration, otherwise only those registered for that
        // exact node. The notifying flag stops a takeover that re-enters input from running itself
        // again.
        for (InputObservation observation : new ArrayList<>(inputs)) {
            if (!inputs.contains(observation) || observation.notifying
                    || viewport != null && observation.viewport != viewport) continue;
            observation.notifying = true;
            try {
                observation.takeover.run();
            } catch (RuntimeException | Error error) {
                if (first == null) first = error;
                else if (error != first && !Arrays.asList(first.getSuppressed()).contains(error)) {
                    first.addSuppressed(error);
                }
            } finally {
                observation.notifying = false;
            }
        }
        if (first instanceof Error) throw (Error) first;
        if (first instanceof RuntimeException) throw (RuntimeException) first;
    }

    void clear() {
        observers.clear();
        inputs.clear();
        // Resetting the cached geometry lets the next publish run even with the same view and
        // revision.
        publishedGeometry = null;
    }

    private static final class InputObservation {
        final SceneNode viewport;
        final Runnable takeover;
        /**
         * True only while this registration's takeover is running.
         */
        boolean notifying;

        InputObservation(SceneNode viewport, Runnable takeover) {
            this.viewport = viewport;
            this.takeover = takeover;
        }
    }

    private static final class Observation<T> {
        private final Function<SceneGeometryView, T> read;
        private final BiPredicate<T, T> same;
        private final Consumer<T> changed;
        private T current;

        Observation(T initial,
                    Function<SceneGeometryView, T> read,
                    BiPredicate<T, T> same,
                    Consumer<T> changed) {
            current = initial;
            this.read = read;
            this.same = same;
            this.changed = changed;
        }

        void publish(SceneGeometryView geometry) {
            T next = read.apply(geometry);
            // Two nulls count as the same, and null against non-null always counts as a change.
            // The same predicate is consulted only when both values are non-null.
            if (current == null ? next == null : next != null && same.test(current, next)) return;
            current = next;
            changed.accept(next);
        }
    }
}
