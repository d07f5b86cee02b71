// A stand-in of Google Play services' InstanceID (GCM tokens) for building and running under
// Robolectric: deleting a token does nothing.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;

public class InstanceID {

    private static final InstanceID INSTANCE = new InstanceID();

    private InstanceID() {
    }

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
    }
}
