/*
 * Saves a config document by writing it to a ".tmp" sibling and moving that file over the target,
 * atomically when the file system allows it. The temporary file is deleted afterwards in every
 * case, so a failed write or move leaves no stray file beside the config.
 */
package club.jalsavex.qz_miner.config;

import club.jalsavex.uilib.ui.config.ConfigDocument;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Writes the canonical YAML so that a failed write leaves the old file as it was. */
final class ConfigStorage {
    private ConfigStorage() {}

    /**
     * The document goes to a temporary file beside the target, which then replaces the target in
     * one move. On any failure the temporary file is removed and the target is untouched.
     */
    static void write(Path target, ConfigDocument document) throws IOException {
        Path absolute = target.toAbsolutePath();
        // Written like any new file (not createTempFile, which would leave the config owner-only).
        Path temp = absolute.resolveSibling(absolute.getFileName() + ".tmp");
        try {
            document.write(temp);
            try {
                Files.move(temp, absolute, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                // Falls back to a plain replacing move when the file system refuses an atomic
                // move.
                Files.move(temp, absolute, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is gone, so this only removes one left by
            // a failed write or move.
            Files.deleteIfExists(temp);
        }
    }
}
