/*
 * Immutable description of one paint operation: a kind, a layout box with an optional rectangle
 * clip, a color, and a payload that depends on the kind (text, image, line, video or path mesh),
 * plus an accumulated scene transform and shape clip. Image commands may carry pending, failed and
 * ready branch plans, and IMAGE_BRANCH_OVERLAY keeps a reference back to its source image.
 * Commands are created through the static factories. withGeometry nests them under outer
 * transforms and clips, and presented shifts and fades them. Both methods rebuild the branch plans
 * recursively through an identity map, so a command reached twice maps to one result.
 */
package club.jalsavex.uilib.ui.scene.paint;

import club.jalsavex.uilib.ui.scene.geometry.SceneClipRegion;
import club.jalsavex.uilib.ui.scene.geometry.SceneMesh;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.image.ImagePlacement;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.motion.SceneMotion;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.video.VideoPlacement;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 一条画命令: 声明 "在 box 处画 kind 类型的内容" ,由渲染后端消费.
 */
public final class PaintCommand {
    /**
     * True once transform and shapeClip describe the command's scene placement. It is set at
     * creation for PATH commands and for every command rebuilt by withGeometry.
     * PaintPlan.transformed skips an identity, unbounded pass only when all commands have it.
     */
    public final boolean sceneGeometry;
    /**
     * Maps local layout coordinates into the scene. It is IDENTITY unless withGeometry or
     * presented changed it.
     */
    public final SceneTransform transform;
    /**
     * Scene-space clip that need not be a plain rectangle; UNBOUNDED means only the rectangle clip
     * applies.
     */
    public final SceneClipRegion shapeClip;
    /**
     * Combines shapeClip with the rectangle clip carried into scene space; it is computed once in
     * the constructor.
     */
    private final SceneClipRegion effectiveClip;

    public enum Kind {
        RECT, LINE, TEXT, IMAGE, VIDEO, IMAGE_BRANCH_OVERLAY, PATH,
        /**
         * 顺序边界标记。它没有几何内容；
         * presentation 与几何变换都原样返回这种结构命令。
         */
        ORDER_BARRIER
    }

    /**
     * Path geometry for Kind.PATH; its bounds become the box.
     */
    public final SceneMesh mesh;

    public final Kind kind;
    public final LayoutBox box;
    public final LayoutBox clip;   // 裁剪矩形,null 为不裁
    public final int color;            // ARGB 颜色;Kind.TEXT 时取 text.style.color
    public final TextLayout text;      // Kind.TEXT 时非空;Kind.IMAGE 时为可空的替代文字
    public final ImagePlacement image; // Kind.IMAGE 时非空
    public final Line line;            // Kind.LINE 时非空
    public final VideoPlacement video; // Kind.VIDEO 时非空

    /**
     * Straight stroked segment in the same coordinates as box; it is built only by the line
     * factory and by presented.
     */
    public static final class Line {
        public final float x0;
        public final float y0;
        public final float x1;
        public final float y1;
        public final float thickness;

        private Line(float x0, float y0, float x1, float y1, float thickness) {
            // Rejects NaN or infinite coordinates and non-positive thickness, so the bounds
            // arithmetic never sees them.
            if (!Float.isFinite(x0) || !Float.isFinite(y0)
                    || !Float.isFinite(x1) || !Float.isFinite(y1)
                    || !Float.isFinite(thickness) || thickness <= 0f) {
                throw new IllegalArgumentException("无效线段");
            }
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.thickness = thickness;
        }

        /**
         * For a zero-length segment the bounds ignore thickness and shrink to the point rounded
         * outward.
         */
        public boolean empty() {
            return x0 == x1 && y0 == y1;
        }

        /**
         * Integer box around the stroke: each end is extended by half the thickness on both axes,
         * then rounded outward. Example: (0,0) to (10,0) with thickness 3 gives half 1.5, left
         * floor(-1.5)=-2, top -2, right ceil(11.5)=12 and bottom ceil(1.5)=2, so
         * LayoutBox(-2,-2,14,4).
         */
        private LayoutBox bounds() {
            double half = empty() ? 0.0 : thickness / 2.0;
            double left = Math.floor(Math.min(x0, x1) - half);
            double top = Math.floor(Math.min(y0, y1) - half);
            double right = Math.ceil(Math.max(x0, x1) + half);
            double bottom = Math.ceil(Math.max(y0, y1) + half);
            // Kept in double so that edges, widths and heights that do not fit in int throw before
            // the casts below.
            if (left < Integer.MIN_VALUE || top < Integer.MIN_VALUE
                    || right > Integer.MAX_VALUE || bottom > Integer.MAX_VALUE
                    || right - left > Integer.MAX_VALUE || bottom - top > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("线段超出布局坐标范围");
            }
            return new LayoutBox((int) left, (int) top,
                    (int) (right - left), (int) (bottom - top));
        }
    }

    /** 图片未就绪时绘制的内容与加载失败时绘制的内容 */
    public final PaintPlan pendingPaint;
    /**
     * May be the same reference as pendingPaint. withGeometry and presented then rebuild it once
     * and keep both fields on one plan, and resourceLayers lists it once.
     */
    public final PaintPlan failedPaint;
    /** 图片就绪时追加绘制的内容 */
    public final PaintPlan readyOverlay;
    /** IMAGE_BRANCH_OVERLAY 引用的源 IMAGE 命令 */
    public final PaintCommand branchSource;

    /**
     * These shorter constructors fill the trailing fields with defaults: no branch source, line,
     * video or mesh, an IDENTITY transform and an UNBOUNDED shape clip.
     */
    private PaintCommand(Kind kind, LayoutBox box, LayoutBox clip, int color, TextLayout text,
                         ImagePlacement image, PaintPlan pendingPaint, PaintPlan failedPaint,
                         PaintPlan readyOverlay) {
        this(kind, box, clip, color, text, image, pendingPaint, failedPaint, readyOverlay, null);
    }

    private PaintCommand(Kind kind, LayoutBox box, LayoutBox clip, int color, TextLayout text,
                         ImagePlacement image, PaintPlan pendingPaint, PaintPlan failedPaint,
                         PaintPlan readyOverlay, PaintCommand branchSource) {
        this(kind, box, clip, color, text, image, pendingPaint, failedPaint, readyOverlay, branchSource, null);
    }

    private PaintCommand(Kind kind, LayoutBox box, LayoutBox clip, int color, TextLayout text,
                         ImagePlacement image, PaintPlan pendingPaint, PaintPlan failedPaint,
                         PaintPlan readyOverlay, PaintCommand branchSource, Line line) {
        this(kind, box, clip, color, text, image, pendingPaint, failedPaint, readyOverlay,
                branchSource, line, null);
    }

    private PaintCommand(Kind kind, LayoutBox box, LayoutBox clip, int color, TextLayout text,
                         ImagePlacement image, PaintPlan pendingPaint, PaintPlan failedPaint,
                         PaintPlan readyOverlay, PaintCommand branchSource, Line line,
                         VideoPlacement video) {
        this(kind, box, clip, color, text, image, pendingPaint, failedPaint, readyOverlay,
                branchSource, line, video, null,
                SceneTransform.IDENTITY, SceneClipRegion.UNBOUNDED);
    }

    private PaintCommand(Kind kind, LayoutBox box, LayoutBox clip, int color, TextLayout text,
                         ImagePlacement image, PaintPlan pendingPaint, PaintPlan failedPaint,
                         PaintPlan readyOverlay, PaintCommand branchSource, Line line,
                         VideoPlacement video, SceneMesh mesh, SceneTransform transform,
                         SceneClipRegion shapeClip) {
        // Only PATH commands start with sceneGeometry set; other kinds get it when withGeometry
        // rebuilds them.
        this(kind, box, clip, color, text, image, pendingPaint, failedPaint, readyOverlay,
                branchSource, line, video, mesh, transform, shapeClip, kind == Kind.PATH);
    }

    private PaintCommand(Kind kind, LayoutBox box, LayoutBox clip, int color, TextLayout text,
                         ImagePlacement image, PaintPlan pendingPaint, PaintPlan failedPaint,
                         PaintPlan readyOverlay, PaintCommand branchSource, Line line,
                         VideoPlacement video, SceneMesh mesh, SceneTransform transform,
                         SceneClipRegion shapeClip, boolean sceneGeometry) {
        this.sceneGeometry = sceneGeometry;
        this.mesh = mesh;
        this.transform = Objects.requireNonNull(transform);
        this.shapeClip = Objects.requireNonNull(shapeClip);
        // With no rectangle clip the shape clip applies alone; otherwise the rectangle is first
        // carried into scene space by transform, then intersected.
        this.effectiveClip = clip == null
                ? shapeClip
                : shapeClip.intersect(SceneClipRegion.rectangle(clip).transformed(transform));
        this.video = video;
        this.line = line;
        this.kind = kind;
        // Of the layout fields only box is required here; the factories check the kind-specific
        // payloads they need.
        this.box = Objects.requireNonNull(box, "box");
        this.clip = clip; this.color = color; this.text = text; this.image = image;
        this.pendingPaint = pendingPaint; this.failedPaint = failedPaint;
        this.readyOverlay = readyOverlay; this.branchSource = branchSource;
    }

    /** 单实例 —— ORDER_BARRIER 不携带任何内容，重复使用没有歧义。 */
    private static final PaintCommand ORDER_BARRIER = new PaintCommand(
            Kind.ORDER_BARRIER, new LayoutBox(0, 0, 0, 0), null, 0,
            null, null, null, null, null
    );

    /**
     * Every call returns the same instance, with an empty box at the origin and no payload.
     */
    public static PaintCommand orderBarrier() {
        return ORDER_BARRIER;
    }

    public SceneClipRegion effectiveClip() {
        return effectiveClip;
    }

    /** 把外层变换与外部裁剪区域叠加到本命令及其分支上。 */
    public PaintCommand withGeometry(SceneTransform outer, SceneClipRegion externalClip) {
        // A fresh map here means sharing is kept only inside this one command and its branches.
        return withGeometry(outer, externalClip, new IdentityHashMap<>());
    }

    /**
     * Rebuilds this command under outer and externalClip. mapped caches results by identity, so a
     * plan or source reached along several branches is rewritten only once and stays shared.
     */
    PaintCommand withGeometry(SceneTransform outer, SceneClipRegion externalClip,
                              Map<PaintCommand, PaintCommand> mapped) {
        // Barriers carry no geometry and pass through unchanged.
        if (kind == Kind.ORDER_BARRIER) return this;
        // There is nothing to add, and the command already carries scene geometry.
        if (outer.identity() && externalClip.unbounded() && sceneGeometry) return this;
        PaintCommand existing = mapped.get(this);
        if (existing != null) return existing;
        PaintPlan pending = pendingPaint == null ? null : pendingPaint.transformed(outer, externalClip, mapped);
        // When both branch fields hold the same reference, or both are null, the rebuilt pending
        // plan is reused so they stay one plan.
        PaintPlan failed = failedPaint == pendingPaint
                ? pending : failedPaint == null ? null : failedPaint.transformed(outer, externalClip, mapped);
        PaintPlan ready = readyOverlay == null ? null : readyOverlay.transformed(outer, externalClip, mapped);
        // The source goes through the same map. If the IMAGE itself also appears in the plans
        // being transformed, the overlay points at that same rebuilt command.
        PaintCommand source = branchSource == null ? null : branchSource.withGeometry(outer, externalClip, mapped);
        SceneTransform combined = outer.multiply(transform);
        // The existing shape clip is carried through outer before it meets the external clip,
        // which is already in the outer space.
        SceneClipRegion region = shapeClip.transformed(outer).intersect(externalClip);
        LayoutBox localClip = clip;
        // With no transform left and a region that is unbounded or a plain rectangle, the region
        // is folded into the integer clip and the shape clip is dropped. presented then treats the
        // command as non-geometric and moves its layout fields directly.
        if (combined.identity() && (region.unbounded() || region.rectangular())) {
            if (!region.unbounded()) {
                // A null clip takes the region's bounds; an existing clip is narrowed to them.
                localClip = clip == null ? region.bounds() : clip.intersect(region.bounds());
            }
            region = SceneClipRegion.UNBOUNDED;
        }
        // The result is marked sceneGeometry, so a later identity, unbounded pass returns it
        // unchanged.
        PaintCommand result = new PaintCommand(kind, box, localClip, color, text, image,
                pending, failed, ready, source, line, video, mesh, combined, region, true);
        mapped.put(this, result);
        return result;
    }

    /**
     * The box is the integer bounds of the mesh's region, and a null bounds result throws as out
     * of layout range. sceneGeometry starts true because the kind is PATH.
     */
    public static PaintCommand path(SceneMesh mesh, LayoutBox clip, int color) {
        Objects.requireNonNull(mesh, "路径网格");
        LayoutBox bounds = SceneClipRegion.of(mesh).bounds();
        if (bounds == null) throw new IllegalArgumentException("路径超出布局坐标范围");
        return new PaintCommand(Kind.PATH, bounds, clip, color, null, null, null, null,
                null, null, null, null, mesh,
                SceneTransform.IDENTITY, SceneClipRegion.UNBOUNDED);
    }

    public static PaintCommand image(LayoutBox box, LayoutBox clip, ImagePlacement image) {
        return image(box, clip, image, (TextLayout) null);
    }

    public static PaintCommand image(LayoutBox box, LayoutBox clip, ImagePlacement image,
                                     TextLayout alt) {
        // Images use opaque white as their color; the optional alt text is stored in the text
        // field.
        return new PaintCommand(Kind.IMAGE, box, clip, 0xffffffff, alt,
                Objects.requireNonNull(image, "image"), null, null, null);
    }

    public static PaintCommand image(LayoutBox box, LayoutBox clip, ImagePlacement image,
                                     PaintPlan pendingPaint, PaintPlan failedPaint,
                                     PaintPlan readyOverlay) {
        // This form has no alt text. Any branch may be null, and a plan passed as both pending and
        // failed stays one plan downstream.
        return new PaintCommand(Kind.IMAGE, box, clip, 0xffffffff, null,
                Objects.requireNonNull(image, "image"), pendingPaint, failedPaint, readyOverlay);
    }

    public static PaintCommand imageBranchOverlay(PaintCommand source, PaintPlan pending,
                                                  PaintPlan failed) {
        // The overlay reuses the source's box, has no clip and no ready overlay of its own, and
        // keeps the source so that both rewrites map it together with the image.
        if (Objects.requireNonNull(source, "source").kind != Kind.IMAGE) {
            throw new IllegalArgumentException("分支投影必须引用IMAGE");
        }
        return new PaintCommand(Kind.IMAGE_BRANCH_OVERLAY, source.box, null, 0, null, null,
                pending, failed, null, source);
    }

    public static PaintCommand line(float x0, float y0, float x1, float y1, float thickness,
                                    LayoutBox clip, int color) {
        // The box comes from the segment, not from the caller, so segments whose bounds exceed int
        // range throw here.
        Line line = new Line(x0, y0, x1, y1, thickness);
        return new PaintCommand(Kind.LINE, line.bounds(), clip, color, null, null, null, null,
                null, null, line);
    }

    public static PaintCommand video(LayoutBox box, LayoutBox clip, VideoPlacement video) {
        // Opaque white color, as for images.
        return new PaintCommand(Kind.VIDEO, box, clip, 0xffffffff, null, null, null, null,
                null, null, null, Objects.requireNonNull(video, "video"));
    }

    /**
     * Moves the command by (dx, dy), fades its color and text by opacity, and limits it to limit.
     * mapped does the same sharing job as in withGeometry.
     */
    PaintCommand presented(int dx, int dy, float opacity, LayoutBox limit,
                           Map<PaintCommand, PaintCommand> mapped) {
        if (kind == Kind.ORDER_BARRIER) return this;
        PaintCommand existing = mapped.get(this);
        if (existing != null) return existing;
        // A command with a transform or shape clip is placed in scene space. Its layout fields
        // stay as they are, the offset is added to the transform, and the shape clip is shifted
        // and intersected with the limit rectangle.
        boolean geometric = !transform.identity() || !shapeClip.unbounded();
        // Example: a flat command with box (10,20,30,40) and dx=5, dy=-3 becomes (15,17,30,40).
        LayoutBox moved = geometric ? box : new LayoutBox(box.x + dx, box.y + dy, box.width, box.height);
        LayoutBox clipped = geometric ? clip : clip == null
                ? null : new LayoutBox(clip.x + dx, clip.y + dy, clip.width, clip.height);
        // limit applies in the already shifted space; when the command has no clip of its own,
        // limit becomes the clip.
        if (!geometric && limit != null) clipped = clipped == null ? limit : clipped.intersect(limit);
        PaintPlan pending = pendingPaint == null ? null : pendingPaint.presented(dx, dy, opacity, limit, mapped);
        PaintPlan failed = failedPaint == pendingPaint
                ? pending : failedPaint == null ? null : failedPaint.presented(dx, dy, opacity, limit, mapped);
        PaintPlan ready = readyOverlay == null ? null : readyOverlay.presented(dx, dy, opacity, limit, mapped);
        PaintCommand branch = branchSource == null ? null : branchSource.presented(dx, dy, opacity, limit, mapped);
        // Building a new Line runs its validation again on the shifted endpoints.
        Line movedLine = geometric ? line : line == null ? null
                : new Line(line.x0 + dx, line.y0 + dy, line.x1 + dx, line.y1 + dy, line.thickness);
        // Color and text fade by opacity whether or not the command is geometric. Image, video and
        // mesh are shifted only in the flat case.
        PaintCommand result = new PaintCommand(kind, moved, clipped, SceneMotion.alpha(color, opacity),
                text == null ? null : text.withOpacity(opacity),
                image == null || geometric ? image : image.translated(dx, dy), pending, failed, ready,
                branch, movedLine,
                video == null || geometric ? video : video.translated(dx, dy),
                mesh == null || geometric ? mesh : mesh.transformed(SceneTransform.translation(dx, dy)),
                geometric ? SceneTransform.translation(dx, dy).multiply(transform) : transform,
                geometric ? shapeClip.transformed(SceneTransform.translation(dx, dy))
                        .intersect(SceneClipRegion.rectangle(limit)) : shapeClip,
                sceneGeometry);
        mapped.put(this, result);
        return result;
    }

    /**
     * Beyond the non-null box nothing is checked, and the color is used as given.
     */
    public static PaintCommand rect(LayoutBox box, LayoutBox clip, int color) {
        return new PaintCommand(Kind.RECT, box, clip, color, null, null, null, null, null);
    }

    /**
     * text must be non-null, because its style color is read here.
     */
    public static PaintCommand text(LayoutBox box, LayoutBox clip, TextLayout text) {
        // color 字段取文字样式颜色（text.style.color）
        return new PaintCommand(Kind.TEXT, box, clip, text.style.color, text, null, null, null, null);
    }
}
