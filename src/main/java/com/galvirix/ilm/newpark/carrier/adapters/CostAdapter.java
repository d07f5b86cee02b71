/*
 * Lists invoice cost lines in a RecyclerView, each row showing its cost type, currency and value.
 * The cost type is shown without the user's domain prefix, which comes from SessionManager.
 * Tapping a row shows the line's description in a dialog, or a toast when there is no description.
 */
package com.galvirix.ilm.newpark.carrier.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.models.CostObject;

import java.util.List;

public class CostAdapter extends RecyclerView.Adapter<CostAdapter.CostHolder> {


    private List<CostObject> costObjectList;
    private Context mContext;

    public CostAdapter(List<CostObject> costObjectList, Context context) {
        this.costObjectList = costObjectList;
        mContext = context;
    }

    @Override
    public CostHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_invoice_cost, parent, false);
        return new CostHolder(view);
    }

    @Override
    public void onBindViewHolder(CostHolder holder, int position) {
        final CostObject costObject = costObjectList.get(position);
        TLog.e("CostAdapter", " CostObject : " + costObject.toString());
        // A null or empty type shows "--". Every occurrence of the domain followed by a dot is
        // removed, so domain "D" and type "D.FUEL" show "FUEL".
        if (costObject.getCostType() != null && costObject.getCostType().getType() != null && costObject.getCostType().getType().length() > 0) {
            holder.costType.setText(costObject.getCostType().getType().replace(SessionManager.getInstance(mContext).getUserDomain() + ".", ""));
        } else {
            holder.costType.setText("--");
        }
        // getCurrency() must return a non-null value for every cost line.
        holder.costCurrency.setText(costObject.getCurrency().getCurrencyGid());
        holder.costValue.setText(String.valueOf(costObject.getCostValue()));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (costObject.getCostDescription() != null && costObject.getCostDescription().length() > 0) {
                    // The positive button's listener does nothing, but the button still closes the
                    // dialog.
                    new AlertDialog.Builder(mContext)
                            .setMessage(costObject.getCostDescription())
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    Toast.makeText(mContext, "Description not available", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return costObjectList.size();
    }


    /**
     * Holds a cost row's views, looked up once for each inflated row.
     */
    class CostHolder extends RecyclerView.ViewHolder {

        TextView costType;
        TextView costValue;
        TextView costCurrency;
        LinearLayout itemViewLayout;

        CostHolder(View itemView) {
            super(itemView);
            costType = itemView.findViewById(R.id.item_cost_cost_type);
            costValue = itemView.findViewById(R.id.item_cost_cost_value);
            costCurrency = itemView.findViewById(R.id.item_cost_cost_currency);
            itemViewLayout = itemView.findViewById(R.id.line_type_ll);
        }
    }
}
