/*
 * Checked IOException subtype that carries only a message and can be caught separately by type.
 */
package app.core;

import java.io.IOException;

public final class BackupTooLargeException extends IOException {
    public BackupTooLargeException(String message) { super(message); }
}
