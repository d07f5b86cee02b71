/*
 * Shows one stop as a pager card with its name, city, country code and straight-line distance from
 * the device's current position. setLocation stores the stop, onCreateView fills the card from it,
 * and showDistance asks the TLocationManager singleton for the current fix. onAttach keeps the
 * host activity, and a tap on the card calls moveLocation on it. A tap on the first address line
 * instead opens a dialog with the full address.
 */
package com.galvirix.ilm.newpark;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.models.Location;
import com.galvirix.ilm.newpark.utilities.TLocationManager;

/**
 * Card for one stop in the HERE map pager. setLocation must be called before the view is created,
 * which leaves the card empty when location is null. The host activity must be an
 * AllLocationsOnHereMapActivity.
 */
public class HereMapLocationFragment extends Fragment {

    /**
     * The stop shown by this card. It is read by onCreateView, showDistance and getLocation, and
     * stays null until setLocation runs.
     */
    private Location location;
    private Integer lastLocationNumber;
    private Integer locationNumber;
    private TextView locationDistance;
    /**
     * Destination built from the stop's coordinates, replaced on each showDistance call.
     */
    private android.location.Location stopLocation;
    /**
     * Set in onAttach and used by the card's click listener, so taps rely on the fragment having
     * been attached.
     */
    private AllLocationsOnHereMapActivity parentActivity;

    public HereMapLocationFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLocationView = inflater.inflate(R.layout.item_fragment_location_view, container, false);

        TextView locationName = (TextView) fragmentLocationView.findViewById(R.id.fragment_location_on_map_address_name);
        TextView addressLine1 = (TextView) fragmentLocationView.findViewById(R.id.fragment_location_on_map_address_line1);
        TextView addressLine2 = (TextView) fragmentLocationView.findViewById(R.id.fragment_location_on_map_address_line2);
        // Kept in a field, unlike the other views, though only this method writes to it.
        locationDistance = (TextView) fragmentLocationView.findViewById(R.id.fragment_location_distance_from_current_location);

        // With no stop, the inflated layout is returned as is: no texts are set and no click
        // listeners are added, so taps do nothing.
        if (location == null) {
            return fragmentLocationView;
        }

        TLog.d("LocationFragment", "Location : " + location.toString());

        // When location services are off, no distance is computed. The distance view keeps its
        // layout text, and DialogActivity is started in a new task with CLEAR_TOP.
        if (TLocationManager.getInstance(getActivity()).isLocationOn()) {
            locationDistance.setText(showDistance());
        } else {
            Intent dialog = new Intent(getActivity(), DialogActivity.class);
            dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialog.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(dialog);
        }
        locationName.setText(location.getLocationName());
        // City and country code are joined with a comma and no space.
        addressLine2.setText(location.getCity() + "," + location.getCountryCode3Gid());


        addressLine1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initiatePopupWindow(location);
            }
        });


        fragmentLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentActivity.moveLocation();
            }
        });
        return fragmentLocationView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        parentActivity = (AllLocationsOnHereMapActivity) context;
    }

    /**
     * Returns the distance from the current fix to the stop, or an empty string when
     * TLocationManager has no fix. Above 1000 meters it is shown in km, and it is rounded to two
     * decimals. Example: 1234.567 m becomes 1.234567, round(123.4567) = 123 gives 1.23, so the
     * text is 1.23  KM. Likewise 850.456 m gives 850.46  M, and exactly 1000 m stays 1000.0  M.
     */
    private String showDistance() {
        String totalDist = "";
        stopLocation = new android.location.Location("Dest");
        stopLocation.setLatitude(location.getLatitude());
        stopLocation.setLongitude(location.getLongitude());
        float distance = 0;
        String dist_in_meters = " M";
        if (TLocationManager.getInstance(getActivity()).getCurrentLocation() != null) {
            // distanceTo returns meters, which the unit label below relies on.
            distance = TLocationManager.getInstance(getActivity()).getCurrentLocation().distanceTo(stopLocation);
        } else {
            return "";
        }
        if (distance > 1000) {
            distance = distance / 1000;
            dist_in_meters = " KM";
        }
        // round to two decimal places
        double temp = distance;
        temp = Math.round(temp * 100) / 100.0;
        // The unit label already starts with a space, so the result has two spaces before M or KM.
        totalDist = String.valueOf((float) temp) + " " + dist_in_meters;
        return totalDist;
    }

    private void initiatePopupWindow(final Location location) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent because the AlertDialog hosts it.
        View layout = inflater.inflate(R.layout.location_layout, null);
        LinearLayout okBt = (LinearLayout) layout.findViewById(R.id.okBt);
        TextView nameTV = (TextView) layout.findViewById(R.id.nameTv);
        TextView cityTV = (TextView) layout.findViewById(R.id.cityTv);
        TextView countryTV = (TextView) layout.findViewById(R.id.countyTv);
        View routeRelativeLayout = layout.findViewById(R.id.route_relative);
        routeRelativeLayout.setVisibility(View.GONE);
        String myLocation = "";
        if (location.getAddressLine1() != null) {
            myLocation = "\n" + location.getAddressLine1();

        }
        if (location.getAddressLine2() != null) {
            myLocation = myLocation + "\n" + location.getAddressLine2();
        }
        if (location.getCity() != null) {
            myLocation = myLocation + "\n" + location.getCity();
        }
        if (location.getProvinceCode() != null) {
            myLocation = myLocation + "\n" + location.getProvinceCode();
        }
        if (location.getPostalCode() != null) {
            myLocation = myLocation + "," + location.getPostalCode();
        }
        nameTV.setText(location.getLocationName());
        cityTV.setText(myLocation);
        countryTV.setText(location.getCountryCode3Gid());

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The OK button only dismisses the dialog. Attaching the listener after show still works
        // because it is the same view the dialog displays.
        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Stores the stop that onCreateView and showDistance read, plus the two position numbers.
     * Calling it after the view exists doesn't refresh the card.
     */
    public void setLocation(Location location, Integer currentLocationNumber, Integer lastLocationNumber) {

        this.location = location;
        this.lastLocationNumber = lastLocationNumber;
        this.locationNumber = currentLocationNumber;
    }


    public Location getLocation() {
        return location;
    }
}
