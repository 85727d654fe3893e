// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.client.settings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A named key: held while its key is down, and counting the presses not yet taken. */
public class KeyBinding {
    private static final List<KeyBinding> ALL = new CopyOnWriteArrayList<>();

    private final String description;
    private final String category;
    private final int keyCode;
    private boolean pressed;
    private int presses;

    public KeyBinding(String description, int keyCode, String category) {
        this.description = description;
        this.keyCode = keyCode;
        this.category = category;
        ALL.add(this);
    }

    /** getIsKeyPressed: the key is held. */
    public boolean func_151470_d() { return pressed; }

    /** isPressed: takes one press, if any is left. */
    public boolean func_151468_f() {
        if (presses == 0) return false;
        presses--;
        return true;
    }

    public int func_151463_i() { return keyCode; }

    public String func_151464_g() { return description; }

    public String getCategory() { return category; }

    /** Holds or lets go of the binding; holding it counts a press. */
    public void setHeld(boolean down) {
        if (down) presses++;
        pressed = down;
    }

    /** onTick and setKeyBindState at once: a key went down or up. */
    public static void key(int keyCode, boolean down) {
        if (keyCode == 0) return;
        // Every binding on the key code is set here; Minecraft keeps one binding per key code, so
        // only that one changes.
        for (KeyBinding binding : ALL) if (binding.keyCode == keyCode) binding.setHeld(down);
    }
}
