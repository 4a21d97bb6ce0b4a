/*
 * Holds a count alongside a list of items, both in final fields.
 */
package app.core;

import java.util.List;

public final class PageResult {

    public final int count;
    public final List items;

    public PageResult(int count, List items) {
        this.count = count;
        this.items = items;
    }
}
