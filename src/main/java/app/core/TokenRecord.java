/*
 * Immutable holder of a name, a token and a count. The constructor takes count first.
 */
package app.core;

public final class TokenRecord {
    public final String name;
    public final String token;
    public final int count;

    public TokenRecord(int count, String name, String token) {
        this.name = name;
        this.token = token;
        this.count = count;
    }
}
