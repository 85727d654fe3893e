/*
 * Base for dependency consumers: it keeps the sources it read in insertion order, can unlink
 * itself from all of them, and refuses use after disposal or outside its domain. Subclasses supply
 * invalidate.
 */
package club.jalsavex.uilib.ui.reactive;

import java.util.LinkedHashSet;
import java.util.Set;

/** 可作为依赖消费方的计算实体。 */
abstract class Tracker extends Dependency {

    final Set<Dependency> sources = new LinkedHashSet<>();
    boolean disposed;

    Tracker(ReactiveDomain domain) {
        super(domain);
    }

    final void detachSources() {
        for (Dependency source : sources) {
            source.remove(this);
        }
        sources.clear();
    }

    final void checkAlive() {
        domain.checkAccess();
        if (disposed) {
            throw new IllegalStateException("响应对象已释放");
        }
    }

    abstract void invalidate();
}
