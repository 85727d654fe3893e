/*
 * Builds container nodes whose controls position children only through the measure and arrange
 * protocol. Each factory sets the container's own size intent and attaches a private Arrangement
 * subclass, which reads flow children, measured sizes and size intents from the supplied
 * SceneChildMeasurer. Arrangement sends both measuring and arranging through one layout method, so
 * a container's reported size and its children's boxes come from the same calculation.
 * CenteredColumn is the exception: it arranges on its own and uses layout only for its size.
 * resolve turns fixed, fill and natural intents into pixel extents.
 */
package club.jalsavex.uilib.ui.scene.layout;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.control.SceneControl;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** 内建布局控制；它们只通过测量与排列协议表达结构。 */
public final class SceneLayouts {
    private SceneLayouts() {
    }

    /** 响应式双区域的信息区最小宽度与间距；测量与排列共用同一派生决策。 */
    public static final class SplitOptions {
        public final int minimumInfoWidth;
        public final int gap;

        /**
         * Both values are checked once here, so Split.layout uses them without any further range
         * checks.
         */
        public SplitOptions(int minimumInfoWidth, int gap) {
            if (minimumInfoWidth < 0 || gap < 0) {
                throw new IllegalArgumentException("区域宽度与间距不能为负");
            }
            this.minimumInfoWidth = minimumInfoWidth;
            this.gap = gap;
        }
    }

    /** 横向流式排列；每个子节点依约束自测，再按可用宽度折行。 */
    public static SceneNode wrap(ReadableSignal<Integer> gap) {
        // The container takes the full width but a natural height, so its height comes from how
        // many lines the children wrap into.
        return new SceneNode()
                .size(Size.fill(1), Size.natural())
                .control(new Wrap(Objects.requireNonNull(gap)));
    }

    public static SceneNode wrap(int gap) {
        // A constant gap is wrapped as a signal that returns the same value on every read, so its
        // measure dependency never changes.
        return wrap(() -> gap);
    }

    /** 以内容决定尺寸、子节点水平居中的单列。 */
    public static SceneNode centeredColumn(ReadableSignal<Integer> gap) {
        // Natural size on both axes: the column is as wide as its widest child, and as tall as its
        // children plus the gaps between them.
        return new SceneNode()
                .size(Size.natural(), Size.natural())
                .control(new CenteredColumn(Objects.requireNonNull(gap, "列间距")));
    }

    /** 所有可见子节点各自求出本轴尺寸并以零点为锚，叠放在一起。 */
    public static SceneNode overlay() {
        return new SceneNode()
                .size(Size.fill(1), Size.fill(1))
                .control(new Overlay());
    }

    /** 子节点按其尺寸意图自测并居中。 */
    public static SceneNode center(SceneNode content) {
        // Center.layout loops over every flow child, so any child added to this node beyond
        // content is also centered in the same box.
        return new SceneNode()
                .size(Size.fill(1), Size.fill(1))
                .control(new Center())
                .add(Objects.requireNonNull(content));
    }

    /** header-body-footer 骨架；body 接管中间剩余空间。 */
    public static SceneNode frame(SceneNode header, SceneNode body, SceneNode footer) {
        Objects.requireNonNull(header);
        Objects.requireNonNull(body);
        Objects.requireNonNull(footer);
        // The three nodes are kept in the control and also added as children, in header, body,
        // footer order; Frame.layout finds them by identity and skips any that is not a flow
        // child.
        return new SceneNode()
                .size(Size.fill(1), Size.fill(1))
                .control(new Frame(header, body, footer))
                .add(header).add(body).add(footer);
    }

    /**
     * info-actions 骨架；容器宽度参与两区域高度测量，并以同一阈值决定横向/堆叠。
     */
    public static SceneNode split(SceneNode info, SceneNode actions,
                                  ReadableSignal<SplitOptions> options) {
        Objects.requireNonNull(info);
        Objects.requireNonNull(actions);
        // The info and actions nodes are passed to Split and also added as children; Split
        // measures and places exactly these two.
        return new SceneNode()
                .size(Size.fill(1), Size.natural())
                .control(new Split(info, actions, Objects.requireNonNull(options)))
                .add(info).add(actions);
    }

    private static final class Result {
        final MeasuredSize size;
        final List<ChildPlacements.Entry> children;

        /**
         * Negative sizes are clamped to zero; the children list is empty when only the size is
         * needed, as in CenteredColumn.
         */
        Result(int width, int height, List<ChildPlacements.Entry> children) {
            this.size = new MeasuredSize(Math.max(0, width), Math.max(0, height));
            this.children = children;
        }
    }

    private abstract static class Arrangement implements SceneControl {
        abstract Result layout(Constraints limits, SceneChildMeasurer children);

        /**
         * This overload has no access to children and reports an empty size; the overload below
         * returns the real result.
         */
        @Override
        public MeasuredSize measure(SceneNode node, Constraints limits, SceneTextMeasurer text) {
            return new MeasuredSize(0, 0);
        }

        @Override
        public MeasuredSize measure(SceneNode node, Constraints limits, SceneTextMeasurer text,
                                    SceneChildMeasurer children) {
            // Measuring runs the full layout and keeps only the size, so measured and arranged
            // sizes cannot drift apart.
            return layout(limits, children).size;
        }

        @Override
        public ChildPlacements arrange(SceneNode node, LayoutBox allocated, SceneChildMeasurer children) {
            int padding = node.padding();
            // Layout runs inside the allocated box minus padding on both sides, clamped at zero;
            // for example, a width of 100 with padding 8 leaves 84.
            Result result = layout(new Constraints(Math.max(0, allocated.width - padding * 2),
                    Math.max(0, allocated.height - padding * 2)), children);
            // With no padding the offsets are already final, so the list is reused without
            // copying.
            if (padding == 0) {
                return new ChildPlacements(result.children);
            }
            List<ChildPlacements.Entry> placed = new ArrayList<>();
            for (ChildPlacements.Entry entry : result.children) {
                LayoutBox box = entry.relativeBox;
                // Each child box from layout is relative to the inner box and is shifted right and
                // down by the padding.
                place(placed, entry.child, box.x + padding, box.y + padding, box.width, box.height);
            }
            return new ChildPlacements(placed);
        }

        @Override
        public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder paint) {
            // A background is drawn only when the top eight bits of the colour are nonzero, so a
            // colour with zero in that byte paints nothing.
            if (node.background() >>> 24 != 0) {
                SceneGeometryView.Entry entry = geometry.get(node);
                paint.add(PaintCommand.rect(entry.box, entry.clip, node.background()));
            }
        }
    }

    /**
     * Width and height are clamped at zero; x and y are kept as given.
     */
    private static void place(List<ChildPlacements.Entry> entries, SceneNode child,
                              int x, int y, int width, int height) {
        entries.add(new ChildPlacements.Entry(child, new LayoutBox(x, y,
                Math.max(0, width), Math.max(0, height))));
    }

    /**
     * FIXED uses its own value, FILL takes the available extent unless that is unbounded
     * (Integer.MAX_VALUE), and any other mode takes the natural size; constrain is then applied. A
     * FILL child with 300 available and a natural size of 120 gets 300 before constraining, and
     * 120 when the space is unbounded.
     */
    private static int resolve(Size size, int available, int natural) {
        return size.constrain(size.mode == Size.Mode.FIXED ? size.value
                : (size.mode == Size.Mode.FILL && available != Integer.MAX_VALUE ? available : natural));
    }

    private static final class Wrap extends Arrangement {
        final ReadableSignal<Integer> gap;

        Wrap(ReadableSignal<Integer> gap) {
            this.gap = gap;
        }

        @Override public List<ReadableSignal<?>> measureDependencies(SceneNode node) {
            return Collections.singletonList(gap);
        }

        @Override
        Result layout(Constraints limits, SceneChildMeasurer children) {
            // The gap signal is read and checked on every pass, so a negative value throws during
            // layout rather than when the node is built.
            int spacing = gap.get();
            if (spacing < 0) {
                throw new IllegalArgumentException("换行间距不能为负");
            }
            int x = 0;
            int y = 0;
            int line = 0;
            int width = 0;
            List<ChildPlacements.Entry> placed = new ArrayList<>();
            for (SceneNode child : children.flowChildren()) {
                // Each child is measured against the full available width and an unbounded height.
                MeasuredSize size = children.measureChild(child,
                        new Constraints(limits.availableWidth, Integer.MAX_VALUE));
                // A child wraps only when the current line is not empty, so an item wider than the
                // line still gets its own line. The long cast stops the sum from overflowing. With
                // width 100, gap 10 and widths 60 then 50, x becomes 70 after the first child; 70
                // + 50 > 100, so the second child moves down by the line height plus 10.
                if (x > 0 && (long) x + size.width > limits.availableWidth) {
                    x = 0;
                    y += line + spacing;
                    line = 0;
                }
                place(placed, child, x, y, size.width, size.height);
                x += size.width + spacing;
                // The content width is the right edge of the last child, without its trailing gap.
                width = Math.max(width, x - spacing);
                line = Math.max(line, size.height);
            }
            // The height is the top of the last line plus that line's tallest child; with no
            // children the result is 0 by 0.
            return new Result(width, y + line, placed);
        }
    }

    /** 子节点按分配的高度自上而下排列，并在可用宽度内水平居中。 */
    private static final class CenteredColumn extends Arrangement {
        private final ReadableSignal<Integer> gap;

        CenteredColumn(ReadableSignal<Integer> gap) {
            this.gap = gap;
        }

        @Override public List<ReadableSignal<?>> measureDependencies(SceneNode node) {
            return Collections.singletonList(gap);
        }

        @Override
        public ChildPlacements arrange(SceneNode node, LayoutBox box, SceneChildMeasurer children) {
            // This overrides the base arrange because layout returns no placements for this
            // control.
            int padding = node.padding();
            int width = Math.max(0, box.width - padding * 2);
            int height = Math.max(0, box.height - padding * 2);
            int spacing = gap.get();
            if (spacing < 0) throw new IllegalArgumentException("列间距不能为负");
            List<SceneNode> nodes = children.flowChildren();
            List<int[]> measured = new ArrayList<>();
            for (SceneNode child : nodes) {
                // A first pass with unbounded height gives each child's natural size, which
                // allocate uses to split the height.
                MeasuredSize size = children.measureChild(child, new Constraints(width, Integer.MAX_VALUE));
                measured.add(new int[]{size.width, size.height});
            }
            int[] heights = SceneFlowLayout.allocate(children, nodes, measured,
                    Math.max(0, height - Math.max(0, nodes.size() - 1) * spacing), false);
            List<ChildPlacements.Entry> placed = new ArrayList<>();
            // Placement starts at the top padding because this arrange does not go through the
            // base padding shift.
            int y = padding;
            for (int i = 0; i < nodes.size(); i++) {
                SceneNode child = nodes.get(i);
                // Each child is measured again with its allocated height, since its width may
                // depend on that height.
                MeasuredSize size = children.measureChild(child, new Constraints(width, heights[i]));
                int w = SceneFlowLayout.cross(children.sizeIntent(child, SceneNode.Axis.ROW),
                        size.width, width);
                // The child is centered horizontally within the inner width and starts after the
                // left padding.
                place(placed, child, padding + (width - w) / 2, y, w, heights[i]);
                y += heights[i] + spacing;
            }
            return new ChildPlacements(placed);
        }

        @Override
        Result layout(Constraints limits, SceneChildMeasurer children) {
            int spacing = gap.get();
            if (spacing < 0) throw new IllegalArgumentException("列间距不能为负");
            List<SceneNode> nodes = children.flowChildren();
            List<int[]> measured = new ArrayList<>();
            for (SceneNode child : nodes) {
                MeasuredSize size = children.measureChild(child,
                        new Constraints(limits.availableWidth, Integer.MAX_VALUE));
                measured.add(new int[]{size.width, size.height});
            }
            int gaps = Math.max(0, nodes.size() - 1) * spacing;
            // With unbounded height nothing is allocated, and each child keeps its natural height
            // from the second measurement.
            int[] heights = limits.availableHeight == Integer.MAX_VALUE ? null
                    : SceneFlowLayout.allocate(children, nodes, measured,
                    Math.max(0, limits.availableHeight - gaps), false);
            // The height starts at the total of all gaps and adds one height per child.
            int width = 0, height = gaps;
            for (int i = 0; i < nodes.size(); i++) {
                SceneNode child = nodes.get(i);
                MeasuredSize size = children.measureChild(child,
                        new Constraints(limits.availableWidth,
                                heights == null ? Integer.MAX_VALUE : heights[i]));
                width = Math.max(width, size.width);
                height += heights == null ? size.height : heights[i];
            }
            // No placements are returned because arrange above computes them itself.
            return new Result(width, height, Collections.emptyList());
        }
    }

    private static final class Overlay extends Arrangement {
        @Override
        Result layout(Constraints limits, SceneChildMeasurer children) {
            int width = 0;
            int height = 0;
            List<ChildPlacements.Entry> placed = new ArrayList<>();
            for (SceneNode child : children.flowChildren()) {
                // Each child is measured against the container's full limits rather than a reduced
                // box.
                MeasuredSize size = children.measureChild(child, limits);
                int w = resolve(children.sizeIntent(child, SceneNode.Axis.ROW),
                        limits.availableWidth, size.width);
                int h = resolve(children.sizeIntent(child, SceneNode.Axis.COLUMN),
                        limits.availableHeight, size.height);
                // All children are anchored at the origin and stack on top of each other; the
                // container takes the largest width and height.
                place(placed, child, 0, 0, w, h);
                width = Math.max(width, w);
                height = Math.max(height, h);
            }
            return new Result(width, height, placed);
        }
    }

    private static final class Center extends Arrangement {
        @Override
        Result layout(Constraints limits, SceneChildMeasurer children) {
            List<ChildPlacements.Entry> placed = new ArrayList<>();
            int width = 0, height = 0;
            for (SceneNode child : children.flowChildren()) {
                MeasuredSize size = children.measureChild(child, limits);
                int w = resolve(children.sizeIntent(child, SceneNode.Axis.ROW),
                        limits.availableWidth, size.width);
                int h = resolve(children.sizeIntent(child, SceneNode.Axis.COLUMN),
                        limits.availableHeight, size.height);
                // The centering offset is clamped at zero, so a child larger than the space is
                // anchored at the top-left instead of shifted off the left or top edge.
                place(placed, child, Math.max(0, (limits.availableWidth - w) / 2),
                        Math.max(0, (limits.availableHeight - h) / 2), w, h);
                width = Math.max(width, w);
                height = Math.max(height, h);
            }
            return new Result(width, height, placed);
        }
    }

    private static final class Frame extends Arrangement {
        final SceneNode header;
        final SceneNode body;
        final SceneNode footer;

        Frame(SceneNode header, SceneNode body, SceneNode footer) {
            this.header = header;
            this.body = body;
            this.footer = footer;
        }

        @Override
        Result layout(Constraints limits, SceneChildMeasurer children) {
            List<SceneNode> flow = children.flowChildren();
            // Header and footer are measured at the full width with unbounded height.
            Constraints chromeLimits = new Constraints(limits.availableWidth, Integer.MAX_VALUE);
            MeasuredSize headerSize = flow.contains(header) ? children.measureChild(header, chromeLimits) : null;
            MeasuredSize footerSize = flow.contains(footer) ? children.measureChild(footer, chromeLimits) : null;
            // Resolving against Integer.MAX_VALUE makes a FILL header or footer fall back to its
            // natural height instead of taking the whole frame.
            int hh = headerSize == null ? 0 : resolve(children.sizeIntent(header, SceneNode.Axis.COLUMN),
                    Integer.MAX_VALUE, headerSize.height);
            int fh = footerSize == null ? 0 : resolve(children.sizeIntent(footer, SceneNode.Axis.COLUMN),
                    Integer.MAX_VALUE, footerSize.height);
            // The body gets whatever height header and footer leave; for example, 600 available,
            // header 40 and footer 30 leave 530.
            int remaining = limits.availableHeight == Integer.MAX_VALUE ? Integer.MAX_VALUE
                    : Math.max(0, limits.availableHeight - hh - fh);
            MeasuredSize bodySize = flow.contains(body) ? children.measureChild(body,
                    new Constraints(limits.availableWidth, remaining)) : null;
            // A FILL body takes all of the remaining height, here 530, and is placed between
            // header and footer.
            int bh = bodySize == null ? 0 : resolve(children.sizeIntent(body, SceneNode.Axis.COLUMN),
                    remaining, bodySize.height);
            List<ChildPlacements.Entry> placed = new ArrayList<>();
            if (headerSize != null) {
                place(placed, header, 0, 0, resolve(children.sizeIntent(header, SceneNode.Axis.ROW),
                        limits.availableWidth, headerSize.width), hh);
            }
            if (bodySize != null) {
                place(placed, body, 0, hh, resolve(children.sizeIntent(body, SceneNode.Axis.ROW),
                        limits.availableWidth, bodySize.width), bh);
            }
            if (footerSize != null) {
                place(placed, footer, 0, hh + bh, resolve(children.sizeIntent(footer, SceneNode.Axis.ROW),
                        limits.availableWidth, footerSize.width), fh);
            }
            // The reported width is always the available width, whatever the children measured.
            return new Result(limits.availableWidth, hh + bh + fh, placed);
        }
    }

    private static final class Split extends Arrangement {
        final SceneNode info;
        final SceneNode actions;
        final ReadableSignal<SplitOptions> options;

        Split(SceneNode info, SceneNode actions, ReadableSignal<SplitOptions> options) {
            this.info = info;
            this.actions = actions;
            this.options = options;
        }

        @Override public List<ReadableSignal<?>> measureDependencies(SceneNode node) {
            return Collections.singletonList(options);
        }

        @Override
        Result layout(Constraints limits, SceneChildMeasurer children) {
            SplitOptions policy = options.get();
            // The actions are measured first at full width, because their width decides how much
            // room the info area gets.
            MeasuredSize action = children.measureChild(actions,
                    new Constraints(limits.availableWidth, Integer.MAX_VALUE));
            // The layout stacks when the space beside the actions, minus the gap, is below the
            // minimum info width. With 400 available, actions 120 wide and gap 16, 264 is left; a
            // minimum of 300 stacks the areas and gives info the full 400, while a minimum of 200
            // keeps them side by side with the actions at x = 280.
            boolean stacked = limits.availableWidth - action.width - policy.gap < policy.minimumInfoWidth;
            int width = stacked ? limits.availableWidth
                    : Math.max(0, limits.availableWidth - action.width - policy.gap);
            // The info area is measured at the width it will actually get, so its height matches
            // the chosen mode.
            MeasuredSize text = children.measureChild(info, new Constraints(width, Integer.MAX_VALUE));
            List<ChildPlacements.Entry> placed = new ArrayList<>();
            place(placed, info, 0, 0, width, text.height);
            place(placed, actions, stacked ? 0 : width + policy.gap,
                    stacked ? text.height + policy.gap : 0, action.width, action.height);
            // When stacked, the height is info plus gap plus actions; side by side, it is the
            // taller of the two.
            return new Result(limits.availableWidth, stacked ? text.height + policy.gap + action.height
                    : Math.max(text.height, action.height), placed);
        }
    }
}
