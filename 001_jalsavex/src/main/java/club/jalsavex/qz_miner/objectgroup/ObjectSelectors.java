/*
 * Matches an item against an ordered selector list and returns the position of the first hit, so a
 * lower index means a stronger preference. The list size itself serves as the rank of no match.
 */
package club.jalsavex.qz_miner.objectgroup;

import java.util.Arrays;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraftforge.oredict.OreDictionary;

/**
 * The selectors of object-group members and tool priorities: a registry name with "@subtype" or
 * "@*" (any), or "ore:name", an ore dictionary name.
 */
public final class ObjectSelectors {
    private ObjectSelectors() {}

    /**
     * The index of the first selector that names the registry name and subtype, or an ore
     * dictionary name of the stack (a stack without an item, like that of air, has none). The
     * count when none does.
     */
    public static int firstMatch(List<String> selectors, String name, int subtype, ItemStack stack) {
        // Ore names are looked up once per call and only for a stack with an item, so an item-less
        // stack matches no ore selector.
        List<String> ores = stack.func_77973_b() == null ? List.of()
                : Arrays.stream(OreDictionary.getOreIDs(stack)).mapToObj(OreDictionary::getOreName).toList();
        for (int i = 0; i < selectors.size(); i++) {
            String selector = selectors.get(i);
            // The last @ splits name from subtype, and a selector without @ matches every subtype.
            int at = selector.lastIndexOf('@');
            String wanted = at < 0 ? "*" : selector.substring(at + 1);
            // An ore selector ignores name and subtype. With selectors a:pick@3 and ore:logWood, a
            // stack named a:pick with subtype 3 gives 0, one with subtype 4 in logWood gives 1,
            // and one matching neither gives 2.
            if (selector.startsWith("ore:") ? ores.contains(selector.substring(4))
                    : (at < 0 ? selector : selector.substring(0, at)).equals(name)
                    && (wanted.equals("*") || wanted.equals(String.valueOf(subtype)))) return i;
        }
        return selectors.size();
    }
}
