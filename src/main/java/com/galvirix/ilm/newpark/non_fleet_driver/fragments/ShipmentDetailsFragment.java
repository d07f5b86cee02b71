/*
 * Shows the driver a summary of the shipment whose status is CURRENT: pickup and delivery names,
 * start and end date and time, unit, weight and volume totals, equipment, mode, trip distance and
 * duration, next-stop unit counts and per-type stop counts. setupUI loads the shipment and its two
 * locations into fields first. onCreateView then reads those fields and runs its own stop,
 * location and ship unit queries while filling the layout. Tapping the remarks icon or the cargo
 * details view opens another activity, passing the shipment id as the SHIPMENT_ID extra. With no
 * current shipment, only the stop-detail toggle is wired up.
 */
package com.galvirix.ilm.newpark.non_fleet_driver.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.galvirix.ilm.newpark.models.ShipUnitLine;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.models.ShipmentStop;
import com.galvirix.ilm.newpark.models.ShipmentUnit;
import com.galvirix.ilm.newpark.non_fleet_driver.activities.RemarksActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ShipmentDetailsFragment extends Fragment {
	/**
	 * Set by setupUI. It is null when no shipment has status CURRENT, and then everything
	 * shipment-specific in onCreateView is skipped.
	 */
	private Shipment currentShipment;
	/**
	 * Locations whose location_gid matches the shipment's source and destination ids. Each stays
	 * null when no match is found.
	 */
	private Location pickupLocation, deliveryLocation;

	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_shipment_details, container, false);
		// get the shipment Object
		setupUI();
		final ViewSwitcher stopDetails = (ViewSwitcher) view.findViewById(R.id.next_stop_details);
		// showNext wraps to the first child after the last, so with two children each tap flips
		// between the two stop-detail panels.
		stopDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopDetails.showNext();
			}
		});

		// set text views for addresses
		TextView pickUpAddressTV = view.findViewById(R.id.pick_up_address_tv);
		TextView dropAddressTV = (TextView) view.findViewById(R.id.drop_address_tv);
		// Both locations were filled by setupUI above. When one is unmatched, its address view
		// keeps the text from the layout.
		if (pickupLocation != null) {
			pickUpAddressTV.setText(pickupLocation.getLocationName());
		}
		if (deliveryLocation != null) {
			dropAddressTV.setText(deliveryLocation.getLocationName());
		}
		// enable marquee
		pickUpAddressTV.setSelected(true);
		dropAddressTV.setSelected(true);
		if (currentShipment != null) {
			if (currentShipment.getStartDate()!=null) {
				((TextView) view.findViewById(R.id.pick_date_tv)).setText(CommonFunctions.getDate(currentShipment.getStartDate()));
				((TextView) view.findViewById(R.id.pick_up_time_tv)).setText(CommonFunctions.getTime(currentShipment.getStartDate()));
			}
			//setting end date
			if (currentShipment.getEndDate()!=null) {
				((TextView) view.findViewById(R.id.drop_date_tv)).setText(CommonFunctions.getDate(currentShipment.getEndDate()));
				((TextView) view.findViewById(R.id.drop_time_tv)).setText(CommonFunctions.getTime(currentShipment.getEndDate()));
			}

			((TextView) view.findViewById(R.id.ship_unit_count_tv)).setText(String.valueOf(currentShipment.getNoOfPackages()));
			((TextView) view.findViewById(R.id.weight_count_tv)).setText(currentShipment.getTotalWeight());
			((TextView) view.findViewById(R.id.volume_count_tv)).setText(currentShipment.getTotalVolume());
			// Unvisited pickup or delivery stops, in stop_num order. The first one decides which
			// location counts as the next stop.
			List<ShipmentStop> stops = new ArrayList<>();
			if (ShipmentStop.listAll(ShipmentStop.class).size() > 0) {
				String shipmentId = currentShipment.getShipmentId();
				List<ShipmentStop> shipStops = ShipmentStop.findWithQuery(ShipmentStop.class,
						"Select *  from Shipment_stop where shipment_id=?  and is_visited= 'false'  ORDER BY stop_num  ASC", shipmentId);
				for (ShipmentStop shipmentStop : shipStops) {

					// A stop qualifies if its type contains P or D anywhere, so a combined type
					// such as PD is kept too.
					if ((shipmentStop.getStopType().contains("P")) || (shipmentStop.getStopType().contains("D"))) {
						stops.add(shipmentStop);
					}
				}
			}
			((TextView) view.findViewById(R.id.equipmentTv)).setText(currentShipment.getEquipment());
			((TextView) view.findViewById(R.id.modeTv)).setText(currentShipment.getMode());
			Location nextLocation;
			// With no unvisited stop left, the destination becomes the next location, and its stop
			// is added so the list is not empty.
			if (stops.size() > 0) {
				nextLocation = Location.find(Location.class, "location_gid=?", stops.get(0).getLocationGid()).get(0);
			} else {
				nextLocation = Location.find(Location.class, "location_gid=?", currentShipment.getDestinationLocationID()).get(0);
				stops.add(ShipmentStop.find(ShipmentStop.class, "location_gid=?", currentShipment.getDestinationLocationID()).get(0));
			}
			String loadeddistance = currentShipment.getLoadedDistance();
			String unloadeddistance = currentShipment.getUnloadedDistance();
			// Distance and duration are filled only when both the loaded and unloaded distance
			// strings are non-empty.
			if (loadeddistance.equals("") || unloadeddistance.equals("")) {

			} else {
				((TextView) view.findViewById(R.id.distance_of_shipment)).setText(String.valueOf(currentShipment.getTotalDistance()));
				long startDate = currentShipment.getStartDate() != null ? currentShipment.getStartDate() : 0;
				long endDate = currentShipment.getEndDate() != null ? currentShipment.getEndDate() : 0;
				// The difference is split, as seconds, into days and then the hours and minutes
				// left over. For example, 93784 gives 1 day, 26-24=2 hours and 1563-1440-120=3
				// minutes, shown as 1D 2H 3M. Zero day or hour parts are dropped, so 300 gives
				// just 5M.
				long diff = endDate - startDate;
				long diffMinutes;
				long diffHours;
				long diffDays = (int) java.util.concurrent.TimeUnit.SECONDS.toDays(diff);
				diffHours = java.util.concurrent.TimeUnit.SECONDS.toHours(diff) - TimeUnit.DAYS.toHours(diffDays);
				diffMinutes = java.util.concurrent.TimeUnit.SECONDS.toMinutes(diff) - TimeUnit.DAYS.toMinutes(diffDays) - TimeUnit.HOURS.toMinutes(diffHours);
				String in_time = "";
				if(diffDays!=0){
					in_time = in_time+diffDays+"D ";
				}
				if(diffHours!=0){
					in_time = in_time+diffHours +"H ";
				}
				in_time = in_time+diffMinutes+"M";

				// A missing date was treated as 0 above, so the duration is shown only when both
				// dates exist.
				if (currentShipment.getStartDate() != null && currentShipment.getEndDate() != null) {
					((TextView) view.findViewById(R.id.time_of_shipment)).setText(in_time);
				}
			}

			// A non-empty remarks string marks the icon with a green oval background and white
			// text.
			if (currentShipment.getRemarks() != null && currentShipment.getRemarks().length() > 0) {
				view.findViewById(R.id.remarks_icon).setBackground(getResources().getDrawable(R.drawable.oval_green_bg));
				((TextView) view.findViewById(R.id.remarks_icon)).setTextColor(getResources().getColor(R.color.whiteBackground));
			}
			view.findViewById(R.id.remarks_icon).setOnClickListener(v -> {
				Intent remarksActivityIntent = new Intent(getActivity(), RemarksActivity.class);
				remarksActivityIntent.putExtra("SHIPMENT_ID", currentShipment.getShipmentId());
				startActivity(remarksActivityIntent);
			});
			TextView pickTV = view.findViewById(R.id.count_next_stop_pick);
			TextView dropTV = view.findViewById(R.id.count_next_stop_drop);
			// Units shipped from, and units shipped to, the next location. Their totals go into
			// the pick and drop count views.
			List<ShipmentUnit> shipmentUnitsPick = ShipmentUnit.find(ShipmentUnit.class, "shipment_id = ? and ship_from = ?", currentShipment.getShipmentId(), nextLocation.getLocationGid());
			List<ShipmentUnit> shipmentUnitsDrop = ShipmentUnit.find(ShipmentUnit.class, "shipment_id = ? and ship_to = ?", currentShipment.getShipmentId(), nextLocation.getLocationGid());
			updateValues(shipmentUnitsPick, pickTV);
			updateValues(shipmentUnitsDrop, dropTV);
			view.findViewById(R.id.cargo_details_shipment).setOnClickListener(v -> {
				Intent intent = new Intent(getActivity(), CargoDetailsActivityDriver.class);
				intent.putExtra("SHIPMENT_ID", currentShipment.getShipmentId());
				getActivity().startActivity(intent);
			});

			// A second pass over all of the shipment's stops, visited or not, counts them by type.
			// A stop whose type has both P and D counts only toward pickDropCount.
			int pickCount = 0;
			int dropCount = 0;
			int pickDropCount = 0;
			ArrayList<ShipmentStop> shipmentStopArrayList = new ArrayList<>();
			if (ShipmentStop.listAll(ShipmentStop.class).size() > 0) {
				String shipmentId = currentShipment.getShipmentId();
				List<ShipmentStop> shipStops = ShipmentStop.findWithQuery(ShipmentStop.class,
						"Select *  from Shipment_stop where shipment_id=? ORDER BY stop_num  ASC", shipmentId);
				for (ShipmentStop shipmentStop : shipStops) {

					if ((shipmentStop.getStopType().contains("P")) || (shipmentStop.getStopType().contains("D"))) {
						shipmentStopArrayList.add(shipmentStop);
						if (shipmentStop.getStopType().contains("P") && shipmentStop.getStopType().contains("D")) {
							pickDropCount++;
						} else if (shipmentStop.getStopType().contains("P")) {
							pickCount++;
						} else if (shipmentStop.getStopType().contains("D")) {
							dropCount++;
						}
					}
				}
			}
			// The drop and pick setText calls below replace the unit totals that updateValues
			// wrote into the same two views, so those views end up showing stop counts.
			view.findViewById(R.id.count_next_stop_pick_drop).setVisibility(View.VISIBLE);
			view.findViewById(R.id.stop_details_text1).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.count_next_stop_drop)).setText(String.valueOf(dropCount));
			((TextView) view.findViewById(R.id.count_next_stop_pick)).setText(String.valueOf(pickCount));
			((TextView) view.findViewById(R.id.count_next_stop_pick_drop)).setText(String.valueOf(pickDropCount));


		}
		return view;
	}

	/**
	 * Sums piece counts for the given units and writes the total into the view. Unless the
	 * shipment's scan level equals SHIP_UNIT_LINE in any case, each unit's ship unit count is
	 * added. Otherwise, the packaged item counts are added for every line whose ship_unit_id
	 * matches the unit's gid. For example, units with counts 3 and 4 give 7, and an empty list
	 * gives 0. A non-numeric count makes Integer.parseInt throw NumberFormatException.
	 */
	private void updateValues(List<ShipmentUnit> shipmentUnits, TextView textViewToBeUpdated) {
		int total = 0;
		for (ShipmentUnit su : shipmentUnits) {
			if (!currentShipment.getScanLevel().equalsIgnoreCase("SHIP_UNIT_LINE")) {  //CASE: Scan Level = Ship Unit
				String shipUnitCount = su.getShipUnitCount();
				total += Integer.parseInt(shipUnitCount);
			} else {  //Case: Scan Level = Item
				String shipUnitGid = su.getShipUnitGid();
				List<ShipUnitLine> shipUnitLines = ShipUnitLine.find(ShipUnitLine.class, "ship_unit_id=?", shipUnitGid);
				for (ShipUnitLine sul : shipUnitLines) {
					String packagedItemCount = sul.getPackagedItemCount();
					total = total + Integer.parseInt(packagedItemCount);
				}
			}
		}
		textViewToBeUpdated.setText(String.valueOf(total));
	}

	/**
	 * Takes the first shipment with status CURRENT and looks up its source and destination
	 * locations by location_gid. When no shipment is CURRENT, all three fields are reset to null.
	 * Any exception is printed, and the fields keep whatever they held at that point.
	 */
	private void setupUI() {
		// load the current shipment and its pickup and delivery locations
		try {
			if (Shipment.find(Shipment.class, "status=?", "CURRENT").size() != 0) {
				currentShipment = Shipment.find(Shipment.class, "status=?", "CURRENT").get(0);

				List<Location> locationList = Location.find(Location.class, "location_gid=?", currentShipment.getSourceLocationGID());
				if (locationList.size() > 0) {
					pickupLocation = locationList.get(0);
				}
				List<Location> locationList2 = Location.find(Location.class, "location_gid=?", currentShipment.getDestinationLocationID());
				if (locationList2.size() > 0) {
					deliveryLocation = locationList2.get(0);
				}
			} else {
				currentShipment = null;
				pickupLocation = null;
				deliveryLocation = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
