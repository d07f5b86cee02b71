/*
 * Fills the utilization panel for the first shipment with status CURRENT. Total volume, loaded
 * distance and total weight are shown as text. The weight, distance and volume percentages are
 * each shown both as text and as a progress bar level. When no shipment is CURRENT, the inflated
 * layout is returned unfilled.
 */
package com.galvirix.ilm.newpark.non_fleet_driver.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.models.Shipment;

import java.util.List;

public class UtilizationViewFragment extends Fragment {
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.utilization_details, container, false);
		final List<Shipment> shipments = Shipment.find(Shipment.class, "status=?", "CURRENT");
		if (shipments.size() > 0) {
			Shipment shipment = shipments.get(0);
			ProgressBar weightProgressBar = (ProgressBar) view.findViewById(R.id.weight_progress_bar);
			ProgressBar volumeProgressBar = (ProgressBar) view.findViewById(R.id.volume_progress_bar);
			ProgressBar distanceProgressBar = (ProgressBar) view.findViewById(R.id.distance_progress_bar);
			TextView totalVolumeTV = (TextView) view.findViewById(R.id.total_volume);
			TextView loadedDistanceTV = (TextView) view.findViewById(R.id.loaded_distance);
			TextView totalWeightTV = (TextView) view.findViewById(R.id.total_weight);
			TextView weightProgressCircleText = (TextView) view.findViewById(R.id.weight_progress_circle_text);
			TextView distanceProgressCircleText = (TextView) view.findViewById(R.id.distance_progress_circle_text);
			TextView volumeProgressCircleText = (TextView) view.findViewById(R.id.volume_progress_circle_text);
			//initialise volume, distance and weight values
			totalVolumeTV.setText(shipment.getTotalVolume());
			loadedDistanceTV.setText(shipment.getLoadedDistance());
			totalWeightTV.setText(shipment.getTotalWeight());
			//initialise circle values as well as progressBars
			if (shipment.getWeightUtilizationPercentage() != null) {
				weightProgressCircleText.setText(shipment.getWeightUtilizationPercentage() + " %");
				weightProgressBar.setProgress(shipment.getWeightUtilizationPercentage().intValue());
			} else {
				weightProgressCircleText.setText("0 %");
				weightProgressBar.setProgress(0);
			}
			// Uses the same null fallback as weight, applied to the loaded distance percentage.
			if (shipment.getLoadedDistancePercentage() != null) {
				distanceProgressCircleText.setText(shipment.getLoadedDistancePercentage() + " %");
				distanceProgressBar.setProgress(shipment.getLoadedDistancePercentage().intValue());
			} else {
				distanceProgressCircleText.setText("0 %");
				distanceProgressBar.setProgress(0);
			}
			// Volume follows the same rule. Here the bar is set before the text, which does not
			// change the result.
			if (shipment.getVolumeUtilizationPercentage() != null) {
				volumeProgressBar.setProgress(shipment.getVolumeUtilizationPercentage().intValue());
				volumeProgressCircleText.setText(shipment.getVolumeUtilizationPercentage() + " %");
			} else {
				volumeProgressBar.setProgress(0);
				volumeProgressCircleText.setText("0 %");
			}

		}
		return view;
	}
}
