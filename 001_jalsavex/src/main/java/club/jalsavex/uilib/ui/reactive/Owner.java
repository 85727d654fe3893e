/*
 * A tree of disposal scopes within one domain. Each owner holds child owners and closeable
 * resources. dispose tears down children first, then resources newest-first, then unlinks from the
 * parent. Every mutation passes checkWrite, and a disposed owner rejects new children, resources
 * and moves.
 */
package club.jalsavex.uilib.ui.reactive;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** 响应式存在的父子所有权节点，释放时先清理子级再清理自身资源。 */
public final class Owner implements AutoCloseable {
    private final ReactiveDomain domain;
    private final List<Owner> children = new ArrayList<>();
    private final List<AutoCloseable> resources = new ArrayList<>();
    private Owner parent;
    private boolean disposed;

    Owner(ReactiveDomain domain) { this.domain = domain; }

    public Owner child() {
        checkAlive();
        var child = new Owner(domain);
        child.moveTo(this); return child;
    }

    public void own(AutoCloseable resource) {
        checkAlive(); resources.add(Objects.requireNonNull(resource, "resource"));
    }

    /** 把作用域挂到另一个父级下；传入 null 时脱离父级。 */
    public void moveTo(Owner nextParent) {
        // Passing null skips the checks below and only detaches this owner.
        checkAlive();
        if (nextParent != null) {
            nextParent.checkAlive();
            if (nextParent.domain != domain) throw new IllegalArgumentException("作用域不可跨域转移");
            // The walk goes up from the new parent. Reaching this owner means the move would
            // create a cycle.
            for (var cursor = nextParent; cursor != null; cursor = cursor.parent) {
                if (cursor == this) throw new IllegalArgumentException("作用域不能包含自身");
            }
        }
        // Unlinking before relinking keeps this owner in at most one parent's children list.
        if (parent != null) parent.children.remove(this);
        parent = nextParent;
        if (parent != null) parent.children.add(this);
    }

    public boolean isDisposed() { domain.checkAccess(); return disposed; }

    private void checkAlive() {
        domain.checkWrite();
        if (disposed) throw new IllegalStateException("作用域已释放");
    }

    public void dispose() {
        domain.checkWrite();
        if (disposed) return;
        // It is marked first, so a re-entrant dispose returns at once.
        disposed = true;
        Throwable failure = null;
        // A copy is iterated because each child's dispose removes itself from this list.
        for (var child : new ArrayList<>(children)) {
            try { child.dispose(); } catch (Throwable problem) {
                // The first failure is kept and later ones are added as suppressed, so every
                // remaining child and resource is still closed.
                if (failure == null) failure = problem;
                else if (problem != failure) failure.addSuppressed(problem);
            }
        }
        children.clear();
        // Reverse order closes the most recently owned resource first. Owning A then B closes B,
        // then A.
        for (int i = resources.size() - 1; i >= 0; i--) {
            try { resources.get(i).close(); } catch (Throwable problem) {
                if (failure == null) failure = problem;
                else if (problem != failure) failure.addSuppressed(problem);
            }
        }
        resources.clear();
        if (parent != null) { parent.children.remove(this); parent = null; }
        // Errors and runtime exceptions are rethrown as they are. Checked exceptions from close
        // are wrapped in IllegalStateException.
        if (failure instanceof Error error) throw error;
        if (failure instanceof RuntimeException error) throw error;
        if (failure != null) throw new IllegalStateException("作用域释放失败", failure);
    }

    @Override
    public void close() { dispose(); }
}
