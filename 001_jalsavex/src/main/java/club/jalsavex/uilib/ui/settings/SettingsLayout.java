/*
 * Builds the settings page as a full-size workspace node. The workspace holds a clipped,
 * scrollable document and a footer, and two custom arrangements size every child from the
 * palette's em size and panel gap. TemplateWorkspace centres the document in a column capped at
 * rail plus 40 em plus any inspector, and pins the footer below it, lined up with the body column.
 * TemplateDocument stacks the toolbar, navigation, body and optional info inside that column. Both
 * read the colors and compact signals while laying out and list them as measure dependencies.
 * Arrangement sends measuring and arranging through the same layout method.
 */
package club.jalsavex.uilib.ui.settings;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.control.SceneControl;
import club.jalsavex.uilib.ui.scene.control.SceneControlMetrics;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.SceneLayouts;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class SettingsLayout {
    private SettingsLayout() { }

    /**
     * Info may be null; it is added to the document only when non-null, and both controls check
     * for null before using it.
     */
    static SceneNode template(ReadableSignal<SceneAppearance.Palette> colors,
                              ReadableSignal<Boolean> compact, SceneNode toolbar, SceneNode navigation,
                              SceneNode body, SceneNode footer, SceneNode info) {
        SceneNode document = new SceneNode().size(Size.fill(1), Size.fill(1)).clip(true).scrollable(true)
                .control(new TemplateDocument(colors, compact, toolbar, navigation, body, info)).add(toolbar)
                .add(navigation).add(body);
        if (info != null) {
            document.add(info);
        }
        return new SceneNode().size(Size.fill(1), Size.fill(1)).control(new TemplateWorkspace(colors,
                compact, document, footer, info)).add(document).add(footer);
    }

    static SceneNode split(SettingsUi u, SceneNode info, SceneNode actions) {
        // The options come from a supplier, so u.px runs when the supplier is called, not once
        // here.
        return SceneLayouts.split(info, actions, () -> new SceneLayouts.SplitOptions(u.px(200), u.px(12)));
    }

    private static final class TemplateWorkspace extends Arrangement {
        final ReadableSignal<SceneAppearance.Palette> colors;
        final ReadableSignal<Boolean> compact;
        final SceneNode document;
        final SceneNode footer;
        final SceneNode info;

        TemplateWorkspace(ReadableSignal<SceneAppearance.Palette> colors,
                          ReadableSignal<Boolean> compact, SceneNode document, SceneNode footer,
                          SceneNode info) {
            this.colors = colors;
            this.compact = compact;
            this.document = document;
            this.footer = footer;
            this.info = info;
        }

        /**
         * Listing both signals ties this node's measurement to them, since layout reads the
         * palette and the compact flag.
         */
        @Override public List<ReadableSignal<?>> measureDependencies(SceneNode n) {
            return Arrays.asList(colors, compact);
        }

        @Override Result layout(Constraints c, SceneChildMeasurer m) {
            SceneAppearance.Palette p = colors.get();
            float e = p.textStyle.logicalEm;
            int g = p.source.metrics(SceneControlMetrics.Kind.PANEL).gap;
            // Margin is the larger of two panel gaps and 1.25 em; with g 4 and e 16 that is max(8,
            // 20) = 20.
            int margin = Math.max(g * 2, Math.round(e * 1.25f));
            int rail = compact.get() ? 0 : Math.round(e * 12f);
            int gap = compact.get() ? 0 : g * 5;
            int inspector = info != null && info.visible() ? Math.round(e * 16f) : 0;
            int inspectorGap = inspector == 0 ? 0 : g * 5;
            // Column width is the natural width clamped to the space left after both margins.
            // Example: e 16, g 4, wide mode, no inspector gives 192 + 20 + 640 = 852; with 1000
            // available, min(960, 852) = 852 and left = 74.
            int totalWidth = Math.max(0, Math.min(c.availableWidth - margin * 2,
                    rail + gap + Math.round(e * 40f) + inspector + inspectorGap));
            int bodyWidth = Math.max(0, totalWidth - rail - gap - inspector - inspectorGap);
            int left = Math.max(0, (c.availableWidth - totalWidth) / 2);
            // Footer height comes from measuring at body width with no height limit, capped at
            // half the available height.
            int footerHeight = Math.min(c.availableHeight / 2,
                    m.measureChild(footer, new Constraints(bodyWidth, Integer.MAX_VALUE)).height);
            int availableForCanvas = Math.max(0, c.availableHeight - footerHeight);
            // The canvas keeps at least 3 em when it fits; the separator and then the margins
            // shrink first.
            int minimumCanvas = Math.min(availableForCanvas, Math.round(e * 3f));
            int separator = Math.min(g * 2, Math.max(0, availableForCanvas - minimumCanvas));
            // Example: height 100, footer 50, e 16 gives 50 for the canvas, a minimum of 48, a
            // separator of min(8, 2) = 2 and a margin of 0. The footer then sits at y 50 and the
            // canvas is 48 tall.
            int desiredMargin = Math.min(margin, Math.max(0, (availableForCanvas - minimumCanvas - separator) / 2));
            int footerY = c.availableHeight - desiredMargin - footerHeight;
            int canvasBottom = footerY - desiredMargin - separator;
            int canvasHeight = Math.max(0, canvasBottom);
            int top = desiredMargin;
            List<ChildPlacements.Entry> children = new ArrayList<>();
            // Each child is measured with the same box it is then placed in; the measured size is
            // not used.
            m.measureChild(document, new Constraints(totalWidth, canvasHeight));
            place(children, document, left, top, totalWidth, canvasHeight);
            m.measureChild(footer, new Constraints(bodyWidth, footerHeight));
            // The footer is shifted by rail plus gap so it lines up with the body, which
            // TemplateDocument places at that offset inside the document.
            place(children, footer, left + rail + gap, footerY, bodyWidth, footerHeight);
            // The workspace always reports the whole available area as its size.
            return new Result(c.availableWidth, c.availableHeight, children);
        }
    }

    private static final class TemplateDocument extends Arrangement {
        final ReadableSignal<SceneAppearance.Palette> colors;
        final ReadableSignal<Boolean> compact;
        final SceneNode toolbar;
        final SceneNode navigation;
        final SceneNode body;
        final SceneNode info;

        TemplateDocument(ReadableSignal<SceneAppearance.Palette> colors,
                         ReadableSignal<Boolean> compact, SceneNode toolbar, SceneNode navigation,
                         SceneNode body, SceneNode info) {
            this.colors = colors;
            this.compact = compact;
            this.toolbar = toolbar;
            this.navigation = navigation;
            this.body = body;
            this.info = info;
        }

        @Override public List<ReadableSignal<?>> measureDependencies(SceneNode n) {
            return Arrays.asList(colors, compact);
        }

        @Override Result layout(Constraints c, SceneChildMeasurer m) {
            SceneAppearance.Palette p = colors.get();
            float e = p.textStyle.logicalEm;
            int g = p.source.metrics(SceneControlMetrics.Kind.PANEL).gap;
            boolean narrow = compact.get();
            int rail = narrow ? 0 : Math.round(e * 12f);
            int gap = narrow ? 0 : g * 5;
            int inspector = info != null && info.visible() ? Math.round(e * 16f) : 0;
            int inspectorGap = inspector == 0 ? 0 : g * 5;
            int bodyWidth = Math.max(0, c.availableWidth - rail - gap - inspector - inspectorGap);
            int toolbarHeight = m.measureChild(toolbar,
                    new Constraints(c.availableWidth, Integer.MAX_VALUE)).height;
            // Compact mode turns navigation into a full-width row under the toolbar, so its height
            // is measured; in wide mode it becomes a side rail and needs no height up front.
            int navigationHeight = narrow ? m.measureChild(navigation,
                    new Constraints(c.availableWidth, Integer.MAX_VALUE)).height : 0;
            int top = toolbarHeight + g * 3;
            // In wide mode the body starts level with the rail, right below the toolbar and a gap
            // of three panel gaps.
            int bodyY = top + (narrow ? navigationHeight + g * 3 : 0);
            // The body gets at least 10 em even when that overflows the available height. The
            // reported height then grows past the viewport.
            int contentHeight = Math.max(Math.round(e * 10f), c.availableHeight - bodyY);
            List<ChildPlacements.Entry> children = new ArrayList<>();
            place(children, toolbar, 0, 0, c.availableWidth, toolbarHeight);
            // In wide mode bodyY equals top, so the rail height equals the content height.
            int sideHeight = narrow ? navigationHeight : Math.max(0, bodyY + contentHeight - top);
            int sideWidth = narrow ? c.availableWidth : rail;
            m.measureChild(navigation, new Constraints(sideWidth, sideHeight));
            place(children, navigation, 0, top, sideWidth, sideHeight);
            m.measureChild(body, new Constraints(bodyWidth, contentHeight));
            place(children, body, rail + gap, bodyY, bodyWidth, contentHeight);
            // Info is only placed when it is visible. It sits right of the body and its height is
            // cut to the content height.
            if (inspector > 0) {
                int infoHeight = m.measureChild(info, new Constraints(inspector, contentHeight)).height;
                place(children, info, rail + gap + bodyWidth + inspectorGap, bodyY, inspector,
                        Math.min(infoHeight, contentHeight));
            }
            // Height is at least the available height, and more when the content needs it.
            return new Result(c.availableWidth, Math.max(c.availableHeight, bodyY + contentHeight), children);
        }
    }

    /**
     * Base for the two arrangements. Measuring and arranging both run the same layout, so sizes
     * and boxes come from one calculation.
     */
    abstract static class Arrangement implements SceneControl {
        abstract Result layout(Constraints c, SceneChildMeasurer m);

        /**
         * The measure call without a child measurer cannot lay out children, so it reports zero
         * size.
         */
        @Override public MeasuredSize measure(SceneNode n, Constraints c, SceneTextMeasurer t) {
            return new MeasuredSize(0, 0);
        }

        @Override public MeasuredSize measure(SceneNode n, Constraints c, SceneTextMeasurer t,
                                              SceneChildMeasurer m) {
            return layout(c, m).size;
        }

        @Override public ChildPlacements arrange(SceneNode n, LayoutBox b, SceneChildMeasurer m) {
            int p = n.padding();
            // Layout runs inside the box minus padding on each side, clamped to zero.
            Result r = layout(new Constraints(Math.max(0, b.width - p * 2), Math.max(0, b.height - p * 2)), m);
            // With no padding the boxes from layout are already relative to the node and are
            // returned as they are.
            if (p == 0) {
                return r.children;
            }
            List<ChildPlacements.Entry> out = new ArrayList<>();
            for (ChildPlacements.Entry e : r.children.entries()) {
                LayoutBox q = e.relativeBox;
                // Otherwise each box is moved by the padding on both axes; its size stays the
                // same.
                place(out, e.child, q.x + p, q.y + p, q.width, q.height);
            }
            return new ChildPlacements(out);
        }

        @Override public void paint(SceneNode n, SceneGeometryView g, PaintPlanBuilder p) {
            // The top byte of the background is treated as alpha, so a fully transparent
            // background paints nothing.
            if ((n.background() >>> 24) != 0) {
                SceneGeometryView.Entry e = g.get(n);
                p.add(PaintCommand.rect(e.box, e.clip, n.background()));
            }
        }

        /**
         * Negative widths and heights from the arithmetic above are clamped to zero here.
         */
        static void place(List<ChildPlacements.Entry> out, SceneNode c, int x, int y, int w, int h) {
            out.add(new ChildPlacements.Entry(c,
                    new LayoutBox(x, y, Math.max(0, w), Math.max(0, h))));
        }
    }

    static final class Result {
        final MeasuredSize size;
        final ChildPlacements children;

        Result(int width, int height, List<ChildPlacements.Entry> children) {
            // The size is clamped to non-negative as well.
            this.size = new MeasuredSize(Math.max(0, width), Math.max(0, height));
            this.children = new ChildPlacements(children);
        }
    }
}
