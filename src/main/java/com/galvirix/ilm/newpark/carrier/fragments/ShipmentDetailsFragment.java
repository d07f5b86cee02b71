/*
 * Shows the details of one shipment, chosen by the SHIPMENT_ID fragment argument, using rows from
 * the local database. setupUI loads the shipment and its pickup and delivery locations into
 * fields. onCreateView then fills the layout from them, or returns the bare layout when loading
 * failed. Taps on the remarks icon and the cargo details panel open other screens with the same
 * shipment id, and the travel time shown is derived from the shipment's start and end values.
 */
package com.galvirix.ilm.newpark.carrier.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galvirix.ilm.newpark.CommonFunctions;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.fleet_driver.activities.CargoDetailsActivityDriver;
import com.galvirix.ilm.newpark.models.Location;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.models.ShipmentStop;
import com.galvirix.ilm.newpark.non_fleet_driver.activities.RemarksActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ShipmentDetailsFragment extends Fragment {

	/**
	 * Set by setupUI. It stays null when no row matches the id or when any lookup throws, and then
	 * onCreateView fills no views.
	 */
	private Shipment currentShipment;
	private Location pickupLocation;
	private Location deliveryLocation;
	/**
	 * Read from the arguments before setupUI runs, because setupUI queries by it. It is also
	 * passed unchanged to the remarks and cargo screens.
	 */
	String shipmentId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_shipment_details_carrier, container, false);
		if (getArguments() != null) {
			shipmentId = getArguments().getString("SHIPMENT_ID");
		}
		// Must come after shipmentId is read and before any view is filled, because everything
		// below dereferences currentShipment and the two locations.
		setupUI();
		// With no shipment, the inflated layout is returned as it is, with its default texts and
		// no click handlers.
		if (currentShipment == null) {
			return rootView;
		}

		rootView.findViewById(R.id.remarks_icon).setOnClickListener(v -> {
            Intent remarksIntent = new Intent(getActivity(),RemarksActivity.class);
            remarksIntent.putExtra("SHIPMENT_ID", shipmentId);
            startActivity(remarksIntent);
        });
		ViewSwitcher viewSwitcher = (ViewSwitcher) rootView
				.findViewById(R.id.next_stop_details);
		// Each tap moves the switcher to its next child, so with two children the stop details
		// toggle back and forth.
		viewSwitcher.setOnClickListener(v -> viewSwitcher.showNext());
		TextView pickUpAddressView = (TextView) rootView
				.findViewById(R.id.pick_up_address_tv);
		TextView dropAddressView = (TextView) rootView
				.findViewById(R.id.drop_address_tv);
		pickUpAddressView.setText(pickupLocation.getLocationName());
		dropAddressView.setText(deliveryLocation.getLocationName());
		// Selecting these views lets them scroll as a marquee when the layout gives them that
		// ellipsize mode. The equipment and mode views below do the same.
		pickUpAddressView.setSelected(true);
		dropAddressView.setSelected(true);
		rootView.findViewById(R.id.shipments_details_status_ontime).setVisibility(View.GONE);
		((TextView) rootView.findViewById(R.id.pick_date_tv)).setText(CommonFunctions.getDate(currentShipment.getStartDate()));
		((TextView) rootView.findViewById(R.id.pick_up_time_tv)).setText(CommonFunctions.getTime(currentShipment.getStartDate()));
		((TextView) rootView.findViewById(R.id.drop_date_tv)).setText(CommonFunctions.getDate(currentShipment.getEndDate()));
		((TextView) rootView.findViewById(R.id.drop_time_tv)).setText(CommonFunctions.getTime(currentShipment.getEndDate()));
		((TextView) rootView.findViewById(R.id.ship_unit_count_tv))
				.setText(String.valueOf(currentShipment.getNoOfPackages()));
		((TextView) rootView.findViewById(R.id.weight_count_tv)).setText(currentShipment.getTotalWeight());
		((TextView) rootView.findViewById(R.id.volume_count_tv)).setText(currentShipment.getTotalVolume());
		((TextView) rootView.findViewById(R.id.costTv)).setText(currentShipment.getCost());
		((TextView) rootView.findViewById(R.id.currencyTv)).setText(currentShipment.getCurrency());
		TextView equipmentTV = (TextView) rootView.findViewById(R.id.equipmentTv);
		equipmentTV.setText(currentShipment.getEquipment());
		equipmentTV.setSelected(true);
		TextView modeTV = (TextView) rootView.findViewById(R.id.modeTv);
		modeTV.setSelected(true);
		if (currentShipment.getMode() != null) {
			modeTV.setText(currentShipment.getMode());
		}
		// Non-empty remarks turn the icon green with white text; null or empty remarks leave the
		// layout's look unchanged.
		if (currentShipment.getRemarks() != null && currentShipment.getRemarks().length() > 0) {
			rootView.findViewById(R.id.remarks_icon).setBackground(getResources().getDrawable(R.drawable.oval_green_bg));
			((TextView)rootView.findViewById(R.id.remarks_icon)).setTextColor(getResources().getColor(R.color.whiteBackground));
		}
		// Collects this shipment's unvisited stops in stop-number order and keeps those whose type
		// contains P or D; is_visited is compared as the text 'false'. When that leaves none, the
		// first stop stored at the destination location is taken instead.
		List<ShipmentStop> pickupStops = new ArrayList<>();
		if(ShipmentStop.listAll(ShipmentStop.class).size()>0) {

			String query = "Select *  from Shipment_stop where shipment_id=?  and is_visited= 'false'  ORDER BY stop_num  ASC";
			List<ShipmentStop> stops = ShipmentStop.findWithQuery(ShipmentStop.class, query, currentShipment.getShipmentId());

			for (ShipmentStop stop : stops) {
				if (stop.getStopType().contains("P") || stop.getStopType().contains("D")) {
					pickupStops.add(stop);
				}
			}
		}
		if(pickupStops.size()<=0){
			List<ShipmentStop> destinationStops = ShipmentStop.find(ShipmentStop.class, "location_gid=?", currentShipment.getDestinationLocationID());
			if (destinationStops.size() > 0) {
				pickupStops.add(destinationStops.get(0));
			}
		}
		String loadedDistance = currentShipment.getLoadedDistance();
		String unloadedDistance = currentShipment.getUnloadedDistance();
		// Distance and duration are filled only when both the loaded and the unloaded distance are
		// non-empty; otherwise the layout's defaults stay.
		if(!loadedDistance.equals("") && !unloadedDistance.equals("")){
			((TextView)(rootView.findViewById(R.id.distance_of_shipment))).setText(""+currentShipment.getTotalDistance());
			long start = currentShipment.getStartDate();
			long end = currentShipment.getEndDate();

			// Split the duration (in seconds) into days, hours and minutes
			Long diffInSec = (end - start);
			int days    = (int) TimeUnit.SECONDS.toDays(diffInSec);
			long hours = TimeUnit.SECONDS.toHours(diffInSec) -
					TimeUnit.DAYS.toHours(days);
			long minute = TimeUnit.SECONDS.toMinutes(diffInSec) -
					TimeUnit.DAYS.toMinutes(days)-
					TimeUnit.HOURS.toMinutes(hours);
			long second = TimeUnit.SECONDS.toSeconds(diffInSec) -
					TimeUnit.DAYS.toSeconds(days)-
					TimeUnit.HOURS.toSeconds(hours)-
					TimeUnit.MINUTES.toSeconds(minute);
			String strDuration = "";
			// Zero days and zero hours are left out, but minutes are always written, so a 300
			// second gap reads 5M and a zero gap reads 0M.
			if(days!=0){
				strDuration = strDuration + days + "D ";
			}
			if (hours!=0) {
				strDuration = strDuration + hours+"H ";
			}
			strDuration = strDuration + minute+"M";
			((TextView)(rootView.findViewById(R.id.time_of_shipment))).setText(strDuration);
		}
		rootView.findViewById(R.id.cargo_details_shipment).setOnClickListener(v -> {
            Intent cargoDetailsIntent = new Intent(getActivity(), CargoDetailsActivityDriver.class);
            cargoDetailsIntent.putExtra("SHIPMENT_ID", shipmentId);
            startActivity(cargoDetailsIntent);
        });
		return rootView;
	}

	/**
	 * Queries the shipment table by shipmentId, and the first match wins when several rows share
	 * the id. The location lookups call get(0) and throw when no location row matches. The catch
	 * then sets currentShipment to null, so the view stays empty.
	 */
	private void setupUI() {
		try {
			if (Shipment.find(Shipment.class, "shipment_id=?", shipmentId).size() != 0) {
				currentShipment = Shipment
						.find(Shipment.class, "shipment_id=?", shipmentId)
						.get(0);
				pickupLocation = Location.find(Location.class, "location_gid=?",
						currentShipment.getSourceLocationGID()).get(0);
				deliveryLocation = Location.find(Location.class,
						"location_gid=?",
						currentShipment.getDestinationLocationID()).get(0);
			} else {
				currentShipment = null;
				pickupLocation = null;
				deliveryLocation = null;
			}
		} catch (Exception e) {
			currentShipment = null;
			e.printStackTrace();
		}

	}

}
