package com.galvirix.ilm.newpark.fleet_driver.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.models.DeclineReason;

import java.util.List;

/**
 * Lists the stored decline reasons. Tapping a row selects it; Decline then calls the positive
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

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_decline_reasons, null);
        declineReasons = DeclineReason.listAll(DeclineReason.class);
        RecyclerView declineList = (RecyclerView) rootView.findViewById(R.id.decline_reason_list);
        declineList.setLayoutManager(new LinearLayoutManager(getActivity()));
        declineList.setAdapter(new DeclineReasonAdapter());
        // The dialog's own buttons replace the shared layout's button section.
        rootView.findViewById(R.id.include).setVisibility(View.GONE);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.reason)
                .setView(rootView)
                .setPositiveButton(R.string.decline, (dialog, which) -> {
                    if (positiveButton != null) {
                        positiveButton.positiveOnClick();
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    if (negativeButton != null) {
                        negativeButton.negativeOnClick();
                    }
                })
                .create();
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
