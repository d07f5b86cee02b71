// A stand-in of Fabric (which starts the Crashlytics crash-report kit) for building and running under
// Robolectric: it starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Crashlytics... kits) {
        return INSTANCE;
    }
}
