/*
 * Holds one editable text field as a snapshot signal in a reactive domain, with grapheme-aligned
 * selection, a merged undo history and a submission handshake. Every public mutator first calls
 * domain.checkWrite, normalizes line breaks for the mode, and realigns the endpoints to the
 * current grapheme rules. Edits go through replace, which records history and writes a new
 * snapshot. request creates a Submission tied to the current revision and generation. accept or
 * reject then resolves it, and it only changes the field if no later edit, composition or reset
 * has invalidated it.
 */
package club.jalsavex.uilib.ui.scene.edit;

import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.text.unicode.UnicodeGraphemes;
import club.jalsavex.uilib.ui.scene.text.unicode.UnicodeWords;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * 文本输入、光标、组合文本与可替换提交的持有信号协议。
 *
 * <p>模型只在所属反应式域中接收文本变更，并通过显式提交请求向上层发送规范文本。</p>
 */
public final class SceneEditState {
  private static final int HISTORY_LIMIT = 128;

  /** 单行会在源头剥离换行；多行把 CRLF 与单个 CR 标准化为 LF。 */
  public enum Mode { SINGLE_LINE, MULTI_LINE }

  /**
   * Immutable view of the field: anchor and caret are offsets into text, active marks an edit
   * since the last baseline, and revision grows whenever the text changes.
   */
  public static final class Snapshot {
    public final String text;
    public final String composition;
    public final String error;
    public final int anchor;
    public final int caret;
    public final boolean active;
    public final boolean composing;
    public final long revision;

    private Snapshot(String text, String composition, String error,
                     int anchor, int caret, boolean active, boolean composing, long revision) {
      this.text = text;
      this.composition = composition;
      this.error = error;
      this.anchor = anchor;
      this.caret = caret;
      this.active = active;
      this.composing = composing;
      this.revision = revision;
    }
  }

  public enum Status { PENDING, ACCEPTED, REJECTED }

  public static final class Result {
    public final Status status;
    public final String text;
    public final String reason;

    private Result(Status status, String text, String reason) {
      this.status = status;
      this.text = text;
      this.reason = reason;
    }
  }

  /**
   * One pending commit of a captured text; its result signal starts PENDING and is settled at most
   * once through accept or reject.
   */
  public static final class Submission {
    public final String text;
    public final long revision;
    public final boolean complete;
    private final SceneEditState state;
    private final long generation;
    private final Signal<Result> result;
    private final ReadableSignal<Result> view;
    private boolean resolved;

    private Submission(SceneEditState state, Snapshot snapshot, boolean complete) {
      this.state = state;
      this.text = snapshot.text;
      this.revision = snapshot.revision;
      this.complete = complete;
      // Captures the generation so that a later reset, a composition start, or an edit begun from
      // an inactive state makes this submission stale.
      this.generation = state.generation;
      this.result = state.domain.signal(new Result(Status.PENDING, text, null));
      // The method reference exposes reads only, so callers cannot set the result themselves.
      this.view = result::get;
    }

    public ReadableSignal<Result> status() {
      return view;
    }
  }

  /**
   * Edit categories that may be merged into one undo step; NONE never merges.
   */
  private enum Kind { NONE, INPUT, BACKWARD, FORWARD }

  private static final class Position {
    final String text;
    final int anchor;
    final int caret;

    Position(String text, int anchor, int caret) {
      this.text = text;
      this.anchor = anchor;
      this.caret = caret;
    }

    Position(Snapshot snapshot) {
      this(snapshot.text, snapshot.anchor, snapshot.caret);
    }

    /**
     * Used to test whether a new change starts exactly where the previous step ended.
     */
    boolean matches(Position other) {
      return text.equals(other.text)
        && anchor == other.anchor
        && caret == other.caret;
    }
  }

  private static final class Change {
    final Position before;
    /**
     * Not final because merging and normalizeHistory extend a step's end state in place.
     */
    Position after;

    Change(Position before, Position after) {
      this.before = before;
      this.after = after;
    }
  }

  private final ReactiveDomain domain;
  private final Mode mode;
  private final UnicodeGraphemes.Source unicodeRules;
  private final Signal<Snapshot> value;
  private final ReadableSignal<Snapshot> snapshotView;
  private final ReadableSignal<String> textView;
  private final ArrayList<Change> history = new ArrayList<>();
  /**
   * Number of applied steps; entries at or after this index form the redo chain.
   */
  private int historyPosition;
  private Kind groupKind = Kind.NONE;
  /**
   * Text restored by cancel, updated by accept, reset and external synchronization.
   */
  private String baseline;
  /**
   * Identity token only; a fresh object marks each baseline reset.
   */
  private Object inputBaseline = new Object();
  private long generation;
  private Submission latest;
  /**
   * Last rules instance seen, compared by identity to detect a rules change.
   */
  private UnicodeGraphemes.Profile observedProfile;

  public SceneEditState(ReactiveDomain domain, String text) {
    this(domain, text, Mode.SINGLE_LINE);
  }

  public SceneEditState(ReactiveDomain domain, String text, Mode mode) {
    this(domain, text, mode, UnicodeGraphemes.defaults());
  }

  public SceneEditState(ReactiveDomain domain, String text, Mode mode,
                        UnicodeGraphemes.Source unicodeRules) {
    this.unicodeRules = Objects.requireNonNull(unicodeRules, "rules");
    this.domain = Objects.requireNonNull(domain, "domain");
    this.mode = Objects.requireNonNull(mode, "mode");
    // The write check runs before the value signal is created in the domain.
    domain.checkWrite();
    this.baseline = normalize(text);
    int end = baseline.length();
    // The caret starts at the end of the text, inactive, at revision 0.
    this.value = domain.signal(new Snapshot(baseline, "", null, end, end, false, false, 0L));
    this.snapshotView = value::get;
    this.textView = () -> value.get().text;
  }

  public ReactiveDomain domain() {
    return domain;
  }

  public Mode mode() {
    return mode;
  }

  public ReadableSignal<Snapshot> snapshot() {
    return snapshotView;
  }

  public ReadableSignal<String> text() {
    return textView;
  }

  /** 只重置交互端点并打断历史合并，不改变正文版本。 */
  public void select(int anchor, int caret) {
    domain.checkWrite();
    select(anchor, caret, profile());
  }

  /**
   * Snaps both endpoints down to grapheme boundaries and writes only if they moved, but always
   * breaks merging. For example, with boundaries {0,2,5} a request of (3,3) becomes (2,2).
   */
  private void select(int anchor, int caret, UnicodeGraphemes.Profile rules) {
    groupKind = Kind.NONE;
    Snapshot s = value.get();
    int[] boundaries = rules.boundaries(s.text);
    int a = floor(boundaries, anchor);
    int c = floor(boundaries, caret);
    if (a != s.anchor || c != s.caret) {
      value.set(new Snapshot(s.text, s.composition, s.error,
        a, c, s.active, s.composing, s.revision));
    }
  }

  /** @param direction -1 向前一个字素，1 向后一个字素；extend 时保留现有锚点形成选择。 */
  public void move(int direction, boolean extend) {
    domain.checkWrite();
    if (direction != -1 && direction != 1) {
      throw new IllegalArgumentException("direction 必须是 -1 或 1");
    }
    UnicodeGraphemes.Profile rules = profile();
    Snapshot s = aligned(value.get(), rules);
    int target;
    // Without extend, an existing selection collapses to its edge in the given direction instead
    // of moving one more grapheme.
    if (!extend && s.anchor != s.caret) {
      target = direction < 0 ? Math.min(s.anchor, s.caret) : Math.max(s.anchor, s.caret);
    } else {
      target = adjacent(s.text, s.caret, direction, rules);
    }
    select(extend ? s.anchor : target, target, rules);
  }

  /** 按单词边界移动光标；language 交给单词规则使用。 */
  public void moveWord(int direction, boolean extend, String language) {
    domain.checkWrite();
    if (direction != -1 && direction != 1) {
      throw new IllegalArgumentException("direction 必须是 -1 或 1");
    }
    UnicodeGraphemes.Profile rules = profile();
    Snapshot s = aligned(value.get(), rules);
    int target;
    if (!extend && s.anchor != s.caret) {
      target = direction < 0 ? Math.min(s.anchor, s.caret) : Math.max(s.anchor, s.caret);
    } else {
      target = UnicodeWords.target(s.text, s.caret, direction, language, rules);
    }
    select(extend ? s.anchor : target, target, rules);
  }

  /** 删除选择区间，无选择时删除到相邻单词边界，作为一次独立的撤销步骤。 */
  public void deleteWord(int direction, String language) {
    domain.checkWrite();
    if (direction != -1 && direction != 1) {
      throw new IllegalArgumentException("direction 必须是 -1 或 1");
    }
    UnicodeGraphemes.Profile rules = profile();
    Snapshot s = aligned(value.get(), rules);
    // Breaking the group before and after makes the deletion its own undo step, so it merges with
    // neither earlier nor later changes.
    groupKind = Kind.NONE;
    int start = Math.min(s.anchor, s.caret);
    int end = Math.max(s.anchor, s.caret);
    if (start == end) {
      int target = UnicodeWords.target(s.text, s.caret, direction, language, rules);
      start = Math.min(start, target);
      end = Math.max(end, target);
    }
    replace(s, start, end, "", Kind.NONE, rules);
    groupKind = Kind.NONE;
  }

  /** extend 时保留现有锚点；不改变正文版本。 */
  public void home(boolean extend) {
    domain.checkWrite();
    Snapshot s = value.get();
    // The public select re-checks write access and snaps offset 0 to the first boundary.
    select(extend ? s.anchor : 0, 0);
  }

  public void end(boolean extend) {
    domain.checkWrite();
    Snapshot s = value.get();
    int end = s.text.length();
    select(extend ? s.anchor : end, end);
  }

  public void replaceSelection(String inserted) {
    replaceSelection(inserted, true);
  }

  /**
   * mergeAllowed 为真且无选择时，连续插入并入同一撤销步骤；否则作为单独一步记录。
   */
  public void replaceSelection(String inserted, boolean mergeAllowed) {
    domain.checkWrite();
    String normalized = normalize(inserted);
    UnicodeGraphemes.Profile rules = profile();
    Snapshot s = aligned(value.get(), rules);
    // With merging refused, the group is broken on both sides so this insertion stays isolated.
    if (!mergeAllowed) {
      groupKind = Kind.NONE;
    }
    int start = Math.min(s.anchor, s.caret);
    int end = Math.max(s.anchor, s.caret);
    // Only collapsed-caret insertions are tagged INPUT; replacing a selection is always recorded
    // as a separate step.
    replace(s, start, end, normalized,
      mergeAllowed && start == end ? Kind.INPUT : Kind.NONE, rules);
    if (!mergeAllowed) {
      groupKind = Kind.NONE;
    }
  }

  public void replaceAll(String inserted) {
    domain.checkWrite();
    String normalized = normalize(inserted);
    UnicodeGraphemes.Profile rules = profile();
    Snapshot before = aligned(value.get(), rules);
    // Whole-text replacement is always a separate undo step.
    groupKind = Kind.NONE;
    replace(before, 0, before.text.length(), normalized, Kind.NONE, rules);
    groupKind = Kind.NONE;
  }

  public void deleteBackward() {
    delete(-1);
  }

  public void deleteForward() {
    delete(1);
  }

  private void delete(int direction) {
    domain.checkWrite();
    UnicodeGraphemes.Profile rules = profile();
    Snapshot s = aligned(value.get(), rules);
    int start = Math.min(s.anchor, s.caret);
    int end = Math.max(s.anchor, s.caret);
    Kind kind = Kind.NONE;
    // With no selection, the range widens by one grapheme toward the direction, and the kind lets
    // repeated deletes merge.
    if (start == end) {
      if (direction < 0) {
        start = adjacent(s.text, start, -1, rules);
        kind = Kind.BACKWARD;
      } else {
        end = adjacent(s.text, end, 1, rules);
        kind = Kind.FORWARD;
      }
    }
    replace(s, start, end, "", kind, rules);
  }

  private void replace(Snapshot s, int start, int end, String inserted,
                       Kind kind, UnicodeGraphemes.Profile rules) {
    // Splices the insertion into the range; callers pass endpoints already aligned to the rules.
    String text = s.text.substring(0, start) + inserted + s.text.substring(end);
    if (text.equals(s.text)) {
      // 正文未变：不记录历史，只把光标移到插入点之后。
      if (kind == Kind.NONE || kind != groupKind) {
        groupKind = Kind.NONE;
      }
      int caret = ceiling(rules.boundaries(text), start + inserted.length());
      // s may be a realigned copy rather than the stored snapshot, so it is written even when the
      // caret value is unchanged.
      if (s != value.get() || s.anchor != caret || s.caret != caret) {
        value.set(new Snapshot(s.text, s.composition, s.error,
          caret, caret, s.active, s.composing, s.revision));
      }
      return;
    }
    // Rounds up to a boundary so the caret never lands inside a grapheme that the insertion
    // completes.
    int caret = ceiling(rules.boundaries(text), start + inserted.length());
    record(new Position(s), new Position(text, caret, caret), kind);
    // The first edit after a baseline or commit starts a new generation, which makes earlier
    // submissions stale.
    if (!s.active) {
      generation += 1L;
    }
    // A text change clears composition and error and marks the field active.
    value.set(new Snapshot(text, "", null, caret, caret, true, false, s.revision + 1L));
  }

  /**
   * 新变更截断重做链；同类且首尾相接的变更合并为一步，历史最多保留 HISTORY_LIMIT 步。
   */
  private void record(Position before, Position after, Kind kind) {
    // Drops undone steps, so any new change discards redo.
    while (history.size() > historyPosition) {
      history.remove(history.size() - 1);
    }
    // Merge example: typing "a" into "" records ""→"a" with the caret at 1; typing "b" next finds
    // that the step ends at ("a",1,1), so the step becomes ""→"ab" and one undo removes both
    // letters.
    if (kind != Kind.NONE && groupKind == kind && historyPosition > 0
        && history.get(historyPosition - 1).after.matches(before)) {
      history.get(historyPosition - 1).after = after;
    } else {
      history.add(new Change(before, after));
      historyPosition += 1;
      // Beyond 128 steps the oldest is dropped and the position shifts down to keep pointing at
      // the same step.
      if (history.size() > HISTORY_LIMIT) {
        history.remove(0);
        historyPosition -= 1;
      }
    }
    groupKind = kind;
  }

  public void undo() {
    domain.checkWrite();
    groupKind = Kind.NONE;
    if (historyPosition > 0) {
      restore(history.get(--historyPosition).before);
    } else {
      refreshUnicodeRules();
    }
  }

  public void redo() {
    domain.checkWrite();
    groupKind = Kind.NONE;
    if (historyPosition < history.size()) {
      restore(history.get(historyPosition++).after);
    } else {
      refreshUnicodeRules();
    }
  }

  /**
   * Endpoints are snapped again because the rules may have changed since the position was
   * recorded; revision increases even when moving back.
   */
  private void restore(Position position) {
    Snapshot s = value.get();
    if (!s.active) {
      generation += 1L;
    }
    int[] bounds = profile().boundaries(position.text);
    value.set(new Snapshot(position.text, "", null,
      floor(bounds, position.anchor), floor(bounds, position.caret),
      true, false, s.revision + 1L));
  }

  public void breakHistoryGroup() {
    domain.checkWrite();
    groupKind = Kind.NONE;
    refreshUnicodeRules();
  }

  public void composition(String preedit, boolean active) {
    domain.checkWrite();
    // An inactive composition always clears the preedit text.
    String normalized = active ? normalize(preedit) : "";
    Snapshot s = aligned(value.get(), profile());
    groupKind = Kind.NONE;
    // Starting a composition bumps the generation, so a submission requested before it can no
    // longer be accepted as current.
    if (active && !s.composing) {
      generation += 1L;
    }
    if (!normalized.equals(s.composition) || active != s.composing || s != value.get()) {
      // active stays true once any composition has happened since the baseline.
      value.set(new Snapshot(s.text, normalized, s.error, s.anchor, s.caret,
        s.active || active, active, s.revision));
    }
  }

  /** 返回当前输入基准标识；每次重置基准时更换为新对象。 */
  public Object inputBaseline() {
    domain.checkAccess();
    return inputBaseline;
  }

  public void reset(String text) {
    domain.checkWrite();
    resetBaseline(normalize(text));
  }

  public void cancel() {
    domain.checkWrite();
    resetBaseline(baseline);
  }

  /**
   * Clears history and the pending submission, issues a new token and generation, and puts the
   * caret at the end in an inactive state; revision still increases.
   */
  private void resetBaseline(String text) {
    Snapshot s = value.get();
    this.baseline = text;
    inputBaseline = new Object();
    generation += 1L;
    latest = null;
    history.clear();
    historyPosition = 0;
    groupKind = Kind.NONE;
    int end = text.length();
    value.set(new Snapshot(text, "", null, end, end, false, false, s.revision + 1L));
  }

  /** 仅在未处于编辑状态时把外部文本采用为新基准。 */
  public void synchronizeExternal(String text) {
    domain.checkWrite();
    String normalized = normalize(text);
    Snapshot s = value.get();
    // Ignored while the user is editing or when nothing differs, so typing is never overwritten.
    if (!s.active && !normalized.equals(baseline)) {
      resetBaseline(normalized);
    }
  }

  public Submission request(boolean complete) {
    domain.checkWrite();
    // A complete request ends the current merge group; a partial one lets typing continue in the
    // same step.
    if (complete) {
      groupKind = Kind.NONE;
    }
    refreshUnicodeRules();
    Snapshot s = value.get();
    Submission submission = new Submission(this, s, complete);
    latest = submission;
    // Requesting clears any earlier rejection message from the snapshot.
    if (s.error != null) {
      value.set(new Snapshot(s.text, s.composition, null, s.anchor, s.caret,
        s.active, s.composing, s.revision));
    }
    return submission;
  }

  public boolean accept(Submission submission, String committed) {
    domain.checkWrite();
    requireOwn(submission);
    // A second resolution of the same submission is refused and returns false.
    if (submission.resolved) {
      return false;
    }
    String normalized = normalize(committed);
    Snapshot s = value.get();
    boolean current = isCurrent(submission, s);
    submission.resolved = true;
    // A stale submission is still marked ACCEPTED below, but the field is left untouched and false
    // is returned.
    if (current) {
      boolean changed = !normalized.equals(s.text);
      int[] bounds = profile().boundaries(normalized);
      int anchor = floor(bounds, s.anchor);
      int caret = floor(bounds, s.caret);
      if (changed) {
        normalizeHistory(s, new Position(normalized, anchor, caret));
      }
      baseline = normalized;
      // A complete commit drops composition and goes inactive; a partial one keeps editing and
      // composition going. Revision only increases when normalization changed the text.
      value.set(new Snapshot(normalized, submission.complete ? "" : s.composition, null,
        anchor, caret,
        !submission.complete, !submission.complete && s.composing,
        s.revision + (changed ? 1L : 0L)));
    }
    submission.result.set(new Result(Status.ACCEPTED, normalized, null));
    return current;
  }

  /**
   * 把提交后的规范正文并入最近一步历史；若结果与该步之前的正文相同则移除该步。
   * 历史已分叉或不相接时另记一步。
   */
  private void normalizeHistory(Snapshot s, Position normalized) {
    groupKind = Kind.NONE;
    // Example: a step ""→"x " is at the tip, and the committed text is ""; after is replaced, and
    // because it now equals before, the step is removed.
    if (historyPosition == history.size() && historyPosition > 0
        && history.get(historyPosition - 1).after.text.equals(s.text)) {
      Change last = history.get(historyPosition - 1);
      last.after = normalized;
      if (last.before.text.equals(normalized.text)) {
        history.remove(--historyPosition);
      }
    } else {
      record(new Position(s), normalized, Kind.NONE);
    }
  }

  public boolean reject(Submission submission, String error) {
    domain.checkWrite();
    requireOwn(submission);
    if (submission.resolved) {
      return false;
    }
    // The null check runs after the resolved check, so a null reason for an already-resolved
    // submission returns false rather than throwing.
    Objects.requireNonNull(error, "reason");
    Snapshot s = value.get();
    boolean current = isCurrent(submission, s);
    submission.resolved = true;
    if (current) {
      value.set(new Snapshot(s.text, s.composition, error, s.anchor, s.caret,
        s.active, s.composing, s.revision));
    }
    // The rejection carries the submitted text, not the current field text.
    submission.result.set(new Result(Status.REJECTED, submission.text, error));
    return current;
  }

  private void requireOwn(Submission submission) {
    if (Objects.requireNonNull(submission, "submission").state != this) {
      throw new IllegalArgumentException("提交请求不属于此编辑状态");
    }
  }

  /**
   * Current means the newest request, with revision, generation and text all unchanged since it
   * was made.
   */
  private boolean isCurrent(Submission submission, Snapshot s) {
    return latest == submission
      && submission.revision == s.revision
      && submission.generation == generation
      && submission.text.equals(s.text);
  }

  private String normalize(String value) {
    Objects.requireNonNull(value, "text");
    // 单行去掉所有换行字符；多行统一为 LF。
    return mode == Mode.MULTI_LINE
      ? value.replace("\r\n", "\n").replace("\r", "\n")
      : value.replace("\r", "").replace("\n", "");
  }

  private UnicodeGraphemes.Profile profile() {
    // The rules source may return a new profile at any time; it is fetched on each operation.
    UnicodeGraphemes.Profile rules = Objects.requireNonNull(unicodeRules.snapshot(), "profile");
    if (rules != observedProfile) {
      observedProfile = rules;
      // 规则变化后打断历史合并。
      groupKind = Kind.NONE;
    }
    return rules;
  }

  /** 按当前规则重新对齐现有端点；无变化时不写入信号。 */
  public void refreshUnicodeRules() {
    domain.checkWrite();
    Snapshot current = value.get();
    // aligned returns the same instance when nothing moved, so the identity check avoids a
    // needless signal write.
    Snapshot next = aligned(current, profile());
    if (next != current) {
      value.set(next);
    }
  }

  /**
   * Called before edits so that ranges are computed on valid boundaries after a rules change.
   */
  private Snapshot aligned(Snapshot snapshot, UnicodeGraphemes.Profile rules) {
    int[] bounds = rules.boundaries(snapshot.text);
    int anchor = floor(bounds, snapshot.anchor);
    int caret = floor(bounds, snapshot.caret);
    if (anchor == snapshot.anchor && caret == snapshot.caret) {
      return snapshot;
    }
    // 端点被重新对齐时打断历史合并。
    groupKind = Kind.NONE;
    return new Snapshot(snapshot.text, snapshot.composition, snapshot.error, anchor, caret,
      snapshot.active, snapshot.composing, snapshot.revision);
  }

  /**
   * Clamps the offset into the text and returns the greatest boundary not above it. With bounds
   * {0,2,5} and offset 3, binarySearch returns -3, so bounds[1] = 2.
   */
  private static int floor(int[] bounds, int offset) {
    int index = Math.max(0, Math.min(offset, bounds[bounds.length - 1]));
    int found = Arrays.binarySearch(bounds, index);
    return found >= 0 ? index : bounds[-found - 2];
  }

  /**
   * Smallest boundary not below the clamped offset. With bounds {0,2,5} and offset 3, it returns
   * bounds[2] = 5.
   */
  private static int ceiling(int[] bounds, int offset) {
    int index = Math.max(0, Math.min(offset, bounds[bounds.length - 1]));
    int found = Arrays.binarySearch(bounds, index);
    return found >= 0 ? index : bounds[-found - 1];
  }

  /**
   * Steps one boundary from the floored offset, stopping at the ends. With bounds {0,2,5}, offset
   * 2 and direction -1, it returns 0; at offset 5 with direction 1 it stays at 5.
   */
  private static int adjacent(String text, int offset, int direction,
                              UnicodeGraphemes.Profile rules) {
    int[] bounds = rules.boundaries(text);
    int index = Arrays.binarySearch(bounds, floor(bounds, offset));
    return bounds[Math.max(0, Math.min(index + direction, bounds.length - 1))];
  }
}
