/*
 * Plain mutable record of a name, a value, a label and a start and end time in milliseconds, with
 * no logic.
 */
package app.core;

public final class SyncState {
    public String name;
    public String value;
    public String label;
    public long startMs;
    public long endMs;
}
