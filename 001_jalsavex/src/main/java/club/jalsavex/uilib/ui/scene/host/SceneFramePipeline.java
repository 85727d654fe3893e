/*
 * Collects host input (pointer, navigation, edit, key, focus loss, escape and semantic requests)
 * into a locked queue. On each frame it drains that queue into a batch and runs each event's steps
 * as separate tasks on the runtime's domain. A final replay task then prepares and paints the
 * presentation. Geometry, semantics and paint plans are cached and rebuilt only when runtime
 * revisions, viewport size, metrics or paint deadlines change. The `inputs` monitor guards the
 * queue, the inspection requests, the sampling state and the closed flag. A failure in any task
 * fails the whole batch, which cancels pointer state and discards the events not yet handled.
 */
package club.jalsavex.uilib.ui.scene.host;

import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.input.SceneKeyEvent;
import club.jalsavex.uilib.ui.scene.input.SceneKeyInterpreter;
import club.jalsavex.uilib.ui.scene.input.SceneNavigationEvent;
import club.jalsavex.uilib.ui.scene.input.ScenePointerEvent;
import club.jalsavex.uilib.ui.scene.inspection.SceneInspectionSnapshot;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometry;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.SceneLayoutEngine;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;
import club.jalsavex.uilib.ui.scene.runtime.SceneFocusRouter;
import club.jalsavex.uilib.ui.scene.runtime.ScenePointerRouter;
import club.jalsavex.uilib.ui.scene.runtime.ScenePresentation;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticRequest;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticSnapshot;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** 页面宿主的输入收口、单次绘制排序与复用。 */
public final class SceneFramePipeline implements AutoCloseable {
  /** 仅含指针移动时的输入采样间隔。 */
  private static final long INPUT_INTERVAL_NANOS = 3333334L;

  /**
   * Which entry point queued an event; route switches on it.
   */
  private enum InputKind { POINTER, NAVIGATION, EDIT, KEY, FOCUS_LOST, ESCAPE, SEMANTIC }
  /**
   * Work that runs after an event is routed and is skipped when routing consumed the event: a host
   * callback, a keyboard navigation fallback, or keyboard after-effects for a key event.
   */
  private static final class FollowUp {
    enum Kind { HOST, NAVIGATION, KEY }
    final Kind kind;
    final Runnable host;
    final SceneNavigationEvent navigation;
    private FollowUp(Kind kind, Runnable host, SceneNavigationEvent event) {
      this.kind = kind;
      this.host = host;
      this.navigation = event;
    }
    static FollowUp host(Runnable action) {
      return new FollowUp(Kind.HOST, Objects.requireNonNull(action, "fallback"), null);
    }
    static FollowUp key() { return new FollowUp(Kind.KEY, null, null); }
    static FollowUp navigation(SceneNavigationEvent event) {
      return new FollowUp(Kind.NAVIGATION, null, Objects.requireNonNull(event, "fallback"));
    }
  }
  /**
   * One queued event plus the per-event state that route writes and that followUp and the semantic
   * reply step read later in the same batch.
   */
  private static final class QueuedInput {
    final InputKind kind;
    final ScenePointerEvent pointer;
    final SceneNavigationEvent navigation;
    final SceneEditEvent edit;
    final SceneKeyboardInput.Input key;
    /**
     * Focus range captured before a directional dispatch; the navigation follow-up only runs while
     * this range is still current.
     */
    SceneFocusRouter.RangeHandle directionRange;
    final FollowUp followUp;
    boolean consumed;
    SceneSemanticRequest semantic;
    SceneSemanticCompletion semanticCompletion;
    /**
     * Written by route; it stays null when route never reached dispatch, and the reply step then
     * reports CLOSED.
     */
    SceneSemanticRequest.Result semanticOutcome;

    private QueuedInput(InputKind kind, ScenePointerEvent pointer, SceneNavigationEvent navigation,
        SceneEditEvent edit, FollowUp followUp, SceneKeyboardInput.Input key) {
      this.kind = kind;
      this.pointer = pointer;
      this.navigation = navigation;
      this.edit = edit;
      this.key = key;
      this.followUp = followUp;
    }

    static QueuedInput pointer(ScenePointerEvent event) {
      return new QueuedInput(InputKind.POINTER, Objects.requireNonNull(event, "event"), null, null,
          null, null);
    }

    static QueuedInput navigation(SceneNavigationEvent event) {
      Objects.requireNonNull(event, "event");
      // Only directional navigation gets a follow-up, so non-directional navigation alone never
      // makes a batch independent.
      return new QueuedInput(InputKind.NAVIGATION, null, event, null,
          event.directional() ? FollowUp.navigation(event) : null, null);
    }

    static QueuedInput edit(SceneEditEvent event, FollowUp followUp) {
      return new QueuedInput(InputKind.EDIT, null, null, Objects.requireNonNull(event, "event"),
          followUp, null);
    }

    /**
     * Key events always carry a KEY follow-up, so every batch that contains a key is independent.
     */
    static QueuedInput key(SceneKeyEvent event, Runnable fallback) {
      return new QueuedInput(InputKind.KEY, null, null, null, FollowUp.key(),
          new SceneKeyboardInput.Input(event, fallback));
    }

    static QueuedInput focusLost() {
      return new QueuedInput(InputKind.FOCUS_LOST, null, null, null, null, null);
    }

    static QueuedInput escape(Runnable fallback) {
      return new QueuedInput(InputKind.ESCAPE, null, null, null, FollowUp.host(fallback), null);
    }

    /**
     * A button-0 UP gets an extra prepare-release step ahead of its route step.
     */
    boolean preparesPointerRelease() {
      return kind == InputKind.POINTER && pointer.kind == ScenePointerEvent.Kind.UP
          && pointer.button == 0;
    }

    static QueuedInput semantic(SceneSemanticRequest request, SceneSemanticCompletion completion) {
      QueuedInput input = new QueuedInput(InputKind.SEMANTIC, null, null, null, null, null);
      input.semantic = request;
      input.semanticCompletion = completion;
      return input;
    }
    /**
     * A semantic request, any follow-up or a pointer release makes the whole batch independent, so
     * its tasks go through enqueue instead of execute.
     */
    boolean requiresTopLevelSettlement() {
      return kind == InputKind.SEMANTIC || followUp != null || preparesPointerRelease();
    }
    /**
     * Answers a pending semantic reply with CLOSED and lets the pointer router drop a pointer
     * event that will not be routed.
     */
    void discard(ScenePointerRouter pointers) {
      if (semanticCompletion != null) semanticCompletion.finish(SceneSemanticRequest.Result.CLOSED, null);
      if (kind == InputKind.POINTER) pointers.discardAfterFailure(pointer);
    }
  }

  private final SceneRuntime runtime;
  private final SceneHost host;
  private final SceneLayoutEngine layout;
  private final ScenePaintCollector paint;
  private final SceneTextMeasurer text;
  private final SceneKeyboardInput keyboard;
  private final ArrayDeque<QueuedInput> inputs = new ArrayDeque<>();
  /**
   * Pending inspection futures in arrival order; each is removed under the lock before it is
   * completed.
   */
  private final Set<CompletableFuture<SceneInspectionSnapshot>> inspections = new LinkedHashSet<>();
  /**
   * Collapses several inspect calls into one queued inspection frame.
   */
  private boolean inspectionScheduled;
  /**
   * False until the first non-inspection frame records a sample time, so that frame always
   * advances input.
   */
  private boolean inputSampled;
  private long lastInputNanos;
  /**
   * Independent batches taken but not yet released; while above zero, every new batch is
   * independent too and takes the same submission path.
   */
  private int pendingIndependent;
  private boolean closed;

  /**
   * Events drained for one frame plus the active input frame and the inspection futures it must
   * answer; failed makes the batch's later tasks return early, and released lets release count
   * down only once.
   */
  private static final class InputBatch {
    final SceneRuntime.InputFrame activeInput = new SceneRuntime.InputFrame();
    final List<QueuedInput> events;
    final List<CompletableFuture<SceneInspectionSnapshot>> inspectionRequests;
    final boolean independent;
    final boolean advanceInput;
    final long frameNanos;
    boolean failed;
    boolean released;
    InputBatch(List<QueuedInput> events, boolean independent, long frameNanos,
        boolean advanceInput,
        List<CompletableFuture<SceneInspectionSnapshot>> inspections) {
      this.events = events;
      this.inspectionRequests = inspections;
      this.independent = independent;
      this.frameNanos = frameNanos;
      this.advanceInput = advanceInput;
    }
  }

  private ScenePresentation presentation;
  private SceneGeometry inputGeometry;
  private SceneGeometry capturedGeometry;
  /**
   * Revisions, size and metrics at which inputGeometry was built, with -1 meaning not built yet;
   * geometryDirty compares against them.
   */
  private long inputRevision = -1L;
  private long inputGeometryRevision = -1L;
  private long inputMetrics = -1L;
  private long capturedRevision = -1L;
  private int inputWidth = -1;
  private int inputHeight = -1;
  private SceneSemanticSnapshot publishedSemantics;
  /**
   * Revision, metrics and size the current presentation was collected for; paintDirty compares
   * against them.
   */
  private long revision = -1L;
  private long metrics = -1L;
  /**
   * Incremented for each new presentation and passed to inspectionEnd.
   */
  private long generation;
  private int width = -1;
  private int height = -1;
  /**
   * Frame time of the last prepareFacts call, reused by inspections and current() once geometry
   * exists.
   */
  private long preparedNanos;

  public SceneFramePipeline(SceneRuntime runtime, SceneHost host, SceneTextMeasurer text) {
    this.runtime = runtime;
    this.host = host;
    this.text = text;
    keyboard = new SceneKeyboardInput(runtime);
    layout = new SceneLayoutEngine(text, runtime::scrollOffset, runtime::nodeMeasureRevision);
    paint = new ScenePaintCollector(runtime, layout, text);
    layout.inspectionWork(runtime::inspectionMeasured, runtime::inspectionArranged);
  }

  /**
   * Only queues the event; nothing is routed until the next frame. Throws IllegalStateException
   * once closed, as do the other public entry points.
   */
  public void pointer(ScenePointerEvent event) {
    synchronized (inputs) {
      checkOpen();
      inputs.add(QueuedInput.pointer(event));
    }
  }
  public void focusLost() {
    synchronized (inputs) {
      checkOpen();
      inputs.add(QueuedInput.focusLost());
    }
  }
  public void navigation(SceneNavigationEvent event) {
    synchronized (inputs) {
      checkOpen();
      inputs.add(QueuedInput.navigation(event));
    }
  }
  public void key(SceneKeyEvent event, Runnable fallback) {
    synchronized (inputs) {
      checkOpen();
      inputs.add(QueuedInput.key(event, fallback));
    }
  }
  public void edit(SceneEditEvent event, Runnable fallback) {
    synchronized (inputs) {
      checkOpen();
      inputs.add(QueuedInput.edit(event, fallback == null ? null : FollowUp.host(fallback)));
    }
  }
  public void editOrNavigate(SceneEditEvent event, SceneNavigationEvent fallback) {
    synchronized (inputs) {
      checkOpen();
      inputs.add(QueuedInput.edit(event, FollowUp.navigation(fallback)));
    }
  }
  /**
   * Unlike the public entry points, a closed pipeline answers the completion with CLOSED instead
   * of throwing.
   */
  void semantic(SceneSemanticRequest request, SceneSemanticCompletion completion) {
    synchronized (inputs) {
      if (closed) {
        completion.finish(SceneSemanticRequest.Result.CLOSED, null);
        return;
      }
      inputs.add(QueuedInput.semantic(Objects.requireNonNull(request), completion));
    }
  }

  public void escape(Runnable fallback) {
    synchronized (inputs) {
      checkOpen();
      inputs.add(QueuedInput.escape(fallback));
    }
  }

  /** 将宿主已提交的主点击作为同一指针会话的一次点按。 */
  public void click(int x, int y) { pointer(ScenePointerEvent.syntheticActivation(x, y)); }

  public void scroll(int mouseX, int mouseY, int clicks) {
    pointer(ScenePointerEvent.scroll(mouseX, mouseY, clicks));
  }

  public void frame() { frame(true); }

  /**
   * Adds the future to the next inspection frame and queues an unpublished frame on the domain if
   * none is scheduled, so the request is served even when the host draws nothing; answers CLOSED
   * at once when already closed.
   */
  void inspect(CompletableFuture<SceneInspectionSnapshot> result) {
    synchronized (inputs) {
      if (closed) {
        result.complete(SceneInspectionSnapshot.CLOSED);
        return;
      }
      inspections.add(result);
      if (inspectionScheduled) return;
      inspectionScheduled = true;
    }
    // The flag is reset before the frame runs, so requests arriving during it schedule another
    // run; if the task fails, every pending inspection fails with that cause.
    runtime.domain().enqueue(() -> {
      synchronized (inputs) {
        inspectionScheduled = false;
        if (closed || inspections.isEmpty()) return;
      }
      frame(false);
    }, failure -> finishInspections(null, failure));
  }

  /**
   * Copies all pending futures under the lock and completes them outside it.
   */
  private void finishInspections(SceneInspectionSnapshot snapshot, Throwable failure) {
    List<CompletableFuture<SceneInspectionSnapshot>> pending;
    synchronized (inputs) {
      pending = new ArrayList<>(inspections);
    }
    finishInspections(pending, snapshot, failure);
  }

  private void finishInspections(
      List<CompletableFuture<SceneInspectionSnapshot>> pending,
      SceneInspectionSnapshot snapshot, Throwable failure) {
    synchronized (inputs) {
      // Removal happens under the lock; completion runs outside it so callbacks on the futures do
      // not hold the monitor.
      inspections.removeAll(pending);
    }
    for (CompletableFuture<SceneInspectionSnapshot> result : pending) {
      if (failure != null) result.completeExceptionally(failure);
      else result.complete(snapshot);
    }
  }

  /**
   * Per event, in order: prepare release (left-button UP only), route, follow-up, semantic reply;
   * then one replay task. The failure handler's index is the first event to discard: a failing
   * release or route step discards from its own event, a failing follow-up or reply step from the
   * next one, and a failing replay discards none.
   */
  private void frame(boolean publish) {
    synchronized (inputs) { checkOpen(); }
    // prepareResources runs before the batch is taken and may close the pipeline, hence the second
    // check.
    host.prepareResources();
    if (isClosed()) return;
    InputBatch batch = takeBatch(!publish);
    for (int index = 0; index < batch.events.size(); index++) {
      final int cleanup = index;
      final QueuedInput input = batch.events.get(cleanup);
      if (input.preparesPointerRelease()) submit(batch.independent,
          () -> preparePointerRelease(batch, input),
          failure -> failBatch(batch, cleanup, failure));
      submit(batch.independent, () -> route(batch, input),
          failure -> failBatch(batch, cleanup, failure));
      if (input.followUp != null) {
        submit(batch.independent, () -> followUp(batch, input),
            failure -> failBatch(batch, cleanup + 1, failure));
      }
      if (input.semanticCompletion != null) {
        submit(batch.independent, () -> {
          if (!batch.failed) {
            input.semanticCompletion.finish(input.semanticOutcome == null
                ? SceneSemanticRequest.Result.CLOSED : input.semanticOutcome, null);
          }
        }, failure -> failBatch(batch, cleanup + 1, failure));
      }
    }
    Runnable replay = () -> replay(batch, publish);
    submit(batch.independent, replay, failure -> failBatch(batch, batch.events.size(), failure));
  }

  /**
   * Inspection frames reuse the prepared frame time once geometry exists and never advance the
   * sample. Example: only pointer MOVE events are queued, the last sample was at 10,000,000 ns and
   * it is now 12,000,000 ns; the 2,000,000 ns gap is below the interval and nothing is urgent, so
   * the moves stay queued and the batch is empty. At 13,400,000 ns the gap reaches the interval
   * and everything is drained.
   */
  private InputBatch takeBatch(boolean inspection) {
    List<QueuedInput> events = new ArrayList<>();
    InputBatch batch;
    synchronized (inputs) {
      checkOpen();
      long nanos = inspection && inputGeometry != null ? preparedNanos : host.frameNanos();
      boolean advance = !inspection
          && (!inputSampled || nanos - lastInputNanos >= INPUT_INTERVAL_NANOS);
      // Any event other than a pointer move drains the whole queue at once, queued moves included,
      // so arrival order is kept.
      boolean urgent = inputs.stream()
          .anyMatch(input -> input.kind != InputKind.POINTER
              || input.pointer.kind != ScenePointerEvent.Kind.MOVE);
      if (advance || urgent || inspection) {
        while (!inputs.isEmpty()) events.add(inputs.remove());
      }
      if (advance) {
        inputSampled = true;
        lastInputNanos = nanos;
      }
      boolean independent = pendingIndependent > 0
          || events.stream().anyMatch(QueuedInput::requiresTopLevelSettlement);
      if (independent) pendingIndependent++;
      batch = new InputBatch(events, independent, nanos, advance,
          inspection ? new ArrayList<>(inspections) : Collections.emptyList());
    }
    return batch;
  }

  /**
   * Gives the pointer router geometry prepared for this frame before a left-button release is
   * routed.
   */
  private void preparePointerRelease(InputBatch batch, QueuedInput input) {
    if (batch.failed || isClosed() || !runtime.alive()) return;
    SceneGeometry geometry = prepareInput(batch.frameNanos);
    if (geometry != null) runtime.pointerRouter().prepareRelease(input.pointer, geometry);
  }

  /**
   * Tasks run later than they were submitted, so failed, closed and liveness are rechecked; an
   * event that cannot be routed is discarded so its pointer and semantic state are closed out.
   */
  private void route(InputBatch batch, QueuedInput input) {
    if (batch.failed) return;
    ScenePointerRouter pointers = runtime.pointerRouter();
    if (isClosed() || !runtime.alive()) { input.discard(pointers); return; }
    SceneGeometryView geometry = prepareInput(batch.frameNanos);
    if (geometry == null) { input.discard(pointers); return; }
    runtime.inspectionReason(null, SceneInspectionSnapshot.Category.INPUT);
    switch (input.kind) {
      case POINTER:
        pointers.route(input.pointer, geometry);
        break;
      case NAVIGATION:
        // Directional navigation is first offered to the runtime as a key edit; only an IGNORED
        // result leaves it unconsumed for the follow-up.
        if (input.navigation.directional()) {
          input.directionRange = runtime.focusRouter().captureRange();
          input.consumed = runtime.dispatchKeyEdit(
              SceneKeyInterpreter.direction(input.navigation))
                  != SceneRuntime.KeyResult.IGNORED;
        } else keyboard.navigate(input.navigation);
        break;
      case EDIT:
        // Captures the focus range only when the fallback is directional navigation, the same case
        // the NAVIGATION follow-up relies on.
        if (input.followUp != null && input.followUp.navigation != null
            && input.followUp.navigation.directional()) {
          input.directionRange = runtime.focusRouter().captureRange();
        }
        input.consumed = runtime.dispatchEdit(input.edit);
        break;
      case KEY:
        input.consumed = keyboard.route(input.key);
        break;
      case FOCUS_LOST:
        keyboard.clear();
        // Focus loss cancels any pointer gesture and clears focus even if the cancel throws.
        try { pointers.route(ScenePointerEvent.cancel(), geometry); }
        finally { runtime.focusRouter().clear(); }
        break;
      case ESCAPE:
        input.consumed = runtime.dispatchEscape();
        break;
      case SEMANTIC:
        input.semanticOutcome = runtime.dispatchSemantic(input.semantic, geometry)
            ? SceneSemanticRequest.Result.APPLIED : SceneSemanticRequest.Result.REJECTED;
        break;
      default:
        break;
    }
  }

  /**
   * For NAVIGATION with a captured range, geometry is prepared again, and navigation is skipped if
   * focus left the range or the runtime handles the direction as a key command; without a captured
   * range it navigates directly.
   */
  private void followUp(InputBatch batch, QueuedInput input) {
    if (batch.failed || isClosed() || !runtime.alive() || input.consumed) return;
    switch (input.followUp.kind) {
      case HOST:
        input.followUp.host.run();
        break;
      case NAVIGATION:
        if (input.directionRange != null) {
          if (prepareInput(batch.frameNanos) == null) return;
          if (!input.directionRange.current() || runtime.dispatchKeyCommand(
              SceneKeyInterpreter.direction(input.followUp.navigation))) return;
        }
        keyboard.navigate(input.followUp.navigation);
        break;
      case KEY:
        if (prepareInput(batch.frameNanos) != null) keyboard.afterEffects(input.key);
        break;
    }
  }

  /**
   * Marks the batch failed so its remaining tasks return early. It then fails every pending
   * inspection, not only this batch's, and every semantic reply in the batch with the cause. Each
   * later cleanup step runs even if an earlier one throws: the first throwable is rethrown and
   * later ones are added as suppressed.
   */
  private void failBatch(InputBatch batch, int firstCleanup, Throwable cause) {
    batch.failed = true;
    finishInspections(null, cause);
    for (QueuedInput input : batch.events) {
      if (input.semanticCompletion != null) input.semanticCompletion.finish(null, cause);
    }
    keyboard.clear();
    // Releases here because the replay task may never run; release counts down only once per
    // batch.
    if (batch.independent) release(batch);
    ScenePointerRouter pointers = runtime.pointerRouter();
    Throwable failure = null;
    try { pointers.discardAfterFailure(ScenePointerEvent.cancel()); }
    catch (RuntimeException | Error cleanup) { failure = cleanup; }
    try { runtime.cancelInputFrame(batch.activeInput); }
    catch (RuntimeException | Error cleanup) {
      if (failure == null) failure = cleanup;
      else if (cleanup != failure && !Arrays.asList(failure.getSuppressed())
          .contains(cleanup)) failure.addSuppressed(cleanup);
    }
    for (int cleanup = firstCleanup; cleanup < batch.events.size(); cleanup++) {
      try { batch.events.get(cleanup).discard(pointers); }
      catch (RuntimeException | Error ex) {
        if (failure == null) failure = ex;
        else if (ex != failure) failure.addSuppressed(ex);
      }
    }
    if (failure instanceof Error) throw (Error) failure;
    if (failure instanceof RuntimeException) throw (RuntimeException) failure;
  }

  /**
   * Only a publishing frame that advanced the input sample passes the active input frame, so
   * frames between samples repaint without advancing input. The batch's inspection futures always
   * get an answer: CLOSED when the runtime is gone, otherwise a snapshot of the prepared
   * presentation.
   */
  private void replay(InputBatch batch, boolean publish) {
    try {
      if (batch.failed) return;
      if (isClosed() || !runtime.alive()) {
        finishInspections(batch.inspectionRequests, SceneInspectionSnapshot.CLOSED, null);
        return;
      }
      ScenePresentation current = publish && batch.advanceInput
          ? prepare(batch.frameNanos, batch.activeInput) : prepare(batch.frameNanos);
      if (current == null) {
        finishInspections(batch.inspectionRequests, SceneInspectionSnapshot.CLOSED, null);
        return;
      }
      if (publish) {
        host.replay(current.paint);
      }
      if (!batch.inspectionRequests.isEmpty()) {
        finishInspections(batch.inspectionRequests, runtime.inspect(current, metrics), null);
      }
    } finally {
      // Runs on every exit so pendingIndependent cannot stay above zero for this batch.
      if (batch.independent) release(batch);
    }
  }

  private void submit(boolean independent, Runnable action, Consumer<Throwable> failure) {
    if (independent) runtime.domain().enqueue(action, failure);
    else runtime.domain().execute(action, failure);
  }

  private void release(InputBatch batch) {
    synchronized (inputs) {
      if (!batch.released) {
        batch.released = true;
        pendingIndependent--;
      }
    }
  }

  /**
   * Must be called with domain access; prepares synchronously, reusing the last frame time once
   * geometry exists, and throws when no presentation can be prepared.
   */
  public ScenePresentation current() {
    runtime.domain().checkAccess();
    synchronized (inputs) {
      checkOpen();
    }
    ScenePresentation result = prepare(inputGeometry == null ? host.frameNanos() : preparedNanos);
    if (result == null) throw new IllegalStateException("页面已结束");
    return result;
  }
  private void checkOpen() {
    if (closed) throw new IllegalStateException("帧管线已释放");
  }
  private boolean available() { return !isClosed() && runtime.alive(); }
  private boolean isClosed() { synchronized (inputs) { return closed; } }
  /**
   * Only the first call has any effect. Queued events are drained under the lock and inspections
   * are answered CLOSED at once; keyboard, pointer and semantic cleanup then runs as a domain
   * task. Caches are cleared in its finally block even if notifying the host throws, and the first
   * collected failure is rethrown.
   */
  @Override public void close() {
    List<QueuedInput> discarded = new ArrayList<>();
    synchronized (inputs) {
      if (closed) return;
      closed = true;
      while (!inputs.isEmpty()) discarded.add(inputs.remove());
    }
    finishInspections(SceneInspectionSnapshot.CLOSED, null);
    runtime.domain().execute(() -> {
      keyboard.clear();
      ScenePointerRouter pointers = runtime.pointerRouter();
      Throwable failure = null;
      for (QueuedInput input : discarded) {
        try { input.discard(pointers); }
        catch (RuntimeException | Error error) {
          if (failure == null) failure = error;
          else if (error != failure) failure.addSuppressed(error);
        }
      }
      try { pointers.discardAfterFailure(ScenePointerEvent.cancel()); }
      catch (RuntimeException | Error error) {
        if (failure == null) failure = error;
        else if (error != failure) failure.addSuppressed(error);
      }
      try {
        host.semanticsChanged(runtime.clearSemantics());
      } catch (RuntimeException | Error error) {
        if (failure == null) failure = error;
        else if (error != failure) failure.addSuppressed(error);
      } finally {
      presentation = null; capturedGeometry = null;
      inputGeometry = null;
      publishedSemantics = null;
      paint.clear(); layout.clearCaches();
      }
      if (failure instanceof Error) throw (Error) failure;
      if (failure instanceof RuntimeException) throw (RuntimeException) failure;
    });
  }
  /**
   * Without layout motion this is a single layout. With motion, the target layout sets up size
   * animation; if sizes changed, a second layout uses the in-progress sizes, and if positions
   * changed, a third uses the in-progress positions, and the result is published to the runtime.
   * Scroll positions are prepared in every case.
   */
  private SceneGeometry layoutGeometry(int width, int height, long metrics) {
    SceneGeometry geometry = runtime.domain().readOnly(() -> layout.layout(
        runtime.roots(), width, height, metrics, runtime.wholeMeasureRevision()));
    if (runtime.hasLayoutMotion()) {
      SceneGeometry target = geometry;
      boolean sizeChanged = runtime.prepareLayoutSizes(target);
      SceneGeometry allocation = sizeChanged ? runtime.domain().readOnly(() -> layout.layout(
          runtime.roots(), width, height, metrics, runtime.wholeMeasureRevision(),
          runtime.layoutPresentation(false))) : target;
      boolean positionChanged = runtime.prepareLayoutPositions(allocation);
      geometry = positionChanged ? runtime.domain().readOnly(() -> layout.layout(
          runtime.roots(), width, height, metrics, runtime.wholeMeasureRevision(),
          runtime.layoutPresentation(true))) : allocation;
      runtime.publishLayoutGeometry(geometry);
    }
    runtime.prepareScrollPositions(geometry);
    return geometry;
  }

  /**
   * Prepares geometry for routing an event inside an inspectionBegin/End bracket, reporting a
   * rebuild only when every step completed. Presence paint is recaptured only when the revision or
   * geometry changed since the last capture or the paint deadline has passed. Returns null
   * whenever the runtime stops being alive partway.
   */
  private SceneGeometry prepareInput(long frameNanos) {
    runtime.inspectionBegin();
    boolean rebuilt = false;
    try {
      SceneGeometry geometry = prepareFacts(frameNanos);
      if (geometry == null) return null;
      long metrics = inputMetrics; runtime.prepareTooltips(geometry, text, metrics);
      long now = System.nanoTime();
      if (capturedRevision != runtime.revision() || capturedGeometry != geometry
          || now >= paint.nextPaintNanos()) {
        runtime.domain().readOnly(() -> {
          paint.capturePresence(geometry, metrics, now); return null;
        });
        runtime.capturePresencePaint(paint.presenceSnapshots(), geometry);
        capturedRevision = runtime.revision(); capturedGeometry = geometry;
      }
      SceneSemanticSnapshot semantics = runtime.semanticSnapshot(geometry);
      publishSemantics(semantics);
      if (!available()) return null;
      runtime.pointerRouter().prepare(geometry);
      rebuilt = true;
      return available() ? geometry : null;
    } finally { runtime.inspectionEnd(rebuilt, generation); }
  }

  /**
   * Compares by identity, so the host is told only when the runtime hands out a different snapshot
   * object.
   */
  private void publishSemantics(SceneSemanticSnapshot snapshot) {
    if (publishedSemantics == snapshot) return;
    publishedSemantics = snapshot;
    host.semanticsChanged(snapshot);
  }

  private ScenePresentation prepare(long frameNanos) {
    return prepare(frameNanos, null);
  }

  private ScenePresentation prepare(long frameNanos, SceneRuntime.InputFrame activeInput) {
    return prepare(frameNanos, activeInput, true);
  }

  private ScenePresentation prepare(long frameNanos, SceneRuntime.InputFrame activeInput,
      boolean advanceOperation) {
    runtime.inspectionBegin();
    boolean rebuilt = false;
    try {
      ScenePresentation result = prepareCurrent(frameNanos, activeInput, advanceOperation);
      rebuilt = true;
      return result;
    } finally { runtime.inspectionEnd(rebuilt, generation); }
  }

  /**
   * Pushes viewport size, metrics revision and frame time into the runtime before resolving
   * geometry, since each can change the layout; liveness is rechecked after steps that may end the
   * runtime.
   */
  private SceneGeometry prepareFacts(long frameNanos) {
    if (!available()) return null;
    preparedNanos = frameNanos;
    int width = host.width(), height = host.height(); runtime.prepareViewport(width, height);
    long metrics = host.metricsRevision(); runtime.prepareMetricsRevision(metrics);
    runtime.preparePresentation(frameNanos); if (!available()) return null;
    SceneGeometry geometry = prepareGeometry(frameNanos, width, height, metrics);
    return available() ? geometry : null;
  }

  /**
   * If advancing the active input frame changes the runtime revision, preparation starts over with
   * advanceOperation false. The input frame is therefore advanced once per frame, and later passes
   * only refresh its geometry. Tooltips and the presentation use the size and metrics that
   * prepareGeometry recorded.
   */
  private ScenePresentation prepareCurrent(long frameNanos, SceneRuntime.InputFrame activeInput,
      boolean advanceOperation) {
    SceneGeometry geometry = prepareFacts(frameNanos); if (geometry == null) return null;
    if (activeInput != null) {
      boolean changed = prepareActiveInput(geometry, frameNanos, activeInput, advanceOperation);
      if (!available()) return null;
      if (changed) return prepare(frameNanos, activeInput, false);
    }
    runtime.prepareTooltips(geometry, text, inputMetrics);
    publishPresentation(geometry, inputWidth, inputHeight, inputMetrics);
    if (!available()) return null;
    runtime.pointerRouter().prepare(presentation.geometry);
    return available() ? presentation : null;
  }

  /**
   * Loops until layout and reveal leave the geometry revision unchanged. Example: cached revision
   * 7 still matches, so the cache is reused; if preparePresentation then moves it to 8, the loop
   * lays out again at 8 and rechecks. revealNavigation may relayout through the supplier, which
   * records the revision it saw in the one-element array the lambda can update.
   */
  private SceneGeometry prepareGeometry(long frameNanos, int width, int height, long metrics) {
    boolean dirty = geometryDirty(width, height, metrics);
    SceneGeometry geometry = dirty ? null : inputGeometry;
    final long[] revision = {runtime.geometryRevision()};
    do {
      if (dirty) {
        geometry = layoutGeometry(width, height, metrics);
        revision[0] = runtime.geometryRevision();
      }
      runtime.prepareInputGeometry(geometry);
      runtime.preparePresentation(frameNanos);
      dirty = revision[0] != runtime.geometryRevision();
      if (!dirty) {
        geometry = runtime.revealNavigation(geometry, () -> {
          SceneGeometry next = layoutGeometry(width, height, metrics);
          revision[0] = runtime.geometryRevision();
          runtime.prepareInputGeometry(next);
          return next;
        });
        runtime.preparePresentation(frameNanos);
        dirty = revision[0] != runtime.geometryRevision();
      }
    } while (dirty);
    // Text styles are refreshed when the geometry object or runtime revision differs from the
    // cached one.
    if (inputGeometry == null || inputRevision != runtime.revision()
        || geometry != inputGeometry) {
      SceneGeometry located = geometry;
      geometry = runtime.domain().readOnly(() -> layout.refreshTextStyles(located));
      runtime.prepareInputGeometry(geometry);
    }
    inputGeometry = geometry; inputRevision = runtime.revision();
    inputGeometryRevision = runtime.geometryRevision();
    inputWidth = width; inputHeight = height; inputMetrics = metrics;
    return geometry;
  }

  /**
   * Geometry must be rebuilt when there is none, the runtime's geometry revision moved, or the
   * viewport size or metrics changed.
   */
  private boolean geometryDirty(int width, int height, long metrics) {
    return inputGeometry == null || inputGeometryRevision != runtime.geometryRevision()
        || inputWidth != width || inputHeight != height || inputMetrics != metrics;
  }
  /**
   * Returns whether advancing or refreshing the input frame, followed by presentation prep,
   * changed the runtime revision.
   */
  private boolean prepareActiveInput(SceneGeometry geometry, long frameNanos,
      SceneRuntime.InputFrame activeInput, boolean advanceOperation) {
    long revision = runtime.revision();
    if (advanceOperation) runtime.advanceInputFrame(geometry, frameNanos, activeInput);
    else runtime.refreshInputFrameGeometry(geometry, activeInput);
    runtime.preparePresentation(frameNanos);
    return revision != runtime.revision();
  }
  /**
   * Paint is recollected when there is no presentation, any recorded input differs, the collector
   * still holds a pending main plan, or its next paint deadline has passed.
   */
  private boolean paintDirty(SceneGeometry geometry, int width, int height, long metrics,
      long now) {
    return presentation == null || revision != runtime.revision() || geometry != presentation.geometry
        || this.width != width || this.height != height || this.metrics != metrics
        || paint.pendingMainPlan() || now >= paint.nextPaintNanos();
  }
  /**
   * Nothing is published when neither paint nor semantics changed. When only semantics changed,
   * the previous paint plan is kept. A fresh collection also records presence paint, so
   * prepareInput skips recapturing for the same revision and geometry, and each published
   * presentation takes the next generation number.
   */
  private void publishPresentation(SceneGeometry geometry, int width, int height, long metrics) {
    SceneSemanticSnapshot semantics = runtime.semanticSnapshot(geometry);
    boolean semanticDirty = presentation == null || presentation.semantics != semantics;
    long now = System.nanoTime(); boolean paintDirty = paintDirty(geometry, width, height, metrics, now);
    if (!paintDirty && !semanticDirty) return;
    if (paintDirty) runtime.inspectionPaintCollected();
    PaintPlan plan = paintDirty ? runtime.domain()
        .readOnly(() -> paint.collect(geometry, metrics, now)) : presentation.paint;
    if (paintDirty) {
      runtime.capturePresencePaint(paint.presenceSnapshots(), geometry);
      capturedRevision = runtime.revision(); capturedGeometry = geometry;
    }
    presentation = new ScenePresentation(++generation, geometry, plan, semantics);
    revision = runtime.revision(); this.width = width; this.height = height;
    this.metrics = metrics; publishSemantics(semantics);
  }
}
