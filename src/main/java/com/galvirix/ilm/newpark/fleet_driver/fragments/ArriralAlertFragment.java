/*
 * Bottom-sheet with date and time pickers bound to one Calendar that starts at creation time.
 * Confirm and cancel hand control back to the callbacks the host supplies through setButtons. The
 * host reads the chosen moment with getCalender.
 */
package com.galvirix.ilm.newpark.fleet_driver.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galvirix.ilm.newpark.CommonFunctions;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.models.ShipmentContact;

import java.util.Calendar;

public class ArriralAlertFragment  extends  BottomSheetDialogFragment{
    private PositiveButton positiveButton;
    private NegativeButton negativeButton;
    private TextView dateTV;
    private TextView timeTV;


    /**
     * The body is empty: the contact is not kept and the fragment's Bundle arguments are left
     * unchanged.
     */
    public void setArguments(ShipmentContact shipmentContact) {
    }

    public interface PositiveButton {
        public void positiveOnClick();
    }

    public interface NegativeButton {
        public void negativeOnClick();
    }

    public void setButtons(ArriralAlertFragment.PositiveButton positiveButton, ArriralAlertFragment.NegativeButton negativeButton) {
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
    }

    /**
     * Written by both picker listeners and returned by getCalender.
     */
    private Calendar calendar = Calendar.getInstance();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_arriral_alert, container, false);
        dateTV = (TextView) view.findViewById(R.id.add_event_event_date);
        timeTV = (TextView) view.findViewById(R.id.add_event_event_time);
        // The formatters receive seconds, hence the division by 1000.
        dateTV.setText(CommonFunctions.getDate(calendar.getTimeInMillis() /1000L));
        timeTV.setText(CommonFunctions.getTime(calendar.getTimeInMillis() /1000L));

        DatePickerDialog.OnDateSetListener dateChangedListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                dateTV.setText(CommonFunctions.getDate(calendar.getTimeInMillis() /1000L));
            }
        };
        TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                calendar.set(Calendar.HOUR_OF_DAY, hours);
                calendar.set(Calendar.MINUTE, minutes);
                timeTV.setText(CommonFunctions.getTime(calendar.getTimeInMillis() /1000L));
            }
        };
        ((TextView) view.findViewById(R.id.clock_icon)).setTypeface(Typeface.createFromAsset(getActivity().getResources().getAssets(),"fonts/fontawesome.ttf"));
        dateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens at the calendar's current values, so reopening shows the earlier choice.
                new DatePickerDialog(getActivity(), dateChangedListener, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        timeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The false argument selects 12-hour mode.
                new TimePickerDialog(getActivity(), timePickerListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
            }
        });
        //confirm
        view.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm does not dismiss, and positiveButton must already be set.
                positiveButton.positiveOnClick();
            }
        });
        //cancle
        view.findViewById(R.id.button_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike confirm, cancel runs the optional callback and then dismisses.
                if (negativeButton != null) {
                    negativeButton.negativeOnClick();
                }
                dismiss();
            }
        });
        return view;
    }
    /**
     * Returns the live calendar, not a copy.
     */
    public Calendar getCalender(){
        return calendar;
    }
}
