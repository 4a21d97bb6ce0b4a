/*
 * Immutable pair of a uuid string and a success flag, as returned by the provider reply parser.
 */
package app.core;

public final class UuidResult {
    public final boolean success;
    public final String uuid;

    public UuidResult(String uuid, boolean success) {
        this.success = success;
        this.uuid = uuid;
    }
}
