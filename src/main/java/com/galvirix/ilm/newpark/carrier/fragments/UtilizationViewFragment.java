/*
 * Shows one shipment's weight, volume and loaded-distance utilization, using the row whose
 * shipment_id equals the SHIPMENT_ID argument. Each percentage fills both a text and a progress
 * bar, and a missing percentage shows as 0 % with an empty bar.
 */
package com.galvirix.ilm.newpark.carrier.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.models.Shipment;

public class UtilizationViewFragment extends Fragment{

    private String shipmentId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.utilization_details,container,false);
        if (getArguments() != null) {
            shipmentId = getArguments().getString("SHIPMENT_ID");
        }
        // get(0) needs a matching row; an id with no stored shipment throws
        // IndexOutOfBoundsException while the view is being created.
        Shipment currentShipment = Shipment.find(Shipment.class,
                "shipment_id=?", shipmentId).get(0);
        ProgressBar weightProgressbar = (ProgressBar) view.findViewById(R.id.weight_progress_bar);
        ProgressBar volumeProgressbar = (ProgressBar) view.findViewById(R.id.volume_progress_bar);
        ProgressBar distanceProgressbar = (ProgressBar) view.findViewById(R.id.distance_progress_bar);
        TextView total_vol= (TextView) view.findViewById(R.id.total_volume);
        TextView loaded_distance=(TextView) view.findViewById(R.id.loaded_distance);
        TextView total_weight= (TextView) view.findViewById(R.id.total_weight);
        TextView weightText = (TextView)view.findViewById(R.id.weight_progress_circle_text);
        TextView distanceText = (TextView)view.findViewById(R.id.distance_progress_circle_text);
        TextView volumeText = (TextView)view.findViewById(R.id.volume_progress_circle_text);
        // Totals and the loaded distance are shown as the stored strings, with no unit or
        // formatting added.
        total_vol.setText(currentShipment.getTotalVolume());
        loaded_distance.setText(currentShipment.getLoadedDistance());
        total_weight.setText(currentShipment.getTotalWeight());
        // The text keeps the full value while intValue truncates it for the bar, so a stored 72.6
        // would read 72.6 % over a bar set to 72.
        if(currentShipment.getWeightUtilizationPercentage()!=null) {
            weightText.setText(currentShipment.getWeightUtilizationPercentage()+" %");
            weightProgressbar.setProgress(currentShipment.getWeightUtilizationPercentage().intValue());
        }else{
            weightText.setText("0 %");
            weightProgressbar.setProgress(0);
        }
        if(currentShipment.getLoadedDistancePercentage()!=null) {
            distanceText.setText(currentShipment.getLoadedDistancePercentage()+" %");
            distanceProgressbar.setProgress(currentShipment.getLoadedDistancePercentage().intValue());
        }else{
            distanceText.setText("0 %");
            distanceProgressbar.setProgress(0);
        }
        // Same null handling as for weight; only the order of the two calls differs.
        if(currentShipment.getVolumeUtilizationPercentage()!=null) {
            volumeProgressbar.setProgress(currentShipment.getVolumeUtilizationPercentage().intValue());
            volumeText.setText(currentShipment.getVolumeUtilizationPercentage() + " %");
        }else{
            volumeProgressbar.setProgress(0);
            volumeText.setText("0 %");
        }
        return view;
    }
}
