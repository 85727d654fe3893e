/*
 * Decides whether each scroll host gets automatic scrollbars. Hosts are queued by `changed`, and
 * `settle` later installs a row and a column bar for hosts that scroll or whose control reports
 * scrollbar axes, or removes and releases the bars otherwise. Viewports registered through `claim`
 * form a separate list that `claimed` checks by host and axis. The theme is a signal that holds
 * another signal.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.control.SceneScrollArea;
import club.jalsavex.uilib.ui.scene.control.SceneScrollViewport;
import club.jalsavex.uilib.ui.scene.control.SceneScrollbar;
import club.jalsavex.uilib.ui.scene.control.SceneTheme;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 管理场景滚动容器的默认或显式装饰权。
 */
final class SceneScrollDecorations {
	private final SceneRuntime runtime;
	/**
	 * Automatic bars per host, always the row bar then the column bar.
	 */
	private final Map<SceneNode, List<SceneNode>> defaults = new IdentityHashMap<>();
	/**
	 * Insertion-ordered queue with no duplicates, drained by `settle`.
	 */
	private final Set<SceneNode> pending = new LinkedHashSet<>();
	private final List<SceneScrollViewport> explicit = new ArrayList<>();
	private final Signal<ReadableSignal<SceneTheme>> theme;

	SceneScrollDecorations(SceneRuntime runtime) {
		this.runtime = runtime;
		// The light theme is the default until `theme` replaces the source.
		this.theme = runtime.domain().signal((ReadableSignal<SceneTheme>) SceneTheme::light);
	}

	void theme(ReadableSignal<SceneTheme> source) {
		theme.set(source);
	}

	void changed(SceneNode node) {
		pending.add(node);
	}

	boolean pending() {
		return !pending.isEmpty();
	}

	List<SceneNode> nodes(SceneNode host) {
		return defaults.getOrDefault(host, Collections.emptyList());
	}

	AutoCloseable claim(SceneScrollViewport viewport) {
		// The same viewport can be claimed twice; each closer removes one occurrence.
		explicit.add(viewport);
		runtime.invalidateScrollDecorations();
		return () -> {
			explicit.remove(viewport);
			runtime.invalidateScrollDecorations();
		};
	}

	boolean claimed(SceneNode host, SceneNode.Axis axis) {
		for (SceneScrollViewport viewport : explicit) {
			if (viewport.node() == host && viewport.axis() == axis) {
				return true;
			}
		}
		return false;
	}

	void settle() {
		// Copies and clears the queue before working, so hosts queued while installing wait for
		// the next `settle`.
		List<SceneNode> batch = new ArrayList<>(pending);
		pending.clear();
		for (SceneNode host : batch) {
			// Hosts now owned by another runtime are skipped.
			if (host.runtime() != runtime) {
				continue;
			}
			boolean needed = host.scrollable() || host.control() != null
				&& host.control().scrollbarAxes(host) != SceneScrollArea.Axes.NONE;
			// A host that already has bars and still needs them is left unchanged.
			if (needed && !defaults.containsKey(host)) {
				install(host);
			} else if (!needed) {
				for (SceneNode bar : remove(host)) {
					runtime.releaseScrollDecoration(bar);
				}
			}
		}
	}

	private void install(SceneNode host) {
		List<SceneNode> bars = Arrays.asList(
			SceneScrollbar.automatic(runtime, host, SceneNode.Axis.ROW, () -> theme.get().get()),
			SceneScrollbar.automatic(runtime, host, SceneNode.Axis.COLUMN, () -> theme.get().get())
		);
		defaults.put(host, bars);
		for (SceneNode bar : bars) {
			runtime.mountScrollDecoration(host, bar);
		}
	}

	List<SceneNode> remove(SceneNode host) {
		// Also drops the host from the queue and returns an empty list when it had no bars; the
		// caller releases the returned bars.
		pending.remove(host);
		List<SceneNode> bars = defaults.remove(host);
		return bars == null ? Collections.emptyList() : bars;
	}
}
