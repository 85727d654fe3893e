/*
 * Runs the sink once per press, only on a non-repeat press while available, unsuspended and not
 * held. It starts suspended and resumes only when historyDrained reports the key up while
 * available. Losing availability suspends it again.
 */
package club.jalsavex.uilib.ui.scene.host;

import java.util.Objects;

/** 将平台重复与平台历史回放分离，把按键压成唯一激活边缘。*/
public class SceneKeyPressInputAdapter {
	private final Runnable sink;
	private boolean available;
	private boolean suspended = true;
	private boolean held;

	public SceneKeyPressInputAdapter(Runnable sink) {
		this.sink = Objects.requireNonNull(sink, "sink");
	}

	public void availability(boolean value) {
		available = value;
		if (!value) {
			suspended = true;
			held = false;
		}
	}

	public void key(boolean down, boolean repeat) {
		if (!down) {
			held = false;
			return;
		}
		if (available && !suspended && !held && !repeat) {
			held = true;
			sink.run();
		}
	}

	/** 平台历史回放结束后接受新的物理释放边缘。*/
	public void historyDrained(boolean down) {
		if (available && !down) {
			suspended = false;
			held = false;
		}
	}
}
