/*
 * Holds one published scene: a generation number together with its geometry, paint plan and
 * semantic snapshot.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.scene.layout.SceneGeometry;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticSnapshot;

import java.util.Objects;

/**
 * 单个已发布场景快照。
 */
public final class ScenePresentation {
	/** 构建代号。 */
	public final long generation;
	/** 只读几何快照。 */
	public final SceneGeometry geometry;
	/** 绘制计划。 */
	public final PaintPlan paint;
	/** 与同一构建代一起发布的语义快照。 */
	public final SceneSemanticSnapshot semantics;

	public ScenePresentation(long generation, SceneGeometry geometry, PaintPlan paint) {
		// Uses `SceneSemanticSnapshot.EMPTY` when no semantics are given.
		this(generation, geometry, paint, SceneSemanticSnapshot.EMPTY);
	}

	public ScenePresentation(long generation, SceneGeometry geometry, PaintPlan paint, SceneSemanticSnapshot semantics) {
		// Only the semantics are null-checked; geometry and paint are stored as given.
		this.semantics = Objects.requireNonNull(semantics, "语义快照");
		this.generation = generation;
		this.geometry = geometry;
		this.paint = paint;
	}
}
