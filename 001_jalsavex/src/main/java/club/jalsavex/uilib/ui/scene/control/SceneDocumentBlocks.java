/*
 * Builds the scene nodes for one document block by switching on the block's kind, which is read
 * once when the node is created. Paragraphs, headings and code text go through
 * SceneDocument.paragraph. Math and tables are handed to their own controls. Rules, lists and
 * quotes are built from plain nodes. Lists, quotes and list items recurse through children, which
 * calls create for each child block, so nested blocks become nested nodes. Gaps, padding and
 * colours are bound to the theme signal and follow theme changes, but the chosen kind stays fixed
 * for the node's lifetime.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.text.DocumentContent;
import club.jalsavex.uilib.ui.scene.text.FontStyle;
import club.jalsavex.uilib.ui.scene.text.TextPolicy;
import club.jalsavex.uilib.ui.scene.text.TextStyle;

import java.util.Collections;
import java.util.function.Consumer;

/** 文档块视图。 */
final class SceneDocumentBlocks {
    private SceneDocumentBlocks() {
    }

    static SceneNode create(ScenePageContext context, ReadableSignal<DocumentContent.Block> source,
                            ReadableSignal<SceneTheme> theme, DocumentResources resources,
                            Consumer<String> activate) {
        // The switch uses this single snapshot, so if the signal later yields a block of another
        // kind, the node built for the first kind is kept.
        DocumentContent.Block block = source.get();
        switch (block.kind) {
            case PARAGRAPH:
                return paragraph(context, source, theme, resources, activate);
            case HEADING:
                // A heading is a paragraph drawn with a derived theme: the em size is scaled by
                // headingScale and the weight is set to 700, keeping the base posture. For
                // example, level 2 with a logicalEm of 16 gives 26.4.
                return paragraph(context, source, () -> {
                    TextStyle base = theme.get().textStyle;
                    float scale = headingScale(source.get().headingLevel);
                    TextStyle style = base.withEm(base.logicalEm * scale)
                            .withFontStyle(new FontStyle(700, base.fontStyle.posture));
                    return theme.get().withTextStyle(style);
                }, resources, activate);
            case MATH:
                // The math block's style comes from the creation-time snapshot, while the math
                // content itself is re-read from the signal.
                return SceneMath.create(context, () -> source.get().math, theme, block.style,
                        Collections.emptyMap());
            case TABLE:
                return SceneDocumentTable.create(context, source, theme, resources, activate);
            case RULE:
                // A rule is a full-width node one unit tall whose background is the theme's
                // disabledText colour.
                SceneNode rule = new SceneNode().size(Size.fill(1), Size.fixed(1));
                rule.bind(NodeBinding.value(theme, (node, value) -> node.background(value.disabledText)));
                return rule;
            case CODE:
                // Code text keeps its natural width with wrapping turned off, inside a full-width
                // clipping viewport, so long lines are cut off at the viewport edge.
                SceneNode code = paragraph(context, source, theme, resources, activate)
                        .size(Size.natural(), Size.natural())
                        .textPolicy(TextPolicy.NO_WRAP);
                SceneNode viewport = new SceneNode()
                        .control(new DocumentCodeViewport())
                        .clip(true)
                        .size(Size.fill(1), Size.natural());
                viewport.bind(NodeBinding.value(theme, (node, value) -> node
                        .padding(value.padding)
                        .background(value.button)));
                viewport.add(code);
                return viewport;
            case LIST:
                SceneNode list = new SceneNode().size(Size.fill(1), Size.natural());
                // Tight lists have no gap between items; other lists use the theme gap.
                list.bind(NodeBinding.value(theme, (node, value) ->
                        node.gap(source.get().tight ? 0 : value.gap)));
                // Items are keyed by the item block itself, so a repeated item is matched to its
                // existing row.
                list.bind(NodeBinding.repeat(() -> source.get().children(),
                        item -> item,
                        item -> listItem(context, source, item, theme, resources, activate)));
                return list;
            case QUOTE:
                SceneNode quote = new SceneNode().axis(SceneNode.Axis.ROW)
                        .size(Size.fill(1), Size.natural());
                SceneNode stripe = new SceneNode().size(Size.fixed(3), Size.fill(1));
                stripe.bind(NodeBinding.value(theme, (node, value) ->
                        node.background(value.disabledText)));
                quote.bind(NodeBinding.value(theme, (node, value) -> node.gap(value.padding)));
                quote.add(stripe).add(children(context, source, theme, resources, activate));
                return quote;
            case LIST_ITEM:
                return children(context, source, theme, resources, activate);
            default:
                throw new IllegalStateException("未知文档块语义：" + block.kind);
        }
    }

    /**
     * Levels 1 to 5 map to scales from 2.0 down to 1.1. Any other level, including 6, 0 or a
     * negative number, keeps scale 1.0.
     */
    private static float headingScale(int level) {
        switch (level) {
            case 1:
                return 2.0F;
            case 2:
                return 1.65F;
            case 3:
                return 1.4F;
            case 4:
                return 1.2F;
            case 5:
                return 1.1F;
            default:
                return 1.0F;
        }
    }

    private static SceneNode paragraph(ScenePageContext context,
                                       ReadableSignal<DocumentContent.Block> source,
                                       ReadableSignal<SceneTheme> theme, DocumentResources resources,
                                       Consumer<String> activate) {
        return SceneDocument.paragraph(context, () -> source.get().paragraph, theme, resources, activate)
                .size(Size.fill(1), Size.natural());
    }

    /**
     * Stacks one node per child block, each built through create, separated by the theme gap; list
     * items and quotes use this for their content.
     */
    private static SceneNode children(ScenePageContext context,
                                      ReadableSignal<DocumentContent.Block> source,
                                      ReadableSignal<SceneTheme> theme, DocumentResources resources,
                                      Consumer<String> activate) {
        SceneNode root = new SceneNode().size(Size.fill(1), Size.natural());
        root.bind(NodeBinding.value(theme, (node, value) -> node.gap(value.gap)));
        root.bind(NodeBinding.repeat(() -> source.get().children(),
                child -> child,
                child -> create(context, child, theme, resources, activate)));
        return root;
    }

    private static SceneNode listItem(ScenePageContext context,
                                      ReadableSignal<DocumentContent.Block> list,
                                      ReadableSignal<DocumentContent.Block> item,
                                      ReadableSignal<SceneTheme> theme, DocumentResources resources,
                                      Consumer<String> activate) {
        SceneNode row = new SceneNode().axis(SceneNode.Axis.ROW).size(Size.fill(1), Size.natural());
        row.bind(NodeBinding.value(theme, (node, value) -> node.gap(value.gap)));
        // The marker is computed from the item's current position in the owner list, so it
        // renumbers when items are inserted or removed.
        SceneNode marker = SceneLabel.create(context, () -> {
            DocumentContent.Block owner = list.get();
            int index = owner.children().indexOf(item.get());
            // The addition is done in long so that an orderedStart near Integer.MAX_VALUE cannot
            // overflow. For example, start 3 with the item at index 2 gives "5.". Unordered lists
            // use a bullet.
            return owner.ordered
                    ? Long.toString((long) owner.orderedStart + index) + "."
                    : "•";
        }, theme, SceneTextPolicy.OVERFLOW);
        row.add(marker).add(children(context, item, theme, resources, activate));
        return row;
    }
}
