package com.galvirix.ilm.newpark.fleet_driver.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.models.DeclineReason;

import java.util.List;

/**
 * Lists the stored decline reasons. Tapping a row selects it; OK then calls the positive
 * callback, which reads the choice with getDeclineCode().
 */
public class DeclineReasonDialogFragment extends DialogFragment {

    private PositiveButton positiveButton;
    private NegativeButton negativeButton;
    private List<DeclineReason> declineReasons;
    /**
     * -1 means nothing is chosen; getDeclineCode returns null then.
     */
    private int selectedItem = -1;

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_decline_reasons, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        declineReasons = DeclineReason.listAll(DeclineReason.class);
        RecyclerView declineList = (RecyclerView) rootView.findViewById(R.id.decline_reason_list);
        declineList.setLayoutManager(new LinearLayoutManager(getActivity()));
        declineList.setAdapter(new DeclineReasonAdapter());

        // With no reason chosen the dialog stays open; the callback tells the user to pick one.
        rootView.findViewById(R.id.button_confirm).setOnClickListener(v -> {
            if (positiveButton != null) {
                positiveButton.positiveOnClick();
            }
            if (getDeclineCode() != null) {
                dismiss();
            }
        });
        rootView.findViewById(R.id.button_cancle).setOnClickListener(v -> {
            if (negativeButton != null) {
                negativeButton.negativeOnClick();
            }
            dismiss();
        });
        return rootView;
    }

    public DeclineReason getDeclineCode() {
        if (selectedItem >= 0) {
            return declineReasons.get(selectedItem);
        } else {
            return null;
        }
    }

    public void setPositiveButton(PositiveButton positiveButton) {
        this.positiveButton = positiveButton;
    }

    public void setNegativeButton(NegativeButton negativeButton) {
        this.negativeButton = negativeButton;
    }

    public interface PositiveButton {
        void positiveOnClick();
    }

    public interface NegativeButton {
        void negativeOnClick();
    }

    class DeclineReasonAdapter extends RecyclerView.Adapter<DeclineReasonAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView declineReason;

            ViewHolder(View itemView) {
                super(itemView);
                declineReason = (TextView) itemView.findViewById(R.id.decline_reason);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_decline_reason, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int position) {
            viewHolder.declineReason.setText(declineReasons.get(position).getDeclineDescription());
            viewHolder.itemView.setOnClickListener(v -> {
                selectedItem = viewHolder.getAdapterPosition();
                notifyDataSetChanged();
            });
            if (selectedItem == position) {
                viewHolder.itemView.setBackgroundColor(getActivity().getResources().getColor(R.color.lightGreyBackground));
            } else {
                viewHolder.itemView.setBackgroundColor(getActivity().getResources().getColor(R.color.whiteBackground));
            }
        }

        @Override
        public int getItemCount() {
            return declineReasons.size();
        }
    }
}
