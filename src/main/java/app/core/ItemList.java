/*
 * Plain mutable container that holds an item list plus version and size numbers that callers set
 * themselves.
 */
package app.core;

import java.util.ArrayList;

public final class ItemList {
    public final ArrayList items = new ArrayList<>();
    public int version;
    public int size;
}
