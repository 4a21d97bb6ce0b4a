/*
 * Mutable holder for a long cursor that starts at 0, letting several objects read and update one
 * shared value.
 */
package app.core;

public final class CursorHolder {
    public long cursor = 0;
}
