package com.galvirix.ilm.newpark;

import android.support.v4.app.Fragment;

import com.galvirix.ilm.newpark.models.Location;

/**
 * The HERE-map choice of SessionManager.getMap: the same stops screen, with HereMapLocationFragment
 * cards. No HERE SDK is available, so the map area is the same map view.
 */
public class AllLocationsOnHereMapActivity extends AllLocationsOnMapActivity {

    @Override
    protected Fragment createCard(Location location, int number, int lastNumber) {
        HereMapLocationFragment hereMapLocationFragment = new HereMapLocationFragment();
        hereMapLocationFragment.setLocation(location, number, lastNumber);
        return hereMapLocationFragment;
    }
}
