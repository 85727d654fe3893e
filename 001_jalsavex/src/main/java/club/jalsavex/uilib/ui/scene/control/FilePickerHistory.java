package club.jalsavex.uilib.ui.scene.control;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Locale;

/** Bounded back and forward stacks of visited locations. */
final class FilePickerHistory {
    /** Complete filesystem location and view state. */
    static final class Location {
        final Path directory; final Path selected; final boolean roots; final FilePickerQuery query; final int scroll;
        Location(Path directory, boolean roots, FilePickerQuery query, Path selected, int scroll) { this.directory = directory; this.roots = roots; this.query = query; this.selected = selected; this.scroll = scroll; }
    }

    /**
     * One limit shared by both stacks together.
     */
    private static final int LIMIT = 64;
    private final ArrayDeque<Location> back = new ArrayDeque<>(); private final ArrayDeque<Location> forward = new ArrayDeque<>();
    /**
     * leaving is the view being left, restoring a pending back or forward target, refreshing a
     * view to reapply after the next listing.
     */
    private Location current; private Location leaving; private Location restoring; private Location refreshing;
    private int direction;

    /** Captures source state before another location starts loading. */
    void capture(Path selected, int scroll) { leaving = snapshot(selected, scroll); }

    /** Copies the current location with the given selection and scroll. */
    Location snapshot(Path selected, int scroll) {
        // Null before the first committed view, so the initial load records no history.
        return current == null ? null : new Location(current.directory, current.roots, current.query, selected, scroll);
    }

    /** Query of the current location. */
    FilePickerQuery query() { return current.query; }

    /** Whether the given filter and order match the current query. */
    boolean sameQuery(String text, String extension, FilePickerOrder order) { return current != null && current.query.text.equals(text.trim().toLowerCase(Locale.ROOT)) && current.query.extensions.equals(extension) && current.query.order == order; }
    /** Invalidates a superseded restore or refresh. */
    void beginNavigation() { cancelRestore(); refreshing = null; }
    /** Removes an obsolete restore without changing history. */
    void cancelRestore() { restoring = null; direction = 0; }
    /** Sets the location to restore when the next listing arrives. */
    void refresh(Location keep) { refreshing = keep; }

    /** Starts a restore that is committed only when its listing arrives. */
    Location request(int direction) {
        // Peeks without popping, so a cancelled restore leaves the stacks intact. Any non-negative
        // direction reads the forward stack.
        ArrayDeque<Location> source = direction < 0 ? back : forward; if (source.isEmpty()) return null;
        restoring = source.peekLast(); this.direction = direction; return restoring;
    }

    /** Updates stacks from one listing without advancing during an active restore. */
    Location acceptListing(FilePickerDirectory.Result result) {
        // Every listing consumes a pending refresh, and an active restore takes precedence over
        // it.
        Location restore = refreshing; refreshing = null;
        if (restoring != null) restore = restoreHistory();
        else if (leftDirectory(result)) { back.addLast(leaving); forward.clear(); }
        trim(); return restore;
    }

    private Location restoreHistory() {
        ArrayDeque<Location> source = direction < 0 ? back : forward; ArrayDeque<Location> target = direction < 0 ? forward : back;
        // The restored location leaves its stack and the view being left goes onto the opposite
        // one.
        source.pollLast(); if (leaving != null) target.addLast(leaving); Location result = restoring; cancelRestore(); return result;
    }

    /**
     * Results without a directory, such as roots pages, count as a move only when the roots flag
     * changes.
     */
    private boolean leftDirectory(FilePickerDirectory.Result result) { return leaving != null && (leaving.roots != result.roots || result.directory != null && !leaving.directory.equals(result.directory)); }
    /**
     * The oldest back entries go first; forward entries are dropped only once back is empty.
     * Example: 60 back and 5 forward lose one back entry.
     */
    private void trim() { while (back.size() + forward.size() > LIMIT) if (!back.isEmpty()) back.removeFirst(); else forward.removeFirst(); }

    int backCount() { return back.size(); }
    int forwardCount() { return forward.size(); }
    /** Replaces the current committed view state. */
    void current(Path directory, boolean roots, FilePickerQuery query, Path selected, int scroll) { current = new Location(directory, roots, query, selected, scroll); }
}
