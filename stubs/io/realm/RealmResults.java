/* Stand-in for Realm's RealmResults (see Realm.java): a query's objects, in a list. */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/**
 * A plain list copy here, not auto-updating like Realm's results.
 */
public class RealmResults<E> extends ArrayList<E> {

    RealmResults(Collection<E> rows) {
        super(rows);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Comparator<E> order = Comparator.comparing(row -> (Comparable) RealmQuery.valueOf(row, fieldName));
        RealmResults<E> sorted = new RealmResults<>(this);
        sorted.sort(sortOrder == Sort.ASCENDING ? order : order.reversed());
        return sorted;
    }
}
