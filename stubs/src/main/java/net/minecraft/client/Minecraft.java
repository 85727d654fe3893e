// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.client;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraft.client.resources.IResourcePack;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.server.integrated.IntegratedServer;

public class Minecraft {
    private static Minecraft instance;

    public GuiScreen field_71462_r;
    public GameSettings field_71474_y = new GameSettings();
    public FontRenderer field_71466_p = new FontRenderer();
    public EntityClientPlayerMP field_71439_g;
    public WorldClient field_71441_e;
    private List<IResourcePack> field_110449_ao = new ArrayList<>();
    private final TextureManager textures = new TextureManager();
    private IReloadableResourceManager resources;
    private NetHandlerPlayClient connection;
    private IntegratedServer server;
    private final Thread thread = Thread.currentThread();
    private final Queue<ListenableFutureTask<?>> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft() { instance = this; }

    public static Minecraft func_71410_x() { return instance; }

    public IReloadableResourceManager func_110442_L() { return resources; }

    public TextureManager func_110434_K() { return textures; }

    public NetHandlerPlayClient func_147114_u() { return connection; }

    public boolean func_71356_B() { return server != null; }

    public IntegratedServer func_71401_C() { return server; }

    public boolean func_152345_ab() { return Thread.currentThread() == thread; }

    public ListenableFuture<Object> func_152344_a(Runnable task) {
        ListenableFutureTask<Object> future = ListenableFutureTask.create(task, null);
        tasks.add(future);
        return future;
    }

    public void func_147108_a(GuiScreen screen) {
        if (field_71462_r != null) field_71462_r.func_146281_b();
        field_71462_r = screen;
        if (screen != null) {
            screen.setWorldAndResolution(this);
            screen.func_73866_w_();
        }
    }

    /** refreshResources. */
    public void func_110436_a() {}

    /** Presents a frame. */
    public void func_147120_f() { org.lwjgl.opengl.Display.update(); }

    /** shutdownMinecraftApplet. */
    public void func_71405_e() {}
}
