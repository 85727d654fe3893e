/*
 * Builds the client font service on the client main thread and republishes fonts whenever
 * Minecraft reloads its resources or the font candidate list changes. installShared must run
 * first: it records the owner thread, prepares the first font resources, creates the GL-backed
 * service and registers a reload listener. Reloads and candidate changes prepare new resources
 * asynchronously, then publish them through executeOwner on the owner thread. Counters make the
 * newest request win, so older results are dropped or cancelled. All state is static and is only
 * read or written on the owner thread, which checkThread enforces.
 */
package club.jalsavex.uilib.host.client.font;

import club.jalsavex.uilib.host.client.extension.MinecraftHostExtension;
import club.jalsavex.uilib.host.client.extension.MinecraftHostExtensions;
import club.jalsavex.uilib.host.client.gl.GlApi;
import club.jalsavex.uilib.host.client.gl.GlGlyphAtlas;
import club.jalsavex.uilib.host.client.settings.MinecraftApplicationConfiguration;
import club.jalsavex.uilib.host.font.IsolatedFontEngine;
import club.jalsavex.uilib.host.resource.ResourceManagerFontSources;
import club.jalsavex.uilib.ui.scene.text.font.FontCandidateConfiguration;
import club.jalsavex.uilib.ui.scene.text.font.FontFamilyResolver;
import club.jalsavex.uilib.ui.scene.text.font.FontResources;
import club.jalsavex.uilib.ui.scene.text.font.FontSource;
import club.jalsavex.uilib.ui.scene.text.font.FontTextService;

import cpw.mods.fml.common.FMLLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraft.util.ResourceLocation;

import org.apache.logging.log4j.Level;

/**
MC资源重载和字体候选变化的收敛点。资源重载时重新采集字体资源，再按当前候选配置准备并在主线程发布新的字体代。
 */
public final class MinecraftFontServices {
    /**
     * Null before install and after closeShared; every entry point tests it first and either
     * returns early or throws.
     */
    private static ClientFontServices shared;
    /**
     * Class loader from install time; it is retired and dropped after the first candidate change
     * that publishes, or on close.
     */
    private static ResourceFonts loader;
    private static FontResourcePreparation preparation;
    private static FontResourcePreparation.Sources sources;
    /**
     * Latest-wins tokens: a callback whose captured value no longer equals the counter knows a
     * newer request superseded it.
     */
    private static long request;
    private static long resourceRequest;
    /**
     * Candidate updates not yet completed, kept so closeShared can cancel them.
     */
    private static final Set<CompletableFuture<Void>> pending=new LinkedHashSet<>();
    private static Thread thread;
    /**
     * Revision of the resources last published, while resourceRevision counts each capture of
     * resources.
     */
    private static long revision;
    private static long resourceRevision;
    /**
     * Never cleared, so calling installShared again after closeShared throws instead of installing
     * twice.
     */
    private static boolean installed;
    /**
     * True while a resource reload is in flight; candidate changes are ignored until it finishes.
     */
    private static boolean resourceReloading;

    private MinecraftFontServices(){
    }

    /**
     * A repeat call on the owner thread is a no-op while the service is open.
     */
    public static void installShared(){
        if(installed){
            checkThread();
            if(shared==null)throw new IllegalStateException("客户端字体owner已退出，不可重新注册reload listener");
            return;
        }
        thread=Thread.currentThread();
        IResourceManager resources=Minecraft.func_71410_x().func_110442_L();
        if(!(resources instanceof IReloadableResourceManager))throw new IllegalStateException("字体资源要求可重载MC ResourceManager");
        ResourceFonts initial=new ResourceFonts(resources,thread);
        try{
            // The first generation serves as both the capture number and the published revision.
            long generation=++resourceRevision;
            revision=generation;
            List<FontSource>builtins=FontTextService.defaultSources(initial,generation);
            FontResources prepared=FontResources.prepare(initial,generation,builtins,resolveCandidates(VanillaFontOptions.candidates(),builtins,generation));
            GlApi gl=MinecraftGlHost.create();
            shared=new ClientFontServices(prepared,fontSettings(gl),true,IsolatedFontEngine.shared(),gl,
                    MinecraftHostExtensions.programs(MinecraftFontServices.class.getClassLoader(),gl));
            shared.allowBatchReordering(VanillaFontOptions.aggressiveBatching());
            preparation=new FontResourcePreparation();
            sources=FontResourcePreparation.preparedSources(initial,prepared,builtins);
            loader=initial;
        }catch(IOException failure){
            throw new IllegalStateException("客户端字体服务安装失败",failure);
        }
        // The reload listener is registered only once the service has been built.
        installed=true;
        ((IReloadableResourceManager)resources).func_110542_a(new IResourceManagerReloadListener(){
            @Override
            public void func_110549_a(IResourceManager manager){
                if(shared==null)return;
                checkThread();
                for(MinecraftHostExtension extension:MinecraftHostExtensions.services())extension.resourcesReloaded();
                resourceReloading=true;
                long reload=++resourceRequest;
                FontResourcePreparation.Sources captured=captureSources(manager);
                // The returned future is not kept here; the fonts are published by applyCandidates
                // below, after the configuration reload.
                preparation.prepare(captured,FontCandidateConfiguration.defaults(captured.builtins),Collections.emptyList());
                MinecraftApplicationConfiguration.reload().whenComplete((ignored,failure)->executeOwner(()->{
                    // Dropped if the service closed or a later reload started while the
                    // configuration was reloading.
                    if(shared==null||reload!=resourceRequest)return;
                    if(failure!=null){
                        resourceReloading=false;
                        reportFailure(failure);
                        return;
                    }
                    // Sources are replaced only after the configuration reload succeeds, so the
                    // snapshot in applyCandidates sees the new resources.
                    sources=captured;
                    applyCandidates(VanillaFontOptions.candidates()).whenComplete((unused,error)->executeOwner(()->{
                        // Only the newest reload clears the flag, so an earlier reload that
                        // finishes late cannot reopen candidate changes.
                        if(reload==resourceRequest)resourceReloading=false;
                        if(error!=null)reportFailure(error);
                    }));
                }));
            }
        });
    }

    public static boolean configurationUpdateAvailable(){
        if(shared==null)return false;
        checkThread();
        return !resourceReloading;
    }

    /**
     * During a resource reload the change is skipped and an already completed future is returned.
     */
    public static CompletableFuture<Void> configurationChanged(List<String> declarations){
        if(shared==null)return CompletableFuture.completedFuture(null);
        checkThread();
        if(resourceReloading)return CompletableFuture.completedFuture(null);
        return applyCandidates(declarations);
    }

    /**
     * Checks the declarations against the current sources without publishing anything.
     */
    public static CompletableFuture<Void> validateCandidates(List<String> declarations){
        if(shared==null)throw new IllegalStateException("客户端字体服务尚未安装/已关闭");
        checkThread();
        return preparation.validate(sources,declarations,systemDirectories()).thenApply(prepared->null);
    }

    private static FontResourcePreparation.Sources captureSources(IResourceManager manager){
        checkThread();
        try{
            ResourceManagerFontSources captured=new ResourceManagerFontSources(MinecraftFontServices.class.getClassLoader(),id->
                manager.func_110536_a(new ResourceLocation(id)).func_110527_b());
            // Each capture uses a fresh resourceRevision.
            return captured.capture(++resourceRevision);
        }catch(IOException failure){
            throw new UncheckedIOException(failure);
        }
    }

    /**
     * Prepares fonts off the owner thread, then publishes them on it, or cancels the returned
     * future if the service closed or a newer request came in.
     */
    private static CompletableFuture<Void> applyCandidates(List<String> declarations){
        long current=++request;
        CompletableFuture<Void> completion=new CompletableFuture<>();
        pending.add(completion);
        // Completion of any kind, including cancellation, removes the future from pending.
        completion.whenComplete((ignored,failure)->pending.remove(completion));
        // Snapshot, so a reload that replaces sources mid-preparation does not change what gets
        // marked as applied.
        FontResourcePreparation.Sources requestedSources=sources;
        preparation.prepare(requestedSources,declarations,systemDirectories()).whenComplete((prepared,failure)->executeOwner(()->{
            if(shared==null||current!=request){
                completion.cancel(false);
                return;
            }
            MinecraftApplicationConfiguration.applyFontResources(()->{
                // Checked again inside the callback, so a close or a newer request seen at that
                // point also cancels.
                if(shared==null||current!=request){
                    completion.cancel(false);
                    return;
                }
                // A preparation failure is raised inside the callback, so the whenComplete below
                // sees it and fails the future.
                if(failure!=null)throw resourceFailure(failure);
                try{
                    shared.reload(prepared);
                }finally{
                    // The vanilla font is notified even when reload throws.
                    MinecraftVanillaFont.fontResourcesChanged();
                }
                revision=prepared.revision;
                preparation.applied(requestedSources,declarations);
                if(loader!=null){
                    loader.retire();
                    loader=null;
                }
                FMLLog.info("[Qz-UILib] 字体候选换代 revision=%s candidates=%s",revision,declarations);
            }).whenComplete((ignored,error)->{
                if(error==null)completion.complete(null);
                else{
                    completion.completeExceptionally(error);
                    reportFailure(error);
                }
            });
        }));
        return completion;
    }

    /**
     * Runs the action inline on the owner thread; from any other thread it is handed to the
     * Minecraft client.
     */
    private static void executeOwner(Runnable action){
        if(Thread.currentThread()==thread)action.run();
        else Minecraft.func_71410_x().func_152344_a(action);
    }

    /**
     * Removes CompletionException wrappers; for example
     * CompletionException(CompletionException(IOException)) becomes an IllegalStateException
     * around the IOException. An Error is thrown directly.
     */
    private static RuntimeException resourceFailure(Throwable failure){
        while(failure instanceof CompletionException&&failure.getCause()!=null)failure=failure.getCause();
        if(failure instanceof Error)throw(Error)failure;
        return failure instanceof RuntimeException?(RuntimeException)failure:new IllegalStateException("MC字体资源准备失败",failure);
    }

    private static void reportFailure(Throwable failure){
        FMLLog.log(Level.ERROR,failure,"[Qz-UILib] 字体资源准备/发布失败");
    }

    /**
     * Adds only the directories whose environment variable is set, so the list is empty when
     * neither is defined.
     */
    private static List<Path> systemDirectories(){
        List<Path>directories=new ArrayList<>();
        String windows=System.getenv("WINDIR");
        String local=System.getenv("LOCALAPPDATA");
        if(windows!=null)directories.add(Paths.get(windows,"Fonts"));
        if(local!=null)directories.add(Paths.get(local,"Microsoft","Windows","Fonts"));
        return directories;
    }

    private static List<FontSource> resolveCandidates(List<String>declarations,List<FontSource>builtins,long generation) throws IOException{
        List<String>paths=FontCandidateConfiguration.files(declarations);
        List<Path>configured=new ArrayList<>();
        for(String path:paths)configured.add(Paths.get(path));
        List<Path>directories=systemDirectories();
        // A resolver is built only when the declarations name files. Each file family is named
        // "system-file-" plus its position, e.g. "system-file-2".
        FontFamilyResolver resolver=paths.isEmpty()?null:new FontFamilyResolver(configured,directories,generation,
                message->FMLLog.warning("[Qz-UILib] %s",message));
        return FontCandidateConfiguration.resolve(declarations,builtins,(path,position)->resolver.family(
                Paths.get(path),"system-file-"+position));
    }

    public static void batchingChanged(boolean enabled){
        if(shared==null)return;
        checkThread();
        shared.allowBatchReordering(enabled);
    }

    private static ClientFontServices.Settings fontSettings(GlApi gl){
        ClientFontServices.Settings base=ClientFontServices.Settings.defaults();
        GlGlyphAtlas.Budget atlas=base.atlas;
        // Atlas page size is the smaller of 1024 and the queried GL integer: 4096 gives 1024, 512
        // gives 512. Every other setting keeps its default.
        int page=Math.min(1024,gl.glGetInteger(3379));
        return new ClientFontServices.Settings(base.cpu,base.mode,new GlGlyphAtlas.Budget(page,atlas.layers,
                atlas.maxGroups,atlas.maxResidents,atlas.maxDemand,atlas.gpuBytes),base.upload,base.quadCapacity,
                base.maxDemand);
    }

    private static void checkThread(){
        if(Thread.currentThread()!=thread)throw new IllegalStateException("MC字体资源仅限客户端主线程");
    }

    /**
     * The owner-thread check is done inside shared().
     */
    public static long fontGeneration(){return shared().fonts().generation();}

    /**
     * Returns the published revision, not the resourceRevision counter.
     */
    public static long resourceRevision(){
        checkThread();
        return revision;
    }

    /**主线程独占服务；调用方不得保存或跨主线程移交后使用。*/
    public static ClientFontServices shared(){
        checkThread();
        if(shared==null)throw new IllegalStateException("客户端字体服务尚未安装/已关闭");
        return shared;
    }

    public static void beforePresent(){
        if(shared==null)return;
        checkThread();
        MinecraftVanillaFont.beforePresent();
        if(shared.presentationStats().active)shared.endPresentation();
    }

    /**
     * shared is cleared first so that callbacks still in flight see null and cancel. pending is
     * iterated over a copy because cancelling removes entries from it.
     */
    public static void closeShared(){
        if(shared==null)return;
        checkThread();
        ClientFontServices owner=shared;
        shared=null;
        for(CompletableFuture<Void>update:new ArrayList<>(pending))update.cancel(false);
        // Resources close in reverse order, the configuration first and then the service, after
        // the vanilla font closes; finally still releases preparation and loader if closing fails.
        try(ClientFontServices closing=owner;AutoCloseable configuration=MinecraftApplicationConfiguration::close){
            MinecraftVanillaFont.close();
        }catch(RuntimeException|Error failure){
            throw failure;
        }catch(Exception failure){
            throw new IllegalStateException("MC字体资源退出失败",failure);
        }finally{
            if(preparation!=null){
                preparation.close();
                preparation=null;
            }
            sources=null;
            if(loader!=null){
                loader.retire();
                loader=null;
            }
        }
    }

    /**
     * Class loader that serves names under assets/qz_uilib/ from the Minecraft resource manager
     * and passes every other name to the parent.
     */
    private static final class ResourceFonts extends ClassLoader{
        private final IResourceManager resources;
        private final Thread thread;
        private boolean retired;

        ResourceFonts(IResourceManager resources,Thread thread){
            super(MinecraftFontServices.class.getClassLoader());
            this.resources=resources;
            this.thread=thread;
        }

        void retire(){retired=true;}

        @Override
        public InputStream getResourceAsStream(String name){
            if(!name.startsWith("assets/qz_uilib/"))return super.getResourceAsStream(name);
            // Reads are refused off the owner thread or after retire.
            if(Thread.currentThread()!=thread||retired)throw new IllegalStateException("字体资源代际必须先在主线程measure加载: "+name);
            try{
                // For example "assets/qz_uilib/fonts/a.ttf" becomes ResourceLocation("qz_uilib",
                // "fonts/a.ttf").
                return resources.func_110536_a(new ResourceLocation("qz_uilib",name.substring("assets/qz_uilib/".length()))).func_110527_b();
            }catch(IOException failure){
                throw new IllegalStateException("MC字体资源读取失败: "+name,failure);
            }
        }
    }
}
