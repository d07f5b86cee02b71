/*
 * Collects one cost entry (type, currency, amount and description) and hands it to a
 * CreateInvoiceActivity.UpdateList callback. onCreateView loads cost types and currencies from the
 * local database to fill two dropdowns, and wires Confirm and Cancel. On Confirm, the typed text
 * is matched against stored rows; only when every field is filled and both matches are found is a
 * CostObject built, passed to the callback, and the dialog closed. Otherwise each missing or
 * unmatched field gets its own error. setCurrency must be called before the view is created to
 * lock the currency field, and setUpdater before the user confirms, since the callback is invoked
 * without a null check.
 */
package com.galvirix.ilm.newpark.carrier.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.carrier.activities.CreateInvoiceActivity;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.models.CostObject;
import com.galvirix.ilm.newpark.models.CostType;
import com.galvirix.ilm.newpark.models.Currency;

import java.util.List;

public class AddCostDialogFragment extends DialogFragment {

    private EditText costValueET;
    private EditText costDesc;
    private AutoCompleteTextView costTypeTv;
    private AutoCompleteTextView currencyTv;
    /**
     * Created fresh in each onCreateView and filled only on a successful Confirm.
     */
    private CostObject costObject;
    private CreateInvoiceActivity.UpdateList updateList;
    private CostType selectedCostType = null;
    /**
     * Holds the preset from setCurrency until Confirm, after which it holds the row matched from
     * the currency field.
     */
    private Currency selectedCurrency = null;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_cost_dialog, container, false);
        // requestFeature must run before the dialog's content is set, which is why it happens here
        // in onCreateView; it removes the title bar.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        costObject = new CostObject();
        // Only the cost type is reset; selectedCurrency keeps any value from setCurrency for the
        // lock check below.
        selectedCostType = null;
        costTypeTv = view.findViewById(R.id.cost_type_tv);
        currencyTv = view.findViewById(R.id.currency_tv);
        costValueET = view.findViewById(R.id.cost_et);
        costDesc = view.findViewById(R.id.cost_description);
        // "description <> ''" also drops NULL descriptions, since a comparison with NULL is never
        // true in SQL; COLLATE NOCASE sorts "apple" and "Apple" together.
        final List<CostType> costTypes = CostType.findWithQuery(CostType.class, "Select *  from Cost_type where description <> ''   ORDER BY description COLLATE NOCASE ASC");
        final List<Currency> currencies = Currency.findWithQuery(Currency.class, "Select *  from Currency where currency_Gid <> ''   ORDER BY currency_Gid COLLATE NOCASE ASC");

        view.findViewById(R.id.button_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The arrays are sized from the query results and filled in the same order, so index i in
        // the adapter matches row i.
        String[] costList = new String[costTypes.size()];
        String[] currencyList = new String[currencies.size()];
        // With a preset currency, its id is shown and both the field and its container are
        // disabled, so the user cannot pick another.
        if (selectedCurrency != null) {
            currencyTv.setText(selectedCurrency.getCurrencyGid());
            view.findViewById(R.id.currency_rl).setEnabled(false);
            currencyTv.setEnabled(false);
        }

        for (int i = 0; i < costTypes.size(); i++) {
            costList[i] = costTypes.get(i).getDescription();
        }
        for (int j = 0; j < currencies.size(); j++) {
            currencyList[j] = currencies.get(j).getCurrencyGid();
        }
        // The adapter only suggests matching entries; the field still accepts any text, which is
        // checked on Confirm.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item, costList);
        costTypeTv.setAdapter(adapter);
        // Tapping shows the whole list without typing, since an AutoCompleteTextView otherwise
        // waits for typed characters.
        costTypeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                costTypeTv.showDropDown();
            }
        });

        ArrayAdapter<String> currencyArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item, currencyList);
        currencyTv.setAdapter(currencyArrayAdapter);
        currencyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currencyTv.showDropDown();
            }
        });

        costTypeTv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1,
                                    int pos, long id) {
            }
        });

        currencyTv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1,
                                    int pos, long id) {
            }
        });

        view.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (costTypeTv.getText().length() > 0 && currencyTv.getText().length() > 0) {
                    // The trimmed text must equal a stored description or currency_gid exactly,
                    // and the first match is used. Both are looked up again on each Confirm, so
                    // later edits to the fields count. A preset currency's field is locked and
                    // finds the same row.
                    selectedCostType = null;
                    if (CostType.find(CostType.class, "description=?", costTypeTv.getText().toString().trim()).size() > 0) {
                        selectedCostType = CostType.find(CostType.class, "description=?", costTypeTv.getText().toString().trim()).get(0);
                    }
                    selectedCurrency = null;
                    if (Currency.find(Currency.class, "currency_gid=?", currencyTv.getText().toString().trim()).size() > 0) {
                        selectedCurrency = Currency.find(Currency.class, "currency_gid=?", currencyTv.getText().toString().trim()).get(0);
                    }
                }
                // Text in the lookup fields is not enough; both must have matched a stored row,
                // and the amount and description must be non-empty.
                if (costTypeTv.getText().length() > 0 && currencyTv.getText().length() > 0 && selectedCostType != null && selectedCurrency != null && costValueET.getText().length() > 0 && costDesc.getText().length() > 0) {
                    costObject.setCostDescription(costDesc.getText().toString().trim());
                    // The raw field text is parsed with Double.valueOf. Text that is not a number
                    // is marked invalid and nothing is passed on.
                    try {
                        // Double.valueOf ignores leading and trailing spaces and accepts forms
                        // such as "12.50" (12.5) or "1e3" (1000.0).
                        costObject.setCostValue(Double.valueOf(costValueET.getText().toString()));
                    } catch (NumberFormatException e) {
                        costValueET.setError(getActivity().getResources().getString(R.string.error_invalid_input));
                        return;
                    }
                    costObject.setCurrency(selectedCurrency);
                    costObject.setCostType(selectedCostType);
                    // The currency is passed again alongside the cost object.
                    updateList.updateList(costObject, selectedCurrency);
                    TLog.e("AddCostDialogFragment", "Cost Object : " + costObject.toString());
                    // Dismissing only after the handoff means any failed check keeps the dialog
                    // open with the user's input.
                    dismiss();
                } else {
                    // Every check in this branch runs in the same pass, so several fields can be
                    // marked at once. An empty lookup field gets "required", while a filled one
                    // that matched nothing gets "invalid" plus a toast naming the field.
                    if (currencyTv.getText().length() == 0) {
                        currencyTv.setError(getActivity().getResources().getString(R.string.error_field_required));
                    } else {
                        if (selectedCurrency == null) {
                            currencyTv.setError(getActivity().getResources().getString(R.string.error_invalid_input));
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_invalid_input) + " " + getResources().getString(R.string.currency),Toast.LENGTH_SHORT).show();
                        }
                    }
                    if (costValueET.getText().length() == 0) {
                        costValueET.setError(getActivity().getResources().getString(R.string.error_field_required));
                    }
                    if (costDesc.getText().length() == 0) {
                        costDesc.setError(getActivity().getResources().getString(R.string.error_field_required));
                    }
                    if (costTypeTv.getText().length() == 0) {
                        costTypeTv.setError(getActivity().getResources().getString(R.string.error_field_required));
                    } else {
                        if (selectedCostType == null) {
                            costTypeTv.setError(getActivity().getResources().getString(R.string.error_invalid_input));
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_invalid_input) + " " + getResources().getString(R.string.cost_type),Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        return view;
    }

    /**
     * Supplies the receiver of a confirmed cost; it must be set before Confirm is pressed.
     */
    public void setUpdater(CreateInvoiceActivity.UpdateList updater) {
        this.updateList = updater;
    }

    /**
     * Must be called before the view is created for the field to be locked.
     */
    public void setCurrency(Currency currency) {
        selectedCurrency = currency;
    }
}
