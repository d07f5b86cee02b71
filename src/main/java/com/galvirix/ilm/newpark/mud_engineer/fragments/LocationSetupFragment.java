/*
 * A dialog form collects a country plus city, province code, postal code, rig name, project number
 * and delivery ticket, and writes them into AppPreferences. Country names come from the Realm
 * Country table in ascending name order and feed the autocomplete field through a plain
 * ArrayAdapter of strings. A text watcher forces typed input to uppercase and mirrors it into
 * mSelectedCountryName. On Save, blank country text is refused. Otherwise the other fields are
 * stored, the country name is looked up in Realm, and only a match stores the country code,
 * notifies the host and closes the dialog. One Realm instance, opened in onCreate and closed in
 * onDestroy, serves both the view setup and the save handler.
 */
package com.galvirix.ilm.newpark.mud_engineer.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.AppPreferences;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.mud_engineer.models.Country;
import com.galvirix.ilm.newpark.mud_engineer.models.FontUtils;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class LocationSetupFragment extends DialogFragment {

    private EditText cityET;
    private EditText provinceCodeET;
    private EditText postalCodeET;
    private EditText rigNameET;
    private EditText projectNumberET;
    private EditText deliveryTicketET;

    private String selectedCountryName = "";
    /**
     * Snapshots of the edit-text contents, taken when Save is pressed, just before they are
     * written to preferences.
     */
    private String selectedCityName = "";
    private String selectedProvinceCode = "";
    private String selectedPostalCode = "";
    private String rigName = "";
    private String projectNumber = "";
    private String deliveryTicket = "";

    /**
     * Implemented by the host activity. updated() fires only after a save whose country text
     * matched a Realm row.
     */
    public interface LocationSetupDialogListener {
        void updated();
    }

    private LocationSetupDialogListener listener;
    Button saveButton;
    private List<Country> countries;
    private Country selectedCountry;
    private CountryAdapter.ValueFilter valueFilter;
    /**
     * Opened in onCreate and closed in onDestroy. The queries in onCreateView and in the save
     * click both run on it, so it must not be used after onDestroy.
     */
    private Realm mRealm;
    /**
     * The uppercased country text. It is seeded from the stored COUNTRY preference and rewritten
     * on each edit, and the save lookup matches on this value rather than on the raw view text.
     */
    private String mSelectedCountryName;
    private EditText countryET;
    private AutoCompleteTextView autoCompleteTextView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each getDefaultInstance call must be balanced by a close. Here the close happens in
        // onDestroy.
        mRealm = Realm.getDefaultInstance();
        ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setMessage("Please wait..");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View setupDialogView = inflater.inflate(R.layout.fragment_location_setup, container, false);
        FontUtils.getinstance(getActivity()).setFonts((ScrollView) setupDialogView);

        // Sorting by COUNTRY_NAME ascending sets the alphabetical order in which suggestions are
        // offered.
        RealmResults<Country> countryRealm = mRealm.where(Country.class).findAll().sort("COUNTRY_NAME", Sort.ASCENDING);
        List<Country> countryList = new ArrayList<>();
        countryList.addAll(countryRealm);
        // The array is sized from the copied list and filled from the RealmResults. Both hold the
        // same count because the list is a copy of those results.
        String[] typeArr = new String[countryList.size()];
        for (int i = 0; i < countryRealm.size(); i++) {
            typeArr[i] = countryRealm.get(i).getCOUNTRY_NAME();
        }
        // The cast throws if the host activity does not implement LocationSetupDialogListener, so
        // the host must provide it before this view is built.
        listener = (LocationSetupDialogListener) getActivity();
        cityET = (EditText) setupDialogView.findViewById(R.id.city_name_et);
        cityET.setSingleLine();
        provinceCodeET = (EditText) setupDialogView.findViewById(R.id.province_code_et);
        provinceCodeET.setSingleLine();
        postalCodeET = (EditText) setupDialogView.findViewById(R.id.postal_code_et);
        postalCodeET.setSingleLine();
        rigNameET = (EditText) setupDialogView.findViewById(R.id.rig_name_et);
        rigNameET.setSingleLine();
        projectNumberET = (EditText) setupDialogView.findViewById(R.id.project_number_et);
        projectNumberET.setSingleLine();
        autoCompleteTextView = (AutoCompleteTextView) setupDialogView.findViewById(R.id.country_select_spinner);
        autoCompleteTextView.setSingleLine();
        deliveryTicketET = (EditText) setupDialogView.findViewById(R.id.delivery_ticket_et);
        deliveryTicketET.setSingleLine();
        countryET = (EditText) setupDialogView.findViewById(R.id.country_selection_et);
        saveButton = (Button) setupDialogView.findViewById(R.id.save_bt);
        // Suggestions appear only once at least two characters have been typed.
        autoCompleteTextView.setThreshold(2);
        autoCompleteTextView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, typeArr));
            // This prefill runs before the text watcher is attached, so it is not uppercased here.
            // For that reason mSelectedCountryName is seeded separately, from the preference
            // exactly as stored.
            autoCompleteTextView.setText(AppPreferences.getInstance(getContext()).getString("COUNTRY"));

        mSelectedCountryName = AppPreferences.getInstance(getContext()).getString("COUNTRY");
        // Returning true consumes every editor action. NEXT moves focus to the city field, and any
        // other action does nothing.
        autoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_NEXT)
                    cityET.requestFocus();
                return true;
            }
        });
        autoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // setText re-enters afterTextChanged. On that second pass the text is already
                // uppercase, so the branch is skipped and the recursion stops. Because setText
                // resets the cursor, it is moved back to the end. Typing "ca", for example,
                // becomes "CA".
                String testString = editable.toString();
                if (!testString.equals(testString.toUpperCase())) {
                    String result = testString.toUpperCase();
                    autoCompleteTextView.setText(result);
                    autoCompleteTextView.setSelection(autoCompleteTextView.getText().length());
                }
                // Uppercasing here as well keeps the mirrored name uppercase on both the outer
                // pass and the nested pass.
                mSelectedCountryName = editable.toString().toUpperCase();
            }
        });

        saveButton.setOnClickListener(view -> {
            // Whitespace-only country text is rejected first. All other fields may be empty and
            // are then stored as empty strings.
            if (autoCompleteTextView.getText().toString().trim().length() > 0 ) {
                selectedCityName = cityET.getText().toString();
                selectedProvinceCode = provinceCodeET.getText().toString();
                selectedPostalCode = postalCodeET.getText().toString();
                rigName = rigNameET.getText().toString();
                projectNumber = projectNumberET.getText().toString();
                deliveryTicket = deliveryTicketET.getText().toString();
                // These values are stored before the country is validated, so they persist even
                // when the lookup fails and the dialog stays open.
                AppPreferences.getInstance(getContext()).store("CITY", selectedCityName);
                AppPreferences.getInstance(getContext()).store("PROJECT_NUMBER", projectNumber);
                AppPreferences.getInstance(getContext()).store("RIG_NAME", rigName);
                AppPreferences.getInstance(getContext()).store("SELECTED_PROVINCE_CODE", selectedProvinceCode);
                AppPreferences.getInstance(getContext()).store("POSTAL_CODE", selectedPostalCode);
                AppPreferences.getInstance(getContext()).store("DELIVERY_TICKET", deliveryTicket);
                // Realm's equalTo is case-sensitive by default, so a match needs the uppercased
                // text to equal a stored COUNTRY_NAME exactly. findFirst gives null when no row
                // matches.
                selectedCountry = mRealm.where(Country.class).equalTo("COUNTRY_NAME", mSelectedCountryName).findFirst();
                if (selectedCountry != null) {
                    // Only a successful match reaches this point, so the code, the host
                    // notification and the dismissal happen together or not at all.
                    AppPreferences.getInstance(getContext()).store("COUNTRY_CODE3_GID", selectedCountry.getCOUNTRY_CODE3_GID());
                    listener.updated();
                    dismiss();
                } else
                    Toast.makeText(getActivity(), "Country not found! Please select a valid country", Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(getActivity(), "Country not found", Toast.LENGTH_SHORT).show();
        });

        return setupDialogView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the getDefaultInstance call made in onCreate.
        mRealm.close();
    }

    /**
     * A BaseAdapter over a list of Country with a case-insensitive substring filter. Its count and
     * items come from countryArrayList, while filter results are written into mData.
     */
    class CountryAdapter extends BaseAdapter implements Filterable {
        List<Country> mData;
        List<Country> countryArrayList;

        CountryAdapter(List<Country> list)
        {
            // After the constructor, mData and countryArrayList refer to the same list, because
            // the new ArrayList is replaced immediately.
            countryArrayList = list;
            mData = new ArrayList<>();
            mData = countryArrayList;
        }

        @Override
        public int getCount() {
            return countryArrayList.size();
        }

        @Override
        public Object getItem(int i) {
            return countryArrayList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * The list is cleared before the new items are added. Passing the adapter's own list would
         * therefore empty it before anything is copied.
         */
        public void updateList(ArrayList<Country> list)
        {
            countryArrayList.clear();
            countryArrayList.addAll(list);
            notifyDataSetChanged();
        }
        /**
         * A convertView is reused through its tagged holder, and fonts are applied only when a row
         * is first inflated. The text comes from the fragment's countries list at the same
         * position.
         */
        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_country_spinner, parent, false);
                holder = new ViewHolder();
                holder.countryNameTV = (TextView) convertView.findViewById(R.id.listitem_name_tv);
                FontUtils.getinstance(getActivity()).setFonts((ViewGroup) convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.countryNameTV.setText(countries.get(position).getCOUNTRY_NAME());
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_country_spinner, parent, false);
                holder = new ViewHolder();
                holder.countryNameTV = (TextView) convertView.findViewById(R.id.listitem_name_tv);
                FontUtils.getinstance(getActivity()).setFonts((ViewGroup) convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.countryNameTV.setText(countries.get(position).getCOUNTRY_NAME());
            return convertView;
        }


        class ViewHolder {
            TextView countryNameTV;
        }

        /**
         * Created lazily and kept in the fragment's valueFilter field, so every CountryAdapter of
         * this fragment shares one filter.
         */
        @Override
        public Filter getFilter() {
            if(valueFilter == null)
                valueFilter = new ValueFilter();
            return valueFilter;
        }

        private class ValueFilter extends Filter {

            //Invoked in a worker thread to filter the data according to the constraint.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults results = new FilterResults();
                // A null or empty constraint returns the whole list. Otherwise matching is a
                // case-insensitive substring test: "an" matches both "CANADA" and "JAPAN".
                if (constraint != null && constraint.length()>0) {

                    ArrayList<Country> tempList=new ArrayList<Country>();

                    //search the constraint in the country names
                    for (int i=0; i<countryArrayList.size();i++){
                        if (countryArrayList.get(i).getCOUNTRY_NAME().toUpperCase().contains(constraint.toString().toUpperCase())){
                            tempList.add(countryArrayList.get(i));
                        }
                    }

                    results.count = tempList.size();
                    results.values = tempList;
                } else {
                    results.count = countryArrayList.size();
                    results.values = countryArrayList;
                }
                return results;
            }


            //Invoked in the UI thread to publish the filtering results in the user interface.
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // mData is replaced with the filtered list, or with the full list when the
                // constraint is empty, and observers are notified on the UI thread.
                mData=(List<Country>)results.values;
                notifyDataSetChanged();
            }
        }
    }
}
