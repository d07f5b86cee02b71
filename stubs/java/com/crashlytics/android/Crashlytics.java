// A stand-in of Crashlytics (the crash-report kit) for building and running under Robolectric: it
// reports nothing and writes logged messages to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public Crashlytics() {
    }

    public static void log(String msg) {
        Log.d("Crashlytics", "" + msg);
    }
}
