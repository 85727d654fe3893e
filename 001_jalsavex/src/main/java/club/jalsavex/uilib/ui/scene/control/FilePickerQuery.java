/*
 * Immutable description of one listing request: a page number, a paging direction relative to a
 * boundary entry, a name filter, an extension filter and a sort order. The factory methods build
 * the paging variants with empty filters and name order. filter and order return copies with those
 * fields replaced, so callers chain them. accepts applies both filters to one entry.
 */
package club.jalsavex.uilib.ui.scene.control;

import java.util.Locale;

final class FilePickerQuery {
    final long page;
    final Direction direction;
    final FilePickerDirectory.Entry boundary;
    final String text;
    final String extensions;
    final FilePickerOrder order;

    enum Direction {FIRST, NEXT, PREVIOUS, AROUND}

    private FilePickerQuery(long page, Direction direction, FilePickerDirectory.Entry boundary, String text,
                            String extensions, FilePickerOrder order) {
        this.page = page;
        this.direction = direction;
        this.boundary = boundary;
        // The text is trimmed and lowercased with the ROOT locale once, so accepts can use a plain
        // contains.
        this.text = text.trim().toLowerCase(Locale.ROOT);
        this.extensions = extensions.toLowerCase(Locale.ROOT);
        this.order = order;
    }

    static FilePickerQuery first() {
        return new FilePickerQuery(0, Direction.FIRST, null, "", "", FilePickerOrder.NAME);
    }

    static FilePickerQuery after(long page, FilePickerDirectory.Entry boundary) {
        return new FilePickerQuery(page, Direction.NEXT, boundary, "", "", FilePickerOrder.NAME);
    }

    static FilePickerQuery before(long page, FilePickerDirectory.Entry boundary) {
        // The page is clamped at 0, so stepping back from page 0 does not go negative.
        return new FilePickerQuery(Math.max(0, page), Direction.PREVIOUS, boundary, "", "", FilePickerOrder.NAME);
    }

    static FilePickerQuery around(FilePickerDirectory.Entry entry) {
        return new FilePickerQuery(0, Direction.AROUND, entry, "", "", FilePickerOrder.NAME);
    }

    FilePickerQuery filter(String text, String extensions) {
        return new FilePickerQuery(page, direction, boundary, text, extensions, order);
    }

    FilePickerQuery order(FilePickerOrder order) {
        return new FilePickerQuery(page, direction, boundary, text, extensions, order);
    }

    boolean accepts(FilePickerDirectory.Entry entry) {
        // An empty text matches every name, because contains("") is true.
        if (!entry.name().toLowerCase(Locale.ROOT).contains(text)) {
            return false;
        }

        // Directories pass whatever extensions are set; only files are filtered by type.
        if (entry.directory || extensions.isEmpty()) {
            return true;
        }

        // Extensions form a comma list. Each item is trimmed and one leading dot is removed, so
        // ".png, jpg" is checked against entry.type() as "png" and "jpg" with equals.
        for (String ext : extensions.split(",")) {
            if (entry.type().equals(ext.trim().replaceFirst("^[.]", ""))) {
                return true;
            }
        }

        return false;
    }
}
