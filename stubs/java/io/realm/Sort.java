// A stand-in of Realm's Sort for building and running under Robolectric.
package io.realm;

public enum Sort {
    ASCENDING
}
