/*
 * Mutable state value owned by a domain: get records the read through track, and set and changed
 * check write permission before invalidating dependents. set ignores values equal by
 * Objects.equals, while changed forces invalidation after an in-place mutation.
 */
package club.jalsavex.uilib.ui.reactive;

import java.util.Objects;

/** 可变状态值。 */
public final class Signal<T> extends Dependency implements ReadableSignal<T> {

    private T value;

    Signal(ReactiveDomain domain, T initial) {
        super(domain);
        this.value = initial;
    }

    @Override
    public T get() {
        track();
        return value;
    }

    /** 相等时保持幂等。 */
    public void set(T next) {
        domain.checkWrite();
        if (!Objects.equals(value, next)) {
            value = next;
            invalidateDependents();
        }
    }

    /** 显式报告被引用值已在原地改变。 */
    public void changed() {
        domain.checkWrite();
        invalidateDependents();
    }
}
