/*
 * Collects Submission tickets from drawn passes, keeping at most one per frame key up to a fixed
 * count of distinct keys. complete later turns them into presentations, and close releases them.
 * add checks the limit across pending and incoming keys before taking anything. complete and close
 * first empty the map and then close every ticket, collecting failures so one bad ticket does not
 * stop the rest.
 */
package club.jalsavex.uilib.host.client.gl;

import club.jalsavex.uilib.ui.media.MediaFrameKey;
import club.jalsavex.uilib.ui.media.MediaPresentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 按帧键去重持有媒体提交票据，直到完成或关闭。 */
public final class GlVideoSubmissions implements AutoCloseable {
    private final int limit;
    private final Map<MediaFrameKey, GlVideoResources.Submission> pending = new LinkedHashMap<>();

    public GlVideoSubmissions(int limit) {
        if (limit < 1) throw new IllegalArgumentException("无效媒体提交票据预算");
        this.limit = limit;
    }

    public void add(List<GlVideoResources.Submission> tickets) {
        Set<MediaFrameKey> keys = new HashSet<>(pending.keySet());
        for (GlVideoResources.Submission ticket : tickets) keys.add(ticket.key);
        // On overflow every incoming ticket is closed and none is kept: with limit 2, pending A
        // plus incoming A and B gives two keys and passes.
        if (keys.size() > limit) {
            for (GlVideoResources.Submission ticket : tickets) ticket.close();
            throw new IllegalStateException("媒体提交票据预算已满");
        }
        // For a repeated key the first ticket wins, whether pending or earlier in this list, and
        // later ones are closed.
        for (GlVideoResources.Submission ticket : tickets)
            if (pending.containsKey(ticket.key)) ticket.close();
            else pending.put(ticket.key, ticket);
    }

    /** 完成并关闭全部待处理票据；采样时刻早于提交时刻的票据视为失败。 */
    public List<MediaPresentation> complete(long sampledNanos) {
        // Pending is cleared first, so a throw below leaves nothing pending and every ticket is
        // still closed in finally.
        List<GlVideoResources.Submission> owned = new ArrayList<>(pending.values());
        pending.clear();
        List<MediaPresentation> results = new ArrayList<>();
        Throwable failure = null;
        for (GlVideoResources.Submission ticket : owned) {
            try {
                // A ticket submitted at 500 and sampled at 400 fails, while the remaining tickets
                // are still processed.
                if (sampledNanos < ticket.submittedNanos) throw new IllegalArgumentException("呈现时刻早于GPU提交");
                MediaPresentation value = ticket.presented(sampledNanos);
                if (value != null) results.add(value);
            } catch (Throwable next) {
                if (failure == null) failure = next;
                else if (failure != next) failure.addSuppressed(next);
            } finally {
                ticket.close();
            }
        }
        // Rethrows the first failure with later ones suppressed; otherwise returns presentations
        // in insertion order.
        if (failure instanceof Error) throw (Error) failure;
        if (failure instanceof RuntimeException) throw (RuntimeException) failure;
        return Collections.unmodifiableList(results);
    }

    public int pendingCount() { return pending.size(); }

    @Override
    public void close() {
        List<GlVideoResources.Submission> owned = new ArrayList<>(pending.values());
        pending.clear();
        Throwable failure = null;
        for (GlVideoResources.Submission ticket : owned) {
            try { ticket.close(); } catch (Throwable next) { if (failure == null) failure = next; else if (failure != next) failure.addSuppressed(next); }
        }
        if (failure instanceof Error) throw (Error) failure;
        if (failure instanceof RuntimeException) throw (RuntimeException) failure;
    }
}
