/*
 * Read-only view of a state value, read through get by derivations and effects.
 */
package club.jalsavex.uilib.ui.reactive;

/** 可被派生与副作用读取的状态值。 */
public interface ReadableSignal<T> {
    T get();
}
