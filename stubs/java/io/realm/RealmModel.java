// A stand-in of Realm's RealmModel for building and running under Robolectric: marks a class whose
// records the in-memory Realm stand-in can hold.
package io.realm;

public interface RealmModel {
}
