/*
 * Holds an immutable, ordered list of quads together with draw ranges that group consecutive quads
 * sharing one render state. The Quad constructors turn axis-aligned rectangles, arbitrary corner
 * quads and thick line segments into four corners with per-corner texture coordinates and a
 * derived bounding box, and they reject non-finite input. State bundles the resource, generation,
 * material, local clip, transform and world clip that decide merging, with value equality and a
 * lazily cached effective clip. quadIndices builds the shared index buffer that splits each quad's
 * four vertices into two triangles.
 */
package club.jalsavex.uilib.ui.render.batch;

import club.jalsavex.uilib.ui.scene.geometry.SceneClipRegion;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** 有序图元合批结果。 */
public final class OrderedQuadBatch {

    /** 按提交顺序排列的图元。 */
    private final List<Quad> quads;
    /** 连续覆盖同一绘制状态的图元范围；状态不连续时不得合批。 */
    private final List<Draw> draws;

    /**
     * Both shorter constructors delegate to the per-corner constructor, which validates the input
     * and derives the bounds.
     */
    public static final class Quad {
        /** 顶点顺序为左上、右上、右下、左下。 */
        public final float x0, y0, x1, y1, x2, y2, x3, y3;
        /**
         * The axis-aligned envelope of the four corners rather than the input rectangle; for a
         * rotated quad it encloses all four corners.
         */
        public final float x, y, width, height;
        /**
         * u0, v0, u1, v1 copy the coordinates of corners 0 and 2; the s and t pairs hold one
         * coordinate per corner, in vertex order.
         */
        public final float u0, v0, u1, v1, s0, t0, s1, t1, s2, t2, s3, t3;
        /** 图层序号，不得为负。 */
        public final int layer;
        /** 顶点颜色。 */
        public final int color;

        public Quad(float x, float y, float width, float height,
                    float u0, float v0, float u1, float v1, int layer, int color) {
            // Corners go from the top-left round the rectangle; for example x=10, y=20, width=5,
            // height=3 gives (10,20), (15,20), (15,23), (10,23).
            this(x, y, end(x, width), y,
                    end(x, width), end(y, height), x, end(y, height),
                    u0, v0, u1, v1, layer, color);
        }

        public Quad(float x0, float y0, float x1, float y1,
                    float x2, float y2, float x3, float y3,
                    float u0, float v0, float u1, float v1,
                    int layer, int color) {
            // Texture coordinates are spread to match: corner 0 gets (u0,v0), corner 1 (u1,v0),
            // corner 2 (u1,v1) and corner 3 (u0,v1).
            this(x0, y0, x1, y1, x2, y2, x3, y3,
                    u0, v0, u1, v0, u1, v1, u0, v1, layer, color);
        }

        public Quad(float x0, float y0, float x1, float y1,
                    float x2, float y2, float x3, float y3,
                    float s0, float t0, float s1, float t1,
                    float s2, float t2, float s3, float t3,
                    int layer, int color) {
            // Color is not validated; any int is accepted.
            if (!Float.isFinite(x0) || !Float.isFinite(y0)
                    || !Float.isFinite(x1) || !Float.isFinite(y1)
                    || !Float.isFinite(x2) || !Float.isFinite(y2)
                    || !Float.isFinite(x3) || !Float.isFinite(y3)
                    || !Float.isFinite(s0) || !Float.isFinite(t0)
                    || !Float.isFinite(s1) || !Float.isFinite(t1)
                    || !Float.isFinite(s2) || !Float.isFinite(t2)
                    || !Float.isFinite(s3) || !Float.isFinite(t3)
                    || layer < 0) {
                throw new IllegalArgumentException("无效图元");
            }
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.x3 = x3;
            this.y3 = y3;
            // Finite corners can still give an infinite span, for example x0=-3e38 and x1=3e38,
            // which the following check rejects.
            float boundsX = Math.min(Math.min(x0, x1), Math.min(x2, x3));
            float boundsY = Math.min(Math.min(y0, y1), Math.min(y2, y3));
            float boundsMaxX = Math.max(Math.max(x0, x1), Math.max(x2, x3));
            float boundsMaxY = Math.max(Math.max(y0, y1), Math.max(y2, y3));
            float boundsWidth = boundsMaxX - boundsX;
            float boundsHeight = boundsMaxY - boundsY;
            if (!Float.isFinite(boundsWidth) || !Float.isFinite(boundsHeight)) {
                throw new IllegalArgumentException("图元包络超出坐标范围");
            }
            this.x = boundsX;
            this.y = boundsY;
            this.width = boundsWidth;
            this.height = boundsHeight;
            this.u0 = s0;
            this.v0 = t0;
            this.u1 = s2;
            this.v1 = t2;
            this.s0 = s0;
            this.t0 = t0;
            this.s1 = s1;
            this.t1 = t1;
            this.s2 = s2;
            this.t2 = t2;
            this.s3 = s3;
            this.t3 = t3;
            this.layer = layer;
            this.color = color;
        }

        private static float end(float start, float extent) {
            // start + extent can still overflow to infinity; the per-corner constructor then
            // rejects that corner.
            if (!Float.isFinite(extent) || extent < 0f) {
                throw new IllegalArgumentException("无效图元尺寸");
            }
            return start + extent;
        }

        /** 构造矩形线段；厚度为总线宽。 */
        public static Quad line(float x0, float y0, float x1, float y1, float thickness,
                                float u0, float v0, float u1, float v1, int layer, int color) {
            if (!Float.isFinite(thickness) || thickness <= 0f) {
                throw new IllegalArgumentException("无效线宽");
            }
            // Differences are taken in double, and the offset is (dy, -dx) scaled to half the
            // thickness; for (0,0) to (10,0) with thickness 2, nx=0 and ny=-1, giving corners
            // (0,-1), (10,-1), (10,1), (0,1).
            double dx = (double) x1 - x0;
            double dy = (double) y1 - y0;
            double length = Math.hypot(dx, dy);
            // A zero-length segment gets zero offsets, so all four corners collapse onto the start
            // point and produce a zero-area quad rather than an error.
            double nx = length == 0.0 ? 0.0 : dy / length * thickness / 2.0;
            double ny = length == 0.0 ? 0.0 : -dx / length * thickness / 2.0;
            return new Quad((float) (x0 + nx), (float) (y0 + ny),
                    (float) (x1 + nx), (float) (y1 + ny),
                    (float) (x1 - nx), (float) (y1 - ny),
                    (float) (x0 - nx), (float) (y0 - ny), u0, v0, u1, v1, layer, color);
        }
    }

    /**
     * Acts as the merge key: consecutive quads share a draw only when their states are equal.
     */
    public static final class State {
        /** 绘制素材的身份。 */
        public final long resource;
        /** 资源内容版本。 */
        public final long generation;
        /** 材质编号。 */
        public final int material;
        /** 局部矩形裁剪，可为空。 */
        public final LayoutBox clip;
        /** 图元变换。 */
        public final SceneTransform transform;
        /** 外部世界裁剪区域。 */
        public final SceneClipRegion shapeClip;
        /**
         * Computed without locking; concurrent first callers may both compute and store it, and
         * volatile publishes the stored reference to other threads.
         */
        private volatile SceneClipRegion effectiveClip;
        public State(int material, long resource, long generation, LayoutBox clip) {
            this(material, resource, generation, clip, SceneTransform.IDENTITY,
                    SceneClipRegion.UNBOUNDED);
        }

        public State(int material, long resource, long generation, LayoutBox clip,
                     SceneTransform transform, SceneClipRegion shapeClip) {
            this.material = material;
            this.resource = resource;
            this.generation = generation;
            this.clip = clip;
            this.transform = Objects.requireNonNull(transform, "图元变换");
            this.shapeClip = Objects.requireNonNull(shapeClip, "世界裁剪");
        }

        /** 外部裁剪与变换后的矩形裁剪的交集，首次访问时计算并缓存。 */
        public SceneClipRegion effectiveClip() {
            SceneClipRegion result = effectiveClip;
            if (result == null) {
                // The local rectangle is mapped through the transform into world space before it
                // is intersected with the world clip.
                result = shapeClip.intersect(SceneClipRegion.rectangle(clip).transformed(transform));
                effectiveClip = result;
            }
            return result;
        }

        /** 以当前状态为内层、外层为外层组合分组容器的变换与裁剪。 */
        public State withGeometry(SceneTransform outer, SceneClipRegion outerShape) {
            Objects.requireNonNull(outer, "外层变换");
            Objects.requireNonNull(outerShape, "外层裁剪");
            // An identity outer transform with an unbounded outer clip returns this same instance,
            // which keeps any effective clip already cached.
            if (outer.identity() && outerShape.unbounded()) {
                return this;
            }
            // The outer transform is applied after the inner one, and the existing world clip is
            // mapped through the outer transform before it is intersected with the outer shape.
            return new State(material, resource, generation, clip,
                    outer.multiply(transform),
                    shapeClip.transformed(outer).intersect(outerShape));
        }

        @Override
        public boolean equals(Object candidate) {
            if (!(candidate instanceof State)) {
                return false;
            }
            State other = (State) candidate;
            // Clips are compared by x, y, width and height, so distinct boxes covering the same
            // rectangle are equal; a null clip equals only null. generation takes part, so a new
            // content version prevents merging.
            return material == other.material
                    && resource == other.resource
                    && generation == other.generation
                    && transform.equals(other.transform)
                    && shapeClip.equals(other.shapeClip)
                    && (clip == other.clip
                    || clip != null && other.clip != null
                    && clip.x == other.clip.x && clip.y == other.clip.y
                    && clip.width == other.clip.width && clip.height == other.clip.height);
        }

        @Override
        public int hashCode() {
            // Hashes the same four clip fields, with 0 for a null clip, which keeps it consistent
            // with equals.
            return Objects.hash(material, resource, generation,
                    clip == null ? 0 : Objects.hash(clip.x, clip.y, clip.width, clip.height),
                    transform, shapeClip);
        }
    }

    /**
     * Covers quads from firstQuad up to but excluding firstQuad + quadCount, all drawn with one
     * state.
     */
    public static final class Draw {
        public final State state;
        public final int firstQuad;
        public final int quadCount;

        Draw(State state, int firstQuad, int quadCount) {
            this.state = state;
            this.firstQuad = firstQuad;
            this.quadCount = quadCount;
        }
    }

    OrderedQuadBatch(List<Quad> quads, List<Draw> draws) {
        // Copies the inputs, so later changes to the caller's lists do not affect the batch.
        this.quads = Collections.unmodifiableList(new ArrayList<>(quads));
        this.draws = Collections.unmodifiableList(new ArrayList<>(draws));
    }

    public List<Quad> quads() {
        return quads;
    }

    public List<Draw> draws() {
        return draws;
    }

    /** 生成索引；每个图元的四个顶点组成两个三角形。 */
    public static int[] quadIndices(int quadCapacity) {
        // 357_913_941 is the largest count whose product with 6 fits in an int: 357913941 * 6 =
        // 2147483646, while one more quad overflows.
        if (quadCapacity <= 0 || quadCapacity > 357_913_941) {
            throw new IllegalArgumentException("无效索引容量");
        }
        int[] indices = new int[quadCapacity * 6];
        for (int quad = 0; quad < quadCapacity; quad++) {
            int vertex = quad * 4;
            int index = quad * 6;
            // Quad n uses vertices 4n to 4n+3, split into triangles (0,1,2) and (0,2,3); quad 1,
            // for example, gives 4, 5, 6, 4, 6, 7.
            indices[index] = vertex;
            indices[index + 1] = vertex + 1;
            indices[index + 2] = vertex + 2;
            indices[index + 3] = vertex;
            indices[index + 4] = vertex + 2;
            indices[index + 5] = vertex + 3;
        }
        return indices;
    }
}
