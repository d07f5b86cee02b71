/*
 * Shows a bottom sheet asking for a truck number and reports the result through two callbacks set
 * by the caller. Confirm passes the entered text to PositiveButton only when it is non-empty after
 * trimming, otherwise it marks the field as required. Cancel notifies NegativeButton if one is
 * set, then dismisses.
 */
package com.galvirix.ilm.newpark.carrier.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galvirix.ilm.newpark.R;

public class AssignTruckFragment extends BottomSheetDialogFragment {
    private PositiveButton positiveButton;
    private NegativeButton negativeButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_assign_truck, container, false);
        EditText truckNumberEt = v.findViewById(R.id.truck_number_et);
        v.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (truckNumberEt.getText().toString().trim().length() > 0) {
                    // The untrimmed text is passed, so " T12 " arrives with its spaces. The sheet
                    // stays open, leaving dismissal to the callback.
                    positiveButton.positiveOnnClick(truckNumberEt.getText().toString());
                } else {
                    truckNumberEt.setError(AssignTruckFragment.this.getActivity().getResources().getString(R.string.required));
                }
            }
        });
        v.findViewById(R.id.button_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel callback is optional; dismissal happens either way.
                if (negativeButton != null){
                    negativeButton.negativeOnClick();
                }
                dismiss();
            }
        });
        return v;
    }

    /**
     * Required before Confirm is pressed, since it is called without a null check.
     */
    public void setPositiveButton(PositiveButton positiveButton) {
        this.positiveButton = positiveButton;
    }

    public void setNegativeButton(NegativeButton negativeButton) {
        this.negativeButton = negativeButton;
    }

    public interface PositiveButton {
        void positiveOnnClick(String truckNumber);
    }

    public interface NegativeButton {
        void negativeOnClick();
    }
}
