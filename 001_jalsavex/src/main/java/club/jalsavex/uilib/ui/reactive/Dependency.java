/*
 * The base for any reactively readable source. track links the domain's current tracker and this
 * source in both directions. invalidateDependents has the domain invalidate each recorded tracker.
 */
package club.jalsavex.uilib.ui.reactive;

import java.util.LinkedHashSet;
import java.util.Set;

/** 可被派生计算和副作用观察的响应式源头部件。 */
abstract class Dependency {
    final ReactiveDomain domain;
    private final Set<Tracker> dependents = new LinkedHashSet<>();

    Dependency(ReactiveDomain domain) { this.domain = domain; }

    final void track() {
        domain.checkAccess();
        // Reads outside any tracker, or by a disposed one, are not recorded.
        if (domain.tracker == null || domain.tracker.disposed) return;
        dependents.add(domain.tracker);
        domain.tracker.sources.add(this);
    }

    final void remove(Tracker tracker) { dependents.remove(tracker); }

    final void invalidateDependents() {
        domain.invalidate(() -> {
            // 通知期间依赖者自身可再次解除/登记订阅，必须枚举稳定快照。
            for (var tracker : new LinkedHashSet<>(dependents)) tracker.invalidate();
        });
    }
}
