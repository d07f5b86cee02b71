// A stand-in of Realm's RealmQuery for building and running under Robolectric: filters the records
// the in-memory Realm stand-in holds.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmModel> {

    private final List<E> records;

    RealmQuery(List<E> records) {
        this.records = records;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        List<E> matches = new ArrayList<>();
        for (E record : records) {
            Object fieldValue = Realm.value(record, fieldName);
            if (value == null ? fieldValue == null : value.equals(fieldValue)) {
                matches.add(record);
            }
        }
        return new RealmQuery<>(matches);
    }

    public E findFirst() {
        return records.isEmpty() ? null : records.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(records);
    }
}
