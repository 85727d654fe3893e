// Stand-in for a saved world: a small block world read from a text file.
package standin.launch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/**
 * Lines: "x y z block[:meta]", "fill x1 y1 z1 x2 y2 z2 block[:meta]", "player NAME x y z [op]",
 * "hotbar SLOT item"; names as minecraft:iron_ore; # starts a comment.
 */
final class WorldFile {
    private WorldFile() {}

    /** Registers the blocks and items, as the game does before anything else. */
    static void bootstrap() {
        Objects.requireNonNull(Blocks.field_150350_a);
        Objects.requireNonNull(Items.field_151035_b);
    }

    /** Fills the world from the file and returns the player it names (Player at 0 64 0 if none). */
    static EntityPlayerMP load(Path file, World world) throws IOException {
        EntityPlayerMP player = new EntityPlayerMP("Player", world);
        player.field_70163_u = 64;
        ItemStack[] hotbar = new ItemStack[9];
        int number = 0;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            number++;
            String line = raw.contains("#") ? raw.substring(0, raw.indexOf('#')) : raw;
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            try {
                switch (w[0]) {
                    case "fill" -> {
                        int[] a = ints(w, 1, 6);
                        Object[] block = block(w[7]);
                        for (int x = Math.min(a[0], a[3]); x <= Math.max(a[0], a[3]); x++)
                            for (int y = Math.min(a[1], a[4]); y <= Math.max(a[1], a[4]); y++)
                                for (int z = Math.min(a[2], a[5]); z <= Math.max(a[2], a[5]); z++)
                                    world.func_147465_d(x, y, z, (Block) block[0], (int) block[1], 3);
                    }
                    case "player" -> {
                        player = new EntityPlayerMP(w[1], world);
                        int[] a = ints(w, 2, 3);
                        player.field_70165_t = a[0];
                        player.field_70163_u = a[1];
                        player.field_70161_v = a[2];
                        if (w.length > 5 && w[5].equals("op")) player.permissionLevel = 4;
                    }
                    case "hotbar" -> {
                        Object item = Item.field_150901_e.func_82594_a(w[2].contains(":") ? w[2] : "minecraft:" + w[2]);
                        if (!(item instanceof Item found)) throw new IllegalArgumentException("no item " + w[2]);
                        hotbar[Integer.parseInt(w[1])] = new ItemStack(found);
                    }
                    default -> {
                        int[] a = ints(w, 0, 3);
                        Object[] block = block(w[3]);
                        world.func_147465_d(a[0], a[1], a[2], (Block) block[0], (int) block[1], 3);
                    }
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(file + " line " + number + ": " + raw, e);
            }
        }
        System.arraycopy(hotbar, 0, player.field_71071_by.field_70462_a, 0, 9);
        return player;
    }

    private static int[] ints(String[] words, int from, int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) values[i] = Integer.parseInt(words[from + i]);
        return values;
    }

    /** The block and metadata of a name such as minecraft:log or minecraft:log:2. */
    static Object[] block(String name) {
        int colon = name.lastIndexOf(':');
        int metadata = 0;
        if (colon > 0 && name.substring(colon + 1).chars().allMatch(Character::isDigit) && !name.substring(colon + 1).isEmpty()) {
            metadata = Integer.parseInt(name.substring(colon + 1));
            name = name.substring(0, colon);
        }
        Block block = Block.func_149684_b(name);
        if (block == null) throw new IllegalArgumentException("no block " + name);
        return new Object[] {block, metadata};
    }
}
