/*
 * Filters raw key events through a per-key edit gate and forwards accepted presses and matching
 * releases to the sink. held tracks keys seen down, so a second press of a held key goes out as a
 * repeat. dispatched tracks keys whose press was sent, so a release is forwarded only after a
 * forwarded press.
 */
package club.jalsavex.uilib.ui.scene.host;

import club.jalsavex.uilib.ui.scene.input.SceneKey;
import club.jalsavex.uilib.ui.scene.input.SceneKeyEvent;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/** 将原始键盘输入门禁后转发为按下与释放事件，并据按住状态重建重复标记。 */
public final class SceneKeyInputAdapter {
	private final SceneEditInputAdapter edits = new SceneEditInputAdapter();
	private final Set<SceneKey> held = EnumSet.noneOf(SceneKey.class);
	private final Set<SceneKey> dispatched = EnumSet.noneOf(SceneKey.class);
	private final Consumer<SceneKeyEvent> sink;

	public SceneKeyInputAdapter(Consumer<SceneKeyEvent> sink) {
		this.sink = Objects.requireNonNull(sink, "sink");
	}

	public void availability(boolean available) {
		edits.availability(available);
		if (!available) {
			// After availability is lost, no release is forwarded for presses already sent.
			dispatched.clear();
		}
	}

	public void key(SceneKeyEvent event) {
		key(event, event.phase == SceneKeyEvent.Phase.DOWN);
	}

	public void key(SceneKeyEvent event, boolean down) {
		Objects.requireNonNull(event, "event");
		boolean previouslyHeld = held.contains(event.key);
		// The gate is updated before any early return, so its held and blocked state sees every
		// event.
		boolean accepted = edits.key(event.key.ordinal(), down, event.repeat);
		if (!down) {
			held.remove(event.key);
			if (dispatched.remove(event.key)) {
				sink.accept(new SceneKeyEvent(event.key, event.primary, event.shift, event.alt, event.extra, false,
						event.clipboard, SceneKeyEvent.Phase.UP));
			}
			return;
		}
		// A platform repeat with no seen press is dropped.
		if (event.repeat && !previouslyHeld)
			return;
		held.add(event.key);
		if (!accepted)
			return;
		boolean repeat = event.repeat || previouslyHeld;
		dispatched.add(event.key);
		sink.accept(new SceneKeyEvent(event.key, event.primary, event.shift, event.alt, event.extra, repeat,
				event.clipboard, SceneKeyEvent.Phase.DOWN));
	}

	/** 以平台历史回放结束时的物理按键清理 fallback 阶段的释放边缘。*/
	public void historyDrained(Set<SceneKey> physical) {
		Objects.requireNonNull(physical, "physical");
		Set<Integer> encoded = new HashSet<>();
		for (SceneKey key : physical)
			encoded.add(key.ordinal());
		// Keys no longer physically down are forgotten without sending a release.
		held.retainAll(physical);
		dispatched.retainAll(physical);
		edits.historyDrained(encoded);
	}
}
