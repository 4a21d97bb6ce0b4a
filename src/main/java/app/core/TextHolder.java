/*
 * A mutable box for one string, which starts as null.
 */
package app.core;

public final class TextHolder {

    public String value;
}
