/*
 * Drains a local database queue of ServerEvent records to a server, oldest first, with one request
 * in flight at a time. The receiver registered in onCreate calls sendDataToServer whenever the
 * custom action_network broadcast arrives or connectivity or Wi-Fi state changes. Each post
 * carries the event body plus the URL and auth code of the first stored Carrier, or else the first
 * Driver. The response callback deletes the event and calls sendDataToServer again, so the queue
 * empties through a chain of callbacks. isSending and isSendingImage guard the event and image
 * queues, and queued ServerImageEvent rows are posted alongside each event send. A driver's
 * unvalidated shipment is checked first: if valid, it is marked and sending resumes; if not, its
 * queued events and the shipment are deleted and MyDialog opens.
 */
package com.galvirix.ilm.newpark.fleet_driver.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.galvirix.ilm.newpark.AppPreferences;
import com.galvirix.ilm.newpark.CommonFunctions;
import com.galvirix.ilm.newpark.MyDialog;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TSNetworkHandler;
import com.galvirix.ilm.newpark.models.Carrier;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.ServerEvent;
import com.galvirix.ilm.newpark.models.ServerImageEvent;
import com.galvirix.ilm.newpark.models.Shipment;
import com.orm.SugarRecord;

import java.util.HashMap;
import java.util.List;

public class SendDataService extends Service {

    /**
     * Broadcasting an Intent with this action starts a send attempt, because onCreate adds it to
     * the receiver's filter.
     */
    public static String action_network = "action_network";
    /**
     * true while an event is being sent to the server
     */
    public boolean isSending = false;
    /**
     * Set before an image post. It is cleared by the image callback on status 100 or -100, or when
     * the image queue is found empty.
     */
    private boolean isSendingImage = false;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private Receiver myReceiver;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The start
        // intent itself triggers no send; only the receiver does.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service works only as a started service.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myReceiver);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isSending = false;
        myReceiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(action_network);
        // Connectivity and Wi-Fi state changes retry the queue whenever the network may have come
        // back.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(myReceiver, filter);

    }


    /**
     * The method is synchronized on the service, so calls from the receiver and from response
     * callbacks on different threads run one at a time. It returns at once when no ServerEvent
     * rows exist. It also does nothing while offline or logged out, and the queued events stay
     * stored for the next trigger.
     */
    private synchronized void sendDataToServer() {
        // To List the items from DB
        if (ServerEvent.listAll(ServerEvent.class).size() > 0) {
            try {
                //Check is it carrrier or driver
                List<Carrier> carriers = Carrier.listAll(Carrier.class);
                List<Driver> drivers = Driver.listAll(Driver.class);


                String otm_auth = "", otm_url = "";

                // driver stays null whenever a carrier exists, so the driver-only branches below
                // apply only to driver logins.
                Driver driver = null;
                if (carriers != null && carriers.size() > 0) {
                    Carrier carrier = carriers.get(0);
                    otm_auth = carrier.getOtmAuthCode64();
                    otm_url = carrier.getOtmUrl();
                } else if (drivers != null && drivers.size() > 0) {
                    driver = drivers.get(0);
                    otm_auth = driver.getOtmAuthCode64();
                    otm_url = driver.getOtmUrl();
                }

                //If conenction to server then , send data. or ideal

                if (SessionManager.isOnline(this) && SessionManager.getInstance(this).isLoggedIn().equals("true")) {
                    //Check Shipment is valid or not.
                    Shipment shipment = null;


                    //Getting Shipment info, select earliest first
                    ServerEvent serverEvent = ServerEvent.findWithQuery(ServerEvent.class, "select * from server_event order by time_of_event  asc ").get(0);
                    // Events go out in time_of_event order, earliest first. get(0) relies on the
                    // size check at the top having found a row.
                    TLog.e("ServerEvent", "Id:" + serverEvent.getId() + "=> Event Code:" + serverEvent.getEventName() + "=> ShipmentId:" + serverEvent.getShipmentId()+"=> isSending:" + isSending);

                    // shipment stays null when the event has no shipment id or no row matches it.
                    // A null shipment counts as sendable below.
                    if (serverEvent.getShipmentId() != null) {
                        List<Shipment> shipments = Shipment.find(Shipment.class, "shipment_id=?", serverEvent.getShipmentId());
                        //Shipment List
                        if (shipments.size() > 0) {
                            shipment = shipments.get(0);
                        }
                    }

                    // While a post is in flight, the else branch only rebroadcasts ACTION_BAR and
                    // logs. The pending callback then drives the next send.
                    if (isSending == false) {

                        //if Carrier is available don't check validity..if validated don't revalidate.
                        if ((carriers != null && carriers.size() > 0)
                                || shipment == null
                                || shipment.isValidShipment()
                                || (driver != null && driver.getLoggedInWithTruck())) {
                            // The image queue is pushed whenever an event is about to be posted.
                            sendImageDataToServer();
                            //Getting event info
                            HashMap<String, String> params = new HashMap<>();
                            params.put("otm_url", "" + otm_url);
                            params.put("otm_auth", otm_auth);
                            params.put("JSON", serverEvent.getBody());
                            // Set before posting. It is cleared by the response callback or by the
                            // catch below. Any other status clears it without resending.
                            isSending = true;

                            // the auth code is left out of the log
                            HashMap<String, String> loggedParams = new HashMap<>(params);
                            // The copy is edited, so the params actually posted still carry
                            // otm_auth.
                            loggedParams.remove("otm_auth");
                            TLog.e("params", "params" + loggedParams);

                            TSNetworkHandler tsNetworkHandler = TSNetworkHandler.getInstance(this);

                            // serverEvent goes in as the extra and comes back in the callback. The
                            // callback therefore deletes exactly the row that was posted.
                            tsNetworkHandler.getResponse(serverEvent.getUrl(), params, TSNetworkHandler.TYPE_POST, serverEvent, new TSNetworkHandler.BackgroundResponseHandler() {
                                @Override
                                public void handleBackgroundResponse(TSNetworkHandler.TSResponse response, SugarRecord extra) {
                                    // Status 100 deletes the posted row, clears the flag and
                                    // broadcasts ACTION_BAR. It then recurses, and the chain ends
                                    // when the top check finds the table empty.
                                    if (response.status == 100) {
                                        ServerEvent serverEvent1 = (ServerEvent) extra;
                                        serverEvent1.delete();
                                        isSending = false;
                                        TLog.e("success", "params" + response.response);
                                        sendBroadcast(new Intent().setAction("ACTION_BAR"));
                                        sendDataToServer();

                                    } else if (response.status == -100) {
                                        // Status -100 keeps the row and clears the flag. The
                                        // recursive call picks the same earliest event again, so
                                        // it is retried at once.
                                        TLog.e("failure", "params" + response.response);
                                        isSending = false;
                                        sendDataToServer();
                                    } else {
                                        // Any other status keeps the row but does not retry; the
                                        // next receiver broadcast resends it.
                                        isSending = false;
                                    }
                                }

                                @Override
                                public void handleResponse(TSNetworkHandler.TSResponse response) {

                                }
                            });
                        } else if (driver != null) {
                            // This branch is reached only for a driver without a carrier whose
                            // shipment exists, is not yet validated, and who is not logged in with
                            // a truck.
                            CommonFunctions commonFunctions=CommonFunctions.getInstance(this);

                            // The lambda needs an effectively final copy of shipment.
                            Shipment finalShipment1 = shipment;
                            commonFunctions.getShipmentStatus(serverEvent.getShipmentId(), validity -> {
                                // A valid result is saved on the shipment, so the next call takes
                                // the send branch without asking again. The recursive call then
                                // sends the event.
                                if (validity) {
                                    AppPreferences.getInstance(this).store("IS_CURRENT_SHIPMENT_VALID",true);
                                    finalShipment1.setValidShipment(true);
                                    finalShipment1.save();
                                    sendDataToServer();

                                } else {
                                    //delete data of shipment from db.
                                    List<ServerEvent> loadInfoServerEvents = ServerEvent.find(ServerEvent.class, "shipment_id=?", serverEvent.getShipmentId());
                                    // Every queued event for the rejected shipment is removed, not
                                    // only the one that was picked.
                                    for (ServerEvent loadInfoServerEvent : loadInfoServerEvents) {

                                        ServerEvent.delete(loadInfoServerEvent);
                                        loadInfoServerEvent.delete();

                                    }

                                    // The shipment row is removed as well, so its id no longer
                                    // matches a stored shipment.
                                    List<Shipment> shipments1 = Shipment.find(Shipment.class, "shipment_id=?", serverEvent.getShipmentId());
                                    //Shipment List
                                    if (shipments1.size() > 0) {
                                        Shipment.delete(shipments1.get(0));
                                    }


                                    // A service has no window for a dialog, so MyDialog tells the
                                    // user; its OK returns to MainActivity. NEW_TASK is required
                                    // to start an activity from a service.
                                    Intent withdrawn = new Intent(this, MyDialog.class);
                                    withdrawn.putExtra("SHIPMENT_ID", serverEvent.getShipmentId());
                                    withdrawn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(withdrawn);
                                }
                            });


                        }

                    } else {
                        sendBroadcast(new Intent().setAction("ACTION_BAR"));
                        TLog.e("Trying 2 send same", "=> ShipmentId:" + serverEvent.getId());
                    }
                }
            } catch (Exception ex) {
                // An exception clears isSending so a later broadcast can try again; the event
                // stays in the table.
                ex.printStackTrace();
                isSending = false;
            }
        }
    }

    private synchronized void sendImageDataToServer() {
        // Images are sent only with the first Driver's credentials. With no driver stored, for
        // example a carrier-only login, no image is posted.
        List<Driver> drivers = Driver.listAll(Driver.class);

        //if Driver Logged in then only send data.
        if (drivers.size() > 0) {

            //Taking First Driver anyway.
            Driver driver = drivers.get(0);

            // The same online and logged-in check as for events applies here.
            if (SessionManager.isOnline(this) && SessionManager.getInstance(this).isLoggedIn().equals("true")) {


                List<ServerImageEvent> serverEvents = null;
                // To List the items from DB
                serverEvents = ServerImageEvent.listAll(ServerImageEvent.class);
                if (serverEvents != null && serverEvents.size() > 0) {
                    //Getting event info
                    for (ServerImageEvent serverEvent : serverEvents) {
                        // Once a post sets isSendingImage, the remaining iterations skip until a
                        // callback clears it. The rest of the queue then goes out through the
                        // callbacks' recursive calls.
                        if (serverEvent != null && !isSendingImage) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("otm_url", "" + driver.getOtmUrl());
                            params.put("otm_auth", driver.getOtmAuthCode64());
                            params.put("JSON", serverEvent.getImage());
                            // The metadata body is trimmed before posting, while the image payload
                            // is sent as stored.
                            params.put("metaDataJson", serverEvent.getBody().trim());
                            isSendingImage = true;

                            TSNetworkHandler tsNetworkHandler = TSNetworkHandler.getInstance(this);

                            tsNetworkHandler.getResponse(serverEvent.getUrl(), params, TSNetworkHandler.TYPE_POST, serverEvent, new TSNetworkHandler.BackgroundResponseHandler() {
                                @Override
                                public void handleBackgroundResponse(TSNetworkHandler.TSResponse response, SugarRecord extra) {
                                    // Status 100 deletes the posted image row and recurses only
                                    // while image rows remain.
                                    if (response.status == 100) {
                                        ServerImageEvent serverEvent1 = (ServerImageEvent) extra;
                                        serverEvent1.delete();
                                        isSendingImage = false;
                                        TLog.e("image success", "params" + response.response);
                                        sendBroadcast(new Intent().setAction("ACTION_BAR"));

                                        if (ServerImageEvent.listAll(ServerImageEvent.class).size() > 0) {
                                            sendImageDataToServer();
                                        }

                                    } else if (response.status == -100) {
                                        // Status -100 keeps the row and retries while the image
                                        // queue is non-empty.
                                        TLog.e("image failure", "params" + response.response);
                                        isSendingImage = false;
                                        if (ServerImageEvent.listAll(ServerImageEvent.class).size() > 0) {
                                            sendImageDataToServer();
                                        }
                                    }
                                }

                                @Override
                                public void handleResponse(TSNetworkHandler.TSResponse response) {

                                }
                            });
                        }
                    }
                } else {
                    // An empty queue clears the flag so a later call can post again.
                    isSendingImage = false;
                }
            }
        }
    }


    /**
     * The receiver ignores the intent's contents; any action in the filter triggers one send
     * attempt.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            sendDataToServer();
        }
    }

}
