/*
 * Caches one image entry per source, shares it among leases from reactive domains, and caps load
 * workers, queued work, entries, per-drain completions and total decoded bytes. acquire and reload
 * create or reuse an entry and give it a fresh attempt. drain then publishes finished attempts and
 * starts pending ones, whose loads run on the worker pool and report back through complete. Each
 * state change is stored on the entry and queued to every lease's domain, where it applies only if
 * it is still the entry's current state. drain, presentation and close must run on the
 * constructing thread, while shared state is guarded by the service monitor.
 */
package club.jalsavex.uilib.ui.scene.image;

import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** 按来源共享的图像缓存，带有界工作队列和字节预算。 */
public final class SharedImageService implements ImageService, AutoCloseable {
	/** 工作线程、队列、条目、每次完成数和字节预算共同构成的硬上限。 */
	public static final class Budget {
		public final int workers, queue, entries, completions;
		public final long bytes;

		public Budget(int workers, int queue, int entries, int completions, long bytes) {
			// Every limit must be at least one, and the byte cap at least four; otherwise
			// construction fails and no budget exists.
			if (workers < 1 || queue < 1 || entries < 1 || completions < 1 || bytes < 4)
				throw new IllegalArgumentException("无效图像预算");
			this.workers = workers;
			this.queue = queue;
			this.entries = entries;
			this.completions = completions;
			this.bytes = bytes;
		}

		/**
		 * 64L << 20 is 67,108,864 bytes, so the defaults allow 2 workers, 32 queued tasks, 128
		 * entries and 16 completions per drain.
		 */
		public static Budget defaults() { return new Budget(2, 32, 128, 16, 64L << 20); }
	}

	/** 共享来源条目，持有请求版身份、订阅集合和唯一当前尝试。 */
	private static final class Entry { final ImageSource source; final List<Subscription> subscriptions = new ArrayList<>(); ImageState state; RequestAttempt attempt; Entry(ImageSource source) { this.source = source; } }

	/** 请求沿固定阶段单向推进；阻塞解码不持有缓存锁。 */
	private enum RequestPhase { PENDING, STARTED, COMPLETED, PUBLISHED, CANCELLED }

	/** 一次世代化加载尝试。结果仅在订阅域队列中折叠为单线程消费者可见状态。 */
	private final class RequestAttempt {
		/**
		 * request is the generation number from the service counter; retainedBytes is how much
		 * this attempt currently adds to the shared byte total, so replacing or cancelling its
		 * state can undo exactly that amount.
		 */
		final Entry entry; final long request; RequestPhase phase; Future<?> future; ImageLoader.Task snapshot; ImageState completion; long retainedBytes;

		RequestAttempt(Entry entry, long request, RuntimeException cleanup) {
			this.entry = entry;
			this.request = request;
			// When cancelling the previous attempt failed, the new attempt starts already
			// PUBLISHED with a cleanup failure, so claimStart never starts it until another reload
			// replaces it.
			this.phase = cleanup == null ? RequestPhase.PENDING : RequestPhase.PUBLISHED;
			publish(cleanup == null ? ImageState.loading(entry.source, request)
					: ImageState.failure(entry.source, request, false, "cleanup", cleanup.toString()));
		}

		/**
		 * An attempt stops being current once the service closes, it is cancelled, its entry
		 * leaves the map or a newer attempt replaces it; every later step checks this before
		 * touching shared state.
		 */
		boolean current() { return !closed && phase != RequestPhase.CANCELLED && entries.get(entry.source) == entry && entry.attempt == this; }
		/**
		 * Moves PENDING to STARTED only once, so drain cannot hand the same attempt to start
		 * twice.
		 */
		boolean claimStart() { if (current() && phase == RequestPhase.PENDING) { phase = RequestPhase.STARTED; return true; } return false; }

		/**
		 * Adjusts the shared total by the difference between the new content size and what was
		 * already counted; for example, retaining 100 bytes and then getting 40 lowers the total
		 * by 60, and null releases everything.
		 */
		private void account(ImageState next) {
			long nextBytes = next == null || next.content == null ? 0 : next.content.bytes();
			bytes += nextBytes - retainedBytes;
			retainedBytes = nextBytes;
		}

		void publish(ImageState next) { account(next); entry.state = next; }

		private void closeSnapshot() throws Exception { ImageLoader.Task owned = snapshot; snapshot = null; if (owned != null) owned.close(); }

		/**
		 * Idempotent; cleanup failures are returned rather than thrown so callers can finish
		 * removing the entry first. Purge runs after cancelling the future so a cancelled queued
		 * task frees its queue slot at once.
		 */
		RuntimeException cancel() {
			if (phase == RequestPhase.CANCELLED) return null;
			phase = RequestPhase.CANCELLED;
			completed.remove(this);
			completion = null;
			account(null);
			RuntimeException failure = null;
			try { closeSnapshot(); } catch (Exception cleanup) { failure = new IllegalStateException("资源快照释放失败: " + entry.source, cleanup); }
			Future<?> owned = future;
			future = null;
			if (owned != null) try { owned.cancel(true); } catch (RuntimeException cleanup) { if (failure == null) failure = cleanup; else failure.addSuppressed(cleanup); } finally { workers.purge(); }
			return failure;
		}

		/**
		 * Loader failures keep their stage and unsupported flag; any other throwable is reported
		 * under the stage "load".
		 */
		private ImageState failure(Throwable error) {
			ImageLoader.Failure problem = error instanceof ImageLoader.Failure ? (ImageLoader.Failure) error : null;
			return ImageState.failure(entry.source, request, problem != null && problem.unsupported,
					problem == null ? "load" : problem.stage, error.toString());
		}

		/**
		 * Runs on a worker thread, or on the caller when preparation fails; the result is only
		 * parked in completed and becomes visible when drain calls publishCompletion.
		 */
		private void complete(ImageState next) {
			synchronized (SharedImageService.this) {
				if (!current() || phase != RequestPhase.STARTED) return;
				if (next.content != null) {
					// 逐出无订阅者的条目以腾出字节预算。
					long required = next.content.bytes();
					// Each evict call removes one unsubscribed entry, so the loop ends once the
					// content fits or nothing more can be evicted.
					while (required > budget.bytes - bytes && evict()) {
					}
					// Eviction may have removed this attempt's own entry if it had no subscribers,
					// in which case the result is dropped.
					if (!current()) return;
					// 剩余条目全部被占用时以失败替代新结果。
					if (required > budget.bytes - bytes)
						next = ImageState.failure(entry.source, request, false, "budget",
								"解码内容超出共享字节预算");
				}
				// The bytes are counted at completion, before publication, so later completions
				// already see this content inside the budget.
				account(next);
				completion = next;
				phase = RequestPhase.COMPLETED;
				completed.add(this);
			}
		}

		/**
		 * Returns null for a cancelled or replaced attempt, which drain then skips; otherwise the
		 * parked result becomes the entry's state and its bytes stay counted unchanged.
		 */
		ImageState publishCompletion() { if (current() && phase == RequestPhase.COMPLETED) { ImageState next = completion; completion = null; future = null; phase = RequestPhase.PUBLISHED; publish(next); return next; } return null; }

		/**
		 * prepare runs outside the lock because it may block; currency is checked again afterwards
		 * since a reload, close or cancel may have happened meanwhile.
		 */
		void start() {
			synchronized (SharedImageService.this) {
				if (!current() || phase != RequestPhase.STARTED) return;
			}
			try {
				Callable<ImageContent> load = loader.prepare(entry.source);
				synchronized (SharedImageService.this) {
					snapshot = load instanceof ImageLoader.Task ? (ImageLoader.Task) load : null;
					// A snapshot prepared for an attempt that is no longer current is released at
					// once instead of being handed to a worker.
					if (!current()) { closeSnapshot(); return; }
					future = workers.submit(() -> {
						// Only Exception is turned into a failure state here; the worker passes
						// the loaded content straight to complete.
						try { complete(ImageState.ready(entry.source, request, load.call())); } catch (Exception failure) { complete(failure(failure)); }
					});
				}
			} catch (Exception | Error failure) {
				synchronized (SharedImageService.this) {
					// The identity check keeps a throwable from being added as suppressed to
					// itself, which addSuppressed rejects.
					try { closeSnapshot(); } catch (Exception | Error cleanup) { if (cleanup != failure) failure.addSuppressed(cleanup); }
					// A full queue makes submit throw under AbortPolicy, which lands here and
					// becomes a failure state instead of a thrown error; only an Error is
					// rethrown.
					complete(failure(failure));
				}
				if (failure instanceof Error) throw (Error) failure;
			}
		}
	}

	/** 每个句柄的状态在自己的域中发布。 */
	private final class Subscription implements ImageService.Lease {
		/**
		 * entry is null for a lease refused by the entry budget, which then keeps its refusal
		 * state in rejection; alive is volatile because close on the service clears it.
		 */
		final ImageSource source; Entry entry; ImageState rejection; final ReactiveDomain domain; final Signal<ImageState> state; volatile boolean alive = true;
		/**
		 * Registers with the service and the entry right away so reload and drain can find this
		 * lease.
		 */
		Subscription(ImageSource source, Entry entry, ReactiveDomain domain, ImageState initial) { this.source = source; this.entry = entry; this.domain = domain; this.rejection = entry == null ? initial : null; this.state = domain.signal(initial); consumers.add(this); if (entry != null) entry.subscriptions.add(this); }
		@Override public ReadableSignal<ImageState> state() { domain.checkAccess(); return state; }
		/**
		 * The queued update compares by reference, so if a newer state replaced this one before
		 * the domain ran the task, the stale value is dropped.
		 */
		void publish(ImageState next) { domain.enqueue(() -> { synchronized (SharedImageService.this) { if (!closed && alive && (entry == null ? rejection == next : entry.attempt.current() && entry.state == next)) state.set(next); } }); }

		/**
		 * Idempotent; an entry whose last lease leaves stays cached when loaded and not a bitmap,
		 * and can later be evicted.
		 */
		@Override public void close() {
			domain.checkAccess();
			synchronized (SharedImageService.this) {
				if (!alive) return;
				alive = false; consumers.remove(this);
				Entry owned = entry; entry = null; rejection = null;
				if (owned == null) return;
				owned.subscriptions.remove(this);
				// 最后一个消费者离开时，取消仍在加载的条目或位图来源的条目。
				if (owned.subscriptions.isEmpty() && (owned.state.status == ImageState.Status.LOADING
						|| owned.source.kind == ImageSource.Kind.BITMAP)) {
					// The entry is removed even when cancelling fails, and only then is the
					// failure thrown.
					RuntimeException failure = owned.attempt.cancel();
					entries.remove(owned.source);
					if (failure != null) throw failure;
				}
			}
		}
	}

	/**
	 * The constructing thread becomes the only thread allowed to drain, update presentation or
	 * close.
	 */
	private final Thread host = Thread.currentThread();
	private final ImageLoader loader; private final Budget budget; private final ThreadPoolExecutor workers;
	/**
	 * Linked collections keep insertion order, so eviction removes the oldest unsubscribed entry
	 * first and drain handles completions in arrival order.
	 */
	private final LinkedHashMap<ImageSource, Entry> entries = new LinkedHashMap<>(); private final LinkedHashSet<RequestAttempt> completed = new LinkedHashSet<>(); private final LinkedHashSet<Subscription> consumers = new LinkedHashSet<>();
	/**
	 * request grows with every attempt and refusal, so each state gets a distinct generation;
	 * bytes is the sum of retainedBytes over live attempts.
	 */
	private long request, bytes; private boolean closed;

	public SharedImageService(ImageLoader loader, Budget budget) {
		this.loader = Objects.requireNonNull(loader, "loader"); this.budget = Objects.requireNonNull(budget, "budget");
		// 有界队列让过载请求直接拒绝；取消的排队任务需要 purge 才释放队列槽位。
		this.workers = new ThreadPoolExecutor(budget.workers, budget.workers, 0, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<Runnable>(budget.queue), r -> { Thread t = new Thread(r, "uilib-image-loader"); t.setDaemon(true); return t; }, new ThreadPoolExecutor.AbortPolicy());
	}

	private void checkOpen() { if (closed) throw new IllegalStateException("图像服务已关闭"); }
	private void checkHost() { if (Thread.currentThread() != host) throw new IllegalStateException("图像资源边界仅限宿主线程"); }
	@Override public synchronized ImageService.Lease acquire(ImageSource source, ReactiveDomain domain) {
		domain.checkWrite();
		checkOpen(); Objects.requireNonNull(source, "source");
		Entry entry = entries.get(source);
		if (entry == null) entry = admit(source);
		// A refused lease still gets a failure state with its own generation and can join an entry
		// on a later reload.
		return new Subscription(source, entry, domain, entry == null ? budgetFailure(source) : entry.state);
	}

	private ImageState budgetFailure(ImageSource source) {
		return ImageState.failure(source, ++request, false, "budget", "共享图像条目预算已满");
	}

	/** 缓存准入和状态一次性就绪，避免句柄拥有无源空壳。 */
	private Entry admit(ImageSource source) {
		// Evicts oldest unsubscribed entries until there is room for one more or none is left.
		while (entries.size() >= budget.entries && evict()) {
		}
		// 全部条目仍被消费者持有时不能放弃其所有权，新请求必须明确退化。
		if (entries.size() >= budget.entries) return null;
		Entry entry = new Entry(source);
		entries.put(source, entry);
		restart(entry);
		return entry;
	}

	/** 按新世代替换尝试并取消旧工作。 */
	private void restart(Entry entry) {
		RuntimeException cleanup = entry.attempt == null ? null : entry.attempt.cancel();
		// The old attempt is cancelled before the replacement is built so its bytes are released
		// and its late results are ignored.
		entry.attempt = new RequestAttempt(entry, ++request, cleanup);
	}

	@Override public void reload(ImageSource source) {
		List<Subscription> publications;
		List<ImageState> states;
		synchronized (this) {
			checkOpen();
			List<Subscription> subscribers = new ArrayList<>();
			for (Subscription subscription : consumers) if (subscription.source.equals(source)) subscribers.add(subscription);
			Entry entry = entries.get(source);
			// A reload with no live leases for the source drops the cached entry instead of
			// reloading it, and only logs cleanup failures.
			if (subscribers.isEmpty()) {
				if (entry == null) return;
				RuntimeException cleanup = entry.attempt.cancel();
				entries.remove(source);
				if (cleanup != null) System.err.println(cleanup);
				return;
			}
			if (entry == null) entry = admit(source);
			else restart(entry);
			ImageState state = entry == null ? budgetFailure(source) : entry.state;
			for (Subscription subscription : subscribers) {
				// Attaches leases that were refused before, or that point elsewhere, to the entry
				// now serving the source.
				if (entry != null && subscription.entry != entry) {
					subscription.entry = entry;
					entry.subscriptions.add(subscription);
				}
				subscription.rejection = entry == null ? state : null;
			}
			publications = subscribers;
			// State is copied out under the lock but published after releasing it, so domain
			// queues never run while the service monitor is held.
			states = Collections.nCopies(subscribers.size(), state);
		}
		publish(publications, states);
	}

	/** 对资源和物品来源启动新的共享加载世代，不清空无关图像。 */
	public void resourcesReloaded() {
		LinkedHashSet<ImageSource> sources = new LinkedHashSet<>();
		synchronized (this) {
			checkOpen();
			for (Entry entry : entries.values())
				if (entry.source.kind == ImageSource.Kind.RESOURCE || entry.source.kind == ImageSource.Kind.ITEM) sources.add(entry.source);
			for (Subscription subscription : consumers)
				if (subscription.source.kind == ImageSource.Kind.RESOURCE || subscription.source.kind == ImageSource.Kind.ITEM) sources.add(subscription.source);
		}
		Throwable failure = null;
		// Each source reloads separately, so one failure does not stop the rest; the first failure
		// is rethrown with later ones suppressed.
		for (ImageSource source : sources) {
			try { reload(source); } catch (RuntimeException | Error next) {
				if (failure == null) failure = next;
				else if (next != failure) failure.addSuppressed(next);
			}
		}
		rethrow(failure);
	}

	/**
	 * Removes at most one entry per call, the first without leases, and reports whether it did.
	 */
	private boolean evict() {
		for (Iterator<Entry> iterator = entries.values().iterator(); iterator.hasNext();) {
			Entry entry = iterator.next();
			if (entry.subscriptions.isEmpty()) {
				RuntimeException cleanup = entry.attempt.cancel();
				iterator.remove();
				if (cleanup != null) System.err.println(cleanup);
				return true;
			}
		}
		return false;
	}

	/** 发布异步就绪的消费者状态，并在完成预算内提交新工作。 */
	public void drain() {
		// Runs in two bounded rounds: publish at most completions finished attempts, then start at
		// most completions pending ones.
		checkHost();
		List<Subscription> publications = new ArrayList<>();
		List<ImageState> states = new ArrayList<>();
		Throwable failure;
		synchronized (this) {
			checkOpen();
			int n = 0;
			// n is checked after hasNext, so exactly completions attempts are taken at most and
			// the rest wait for the next drain.
			for (Iterator<RequestAttempt> iterator = completed.iterator(); iterator.hasNext() && n++ < budget.completions;) {
				RequestAttempt attempt = iterator.next(); iterator.remove();
				// The attempt is removed from completed even when it is stale, so a cancelled
				// attempt cannot stay in the set.
				ImageState state = attempt.publishCompletion();
				if (state == null) continue;
				for (Subscription subscription : attempt.entry.subscriptions) {
					publications.add(subscription); states.add(state);
				}
			}
			failure = null;
		}
		try { publish(publications, states); } catch (RuntimeException | Error error) { failure = error; }
		List<RequestAttempt> start = new ArrayList<>();
		synchronized (this) {
			// Starting happens outside the lock because prepare may block, and publication errors
			// are kept until the starts have run.
			for (Entry entry : entries.values()) if (start.size() < budget.completions && entry.attempt.claimStart()) start.add(entry.attempt);
		}
		for (RequestAttempt attempt : start) {
			try { attempt.start(); } catch (RuntimeException | Error next) {
				if (failure == null) failure = next;
				else if (next != failure) failure.addSuppressed(next);
			}
		}
		rethrow(failure);
	}

	/** 按内容 identity 更新当前世代的上传、就绪或失败状态；状态与阶段未变时不重复发布。 */
	public void presentation(long identity, boolean pending, String failure) { presentation(identity, pending, "upload", failure); }
	public void presentation(long identity, boolean pending, String stage, String failure) { presentation(identity, pending, stage, false, failure); }
	/**
	 * Matches current entries by content identity; a failure message wins over pending, and with
	 * neither the entry goes back to ready with the same request and content.
	 */
	public void presentation(long identity, boolean pending, String stage, boolean unsupported, String failure) {
		checkHost();
		List<Subscription> publications = new ArrayList<>();
		List<ImageState> states = new ArrayList<>();
		synchronized (this) {
			if (closed) return;
			for (Entry entry : entries.values()) {
				if (!entry.attempt.current() || entry.state.content == null || entry.state.content.identity != identity) continue;
				ImageState current = entry.state;
				ImageState next = failure != null ? ImageState.failure(entry.source, current.request, unsupported, stage, failure)
						: pending ? ImageState.uploading(current) : ImageState.ready(entry.source, current.request, current.content);
				// An update that keeps both status and stage is skipped, so repeated upload
				// reports do not republish the same state.
				if (current.status == next.status && current.stage.equals(next.stage)) continue;
				entry.attempt.publish(next);
				for (Subscription subscription : entry.subscriptions) { publications.add(subscription); states.add(next); }
			}
		}
		publish(publications, states);
	}

	/**
	 * Publishes every pair even if some enqueue calls throw, then rethrows the first with the rest
	 * suppressed.
	 */
	private void publish(List<Subscription> publications, List<ImageState> states) {
		Throwable failure = null;
		for (int i = 0; i < publications.size(); i++) {
			try { publications.get(i).publish(states.get(i)); } catch (RuntimeException | Error next) {
				if (failure == null) failure = next;
				else if (next != failure) failure.addSuppressed(next);
			}
		}
		rethrow(failure);
	}

	/**
	 * Null or checked throwables fall through without being thrown.
	 */
	private static void rethrow(Throwable failure) {
		if (failure instanceof Error) throw (Error) failure;
		if (failure instanceof RuntimeException) throw (RuntimeException) failure;
	}
	/**
	 * Total decoded bytes counted across live attempts, including completions drain has not
	 * published yet.
	 */
	public synchronized long retainedBytes() { return bytes; }
	public synchronized int entryCount() { return entries.size(); }

	@Override public synchronized void close() {
		if (closed) return;
		// The host check comes after the closed check, so a repeated close from any thread just
		// returns.
		checkHost();
		closed = true;
		RuntimeException failure = null;
		try {
			for (Entry entry : entries.values()) {
				RuntimeException cleanup = entry.attempt.cancel();
				if (cleanup != null) {
					if (failure == null) failure = cleanup;
					else failure.addSuppressed(cleanup);
				}
			}
		} finally {
			// Leases are invalidated even if some cancel failed, so queued updates and later
			// reloads never reach them.
			for (Subscription subscription : consumers) {
				// 只使句柄失效，关闭后不再向其发布状态。
				subscription.alive = false;
				subscription.entry = null;
				subscription.rejection = null;
			}
			consumers.clear();
			for (Entry entry : entries.values()) entry.subscriptions.clear();
			entries.clear();
			completed.clear();
			bytes = 0;
			// shutdownNow interrupts running loads; a late completion finds the service closed and
			// is ignored.
			workers.shutdownNow();
		}
		if (failure != null) throw failure;
	}
	/**
	 * Waits for worker threads to finish after close and reports whether they did within the time
	 * given.
	 */
	public boolean awaitClose(long milliseconds) throws InterruptedException { return workers.awaitTermination(milliseconds, TimeUnit.MILLISECONDS); }
}
