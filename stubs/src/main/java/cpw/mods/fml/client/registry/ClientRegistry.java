// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package cpw.mods.fml.client.registry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.settings.KeyBinding;

public final class ClientRegistry {
    /**
     * Bindings are kept in this list, and a duplicate is skipped; FML instead appends each one to
     * the game settings' key-binding array.
     */
    private static final List<KeyBinding> BINDINGS = new CopyOnWriteArrayList<>();

    private ClientRegistry() {}

    /** Adds the binding to the game's controls. */
    public static void registerKeyBinding(KeyBinding binding) { if (!BINDINGS.contains(binding)) BINDINGS.add(binding); }

    /** The registered bindings. */
    public static List<KeyBinding> bindings() { return List.copyOf(BINDINGS); }
}
