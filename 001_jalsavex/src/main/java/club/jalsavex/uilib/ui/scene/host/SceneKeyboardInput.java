/*
 * Keeps one Sequence per key from press to release. Each Sequence holds the focus range and
 * focused mount captured at the press, and records what the press became: edit, navigation, space
 * press or nothing yet. route dispatches a press's edit and stores the sequence on the Input.
 * afterEffects, called afterwards with that Input, applies commands, navigation, the space press
 * or the fallback. Later repeats and the release follow the recorded use.
 */
package club.jalsavex.uilib.ui.scene.host;

import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.input.SceneKey;
import club.jalsavex.uilib.ui.scene.input.SceneKeyEvent;
import club.jalsavex.uilib.ui.scene.input.SceneKeyInterpreter;
import club.jalsavex.uilib.ui.scene.input.SceneNavigationEvent;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.MountHandle;
import club.jalsavex.uilib.ui.scene.runtime.SceneFocusRouter;
import club.jalsavex.uilib.ui.scene.runtime.SceneKeyContinuation;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/** 将平台按键事件拆成会话内的单一编辑或激活边界。 */
final class SceneKeyboardInput {
	private final SceneRuntime runtime;

	static final class Input {
		final SceneKeyEvent event;
		final Runnable fallback;
		/**
		 * Set by route and read by afterEffects, which does nothing until route has run on this
		 * Input.
		 */
		private Sequence sequence;

		Input(SceneKeyEvent event, Runnable fallback) {
			this.event = Objects.requireNonNull(event, "event");
			this.fallback = fallback;
		}
	}

	private static final class Sequence {
		/**
		 * Focus range captured at the press. Once it is no longer current, the sequence stops
		 * driving repeats, releases and after-effects.
		 */
		final SceneFocusRouter.RangeHandle range;
		MountHandle editing;
		Use use = Use.RESERVED;
		/**
		 * Takes over repeats when set, and for space presses also the release.
		 */
		SceneKeyContinuation continuation;

		enum Use {RESERVED, EDIT, NAVIGATION, PRESS}

		Sequence(SceneFocusRouter.RangeHandle range, MountHandle editing) {
			this.range = range;
			this.editing = editing;
		}

		/**
		 * Resets use so later repeats are swallowed, and clears the continuation so it is closed
		 * only once.
		 */
		void close() {
			use = Use.RESERVED;
			if (continuation != null) {
				continuation.close();
				continuation = null;
			}
		}
	}

	private final Map<SceneKey, Sequence> sequences = new EnumMap<>(SceneKey.class);

	SceneKeyboardInput(SceneRuntime runtime) {
		this.runtime = runtime;
	}

	boolean route(Input input) {
		SceneKeyEvent event = input.event;
		if (event.phase == SceneKeyEvent.Phase.UP) {
			release(event.key);
			return true;
		}
		if (event.repeat)
			return repeat(input);
		return begin(input);
	}

	private boolean begin(Input input) {
		// A fresh press replaces any earlier sequence for the same key and closes its
		// continuation.
		Sequence replaced = sequences.remove(input.event.key);
		if (replaced != null) replaced.close();
		SceneNode focused = runtime.focusRouter().focused().get();
		Sequence sequence = new Sequence(runtime.focusRouter().captureRange(),
				focused == null ? null : runtime.captureMount(focused));
		sequences.put(input.event.key, sequence);
		input.sequence = sequence;
		SceneRuntime.KeyResult result = runtime.dispatchKeyEdit(input.event, held -> sequence.continuation = held);
		if (result == SceneRuntime.KeyResult.EDITED)
			sequence.use = Sequence.Use.EDIT;
		return result != SceneRuntime.KeyResult.IGNORED;
	}

	private boolean repeat(Input input) {
		Sequence sequence = sequences.get(input.event.key);
		input.sequence = sequence;
		if (sequence == null)
			return true;
		if (!sequence.range.current()) {
			sequence.close();
			return true;
		}
		if (sequence.continuation != null) {
			sequence.continuation.repeat(input.event);
			return true;
		}
		if (sequence.use == Sequence.Use.NAVIGATION)
			return repeatNavigation(input.event, sequence);
		// Edit repeats reach the runtime only while the captured mount is active and its node is
		// still focused.
		if (sequence.use == Sequence.Use.EDIT && sequence.editing != null && sequence.editing.active()
				&& runtime.focusRouter().focused().get() == sequence.editing.node())
			runtime.dispatchKeyEdit(input.event);
		return true;
	}

	private boolean repeatNavigation(SceneKeyEvent event, Sequence sequence) {
		SceneNavigationEvent direction = SceneKeyInterpreter.navigation(event);
		// Non-directional navigation is not offered as an edit and is left to afterEffects.
		if (direction == null || !direction.directional())
			return false;
		SceneNode focused = runtime.focusRouter().focused().get();
		SceneRuntime.KeyResult result = runtime.dispatchKeyEdit(event, held -> sequence.continuation = held);
		// Once a directional repeat edits, the sequence becomes an edit sequence on the node
		// focused before dispatch, so later repeats edit instead of moving focus.
		if (result == SceneRuntime.KeyResult.EDITED) {
			sequence.use = Sequence.Use.EDIT;
			sequence.editing = focused == null ? null : runtime.captureMount(focused);
		}
		return result != SceneRuntime.KeyResult.IGNORED;
	}

	private void release(SceneKey key) {
		Sequence sequence = sequences.remove(key);
		if (sequence == null)
			return;
		try {
			// Only space presses get a release callback, and only while their focus range is
			// current. The finally block closes the sequence even if release throws.
			if (sequence.use == Sequence.Use.PRESS
					&& sequence.range.current() && sequence.continuation != null)
				sequence.continuation.release();
		} finally {
			sequence.close();
		}
	}

	void afterEffects(Input input) {
		Sequence sequence = input.sequence;
		if (sequence == null || !sequence.range.current())
			return;
		if (input.event.repeat) {
			if (sequence.use == Sequence.Use.NAVIGATION && !runtime.dispatchKeyCommand(input.event)) {
				SceneNavigationEvent direction = SceneKeyInterpreter.navigation(input.event);
				if (direction != null)
					navigate(direction);
			}
			return;
		}
		// On a first press, a handled command ends processing. Otherwise plain space starts a
		// press continuation that later receives the release, keys that map to navigation move
		// focus, and anything else runs the fallback if one was given.
		if (runtime.dispatchKeyCommand(input.event))
			return;
		if (input.event.plainSpace()) {
			sequence.use = Sequence.Use.PRESS;
			sequence.continuation = runtime.beginKeyPress(sequence.editing, sequence.range);
			return;
		}
		SceneNavigationEvent direction = SceneKeyInterpreter.navigation(input.event);
		if (direction != null) {
			sequence.use = Sequence.Use.NAVIGATION;
			navigate(direction);
		} else if (input.fallback != null)
			input.fallback.run();
	}

	void navigate(SceneNavigationEvent event) {
		// Activation is first offered to dispatchEdit as an activate-only command, and the focus
		// router activates only if that returns false. Non-directional events other than ACTIVATE
		// move sequentially, backwards only for PREVIOUS.
		if (event == SceneNavigationEvent.ACTIVATE) {
			if (!runtime.dispatchEdit(SceneEditEvent.command(
					SceneEditEvent.Command.ACTIVATE_ONLY, false, null)))
				runtime.focusRouter().activate();
		} else if (event.directional())
			runtime.focusRouter().navigate(event);
		else
			runtime.focusRouter().navigate(event == SceneNavigationEvent.PREVIOUS);
	}

	void clear() {
		for (Sequence sequence : sequences.values())
			sequence.close();
		sequences.clear();
	}
}
