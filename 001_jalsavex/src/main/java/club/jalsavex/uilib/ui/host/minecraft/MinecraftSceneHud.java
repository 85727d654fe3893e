/*
 * Bridges Forge and FML client events to a scene page session drawn as part of the HUD. On each
 * client tick end and full overlay render, the code records whether a world, a connection and the
 * game HUD are all present. A change in world or connection identity ends the current session.
 * Only render events schedule present() on the reactive domain. present() lazily opens a session
 * whose host the session context owns, then draws a frame. Every state-changing call must run on
 * the thread that constructed the object, and close() unsubscribes before ending the session.
 */
package club.jalsavex.uilib.ui.host.minecraft;

import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.scene.host.ScenePage;
import club.jalsavex.uilib.ui.scene.host.ScenePageSession;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

/** Forge/FML 事件到场景 HUD 会话的线程受限适配器。 */
public final class MinecraftSceneHud implements AutoCloseable {
    private final ReactiveDomain domain;
    private final ScenePage page;
    private final BooleanSupplier visible;
    /**
     * Captured at construction, so the object must be built on the client thread that will deliver
     * events.
     */
    private final Thread clientThread = Thread.currentThread();
    /**
     * One cached Runnable, so the same instance is handed to domain.execute each time.
     */
    private final Runnable present = this::present;
    private ScenePageSession session;
    private Object world;
    private Object connection;
    /**
     * Recomputed on every update, and cleared by close, so a queued present() can see that it is
     * stale.
     */
    private boolean eligible;
    private boolean forgeRegistered, fmlRegistered, closed;

    public MinecraftSceneHud(ReactiveDomain domain, ScenePage page,
                             BooleanSupplier visible) {
        this.domain = Objects.requireNonNull(domain, "domain");
        this.page = Objects.requireNonNull(page, "page");
        this.visible = Objects.requireNonNull(visible, "visible");
    }

    /** 订阅 Forge 总线，并保证部分失败时清理半注册状态。 */
    public MinecraftSceneHud register() {
        checkThread();
        if (closed) throw new IllegalStateException("HUD 已结束");
        if (forgeRegistered && fmlRegistered) return this;
        try {
            forgeRegistered = true;
            MinecraftForge.EVENT_BUS.register(this);
            fmlRegistered = true;
            FMLCommonHandler.instance().bus().register(this);
        } catch (RuntimeException | Error failure) {
            try { close(); } catch (RuntimeException | Error suppressed) {
                if (suppressed != failure) failure.addSuppressed(suppressed);
            }
            throw failure;
        }
        return this;
    }

    @SubscribeEvent
    public void render(RenderGameOverlayEvent.Post event) {
        if (event.type == RenderGameOverlayEvent.ElementType.ALL) update(true);
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) update(false);
    }

    private void update(boolean render) {
        if (closed) return;
        // Reads the client singleton's current world, connection and screen state and forwards
        // them to the testable overload.
        Minecraft minecraft = Minecraft.func_71410_x();
        update(minecraft.field_71441_e, minecraft.func_147114_u(),
                (minecraft.field_71462_r == null)
                        && !minecraft.field_71474_y.field_74319_N,
                render);
    }

    /** 处理服务器边界和 HUD 可见性，并按需请求渲染下一帧。 */
    void update(Object nextWorld, Object nextConnection,
                boolean gameHudVisible, boolean render) {
        checkThread();
        if (closed) return;
        // Eligibility needs all three: for example, a null connection while a world is loaded
        // yields false, and present() then skips drawing.
        eligible = nextWorld != null && nextConnection != null && gameHudVisible;
        // Identity comparison: joining a different server replaces the connection, which ends the
        // old session so the next present() builds a fresh page.
        if (world != nextWorld || connection != nextConnection) {
            world = nextWorld;
            connection = nextConnection;
            endSession();
        }
        // Tick events only update state, and drawing is requested solely from render events.
        if (eligible && render) domain.execute(present);
    }

    private void present() {
        checkThread();
        if (closed || !eligible) return;
        // 读取可见性后重新检查关闭与资格状态。
        if (!visible.getAsBoolean() || closed || !eligible) return;
        if (session == null) {
            ScenePageSession opened = openSession(domain, page);
            // Opening runs page building, which may close the HUD or clear eligibility, so a
            // session opened too late is closed instead of stored.
            if (closed || !eligible) {
                opened.close();
                return;
            }
            session = opened;
        }
        session.frame();
    }

    private static ScenePageSession openSession(ReactiveDomain domain, ScenePage page) {
        MinecraftSceneHost host = new MinecraftSceneHost();
        // A one-element array lets the lambda record that the context took ownership of the host.
        boolean[] owned = {false};
        try {
            return ScenePageSession.open(domain, host, host, context -> {
                context.own(host);
                owned[0] = true;
                page.build(context);
            });
        } catch (RuntimeException | Error failure) {
            // Closes the host here only if it was never handed to the context, so it is not closed
            // twice.
            if (!owned[0]) {
                try { host.close(); } catch (RuntimeException | Error suppressed) {
                    if (suppressed != failure) failure.addSuppressed(suppressed);
                }
            }
            throw failure;
        }
    }

    private void endSession() {
        ScenePageSession closing = session;
        // Cleared before closing, so a failing close still leaves no stale session to reuse.
        session = null;
        if (closing != null) closing.close();
    }

    private void checkThread() {
        if (Thread.currentThread() != clientThread) {
            throw new IllegalStateException("HUD 必须在所属客户端线程执行");
        }
    }

    @Override
    public void close() {
        // Returns before the thread check, so a repeated close is a no-op on any thread.
        if (closed) return;
        checkThread();
        // Marked closed first, so update() and any queued present() return early from here on.
        closed = true;
        eligible = false;
        world = null;
        connection = null;
        // 先取消订阅，再结束会话。
        Throwable failure = null;
        if (forgeRegistered) {
            forgeRegistered = false;
            try { MinecraftForge.EVENT_BUS.unregister(this); }
            catch (RuntimeException | Error e) { failure = e; }
        }
        if (fmlRegistered) {
            fmlRegistered = false;
            try { FMLCommonHandler.instance().bus().unregister(this); }
            catch (RuntimeException | Error e) {
                if (failure == null) failure = e;
                else if (e != failure) failure.addSuppressed(e);
            }
        }
        // The session is ended last and even if unregistering failed. The first failure is
        // rethrown with its original type.
        try { endSession(); } catch (RuntimeException | Error e) {
            if (failure == null) failure = e;
            else if (e != failure) failure.addSuppressed(e);
        }
        if (failure instanceof Error) throw (Error) failure;
        if (failure instanceof RuntimeException) throw (RuntimeException) failure;
    }
}
