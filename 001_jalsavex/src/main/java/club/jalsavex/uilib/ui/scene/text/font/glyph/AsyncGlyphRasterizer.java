/*
 * Rasterizes glyphs on one lazily started daemon thread under fixed CPU limits. Callers submit
 * keys with request, which either answers from an LRU bitmap cache or queues the key. The worker
 * takes queued keys one at a time and reuses one open face per font and size. It rasterizes
 * outside the lock, then publishes each bitmap to the cache and to a ready queue that callers
 * empty with drainReady. All shared state is guarded by the instance monitor, wait/notifyAll
 * connects the two sides, and shutdown is close followed by awaitClose.
 */
package club.jalsavex.uilib.ui.scene.text.font.glyph;

import club.jalsavex.uilib.ui.scene.text.font.FontSource;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.FontEngine;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.FontFace;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.FontSession;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.GlyphBitmap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** FontEngine 单 worker；每个字体与字号最多一个 FontFace，CPU bitmap 严格有界。 */
public final class AsyncGlyphRasterizer implements AutoCloseable {
    /** 一次实例化期间固定的 CPU 预算。 */
    public static final class Budget {
        public final int pending, cacheEntries, ready, faces, errors;
        public final long bitmapBytes, faceBytes;
        public final float maxSize;
        /**
         * Rejects any count or byte limit below 1 and any maxSize that is not finite and positive,
         * so every later comparison against the budget has a real bound.
         */
        public Budget(int pending,int cacheEntries,int ready,long bitmapBytes,int faces,long faceBytes,int errors,float maxSize){if(pending<1||cacheEntries<1||ready<1||bitmapBytes<1||faces<1||faceBytes<1||errors<1||!Float.isFinite(maxSize)||maxSize<=0)throw new IllegalArgumentException("无效 CPU 字形预算");this.pending=pending;this.cacheEntries=cacheEntries;this.ready=ready;this.bitmapBytes=bitmapBytes;this.faces=faces;this.faceBytes=faceBytes;this.errors=errors;this.maxSize=maxSize;}
    }
    /** 确定失败不会无界重复入队；超出预算时移除最旧条目。 */
    public static final class Failure { public final GlyphKey key; public final String message; private Failure(GlyphKey k, Throwable e){key=k;message=e.toString();} }
    /** CPU 调度诊断快照。 */
    public static final class Stats {
        public final int pending, ready, cacheEntries, faces, errors;
        public final long bitmapBytes, faceBytes, requests, deduplicated, rasterized, rejected, evicted, cancelled, version;
        public final boolean started, closed, terminated;
        /**
         * Reads the rasterizer's fields directly without locking; stats() builds it while holding
         * the rasterizer's monitor, so all values come from one consistent moment.
         */
        private Stats(AsyncGlyphRasterizer rasterizer){pending=rasterizer.pending.size();ready=rasterizer.ready.size();cacheEntries=rasterizer.cache.size();faces=rasterizer.faceCount;errors=rasterizer.failures.size();bitmapBytes=rasterizer.bytes;faceBytes=rasterizer.faceBytes;requests=rasterizer.requests;deduplicated=rasterizer.deduplicated;rasterized=rasterizer.rasterized;rejected=rasterizer.rejected;evicted=rasterizer.evicted;cancelled=rasterizer.cancelled;version=rasterizer.version;started=rasterizer.worker!=null;closed=rasterizer.closed;terminated=rasterizer.terminated;}
    }
    private static final class FaceKey { final FontSource source; final float size;
        FaceKey(GlyphKey k){source=k.source;size=k.size;}
        /**
         * Sources match by reference, not equals, so the hash uses identityHashCode to stay
         * consistent with that.
         */
        @Override public int hashCode(){return 31*System.identityHashCode(source)+Float.floatToIntBits(size);}
        @Override public boolean equals(Object o){return o instanceof FaceKey&&source==((FaceKey)o).source&&size==((FaceKey)o).size;}
    }
    /**
     * pending maps each queued key to whether the worker has claimed it; insertion order makes the
     * worker take the oldest unclaimed key first.
     */
    private final Budget budget; private final FontEngine engine; private final LinkedHashMap<GlyphKey,Boolean> pending=new LinkedHashMap<>();
    /**
     * Both maps are access-ordered, so the first key is the least recently used and is the one
     * evicted; cache.get in request and peek refreshes a bitmap's position.
     */
    private final LinkedHashMap<GlyphKey,GlyphBitmap> cache=new LinkedHashMap<>(16,.75f,true); private final LinkedHashMap<GlyphKey,Failure> failures=new LinkedHashMap<>(16,.75f,true);
    /**
     * ready holds keys whose bitmaps were published but not yet drained; version increases on
     * every publish, recorded failure and worker crash.
     */
    private final ArrayDeque<GlyphKey> ready=new ArrayDeque<>(); private Thread worker; private boolean closed,terminated; private long bytes,faceBytes,requests,deduplicated,rasterized,rejected,evicted,cancelled,version;
    private int faceCount; private String workerFailure;
    public AsyncGlyphRasterizer(Budget budget,FontEngine engine){this.budget=Objects.requireNonNull(budget,"budget");this.engine=Objects.requireNonNull(engine,"engine");}
    /** 命中返回 CPU bitmap；未命中只能 best-effort 加入，队列已满时拒绝而非替换。 */
    public synchronized GlyphBitmap request(GlyphKey key){Objects.requireNonNull(key,"key");if(closed)throw new IllegalStateException("glyph worker 已关闭");requests++;GlyphBitmap h=cache.get(key);if(h!=null){deduplicated++;return h;}if(pending.containsKey(key)||failures.containsKey(key)){deduplicated++;return null;}if(workerFailure!=null||key.size>budget.maxSize||pending.size()>=budget.pending){rejected++;return null;}pending.put(key,Boolean.FALSE);if(worker==null){worker=new Thread(this::work,"UILib-glyph-raster");worker.setDaemon(true);worker.start();}notifyAll();return null;}
    /**
     * Unlike request, this never queues work and changes no counters, though the lookup still
     * refreshes the entry's LRU position.
     */
    public synchronized GlyphBitmap peek(GlyphKey key){return cache.get(key);}
    /** 丢弃不在当前可见集合中的待办；正在光栅化的条目不被取消。 */
    public synchronized void retainPending(Collection<GlyphKey> visible){Objects.requireNonNull(visible,"visible");if(pending.isEmpty())return;Set<GlyphKey> keep=new HashSet<>(visible);for(Iterator<Map.Entry<GlyphKey,Boolean>> it=pending.entrySet().iterator();it.hasNext();){Map.Entry<GlyphKey,Boolean> e=it.next();if(!e.getValue()&&!keep.contains(e.getKey())){it.remove();cancelled++;}}}
    /** 取出至多 limit 个已就绪的键，并唤醒等待 ready 空位的 worker。 */
    public synchronized List<GlyphKey> drainReady(int limit){if(limit<0)throw new IllegalArgumentException("无效通知预算");List<GlyphKey> r=new ArrayList<>();while(r.size()<limit&&!ready.isEmpty())r.add(ready.removeFirst());if(!r.isEmpty())notifyAll();return r;}
    /**
     * Returns a copy in least-recently-used-first order, so callers can iterate it while the
     * worker keeps recording.
     */
    public synchronized List<Failure> failures(){return new ArrayList<>(failures.values());}
    public synchronized String workerFailure(){return workerFailure;}
    public synchronized Stats stats(){return new Stats(this);} 
    /**
     * A failed key stays here, so request treats it as already handled instead of queueing it
     * again; once the count exceeds budget.errors the least recently used entries are dropped,
     * e.g. errors=2 with three stored removes the oldest, and that key can then be requested
     * again.
     */
    private void fail(GlyphKey k,Throwable e){failures.put(k,new Failure(k,e));while(failures.size()>budget.errors)failures.remove(failures.keySet().iterator().next());version++;}
    /**
     * Claims the oldest unclaimed key, marking it true so retainPending will not cancel it, but
     * only while ready has room; otherwise it waits for notifyAll from request, drainReady or
     * close. Returns null once closed, which ends the worker loop.
     */
    private GlyphKey next()throws InterruptedException{synchronized(this){while(!closed){if(ready.size()<budget.ready) for(Map.Entry<GlyphKey,Boolean> e:pending.entrySet()) if(!e.getValue()){e.setValue(Boolean.TRUE);return e.getKey();} wait();}return null;}}
    /**
     * Opening faces and rasterizing run without the lock, so callers are not blocked. A new face
     * first closes least-recently-used faces until both the face count and byte limit fit, e.g.
     * faceBytes=100, fb=80, s=30 closes oldest faces until fb is at most 70. Publishing evicts
     * least-recently-used bitmaps, also removing them from ready, until the new one fits. A
     * RuntimeException becomes a per-key failure; anything thrown outside that becomes
     * workerFailure, after which request rejects every new key. finally sets terminated for
     * awaitClose.
     */
    private void work(){LinkedHashMap<FaceKey,FontFace> faces=new LinkedHashMap<>(16,.75f,true);long fb=0;try(FontSession service=engine.openSession()){for(GlyphKey k;(k=next())!=null;){GlyphBitmap b=null;RuntimeException err=null;try{FaceKey fk=new FaceKey(k);FontFace face=faces.get(fk);if(face==null){int s=k.source.byteSize();if(s>budget.faceBytes)throw new IllegalArgumentException("字体超过 face bytes 预算: "+k.source);while(faces.size()>=budget.faces||fb+s>budget.faceBytes){FaceKey old=faces.keySet().iterator().next();FontFace f=faces.remove(old);fb-=old.source.byteSize();f.close();}face=k.source.openFace(service,k.size);faces.put(fk,face);fb+=s;}b=face.rasterize(k.glyphId,k.rasterStyle);if(b.byteSize()>budget.bitmapBytes)throw new IllegalArgumentException("单字形超过 CPU bitmap bytes 预算: "+k);}catch(RuntimeException e){err=e;}synchronized(this){faceCount=faces.size();faceBytes=fb;pending.remove(k);if(closed)break;if(err==null){long n=b.byteSize();while(cache.size()>=budget.cacheEntries||bytes+n>budget.bitmapBytes){GlyphKey old=cache.keySet().iterator().next();GlyphBitmap ob=cache.remove(old);bytes-=ob.byteSize();ready.remove(old);evicted++;}cache.put(k,b);bytes+=n;ready.addLast(k);rasterized++;version++;}else fail(k,err);notifyAll();}} }catch(Throwable failure){synchronized(this){workerFailure=failure.toString();version++;}}finally{synchronized(this){faceCount=0;faceBytes=0;pending.clear();terminated=true;notifyAll();}} }
    /**
     * Drops all queued, ready and cached state at once; a worker busy rasterizing sees closed when
     * it retakes the lock and exits without publishing. If no worker was ever started there is
     * nothing to wait for, so terminated is set here.
     */
    @Override public synchronized void close(){if(closed)return;closed=true;pending.clear();ready.clear();cache.clear();failures.clear();bytes=0;if(worker==null)terminated=true;notifyAll();}
    /** 等待 worker 已退出并关闭本实例拥有的字体会话。 */
    public synchronized boolean awaitClose(long timeoutMillis)throws InterruptedException{if(!closed)throw new IllegalStateException("先关闭 worker");if(timeoutMillis<0)throw new IllegalArgumentException("无效超时");long end=System.nanoTime()+timeoutMillis*1_000_000L;while(!terminated){long left=end-System.nanoTime();if(left<=0)return false;wait(Math.max(1L,left/1_000_000L));}return true;}
}
