// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package cpw.mods.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** Calls each registered object's @SubscribeEvent methods whose one parameter accepts the posted event. */
public class EventBus {
    private record Listener(Object owner, Method method) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public synchronized void register(Object owner) {
        for (Listener listener : listeners) if (listener.owner == owner) return;
        Set<String> seen = new HashSet<>();
        for (Class<?> type = owner.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                // An overridden subscriber is called once, through its override.
                if (!method.isAnnotationPresent(SubscribeEvent.class)
                        || !seen.add(method.getName() + Arrays.toString(method.getParameterTypes()))) continue;
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0]))
                    throw new IllegalArgumentException("@SubscribeEvent needs one Event parameter: " + method);
                method.setAccessible(true);
                listeners.add(new Listener(owner, method));
            }
        }
    }

    public synchronized void unregister(Object owner) {
        listeners.removeIf(listener -> listener.owner == owner);
    }

    /**
     * Delivers the event in registration order until a listener cancels it; a listener's exception
     * stops the post and propagates. Returns whether the event was cancelled.
     */
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            // Delivery stops at the first cancel here, unlike Forge, which orders listeners by
            // priority and still calls those marked to receive cancelled events.
            if (event.isCanceled()) break;
            if (!listener.method.getParameterTypes()[0].isInstance(event)) continue;
            if (!listeners.contains(listener)) continue;
            try {
                listener.method.invoke(listener.owner, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException r) throw r;
                if (cause instanceof Error r) throw r;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event.isCanceled();
    }
}
