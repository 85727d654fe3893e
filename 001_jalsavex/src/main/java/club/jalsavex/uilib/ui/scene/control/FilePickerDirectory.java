/*
 * Runs file-picker filesystem reads on one daemon worker thread and hands the newest outcome back
 * through a single slot that the caller polls with take(). Every read (browse, locate, readScope,
 * verify, roots) goes through submit, which first cancels and discards earlier work, so only one
 * read is current at a time. Scope describes a location that is resolved on the worker. Candidates
 * keeps only one page of entries while a directory stream or root list is walked. Result carries
 * that page, a verified file or an error message, tagged with the caller's request number.
 */
package club.jalsavex.uilib.ui.scene.control;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Executes bounded file-system reads off the scene runtime thread. */
final class FilePickerDirectory implements AutoCloseable {
    /** Maximum number of entries shown on one list page. */
    static final int PAGE_SIZE = 64;
    /**
     * Shared counter that gives each worker thread created by any instance a distinct numeric
     * suffix in its name.
     */
    private static final AtomicInteger WORKER_IDS = new AtomicInteger();

    /** One browsable filesystem object. */
    static final class Entry {
        /** Normalized absolute file path. */
        final Path path;
        /** Whether this entry is traversable by the picker. */
        final boolean directory;
        /** Known file size, or -1. */
        final long size;
        /** Known modification time in epoch milliseconds, or -1. */
        final long modified;

        /**
         * Used when attributes could not be read, so size and modification time stay at -1.
         */
        Entry(Path path, boolean directory) {
            this(path, directory, -1L, -1L);
        }

        Entry(Path path, boolean directory, long size, long modified) {
            this.path = path;
            this.directory = directory;
            this.size = size;
            this.modified = modified;
        }

        /** Chinese type label for directories, otherwise the lower-case file extension. */
        String type() {
            if (directory) {
                return "目录";
            }
            String name = name();
            // The extension is the text after the last dot: report.TAR.GZ gives gz, README gives
            // an empty string and .profile gives profile.
            int dot = name.lastIndexOf('.');
            return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        }

        /** Human file or directory name. */
        String name() {
            // getFileName is null for a root such as / or C:\, so a root falls back to its whole
            // path text.
            return path.getFileName() == null ? path.toString() : path.getFileName().toString();
        }
    }

    /**
     * Work unit run on the worker; an IOException it throws becomes an error Result in submit.
     */
    private interface Read { Result run() throws IOException; }

    /** Lazily resolved read location. */
    static final class Scope {
        /**
         * DIRECTORY holds an absolute normalized directory, and PATH holds a path still to be
         * checked or, once resolved, a regular file. ROOTS stands for the aggregate root list, and
         * PARENT holds a count of upward steps over an unresolved base.
         */
        private enum Kind { DIRECTORY, PATH, ROOTS, PARENT }
        private final Kind kind; private final Path path; private final Scope base; private final long parentCount;
        private Scope(Kind kind, Path path, Scope base) { this(kind, path, base, 0); }
        private Scope(Kind kind, Path path, Scope base, long parentCount) { this.kind = kind; this.path = path; this.base = base; this.parentCount = parentCount; }
        /** Exact normalized directory. */
        static Scope directory(Path path) { return new Scope(Kind.DIRECTORY, path.toAbsolutePath().normalize(), null); }
        /** Lazy absolute path or base-scope-relative path. */
        static Scope path(Scope base, Path path) {
            // An absolute path ignores the base; a relative path with no base is later made
            // absolute by toAbsolutePath, against the default directory.
            if (path.isAbsolute() || base == null) return new Scope(Kind.PATH, path, null);
            // A relative path is resolved against the whole base scope, including its relative
            // components and parent steps, once that base has been resolved.
            return new Scope(Kind.PATH, path, base);
        }
        /** Aggregate roots. */
        static Scope rootsAt(Path path) { return new Scope(Kind.ROOTS, path, null); }
        /** Scope one filesystem component above its resolved base. */
        static Scope parent(Scope base) { return parents(base, 1); }
        /**
         * Saturating addition of step counts: with left at Long.MAX_VALUE - 1 and right 5, the sum
         * stays at Long.MAX_VALUE instead of wrapping negative.
         */
        private static long addParents(long left, long right) { return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right; }
        /**
         * Folds a PARENT base into one node by adding counts and leaves ROOTS unchanged. It walks
         * a resolved DIRECTORY right away: /a/b with count 1 gives directory /a, while count 3
         * passes /a and / and then returns the roots scope at /. Any other base stays lazy as a
         * PARENT node.
         */
        private static Scope parents(Scope base, long count) { if (base.kind == Kind.PARENT) { count = addParents(count, base.parentCount); base = base.base; } if (base.kind == Kind.ROOTS) return base; if (base.kind == Kind.DIRECTORY) { Path current = base.path; for (long i = 0; i < count; i++) { Path parent = current.getParent(); if (parent == null) return rootsAt(current); current = parent; } return directory(current); } return new Scope(Kind.PARENT, null, base, count); }
        /**
         * PARENT scopes have no path, so they take the file system of their base chain.
         */
        FileSystem fileSystem() { return path == null ? base.fileSystem() : path.getFileSystem(); }
        /** Exact absolute UI text, or empty for relative and aggregate scopes. */
        String pathText() { return path != null && path.isAbsolute() && kind != Kind.ROOTS ? path.toString() : ""; }
        /**
         * For a resolved regular file the listable directory is its parent; DIRECTORY and ROOTS
         * use their own path.
         */
        private Path directoryPath() { return kind == Kind.PATH ? path.getParent() : path; }
        private Scope resolve() throws IOException {
            if (kind == Kind.DIRECTORY || kind == Kind.ROOTS) return this;
            // The base chain is resolved first, so a relative path or parent step applies to what
            // the base finally became on disk.
            Scope context = base == null ? null : base.resolve();
            if (kind == Kind.PARENT) {
                if (context.kind == Kind.ROOTS) return context;
                Path current = context.directoryPath();
                // Same walk as parents(), but a file base counts its directory as the start: one
                // step above /a/b.txt gives /a. Falling past a root yields the roots scope.
                for (long i = 0; i < parentCount; i++) { Path parent = current.getParent(); if (parent == null) return rootsAt(current); current = parent; }
                return directory(current);
            }
            // A relative path joins the resolved base's directory, so path x against base file
            // /a/b.txt means /a/x.
            Path target = (context == null ? path : context.directoryPath().resolve(path)).toAbsolutePath().normalize();
            // A missing or unreadable target throws IOException here, and submit turns that into
            // an error Result.
            BasicFileAttributes attributes = Files.readAttributes(target, BasicFileAttributes.class);
            if (attributes.isDirectory()) return directory(target);
            // A regular file keeps PATH kind with no base, so readScope can list its parent and
            // mark the file as selected.
            if (attributes.isRegularFile()) return new Scope(Kind.PATH, target, null);
            throw new IOException("请选择目录或普通文件");
        }
    }

    /** One read result: a listing page, a verified file, or an error. */
    static final class Result {
        /**
         * previous and next tell whether pages exist on either side, and selected names the file
         * to highlight after a locate. verified is set only by verify, and error is set only for
         * failures.
         */
        final long request; final long page; final Path directory; final Path selected; final Path verified; final boolean roots; final boolean previous; final boolean next; final List<Entry> entries; final String error; final FilePickerQuery query;
        Result(long request, long page, Path directory, boolean roots, boolean previous, boolean next, List<Entry> entries, Path selected, Path verified, String error, FilePickerQuery query) {
            this.request = request; this.page = page; this.directory = directory; this.roots = roots; this.previous = previous; this.next = next;
            this.entries = Collections.unmodifiableList(entries); this.selected = selected; this.verified = verified; this.error = error; this.query = query;
        }
    }

    /**
     * completion holds only the newest unconsumed result; latest is the future of the last
     * submitted read, kept so it can be cancelled.
     */
    private final ThreadPoolExecutor worker; private final AtomicBoolean closed = new AtomicBoolean(); private final AtomicReference<Result> completion = new AtomicReference<>(); private Future<?> latest;

    FilePickerDirectory() {
        // One thread and a queue of one: because cancelRead clears the queue first, a new task has
        // room to wait even while a cancelled read is still finishing. Daemon threads do not keep
        // the JVM alive.
        worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), task -> { Thread thread = new Thread(task, "uilib-file-picker-" + WORKER_IDS.incrementAndGet()); thread.setDaemon(true); return thread; });
    }

    /** Starts one bounded directory page, cancelling any superseded read. */
    void browse(long request, Path directory, FilePickerQuery query) { submit(request, () -> list(request, directory, query, null)); }

    /** Starts one bounded parent and page containing a supplied path. */
    void locate(long request, Path path) { readScope(request, Scope.path(null, path), FilePickerQuery.first(), true); }

    /** Starts a read of a lazily resolved scope. */
    void readScope(long request, Scope scope, FilePickerQuery query, boolean selectLocated) { submit(request, () -> { checkCancelled(); Scope resolved = scope.resolve(); checkCancelled(); if (resolved.kind == Scope.Kind.ROOTS) return collect(request, null, true, query, resolved.fileSystem().getRootDirectories().iterator(), null); if (resolved.kind == Scope.Kind.DIRECTORY) return list(request, resolved.path, query, null); Path parent = resolved.path.getParent(); if (parent == null) throw new IOException("文件没有可浏览的上级目录"); FilePickerQuery actual = selectLocated ? FilePickerQuery.around(entry(resolved.path, false)).filter(query.text, query.extensions).order(query.order) : query; return list(request, parent, actual, selectLocated ? resolved.path : null); }); }
    /** Verifies that a path is an existing regular file. */
    void verify(long request, Path path) { submit(request, () -> { if (!Files.readAttributes(path, BasicFileAttributes.class).isRegularFile()) throw new IOException("请选择存在的普通文件"); return new Result(request, 0, null, false, false, false, java.util.Collections.emptyList(), null, path, null, null); }); }

    /** Starts one bounded aggregate-root page for a filesystem. */
    void roots(long request, FileSystem fileSystem, FilePickerQuery query) { submit(request, () -> collect(request, null, true, query, fileSystem.getRootDirectories().iterator(), null)); }

    private Result list(long request, Path directory, FilePickerQuery query, Path selected) throws IOException {
        checkCancelled();
        // try-with-resources closes the stream even when collect unwinds with a
        // CancellationException.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) { return collect(request, directory, false, query, stream.iterator(), selected); }
    }

    /**
     * Shared by directory and root listings. Each path is normalized, read for attributes,
     * filtered by the query and fed to Candidates, so memory stays near one page however large the
     * directory is.
     */
    private Result collect(long request, Path directory, boolean roots, FilePickerQuery query, Iterator<Path> paths, Path selected) {
        Candidates candidates = new Candidates(query);
        while (paths.hasNext()) {
            // Checking before each entry lets an interrupt from cancelRead or close stop a long
            // listing partway.
            checkCancelled(); Entry entry = entry(paths.next().toAbsolutePath().normalize(), roots);
            if (query.accepts(entry)) candidates.accept(entry);
        }
        checkCancelled(); return candidates.result(request, directory, roots, selected);
    }

    /**
     * Roots are always treated as directories, even when their attributes cannot be read.
     */
    private static Entry entry(Path path, boolean roots) {
        try { BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class); return new Entry(path, roots || attributes.isDirectory(), attributes.size(), attributes.lastModifiedTime().toMillis()); }
        catch (IOException | SecurityException inaccessible) { boolean directory = roots; try { directory |= java.nio.file.Files.isDirectory(path); } catch (SecurityException ignored) {} return new Entry(path, directory); }
    }

    /** Keeps the entries nearest the query boundary; at most one page is shown. */
    private static final class Candidates {
        /**
         * before counts every accepted entry that sorts ahead of the boundary. opposite records
         * that an accepted entry lies on the far side, which means a page exists in that
         * direction.
         */
        private final FilePickerQuery query; private final java.util.Comparator<Entry> order; private final boolean backwards; private final PriorityQueue<Entry> entries; private final PriorityQueue<Entry> preceding; private long before; private boolean opposite;
        /**
         * For forward reads the heap is reversed, so its head is the entry farthest after the
         * boundary and is the one evicted. For PREVIOUS its head is the entry farthest before the
         * boundary. The slot above PAGE_SIZE detects whether more entries exist, and only AROUND
         * keeps a second heap of earlier entries.
         */
        Candidates(FilePickerQuery query) { this.query = query; order = query.order; backwards = query.direction == FilePickerQuery.Direction.PREVIOUS; entries = new PriorityQueue<>(FilePickerDirectory.PAGE_SIZE + 1, backwards ? order : order.reversed()); preceding = query.direction == FilePickerQuery.Direction.AROUND ? new PriorityQueue<>(FilePickerDirectory.PAGE_SIZE, order) : null; }
        void accept(Entry entry) {
            // Without a boundary, every entry counts as after it, so the page starts at the
            // beginning of the order.
            int compared = query.boundary == null ? 1 : order.compare(entry, query.boundary);
            // AROUND keeps the PAGE_SIZE - 1 entries closest before the boundary, replacing the
            // min-heap head whenever a later-sorting entry arrives.
            if (compared < 0) { before++; if (preceding != null) { if (preceding.size() < FilePickerDirectory.PAGE_SIZE - 1) preceding.add(entry); else if (order.compare(entry, preceding.peek()) > 0) { preceding.poll(); preceding.add(entry); } } }
            if (!eligible(compared)) { opposite = true; return; }
            // The heap fills to PAGE_SIZE + 1; after that an entry replaces the head only if it is
            // nearer the boundary, so a forward read keeps the 65 entries that follow the boundary
            // most closely.
            if (entries.size() < FilePickerDirectory.PAGE_SIZE + 1) { entries.add(entry); return; }
            boolean nearer = backwards ? order.compare(entry, entries.peek()) > 0 : order.compare(entry, entries.peek()) < 0;
            if (nearer) { entries.poll(); entries.add(entry); }
        }
        /**
         * PREVIOUS admits only entries strictly before the boundary, and other directions only
         * entries strictly after it. AROUND also admits the boundary itself, so the located file
         * appears on its own page.
         */
        private boolean eligible(int compared) { if (query.boundary == null) return true; if (backwards) return compared < 0; return compared > 0 || query.direction == FilePickerQuery.Direction.AROUND && compared == 0; }
        /**
         * After sorting, any spare entry is the one farthest from the boundary: the first entry
         * for backward pages and the last for forward ones. more sets the flag on the side being
         * read, and opposite sets the flag on the other side.
         */
        Result result(long request, Path directory, boolean roots, Path selected) { List<Entry> shown = new ArrayList<>(entries); shown.sort(order); if (preceding != null) return locatedResult(request, directory, roots, selected, shown); boolean more = shown.size() > FilePickerDirectory.PAGE_SIZE; if (more) shown.remove(backwards ? 0 : shown.size() - 1); return new Result(request, query.page, directory, roots, backwards ? more : opposite, backwards ? opposite : more, shown, selected, null, null, query); }
        /**
         * Aligns the located page to fixed pages counted from the start. With before = 130, count
         * is 2 and the page number is 2, so the page shows the last 2 preceding entries plus 62
         * from the boundary on, which are positions 128 to 191.
         */
        private Result locatedResult(long request, Path directory, boolean roots, Path selected, List<Entry> following) { List<Entry> prefix = new ArrayList<>(preceding); prefix.sort(order); int count = (int) (before % FilePickerDirectory.PAGE_SIZE); int remaining = FilePickerDirectory.PAGE_SIZE - count; List<Entry> shown = new ArrayList<>(FilePickerDirectory.PAGE_SIZE); shown.addAll(prefix.subList(prefix.size() - count, prefix.size())); shown.addAll(following.subList(0, Math.min(remaining, following.size()))); return new Result(request, before / FilePickerDirectory.PAGE_SIZE, directory, roots, before > count, following.size() > remaining, shown, selected, null, null, query); }
    }

    /**
     * Cancels the one possible waiting or running read and removes queued obsolete work. The capacity
     * one queue and ABORT policy bound orphaned filesystem tasks; stale results are never returned.
     */
    void cancelRead() {
        // cancel(true) interrupts a running read so checkCancelled stops it. Clearing the queue
        // drops a waiting read, and clearing completion discards a finished result that was never
        // taken.
        if (latest != null) latest.cancel(true); latest = null; worker.getQueue().clear(); completion.set(null);
    }

    private void submit(long request, Read read) {
        // A closed picker ignores new reads; otherwise older work is cancelled before the new task
        // is queued.
        if (closed.get()) return;
        cancelRead();
        latest = worker.submit(() -> {
            // The check after run discards a result whose read was cancelled while it was
            // finishing.
            try { Result result = read.run(); checkCancelled(); publish(result); }
            catch (CancellationException ignored) {}
            catch (IOException | SecurityException | IllegalArgumentException | DirectoryIteratorException error) { if (closed.get() || Thread.currentThread().isInterrupted()) return; String reason = error.getMessage(); if (reason == null || reason.isEmpty()) reason = error.getClass().getSimpleName(); publish(new Result(request, 0, null, false, false, false, java.util.Collections.emptyList(), null, null, reason, null)); }
        });
    }

    /**
     * Thrown as CancellationException so a read can unwind from deep inside a listing; submit
     * swallows it without publishing anything.
     */
    private void checkCancelled() { if (closed.get() || Thread.currentThread().isInterrupted()) throw new CancellationException(); }
    /**
     * completion is a single slot, so a newer publish overwrites an older unconsumed result.
     */
    private void publish(Result result) { if (!closed.get()) completion.set(result); }
    /**
     * Consumes the pending result at most once, and returns null when nothing is pending or after
     * close.
     */
    Result take() { Result result = completion.getAndSet(null); return closed.get() ? null : result; }

    @Override public void close() {
        // compareAndSet makes repeated calls no-ops. Setting closed before interrupting the worker
        // stops publishing and makes take return null.
        if (!closed.compareAndSet(false, true)) return; completion.set(null);
        if (latest != null) latest.cancel(true); latest = null; worker.shutdownNow();
    }
}
