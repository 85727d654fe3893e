/*
 * Owns one SharedImageService and a GlImageResources created on first use, both tied to the thread
 * that built this object. Every accessor calls check(), so a call from any other thread, or after
 * close, fails with IllegalStateException. Texture progress and failure callbacks are forwarded
 * into the shared service's presentation methods, so GL upload state reaches the image state.
 */
package club.jalsavex.uilib.host.client.image;

import club.jalsavex.uilib.host.client.gl.GlApi;
import club.jalsavex.uilib.host.client.gl.GlImageResources;
import club.jalsavex.uilib.ui.scene.image.ImageLoader;
import club.jalsavex.uilib.ui.scene.image.ImageService;
import club.jalsavex.uilib.ui.scene.image.SharedImageService;

import java.util.Objects;

/** 客户端图像服务 owner，只能在创建它的线程上使用。 */
public final class ClientImageServices implements AutoCloseable {
	private final Thread thread = Thread.currentThread();
	private final GlApi gl; private final SharedImageService images; private GlImageResources textures; private boolean closed;
	/** 绑定平台GlApi与图像加载器。 */
	public ClientImageServices(GlApi gl,ImageLoader loader,SharedImageService.Budget budget){this.gl=Objects.requireNonNull(gl,"gl");this.images=new SharedImageService(loader,budget);}
	private void check(){if(Thread.currentThread()!=thread||closed) throw new IllegalStateException("客户端图像owner已关闭或不在主线程");}
	public ImageService images(){check();return images;}
	public SharedImageService shared(){check();return images;}
	/** 渲染前在主线程调用，排空共享图像服务的待处理结果。 */
	public void prepareResources(){check();images.drain();}
	/** 资源重载时通知共享图像服务。 */
	public void resourcesReloaded(){check();images.resourcesReloaded();}
	/**
	 * Built on the first call with the fixed arguments 64, 32L<<20 (33,554,432), 16L<<20 and 4,
	 * and reused afterwards. Failures are reported to the image service as non-pending
	 * presentations that carry the stage and the unsupported flag.
	 */
	public GlImageResources textures(){check();if(textures==null)textures=new GlImageResources(gl,64,32L<<20,16L<<20,4,new GlImageResources.Listener(){@Override public void presentation(long identity,boolean pending,String message){images.presentation(identity,pending,message);}@Override public void failure(long identity,String stage,boolean unsupported,String message){images.presentation(identity,false,stage,unsupported,message);}});return textures;}
	/**
	 * Returns before check() once closed, so a repeat call from any thread does nothing. The
	 * textures still close if images.close() throws; the first failure is rethrown, with the
	 * second added as suppressed.
	 */
	@Override public void close(){if(closed)return;check();closed=true;Throwable failure=null;try{images.close();}catch(RuntimeException|Error e){failure=e;}try{if(textures!=null)textures.close();}catch(RuntimeException|Error e){if(failure==null)failure=e;else if(failure!=e)failure.addSuppressed(e);}if(failure instanceof Error)throw(Error)failure;if(failure!=null)throw(RuntimeException)failure;}
}
