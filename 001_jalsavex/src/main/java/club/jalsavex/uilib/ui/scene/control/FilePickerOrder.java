/*
 * Sort orders for file picker entries, each a comparator with a sort key, a direction and a
 * display label. A comparison puts directories before files, then applies the key (size,
 * modification time, type or name). Ties fall back to a case-insensitive natural name order, then
 * to exact name text and finally to full path text. The VALUES array sets the sequence in which
 * the picker steps through the orders.
 */
package club.jalsavex.uilib.ui.scene.control;

import java.util.Comparator;

final class FilePickerOrder implements Comparator<FilePickerDirectory.Entry> {
    static final FilePickerOrder NAME = new FilePickerOrder(0, false, "名称 ↑");
    static final FilePickerOrder NAME_DESC = new FilePickerOrder(0, true, "名称 ↓");
    static final FilePickerOrder SIZE = new FilePickerOrder(1, false, "大小 ↑");
    static final FilePickerOrder SIZE_DESC = new FilePickerOrder(1, true, "大小 ↓");
    static final FilePickerOrder MODIFIED = new FilePickerOrder(2, false, "修改时间 ↑");
    static final FilePickerOrder MODIFIED_DESC = new FilePickerOrder(2, true, "修改时间 ↓");
    static final FilePickerOrder TYPE = new FilePickerOrder(3, false, "类型 ↑");
    /**
     * The cycle sequence differs from declaration order: TYPE comes right after NAME_DESC, and
     * descending modification time comes before ascending. TYPE has no descending counterpart.
     */
    static final FilePickerOrder[] VALUES = {NAME, NAME_DESC, TYPE, SIZE, SIZE_DESC, MODIFIED_DESC, MODIFIED};
    final String label;
    /**
     * Key 0 sorts by name, 1 by size, 2 by modification time and 3 by type; the key selects which
     * branches of compare run.
     */
    private final int key;
    private final boolean descending;

    private FilePickerOrder(int key, boolean descending, String label) {
        this.key = key;
        this.descending = descending;
        this.label = label;
    }

    @Override
    public int compare(FilePickerDirectory.Entry left, FilePickerDirectory.Entry right) {
        // The arguments are swapped so that a directory (true) compares lower than a file and
        // lists first, whatever the direction.
        int kind = Boolean.compare(right.directory, left.directory);
        if (kind != 0) {
            return kind;
        }
        if (key == 1 || key == 2) {
            long a = key == 1 ? left.size : left.modified;
            long b = key == 1 ? right.size : right.modified;
            // Unknown (negative) values sort after known ones in either direction.
            if (a < 0 || b < 0) {
                // Example: a = -1 and b = 500 give compare(true, false) = 1, so the unknown left
                // entry sorts after. This returns before the descending flip, so unknown values
                // stay last in both directions. Two negatives fall through to Long.compare.
                int unknown = Boolean.compare(a < 0, b < 0);
                if (unknown != 0) {
                    return unknown;
                }
            }

            int value = Long.compare(a, b);
            if (value != 0) {
                return descending ? -value : value;
            }
        }
        // Type order is ascending only; entries of equal type fall through to name order.
        if (key == 3) {
            int type = natural(left.type(), right.type());
            if (type != 0) {
                return type;
            }
        }
        int natural = natural(left.name(), right.name());
        if (natural != 0) {
            // Only the name key reverses this tiebreak, so ties on size, time or type stay in
            // ascending name order.
            return key == 0 && descending ? -natural : natural;
        }
        // Names equal under natural order, such as "a1" and "A01", are separated by case-sensitive
        // String order and then by path text.
        int original = left.name().compareTo(right.name());
        return original != 0 ? original : left.path.toString().compareTo(right.path.toString());
    }

    private static boolean digit(char value) {
        // Character.digit with radix 10 accepts any Unicode decimal digit, not only ASCII.
        return Character.digit(value, 10) >= 0;
    }

    // Case-insensitive comparison where runs of digits are compared by numeric value.
    static int natural(String left, String right) {
        int a = 0;
        int b = 0;
        while (a < left.length() && b < right.length()) {
            char x = left.charAt(a);
            char y = right.charAt(b);
            if (digit(x) && digit(y)) {
                int ae = a;
                int be = b;
                while (ae < left.length() && digit(left.charAt(ae))) {
                    ae++;
                }
                while (be < right.length() && digit(right.charAt(be))) {
                    be++;
                }

                int az = a;
                int bz = b;
                // Leading zeros are skipped so that "007" and "7" compare by value. az and bz mark
                // the first significant digit.
                while (az < ae && Character.digit(left.charAt(az), 10) == 0) {
                    az++;
                }
                while (bz < be && Character.digit(right.charAt(bz), 10) == 0) {
                    bz++;
                }

                // A run with more significant digits is larger, which avoids parsing numbers that
                // could overflow a long.
                int length = Integer.compare(ae - az, be - bz);
                if (length != 0) {
                    return length;
                }
                for (int i = 0; i < ae - az; i++) {
                    int n = Integer.compare(Character.digit(left.charAt(az + i), 10), Character.digit(right.charAt(bz + i), 10));
                    if (n != 0) {
                        return n;
                    }
                }
                // When the values are equal, the run with fewer leading zeros sorts first, so "7"
                // comes before "07".
                int zeros = Integer.compare(ae - a, be - b);
                if (zeros != 0) {
                    return zeros;
                }
                a = ae;
                b = be;
                continue;
            }
            // Non-digit characters are lowercased one char at a time, so case differences do not
            // decide the order here.
            int order = Character.compare(Character.toLowerCase(x), Character.toLowerCase(y));
            if (order != 0) {
                return order;
            }
            a++;
            b++;
        }
        // The loop ends when one side runs out of characters. The side with the shorter unconsumed
        // rest sorts first, so a prefix precedes the longer name.
        return Integer.compare(left.length() - a, right.length() - b);
    }
}
