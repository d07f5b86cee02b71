/*
 * Shows one stop as a card in the map pager with its name, city, country code and distance from
 * the device's current fix. setLocation supplies the stop, onCreateView fills the card from it,
 * and showDistance asks the TLocationManager singleton for the fix. A tap on the first address
 * line opens a full-address dialog built by initiatePopupWindow. A tap on the card calls
 * moveLocation on the host activity saved in onAttach.
 */
package com.galvirix.ilm.newpark;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvirix.ilm.newpark.models.Location;
import com.galvirix.ilm.newpark.utilities.TLocationManager;

/**
 * Card for one stop in the map pager. setLocation must be called before onCreateView, which leaves
 * the card empty when location is null. The host must be an AllLocationsOnMapActivity.
 */
public class LocationFragment extends Fragment {

    private Location location;
    /**
     * Saved by onAttach and read by the card's click handler.
     */
    private AllLocationsOnMapActivity parentActivity;

    public LocationFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLocationView = inflater.inflate(R.layout.item_fragment_location_view, container, false);

        TextView locationName = fragmentLocationView.findViewById(R.id.fragment_location_on_map_address_name);
        TextView addressLine1 = fragmentLocationView.findViewById(R.id.fragment_location_on_map_address_line1);
        TextView addressLine2 = fragmentLocationView.findViewById(R.id.fragment_location_on_map_address_line2);
        TextView locationDistance = fragmentLocationView.findViewById(R.id.fragment_location_distance_from_current_location);

        // A card without a stop returns the bare layout, with no texts and no click handlers.
        if (location == null) {
            return fragmentLocationView;
        }

        // With location services off, the distance keeps its layout text and DialogActivity is
        // launched in a new task with CLEAR_TOP instead.
        if (TLocationManager.getInstance(getActivity()).isLocationOn()) {
            locationDistance.setText(showDistance());
        } else {
            Intent dialog = new Intent(getActivity(), DialogActivity.class);
            dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialog.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(dialog);
        }
        locationName.setText(location.getLocationName());
        // City and country code are joined by a comma with no space.
        addressLine2.setText(location.getCity() + "," + location.getCountryCode3Gid());
        addressLine1.setOnClickListener(v -> initiatePopupWindow(location));
        fragmentLocationView.setOnClickListener(view -> parentActivity.moveLocation());
        return fragmentLocationView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        parentActivity = (AllLocationsOnMapActivity) context;
    }

    /**
     * Gives the distance to the stop in M up to 1000 meters and in KM above that, rounded to two
     * decimals, or an empty string when there is no current fix. Example: 2500 meters becomes 2.5
     * and the text 2.5  KM, with two spaces because the label starts with one. 999.999 meters
     * rounds to 1000.0  M.
     */
    private String showDistance() {
        String totalDist = "";
        android.location.Location stopLocation = new android.location.Location("Dest");
        stopLocation.setLatitude(location.getLatitude());
        stopLocation.setLongitude(location.getLongitude());
        float distance;
        String dist_in_meters = " M";
        if (TLocationManager.getInstance(getActivity()).getCurrentLocation() != null) {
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
        totalDist = (float) temp + " " + dist_in_meters;
        return totalDist;
    }

    private void initiatePopupWindow(final Location location) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.location_layout, null);
        LinearLayout okBt = layout.findViewById(R.id.okBt);
        TextView nameTV = layout.findViewById(R.id.nameTv);
        TextView cityTV = layout.findViewById(R.id.cityTv);
        TextView countryTV = layout.findViewById(R.id.countyTv);
        TextView map = layout.findViewById(R.id.landing_page_button_map);
        // The icon font is read from the app's assets each time the dialog opens and applied to
        // the map label.
        Typeface face = Typeface.createFromAsset(getActivity().getResources().getAssets(), "fonts/fontawesome.ttf");
        map.setTypeface(face);
        View routeRelativeLayout = layout.findViewById(R.id.route_relative);
        // The route section of the shared layout is hidden here.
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
        // OK only dismisses the dialog.
        okBt.setOnClickListener(view -> dialog.dismiss());

    }

    /**
     * Must be called before onCreateView; a later call doesn't refresh a card that is already
     * drawn.
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
