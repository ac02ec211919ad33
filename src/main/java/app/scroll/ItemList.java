package app.scroll;

import e.d.a.b.z.c_2;

import java.util.List;

/**
 * Keeps the given list reference as passed; the list is not copied.
 */
public final class ItemList implements c_2.b {
    public final List items;

    public ItemList(List items) {
        this.items = items;
    }
}
