/*
 * Reactive state of a file picker and the driver of its asynchronous reads. User actions such as
 * browsing, going up, history, paging, search, filter, order, typed paths and confirmation end up
 * in read or confirm. These call begin, which bumps the request id, marks the picker busy and
 * usually clears the listing, and then hand the work to the reader. receiveCompletion polls the
 * reader, and receive drops any result whose id is stale before applying an error, a verified file
 * or a new listing. Reads are ignored until attach runs; finish and detach invalidate outstanding
 * work.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.edit.SceneEditState;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

final class FilePickerSelection {
    final SceneEditState path;
    final SceneEditState search;
    final Signal<String> extension;
    final Signal<String> searchTerm;
    final Signal<FilePickerOrder> order;
    final Signal<List<FilePickerDirectory.Entry>> entries;
    private final Signal<Feedback> status;
    final Signal<Path> directory;
    final Signal<Path> selected;
    final Signal<Path> revealTarget;
    final Signal<Boolean> busy;
    final Signal<Boolean> showing;
    final Signal<Boolean> roots;
    final Signal<Boolean> previous;
    final Signal<Boolean> next;
    final Signal<Long> page;
    final Signal<Long> revision;
    final Signal<Integer> scroll;
    final Signal<Integer> backCount;
    final Signal<Integer> forwardCount;
    /**
     * Set by the view to report the current scroll offset, which begin stores in history before a
     * listing is replaced.
     */
    IntSupplier scrollPosition = () -> 0;
    private final FilePickerHistory history = new FilePickerHistory();
    private final Consumer<Path> onSelected;
    private final Runnable onCancelled;
    /**
     * Created in attach and closed in detach; it is null while detached.
     */
    private FilePickerDirectory reader;
    /**
     * The query and scope of the latest read. refresh and paging reuse them, and applyListing
     * replaces them with the values the reader returned.
     */
    private FilePickerQuery readingQuery = FilePickerQuery.first();
    private FilePickerDirectory.Scope readingScope;
    /**
     * True from the start of a listing read until its result is applied.
     */
    private boolean listingPending;

    /**
     * The path-field submission waiting for a result; a newer request rejects it.
     */
    private SceneEditState.Submission pendingPath;
    /**
     * Request counter. A result is applied only if its id equals the current value.
     */
    private long request;
    private boolean attached;
    /**
     * Set once a file is chosen or the picker is cancelled; attach clears it.
     */
    private boolean finished;

    FilePickerSelection(ReactiveDomain domain, Path initialDirectory, Consumer<Path> onSelected, Runnable onCancelled) {
        this.onSelected = onSelected;
        this.onCancelled = onCancelled;
        // The initial path is made absolute and normalized so that the scope, the directory signal
        // and the path text agree.
        Path initial = initialDirectory.toAbsolutePath().normalize();
        readingScope = FilePickerDirectory.Scope.directory(initial);
        directory = domain.signal(initial);
        selected = domain.signal(null);
        revealTarget = domain.signal(null);
        path = new SceneEditState(domain, initial.toString());
        search = new SceneEditState(domain, "");
        extension = domain.signal("");
        searchTerm = domain.signal("");
        order = domain.signal(FilePickerOrder.NAME);
        scroll = domain.signal(0);
        backCount = domain.signal(0);
        forwardCount = domain.signal(0);
        entries = domain.signal(Collections.emptyList());
        status = domain.signal(Feedback.NONE);
        busy = domain.signal(false);
        showing = domain.signal(true);
        roots = domain.signal(false);
        previous = domain.signal(false);
        next = domain.signal(false);
        page = domain.signal(0L);
        revision = domain.signal(0L);
    }

    void attach() {
        attached = true;
        finished = false;
        showing.set(true);
        // A fresh reader is created on each attach, since detach closes the previous one.
        reader = new FilePickerDirectory();
        browse(directory.get(), FilePickerQuery.first());
    }

    void detach() {
        attached = false;
        // Incrementing the id makes any result still in flight stale.
        request++;
        listingPending = false;
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    private boolean active() {
        return attached && !finished;
    }

    boolean waiting() {
        return active() && busy.get();
    }

    void receiveCompletion() {
        if (!active()) {
            return;
        }
        FilePickerDirectory.Result result = reader.take();
        if (result != null) {
            receive(result);
        }
    }

    private long begin(String status) {
        return begin(status, true);
    }

    private long begin(String status, boolean listingChanges) {
        // A new request supersedes a typed path that is still waiting, so that submission is
        // rejected first.
        if (pendingPath != null) {
            path.reject(pendingPath, "路径导航已更改");
        }
        pendingPath = null;
        long id = ++request;
        busy.set(true);
        // Verification and error reports pass false here, which keeps the current entries visible.
        if (listingChanges) {
            // The outgoing location is captured only if no listing read is pending. Otherwise the
            // entries have already been cleared and the capture would overwrite the real state.
            if (!listingPending) {
                history.capture(currentSelection(), scrollPosition.getAsInt());
            }
            revealTarget.set(null);
            revision.set(id);
            previous.set(false);
            next.set(false);
            selected.set(null);
            entries.set(Collections.emptyList());
        }
        listingPending = listingChanges;
        this.status.set(Feedback.show(status));
        return id;
    }

    private void browse(Path target, FilePickerQuery query) {
        read(FilePickerDirectory.Scope.directory(target), query, "正在读取目录…", true, false, null);
    }

    private void read(FilePickerDirectory.Scope scope, FilePickerQuery query, String status, boolean navigation,
                      boolean selectLocated, SceneEditState.Submission submission) {
        if (!active()) {
            return;
        }

        if (navigation) {
            history.beginNavigation();
        }
        long id = begin(status);
        readingScope = scope;
        // The search term, extension and order signals override what the given query carried.
        // history writes these signals before reading so that the restored values survive.
        readingQuery = query.filter(searchTerm.get(), extension.get()).order(order.get());
        pendingPath = submission;
        // Without a submission the path field shows the scope's text. With one, the typed text
        // stays until the result accepts or rejects it.
        if (submission == null) {
            path.reset(scope.pathText());
        }
        reader.readScope(id, scope, readingQuery, selectLocated);
    }

    void activate(FilePickerDirectory.Entry entry) {
        if (entry.directory) {
            browse(entry.path, FilePickerQuery.first());
        } else {
            // Activating a file only selects it; confirm does the verification. The status is
            // cleared only when no read is running, so a read's message stays.
            selected.set(entry.path);
            path.reset(entry.path.toString());
            if (!busy.get()) {
                status.set(Feedback.NONE);
            }
        }
    }

    void go(SceneEditState.Submission submission) {
        if (!active()) {
            return;
        }
        try {
            // Typed paths are resolved against the current reading scope. Search, filter and order
            // are reset before reading, and this is the only read that passes true for
            // selectLocated.
            FilePickerDirectory.Scope target = FilePickerDirectory.Scope.path(readingScope, parse(submission.text));
            search.reset("");
            searchTerm.set("");
            extension.set("");
            order.set(FilePickerOrder.NAME);
            read(target, FilePickerQuery.first(), "正在读取目录…", true, true, submission);
        } catch (IllegalArgumentException | SecurityException failure) {
            invalidPath(submission, failure);
        }
    }

    private void invalidPath(SceneEditState.Submission submission, RuntimeException failure) {
        String reason = "无法访问路径：" + failure.getMessage();
        // Passing false to begin keeps the listing, supersedes any pending request and shows the
        // reason. The reader's read is then cancelled and busy cleared at once, because no result
        // will arrive. If reject returns false, the reconfirm prompt is shown instead.
        begin(reason, false);
        reader.cancelRead();
        busy.set(false);
        if (!path.reject(submission, reason)) {
            status.set(RECONFIRM);
        }
    }

    private Path parse(String raw) {
        if (raw.isEmpty()) {
            throw new IllegalArgumentException("请输入目录或文件路径");
        }
        // A case-insensitive "file:" prefix is parsed as a URI; other text uses the current
        // scope's file system. URI.create throws IllegalArgumentException on malformed syntax, and
        // the callers catch it.
        return raw.regionMatches(true, 0, "file:", 0, 5) ? Paths.get(URI.create(raw)) : readingScope.fileSystem().getPath(raw);
    }

    private Path resolve(String raw) {
        Path result = parse(raw);
        // Relative input is resolved against the displayed directory, so "docs/a.txt" under
        // /home/u becomes /home/u/docs/a.txt.
        return (result.isAbsolute() ? result : directory.get().resolve(result)).toAbsolutePath().normalize();
    }

    void showRoots(long targetPage) {
        browseRoots(FilePickerQuery.first());
    }

    private void browseRoots(FilePickerQuery query) {
        // The roots listing is anchored at the current directory.
        read(FilePickerDirectory.Scope.rootsAt(directory.get()), query, "正在读取根目录…", true, false, null);
    }

    void navigate(Path directory) {
        browse(directory, FilePickerQuery.first());
    }

    void history(int direction) {
        // Ignored while busy, so the history position does not move under a read in flight.
        if (!active() || busy.get()) {
            return;
        }
        FilePickerHistory.Location restoring = history.request(direction);
        if (restoring == null) {
            return;
        }
        // The restored filters and order are written to the signals before read, because read
        // rebuilds the query from those signals.
        search.reset(restoring.query.text);
        searchTerm.set(restoring.query.text);
        extension.set(restoring.query.extensions);
        order.set(restoring.query.order);
        FilePickerDirectory.Scope scope = restoring.roots ? FilePickerDirectory.Scope.rootsAt(restoring.directory)
                : FilePickerDirectory.Scope.directory(restoring.directory);
        // Passes false for navigation, so a move through history is not started as a new
        // navigation.
        read(scope, restoring.query, "正在返回浏览位置…", false, false, null);
    }

    void up() {
        if (!active()) {
            return;
        }
        read(FilePickerDirectory.Scope.parent(readingScope), FilePickerQuery.first(), "正在读取上级目录…", true, false, null);
    }

    void query(SceneEditState.Submission submission) {
        // Submissions arriving while the search field reports composing text are ignored.
        if (search.snapshot().get().composing) {
            return;
        }
        if (search.accept(submission, submission.text)) {
            searchTerm.set(submission.text.trim());
            refresh();
        }
    }

    void clearQuery() {
        search.reset("");
        searchTerm.set("");
        refresh();
    }

    void toggleFilter(String extensions) {
        // Toggles between the given list and no filter. While any filter is active, the call
        // clears it instead of switching to the new list.
        extension.set(extension.get().isEmpty() ? extensions : "");
        refresh();
    }

    void cycleOrder() {
        FilePickerOrder[] values = FilePickerOrder.VALUES;
        int i = Arrays.asList(values).indexOf(order.get());
        // The index wraps around, so the last entry, MODIFIED, is followed by NAME.
        order.set(values[(i + 1) % values.length]);
        refresh();
    }

    void refresh() {
        FilePickerQuery changed = FilePickerQuery.first().filter(searchTerm.get(), extension.get()).order(order.get());
        // same is true when the filters and order match the last read. The last query is then
        // reused with its page and boundary; otherwise the listing restarts at the first page.
        boolean same = readingQuery.text.equals(changed.text)
                && readingQuery.extensions.equals(changed.extensions)
                && readingQuery.order == changed.order;
        if (!listingPending || !same) {
            // History receives a selection and scroll snapshot only for a same-query refresh with
            // no listing pending; in the other refresh cases it receives null.
            history.refresh(!listingPending && same
                    ? history.snapshot(currentSelection(), scrollPosition.getAsInt())
                    : null);
        }
        read(readingScope, same ? readingQuery : changed, "正在刷新当前范围…", false, false, null);
    }

    void turn(int direction) {
        // Paging needs an idle, non-empty listing with a page in that direction. The boundary is
        // the last entry shown for next and the first entry shown for previous.
        if (!active() || busy.get() || entries.get().isEmpty()
                || direction > 0 && !next.get() || direction < 0 && !previous.get()) {
            return;
        }
        List<FilePickerDirectory.Entry> shown = entries.get();
        FilePickerQuery query = direction > 0
                ? FilePickerQuery.after(page.get() + 1, shown.get(shown.size() - 1))
                : FilePickerQuery.before(page.get() - 1, shown.get(0));
        read(readingScope, query, "正在读取目录…", true, false, null);
    }

    void confirm() {
        if (!active() || busy.get()) {
            return;
        }

        SceneEditState.Submission submission = path.request(true);
        try {
            Path target = resolve(submission.text);
            // Verification keeps the listing visible, and the submission stays pending until the
            // reader answers.
            long id = begin("正在核验文件…", false);
            pendingPath = submission;
            reader.verify(id, target);
        } catch (IllegalArgumentException | SecurityException failure) {
            invalidPath(submission, failure);
        }
    }

    private void receive(FilePickerDirectory.Result result) {
        if (!active() || result.request != request) {
            return;
        }
        busy.set(false);
        listingPending = false;
        SceneEditState.Submission submission = pendingPath;
        pendingPath = null;
        // If an error answers a typed path, the path field gets the reason. The reconfirm prompt
        // is shown when the field declines it; otherwise the reason is shown as status.
        if (result.error != null) {
            String reason = "无法访问路径：" + result.error;
            history.beginNavigation();
            status.set(submission != null && !path.reject(submission, reason) ? RECONFIRM : Feedback.show(reason));
        } else if (result.verified != null) {
            // A verified path is used only if it answers a submission that the field accepts with
            // the normalized text.
            if (submission == null || !path.accept(submission, result.verified.toString())) {
                status.set(RECONFIRM);
                return;
            }
            // Checked again after accept, which runs code outside this class.
            if (!active() || result.request != request) {
                return;
            }
            // finish runs before the callback, so the picker is already inactive when onSelected
            // runs.
            finish();
            onSelected.accept(result.verified);
        } else {
            applyListing(result, submission);
        }
    }

    private void applyListing(FilePickerDirectory.Result result, SceneEditState.Submission submission) {
        // The path text is the located entry if the reader selected one, otherwise the listed
        // directory. It is null when the result has no directory.
        String normalized = result.directory == null ? null
                : (result.selected == null ? result.directory : result.selected).toString();
        // If the field refuses the normalized text for the submission, the listing is discarded
        // and the user is asked to navigate again.
        if (submission != null && normalized != null && !path.accept(submission, normalized)) {
            status.set(RENAVIGATE);
            return;
        }
        // The order matters: history takes the listing, publishListing sets the reader's
        // selection, and restoreSelection may replace it. Only then are the final selection and
        // scroll recorded as the current location.
        FilePickerHistory.Location restore = history.acceptListing(result);
        backCount.set(history.backCount());
        forwardCount.set(history.forwardCount());
        publishListing(result, submission, normalized);
        restoreSelection(result, restore);
        int position = restore == null ? 0 : restore.scroll;
        readingQuery = result.query;
        // The scope is rebuilt from the returned directory, so later refresh and paging target
        // what was actually read.
        readingScope = result.roots ? FilePickerDirectory.Scope.rootsAt(directory.get())
                : FilePickerDirectory.Scope.directory(result.directory);
        scroll.set(position);
        history.current(directory.get(), result.roots, result.query, selected.get(), position);
        status.set(listingFeedback(result));
        if (result.selected != null) {
            revealTarget.set(result.selected);
        }
    }

    private void publishListing(FilePickerDirectory.Result result, SceneEditState.Submission submission,
                                String normalized) {
        roots.set(result.roots);
        page.set(result.page);
        previous.set(result.previous);
        next.set(result.next);
        entries.set(result.entries);
        selected.set(result.selected);
        // A roots listing empties the path text. A directory listing updates it unless a
        // submission already controls the text.
        if (result.roots) {
            path.synchronizeExternal("");
        } else if (result.directory != null) {
            directory.set(result.directory);
            if (submission == null) {
                path.synchronizeExternal(normalized);
            }
        }
    }

    private void restoreSelection(FilePickerDirectory.Result result, FilePickerHistory.Location restore) {
        if (restore == null || restore.selected == null) {
            return;
        }
        Path candidate = restore.selected;
        // A restored selection applies only if that path is on the page just loaded.
        if (result.entries.stream().anyMatch(entry -> entry.path.equals(candidate))) {
            selected.set(candidate);
            path.reset(candidate.toString());
        }
    }

    private Feedback listingFeedback(FilePickerDirectory.Result result) {
        if (!result.entries.isEmpty() || result.selected != null) {
            return Feedback.NONE;
        }
        if (searchTerm.get().isEmpty() && extension.get().isEmpty()) {
            // With no filters active, an empty later page means the contents shifted; otherwise
            // the roots or the directory are simply empty.
            return Feedback.show(result.page > 0 ? "当前页内容已变化，请刷新或返回上一页。" : result.roots ? "没有可用根目录。" : "空目录");
        }
        return Feedback.show("没有匹配项，可清除搜索或切换所有文件。");
    }

    Path currentSelection() {
        Path chosen = selected.get();
        if (chosen == null) {
            return null;
        }
        try {
            // A selection counts only while the path field still resolves to it. Edited or
            // unparsable text yields null.
            return chosen.equals(resolve(path.snapshot().get().text)) ? chosen : null;
        } catch (IllegalArgumentException | SecurityException invalid) {
            return null;
        }
    }

    Feedback feedback() {
        Feedback current = status.get();
        if (current.visible) {
            return current;
        }
        // When no message is shown but the field no longer matches the selection, the edited-path
        // hint appears.
        return selected.get() != null && currentSelection() == null ? PATH_EDITED : current;
    }

    private void finish() {
        finished = true;
        showing.set(false);
        detach();
    }

    void cancel() {
        // finish makes active() false, so onCancelled runs at most once per attachment.
        if (active()) {
            finish();
            onCancelled.run();
        }
    }

    static final class Feedback {
        static final Feedback NONE = new Feedback(null);
        final String text;
        final boolean visible;

        /**
         * A null text yields a hidden feedback whose text is empty rather than null.
         */
        private Feedback(String text) {
            visible = text != null;
            this.text = visible ? text : "";
        }

        static Feedback show(String text) {
            return new Feedback(text);
        }
    }

    private static final Feedback PATH_EDITED = Feedback.show("路径已更改，确认时将核验当前输入。");
    private static final Feedback RECONFIRM = Feedback.show("路径已更改，请重新确认。");
    private static final Feedback RENAVIGATE = Feedback.show("路径已更改，请重新前往或确认。");
}
