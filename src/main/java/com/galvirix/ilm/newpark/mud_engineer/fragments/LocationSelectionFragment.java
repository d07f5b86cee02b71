/*
 * A dialog lists every stored Location sorted by name and marks the one whose xid matches the
 * saved SELECTED_LOCATION_XID preference. Tapping a row stores that row's xid, closes the list and
 * opens a second dialog that asks for inbound, outbound or both, and saves the answer as a code.
 * The host activity must implement all three callback interfaces, because onCreate casts it to
 * each one. OK reports the choice through locationSelected, while Save or Cancel asks the host to
 * pick again. Every dismissal of the list reports back through onProgressDismiss.
 */
package com.galvirix.ilm.newpark.mud_engineer.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvirix.ilm.newpark.AppPreferences;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.models.Location;
import com.orm.query.Select;

import java.util.List;

public class LocationSelectionFragment extends DialogFragment {
    private DismissProgress dismissProgress;
    /**
     * Implemented by the host. It is called when the user closes without finishing a choice,
     * either from the Save button or from Cancel in the inbound/outbound dialog.
     */
    public interface SelectDifferentLocationListener {
        void selectDifferentLocation();
    }
    private SelectDifferentLocationListener mSelectDifferentLocationListener;

    /**
     * Called only from OK in the inbound/outbound dialog, after both the location xid and the
     * direction code are stored.
     */
    public interface LocationSelectionHandler {
        void locationSelected();
    }

    /**
     * Every Location row, ordered by location_name and loaded in onCreateView. The adapter reads
     * positions straight from this list, so its count and its bindings always agree.
     */
    private List<Location> locationList;
    private LocationSelectionHandler handler;
    /**
     * The row whose xid equals the saved selection. It is null when no xid is stored or no row
     * matches, and then no row is highlighted.
     */
    private Location currentLocation;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each cast throws ClassCastException if the activity lacks that interface. The references
        // are kept for the fragment's lifetime.
        mSelectDifferentLocationListener = (SelectDifferentLocationListener) getActivity();
        handler = (LocationSelectionHandler) getActivity();
        dismissProgress = (DismissProgress) getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Removes the title bar. The feature must be requested before the dialog's content view is
        // set, and DialogFragment sets it only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View fragment = inflater.inflate(R.layout.fragment_location_selection, null);
        // The current location is looked up only when a saved xid exists. If several rows share
        // the xid, the first one wins.
        if(AppPreferences.getInstance(getContext()).getString("SELECTED_LOCATION_XID")!= null) {
            // This local list shadows the field. It serves only this lookup, and the field itself
            // is filled next with the full sorted table.
            List<Location> locationList = Location.find(Location.class, "location_xid=?", AppPreferences.getInstance(getContext()).getString("SELECTED_LOCATION_XID"));
            if (locationList.size() > 0)
                currentLocation = locationList.get(0);
        }
        locationList = Select.from(Location.class).orderBy("location_name").list();
        RecyclerView locationsRV = (RecyclerView) fragment.findViewById(R.id.locations_rv);
        locationsRV.setLayoutManager(new LinearLayoutManager(getActivity()));
        locationsRV.setAdapter(new LocationsAdapter());
        Button saveLocationBT = (Button) fragment.findViewById(R.id.save_bt);
        // Dismissing first also fires onDismiss, and so onProgressDismiss, before the host is
        // asked to pick again. Nothing is stored on this path.
        saveLocationBT.setOnClickListener(view -> {
            dismiss();
            mSelectDifferentLocationListener.selectDifferentLocation();
        });
        return fragment;
    }
    /**
     * Runs on every way the dialog closes: Save, a row tap, or the system closing it. So the
     * host's progress indicator is released each time.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        dismissProgress.onProgressDismiss();
    }

    private class LocationsAdapter extends RecyclerView.Adapter<LocationViewHolder> {
        @Override
        public LocationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_location_selection, viewGroup, false);
            return new LocationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(LocationViewHolder locationViewHolder, int position) {
            // The holder remembers its bound location, so its click listener always stores the xid
            // of the row it currently shows, even after the view is recycled.
            locationViewHolder.location = locationList.get(position);
            // Striped rows: odd positions (1, 3, …) are grey and even positions (0, 2, …) are
            // white.
            if (position % 2 == 1)
                locationViewHolder.backgroundRL.setBackgroundResource(R.color.lightGreyBackground);
            else
                locationViewHolder.backgroundRL.setBackgroundResource(R.color.whiteBackground);
            locationViewHolder.locationNameTV.setText(locationViewHolder.location.getLocationName());
            // Every branch sets both the icon visibility and the text colour, because a recycled
            // holder may still carry the highlight of an earlier row. Matching uses the xid rather
            // than object identity, since currentLocation comes from a separate query.
            if (currentLocation != null) {
                if (currentLocation.getLocationXid().equals(locationViewHolder.location.getLocationXid())) {
                    locationViewHolder.selectedIV.setVisibility(View.VISIBLE);
                    locationViewHolder.locationNameTV.setTextColor(getResources().getColor(R.color.galvirix_green));
                }else {
                    locationViewHolder.selectedIV.setVisibility(View.INVISIBLE);
                    locationViewHolder.locationNameTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkBlack));
                }
            }else {
                locationViewHolder.selectedIV.setVisibility(View.INVISIBLE);
                locationViewHolder.locationNameTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkBlack));
            }
        }

        @Override
        public int getItemCount() {
            return locationList.size();
        }
    }

    /**
     * Holds one row's views plus the location bound to that row. The click handling lives here so
     * that it can read that bound location.
     */
    private class LocationViewHolder extends RecyclerView.ViewHolder {
        Location location;
        TextView locationNameTV;
        RelativeLayout backgroundRL;
        ImageView selectedIV;

        LocationViewHolder(View view) {
            super(view);
            backgroundRL = (RelativeLayout) view.findViewById(R.id.location_item);
            locationNameTV = (TextView) view.findViewById(R.id.listitem_name_tv);
            selectedIV = (ImageView) view.findViewById(R.id.listitem_selected_tv);
            // The tap stores the xid first, then closes the list, and only then builds the
            // direction dialog on the activity. The stored xid therefore stays in place even if
            // the user later cancels.
            backgroundRL.setOnClickListener(view1 -> {
                AppPreferences.getInstance(getContext()).store("SELECTED_LOCATION_XID", location.getLocationXid());
                dismiss();

                AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogCheckInternet = inflater.inflate(R.layout.fragment_io_selection, null);
                builder.setView(dialogCheckInternet);
                builder.setTitle("Select Inbound/Outbound");
                builder.setCancelable(false);
                final AlertDialog dialog = builder.create();
                dialog.show();
                CheckBox inboundIsChecked = (CheckBox) dialogCheckInternet.findViewById(R.id.cb_inbound);
                CheckBox outboundIsChecked = (CheckBox) dialogCheckInternet.findViewById(R.id.cb_outbound);
                final Button buttonOK = (Button) dialogCheckInternet.findViewById(R.id.dialog_ok);
                // OK starts disabled and half transparent, so a direction code cannot be saved
                // until at least one box is checked.
                buttonOK.setAlpha((float) 0.5);
                buttonOK.setEnabled(false);

                // Each listener also reads the other box, so OK is enabled whenever at least one
                // box is checked. For example, unchecking inbound while outbound is still checked
                // keeps OK enabled.
                inboundIsChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if( !isChecked && !outboundIsChecked.isChecked()) {
                            buttonOK.setEnabled(false);
                            buttonOK.setAlpha((float) 0.5);
                        } else {
                            buttonOK.setEnabled(true);
                            buttonOK.setAlpha((float) 1.0);
                        }
                    }
                });
                outboundIsChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if( !isChecked && !inboundIsChecked.isChecked()) {
                            buttonOK.setEnabled(false);
                            buttonOK.setAlpha((float) 0.5);
                        } else {
                            buttonOK.setEnabled(true);
                            buttonOK.setAlpha((float) 1.0);
                        }
                    }
                });

                // The writes run in the order IB, OB, IO, and the last write wins. Both boxes
                // checked stores "IO", and only outbound checked stores "OB". The host is notified
                // before the dialog closes.
                dialogCheckInternet.findViewById(R.id.dialog_ok).setOnClickListener(view2 -> {
                    if(inboundIsChecked.isChecked())
                        AppPreferences.getInstance(getContext()).store("INBOUND_OUTBOUND", "IB");
                    if(outboundIsChecked.isChecked())
                        AppPreferences.getInstance(getContext()).store("INBOUND_OUTBOUND", "OB");
                    if(inboundIsChecked.isChecked() && outboundIsChecked.isChecked())
                        AppPreferences.getInstance(getContext()).store("INBOUND_OUTBOUND", "IO");
                    handler.locationSelected();
                    dialog.dismiss();
                });
                // Cancel leaves INBOUND_OUTBOUND unchanged, even though the location xid was
                // already stored at tap time, and asks the host to choose again.
                dialogCheckInternet.findViewById(R.id.dialog_cancel).setOnClickListener(view2 -> {
                    dialog.dismiss();
                    mSelectDifferentLocationListener.selectDifferentLocation();
                });
                builder.setCancelable(false);
            });
        }
    }
    /**
     * Implemented by the host activity and called from onDismiss, so the host can close any
     * progress UI it showed while this dialog was open.
     */
    public interface DismissProgress{
        public void onProgressDismiss();
    }
}
