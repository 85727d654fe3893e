/*
 * Fans chain events out to the subscribers registered here; MyMod registers one that logs mode
 * switches.
 */
package club.jalsavex.qz_miner.chain.eventbus;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Hands chain events to every subscriber, on the publishing thread, in order of subscription. */
public final class ChainEventBus {
    private final CopyOnWriteArrayList<Consumer<Object>> subscribers = new CopyOnWriteArrayList<>();

    public void subscribe(Consumer<Object> subscriber) {
        // Subscribers cannot be removed, and a subscriber added twice is called twice for each
        // event.
        subscribers.add(Objects.requireNonNull(subscriber, "subscriber"));
    }

    public void publish(Object event) {
        Objects.requireNonNull(event, "event");
        // A subscriber added during publish misses the current event; an exception from a
        // subscriber reaches the publisher and the remaining subscribers are skipped.
        for (Consumer<Object> subscriber : subscribers) subscriber.accept(event);
    }
}
