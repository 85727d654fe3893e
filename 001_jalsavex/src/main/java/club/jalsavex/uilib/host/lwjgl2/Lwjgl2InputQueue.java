/*
 * Drains the LWJGL2 mouse and keyboard event queues in one pass, interleaving them by event
 * timestamp and running the matching callback once per event; a queue whose device is not created
 * is skipped entirely.
 */
package club.jalsavex.uilib.host.lwjgl2;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * 按事件时间顺序合并LWJGL2的鼠标与键盘两个全局队列。
 *
 * <p>{@code hasMouse}/{@code hasKeyboard}表示队头确有事件，时间较早者先交付；空队列不调用{@code getEventNanoseconds}。</p>
 */
public final class Lwjgl2InputQueue {
    private Lwjgl2InputQueue() {}

    public static void drain(Runnable mouse, Runnable keyboard) {
        boolean hasMouse = Mouse.isCreated() && Mouse.next();
        boolean hasKeyboard = Keyboard.isCreated() && Keyboard.next();
        while (hasMouse || hasKeyboard) {
            // On equal timestamps the keyboard event goes first.
            if (hasKeyboard
                    && (!hasMouse || Keyboard.getEventNanoseconds() <= Mouse.getEventNanoseconds())
            ) {
                keyboard.run();
                hasKeyboard = Keyboard.next();
            } else {
                mouse.run();
                hasMouse = Mouse.next();
            }
        }
    }
}
