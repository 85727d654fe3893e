/*
 * Parses one markdown source holding each block kind once and checks the block order plus each
 * block's own data.
 */
package club.jalsavex.uilib.ui.scene.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import club.jalsavex.uilib.ui.scene.text.DocumentContent.Block;

import org.junit.jupiter.api.Test;

class MarkdownDocumentTest {
    @Test
    void markdownBecomesDocumentBlocks() {
        String source = "# Title\n\nSome *text* with `code`.\n\n- a\n- b\n\n| h1 | h2 |\n|---|---|\n| 1 | 2 |\n\n$$\n\\frac{a}{b}\n$$\n";
        List<Block> blocks = MarkdownDocument.parse(source).blocks();
        List<Block.Kind> kinds = new ArrayList<>();
        for (Block block : blocks) kinds.add(block.kind);
        assertEquals(List.of(Block.Kind.HEADING, Block.Kind.PARAGRAPH, Block.Kind.LIST, Block.Kind.TABLE, Block.Kind.MATH), kinds);
        assertEquals(1, blocks.get(0).headingLevel);
        // sourceStart and sourceEnd index into the source string. trim allows the range to include
        // the newline after the heading.
        assertEquals("# Title", source.substring(blocks.get(0).sourceStart, blocks.get(0).sourceEnd).trim());
        // The list's two items, a and b, are its children.
        assertEquals(2, blocks.get(2).children().size());
        assertNotNull(blocks.get(4).math);
        assertTrue(blocks.get(3).table != null);
    }
}
