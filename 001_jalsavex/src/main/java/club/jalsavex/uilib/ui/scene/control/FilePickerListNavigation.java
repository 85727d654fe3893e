/*
 * Handles keyboard movement inside the file picker's virtual list. editActivator claims only plain
 * typed text and the UP, DOWN, HOME, END, PAGE_UP and PAGE_DOWN commands, and only while focus is
 * inside the list on a control that does not take text input. edit then moves focus to the chosen
 * entry's path. The current position comes from matching the focused node's text to entry names,
 * page steps come from laid-out viewport and row heights, and typed text goes through a typeahead
 * search over entry names.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.nio.file.Path;
import java.util.List;

final class FilePickerListNavigation extends SceneAppearance.Flow {
    private final FilePickerSelection selection;
    private final SceneVirtualList<FilePickerDirectory.Entry, Path> listing;
    private final SceneTypeahead typeahead = new SceneTypeahead(800000000L, 128);

    FilePickerListNavigation(FilePickerSelection selection, SceneVirtualList<FilePickerDirectory.Entry, Path> listing) {
        this.selection = selection;
        this.listing = listing;
    }

    @Override
    public boolean editActivator(SceneNode node, SceneNode focused, SceneEditEvent event) {
        // Walking the ancestors means a focused child of a row still counts as being inside the
        // list.
        boolean inListing = false;
        for (SceneNode at = focused; at != null; at = at.parent()) {
            if (at == listing.node()) {
                inListing = true;
                break;
            }
        }
        // IME composition events and focused text-input controls keep their keys, so typing into
        // an editor is not taken as typeahead.
        if (!inListing || event.compositionEvent || event.compositionSource != null || focused.control() == null
                || focused.control().acceptsTextInput(focused)) {
            return false;
        }
        if (event.command == null) {
            return event.text != null && !event.text.isEmpty();
        }
        switch (event.command) {
            case UP:
            case DOWN:
            case HOME:
            case END:
            case PAGE_UP:
            case PAGE_DOWN:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean edit(SceneNode node, SceneEditEvent event, SceneGeometryView geometry) {
        // While a read is pending, or when the list is empty, the event is reported as handled
        // without moving focus.
        if (selection.busy.get()) {
            return true;
        }
        List<FilePickerDirectory.Entry> entries = selection.entries.get();
        if (entries.isEmpty()) {
            return true;
        }
        SceneNode focused = node.runtime().focusRouter().focused().get();
        // The first entry with an equal name wins; current stays -1 when no entry name matches the
        // focused text.
        int current = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).name().equals(focused.text())) {
                current = i;
                break;
            }
        }
        int pageSize = 1;
        SceneNode row = focused;
        while (row.parent() != null && row.parent() != listing.node()) {
            row = row.parent();
        }
        SceneGeometryView.Entry viewport = geometry.get(listing.node());
        SceneGeometryView.Entry item = geometry.get(row);
        if (viewport != null && item != null) {
            // Rows per page: a 400-high viewport with 24-high rows and a gap of 1 gives 400 / 25 =
            // 16. Missing geometry leaves the value at 1.
            pageSize = Math.max(1, viewport.box.height / Math.max(1, item.box.height + listing.node().gap()));
        }
        Integer next = next(node, entries, current, event, pageSize);
        // null means the command is not a movement, so the event is left unhandled.
        if (next == null) {
            return false;
        }
        if (next >= 0) {
            listing.focus(entries.get(next).path);
        }
        return true;
    }

    private Integer next(SceneNode node, List<FilePickerDirectory.Entry> entries, int current, SceneEditEvent event,
            int pageSize) {
        if (event.command == null) {
            int found = typeahead.find(entries, FilePickerDirectory.Entry::name, current, event.text,
                    node.runtime().inputNanos());
            // With no typeahead match the position stays the same, and when it is -1 nothing gets
            // focused.
            return found < 0 ? current : found;
        }
        switch (event.command) {
            case UP:
                // Every step is clamped to the list. From -1, UP and DOWN both land on index 0,
                // and PAGE_DOWN lands on pageSize - 1.
                return Math.max(0, current - 1);
            case DOWN:
                return Math.min(entries.size() - 1, current + 1);
            case HOME:
                return 0;
            case END:
                return entries.size() - 1;
            case PAGE_UP:
                return Math.max(0, current - pageSize);
            case PAGE_DOWN:
                return Math.min(entries.size() - 1, current + pageSize);
            default:
                return null;
        }
    }
}
