/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant in a nested class.
 */
package com.galvirix.ilm.newpark;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String C2D_MESSAGE = "com.galvirix.ilm.newpark.permission.C2D_MESSAGE";

        public permission() {
        }
    }
}
