/*
 * Keeps per-session lists of attached views and pushes each media session's latest snapshot,
 * together with a reference-counted lease on its current video frame, into those views' signals.
 * The host thread calls prepareResources, which takes one snapshot per session and offers one
 * shared Publication to every Registration of that session. Each registration coalesces these
 * offers and publishes the newest one later on its own domain's queue. attach publishes at once,
 * reusing a peer's live lease for the same frame key when it can, and the consumers map and closed
 * flag are shared across threads under the map's monitor.
 */
package club.jalsavex.uilib.ui.scene.video;

import club.jalsavex.uilib.ui.media.MediaFrameLease;
import club.jalsavex.uilib.ui.media.MediaSession;
import club.jalsavex.uilib.ui.media.MediaSnapshot;
import club.jalsavex.uilib.ui.media.MediaVideoFrame;
import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.runtime.BindingActivation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 媒体视图泵保持多个视图的附着，并把媒体会话的最新快照与租用的视频帧发布到各视图的信号中。
 */
public final class MediaViewPump implements AutoCloseable {
    /**
     * Captured at construction; prepareResources and close reject any other thread through
     * checkThread, while view, attach and activeConsumers do not check the thread.
     */
    private final Thread thread = Thread.currentThread();
    /**
     * Guarded by its own monitor, as is closed. Insertion order means prepareResources visits
     * sessions in the order they were first attached, and a session key is removed when its last
     * registration closes.
     */
    private final Map<MediaSession, List<Registration>> consumers = new LinkedHashMap<>();
    private boolean closed;

    /**
     * 不可变像素尺寸。
     */
    public static final class Extent {
        public final int width;
        public final int height;

        Extent(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object value) {
            return value instanceof Extent && ((Extent) value).width == width
                    && ((Extent) value).height == height;
        }

        @Override
        public int hashCode() {
            // For example 1920 by 1080 hashes to 31 * 1920 + 1080 = 60600.
            return 31 * width + height;
        }
    }

    /**
     * 视图的快照、视频帧和尺寸信号。
     */
    public static final class View {
        private final ReactiveDomain domain;
        private final MediaSession session;
        private final Signal<MediaSnapshot> snapshot;
        private final Signal<MediaVideoFrame> frame;
        private final Signal<Extent> extent;

        /**
         * Reads the session snapshot once so all three signals start consistent; the view gets no
         * updates until attach registers it.
         */
        private View(ReactiveDomain domain, MediaSession session) {
            this.domain = domain;
            this.session = session;
            MediaSnapshot initial = session.snapshot();
            snapshot = domain.signal(initial);
            frame = domain.signal(initial.video);
            extent = domain.signal(extentOf(initial));
        }

        /**
         * Prefers the frame's own size and falls back to the stream info size when the snapshot
         * carries no video frame.
         */
        private static Extent extentOf(MediaSnapshot value) {
            MediaVideoFrame selected = value.video;
            return selected == null
                    ? new Extent(value.info.width, value.info.height)
                    : new Extent(selected.width, selected.height);
        }

        public ReadableSignal<MediaSnapshot> snapshot() {
            return snapshot;
        }

        public ReadableSignal<MediaVideoFrame> frame() {
            return frame;
        }

        public ReadableSignal<Extent> extent() {
            return extent;
        }

        private void publish(MediaSnapshot next, MediaVideoFrame after) {
            MediaVideoFrame before = frame.get();
            // Replaces the frame signal only when a frame appears, disappears or changes key, so
            // republishing the same key leaves it untouched; extent and snapshot are set on every
            // call.
            if (before == null ? after != null : after == null
                    || !before.key.equals(after.key)) {
                frame.set(after);
            }
            extent.set(after == null
                    ? new Extent(next.info.width, next.info.height)
                    : new Extent(after.width, after.height));
            snapshot.set(next);
        }
    }

    /**
     * 在给定域中为媒体会话创建视图。
     */
    public View view(ReactiveDomain domain, MediaSession session) {
        // Only checks write access and that the pump is open; nothing is registered here.
        Objects.requireNonNull(domain, "domain").checkWrite();
        synchronized (consumers) {
            if (closed)
                throw new IllegalStateException("媒体视图泵已关闭");
        }
        return new View(domain, Objects.requireNonNull(session, "session"));
    }

    public BindingActivation attach(View view, ReactiveDomain domain) {
        domain.checkWrite();
        // A registration publishes through view.domain, so mounting in a different domain is
        // rejected.
        if (view.domain != domain)
            throw new IllegalArgumentException("媒体视图与挂载域不一致");
        Registration registration = new Registration(view);
        List<Registration> peers;
        synchronized (consumers) {
            if (closed)
                throw new IllegalStateException("媒体视图泵已关闭");
            List<Registration> registrations = consumers.computeIfAbsent(
                    view.session,
                    ignored -> new ArrayList<>());
            registrations.add(registration);
            // Copied under the lock so the peer scan below runs without the map's monitor; the
            // copy includes the new registration, whose borrow returns null because it holds
            // nothing yet.
            peers = new ArrayList<>(registrations);
        }
        MediaSnapshot snapshot = view.session.snapshot();
        Publication initial = null;
        // Takes the first peer whose pending or published lease matches this snapshot's frame key,
        // sharing that lease instead of retaining the presentation again.
        for (Registration peer : peers)
            if ((initial = peer.borrow(snapshot)) != null)
                break;
        // No match, or no frame at all: a fresh publication retains the presentation only if the
        // snapshot has a frame.
        if (initial == null)
            initial = new Publication(view.session, snapshot);
        try {
            registration.publish(initial);
            return registration;
        } catch (RuntimeException | Error failure) {
            // A failed first publish unregisters the registration before rethrowing.
            registration.close();
            throw failure;
        } finally {
            // Drops the ownership attach holds, whether borrowed through retain or created with
            // count one; the registration keeps its own retain if it published the lease.
            initial.close();
        }
    }

    public int activeConsumers() {
        synchronized (consumers) {
            int count = 0;
            for (List<Registration> list : consumers.values())
                count += list.size();
            return count;
        }
    }

    /**
     * 在宿主线程上为每个会话取得最新快照，并交给各视图所在的域发布；不隐藏或重建视图。
     */
    public void prepareResources() {
        // Copies each session's list under the lock so offers, which enqueue onto other domains,
        // run without holding it.
        checkThread();
        Map<MediaSession, List<Registration>> active = new LinkedHashMap<>();
        synchronized (consumers) {
            if (closed)
                return;
            for (Map.Entry<MediaSession, List<Registration>> entry : consumers.entrySet())
                active.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        for (Map.Entry<MediaSession, List<Registration>> entry : active.entrySet()) {
            // One snapshot and one lease serve all registrations of a session; each offer adds an
            // owner and the finally releases the creator's, so the lease closes once every
            // registration has replaced or dropped it.
            Publication next = new Publication(entry.getKey(), entry.getKey().snapshot());
            try {
                for (Registration registration : entry.getValue())
                    registration.offer(next);
            } finally {
                next.close();
            }
        }
    }

    /**
     * Starts with one owner, the creator; retain and close move the count, the lease closes when
     * it reaches zero, and retaining after that throws.
     */
    private static final class Publication {
        final MediaSnapshot snapshot;
        final MediaFrameLease lease;
        private int owners = 1;

        Publication(MediaSession session, MediaSnapshot snapshot) {
            this.snapshot = snapshot;
            lease = snapshot.video == null ? null
                    : session.retainPresentation(snapshot.video.key);
        }

        synchronized Publication retain() {
            if (owners == 0)
                throw new IllegalStateException("媒体发布已释放");
            owners++;
            return this;
        }

        boolean active() {
            // False for a snapshot without video, and also once the lease itself has become
            // inactive.
            return lease != null && lease.active();
        }

        synchronized void close() {
            if (--owners == 0 && lease != null)
                lease.close();
        }
    }

    private final class Registration implements BindingActivation {
        final View view;
        /**
         * True while a drain task is queued, so a burst of offers enqueues only one task.
         */
        private boolean active = true;
        private boolean scheduled;
        /**
         * pending is the newest offered publication not yet drained and published is the one whose
         * frame the view shows; each holds one ownership.
         */
        private Publication pending;
        private Publication published;

        Registration(View view) {
            this.view = view;
        }

        private synchronized Publication borrow(MediaSnapshot value) {
            // Only a live registration with a frame to match can lend; the returned publication
            // carries an extra owner the caller must close.
            if (!active || value.video == null)
                return null;
            if (published != null && published.active()
                    && published.lease.key.equals(value.video.key))
                return published.retain();
            if (pending != null && pending.active()
                    && pending.lease.key.equals(value.video.key))
                return pending.retain();
            return null;
        }

        void offer(Publication value) {
            synchronized (this) {
                if (!active)
                    return;
                // Retains the new value before releasing the older pending one, so only the latest
                // offer survives until the drain.
                Publication previous = pending;
                pending = value.retain();
                if (previous != null)
                    previous.close();
                if (scheduled)
                    return;
                scheduled = true;
            }
            view.domain.enqueue(() -> {
                synchronized (this) {
                    scheduled = false;
                    // The drain takes whatever is pending when it runs, so several offers between
                    // two drains publish only the last; the finally releases that pending
                    // ownership.
                    Publication next = pending;
                    pending = null;
                    try {
                        if (!active || next == null)
                            return;
                        publish(next);
                    } finally {
                        if (next != null)
                            next.close();
                    }
                }
            });
        }

        private synchronized void publish(Publication next) {
            // Uses the new lease only while it is still active.
            Publication selected = next.active() ? next : null;
            // Example: the newest lease went inactive but its snapshot still names a frame of the
            // same generation as the published one; the old frame and its size stay shown while
            // the snapshot advances.
            if (selected == null && next.snapshot.video != null
                    && published != null && published.active()
                    && published.snapshot.generation == next.snapshot.generation)
                selected = published;
            // Retaining before previous is closed matters when selected is published itself: one
            // owner becomes two, and the close below brings it back to one instead of closing the
            // lease.
            if (selected != null)
                selected.retain();
            Publication previous = published;
            try {
                view.publish(next.snapshot,
                        selected == null ? null : selected.snapshot.video);
                published = selected;
            } catch (RuntimeException | Error failure) {
                // On failure the new retain is undone and published keeps its previous value and
                // ownership.
                if (selected != null)
                    selected.close();
                throw failure;
            }
            if (previous != null)
                previous.close();
        }

        /**
         * Left empty; updates arrive only through attach and offer.
         */
        @Override
        public void refresh() {
        }

        @Override
        public void close() {
            // Ownerships are released under the registration's monitor, which is left before the
            // map's monitor is taken; active false turns any queued drain or later offer into a
            // no-op.
            synchronized (this) {
                active = false;
                if (pending != null) {
                    pending.close();
                    pending = null;
                }
                if (published != null) {
                    published.close();
                    published = null;
                }
            }
            synchronized (consumers) {
                List<Registration> list = consumers.get(view.session);
                if (list != null) {
                    list.remove(this);
                    if (list.isEmpty())
                        consumers.remove(view.session);
                }
            }
        }
    }

    private void checkThread() {
        if (Thread.currentThread() != thread)
            throw new IllegalStateException("媒体视图泵必须在宿主线程推进");
    }

    @Override
    public void close() {
        // Registrations are collected under the lock and closed after it, since each close removes
        // itself from the lists being walked; a second call returns at the closed check.
        checkThread();
        List<Registration> owned = new ArrayList<>();
        synchronized (consumers) {
            if (closed)
                return;
            closed = true;
            for (List<Registration> list : consumers.values())
                owned.addAll(list);
        }
        for (Registration registration : owned)
            registration.close();
    }
}
