// A stand-in of Realm's RealmResults for building and running under Robolectric: a read-only list of
// the records a query of the in-memory Realm stand-in found.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {

    private final List<E> records;

    RealmResults(List<E> records) {
        this.records = new ArrayList<>(records);
    }

    @Override
    public E get(int index) {
        return records.get(index);
    }

    @Override
    public int size() {
        return records.size();
    }

    /**
     * Sorts by the named field's value, nulls first; ASCENDING is the only order the app uses.
     */
    @SuppressWarnings("unchecked")
    public RealmResults<E> sort(final String fieldName, final Sort sortOrder) {
        List<E> sorted = new ArrayList<>(records);
        Collections.sort(sorted, (a, b) -> {
            Comparable<Object> x = (Comparable<Object>) Realm.value(a, fieldName);
            Object y = Realm.value(b, fieldName);
            return x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
        });
        return new RealmResults<>(sorted);
    }
}
