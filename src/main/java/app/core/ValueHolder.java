/*
 * Immutable wrapper around a single object reference, set once in the constructor.
 */
package app.core;

public final class ValueHolder {
    public final Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }
}
