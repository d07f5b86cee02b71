/*
 * Lets a carrier user pick one driver for a shipment, passed in the SHIPMENT_ID extra, and record
 * that choice. onCreate builds the screen through setUpUI, then loads drivers through
 * showDriverList. That load fetches the carrier's drivers from the mobile server when online,
 * caches each one in the local Driver table, and falls back to that table when offline. The shared
 * driverList feeds DriverRecyclerAdapter, which tracks a single selected row and filters by the
 * search box. Confirming the selection runs assignDriver, which updates the local Shipment row,
 * queues an ASSIGN_DRIVER event, and returns to CarrierActivity.
 */
package com.galvirix.ilm.newpark.carrier.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.fleet_driver.fragments.ShipmentsContactDialogFragment;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TSNetworkHandler;
import com.galvirix.ilm.newpark.models.Carrier;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.models.ShipmentContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssignDriversListActivity extends BaseActivity implements SearchView.OnQueryTextListener {

    /**
     * Created and shown in setUpUI; showDriverList dismisses it on each of its completion paths,
     * so setUpUI must run first.
     */
    private ProgressDialog progressDialog;
    /**
     * At first this is the same list object the adapter holds; showDriverList replaces it with a
     * new list and hands that list over through updateList.
     */
    private List<Driver> driverList;
    private DriverRecyclerAdapter driverListAdapter;
    private LinearLayout buttonAssignDriver;
    /**
     * First Carrier row in the local table; its URLs and auth code drive the driver request.
     */
    private Carrier carrier;
    private SharedPreferences preferences;
    /**
     * Set only when the starting Intent has SHIPMENT_ID; the Shipment lookup in setUpUI and
     * assignDriver depends on it.
     */
    private String shipmentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("INSP_PREF", 0);

        // Asks for both permissions when either one is missing; the request result is not handled
        // here, and calling later checks CALL_PHONE again before dialing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            String[] PERMISSIONS = {
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.SEND_SMS,
                    Manifest.permission_group.STORAGE
            };

            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }

        // setUpUI creates carrier, the adapter, the progress dialog and buttonAssignDriver, so it
        // must run before showDriverList and before the listener below is attached.
        setUpUI();
        showDriverList();

        buttonAssignDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(AssignDriversListActivity.this);
                // Three outcomes: an empty list shows the no-drivers message, a missing selection
                // asks the user to pick one, and otherwise a yes/no confirmation runs the
                // assignment.
                if (driverList.size() != 0) {
                    if (driverListAdapter.getSelectedItem() != null) {

                        alertDialog.setMessage(getString(R.string.msg_confirm))
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // assignDriver returns true on every path, so the success
                                        // branch is the one taken after a confirmed choice.
                                        if (assignDriver(driverListAdapter.getSelectedItem())) {
                                            Intent intent = new Intent(AssignDriversListActivity.this,
                                                    CarrierActivity.class);
                                            // CLEAR_TOP reuses an existing CarrierActivity and
                                            // removes the activities above it; the Action extra
                                            // tells it which tab to show.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.putExtra("Action", "ActiveTab");
                                            startActivity(intent);
                                            AssignDriversListActivity.this.finish();
                                        } else {
                                            Toast.makeText(AssignDriversListActivity.this, R.string.msg_something_went_wrong,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.no, null);
                    } else
                        alertDialog.setMessage(getResources().getString(R.string.msg_please_select_one_driver))
                                .setPositiveButton(getString(R.string.ok), null);
                    AlertDialog dialog = alertDialog.create();
                    dialog.show();

                } else {
                    alertDialog.setMessage(getResources().getString(R.string.msg_no_drivers_available))
                            .setPositiveButton(getString(R.string.ok), null);
                    // Builder.show creates and shows the dialog in one call, like create plus show
                    // in the branch above.
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Inflates the layout, fills the shipment header and its call and map buttons, wires the
     * driver RecyclerView, and shows the blocking progress dialog. Its precondition is that at
     * least one Carrier row exists and that a Shipment row matches shipmentId; otherwise get(0)
     * throws.
     */
    private void setUpUI() {
        setContentView(R.layout.activity_assign_driver_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setUpActionBar(toolbar, this.getResources().getString(R.string.assign_driver));
        carrier = Carrier.listAll(Carrier.class).get(0);

        buttonAssignDriver = (LinearLayout) findViewById(R.id.button_assign_driver_from_list);

        TextView landing_page_shipment_id = (TextView) findViewById(R.id.landing_page_shipment_id);

        SearchView search_driver = findViewById(R.id.search_driver);
        search_driver.setOnQueryTextListener(this);
        // callButton, locationButton and typeface are not declared in this class, so they are
        // inherited from BaseActivity.
        callButton = findViewById(R.id.landing_page_button_call);
        locationButton = findViewById(R.id.landing_page_button_map);
        callButton.setTypeface(typeface);
        locationButton.setTypeface(typeface);
        // Moves the first focus from the search field to the call button.
        search_driver.clearFocus();
        callButton.requestFocus();

        if (getIntent().hasExtra("SHIPMENT_ID")) {
            shipmentId = getIntent().getStringExtra("SHIPMENT_ID");
            // Shows the id without the user's domain prefix; for example, with domain DOM, the id
            // DOM.12345 is displayed as 12345.
            landing_page_shipment_id.setText(shipmentId.replace(SessionManager.getInstance(this).getUserDomain() + ".", ""));
        }

        ImageView image_is_hazardous = (ImageView) findViewById(R.id.image_is_hazardous);
        ImageView image_is_tanker_endorsed = (ImageView) findViewById(R.id.image_header_tanker_endorsed);

        // Final so the click listeners below can use the same record.
        final Shipment shipment = Shipment.find(Shipment.class, "shipment_id=?", shipmentId).get(0);

        // Each flag picks an enabled or a disabled icon, so the header always shows both
        // indicators.
        if (shipment.getIsHazardous()) {
            image_is_hazardous.setImageDrawable(getResources().getDrawable(R.drawable.icon_fan));
        } else {
            image_is_hazardous.setImageDrawable(getResources().getDrawable(R.drawable.icon_fan_disabled));
        }

        if (shipment.getTankerEndorsed()) {
            image_is_tanker_endorsed.setImageDrawable(getResources().getDrawable(R.drawable.image_tanler_endorsed));
        } else {
            image_is_tanker_endorsed.setImageDrawable(getResources().getDrawable(R.drawable.image_tanker_endorse_disable));
        }

        callButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) {

                // The contact dialog opens only when at least one ShipmentContact row is stored
                // for this shipment; otherwise a toast reports that there are none.
                if (ShipmentContact.find(ShipmentContact.class, "Shipment_id=?", shipment.getShipmentId()).size() > 0) {
                    ShipmentsContactDialogFragment contactFragment = new ShipmentsContactDialogFragment();
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("SHIPMENT_ID", shipment.getShipmentId());
                    contactFragment.setArguments(bundle2);
                    contactFragment.show(getSupportFragmentManager(), "Shipment Contacts");
                } else {
                    Toast.makeText(AssignDriversListActivity.this, getResources().getString(R.string.no_contacts_available),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // SessionManager chooses which map activity class to start; the shipment id tells
                // that activity what to show.
                Intent startMapActivity = new Intent(AssignDriversListActivity.this,
                        SessionManager.getInstance(AssignDriversListActivity.this).getMap(AssignDriversListActivity.this));
                startMapActivity.putExtra("SHIPMENT_ID", shipment.getShipmentId());
                startActivity(startMapActivity);
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.assign_driver_list_driver_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        driverList = new ArrayList<>();
        // The adapter gets the same list object as driverList, so the two stay in step until
        // showDriverList swaps in a new list.
        driverListAdapter = new DriverRecyclerAdapter(AssignDriversListActivity.this, driverList);
        recyclerView.setAdapter(driverListAdapter);

        progressDialog = new ProgressDialog(AssignDriversListActivity.this);
        progressDialog.setMessage(getString(R.string.msg_please_wait));
        // Not cancelable, so the screen stays blocked until showDriverList dismisses the dialog.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Fills the adapter with drivers, from the server when online or from the local Driver table
     * otherwise. Its precondition is that setUpUI has set carrier, driverListAdapter and
     * progressDialog. The server answer arrives in handleResponse, which ends every path by
     * pushing driverList into the adapter.
     */
    public void showDriverList() {

        // A fresh list, so the adapter's updateList clears the old one and adopts this one instead
        // of clearing the list it is given.
        driverList = new ArrayList<>();
        HashMap<String, String> request = new HashMap<>();
        // Carrier endpoint and base64 auth code, sent as parameters of the GET request.
        request.put("otm_url", carrier.getOtmUrl());
        request.put("otm_auth", carrier.getOtmAuthCode64());

        // Check if the network is reachable, if not show the drivers from database
        if (SessionManager.isOnline(AssignDriversListActivity.this)) {
            TSNetworkHandler.getInstance(AssignDriversListActivity.this).getResponse(carrier.getMobileServerUrl() + "/otm/getCarrierDrivers",
                    request, TSNetworkHandler.TYPE_GET, new TSNetworkHandler.ResponseHandler() {

                        @SuppressLint("ApplySharedPref")
                        @Override
                        public void handleResponse(TSNetworkHandler.TSResponse response) {

                            // Status 100 is the only one treated as success. On any other status
                            // the toast shows, and the updateList below still installs the new
                            // empty list, so the screen shows no drivers.
                            if (response.status != 100) {
                                Toast.makeText(AssignDriversListActivity.this, R.string.msg_please_check_internet_connection,
                                        Toast.LENGTH_SHORT).show();
                            } else if (response.response != null) {
                                TLog.d("ShipmentsDetailsActivity", "Transmission For Assigned Truck : " + response.response);

                                // parsing of the received data
                                try {
                                    JSONObject jsonObject;
                                    // The cached drivers are wiped before parsing, and parseDriver
                                    // saves each driver again, so the table ends up matching this
                                    // response.
                                    Driver.deleteAll(Driver.class);
                                    // DRIVERS comes back as an array when several drivers exist
                                    // and as a single object when there is one, so both shapes are
                                    // handled. Any other type leaves the list empty.
                                    if (new JSONObject(response.response).getJSONObject("xml2sql")
                                            .getJSONObject("TRANSACTION_SET").get("DRIVERS") instanceof JSONArray) {
                                        JSONArray driverArray = new JSONObject(response.response)
                                                .getJSONObject("xml2sql").getJSONObject("TRANSACTION_SET")
                                                .getJSONArray("DRIVERS");
                                        for (int counter = 0; counter < driverArray.length(); counter++) {
                                            jsonObject = driverArray.getJSONObject(counter);
                                            driverList.add(parseDriver(jsonObject));
                                        }
                                    } else if (new JSONObject(response.response).getJSONObject("xml2sql")
                                            .getJSONObject("TRANSACTION_SET")
                                            .get("DRIVERS") instanceof JSONObject) {
                                        jsonObject = new JSONObject(response.response)
                                                .getJSONObject("xml2sql").getJSONObject("TRANSACTION_SET")
                                                .getJSONObject("DRIVERS");
                                        driverList.add(parseDriver(jsonObject));
                                    }
                                    progressDialog.dismiss();
                                } catch (JSONException e) {
                                    // On a parse error the list is reread from the table. Because
                                    // the table was emptied above, it holds only the drivers saved
                                    // before the failure.
                                    driverList = Driver.listAll(Driver.class);
                                    driverListAdapter.updateList(driverList);
                                    e.printStackTrace();
                                    progressDialog.dismiss();
                                }
                            }
                            // Runs after success, failure and parse errors alike, so the adapter
                            // always gets the latest driverList.
                            driverListAdapter.updateList(driverList);
                            progressDialog.dismiss();
                        }
                    });
        } else {
            // Offline path: the drivers cached by earlier online loads are the only source.
            driverList = Driver.listAll(Driver.class);
            if (Driver.listAll(Driver.class).size() != 0) {
                driverListAdapter.updateList(driverList);
                progressDialog.dismiss();
            } else {
                Toast.makeText(AssignDriversListActivity.this, R.string.msg_no_drivers_available,
                        Toast.LENGTH_SHORT).show();
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Builds a Driver from one DRIVERS entry, with each field read through checkJson, so a missing
     * key becomes an empty string. It saves the driver right away, which is how the offline cache
     * gets filled. The domain comes from preferences and is "-" when DOMAIN was never stored.
     */
    private Driver parseDriver(JSONObject jsonObject) {
        Driver driver = new Driver();
        driver.setFirstName(checkJson("FIRST_NAME", jsonObject));
        driver.setLastName(checkJson("LAST_NAME", jsonObject));
        driver.setUserName(checkJson("USER_ID", jsonObject));
        driver.setContactGid(checkJson("CONTACT_ID", jsonObject));
        driver.setContact(checkJson("PHONE1", jsonObject));
        driver.setRole(checkJson("JOB_TITLE", jsonObject));
        driver.setEmail(checkJson("EMAIL", jsonObject));
        driver.setContact1(checkJson("PHONE2", jsonObject));
        driver.setDomain(preferences.getString("DOMAIN", "-"));
        driver.save();
        return driver;
    }

    /**
     * Turns a JSON value into text: strings come back trimmed, Integer and Double values in
     * decimal form, and arrays and objects as their JSON text. A missing key, JSONObject.NULL, a
     * Boolean, or a number that org.json parses as Long matches no branch and gives an empty
     * string. For example, PHONE1 stored as the integer 5551234 gives "5551234", and 12.5 gives
     * "12.5".
     */
    private String checkJson(String key, JSONObject jsonObject) {
        if (jsonObject.has(key)) {
            try {
                if (jsonObject.get(key) != null && jsonObject.get(key)
                        instanceof String) {
                    return jsonObject.getString(key).trim();
                } else if (jsonObject.get(key) != null && jsonObject.get(key)
                        instanceof Double) {
                    return String.valueOf(jsonObject.getDouble(key));
                } else if (jsonObject.get(key) != null && jsonObject.get(key)
                        instanceof Integer) {
                    return String.valueOf(jsonObject.getInt(key));
                } else if (jsonObject.get(key) != null && jsonObject.get(key)
                        instanceof JSONArray) {
                    return jsonObject.getJSONArray(key).toString();
                } else if (jsonObject.get(key) != null && jsonObject.get(key)
                        instanceof JSONObject) {
                    return jsonObject.getJSONObject(key).toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Records the assignment locally and queues the matching server call. The payload has the form
     * {"Shipment":{"ShipmentGid","InvPartyQual","ContactGid"}}, where InvPartyQual is the carrier
     * domain followed by ".DRIVER", for example DOM.DRIVER. The network request is not made here;
     * SessionManager.saveEvent receives the payload, the addShInvParty URL, the event type and the
     * shipment id. Returns true on every path.
     */
    public Boolean assignDriver(Driver driver) {
        TLog.e("AssignDriversListActivity", "Selected Driver : " + driver.toString());

        JSONObject request = new JSONObject();

        // Read again from the table rather than from the field, so it does not rely on setUpUI
        // having run.
        Carrier carrier = Carrier.listAll(Carrier.class).get(0);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ShipmentGid", shipmentId);
            jsonObject.put("InvPartyQual", (carrier.getDomain() + ".DRIVER"));
            jsonObject.put("ContactGid", driver.getContactGid());
            request.put("Shipment", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String sseUrl = carrier.getMobileServerUrl() + "/otm/addShInvParty";
        // Its precondition is that a Shipment row exists for shipmentId; otherwise get(0) throws.
        Shipment shipment = Shipment.find(Shipment.class, "shipment_id=?", shipmentId).get(0);
        shipment.setDriverGID(driver.getContactGid());
        shipment.setDriverName(driver.getFirstName() + " " + driver.getLastName());
        // The driver id, the full name built from first and last name, and the assigned flag are
        // saved on the local shipment before the event is queued.
        shipment.setDriverAssigned(true);
        shipment.save();
        SessionManager.saveEvent(request, sseUrl, "ASSIGN_DRIVER", shipmentId);
        return true;
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView, since filtering already
        // happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters on every keystroke. The filter runs off the main thread, and publishResults then
        // swaps the shown list and clears the selection.
        driverListAdapter.getFilter().filter(newText);
        return true;
    }

    /**
     * Shows the drivers and keeps at most one selected row. mDriverList is the full list that
     * filtering searches; mList is what is displayed, either that same list or a filtered copy.
     * selectedItemPosition is an index into mList, with -1 meaning nothing is selected, and
     * selectedItem holds the matching Driver.
     */
    private class DriverRecyclerAdapter extends RecyclerView.Adapter<DriverRecyclerAdapter.DriverHolder> implements Filterable {
        private Context mContext;
        private List<Driver> mList;
        private List<Driver> mDriverList;
        private FriendsFilter mFriendsFilter;
        private Driver selectedItem = null;
        private Integer selectedItemPosition = -1;

        DriverRecyclerAdapter(Context context, List<Driver> driverList) {
            mContext = context;
            mDriverList = driverList;
            mList = driverList;
        }

        Driver getSelectedItem() {
            return selectedItem;
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @NonNull
        @Override
        public DriverHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View mView = LayoutInflater.from(mContext).inflate(R.layout.item_assign_driver_list, parent, false);
            return new DriverHolder(mView);
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onBindViewHolder(@NonNull DriverHolder holder, final int position) {

            // Backgrounds change only while a row is selected: that row gets table_3 and every
            // other row gets table.
            if(selectedItemPosition != -1 ) {
                if (selectedItemPosition == position) {

                    holder.itemView.setBackground(mContext.getResources().getDrawable(R.drawable.table_3));
                } else {
                    holder.itemView.setBackground(mContext.getResources().getDrawable(R.drawable.table));

                }
            }

            final Driver driver = mList.get(position);
            holder.driverName.setText(driver.getFirstName() + " " + driver.getLastName());
            // The empty-string prefix turns a null role into the text "null" instead of failing.
            holder.driverRole.setText("" + driver.getRole());

            holder.buttonCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    List<String> phoneNumberList = new ArrayList<>();
                    // When a second number exists, the user picks between the non-empty numbers in
                    // a single-choice list. Otherwise the primary number goes straight to the
                    // confirmation dialog.
                    if (!driver.getContact1().equalsIgnoreCase("")) {
                        if (!"".equalsIgnoreCase(driver.getContact()))
                            phoneNumberList.add(driver.getContact());
                        if (!driver.getContact1().equalsIgnoreCase(""))
                            phoneNumberList.add(driver.getContact1());

                        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                        dialog.setTitle(getResources().getString(R.string.msg_select_no_to_call));

                        final String[] phoneNumber = phoneNumberList.toArray(new String[phoneNumberList.size()]);

                        dialog.setSingleChoiceItems(phoneNumber, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Without CALL_PHONE the choice is ignored and the list stays
                                // open.
                                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                                dialog.dismiss();
                                startCall(phoneNumber[which]);
                            }
                        });
                        dialog.create();
                        dialog.show();
                    } else
                        startCall(driver.getContact());
                }
            });

            holder.buttonSMS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens a messaging app addressed to the primary number only, with an empty
                    // body.
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + driver.getContact()));
                    sendIntent.putExtra("sms_body", "");
                    startActivity(sendIntent);
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position refers to mList as it is now, so the selection is cleared
                    // when the filter changes. Tapping the highlighted row again removes
                    // the highlight, and the rebind lets the previous row lose it as well.
                    if (selectedItemPosition == position) {
                        selectedItemPosition = -1;
                        selectedItem = null;
                    } else {
                        selectedItemPosition = position;
                        selectedItem = driver;
                    }
                    // A full rebind is needed because both the old and the new selected rows must
                    // change background.
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Asks for confirmation, then opens the dialer with the number filled in. ACTION_DIAL does
         * not place the call itself.
         */
        private void startCall(final String phoneNumber) {
            AlertDialog.Builder dialogDriverCall = new AlertDialog.Builder(mContext);
            dialogDriverCall.setMessage( getString(R.string.msg_ask_for_call) + " " + phoneNumber + " ?");
            dialogDriverCall
                    .setPositiveButton(getResources().getString(R.string.call), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                            mContext.startActivity(intent);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.no), null);
            AlertDialog alertDialog = dialogDriverCall.create();
            alertDialog.show();
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        /**
         * Makes updatedList both the shown list and the full list. It clears the previous lists
         * first, unless one of them is the list being passed in.
         */
        void updateList(List<Driver> updatedList) {
            // do not clear the list that is being handed in
            if (mList != updatedList)
                mList.clear();
            mList = updatedList;
            if (mDriverList != updatedList)
                mDriverList.clear();
            mDriverList = updatedList;
            notifyDataSetChanged();
        }

        @Override
        public Filter getFilter() {
            // Created once and reused for every query.
            if (mFriendsFilter == null) {
                mFriendsFilter = new FriendsFilter();
            }
            return mFriendsFilter;
        }

        /**
         * Looks up the row's views once, so binding only sets text and listeners.
         */
        class DriverHolder extends RecyclerView.ViewHolder {

            TextView driverName;
            ImageView buttonCall;
            ImageView buttonSMS;
            TextView driverRole;

            @SuppressLint("ClickableViewAccessibility")
            DriverHolder(View itemView) {
                super(itemView);
                driverName = itemView.findViewById(R.id.item_driver_first_name);
                itemView.setClickable(true);

                driverRole = itemView.findViewById(R.id.item_driver_role);
                buttonCall = itemView.findViewById(R.id.item_driver_carreir_button_call);
                buttonSMS = itemView.findViewById(R.id.item_driver_carreir_button_sms);
            }
        }

        private class FriendsFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null or empty query returns the full list itself rather than a copy.
                if ((constraint != null) && (constraint.length() > 0)) {

                    List<Driver> tempList = new ArrayList<>();

                    // Matching runs over mDriverList, the full list, so every query is checked
                    // against all drivers regardless of the previous result.
                    for (int i = 0; i < mDriverList.size(); i++) {
                        // Matching ignores case and looks for the query anywhere in getSearchData;
                        // for example, "ann" matches "JOANNE".
                        if (mDriverList.get(i).getSearchData().toUpperCase().contains(constraint.toString().toUpperCase()))
                            tempList.add(mDriverList.get(i));
                    }

                    filterResults.count = tempList.size();
                    filterResults.values = tempList;
                } else {
                    filterResults.count = mDriverList.size();
                    filterResults.values = mDriverList;
                }
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                mList = (List<Driver>) results.values;
                // The old position may point to a different driver in the new list, so the
                // selection is dropped.
                selectedItemPosition = -1;
                selectedItem = null;
                notifyDataSetChanged();
            }
        }
    }
}
