// A stand-in of Realm's RealmObject for building and running under Robolectric: a base class for
// records of the in-memory Realm stand-in.
package io.realm;

public abstract class RealmObject implements RealmModel {
}
