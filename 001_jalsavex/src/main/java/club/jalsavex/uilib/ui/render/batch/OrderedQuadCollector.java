/*
 * Collects quads into runs keyed by draw state, where consecutive quads with an equal state form
 * one Draw holding that state, a start index and a count. Each quad added is first transformed
 * when its state's transform is not the identity, dropped when it lies outside the effective clip,
 * and, for a clip that is neither unbounded nor rectangular, split into two triangles that are
 * clipped against the clip mesh and re-added as collapsed quads. When the quad list reaches
 * capacity, or on flush, the open run is closed, draws are optionally regrouped by state, both
 * lists are cleared and the batch goes to the submit consumer. Neither add nor flush may be called
 * from inside that consumer.
 */
package club.jalsavex.uilib.ui.render.batch;

import club.jalsavex.uilib.ui.render.batch.OrderedQuadBatch.Draw;
import club.jalsavex.uilib.ui.render.batch.OrderedQuadBatch.Quad;
import club.jalsavex.uilib.ui.render.batch.OrderedQuadBatch.State;
import club.jalsavex.uilib.ui.scene.geometry.SceneClipRegion;
import club.jalsavex.uilib.ui.scene.geometry.SceneMesh;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * 按绘制状态收集四边形的收集器。
 * <p>
 * 连续的相同状态四边形合并为一次绘制；达到容量或调用 {@link #flush()} 时整批提交。
 */
public final class OrderedQuadCollector {
    /**
     * Largest number of quads in one submitted batch; the upper bound checked in the constructor
     * keeps capacity times six within int range.
     */
    private final int capacity;
    /**
     * 是否允许在提交前合并相同状态的非连续绘制。
     */
    private final boolean allowReordering;
    /**
     * Receives each finished batch; the submitting flag is set for the whole call.
     */
    private final Consumer<OrderedQuadBatch> submit;
    /**
     * Pending quads in insertion order; every Draw indexes a contiguous range of this list.
     */
    private final List<Quad> quads = new ArrayList<>();
    private final List<Draw> draws = new ArrayList<>();
    /**
     * State of the run still being filled, or null when no run is open; first is the index in
     * quads where that run starts.
     */
    private State active;
    private int first;
    private boolean submitting;

    /**
     * Uses no reordering, so submitted draws keep the order in which quads were added.
     */
    public OrderedQuadCollector(int capacity, Consumer<OrderedQuadBatch> submit) {
        this(capacity, submit, false);
    }

    public OrderedQuadCollector(int capacity, Consumer<OrderedQuadBatch> submit, boolean allowReordering) {
        this.allowReordering = allowReordering;
        if (capacity <= 0 || capacity > Integer.MAX_VALUE / 6) {
            throw new IllegalArgumentException("无效提交容量");
        }
        this.capacity = capacity;
        this.submit = Objects.requireNonNull(submit, "submit");
    }

    /**
     * Rejects calls made from the submit callback before anything else, so a batch being handed
     * out is never altered.
     */
    public void add(State state, Quad quad) {
        if (submitting) {
            throw new IllegalStateException("提交回调不能重入收集器");
        }
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(quad, "quad");
        // 快路径：无变换且无剪切约束时，直接复用原始四边形，避免不必要的克隆与重新包装。
        if (state.transform.identity() && state.shapeClip.unbounded()) {
            addPrepared(state, quad);
            return;
        }
        // An empty effective clip drops the quad without adding anything.
        SceneClipRegion clip = state.effectiveClip();
        if (clip.empty()) {
            return;
        }
        // Vertex positions are transformed first so the visibility test and any mesh clipping work
        // in the clip's coordinate space; quads outside the clip bounds skip the mesh work.
        Quad transformed = state.transform.identity() ? quad : transformed(quad, state.transform);
        if (!visible(clip.bounds(), transformed)) {
            return;
        }
        // 变换已应用到顶点，新状态只保留剪切区域的包围框。
        State prepared = new State(state.material, state.resource, state.generation, clip.bounds());
        // Here the clip box carried in the prepared state is the only clipping applied, so no
        // vertex clipping is done.
        if (clip.unbounded() || clip.rectangular()) {
            addPrepared(prepared, transformed);
            return;
        }
        // For a shaped clip the quad is split along its 0–2 diagonal into triangles (0,1,2) and
        // (0,2,3), and each is clipped on its own.
        SceneMesh clipMesh = clip.mesh();
        clipTriangle(
                clipMesh,
                prepared,
                transformed,
                transformed.x0,
                transformed.y0,
                transformed.s0,
                transformed.t0,
                transformed.x1,
                transformed.y1,
                transformed.s1,
                transformed.t1,
                transformed.x2,
                transformed.y2,
                transformed.s2,
                transformed.t2);
        clipTriangle(
                clipMesh,
                prepared,
                transformed,
                transformed.x0,
                transformed.y0,
                transformed.s0,
                transformed.t0,
                transformed.x2,
                transformed.y2,
                transformed.s2,
                transformed.t2,
                transformed.x3,
                transformed.y3,
                transformed.s3,
                transformed.t3);
    }

    /**
     * Order matters: a full list is flushed before the state test, and flush leaves active null,
     * so the quad that overflowed always opens a new run at index 0. Example with capacity 3 and
     * states A,A,B,A: draws A[0,2] and B[2,1] are submitted, then A[0,1] starts the next batch.
     */
    private void addPrepared(State state, Quad quad) {
        if (!visible(state.clip, quad)) {
            return;
        }
        if (quads.size() == capacity) {
            flush();
        }
        // An equal state extends the open run; a different state, or a null active, closes the old
        // run and starts a new one at the current size.
        if (!state.equals(active)) {
            endDraw();
            active = state;
            first = quads.size();
        }
        quads.add(quad);
    }

    /**
     * Only positions go through the transform; texture coordinates, layer and color are copied
     * unchanged.
     */
    private static Quad transformed(Quad q, SceneTransform t) {
        return new Quad(
                (float) t.x(q.x0, q.y0),
                (float) t.y(q.x0, q.y0),
                (float) t.x(q.x1, q.y1),
                (float) t.y(q.x1, q.y1),
                (float) t.x(q.x2, q.y2),
                (float) t.y(q.x2, q.y2),
                (float) t.x(q.x3, q.y3),
                (float) t.y(q.x3, q.y3),
                q.s0,
                q.t0,
                q.s1,
                q.t1,
                q.s2,
                q.t2,
                q.s3,
                q.t3,
                q.layer,
                q.color);
    }

    // 用遮罩网格裁剪一个三角形，再把裁剪结果按扇形拆成三角形，
    // 每个三角形以最后一个顶点重复的四边形形式加入批次。
    private void clipTriangle(
            SceneMesh main,
            State state,
            Quad source,
            double x0,
            double y0,
            double s0,
            double t0,
            double x1,
            double y1,
            double s1,
            double t1,
            double x2,
            double y2,
            double s2,
            double t2) {
        // 当源三角形面积为零（几何退化）时，提前返回即可，避免后续裁剪浪费计算。
        if (cross(x0, y0, x1, y1, x2, y2) == 0D) {
            return;
        }
        // 顶点按 x, y, s, t 交错排列，步长为 4。
        double[] input = {x0, y0, s0, t0, x1, y1, s1, t1, x2, y2, s2, t2};
        // The callback receives each clipped polygon as a flat array with stride 4. A polygon with
        // fewer than three vertices (length below 12) yields no triangles; a pentagon of 20 values
        // yields i = 8, 12, 16, so three triangles.
        main.clipPolygon(input, 4, polygon -> {
            // 以第一个顶点为扇心拆分，跳过面积为零的扇块。
            for (int i = 8; i < polygon.length; i += 4) {
                if (cross(polygon[0], polygon[1], polygon[i - 4], polygon[i - 3], polygon[i], polygon[i + 1])
                        != 0D) {
                    // 为每个保留的小三角形创建新的 quad（保持相同的颜色/layer）。
                    addPrepared(
                            state,
                            new Quad(
                                    (float) polygon[0],
                                    (float) polygon[1],
                                    (float) polygon[i - 4],
                                    (float) polygon[i - 3],
                                    (float) polygon[i],
                                    (float) polygon[i + 1],
                                    (float) polygon[i],
                                    (float) polygon[i + 1],
                                    (float) polygon[2],
                                    (float) polygon[3],
                                    (float) polygon[i - 2],
                                    (float) polygon[i - 1],
                                    (float) polygon[i + 2],
                                    (float) polygon[i + 3],
                                    (float) polygon[i + 2],
                                    (float) polygon[i + 3],
                                    source.layer,
                                    source.color));
                }
            }
        });
    }

    /**
     * Twice the signed area of the triangle; zero when the three points are collinear. Example:
     * (0,0), (1,0), (0,1) gives 1.
     */
    private static double cross(double x0, double y0, double x1, double y1, double x2, double y2) {
        return (x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0);
    }

    /**
     * Quads with zero width or height are always rejected, and a null clip accepts everything
     * else. The overlap test uses strict bounds, so with clip x 10 and width 5 a quad must start
     * before 15 and end after 10; one that only touches an edge is culled. The long casts keep
     * clip.x + clip.width from overflowing int.
     */
    private static boolean visible(LayoutBox clip, Quad q) {
        if (q.width == 0F || q.height == 0F) {
            return false;
        }
        if (clip == null) {
            return true;
        }
        return clip.width > 0
                && clip.height > 0
                && (double) q.x < (long) clip.x + clip.width
                && (double) q.y < (long) clip.y + clip.height
                && q.x + (double) q.width > clip.x
                && q.y + (double) q.height > clip.y;
    }

    /**
     * Each recorded draw covers at least one quad, because addPrepared always adds a quad right
     * after it sets active.
     */
    private void endDraw() {
        if (active != null) {
            draws.add(new Draw(active, first, quads.size() - first));
        }
        active = null;
    }

    /**
     * Merges non-adjacent draws of an equal state into one, in order of first appearance, relying
     * on State equality and hashing. Example: A[0,2], B[2,1], A[3,1] becomes quads 0,1,3,2 with
     * draws A[0,3] and B[3,1].
     */
    private OrderedQuadBatch grouped() {
        Map<State, List<Draw>> groups = new LinkedHashMap<>();
        for (Draw draw : draws) {
            groups.computeIfAbsent(draw.state, ignored -> new ArrayList<>()).add(draw);
        }
        // Equal sizes mean no state repeats, so the lists are returned as they are.
        if (groups.size() == draws.size()) {
            return new OrderedQuadBatch(quads, draws);
        }
        List<Quad> ordered = new ArrayList<>(quads.size());
        List<Draw> combined = new ArrayList<>(groups.size());
        for (Map.Entry<State, List<Draw>> group : groups.entrySet()) {
            int start = ordered.size();
            for (Draw draw : group.getValue()) {
                ordered.addAll(quads.subList(draw.firstQuad, draw.firstQuad + draw.quadCount));
            }
            combined.add(new Draw(group.getKey(), start, ordered.size() - start));
        }
        return new OrderedQuadBatch(ordered, combined);
    }

    public void flush() {
        if (submitting) {
            throw new IllegalStateException("提交回调不能重入收集器");
        }
        // Draws are only recorded together with quads, so an empty quad list means nothing is
        // pending.
        if (quads.isEmpty()) {
            return;
        }
        endDraw();
        // Adjacent draws always differ in state, so with two or fewer draws grouping could merge
        // nothing.
        OrderedQuadBatch output =
                allowReordering && draws.size() > 2 ? grouped() : new OrderedQuadBatch(quads, draws);
        // The collector is emptied before the callback so the callback never sees old pending
        // quads.
        quads.clear();
        draws.clear();
        first = 0;
        // The finally block clears the flag even when the consumer throws, which keeps the
        // collector usable.
        submitting = true;
        try {
            submit.accept(output);
        } finally {
            submitting = false;
        }
    }
}
