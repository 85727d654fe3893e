/*
 * Public entry points for a read-only rich text paragraph; each overload fills in defaults and
 * ends in SceneDocument.paragraph. Leaving out the theme uses the page context's theme, and
 * leaving out resources passes null. The activate consumer is handed through unchanged.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.text.TextContent;

import java.util.function.Consumer;

/**
 * 只读富文本段落的创建入口，不是 textarea 的编辑能力。
 *
 * <p>实际的段落节点由 SceneDocument 构建；activate 接收被激活链接的目标。</p>
 */
public final class SceneRichText {
   private SceneRichText() {
   }

   public static SceneNode create(ScenePageContext context, ReadableSignal<TextContent> content, Consumer<String> activate) {
      return create(context, content, context.theme(), activate);
   }

   public static SceneNode create(ScenePageContext context, ReadableSignal<TextContent> content, DocumentResources resources, Consumer<String> activate) {
      return create(context, content, context.theme(), resources, activate);
   }

   public static SceneNode create(ScenePageContext context, ReadableSignal<TextContent> content, ReadableSignal<SceneTheme> theme, Consumer<String> activate) {
      // No document resources are given on this path.
      return SceneDocument.paragraph(context, content, theme, null, activate);
   }

   public static SceneNode create(
      ScenePageContext context,
      ReadableSignal<TextContent> content,
      ReadableSignal<SceneTheme> theme,
      DocumentResources resources,
      Consumer<String> activate
   ) {
      return SceneDocument.paragraph(context, content, theme, resources, activate);
   }
}
