/*
 * Shows a bottom sheet that lists the stored contacts of one shipment and lets the user text or
 * call each of them. onCreateView reads the "SHIPMENT_ID" argument, loads the matching
 * ShipmentContact rows and hands them to StopContactAdapter. The adapter fills each row and
 * attaches SMS and call handlers. When a contact has a second phone number, a pick list appears
 * first. Calls always pass through a confirmation dialog that opens the dialer.
 */
package com.galvirix.ilm.newpark.fleet_driver.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.models.ShipmentContact;

import java.util.ArrayList;
import java.util.List;

public class ShipmentsContactDialogFragment extends BottomSheetDialogFragment {

    private StopContactAdapter contactDialogAdapter;

    /**
     * The fragment framework recreates fragments through a public no-argument constructor, so data
     * such as the shipment id must come through the arguments Bundle and not through this
     * constructor.
     */
    public ShipmentsContactDialogFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the view returned from onCreateView
        // itself.
        final View view = inflater.inflate(R.layout.fragment_contact_alert_dialog, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.contacts_recycler_list);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);

        // Binds the "SHIPMENT_ID" argument to the placeholder, so the fragment needs arguments
        // carrying that key before it is shown. If no contact matches, the result is an empty list
        // and the sheet shows no rows.
        List<ShipmentContact> contactsList = ShipmentContact.find(ShipmentContact.class, "shipment_id=?", getArguments().getString("SHIPMENT_ID"));
        TLog.e("ShipmentContact"," contactsList"+contactsList.toString());
        // The activity context is kept by the adapter and used to build its dialogs and start the
        // SMS and dial intents.
        contactDialogAdapter = new StopContactAdapter(getActivity(), contactsList);
        recyclerView.setAdapter(contactDialogAdapter);
        return view;
    }

    /**
     * Binds ShipmentContact rows to stop_contacts_layout items, one item per contact, in the order
     * the query returned them.
     */
    class StopContactAdapter extends RecyclerView.Adapter<StopContactAdapter.ContactViewHolder> {
        private final List<ShipmentContact> shipmentContacts;
        private Context context;

        public StopContactAdapter(Context context, List<ShipmentContact> shipmentContacts) {
            this.context = context;
            this.shipmentContacts = shipmentContacts;
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View stopContactsView = LayoutInflater.from(parent.getContext()).inflate(R.layout.stop_contacts_layout, parent, false);
            return new ContactViewHolder(stopContactsView);
        }

        @Override
        public void onBindViewHolder(final ContactViewHolder holder, int position) {
            final ShipmentContact contact = shipmentContacts.get(position);
            // The name is shown as first name, one space, then last name, and the job title goes
            // in the second text view.
            holder.personName.setText(contact.getFirstName() + " " + contact.getLastName());
            holder.designation.setText(contact.getJobTitle());

            holder.itemView.findViewById(R.id.button_stop_contact_sms).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A non-empty second number selects the chooser path. Otherwise phone 1 is
                    // texted directly. For example, phone1 "A" and phone2 "B" give the choice [A,
                    // B], while an empty phone1 and phone2 "B" give a one-entry choice [B].
                    if (contact.getPhoneNo2()!=null && !contact.getPhoneNo2().equalsIgnoreCase("")){

                        List<String> phones = new ArrayList<>();
                        if (contact.getPhoneNo1()!=null && !contact.getPhoneNo1().equalsIgnoreCase("")){
                            phones.add(contact.getPhoneNo1());
                        }
                        if (contact.getPhoneNo2()!=null && !contact.getPhoneNo2().equalsIgnoreCase("")){
                            phones.add(contact.getPhoneNo2());
                        }

                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                        builder.setTitle(R.string.msg_select_no_to_msg);
                        // Item 0 starts out checked, and tapping any item acts at once because the
                        // dialog has no confirm button. Here which is the tapped item's index into
                        // phones.
                        builder.setSingleChoiceItems(phones.toArray(new String[phones.size()]), 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // ACTION_SENDTO with an smsto: URI opens a messaging app addressed
                                // to the chosen number. The user still writes and sends the
                                // message there.
                                Intent msgIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phones.get(which)));
                                context.startActivity(msgIntent);
                                di.dismiss();
                            }
                        });
                        builder.show();
                    }else{
                        Intent msgIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + contact.getPhoneNo1()));
                        context.startActivity(msgIntent);
                    }
                }
            });

            holder.itemView.findViewById(R.id.call_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TLog.d("ContactAdapter", "Contact : " + contact.toString());

                    List<String> list = new ArrayList<>();
                    // Uses the same number-selection rule as the SMS button: a chooser appears
                    // only when phone 2 is non-empty.
                    if (contact.getPhoneNo2()!=null && !contact.getPhoneNo2().equalsIgnoreCase("")){
                        if (contact.getPhoneNo1()!=null && !contact.getPhoneNo1().equalsIgnoreCase("")){
                            list.add(contact.getPhoneNo1());
                        }
                        if (contact.getPhoneNo2()!=null && !contact.getPhoneNo2().equalsIgnoreCase("")){
                            list.add(contact.getPhoneNo2());
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.msg_select_no_to_call);
                        // The array is captured by the click listener below, so the tapped index
                        // maps straight to a number.
                        final String[] phoneNumber = list.toArray(new String[list.size()]);
                        builder.setSingleChoiceItems(phoneNumber, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // The chooser is dismissed before the confirmation dialog opens,
                                // so only one dialog is on screen at a time.
                                di.dismiss();
                                startCall(phoneNumber[which]);
                            }
                        });
                        builder.create();
                        builder.show();
                    }else{
                        startCall(contact.getPhoneNo1());
                    }

                }
            });
            // The arrival-alert button in the shared row layout is hidden for every contact in
            // this sheet.
            holder.itemView.findViewById(R.id.button_stop_contact_arrivel_alert).setVisibility(View.GONE);
        }

        /**
         * Asks "<msg_ask_for_call> <number> ?" before dialing. The negative button has a null
         * listener, so it only closes the dialog.
         */
        private void startCall(final String phoneNumber) {
            AlertDialog.Builder alertdialog = new AlertDialog.Builder(context);
            alertdialog.setMessage(context.getResources().getString(R.string.msg_ask_for_call) + " " + phoneNumber + " ?");
            alertdialog.setPositiveButton(context.getResources().getString(R.string.call), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                    // ACTION_DIAL with a tel: URI opens the dialer with the number filled in. It
                    // does not place the call itself.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                    context.startActivity(callIntent);
                    di.dismiss();
                }
            });
            alertdialog.setNegativeButton(context.getResources().getString(R.string.no), null);
            alertdialog.create().show();
        }

        @Override
        public int getItemCount() {
            return shipmentContacts.size();
        }

        /**
         * Caches the name and title views. The SMS, call and alert buttons are looked up again
         * through itemView on each bind.
         */
        class ContactViewHolder extends RecyclerView.ViewHolder {

            private TextView personName;
            private TextView designation;

            ContactViewHolder(View itemView) {
                super(itemView);
                personName = (TextView) itemView.findViewById(R.id.stop_contact_name);
                designation = (TextView) itemView.findViewById(R.id.stop_contact_post);
            }
        }
    }


    /**
     * Does the same confirmation-then-dial flow as the adapter's version, but uses the fragment's
     * activity and the fragment's own startActivity.
     */
    private void startCall(final String phoneNumber) {
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(getActivity());
        alertdialog.setMessage(getString(R.string.msg_ask_for_call) + " " + phoneNumber + " ?");
        alertdialog.setPositiveButton(getResources().getString(R.string.call), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                startActivity(callIntent);
                di.dismiss();
            }
        });
        alertdialog.setNegativeButton(getResources().getString(R.string.no), null);
        alertdialog.create().show();
    }
}
