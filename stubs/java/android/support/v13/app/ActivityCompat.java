// A stand-in of support-v13's ActivityCompat for building and running under Robolectric: the v4
// class, whose static requestPermissions(Activity, String[], int) it inherits.
package android.support.v13.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {

    protected ActivityCompat() {
    }
}
