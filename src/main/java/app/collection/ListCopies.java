/*
 * Copies any Iterable into a new ArrayList, keeping nulls and order, so callers get an indexable
 * list they can change.
 */
package app.collection;

import java.util.ArrayList;
import java.util.List;

public final class ListCopies {
    // A new list with the items in their iteration order; later changes to either side do not
    // reach the other.
    public static List toList(Iterable items) {
        ArrayList list = new ArrayList();
        for (Object item : items) {
            list.add(item);
        }
        return list;
    }
}
