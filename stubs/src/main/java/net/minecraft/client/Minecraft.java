// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.client;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.PlayerControllerMP;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.I18n;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraft.client.resources.IResourcePack;
import net.minecraft.client.resources.ReloadableResourceManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.integrated.IntegratedServer;

import org.lwjgl.opengl.Display;

/** The client: the thread that made it is the client thread; tasks from other threads wait in a queue. */
public class Minecraft {
    private static Minecraft instance;

    public GuiScreen field_71462_r;
    public GameSettings field_71474_y = new GameSettings();
    public FontRenderer field_71466_p = new FontRenderer();
    public EntityClientPlayerMP field_71439_g;
    public WorldClient field_71441_e;
    public PlayerControllerMP field_71442_b;
    private List<IResourcePack> field_110449_ao = new ArrayList<>();
    private final TextureManager textures = new TextureManager();
    private final ReloadableResourceManager resources = new ReloadableResourceManager(Minecraft.class.getClassLoader());
    private NetHandlerPlayClient connection;
    private IntegratedServer server;
    private final Thread thread = Thread.currentThread();
    private final Queue<ListenableFutureTask<Object>> tasks = new ConcurrentLinkedQueue<>();
    /** The screen shown when no screen is open and no world is loaded; the launcher sets it. */
    public Supplier<GuiScreen> mainMenu = () -> null;

    public Minecraft() {
        instance = this;
        // Translations are read first on every reload, before any other listener runs.
        resources.func_110542_a(manager -> I18n.load(manager, resources.domains(), field_71474_y.field_74363_ab));
    }

    public static Minecraft func_71410_x() { return instance; }

    public IReloadableResourceManager func_110442_L() { return resources; }

    public TextureManager func_110434_K() { return textures; }

    public NetHandlerPlayClient func_147114_u() { return connection; }

    public boolean func_71356_B() { return server != null; }

    public IntegratedServer func_71401_C() { return server; }

    public boolean func_152345_ab() { return Thread.currentThread() == thread; }

    /** Queues the task for the client thread; runScheduledTasks() runs it. */
    public ListenableFuture<Object> func_152344_a(Runnable task) {
        ListenableFutureTask<Object> future = ListenableFutureTask.create(task, null);
        // The task is queued even when called on the client thread, unlike the game, which runs a
        // task from its own thread at once.
        tasks.add(future);
        return future;
    }

    /** Runs the queued tasks on the client thread, once per tick. */
    public void runScheduledTasks() {
        for (ListenableFutureTask<Object> task; (task = tasks.poll()) != null; ) task.run();
    }

    /**
     * Joins the integrated server's world as the given player; the client and server ends of the
     * connection know each other, and the client's player and world mirror the server's.
     */
    public void joinIntegratedServer(IntegratedServer integrated, EntityPlayerMP player) {
        connection = new NetHandlerPlayClient(new NetHandlerPlayServer(player));
        field_71442_b = new PlayerControllerMP(connection);
        integrated.func_71203_ab().field_72404_b.add(player);
        server = integrated;
        field_71441_e = new WorldClient(player.field_70170_p);
        field_71439_g = new EntityClientPlayerMP(player.func_70005_c_());
        field_71439_g.field_70170_p = field_71441_e;
        field_71439_g.field_71071_by = player.field_71071_by;
        field_71439_g.field_70165_t = player.field_70165_t;
        field_71439_g.field_70163_u = player.field_70163_u;
        field_71439_g.field_70161_v = player.field_70161_v;
    }

    /** Leaves the world: no world, player, connection or server remain. */
    public void leaveServer() {
        if (server != null && connection != null) server.func_71203_ab().field_72404_b.remove(connection.server.field_147369_b);
        server = null;
        connection = null;
        field_71442_b = null;
        field_71441_e = null;
        field_71439_g = null;
    }

    /** Closes the current screen and opens the given one; null shows the game, or the main menu when no world is loaded. */
    public void func_147108_a(GuiScreen screen) {
        if (field_71462_r != null) field_71462_r.func_146281_b();
        // The game also shows its game-over screen when null is given while the player is dead,
        // and takes input focus for play; this stub does neither.
        if (screen == null && field_71441_e == null) screen = mainMenu.get();
        field_71462_r = screen;
        if (screen != null) {
            screen.setWorldAndResolution(this);
            screen.func_73866_w_();
        }
    }

    /** How many pixels one GUI unit spans: the largest factor that leaves at least 320x240 units. */
    public int guiScale() {
        // This is always the automatic factor, unlike the game, which also caps it by the
        // GUI-scale setting.
        int scale = 1;
        while (Display.getWidth() / (scale + 1) >= 320 && Display.getHeight() / (scale + 1) >= 240) scale++;
        return scale;
    }

    /** refreshResources: reloads the resource manager with the default packs. */
    public void func_110436_a() { resources.reload(field_110449_ao); }

    /** Shows the frame drawn since the last call. */
    public void func_147120_f() { Display.update(); }

    /** shutdownMinecraftApplet: closes the window. */
    public void func_71405_e() { Display.destroy(); }
}
