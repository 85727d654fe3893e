/*
 * Holds the editable draft of the settings page and the status values derived from it. The draft
 * sits in domain signals seeded from the configuration's current snapshot. Computed signals
 * compare it with the current and saved snapshots and collect validation, font, file and resource
 * errors. Every public mutator first calls write, which checks the thread and disposal and then
 * reconciles with outside changes through synchronize. Async add, apply, save and reload tag each
 * request with identity tokens, so a result that arrives after a newer request or a later edit is
 * dropped.
 */
package club.jalsavex.uilib.ui.settings;

import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.control.ScrollConfiguration;
import club.jalsavex.uilib.ui.scene.control.ThemeMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * 只属于当前设置页面的编辑状态和纯视图投影。
 */
public final class SettingsModel {
    /**
     * One candidate row. It has its own identity object, so rows with the same declaration text
     * stay distinct in list operations that compare by reference, such as remove and indexOf.
     */
    public static final class Source {
        private final Object identity;
        private final String declaration;

        private Source(String declaration) {
            identity = new Object();
            this.declaration = declaration;
        }

        /**
         * 返回会话内稳定的列表项标识；即使候选文本重复，也可区分不同条目。
         */
        public Object identity() {
            return identity;
        }

        public String declaration() {
            return declaration;
        }
    }

    /**
     * Result of an add request: whether the source was appended, and the error text shown when
     * validation rejected it (empty otherwise).
     */
    public static final class Addition {
        private final boolean added;
        private final String error;

        private Addition(boolean added, String error) {
            this.added = added;
            this.error = error;
        }

        public boolean added() {
            return added;
        }

        public String error() {
            return error;
        }
    }

    /**
     * Inline feedback text; success tells the view whether it reports a completed action or a
     * warning such as needing to apply first.
     */
    static final class Feedback {
        final String text;
        final boolean success;

        Feedback(String text, boolean success) {
            this.text = text;
            this.success = success;
        }
    }

    private final SettingsConfiguration configuration;
    private final ReactiveDomain domain;
    private final Owner scope;
    private final Signal<List<Source>> sources;
    private final Signal<Boolean> replace;
    private final Signal<ThemeMode> theme;
    private final Signal<Boolean> aggressiveBatching;
    private final Signal<String> scrollStepInput;
    private final ReadableSignal<Integer> parsedScrollStep;
    private final ReadableSignal<String> scrollStepError;
    private final Signal<Boolean> externalChanged;
    private final Signal<String> fontError;
    private final Signal<String> fileError;
    private final Signal<Feedback> message;
    private final ReadableSignal<Boolean> dirty;
    private final ReadableSignal<Boolean> unsaved;
    private final ReadableSignal<String> error;
    private final ReadableSignal<String> saveDisabledReason;
    /**
     * Configuration snapshot the draft was last reconciled against; synchronize compares the
     * current snapshot with it to detect outside changes.
     */
    private SettingsConfiguration.Snapshot observed;
    /**
     * Token replaced by every clearFeedback call, which every draft edit makes; async callbacks
     * compare their captured token with it to tell whether the user edited in the meantime.
     */
    private Object editIdentity;
    /**
     * Token of the latest request allowed to publish feedback; a callback whose token no longer
     * matches does nothing.
     */
    private Object feedbackIdentity;
    /**
     * Token of the most recent unfinished reload; reloadEdits is the edit token captured when it
     * started.
     */
    private Object pendingReload;
    private Object reloadEdits;

    /**
     * 在配置所在线程创建设置页面模型。
     */
    public SettingsModel(SettingsConfiguration configuration, Owner pageScope) {
        editIdentity = new Object();
        this.configuration = Objects.requireNonNull(configuration, "configuration");
        domain = configuration.domain();
        domain.checkWrite();
        scope = Objects.requireNonNull(pageScope, "pageScope").child();
        observed = configuration.current();
        sources = domain.signal(rows(observed.candidates(), Collections.emptyList()));
        replace = domain.signal(observed.replace());
        theme = domain.signal(observed.theme());
        aggressiveBatching = domain.signal(observed.aggressiveBatching());
        scrollStepInput = domain.signal(Integer.toString(observed.scrollStep()));
        parsedScrollStep = domain.computed(scope, () -> parseScrollStep(scrollStepInput.get()));
        // Any input that parses to null, whether non-numeric, out of int range or rejected by
        // validStep, yields the error text; a valid step yields an empty string.
        scrollStepError = domain.computed(scope, () -> parsedScrollStep.get() == null
                ? "请输入大于0的整数，且不超出32位整数范围。" : "");
        externalChanged = domain.signal(false);
        fontError = domain.signal("");
        fileError = domain.signal("");
        message = domain.signal(null);
        // An invalid scroll step makes draft() null, and equals(null) is false, so the page counts
        // as dirty until the input is fixed.
        dirty = domain.computed(scope, () -> !configuration.current().equals(draft()));
        unsaved = domain.computed(scope, () -> !configuration.current().equals(configuration.saved().get()));
        // Errors are shown in a fixed order: scroll step, then font, then file, then the
        // configuration's resource error.
        error = domain.computed(scope, () -> !scrollStepError.get().isEmpty() ? scrollStepError.get()
                : !fontError.get().isEmpty() ? fontError.get()
                : !fileError.get().isEmpty() ? fileError.get()
                : configuration.resourceError().get());
        // Saving is allowed (empty reason) only when nothing is being persisted, the draft has
        // been applied, and the applied state differs from the saved one.
        saveDisabledReason = domain.computed(scope, () -> configuration.persisting().get()
                ? "正在读写配置文件" : dirty.get() ? "先应用更改" : unsaved.get() ? "" : "没有需要保存的更改");
        domain.effect(scope, this::synchronize);
    }

    public SettingsConfiguration configuration() {
        return configuration;
    }

    public ReadableSignal<List<Source>> sources() {
        return sources;
    }

    public ReadableSignal<Boolean> replace() {
        return replace;
    }

    public ReadableSignal<ThemeMode> theme() {
        return theme;
    }

    public ReadableSignal<Boolean> aggressiveBatching() {
        return aggressiveBatching;
    }

    public ReadableSignal<String> scrollStepInput() {
        return scrollStepInput;
    }

    public ReadableSignal<String> scrollStepError() {
        return scrollStepError;
    }

    /**
     * Also true when the input is invalid, so an unparsable entry counts as a change.
     */
    public boolean scrollStepChanged() {
        Integer value = parsedScrollStep.get();
        return value == null || value.intValue() != configuration.current().scrollStep();
    }

    public ReadableSignal<Boolean> dirty() {
        return dirty;
    }

    public ReadableSignal<Boolean> unsaved() {
        return unsaved;
    }

    public ReadableSignal<Boolean> externalChanged() {
        return externalChanged;
    }

    public ReadableSignal<String> error() {
        return error;
    }

    public ReadableSignal<String> fontError() {
        return fontError;
    }

    public ReadableSignal<String> fileError() {
        return fileError;
    }

    public ReadableSignal<String> message() {
        // Derived each time it is read rather than stored, so the text is empty whenever
        // feedback() hides the message.
        return () -> {
            Feedback value = feedback().get();
            return value == null ? "" : value.text;
        };
    }

    ReadableSignal<Feedback> feedback() {
        // A nonempty resource error hides any success or warning message.
        return () -> configuration.resourceError().get().isEmpty() ? message.get() : null;
    }

    public ReadableSignal<String> saveDisabledReason() {
        return saveDisabledReason;
    }

    /**
     * Returns null while the scroll step input is invalid; callers compare with equals, so null
     * never matches a snapshot.
     */
    private SettingsConfiguration.Snapshot draft() {
        Integer step = parsedScrollStep.get();
        if (step == null) {
            return null;
        }
        return new SettingsConfiguration.Snapshot(candidateDraft(), replace.get(),
                theme.get(), aggressiveBatching.get(), step.intValue());
    }

    private List<String> candidateDraft() {
        List<String> values = new ArrayList<>();
        for (Source source : sources.get()) {
            values.add(source.declaration());
        }
        return values;
    }

    private static Integer parseScrollStep(String input) {
        try {
            int value = Integer.parseInt(input.trim());
            return ScrollConfiguration.validStep(value) ? Integer.valueOf(value) : null;
        } catch (NumberFormatException failure) {
            return null;
        }
    }

    /**
     * Reuses existing rows so identities survive a restore. Each value takes the first unused
     * previous row with equal text, otherwise a new row. Example: previous [a#1, b#2, a#3] with
     * values [a, a, c] gives [a#1, a#3, new c].
     */
    private static List<Source> rows(List<String> values, List<Source> previous) {
        List<Source> available = new ArrayList<>(previous);
        List<Source> next = new ArrayList<>();
        for (String value : values) {
            Source match = null;
            for (Source source : available) {
                if (source.declaration().equals(value)) {
                    match = source;
                    break;
                }
            }
            if (match == null) {
                match = new Source(value);
            } else {
                available.remove(match);
            }
            next.add(match);
        }
        return Collections.unmodifiableList(next);
    }

    /**
     * Every mutator passes through here, so the draft is brought up to date with outside changes
     * before the edit is applied.
     */
    private void write() {
        domain.checkWrite();
        if (scope.isDisposed()) {
            throw new IllegalStateException("配置页面已释放");
        }
        synchronize();
    }

    /**
     * Also runs as an effect registered in the constructor. When the applied snapshot moves from A
     * to B, a draft still equal to A is replaced by B. A draft the user changed to C stays, and
     * externalChanged becomes true unless C equals B.
     */
    private void synchronize() {
        if (!configuration.resourceError().get().isEmpty()) {
            message.set(null);
        }
        SettingsConfiguration.Snapshot current = configuration.current();
        configuration.saved().get();
        if (!current.equals(observed)) {
            // While a reload is pending, edits made after it started keep the draft from being
            // overwritten, even if it equals the old snapshot.
            boolean pristine = observed.equals(draft())
                    && (pendingReload == null || editIdentity == reloadEdits);
            observed = current;
            if (pristine) {
                restore(current);
            } else {
                externalChanged.set(!current.equals(draft()));
            }
        }
        // Once the draft matches the applied state there is no conflict left to report.
        if (current.equals(draft())) {
            externalChanged.set(false);
        }
    }

    /**
     * Batched, so the derived signals see one consistent draft instead of several partial ones.
     */
    private void restore(SettingsConfiguration.Snapshot snapshot) {
        domain.batch(() -> {
            sources.set(rows(snapshot.candidates(), sources.get()));
            replace.set(snapshot.replace());
            theme.set(snapshot.theme());
            aggressiveBatching.set(snapshot.aggressiveBatching());
            scrollStepInput.set(Integer.toString(snapshot.scrollStep()));
            externalChanged.set(false);
        });
    }

    private void clearFeedback() {
        // The new edit token invalidates in-flight add and apply results, and the null feedback
        // token drops late messages from save or reload.
        editIdentity = new Object();
        feedbackIdentity = null;
        fontError.set("");
        fileError.set("");
        message.set(null);
    }

    /**
     * 校验后添加来源；失败不会改变已应用候选。
     */
    public CompletableFuture<Addition> add(String declaration) {
        return add(declaration, () -> true);
    }

    CompletableFuture<Addition> add(String declaration, BooleanSupplier accept) {
        write();
        clearFeedback();
        List<String> values = candidateDraft();
        // The declaration is validated together with the whole current candidate list, so the
        // check covers the list as it would be after adding.
        values.add(Objects.requireNonNull(declaration, "字体来源不能为空"));
        Object request = new Object();
        Object submittedEdits = editIdentity;
        feedbackIdentity = request;
        return validated(request, submittedEdits, values, () -> {
            if (!accept.getAsBoolean()) {
                return false;
            }
            // Appends to the rows as they are at commit time, not to the list that was validated;
            // the commit step has already dropped the result if the user edited in between.
            List<Source> next = new ArrayList<>(sources.get());
            next.add(new Source(declaration));
            sources.set(Collections.unmodifiableList(next));
            return true;
        }, "添加来源失败：", false);
    }

    public void remove(Source source) {
        write();
        List<Source> next = new ArrayList<>(sources.get());
        // A row that is not in the list, compared by reference, leaves feedback and the draft
        // untouched.
        if (!next.remove(source)) {
            return;
        }
        clearFeedback();
        sources.set(Collections.unmodifiableList(next));
    }

    /**
     * 将候选来源上移或下移一格。
     */
    public void move(Source source, int direction) {
        write();
        if (direction != -1 && direction != 1) {
            throw new IllegalArgumentException("移动方向须为 -1 或 1");
        }
        List<Source> next = new ArrayList<>(sources.get());
        int index = next.indexOf(source);
        int target = index + direction;
        // Moving the first row up or the last row down is silently ignored, as is a row that is
        // not in the list.
        if (index < 0 || target < 0 || target >= next.size()) {
            return;
        }
        clearFeedback();
        Collections.swap(next, index, target);
        sources.set(Collections.unmodifiableList(next));
    }

    /**
     * 将拖放源插入目标之前；目标为空时移到末尾。
     */
    public void moveBefore(Object sourceKey, Object beforeKey) {
        write();
        List<Source> current = sources.get();
        Source source = null;
        Source before = null;
        for (Source item : current) {
            if (item.identity() == sourceKey) {
                source = item;
            }
            if (item.identity() == beforeKey) {
                before = item;
            }
        }
        // Nothing happens when the dragged row is unknown, is dropped on itself, or names a target
        // that no longer exists; a null target means the end of the list.
        if (source == null || source == before || beforeKey != null && before == null) {
            return;
        }
        List<Source> next = new ArrayList<>(current);
        next.remove(source);
        // Example: in [A, B, C], moving C before A removes C to give [A, B], then inserts at index
        // 0 of A, giving [C, A, B].
        next.add(before == null ? next.size() : next.indexOf(before), source);
        // Moving A before B in [A, B, C] gives back the same order, so feedback is kept and
        // nothing is set.
        if (next.equals(current)) {
            return;
        }
        clearFeedback();
        sources.set(Collections.unmodifiableList(next));
    }

    /**
     * 修改 vanilla 候选策略草稿；无 vanilla 时保持不可变。
     */
    public void setReplace(boolean value) {
        write();
        // Without Minecraft support the request is ignored; the scroll step and batching setters
        // follow the same pattern with their own capability checks.
        if (configuration.hasMinecraft() && replace.get() != value) {
            clearFeedback();
            replace.set(value);
        }
    }

    public void setTheme(ThemeMode value) {
        write();
        Objects.requireNonNull(value, "theme");
        if (theme.get() != value) {
            clearFeedback();
            theme.set(value);
        }
    }

    public void setAggressiveBatching(boolean value) {
        write();
        if (configuration.hasBatching() && aggressiveBatching.get() != value) {
            clearFeedback();
            aggressiveBatching.set(value);
        }
    }

    public void setScrollStepInput(String value) {
        write();
        Objects.requireNonNull(value, "滚轮距离草稿");
        if (configuration.hasScrolling() && !scrollStepInput.get().equals(value)) {
            clearFeedback();
            scrollStepInput.set(value);
        }
    }

    /**
     * Both reset helpers go through the setters, so they are ignored when the capability is
     * missing and do nothing when the value already matches.
     */
    public void resetInteraction() {
        setScrollStepInput(Integer.toString(configuration.defaultScrollStep()));
    }

    public void resetPerformance() {
        setAggressiveBatching(configuration.defaultAggressiveBatching());
    }

    public void resetFonts() {
        write();
        clearFeedback();
        // Row identities for defaults that are already listed are kept through rows.
        sources.set(rows(configuration.defaultCandidates(), sources.get()));
    }

    /**
     * 恢复来源策略而不修改其他配置项。
     */
    public void resetMinecraft() {
        setReplace(configuration.defaultReplace());
    }

    /**
     * 丢弃草稿和行内反馈，并明确选择当前已发布状态。
     */
    public void discard() {
        write();
        clearFeedback();
        // Setting observed first marks the current snapshot as already reconciled, so synchronize
        // reports no outside change after the restore.
        observed = configuration.current();
        restore(observed);
    }

    /**
     * 应用整个草稿，包括非字体项。
     */
    public CompletableFuture<Void> apply() {
        write();
        // An invalid step makes dirty true, so the second check is what keeps an unparsable draft
        // from being submitted.
        if (!dirty.get() || !scrollStepError.get().isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        clearFeedback();
        // The snapshot is taken now; edits made later are not part of this apply, and the
        // edit-token check drops its result.
        SettingsConfiguration.Snapshot submitted = draft();
        Object request = new Object();
        Object submittedEdits = editIdentity;
        feedbackIdentity = request;
        return validated(request, submittedEdits, submitted.candidates(), () -> {
            try {
                configuration.applyValidated(submitted.candidates(), submitted.replace(),
                        submitted.theme(), submitted.aggressiveBatching(), submitted.scrollStep());
                observed = configuration.current();
                externalChanged.set(false);
                message.set(new Feedback("已应用全部更改", true));
                return true;
            } catch (RuntimeException failure) {
                applicationFailure(failure);
                return false;
            }
        }, "应用失败：", true).thenApply(ignored -> null);
    }

    private CompletableFuture<Addition> validated(Object request, Object submittedEdits,
            List<String> candidates, BooleanSupplier accepted, String rejected, boolean application) {
        // Completes with an Addition in every case except a closed configuration or a failure
        // raised while publishing; stale results complete as not added with an empty error.
        CompletableFuture<Addition> settled = new CompletableFuture<>();
        configuration.validateCandidates(candidates).whenComplete((ignored, failure) -> {
            if (configuration.isClosed()) {
                settled.completeExceptionally(new CancellationException("设置配置已关闭"));
                return;
            }
            // 结果在清理阶段才交给调用方；请求或编辑已过期时只返回未添加。
            Runnable commit = () -> {
                Addition[] result = new Addition[] {new Addition(false, "")};
                // The deferred callback reads result[0] only later, so it sees the value the rest
                // of this block assigns.
                domain.deferCleanup(() -> settled.complete(result[0]));
                if (configuration.isClosed() || scope.isDisposed()
                        || feedbackIdentity != request || editIdentity != submittedEdits) {
                    return;
                }
                if (failure == null) {
                    result[0] = new Addition(accepted.getAsBoolean(), "");
                } else {
                    String error = rejected + reason(failure);
                    fontError.set(error);
                    result[0] = new Addition(false, error);
                }
            };
            // Completes the future exceptionally, and shows the failure inline only while this
            // request still owns feedback.
            Consumer<Throwable> failed = failureAfterPublish -> {
                settled.completeExceptionally(failureAfterPublish);
                if (configuration.isClosed() || scope.isDisposed()
                        || feedbackIdentity != request) {
                    return;
                }
                applicationFailure(failureAfterPublish);
            };
            if (application) {
                domain.enqueue(commit, failed);
            } else {
                domain.execute(commit, failed);
            }
        });
        return settled;
    }

    private void applicationFailure(Throwable failure) {
        observed = configuration.current();
        // If the draft equals what is now published, the values went through and only the resource
        // update failed, so the text says so and the conflict flag is cleared.
        boolean published = Objects.equals(draft(), observed);
        if (published) {
            externalChanged.set(false);
        }
        message.set(null);
        fontError.set((published ? "配置已发布，资源更新失败：" : "应用失败：")
                + reason(failure));
    }

    public CompletableFuture<Void> save() {
        write();
        // A draft that has not been applied is reported as a warning instead of being saved.
        if (dirty.get()) {
            message.set(new Feedback("先应用更改", false));
            return CompletableFuture.completedFuture(null);
        }
        if (!unsaved.get()) {
            return CompletableFuture.completedFuture(null);
        }
        clearFeedback();
        Object request = new Object();
        feedbackIdentity = request;
        // handle consumes failures, so the returned future always completes normally; errors
        // appear only through fileError.
        return configuration.save().handle((ignored, failure) -> {
            if (configuration.isClosed() || scope.isDisposed() || feedbackIdentity != request) {
                return null;
            }
            if (failure == null) {
                message.set(new Feedback("已保存到 " + configuration.path(), true));
            } else {
                fileFailure("保存", failure);
            }
            return null;
        });
    }

    /**
     * 重新加载配置文件；期间没有新编辑时替换草稿，失败时保留当前界面草稿。
     */
    public CompletableFuture<Void> reload() {
        write();
        clearFeedback();
        Object request = new Object();
        Object submittedEdits = editIdentity;
        feedbackIdentity = request;
        pendingReload = request;
        reloadEdits = submittedEdits;
        return configuration.reload().handle((ignored, failure) -> {
            if (configuration.isClosed() || scope.isDisposed()) {
                return null;
            }
            // Cleared before the feedback check, so a reload that was superseded only by feedback
            // still lifts the hold that synchronize applies to newer edits.
            if (pendingReload == request) {
                pendingReload = null;
            }
            if (feedbackIdentity != request) {
                return null;
            }
            if (failure == null) {
                observed = configuration.current();
                // The reloaded values replace the draft only if the user made no edit while the
                // file was being read; otherwise the edits stay.
                if (editIdentity == submittedEdits) {
                    restore(observed);
                }
                message.set(new Feedback("已从 " + configuration.path() + " 重新加载", true));
            } else {
                fileFailure("重新加载", failure);
            }
            return null;
        });
    }

    private void fileFailure(String action, Throwable failure) {
        // Resynchronizes observed so a later synchronize does not count this state as an outside
        // change.
        observed = configuration.current();
        message.set(null);
        fileError.set(action + "失败：" + configuration.path() + " — " + reason(failure));
    }

    /**
     * Joins the messages of the cause chain with a separator, using the class name when a message
     * is missing; for example RuntimeException("bad") caused by an IOException with no message
     * gives "bad；IOException".
     */
    private static String reason(Throwable failure) {
        StringBuilder result = new StringBuilder();
        for (Throwable current = failure; current != null; current = current.getCause()) {
            String text = current.getMessage();
            if (text == null || text.isEmpty()) {
                text = current.getClass().getSimpleName();
            }
            if (result.length() > 0) {
                result.append("；");
            }
            result.append(text);
            // Stops on an exception that is its own cause.
            if (current.getCause() == current) {
                break;
            }
        }
        return result.toString();
    }
}
