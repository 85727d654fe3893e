/*
 * Carries preview headers from the preview code to HUD listeners through one process-wide instance
 * reached with installed(). publish stores the header before it calls the listeners, so a listener
 * that reads currentHeader() during its call sees that same header.
 */
package club.jalsavex.qz_miner.chain.client.projection;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The single source of the preview facts the HUD shows: the preview publishes headers here and
 * the HUD subscribes. Absent (installed() is null) until the preview installs one.
 */
public final class ChainPreviewPresentationProjection {
    private static volatile ChainPreviewPresentationProjection installed;

    private final CopyOnWriteArrayList<Consumer<ChainPreviewPresentationHeader>> listeners = new CopyOnWriteArrayList<>();
    private volatile ChainPreviewPresentationHeader current;

    public static ChainPreviewPresentationProjection installed() {
        return installed;
    }

    public static void install(ChainPreviewPresentationProjection projection) {
        // Replaces any earlier instance without moving its listeners or its header; passing null
        // makes installed() return null again.
        installed = projection;
    }

    /** Null before the first header. */
    public ChainPreviewPresentationHeader currentHeader() {
        return current;
    }

    /** Makes the header current, then tells every subscriber in order of subscription. */
    public void publish(ChainPreviewPresentationHeader header) {
        // Listeners run on the publishing thread over a snapshot of the list, so a subscribe or
        // unsubscribe during publish only affects later headers. An exception from one listener
        // skips the rest, while the header is already current.
        current = header;
        for (Consumer<ChainPreviewPresentationHeader> listener : listeners) listener.accept(header);
    }

    public Subscription subscribe(Consumer<ChainPreviewPresentationHeader> listener) {
        // Wrapping the listener in a new method reference gives each subscription its own entry:
        // subscribing the same listener twice gives two calls per publish, and each unsubscribe
        // removes only its own entry.
        Consumer<ChainPreviewPresentationHeader> entry = Objects.requireNonNull(listener, "listener")::accept;
        listeners.add(entry);
        return () -> listeners.remove(entry);
    }

    public interface Subscription {
        void unsubscribe();
    }
}
