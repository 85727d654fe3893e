/*
 * Draws one vector path scaled into the node's laid-out box, optionally with fill and stroke.
 * createNode wraps a Control in a naturally sized SceneNode. The node's binding replaces the
 * Control's width, height and shape signals with computed signals owned by the binding, and close
 * puts back plain lambdas through reset. Measuring uses the model's view size rounded up. Painting
 * builds fill and stroke meshes at a curve tolerance tied to device scale and reuses them until
 * the path, stroke, box size, view rectangle or tolerance changes. The meshes are then moved to
 * the box position and emitted as path commands. Optional colour signals override the model's
 * colours.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.geometry.SceneMesh;
import club.jalsavex.uilib.ui.scene.geometry.ScenePath;
import club.jalsavex.uilib.ui.scene.geometry.SceneShape;
import club.jalsavex.uilib.ui.scene.geometry.SceneStroke;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.runtime.BindingActivation;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** 单一路径的矢量图形自绘控件；绘制期复用缓存的路径网格。 */
public final class SceneVector {
    private SceneVector() {
    }

    /**
     * The view rectangle is the region of path coordinates that gets stretched to fill the node's
     * box.
     */
    public static final class Model {
        public final ScenePath path;
        public final double viewX;
        public final double viewY;
        public final double viewWidth;
        public final double viewHeight;
        /**
         * A null fill means no fill mesh is built; a null stroke colour means no stroke.
         */
        public final Integer fill;
        public final Integer strokeColor;
        public final SceneStroke stroke;

        /**
         * Fill only, with no stroke, and a view origin of 0,0.
         */
        public Model(ScenePath path, double width, double height, int fill) {
            this(path, 0, 0, width, height, fill, null, null);
        }

        public Model(ScenePath path, double width, double height, Integer fill, Integer strokeColor, SceneStroke stroke) {
            this(path, 0, 0, width, height, fill, strokeColor, stroke);
        }

        public Model(ScenePath path, double x, double y, double width, double height, Integer fill, Integer strokeColor, SceneStroke stroke) {
            // NaN or infinite values and zero or negative sizes are rejected; the origin may be
            // negative.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(width) || !Double.isFinite(height) || width <= 0 || height <= 0) {
                throw new IllegalArgumentException("路径视图原点须有限，尺寸须为正且有限");
            }
            this.path = Objects.requireNonNull(path, "路径");
            this.viewX = x; this.viewY = y; this.viewWidth = width; this.viewHeight = height;
            this.fill = fill; this.strokeColor = strokeColor;
            // A stroke is kept only when a stroke colour is given, and it defaults to width 1.0 if
            // missing. So stroke and strokeColor are both null or both non-null.
            this.stroke = strokeColor == null ? null : stroke == null ? new SceneStroke(1.0) : stroke;
        }

        SceneShape shape() {
            // Only whether a fill exists is passed to the shape, not its colour.
            return SceneShape.vector(path, viewX, viewY, viewWidth, viewHeight, fill != null, stroke);
        }
    }

    public static SceneNode create(ScenePageContext page, ReadableSignal<Model> model) {
        return createNode(page, model, null, null);
    }

    public static SceneNode create(ScenePageContext page, ReadableSignal<Model> model,
            ReadableSignal<Integer> fillColor, ReadableSignal<Integer> strokeColor) {
        // This overload requires both colour signals, so in every Control the two colour signals
        // are both null or both set. paintDependencies relies on this by checking fillColor alone.
        return createNode(page, model, Objects.requireNonNull(fillColor, "填充颜色"),
                Objects.requireNonNull(strokeColor, "描边颜色"));
    }

    private static SceneNode createNode(ScenePageContext page, ReadableSignal<Model> model,
            ReadableSignal<Integer> fillColor, ReadableSignal<Integer> strokeColor) {
        Objects.requireNonNull(page).domain().checkWrite();
        Control control = new Control(Objects.requireNonNull(model, "路径声明"), fillColor, strokeColor);
        SceneNode node = new SceneNode().control(control).size(Size.natural(), Size.natural());
        // The computed signals are created under the binding's owner and replace the fallback
        // lambdas for as long as the binding is active.
        node.bind((runtime, self, owner) -> {
            control.width = page.domain().computed(owner, () -> control.model().viewWidth);
            control.height = page.domain().computed(owner, () -> control.model().viewHeight);
            control.shape = page.domain().computed(owner, () -> control.model().shape());
            return new BindingActivation() {
                @Override public void refresh() { }
                // Closing puts back the fallback signals and drops the cached meshes.
                @Override public void close() { control.reset(); }
            };
        });
        return node;
    }

    /** 创建静态图标的聚焦按钮语义；矢量自身不拥有输入源或动作副作用。 */
    public static SceneNode create(ScenePageContext page, ReadableSignal<Model> model, Runnable action) {
        // The icon becomes focusable, takes focus on click and runs the required action on click.
        return create(page, model).focusable(true).clickFocus(true).onClick(Objects.requireNonNull(action));
    }

    private static final class Control implements SceneControl {
        final ReadableSignal<Model> source;
        final ReadableSignal<Integer> fillColor;
        final ReadableSignal<Integer> strokeColor;
        ReadableSignal<Double> width;
        ReadableSignal<Double> height;
        ReadableSignal<SceneShape> shape;
        /**
         * The fields from here to lastFilled record the inputs of the cached meshes; painting
         * rebuilds the meshes when any of them differs.
         */
        ScenePath lastPath;
        SceneStroke lastStroke;
        double lastWidth;
        double lastHeight;
        double lastX; double lastY; double lastViewWidth; double lastViewHeight; double lastError;
        boolean lastFilled;
        SceneMesh fill = SceneMesh.EMPTY;
        SceneMesh stroke = SceneMesh.EMPTY;

        Control(ReadableSignal<Model> source, ReadableSignal<Integer> fillColor,
                ReadableSignal<Integer> strokeColor) {
            // reset runs here so the signals are non-null before any binding starts.
            this.source = source; this.fillColor = fillColor; this.strokeColor = strokeColor; reset();
        }

        /**
         * A null model value throws instead of painting nothing.
         */
        Model model() { return Objects.requireNonNull(source.get(), "路径声明值"); }
        void reset() {
            width = () -> model().viewWidth;
            height = () -> model().viewHeight;
            shape = () -> model().shape();
            lastPath = null; fill = stroke = SceneMesh.EMPTY;
        }

        @Override public List<ReadableSignal<?>> measureDependencies(SceneNode node) { return Arrays.asList(width, height); }
        @Override public List<ReadableSignal<?>> arrangementDependencies(SceneNode node) { return Collections.singletonList(shape); }
        @Override public List<ReadableSignal<?>> paintDependencies(SceneNode node) {
            // Without colour signals, repainting depends only on the model, which carries the
            // colours.
            return fillColor == null ? Collections.singletonList(source) :
                    Arrays.asList(source, fillColor, strokeColor);
        }
        @Override public MeasuredSize measure(SceneNode node, Constraints c, SceneTextMeasurer text) {
            // Rounds up and clamps, so a view width of 10.2 measures as 11; the constraints are
            // ignored.
            int width = (int) Math.min(Integer.MAX_VALUE, Math.ceil(this.width.get()));
            int height = (int) Math.min(Integer.MAX_VALUE, Math.ceil(this.height.get()));
            return new MeasuredSize(width, height);
        }
        @Override public ChildPlacements arrange(SceneNode node, LayoutBox box, SceneChildMeasurer children) {
            // The vector has no children to place.
            return new ChildPlacements(Collections.emptyList());
        }
        @Override public SceneShape hitShape(SceneNode node) { return shape.get(); }
        @Override public SceneSemantics semantics(SceneNode node) {
            // Role is BUTTON when a click action exists and IMAGE otherwise; the name comes from
            // the node's text.
            return SceneSemantics.builder(node.clickAction() == null ? SceneSemantics.Role.IMAGE : SceneSemantics.Role.BUTTON).name(node.text()).build();
        }
        /**
         * Only a clickable vector claims pointer input, and only for points inside its geometry.
         */
        @Override public Object pointerTarget(SceneNode node, SceneGeometryView geometry, int x, int y) { return node.clickAction() != null && geometry.contains(node, x, y) ? node : null; }

        @Override public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder target) {
            SceneGeometryView.Entry entry = geometry.get(node);
            // Without laid-out geometry or with an empty box, nothing is drawn and the cache is
            // left as it is.
            if (entry == null || entry.box.width <= 0 || entry.box.height <= 0) return;
            Model value = model();
            double combinedScale = geometry.coordinateTransform().maximumScale();
            // 缩放为 0 时没有可见几何，直接跳过。
            if (combinedScale == 0.0) return;
            // Combines a translation by minus the view origin with a scale of box size over view
            // size. For example, a 24x24 view in a 48x36 box scales by 2 and 1.5.
            SceneTransform fit = SceneTransform.scale(
                entry.box.width / value.viewWidth, entry.box.height / value.viewHeight)
                .multiply(SceneTransform.translation(-value.viewX, -value.viewY));
            // 曲线误差转换到目标设备像素，避免 DPI 或缩放下矢量边缘变脏。
            double error = 0.25 / combinedScale / fit.maximumScale();
            boolean filled = value.fill != null;
            // lastPath starts null and is cleared by reset, so the first paint always builds
            // meshes. The path is compared by reference, while the stroke is compared with equals.
            if (lastPath != value.path || !Objects.equals(lastStroke, value.stroke)
                    || lastFilled != filled
                    || lastWidth != entry.box.width || lastHeight != entry.box.height
                    || lastX != value.viewX || lastY != value.viewY
                    || lastViewWidth != value.viewWidth || lastViewHeight != value.viewHeight
                    || lastError != error) {
                // Meshes are built in box-local coordinates; the box position is not part of the
                // cache key.
                fill = filled ? value.path.fillMesh(error).transformed(fit) : SceneMesh.EMPTY;
                stroke = value.stroke == null ? SceneMesh.EMPTY : value.path.strokeMesh(value.stroke, error).transformed(fit);
                lastPath = value.path; lastStroke = value.stroke; lastFilled = filled;
                lastWidth = entry.box.width; lastHeight = entry.box.height;
                lastX = value.viewX; lastY = value.viewY; lastViewWidth = value.viewWidth;
                lastViewHeight = value.viewHeight; lastError = error;
            }
            // The box offset is applied on each paint, so moving the box without resizing it
            // reuses the cached meshes.
            SceneTransform position = SceneTransform.translation(entry.box.x, entry.box.y);
            if (!fill.empty()) {
                target.add(PaintCommand.path(fill.transformed(position),
                    entry.clip, fillColor == null ? value.fill.intValue() : Objects.requireNonNull(fillColor.get(), "填充颜色值").intValue()));
            }
            if (!stroke.empty()) {
                target.add(PaintCommand.path(stroke.transformed(position),
                    entry.clip, strokeColor == null ? value.strokeColor.intValue() : Objects.requireNonNull(strokeColor.get(), "描边颜色值").intValue()));
            }
        }
    }
}
