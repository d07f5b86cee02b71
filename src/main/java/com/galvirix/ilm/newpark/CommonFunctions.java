/*
 * Downloads a user's shipments and master data from a mobile server, stores them as local database
 * rows, and provides a few date, file and image helpers. getAssignedShipments first purges
 * shipments that are not started and then fetches the assigned list. A ShipmentsAsync task calls
 * getShipment for each entry; each detail reply is parsed into the shipment, its stops, locations,
 * contacts, ship units and lines, packaged items and routing keys. The master data methods each
 * send one request and report through CheckMasterData with a fixed code, and getMasterData starts
 * five of them. The shared ProgressDialog and the static requesting flag link the steps of one
 * assigned-list download, and the flag blocks a second download until the first one ends. Stored
 * GPS track points are sent as one batch, or queued as a ServerEvent when they cannot be sent.
 */
package com.galvirix.ilm.newpark;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.fleet_driver.services.AppLocationService;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TSNetworkHandler;
import com.galvirix.ilm.newpark.models.AuthorizationTable;
import com.galvirix.ilm.newpark.models.Carrier;
import com.galvirix.ilm.newpark.models.CostType;
import com.galvirix.ilm.newpark.models.Currency;
import com.galvirix.ilm.newpark.models.DeclineReason;
import com.galvirix.ilm.newpark.models.DocumentDefinitions;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.EventCodes;
import com.galvirix.ilm.newpark.models.GPS;
import com.galvirix.ilm.newpark.models.Location;
import com.galvirix.ilm.newpark.models.LocationCaptureFrequencyModel;
import com.galvirix.ilm.newpark.models.Maps;
import com.galvirix.ilm.newpark.models.MudEngineer;
import com.galvirix.ilm.newpark.models.PackedItems;
import com.galvirix.ilm.newpark.models.ServerEvent;
import com.galvirix.ilm.newpark.models.ShipUnitLine;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.models.ShipmentContact;
import com.galvirix.ilm.newpark.models.ShipmentStop;
import com.galvirix.ilm.newpark.models.ShipmentUnit;
import com.galvirix.ilm.newpark.models.ThuId;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getInstance shares one instance, although the constructor is also public. The instance holds the
 * context, the dialog and the download state that the network callbacks use.
 */
public class CommonFunctions 
{

	/**
	 * With getInstance this is the context of the first caller, and every later Toast, dialog and
	 * network call made through the shared instance uses it.
	 */
	private Context mContext;
	/**
	 * Shipments that the current assigned-list download still has to fetch in detail.
	 * getAssignedShipments rebuilds this list and ShipmentsAsync reads it entry by entry.
	 */
	private List<Shipment> shipmentsToDownload = new ArrayList<>();
	/**
	 * A non-cancelable "please wait" dialog shared by the shipment downloads. It is shown when an
	 * assigned-list request starts and dismissed by whichever callback finishes or fails that
	 * request.
	 */
	private ProgressDialog progressDialog;
	private static CommonFunctions instance;
	private Boolean shipmentStatus;
	/**
	 * Static guard for getAssignedShipments. It is true from the moment the list request is sent
	 * until the last detail reports, a detail fails, or the list request fails. While it is true,
	 * further calls return at once and their listener is never called.
	 */
	private static boolean requesting=false;
	/**
	 * Holds the last picture passed to getCroppedBitmap.
	 */
	private Bitmap bitmap;
	/**
	 * Listener of the assigned-list request in progress. It is passed to ShipmentsAsync so the
	 * list can be shown once the details have reported.
	 */
	private OnshowListListener onshowListListener1;

	public CommonFunctions(Context context)
	{
		this.mContext = context;
		// The dialog is built once per instance, so every download run through the same instance
		// shows the same dialog with the same message.
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setMessage(mContext.getString(R.string.msg_please_wait));
		progressDialog.setCancelable(false);
		context.getSharedPreferences("INSP_PREF", 0);
		
	}
	
	/**
	 * Callback of getShipmentStatus. It is called only when the server answered with status 100
	 * and the reply parsed.
	 */
	public interface ValidateShipment {
		public void getShipmentValidationStatus(Boolean status);
	}

	/**
	 * Creates the shared instance on the first call. Later calls ignore their context argument and
	 * return that same instance, still bound to the first context.
	 */
	public static CommonFunctions getInstance(Context context) {

		if(instance==null) {
			instance=new CommonFunctions(context);
		}
		return instance;

	}
	/**
	 * Queues a request body and its URL as a ServerEvent stamped with the current time in
	 * milliseconds and with status true. All GPS rows are deleted first, so points now carried in
	 * the event body are not collected again as raw rows by the next sendTrackDetailsToServer.
	 */
	private static void saveEvent(JSONObject jsonObject, String name) {
		GPS.deleteAll(GPS.class);
		ServerEvent event = new ServerEvent();
		long timeOfEvent = Calendar.getInstance().getTimeInMillis();
		event.setTimeOfEvent(timeOfEvent);
		event.setStatus(true);
		event.setBody(jsonObject.toString());
		event.setUrl(name);
		event.save();

	}
	
	/**
	 * Builds a yyyyMMddHHmmss stamp from the calendar's own fields, so the calendar's time zone
	 * applies and the seconds are always written as 00. One-digit parts get a leading zero. For
	 * example, MONTH index 2 becomes "03", DATE 5 becomes "05", HOUR_OF_DAY 9 becomes "09" and
	 * MINUTE 7 becomes "07", giving the year followed by "0305090700": 14 characters for a
	 * four-digit year.
	 */
	public static String getOTMFormatDate(Calendar calendar){
		String month;
		String day;
		String hour;
		String min;
		TLog.e("Calender", " intnce:"+calendar.getTime());

		// Calendar.MONTH counts from 0, so 1 is added to give the usual month number.
		month =  String.valueOf((calendar.get(Calendar.MONTH) + 1));
		if (String.valueOf(month).length() == 1) {
			month = "0" +month;
		} else {
			month =""+ month;
		}
		if (String.valueOf(calendar.get(Calendar.DATE)).length() == 1) {
			day = "0" + calendar.get(Calendar.DATE);
		} else {
			day = "" + calendar.get(Calendar.DATE);
		}
		if (String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)).length() == 1) {
			hour = "0" + calendar.get(Calendar.HOUR_OF_DAY);
		} else {
			hour = "" + calendar.get(Calendar.HOUR_OF_DAY);
		}
		if (String.valueOf(calendar.get(Calendar.MINUTE)).length() == 1) {
			min = "0" + calendar.get(Calendar.MINUTE);
		} else {
			min = "" + calendar.get(Calendar.MINUTE);
		}
		Log.e("checkDateFormate","---->"+calendar.get(Calendar.YEAR) + month +day+ hour +min + "00");
		return calendar.get(Calendar.YEAR) + month +day+ hour +min + "00";
	}

	/**
	 * Takes seconds since the epoch, not milliseconds, because the value is multiplied by 1000
	 * before the Date is built. The output is a three-letter English month, a two-digit day and
	 * the year, in the device's default time zone. A null argument throws when it is unboxed.
	 */
	public static String getDate(Long forInt){
		Date date2 = new Date(forInt*1000);
		SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd, yyyy",
				Locale.ENGLISH);

		return sdf1.format(date2);

	}

	/**
	 * Uses the same seconds input as getDate and shows it on a 12-hour clock with an English AM/PM
	 * marker, so 13:05 local time reads "01:05 PM".
	 */
	public static String getTime(Long forInt){
		Date date2 = new Date(forInt*1000);
		SimpleDateFormat sdf1 = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

		return sdf1.format(date2);

	}
	
	/**
	 * Appends the given text to ReqResponse.txt in its folder under external storage, creating the
	 * folder and the file when they are missing. Nothing is written between calls, so entries run
	 * together unless the text carries its own line breaks. Any failure, such as missing storage
	 * access, is printed and swallowed.
	 */
	public static void printData(String request) {

		StrictMode.ThreadPolicy policy=StrictMode.getThreadPolicy();
		StrictMode.setThreadPolicy( new StrictMode.ThreadPolicy.Builder(policy).permitDiskWrites().build());
		StrictMode.setThreadPolicy(policy);


		try {

			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			writer.append(request);


			String reqData = writer.toString();
			printWriter.close();


			// save this to path
			String filePath = Environment.getExternalStorageDirectory().toString();
			File myDir = new File(filePath, "Galvirix");
			File file = new File(myDir, "ReqResponse.txt");

			// mkdir and createNewFile just return false when the folder or the file already
			// exists. The FileWriter is opened in append mode (true), so earlier entries are kept.
			myDir.mkdir();

			file.createNewFile();
			FileWriter fw = new FileWriter(file.getAbsoluteFile(), true);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(reqData);
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Get Assigned Shipments
	 * @param url
	 * @param params
	 * @param onshowListListener
	 */
	public synchronized void getAssignedShipments(String url, HashMap<String, String> params, final OnshowListListener onshowListListener) {

		// Runs only when no other assigned-list download is active. The order of steps matters:
		// the flag is set and the not-started shipments are purged before the request, so the list
		// reply rebuilds those shipments from scratch. Shipments in any other status keep their
		// rows and are matched by id below.
		if (!requesting) {

			requesting = true;
			this.onshowListListener1 = onshowListListener;
			progressDialog.show();
			shipmentsToDownload.clear();
			shipmentsToDownload = new ArrayList<>();
			TLog.d("CommanFuntins", "Params : " + params.toString());
			purgeShipments();

			// The list request is a POST to the caller's URL with the caller's params unchanged.
			TSNetworkHandler.getInstance(mContext).getResponse(url, params, TSNetworkHandler.TYPE_POST, new TSNetworkHandler.ResponseHandler() {

				@Override
				public void handleResponse(TSNetworkHandler.TSResponse response) {

					// Only a status of 100 is parsed. A status of -100 ends the download with a
					// connection toast, closes the dialog and clears the flag, but does not call
					// showList.
					if(response.status == 100) {

						TLog.d("CommonFunctions", " Server Response : " + response.response);
						JSONObject mainObject;
						try {

							mainObject = new JSONObject(response.response);

							// The reply must nest the data under dbxml:xml2sql and then
							// dbxml:TRANSACTION_SET. A missing level throws, and the catch below
							// ends the download and still shows the list.
							JSONObject jobject = mainObject.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET");


							shipmentsToDownload.clear();

							// SHIPMENTS arrives as an array for several shipments and as a plain
							// object for one, and both shapes go through the same per-shipment
							// steps. When the key is absent, JSONObject.get throws and the catch
							// ends the download. When it has some other type, nothing is queued.
							if(jobject.get("SHIPMENTS") !=null && jobject.get("SHIPMENTS") instanceof JSONArray) {

								JSONArray jsonArray = jobject.getJSONArray("SHIPMENTS");

								for(Integer i=0; i<jsonArray.length(); i++) {

									JSONObject jsonObject = jsonArray.getJSONObject(i);


									String shipmentId = jsonObject.getString("SHIPMENT_GID");

									Shipment shipment;

									// Need to store the ShipmentId, if does not exists
									if(Shipment.listAll(Shipment.class).size() != 0 && Shipment.find(Shipment.class, "shipment_id=?", shipmentId).size() != 0) {

										// A stored row with this SHIPMENT_GID is reused; after the
										// purge, only a row in some other status can still be
										// here. The status is changed on this object only: the row
										// is not saved here, and getShipment later loads the row
										// again by id.
										shipment = Shipment.find(Shipment.class, "shipment_id=?", shipmentId) .get(0);
										shipment.setStatus("ENROUTE_NOT STARTED");

									} else {

										// A new shipment takes SERVPROV_GID and I_TRANSACTION_NO
										// from the list entry. It is not saved yet; getShipment
										// copies these two values into the row it saves when the
										// detail arrives.
										shipment = new Shipment(shipmentId);
										shipment.setStatus("ENROUTE_NOT STARTED");
										shipment.setServProvGid(checkJson("SERVPROV_GID", jsonObject) );
										shipment.setTransactionNo(checkJson("I_TRANSACTION_NO", jsonObject));
										shipment.setRoutingStatus("ENROUTE_NOT STARTED");

									}

									// Both found and new shipments are queued for a detail
									// download, in reply order.
									shipmentsToDownload.add(shipment);

								}

							} else if(jobject.get("SHIPMENTS") !=null && jobject.get("SHIPMENTS") instanceof JSONObject) {

								// Applies the same steps as the array branch to a single SHIPMENTS
								// object.
								JSONObject jsonObject = jobject.getJSONObject("SHIPMENTS");

								String shipmentId = jsonObject.getString("SHIPMENT_GID");

								Shipment shipment;

								// Need to store the ShipmentId, if does not exists
								if(Shipment.listAll(Shipment.class).size() != 0 && Shipment.find(Shipment.class, "shipment_id=?", shipmentId).size() != 0) {

									shipment = Shipment.find(Shipment.class, "shipment_id=?", shipmentId) .get(0);
									shipment.setStatus("ENROUTE_NOT STARTED");

								} else {

									shipment = new Shipment(shipmentId);
									shipment.setStatus("ENROUTE_NOT STARTED");
									shipment.setServProvGid(checkJson("SERVPROV_GID", jsonObject) );
									shipment.setTransactionNo(checkJson("I_TRANSACTION_NO", jsonObject));
									shipment.setRoutingStatus("ENROUTE_NOT STARTED");

								}

								shipmentsToDownload.add(shipment);

							}


							TLog.d("GetAssi", "shipmentsToDownload" + shipmentsToDownload);
							// The detail downloads are started from an AsyncTask. The listener
							// stored above is passed in so the task can show the list once every
							// detail has reported.
							ShipmentsAsync task = new ShipmentsAsync(CommonFunctions.this.onshowListListener1);

							task.execute();

						} catch (Exception e) {

							// Any failure while parsing the list reply ends the download here: the
							// dialog is closed, the flag is cleared, and the list is shown with
							// whatever is already stored.
							progressDialog.dismiss();
							requesting = false;
							onshowListListener.showList();
						}

					} else if(response.status == -100) {

						progressDialog.dismiss();
						requesting = false;
						Toast.makeText(mContext, R.string.msg_please_check_internet_connection, Toast.LENGTH_SHORT).show();

					}

				}
			});

		}

	}

	/**
	 * Told that an assigned-list download has ended, after success, a parse failure or a failed
	 * detail, so the screen can reload from the database.
	 */
	public static interface OnshowListListener {
		public void showList();
	}

	/**
	 * Reports the end of one getShipment download. error is true after a JSON failure or a -100
	 * status.
	 */
	public static interface SyncDone {
		public void onDownloadComplete(Boolean error);
	}
	/**
	 * Walks shipmentsToDownload on a background thread and starts one getShipment per entry.
	 * Completion is counted in the callbacks: each report raises done, and a report that reaches
	 * total or carries an error closes the dialog, shows the list and clears requesting. For three
	 * shipments, the list is shown after the third success, or at the first failure.
	 */
	private class ShipmentsAsync extends AsyncTask<Void, String, Integer> {
		int total = 0;
		int done = 0;
		OnshowListListener onshowListListener;

		ShipmentsAsync(OnshowListListener onshowListListener) {
			this.onshowListListener = onshowListListener;
		}

		protected Integer doInBackground(Void... ids) {

			// total is taken before any request starts, so the check in the callback compares
			// against the full number of queued shipments.
			total = shipmentsToDownload.size();
			for(int i=0;i<shipmentsToDownload.size(); i++) {
				Shipment shipment = shipmentsToDownload.get(i);
				CommonFunctions.this.getShipment(shipment, new SyncDone() {
					@Override
					public void onDownloadComplete(Boolean error) {
						done++;
						if (done == total||error) {
							progressDialog.dismiss();
							onshowListListener.showList();
							requesting = false;

						}
						// An error also clears the flag and shows an internet-error toast, in
						// addition to the list shown above.
						if (error) {
							requesting = false;
							Toast.makeText(mContext, mContext.getResources().getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			return 0;
		}

	}
	/**
	 *
	 * Removes the Shipments whose status is not started
	 */
	public void purgeShipments() {

		// Deletes every shipment whose status is exactly "ENROUTE_NOT STARTED", along with its
		// stops, authorization rows, contacts, packed items, ship units and ship unit lines, all
		// matched on shipment_id. Exceptions are printed and swallowed, so a failure partway
		// through leaves the shipments not yet reached in place.
		try {

			List<Shipment> shpLst = Shipment.find(Shipment.class, "status= ?", "ENROUTE_NOT STARTED");
			TLog.d("purge ", "Its Executing" + shpLst);

			for(Shipment shipment:shpLst) {
				TLog.d("purge ", "Deleting " + shipment.getShipmentId());
				ShipmentStop.deleteAll(ShipmentStop.class, "shipment_id=?", shipment.getShipmentId());
				AuthorizationTable.deleteAll(AuthorizationTable.class, "shipment_id=?", shipment.getShipmentId());
				ShipmentContact.deleteAll(ShipmentContact.class, "shipment_id=?", shipment.getShipmentId());
				PackedItems.deleteAll(PackedItems.class, "shipment_id=?", shipment.getShipmentId());
				ShipmentUnit.deleteAll(ShipmentUnit.class, "shipment_id=?", shipment.getShipmentId());
				ShipUnitLine.deleteAll(ShipUnitLine.class, "shipment_id=?", shipment.getShipmentId());
				List<ShipmentStop> stopLst = ShipmentStop.find(ShipmentStop.class, "shipment_id=?", shipment.getShipmentId());
				for(ShipmentStop stop : stopLst) {
					ShipmentContact.deleteAll(ShipmentContact.class, "location_id=?", stop.getLocationGid());
				}
				Shipment.delete(shipment);
			}

			Log.d("purge", "after delerte" + Shipment.find(Shipment.class, "status=?", "ENROUTE_NOT STARTED"));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * @param shipment
	 */
	public void getShipment(final Shipment shipment, final SyncDone syncDone) {

		// Fetches and stores the full detail of one shipment, then reports through syncDone.
		// Credentials come from the first Carrier row, or else the first Driver, or else the first
		// MudEngineer. With none stored, the URL is just "/otm/getShipment". The body is
		// {"SHIPMENT_ID": id}, sent under the JSON key.
		List<Carrier> carriers = Carrier.listAll(Carrier.class);
		List<Driver> drivers = Driver.listAll(Driver.class);
		List<MudEngineer> mudEngineers = MudEngineer.listAll(MudEngineer.class);

		String auth = "";
		String baseUrl = "";
		String otmUrl = "";
		if (carriers.size() > 0) {
			Carrier carrier = carriers.get(0);
			auth = carrier.getOtmAuthCode64();
			otmUrl = carrier.getOtmUrl();
			baseUrl = carrier.getMobileServerUrl();
		} else if (drivers.size() > 0) {
			Driver driver = drivers.get(0);
			auth = driver.getOtmAuthCode64();
			baseUrl = driver.getMobileServerUrl();
			otmUrl = driver.getOtmUrl();
		} else if (mudEngineers.size() > 0) {
			MudEngineer engineer = mudEngineers.get(0);
			auth = engineer.getOtmAuthCode64();
			baseUrl = engineer.getMobileServerUrl();
			otmUrl = engineer.getOtmUrl();
		}


		String url = baseUrl + "/otm/getShipment";
		HashMap<String, String> map = new HashMap<>();
		// Adding "" turns a null URL or auth code into the text "null", so the map never holds a
		// null value.
		map.put("otm_url", otmUrl + "");
		map.put("otm_auth", auth + "");

		JSONObject getShipVals = new JSONObject();
		try {
			getShipVals.put("SHIPMENT_ID", shipment.getShipmentId());
		}catch(JSONException e){
			e.printStackTrace();
		}
		map.put("JSON",getShipVals.toString());

		TSNetworkHandler.getInstance(mContext).getResponse(url, map, TSNetworkHandler.TYPE_POST, new TSNetworkHandler.ResponseHandler() {

			@Override
			public void handleResponse(TSNetworkHandler.TSResponse response) {

				// Only a status of 100 is parsed. A status of -100 closes the dialog, reports an
				// error to syncDone and shows a retry toast.
				if(response.status == 100) {

					JSONObject buyShipmentJson = null;
					try {
						buyShipmentJson = new JSONObject(response.response);
						// Every detail field is read from the BuyShipment object. A reply without
						// that object throws here, and the catch at the end reports it as an
						// error.
						JSONObject jobject = buyShipmentJson.getJSONObject("BuyShipment");
						TLog.d("getShipmentJson", " " + jobject);

						if(!buyShipmentJson.has("BuyShipment")){
							return;
						}
					Shipment shipmentSave;

						// Need to store the ShipmentId, if does not exists
						if (Shipment.listAll(Shipment.class).size() != 0 && Shipment.find(Shipment.class, "shipment_id=?", shipment.getShipmentId()).size() != 0) {

							// The stored row is updated when one exists. Otherwise a new row
							// starts as not started and takes the list entry's service provider
							// and transaction number.
							shipmentSave = Shipment.find(Shipment.class, "shipment_id=?", shipment.getShipmentId()).get(0);

						} else {
							shipmentSave = new Shipment(shipment.getShipmentId());
							shipmentSave.setStatus("ENROUTE_NOT STARTED");
							shipmentSave.setServProvGid(shipment.getServProvGid() );
							shipmentSave.setTransactionNo(shipment.getTransactionNo());
							shipmentSave.setRoutingStatus("ENROUTE_NOT STARTED");

						}
						// Plain fields are copied through checkJson, so each becomes trimmed text,
						// a number rounded to two places, or null when the key is missing or holds
						// a boolean or JSON null.
						shipmentSave.setRemarks(checkJson("SplInstructions", jobject));
						shipmentSave.setDomain(checkJson("domainName", jobject));
						shipmentSave.setEquipment(checkJson("equipmentType", jobject));
						shipmentSave.setMode(checkJson("Mode", jobject));
						shipmentSave.setSourceLocationGID(checkJson("sourceLocationGid", jobject));
						shipmentSave.setDestinationLocationID(checkJson("destLocationGid", jobject));
						shipmentSave.setTotalNoOfStops(checkJson("numStops", jobject));
						shipmentSave.setTotalShipmentUnits(checkJson("totalShipUnitCount", jobject));
						shipmentSave.setNoOfPackages(checkJson("totalItemPackageCount", jobject));
						shipmentSave.setNoOfPackages(checkJson("totalItemPackageCount", jobject));
						shipmentSave.setTotalNumReferenceUnits(checkJson("totalNumReferenceUnits", jobject));
						shipmentSave.setTotalPackagingUnitCount(checkJson("totalPackagingUnitCount", jobject));
						shipmentSave.setFirstEquipmentGroupID(checkJson("firstEquipmentGroupGid", jobject));
						shipmentSave.setPerspective(checkJson("perspective", jobject));
						shipmentSave.setNumOrderReleases(checkJson("numOrderReleases", jobject));
						shipmentSave.setDriverGID(checkJson("driverGid", jobject));

						// DriverInvolvedParty must be an object when it is present, because
						// getJSONObject throws on any other type.
						if(checkJson("DriverInvolvedParty", jobject) != null){
							JSONObject driverObject = jobject.getJSONObject("DriverInvolvedParty");
							if (checkJson("Driver", driverObject) != null) {
								shipmentSave.setDriverName(driverObject.getString("Driver"));
							}
						}
						if(checkJson("CarrierName", jobject) != null)
							shipmentSave.setCarrierName(jobject.getString("CarrierName"));

					// Quantity objects become "value  uom" text, with two spaces and the value
					// rounded by getRoundValue. For example, {value: 1234.567, uomCode: KM} gives
					// "1234.57  KM". A missing distance stores a single space.
					if (checkJson("totalDistance", jobject) != null) {
						JSONObject jsonObjectDistance = jobject.getJSONObject("totalDistance");
						shipmentSave.setTotalDistance(getRoundValue(checkJson("value", jsonObjectDistance)) + "  " + checkJson("uomCode", jsonObjectDistance));
					} else {
						shipmentSave.setTotalDistance(" ");
					}

					// A flag is set only when its key is present: "Y" in any case gives true and
					// any other text gives false. A missing key leaves the stored value untouched.
					if(checkJson("isTankerEndorsed", jobject) != null) {

						if(jobject.getString("isTankerEndorsed").equalsIgnoreCase("Y"))
							shipmentSave.setTankerEndorsed(true);
						else
							shipmentSave.setTankerEndorsed(false);

					}

					// Cost and currency are overwritten only by non-empty values, so an empty
					// field keeps what the row already had.
					if(checkJson("ShipmentCost", jobject) != null) {

						JSONObject costObject = jobject.getJSONObject("ShipmentCost");

						if(costObject.has("value") && !costObject.getString("value").equalsIgnoreCase(""))
							shipmentSave.setCost(costObject.getString("value"));
						if(costObject.has("currency") && !costObject.getString("currency").equalsIgnoreCase(""))
							shipmentSave.setCurrency(costObject.getString("currency"));

					}

					// The utilisation percentages must be whole numbers. "85" stores 85, while
					// "85.5" or other text makes Integer.valueOf fail and stores 0; an empty value
					// also stores 0.
					if(!checkJson("WeightUtilPercentage", jobject).equalsIgnoreCase("")) {
						try {
							shipmentSave.setWeightUtilizationPercentage(Integer.valueOf(checkJson("WeightUtilPercentage", jobject)));
						} catch (NumberFormatException e) {
							shipmentSave.setWeightUtilizationPercentage(0);
						}
					} else
						shipmentSave.setWeightUtilizationPercentage(0);

					if(!checkJson("VolumeUtilPercentage", jobject).equalsIgnoreCase("")) {
						try {
							shipmentSave.setVolumeUtilizationPercentage(Integer.valueOf(checkJson("VolumeUtilPercentage", jobject)));
						} catch (NumberFormatException e) {
							shipmentSave.setVolumeUtilizationPercentage(0);
						}
					} else
						shipmentSave.setVolumeUtilizationPercentage(0);

					// loadedDistancePercentage is an object whose value is parsed the same way,
					// and a missing object stores 0.
					if(checkJson("loadedDistancePercentage", jobject) != null) {
						JSONObject jsonObjectUnloadDis = jobject.getJSONObject("loadedDistancePercentage");
						try {
							shipmentSave.setLoadedDistancePercentage(Integer.valueOf(checkJson("value", jsonObjectUnloadDis)));
						} catch (NumberFormatException e) {
							shipmentSave.setLoadedDistancePercentage(0);
						}
					} else
						shipmentSave.setLoadedDistancePercentage(0);

					if(checkJson("isHazardous", jobject) != null) {

						if(jobject.getString("isHazardous").equalsIgnoreCase("Y"))
							shipmentSave.setIsHazardous(true);
						else
							shipmentSave.setIsHazardous(false);

					}

					if(checkJson("isTemperatureControl", jobject) != null) {

						if(jobject.getString("isTemperatureControl").equalsIgnoreCase("Y"))
							shipmentSave.setTemperatureControl(true);
						else
							shipmentSave.setTemperatureControl(false);
					}

					// SHIP_UNIT_LINE is stored only when scan_level holds exactly that text, in
					// any case. Any other value, or a missing key, stores SHIP_UNIT.
					if(jobject.has("scan_level") && jobject.getString("scan_level").equalsIgnoreCase("SHIP_UNIT_LINE"))
						shipmentSave.setScanLevel("SHIP_UNIT_LINE");
					else
						shipmentSave.setScanLevel("SHIP_UNIT");

					if(checkJson("totalVolume", jobject) != null) {
						JSONObject jsonObjectTotalVolume = jobject.getJSONObject("totalVolume");
						shipmentSave.setTotalVolume(getRoundValue(checkJson("value", jsonObjectTotalVolume))+ " " + checkJson("uomCode", jsonObjectTotalVolume));
					}

					if(checkJson("totalWeight", jobject) != null) {
						JSONObject jsonObjectTotalWeight = jobject.getJSONObject("totalWeight");
						shipmentSave.setTotalWeight(getRoundValue(checkJson("value", jsonObjectTotalWeight)) + "  " + checkJson("uomCode", jsonObjectTotalWeight));
					}

					// totalNetWeight is read with get, which throws when the key is absent, so a
					// reply without it ends in the error report.
					if(jobject.get("totalNetWeight") != null) {
						JSONObject jsonObjectNetWeight = jobject.getJSONObject("totalNetWeight");
						shipmentSave.setNetWeight(getRoundValue(checkJson("value", jsonObjectNetWeight))+ "  " + checkJson("uomCode", jsonObjectNetWeight));
					}
					if(checkJson("totalNetVolume", jobject) != null) {
						JSONObject jsonObjectNetVolume = jobject.getJSONObject("totalNetVolume");
						shipmentSave.setNetVolume(getRoundValue(checkJson("value", jsonObjectNetVolume)) + "  " + checkJson("uomCode", jsonObjectNetVolume));
					}

					// When the reply lists involved parties, this shipment's contacts are deleted
					// first, so the new ones replace the stored set instead of adding to it.
					if (jobject.has("InvolvedParty")) {
						List<ShipmentContact> contacts = ShipmentContact.listAll(ShipmentContact.class);
						if (contacts.size() > 0) {
							ShipmentContact.deleteAll(ShipmentContact.class, "shipment_id=?", shipmentSave.getShipmentId());
						}
					}

					// Each party becomes a ShipmentContact tied to this shipment id. A field that
					// holds the text "null" is skipped, and phone2 is also skipped when it is
					// empty.
					if(jobject.has("InvolvedParty") && jobject.get("InvolvedParty") instanceof JSONArray) {

						JSONArray jsonArray = jobject.getJSONArray("InvolvedParty");
						for (int i=0;i<jsonArray.length();i++) {

							JSONObject jObject = jsonArray.getJSONObject(i);

							ShipmentContact shipmentContact = new ShipmentContact();
							shipmentContact.setShipmentId(shipment.getShipmentId());

							if(jObject.has("firstName") && !jObject.getString("firstName").equalsIgnoreCase("null"))
								shipmentContact.setFirstName(jObject.getString("firstName"));

							if(jObject.has("lastName") && !jObject.getString("lastName").equalsIgnoreCase("null"))
								shipmentContact.setLastName(jObject.getString("lastName"));

							if(jObject.has("InvolvedPartyQualGid") && !jObject.getString("InvolvedPartyQualGid").equalsIgnoreCase("null"))
								shipmentContact.setInvolvedPartyQualGid(jObject.getString("InvolvedPartyQualGid"));

							if(jObject.has("emailAddress") && !jObject.getString("emailAddress").equalsIgnoreCase("null"))
								shipmentContact.setEmail(jObject.getString("emailAddress"));

							if(jObject.has("contactGid") && !jObject.getString("contactGid").equalsIgnoreCase("null"))
								shipmentContact.setContactGid(jObject.getString("contactGid"));

							if(jObject.has("jobTitle") && !jObject.getString("jobTitle").equalsIgnoreCase("null"))
								shipmentContact.setJobTitle(jObject.getString("jobTitle"));

							if(jObject.has("languageSpoken") && !jObject.getString("languageSpoken").equalsIgnoreCase("null"))
								shipmentContact.setLanguage(jObject.getString("languageSpoken"));

							if(jObject.has("phone1") && !jObject.getString("phone1").equalsIgnoreCase("null"))
								shipmentContact.setPhoneNo1(jObject.getString("phone1"));

							if(jObject.has("phone2") && !jObject.getString("phone2").equalsIgnoreCase("null") && !jObject.getString("phone2").equalsIgnoreCase(""))
								shipmentContact.setPhoneNo2(jObject.getString("phone2"));

							if(jObject.has("isPrimaryContact") && !jObject.getString("isPrimaryContact").equalsIgnoreCase("null"))
								shipmentContact.setIsPrimaryContact(jObject.getString("isPrimaryContact"));

							shipmentContact.save();

						}

					} else if (jobject.has("InvolvedParty") && jobject.get("InvolvedParty") instanceof JSONObject) {

						// Applies the same mapping to a single InvolvedParty object.
						JSONObject jObject = jobject.getJSONObject("InvolvedParty");

						ShipmentContact shipmentContact = new ShipmentContact();
						shipmentContact.setShipmentId(shipment.getShipmentId());

						if(jObject.has("firstName") && !jObject.getString("firstName").equalsIgnoreCase("null"))
							shipmentContact.setFirstName(jObject.getString("firstName"));

						if(jObject.has("lastName") && !jObject.getString("lastName").equalsIgnoreCase("null"))
							shipmentContact.setLastName(jObject.getString("lastName"));

						if(jObject.has("InvolvedPartyQualGid") && !jObject.getString("InvolvedPartyQualGid").equalsIgnoreCase("null"))
							shipmentContact.setInvolvedPartyQualGid(jObject.getString("InvolvedPartyQualGid"));

						if(jObject.has("emailAddress") && !jObject.getString("emailAddress").equalsIgnoreCase("null"))
							shipmentContact.setEmail(jObject.getString("emailAddress"));

						if(jObject.has("contactGid") && !jObject.getString("contactGid").equalsIgnoreCase("null"))
							shipmentContact.setContactGid(jObject.getString("contactGid"));

						if(jObject.has("jobTitle") && !jObject.getString("jobTitle").equalsIgnoreCase("null"))
							shipmentContact.setJobTitle(jObject.getString("jobTitle"));

						if(jObject.has("languageSpoken") && !jObject.getString("languageSpoken").equalsIgnoreCase("null"))
							shipmentContact.setLanguage(jObject.getString("languageSpoken"));

						if(jObject.has("phone1") && !jObject.getString("phone1").equalsIgnoreCase("null"))
							shipmentContact.setPhoneNo1(jObject.getString("phone1"));

						if(jObject.has("phone2") && !jObject.getString("phone2").equalsIgnoreCase("null") && !jObject.getString("phone2").equalsIgnoreCase(""))
							shipmentContact.setPhoneNo2(jObject.getString("phone2"));

						if(jObject.has("isPrimaryContact") && !jObject.getString("isPrimaryContact").equalsIgnoreCase("null"))
							shipmentContact.setIsPrimaryContact(jObject.getString("isPrimaryContact"));

						shipmentContact.save();
					}

					if (checkJson("earliestShipemtnsSizeime", jobject) != null && checkJson("date", jobject.getJSONObject("earliestStartTime")) != null) {
						shipmentSave.setEarliestStartTime(jobject.getJSONObject("earliestStartTime").getString("date"));
					} else
						shipmentSave.setEarliestStartTime("");

					// Start, end and latest-start times take the date text of their nested
					// objects. An empty string is stored when the object or its date is missing.
					if (checkJson("startTime", jobject) != null && checkJson("date", jobject.getJSONObject("startTime")) != null) {
						shipmentSave.setStartDate(checkJson("date", jobject.getJSONObject("startTime")));
					} else
						shipmentSave.setStartDate("");

					if (checkJson("endTime", jobject) != null && checkJson("date", jobject.getJSONObject("endTime")) != null) {
						shipmentSave.setEndDate(checkJson("date", jobject.getJSONObject("endTime")));
					} else
						shipmentSave.setEndDate("");

					if (checkJson("latestStartTime", jobject) != null && checkJson("date", jobject.getJSONObject("latestStartTime")) != null) {
						shipmentSave.setLatestStartTime(checkJson("date", jobject.getJSONObject("latestStartTime")));
					} else
						shipmentSave.setLatestStartTime("");

					// Unloaded and loaded distances keep the server's value unrounded, stored as
					// "value  uom".
					if (checkJson("unloadedDistance", jobject) != null && checkJson("value", jobject.getJSONObject("unloadedDistance")) != null) {
						JSONObject ud = jobject.getJSONObject("unloadedDistance");
						shipmentSave.setUnloadedDistance(checkJson("value", ud) + "  " + checkJson("uomCode", ud));
					} else
						shipmentSave.setUnloadedDistance("");

					if (checkJson("loadedDistance", jobject) != null && checkJson("value", jobject.getJSONObject("loadedDistance")) != null) {
						JSONObject ld = jobject.getJSONObject("loadedDistance");
						shipmentSave.setLoadedDistance(checkJson("value", ld) + "  " + checkJson("uomCode", ld));
					} else
						shipmentSave.setLoadedDistance("");

					// The shipment is saved before stops and locations are parsed. It is saved
					// again in the stop loop, where source and destination are worked out.
					shipmentSave.save();

						TLog.e("CommonFunctions", "SavedShipment" + shipmentSave);
						// Ship units are parsed next. Their failures are caught inside
						// parseAndLoadShipUnits, so they do not stop the rest of this download.
						parseAndLoadShipUnits(jobject, shipment.getShipmentId());

						// Stops are rebuilt only when shipmentStop is an array: the old stops are
						// deleted and each entry is saved with isVisited set to "false". A single
						// stop sent as an object skips this block, and the stored stops stay as
						// they were.
						if (jobject.has("shipmentStop") && jobject.get("shipmentStop") instanceof JSONArray) {

							JSONArray jsonArray = jobject.getJSONArray("shipmentStop");
							TLog.d("shipmentStopJsonArray", "size" + jsonArray.length());

							ShipmentStop.deleteAll(ShipmentStop.class, "shipment_id=?", shipmentSave.getShipmentId());
							List<ShipmentStop> shipmentStops = new ArrayList<>();

							boolean sourceIsNFR = false;
							for (Integer i = 0; i < jsonArray.length(); i++) {

								JSONObject jsonStops = jsonArray.getJSONObject(i);

								ShipmentStop shipmentStop = new ShipmentStop();
								shipmentStop.setShipmentId(shipmentSave.getShipmentId());

								// An empty stopNum stores 0 and a missing one leaves the default.
								// A non-numeric value makes Integer.valueOf throw.
								if (checkJson("stopNum", jsonStops) != null) {

									if (checkJson("stopNum", jsonStops).equalsIgnoreCase("")) {

										shipmentStop.setStopNum(0);

									} else {
										shipmentStop.setStopNum(Integer.valueOf(checkJson("stopNum", jsonStops)));
									}
								}

								if (jsonStops.has("plannedArrival") && jsonStops.get("plannedArrival") instanceof JSONObject) {
									Log.e("checkPlannedDate","---->"+jsonStops.getJSONObject("plannedArrival").getString("date"));
									shipmentStop.setPlannedArrival(jsonStops.getJSONObject("plannedArrival").getString("date"));
								}
								if (jsonStops.has("estimatedArrival") && jsonStops.get("estimatedArrival") instanceof JSONObject) {
									Log.e("checkPlannedDate","---->"+jsonStops.getJSONObject("estimatedArrival").getString("date"));
									shipmentStop.setEstimatedArrival(jsonStops.getJSONObject("estimatedArrival").getString("date"));
								}

								// Departure times are first stored as checkJson text, which for an
								// object is its whole JSON text. They are then replaced by the
								// date field when the value is an object.
								shipmentStop.setPlannedDeparture(checkJson("plannedDeparture", jsonStops));
								shipmentStop.setEstimatedDeparture(checkJson("estimatedDeparture", jsonStops));

								if (jsonStops.has("estimatedArrival") && jsonStops.get("estimatedArrival") instanceof JSONObject) {
									Log.e("checkPlannedDate","---->"+jsonStops.getJSONObject("estimatedArrival").getString("date"));
									shipmentStop.setEstimatedArrival(jsonStops.getJSONObject("estimatedArrival").getString("date"));
								}
								if (jsonStops.has("plannedDeparture") && jsonStops.get("plannedDeparture") instanceof JSONObject) {
									Log.e("checkPlannedDate","---->"+jsonStops.getJSONObject("plannedDeparture").getString("date"));
									shipmentStop.setPlannedDeparture(jsonStops.getJSONObject("plannedDeparture").getString("date"));
								}
								if (jsonStops.has("estimatedDeparture") && jsonStops.get("estimatedDeparture") instanceof JSONObject) {
									Log.e("checkPlannedDate","---->"+jsonStops.getJSONObject("estimatedDeparture").getString("date"));
									shipmentStop.setEstimatedDeparture(jsonStops.getJSONObject("estimatedDeparture").getString("date"));
								}


								// finding source and destination of the shipment..

								shipmentStop.setLocationGid(checkJson("locationGid", jsonStops));
								shipmentStop.setStopType(checkJson("stopType", jsonStops));
								// distFromPrevStop must be present, because get throws otherwise.
								// It is stored as value and uom with no space between them, so
								// {value: 12.5, uomCode: MI} gives "12.5MI".
								if (jsonStops.get("distFromPrevStop") != null) {
									JSONObject jo = jsonStops.getJSONObject("distFromPrevStop");
									shipmentStop.setDistFromPrevStop(checkJson("value", jo) + "" + checkJson("uomCode", jo));
								} else {
									shipmentStop.setDistFromPrevStop("");
								}
								// An NFR type on stop 1 is recorded so the second pass can
								// renumber the stops for display.
								if (shipmentStop.getStopNum() == 1) {


									if (shipmentStop.getStopType().equalsIgnoreCase("NFR")) {
										sourceIsNFR = true;
									}
								}
								// Makes a first choice of destination: the stop whose number
								// equals the number of stops in the reply.
								if (shipmentStop.getStopNum() == jsonArray.length()) {
									shipmentSave.setDestinationLocationID(shipmentStop.getLocationGid());
								}
								shipmentStop.setIsVisited("false");
								shipmentStop.save();
								shipmentStops.add(shipmentStop);
								TLog.d("shipmentStopDJsonObject", "Object Value" + jsonStops.toString());


							}
							// When the first stop is NFR, display numbers shift down by one and
							// stop 2 becomes the source. Otherwise stop 1 is the source and the
							// numbers stay as they are. The last-numbered stop becomes the
							// destination unless it is NFR, in which case the first pass's choice
							// stands. Four stops with an NFR first stop display as 0 to 3, with
							// stop 2 as the source.
							for (ShipmentStop shipmentStop : shipmentStops) {

								if (sourceIsNFR) {
									shipmentStop.setDisplayStopNum(shipmentStop.getStopNum() - 1);
									if (shipmentStop.getStopNum() == 2) {
										shipmentSave.setSourceLocationGID(shipmentStop.getLocationGid());
									}
								} else {
									if (shipmentStop.getStopNum() == 1) {
										shipmentSave.setSourceLocationGID(shipmentStop.getLocationGid());
									}
									shipmentStop.setDisplayStopNum(shipmentStop.getStopNum());
								}

								if (shipmentStop.getStopNum() == shipmentStops.size() && !shipmentStop.getStopType().equalsIgnoreCase("NFR"))
									shipmentSave.setDestinationLocationID(shipmentStop.getLocationGid());
								TLog.d("shipmentStopDJsonObject", "Object Value" + shipmentStop.toString());

								shipmentStop.save();
								shipmentSave.save();
							}

						}


					// Location must be an array here. A missing key or a single object makes
					// getJSONArray throw, which reports the download as an error.
					JSONArray locationJsonArray = jobject.getJSONArray("Location");
					for (int i=0; i< locationJsonArray.length(); i++) {


						JSONObject locObj = locationJsonArray.getJSONObject(i);

						Location location;
						// Locations are shared rows keyed by location_gid. An existing row is
						// updated and its shipmentId changed to this shipment, so a location used
						// by two shipments points at whichever one was downloaded last.
						if (Location.listAll(Location.class).size() != 0 && Location.find(Location.class, "location_gid=?", locObj.getString("locationGid")).size() != 0) {

							location = Location.find(Location.class, "location_gid=?", locObj.getString("locationGid")).get(0);

						} else {

							location = new Location();

						}

						location.setShipmentId(shipment.getShipmentId());
						location.setLocationGid(checkJson("locationGid", locObj));
						location.setLocationName(checkJson("locationName", locObj));
						location.setCity(checkJson("city", locObj));
						location.setCountryCode3Gid(checkJson("countryCode3Gid", locObj));
						location.setTimeZoneGid(checkJson("timeZoneGid", locObj));
						// lat and lon are required numbers. getDouble throws when either is
						// missing, which ends the download with an error.
						location.setLatitude(locObj.getDouble("lat"));
						location.setLongitude(locObj.getDouble("lon"));
						location.setProvince(checkJson("province", locObj));
						location.setProvinceCode(checkJson("provinceCode", locObj));
						location.setPostalCode(checkJson("postalCode", locObj));
						// geoFence must hold an integer or whole-number text. A decimal such as
						// 1.5 becomes "1.5" through checkJson and fails Integer.parseInt.
						if(locObj.has("geoFence")) {
							location.setUnitGeoFence(checkJson("geoFenceUom", locObj));
							location.setGeoFence(Integer.parseInt(checkJson("geoFence", locObj)));
						}
						// locationAddress may be plain text, an object with one AddressLines
						// object, or an object with an AddressLines array. In the array case only
						// entries 0 and 1 are used, each only when its lineSequence is "1" or "2"
						// respectively, and each gets a trailing comma.
						if (locObj.get("locationAddress") != null && locObj.get("locationAddress") instanceof String) {

							location.setAddressLine1(locObj.getString("locationAddress"));

						} else if (locObj.getJSONObject("locationAddress").get("AddressLines")!=null && locObj.getJSONObject("locationAddress").get("AddressLines") instanceof JSONObject) {

							location.setAddressLine1(locObj.getJSONObject("locationAddress").getJSONObject("AddressLines").getString("addressLine"));

						} else if (locObj.getJSONObject("locationAddress").get("AddressLines")!=null && locObj.getJSONObject("locationAddress").get("AddressLines") instanceof JSONArray) {

							JSONArray objects = locObj.getJSONObject("locationAddress").getJSONArray("AddressLines");

							for(int k=0; k<objects.length(); k++) {

								if(k == 0) {

									JSONObject addObj = objects.getJSONObject(0);
									if(addObj.has("lineSequence") && addObj.getString("lineSequence").equalsIgnoreCase("1")) {
										location.setAddressLine1(addObj.getString("addressLine") + ",");
									}

								}

								if(k == 1) {

									JSONObject addObj = objects.getJSONObject(1);
									if(addObj.has("lineSequence") && addObj.getString("lineSequence").equalsIgnoreCase("2")) {
										location.setAddressLine2(addObj.getString("addressLine") + ",");
									}

								}

							}

						}

						location.save();
						Log.e("checkLocationModel","---->"+location.toString());

						// This location's contacts are deleted and rebuilt from primaryContact and
						// SecondaryContact, each of which may be an object or an array.
						if (ShipmentContact.listAll(ShipmentContact.class).size() > 0) {

							ShipmentContact.deleteAll(ShipmentContact.class, "location_id=?", location.getLocationGid());

						}

						if(locObj.has("primaryContact") && locObj.get("primaryContact") instanceof JSONObject) {

							parseContact(locObj.getJSONObject("primaryContact"), location, "Primary");

						}  else if(locObj.has("primaryContact") && locObj.get("primaryContact") instanceof JSONArray) {

							JSONArray primaryContactArray = locObj.getJSONArray("primaryContact");
							for (int j=0; j<primaryContactArray.length(); j++) {

								parseContact(primaryContactArray.getJSONObject(j), location, "Primary");

							}

						}

						if(locObj.has("SecondaryContact") && locObj.get("SecondaryContact") instanceof JSONObject) {

							parseContact(locObj.getJSONObject("SecondaryContact"), location, "SecondaryContact");

						} else if(locObj.has("SecondaryContact") && locObj.get("SecondaryContact") instanceof JSONArray) {
							JSONArray secondaryArray = locObj.getJSONArray("SecondaryContact");
							for (int j=0; j<secondaryArray.length(); j++) {

								parseContact(secondaryArray.getJSONObject(j), location, "SecondaryContact");

							}
						}

					}

					// Packaged items and routing keys are parsed last. Both methods catch their
					// own JSON errors, and success is reported only after they return.
					parsePackegedItems(jobject, shipment.getShipmentId());
					parseKeysForRoute(jobject, shipmentSave);

					syncDone.onDownloadComplete(false);

					} catch (JSONException e) {
						// Any JSON error above, including a missing required key, clears
						// requesting and closes the dialog before the error is reported, so
						// ShipmentsAsync shows the list at once.
						requesting = false;
						progressDialog.dismiss();
						syncDone.onDownloadComplete(true);
						e.printStackTrace();
					}

				} else if(response.status == -100) {
					progressDialog.dismiss();
					syncDone.onDownloadComplete(true);
					Toast.makeText(mContext, "Please try again..", Toast.LENGTH_SHORT).show();

				}


			}

		});

	}

	/**
	 * Builds a contact for a location and stores s as its isPrimaryContact value: "Primary" or
	 * "SecondaryContact" as called here. The contact is saved only when the JSON has a phone1 or
	 * phone2 key and at least one name is non-blank, so a contact with only an email address is
	 * dropped.
	 */
	private void parseContact(JSONObject jObject2, Location location, String s) {

		try {


			ShipmentContact contact = new ShipmentContact();
			contact.setLocationId(location.getLocationGid());
			contact.setLocationName(location.getLocationName());

			if(jObject2.has("firstName") && !jObject2.getString("firstName").equalsIgnoreCase("null"))
				contact.setFirstName(jObject2.getString("firstName"));

			if(jObject2.has("lastName") && !jObject2.getString("lastName").equalsIgnoreCase("null"))
				contact.setLastName(jObject2.getString("lastName"));

			if(jObject2.has("jobTitle") && !jObject2.getString("jobTitle").equalsIgnoreCase("null"))
				contact.setJobTitle(jObject2.getString("jobTitle"));

			if(jObject2.has("phone1") && jObject2.getString("phone1") !=null && !jObject2.getString("phone1").equalsIgnoreCase(""))
				contact.setPhoneNo1(jObject2.getString("phone1"));

			if(jObject2.has("phone2") && jObject2.getString("phone2") !=null && !jObject2.getString("phone2").equalsIgnoreCase(""))
				contact.setPhoneNo2(jObject2.getString("phone2"));

			if(jObject2.has("contactGid") && jObject2.getString("contactGid") !=null)
				contact.setContactGid(jObject2.getString("contactGid"));

			if(jObject2.has("emailAddress") && jObject2.getString("emailAddress") !=null)
				contact.setEmail(jObject2.getString("emailAddress"));

			if(jObject2.has("languageSpoken") && jObject2.getString("languageSpoken") !=null)
				contact.setLanguage(jObject2.getString("languageSpoken"));

			contact.setIsPrimaryContact(s);

			if(jObject2.has("phone1") || jObject2.has("phone2")) {
				if(!contact.getFirstName().trim().equalsIgnoreCase("") || !contact.getLastName().trim().equalsIgnoreCase(""))
					contact.save();
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * getting Special Keys for Routing Guide
	 * @param jobject
	 */
	private void parseKeysForRoute(JSONObject jobject, Shipment shipmentSave) {

		// Reads the ShipmentRefnum qualifiers into the shipment's routing settings. A single
		// object is wrapped in a one-entry array so both shapes share the loop. Each entry sets at
		// most one field, chosen by an exact-case match on RefnumQualifier, and unknown qualifiers
		// are ignored. Numeric settings go through Float.valueOf or getInt, so HERE_HEIGHT "4.1"
		// stores 4.1f.
		if(jobject.has("ShipmentRefnum")){
			JSONArray jsonArray = new JSONArray();
			try{
				if(jobject.get("ShipmentRefnum") instanceof JSONArray) {

					jsonArray = jobject.getJSONArray("ShipmentRefnum");

				} else if(jobject.get("ShipmentRefnum") instanceof JSONObject) {

					JSONObject jsonObject = jobject.getJSONObject("ShipmentRefnum");
					jsonArray.put(jsonObject);

				}

				for(int i=0; i<jsonArray.length(); i++) {

					JSONObject jsonObject = jsonArray.getJSONObject(i);

					if (jsonObject.has("RefnumQualifier") && jsonObject.getString("RefnumQualifier").equals("HERE_HAZARDOUS_GOODS") && jsonObject.has("RefnumValue")) {
						shipmentSave.setShippedHazardousGoods(jsonObject.getString("RefnumValue"));
					}

					if (jsonObject.has("RefnumQualifier") && jsonObject.getString("RefnumQualifier").equals("HERE_TUNNEL_CATEGORY") && jsonObject.has("RefnumValue")) {
						shipmentSave.setTunnelCategory(jsonObject.getString("RefnumValue"));
					}

					if (jsonObject.has("RefnumQualifier") && jsonObject.getString("RefnumQualifier").equals("HERE_MODE") && jsonObject.has("RefnumValue")) {
						shipmentSave.setHereMode(jsonObject.getString("RefnumValue"));
					}

					if (jsonObject.has("RefnumQualifier") && jsonObject.getString("RefnumQualifier").equals("HERE_TRAILERS_COUNT") && jsonObject.has("RefnumValue")) {
						shipmentSave.setTrailerCount(jsonObject.getInt("RefnumValue"));
					}

					if (jsonObject.has("RefnumQualifier") && jsonObject.getString("RefnumQualifier").equals("HERE_LIMITED_WEIGHT") && jsonObject.has("RefnumValue")) {
						shipmentSave.setLimitedWeight(Float.valueOf(jsonObject.getString("RefnumValue")));
					}

					if (jsonObject.has("RefnumQualifier") && jsonObject.getString("RefnumQualifier").equals("HERE_HEIGHT") && jsonObject.has("RefnumValue")) {
						shipmentSave.setHeight(Float.valueOf(jsonObject.getString("RefnumValue")));
					}

					if (jsonObject.has("RefnumQualifier") && jsonObject.getString("RefnumQualifier").equals("HERE_WIDTH") && jsonObject.has("RefnumValue")) {
						shipmentSave.setWidth(Float.valueOf(jsonObject.getString("RefnumValue")));
					}

					if (jsonObject.has("RefnumQualifier") && jsonObject.getString("RefnumQualifier").equals("HERE_LENGTH") && jsonObject.has("RefnumValue")) {
						shipmentSave.setLength(Float.valueOf(jsonObject.getString("RefnumValue")));
					}

					if (jsonObject.has("RefnumQualifier") && jsonObject.getString("RefnumQualifier").equals("HERE_TRUCK_TYPE") && jsonObject.has("RefnumValue")) {
						shipmentSave.setTruckType(jsonObject.getString("RefnumValue"));
					}

					if (jsonObject.has("RefnumQualifier") && jsonObject.getString("RefnumQualifier").equals("HERE_WEIGHT_PER_AXLE") && jsonObject.has("RefnumValue")) {
						shipmentSave.setWeightPerAxle(Float.valueOf(jsonObject.getString("RefnumValue")));
					}

					if (jsonObject.has("RefnumQualifier") && jsonObject.getString("RefnumQualifier").equals("HERE_TRANSPORT_MODE") && jsonObject.has("RefnumValue")) {
						shipmentSave.setTransportMode(jsonObject.getString("RefnumValue"));
					}

					if (jsonObject.has("RefnumQualifier") && jsonObject.getString("RefnumQualifier").equals("HERE_TRAFFIC_MODE") && jsonObject.has("RefnumValue")) {
						shipmentSave.setTrafficEnabled(jsonObject.getString("RefnumValue"));
					}

					if (jsonObject.has("RefnumQualifier") && jsonObject.getString("RefnumQualifier").equals("HERE_ROUTE_TYPE") && jsonObject.has("RefnumValue")) {
						shipmentSave.setRouteType(jsonObject.getString("RefnumValue"));
					}

					// The shipment is saved after every entry, so settings read before a failing
					// entry are kept.
					shipmentSave.save();

				}
			}catch (JSONException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds one PackedItems row per PackagedItem entry that has a PackagedItemGid; PackagedItem may
	 * be an array or a single object. Rows are inserted without a lookup, so each download of a
	 * shipment adds a new set unless the earlier rows were removed, as purgeShipments does for
	 * shipments that are not started. IsHazardous is read with getString, so an entry without it
	 * throws and the catch skips all later entries.
	 */
	private void parsePackegedItems(JSONObject jobject, String shipmentId) {

		try {

			if(checkJson("PackagedItem", jobject) != null && jobject.get("PackagedItem") instanceof JSONArray) {

				JSONArray jsArray = jobject.getJSONArray("PackagedItem");
				for(Integer i=0; i<jsArray.length(); i++) {

					JSONObject jsonObject = jsArray.getJSONObject(i);
					if (jsonObject.get("PackagedItemGid") != null) {

						String packageId = jsonObject.getString("PackagedItemGid");
						String isHazardous = jsonObject.getString("IsHazardous");

						PackedItems packItems = new PackedItems();
						packItems.setIsHazardous(isHazardous);
						packItems.setPackagedItemGid(packageId);
						packItems.setShipmentId(shipmentId);
						packItems.save();

					}

				}

			} else if(checkJson("PackagedItem", jobject) != null && jobject.get("PackagedItem") instanceof JSONObject) {

				JSONObject jsonObject = jobject.getJSONObject("PackagedItem");

				if (jsonObject.get("PackagedItemGid") != null) {

					String packageId = jsonObject.getString("PackagedItemGid");
					String isHazardous = jsonObject.getString("IsHazardous");

					PackedItems packItems = new PackedItems();
					packItems.setIsHazardous(isHazardous);
					packItems.setPackagedItemGid(packageId);
					packItems.setShipmentId(shipmentId);
					packItems.save();

				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Inserts or updates ship units and their lines for one shipment. A unit is matched on
	 * ship_unit_gid and shipment_id, and a line on ship_unit_id, shipment_id and
	 * s_ship_unit_line_no; a match is updated, otherwise a row is created, and new lines are typed
	 * PLANNED. Every download resets the actual pickup and drop counts to 0. The size, weight and
	 * volume objects must be present: a missing one throws, and the final catch skips the
	 * remaining units.
	 */
	private void parseAndLoadShipUnits(final JSONObject jsonObj, String shipmentId) {


		try {

			if(checkJson("sShipUnit", jsonObj) != null && jsonObj.get("sShipUnit") instanceof JSONArray) {

				JSONArray jsArray = jsonObj.getJSONArray("sShipUnit");

				for(Integer i = 0; i<jsArray.length(); i++) {

					ShipmentUnit shipUnit;
					JSONObject jsonObject = jsArray.getJSONObject(i);


					if(ShipmentUnit.find(ShipmentUnit.class, "ship_unit_gid=? and shipment_id=? ", jsonObject.getString("sShipUnitGid"), shipmentId).size()!=0) {

						shipUnit = ShipmentUnit.find(ShipmentUnit.class, "ship_unit_gid=? and shipment_id=? ", jsonObject.getString("sShipUnitGid"), shipmentId).get(0);
					}else {
						shipUnit = new ShipmentUnit();
						shipUnit.setShipmentId(shipmentId);
					}
					shipUnit.setShipUnitCount(checkJson("shipUnitCount",jsonObject));
					shipUnit.setActualCountAtDrop(0);
					shipUnit.setActualCountAtPickUp(0);
					if (jsonObject.get("sShipUnitGid") !=null) {

						shipUnit.setShipUnitGid(jsonObject.getString("sShipUnitGid"));
						shipUnit.setShipFrom(checkJson("shipFrom", jsonObject));
						shipUnit.setShipTo(checkJson("shipTo", jsonObject));
						shipUnit.setTransportHandlingUnitGid(checkJson("transportHandlingUnitGid", jsonObject));
						shipUnit.setUnitWidth(checkJson("value", jsonObject.getJSONObject("unitLength")) + " " + checkJson("uomCode", jsonObject.getJSONObject("unitLength")));
						shipUnit.setUnitWidth(checkJson("value", jsonObject.getJSONObject("unitWidth")) + " " + checkJson("uomCode", jsonObject.getJSONObject("unitWidth")));
						shipUnit.setUnitHeight(checkJson("value", jsonObject.getJSONObject("unitHeight")) + " " + checkJson("uomCode", jsonObject.getJSONObject("unitHeight")));
						shipUnit.setTotalWeight(getRoundValue(checkJson("value", jsonObject.getJSONObject("totalWeight"))) + " " + checkJson("uomCode", jsonObject.getJSONObject("totalWeight")));
						shipUnit.setTotalVolume(getRoundValue(checkJson("value", jsonObject.getJSONObject("totalVolume"))) + " " + checkJson("uomCode", jsonObject.getJSONObject("totalVolume")));
						shipUnit.setTotalGrossVolume(getRoundValue(checkJson("value", jsonObject.getJSONObject("totalGrossVolume"))) + " " + checkJson("uomCode", jsonObject.getJSONObject("totalGrossVolume")));

						if(checkJson("sShipUnitLine", jsonObject) != null && jsonObject.get("sShipUnitLine") instanceof JSONArray) {

							JSONArray jsonArray = jsonObject.getJSONArray("sShipUnitLine");

							for(int j=0; j<jsonArray.length(); j++) {

								ShipUnitLine shipUnitLine;
								JSONObject lineObject = jsonArray.getJSONObject(j);

								// The line's ship_unit_id holds the unit's own GID, so each line
								// is found again under its unit on later downloads.
								if(ShipUnitLine.findWithQuery(ShipUnitLine.class, " select * from ship_unit_line where ship_unit_id=? and shipment_id = ? and s_ship_unit_line_no=?  ", jsonObject.getString("sShipUnitGid"), shipmentId, checkJson("sShipUnitLineNo", lineObject)).size() != 0) {
									shipUnitLine = ShipUnitLine.findWithQuery(ShipUnitLine.class, " select * from ship_unit_line where ship_unit_id=? and shipment_id = ? and s_ship_unit_line_no=?  ", jsonObject.getString("sShipUnitGid"), shipmentId, checkJson("sShipUnitLineNo", lineObject)).get(0);

								} else {

									shipUnitLine = new ShipUnitLine();
									shipUnitLine.setsShipUnitLineNo(checkJson("sShipUnitLineNo", lineObject));
									shipUnitLine.setShipUnitId(shipUnit.getShipUnitGid());
									shipUnitLine.setShipmentId(shipmentId);
									shipUnitLine.setType("PLANNED");

								}

								shipUnitLine.setItemDescription(checkJson("ItemDescription", lineObject));
								shipUnitLine.setUom(checkJson("UOM", lineObject));
								shipUnitLine.setCustomerOrderNo(checkJson("CustomerOrderNo", lineObject));
								shipUnitLine.setPackagedItemGid(checkJson("packagedItemGid", lineObject));
								shipUnitLine.setOrderReleaseGid(checkJson("orderReleaseGid", lineObject));
								shipUnitLine.setOrLineGid(checkJson("orLineGid", lineObject));
								shipUnitLine.setPackagedItemCount(checkJson("packagedItemCount", lineObject));
								shipUnitLine.setPackagingUnitCount(checkJson("packagingUnitCount", lineObject));
								shipUnitLine.setActualPackagedItemCountAtPickUp(0);
								shipUnitLine.setActualPackagedItemCountAtDrop(0);
								shipUnitLine.setActualThuAtPickUp(0);
								shipUnitLine.setActualThuAtDrop(0);

								shipUnitLine.save();

							}
							TLog.d("AssignedShipents", "ShipUnitLines : " + jsArray.toString());

						} else if(checkJson("sShipUnitLine", jsonObject) != null && jsonObject.get("sShipUnitLine") instanceof JSONObject) {

							ShipUnitLine shipUnitLine;
							JSONObject lineObject = jsonObject.getJSONObject("sShipUnitLine");


							if(ShipUnitLine.findWithQuery(ShipUnitLine.class, " select * from ship_unit_line where ship_unit_id=? and shipment_id = ? and s_ship_unit_line_no=?  ", jsonObject.getString("sShipUnitGid"), shipmentId, checkJson("sShipUnitLineNo", lineObject)).size() != 0) {
								shipUnitLine = ShipUnitLine.findWithQuery(ShipUnitLine.class, " select * from ship_unit_line where ship_unit_id=? and shipment_id = ? and s_ship_unit_line_no=?  ", jsonObject.getString("sShipUnitGid"), shipmentId, checkJson("sShipUnitLineNo", lineObject)).get(0);

							} else {

								shipUnitLine = new ShipUnitLine();
								shipUnitLine.setsShipUnitLineNo(checkJson("sShipUnitLineNo", lineObject));
								shipUnitLine.setShipUnitId(shipUnit.getShipUnitGid());
								shipUnitLine.setShipmentId(shipmentId);
								shipUnitLine.setType("PLANNED");

							}

							shipUnitLine.setItemDescription(checkJson("ItemDescription", lineObject));
							shipUnitLine.setUom(checkJson("UOM", lineObject));
							shipUnitLine.setCustomerOrderNo(checkJson("CustomerOrderNo", lineObject));
							shipUnitLine.setPackagedItemGid(checkJson("packagedItemGid", lineObject));
							shipUnitLine.setOrderReleaseGid(checkJson("orderReleaseGid", lineObject));
							shipUnitLine.setOrLineGid(checkJson("orLineGid", lineObject));
							shipUnitLine.setPackagedItemCount(checkJson("packagedItemCount", lineObject));
							shipUnitLine.setActualPackagedItemCountAtPickUp(0);
							shipUnitLine.setActualPackagedItemCountAtDrop(0);
							shipUnitLine.setActualThuAtPickUp(0);
							shipUnitLine.setActualThuAtDrop(0);
							shipUnitLine.setPackagingUnitCount(checkJson("packagingUnitCount", lineObject));

							shipUnitLine.save();
						}

					shipUnit.save();

					}

				}

			} else if(checkJson("sShipUnit", jsonObj) != null && jsonObj.get("sShipUnit") instanceof JSONObject) {

				// Applies the same steps as the array branch to one sShipUnit object, except that
				// a missing shipFrom or shipTo is stored as an empty string.
				ShipmentUnit shipUnit;
				JSONObject jsonObject = jsonObj.getJSONObject("sShipUnit");


				if(ShipmentUnit.find(ShipmentUnit.class, "ship_unit_gid=? and shipment_id=? ", jsonObject.getString("sShipUnitGid"), shipmentId).size()!=0) {

					shipUnit = ShipmentUnit.find(ShipmentUnit.class, "ship_unit_gid=? and shipment_id=? ", jsonObject.getString("sShipUnitGid"), shipmentId).get(0);
				}else {
					shipUnit = new ShipmentUnit();
					shipUnit.setShipmentId(shipmentId);
				}
				shipUnit.setShipUnitCount(checkJson("shipUnitCount",jsonObject));
				shipUnit.setActualCountAtDrop(0);
				shipUnit.setActualCountAtPickUp(0);
				if (jsonObject.get("sShipUnitGid") !=null) {

					shipUnit.setShipUnitGid(jsonObject.getString("sShipUnitGid"));
					if(checkJson("shipFrom", jsonObject) !=null){
						shipUnit.setShipFrom(checkJson("shipFrom", jsonObject));
					}else{
						shipUnit.setShipFrom("");
					}
					if(checkJson("shipTo", jsonObject) !=null){
						shipUnit.setShipTo(checkJson("shipTo", jsonObject));
					}else{
						shipUnit.setShipTo("");
					}
					shipUnit.setTransportHandlingUnitGid(checkJson("transportHandlingUnitGid", jsonObject));
					shipUnit.setUnitWidth(checkJson("value", jsonObject.getJSONObject("unitLength")) + " " + checkJson("uomCode", jsonObject.getJSONObject("unitLength")));
					shipUnit.setUnitWidth(checkJson("value", jsonObject.getJSONObject("unitWidth")) + " " + checkJson("uomCode", jsonObject.getJSONObject("unitWidth")));
					shipUnit.setUnitHeight(checkJson("value", jsonObject.getJSONObject("unitHeight")) + " " + checkJson("uomCode", jsonObject.getJSONObject("unitHeight")));
					shipUnit.setTotalWeight(getRoundValue(checkJson("value", jsonObject.getJSONObject("totalWeight"))) + " " + checkJson("uomCode", jsonObject.getJSONObject("totalWeight")));
					shipUnit.setTotalVolume(getRoundValue(checkJson("value", jsonObject.getJSONObject("totalVolume"))) + " " + checkJson("uomCode", jsonObject.getJSONObject("totalVolume")));
					shipUnit.setTotalGrossVolume(getRoundValue(checkJson("value", jsonObject.getJSONObject("totalGrossVolume"))) + " " + checkJson("uomCode", jsonObject.getJSONObject("totalGrossVolume")));

					if(checkJson("sShipUnitLine", jsonObject) != null && jsonObject.get("sShipUnitLine") instanceof JSONArray) {

						JSONArray jsonArray = jsonObject.getJSONArray("sShipUnitLine");

						for(int j=0; j<jsonArray.length(); j++) {

							ShipUnitLine shipUnitLine;
							JSONObject lineObject = jsonArray.getJSONObject(j);

							if(ShipUnitLine.findWithQuery(ShipUnitLine.class, " select * from ship_unit_line where ship_unit_id=? and shipment_id = ? and s_ship_unit_line_no=?  ", jsonObject.getString("sShipUnitGid"), shipmentId, checkJson("sShipUnitLineNo", lineObject)).size() != 0) {
								shipUnitLine = ShipUnitLine.findWithQuery(ShipUnitLine.class, " select * from ship_unit_line where ship_unit_id=? and shipment_id = ? and s_ship_unit_line_no=?  ", jsonObject.getString("sShipUnitGid"), shipmentId, checkJson("sShipUnitLineNo", lineObject)).get(0);

							} else {

								shipUnitLine = new ShipUnitLine();
								shipUnitLine.setsShipUnitLineNo(checkJson("sShipUnitLineNo", lineObject));
								shipUnitLine.setShipUnitId(shipUnit.getShipUnitGid());
								shipUnitLine.setShipmentId(shipmentId);
								shipUnitLine.setType("PLANNED");

							}

							shipUnitLine.setItemDescription(checkJson("ItemDescription", lineObject));
							shipUnitLine.setUom(checkJson("UOM", lineObject));
							shipUnitLine.setCustomerOrderNo(checkJson("CustomerOrderNo", lineObject));
							shipUnitLine.setPackagedItemGid(checkJson("packagedItemGid", lineObject));
							shipUnitLine.setOrderReleaseGid(checkJson("orderReleaseGid", lineObject));
							shipUnitLine.setOrLineGid(checkJson("orLineGid", lineObject));
							shipUnitLine.setPackagedItemCount(checkJson("packagedItemCount", lineObject));
							shipUnitLine.setPackagingUnitCount(checkJson("packagingUnitCount", lineObject));
							shipUnitLine.setActualPackagedItemCountAtPickUp(0);
							shipUnitLine.setActualPackagedItemCountAtDrop(0);
							shipUnitLine.setActualThuAtPickUp(0);
							shipUnitLine.setActualThuAtDrop(0);

							shipUnitLine.save();

						}

					} else if(checkJson("sShipUnitLine", jsonObject) != null && jsonObject.get("sShipUnitLine") instanceof JSONObject) {

						ShipUnitLine shipUnitLine;
						JSONObject lineObject = jsonObject.getJSONObject("sShipUnitLine");


						if(ShipUnitLine.findWithQuery(ShipUnitLine.class, " select * from ship_unit_line where ship_unit_id=? and shipment_id = ? and s_ship_unit_line_no=?  ", jsonObject.getString("sShipUnitGid"), shipmentId, checkJson("sShipUnitLineNo", lineObject)).size() != 0) {
							shipUnitLine = ShipUnitLine.findWithQuery(ShipUnitLine.class, " select * from ship_unit_line where ship_unit_id=? and shipment_id = ? and s_ship_unit_line_no=?  ", jsonObject.getString("sShipUnitGid"), shipmentId, checkJson("sShipUnitLineNo", lineObject)).get(0);

						} else {

							shipUnitLine = new ShipUnitLine();
							shipUnitLine.setsShipUnitLineNo(checkJson("sShipUnitLineNo", lineObject));
							shipUnitLine.setShipUnitId(shipUnit.getShipUnitGid());
							shipUnitLine.setShipmentId(shipmentId);
							shipUnitLine.setType("PLANNED");

						}

						shipUnitLine.setItemDescription(checkJson("ItemDescription", lineObject));
						shipUnitLine.setUom(checkJson("UOM", lineObject));
						shipUnitLine.setCustomerOrderNo(checkJson("CustomerOrderNo", lineObject));
						shipUnitLine.setPackagedItemGid(checkJson("packagedItemGid", lineObject));
						shipUnitLine.setOrderReleaseGid(checkJson("orderReleaseGid", lineObject));
						shipUnitLine.setOrLineGid(checkJson("orLineGid", lineObject));
						shipUnitLine.setPackagedItemCount(checkJson("packagedItemCount", lineObject));
						shipUnitLine.setActualPackagedItemCountAtPickUp(0);
						shipUnitLine.setActualPackagedItemCountAtDrop(0);
						shipUnitLine.setActualThuAtPickUp(0);
						shipUnitLine.setActualThuAtDrop(0);
						shipUnitLine.setPackagingUnitCount(checkJson("packagingUnitCount", lineObject));

						shipUnitLine.save();
					}

					shipUnit.save();

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads a key as text whatever its JSON type. Strings are trimmed, a Double is rounded to two
	 * decimals (3.14159 gives 314.159, then 314, then "3.14"), an Integer is written as digits,
	 * and arrays and objects become their JSON text. A missing key, JSON null, a boolean or a Long
	 * gives null, and callers must allow for that.
	 */
	public String checkJson (String key, JSONObject jobject) {


		if(jobject.has(key)){	
			try{
				if(jobject.get(key) !=null && jobject.get(key) instanceof String) {

					return jobject.getString(key).trim();

				}else if(jobject.get(key) !=null && jobject.get(key) instanceof Double) {

					double num =  (double)Math.round(jobject.getDouble(key) * 100)/100;
					return String.valueOf(num);

				} else if(jobject.get(key) !=null && jobject.get(key) instanceof Integer) {

					return String.valueOf(jobject.getInt(key));

				} else if(jobject.get(key) !=null && jobject.get(key) instanceof JSONArray) {

					return jobject.getJSONArray(key).toString();

				} else if(jobject.get(key) !=null && jobject.get(key) instanceof JSONObject) {

					return jobject.getJSONObject(key).toString();

				}
			}catch(JSONException e){

				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * User Preferences Details
	 * @param url
	 * @param params
	 */
	public void getAppPreferences(String url, HashMap<String, String> params, CheckMasterData checkMasterData) {

		// Applies the server's app preferences: image quality, map settings, location capture
		// frequencies, GPS event flags, default country and ETA refresh values. The status is not
		// checked, so any non-null reply is parsed. A successful pass ends by starting
		// AppLocationService, marking APP_PREFERANCES_SYNC_DONE and reporting "444". An exception
		// anywhere is only printed, and "444" is then never reported.
		TLog.d("GetPreferences", "pARAMS : " + params.toString());
		TSNetworkHandler.getInstance(mContext).getResponse(url, params, TSNetworkHandler.TYPE_POST, new TSNetworkHandler.ResponseHandler() {

			@Override
			public void handleResponse(TSNetworkHandler.TSResponse response) {


				try {
					AppPreferences appPreferences = AppPreferences.getInstance(mContext);

					TLog.d("GetPreferences", "Response : " + response.response);
					if (response.response != null) {
						JSONObject mainObject = new JSONObject(response.response);
						JSONObject jobject = mainObject.getJSONObject("IlmPref");

						JSONObject imageCaptureObject = jobject.getJSONObject("ImageCapture");
						int quality = imageCaptureObject.getInt("QUALITY");
						appPreferences.store("IMAGE_COMPRESSION_PERCENTAGE", quality);

						// Each map entry is added as a new Maps row. The table is not cleared
						// first, so every sync adds another set of rows.
						JSONArray jsonArray = jobject.getJSONArray("MapPreference");

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							Maps maps = new Maps();
							maps.setMapName(checkJson("MAP", jsonObject));
							maps.setAppCode(checkJson("GOOGLE_MAP_LICENSEKEY", jsonObject));
							// GPS_EVENT_STORAGE_THRESHOLD must be an integer or whole-number text.
							// Otherwise parseInt throws and every preference after it is skipped.
							maps.setThreshHoldValue(Integer.parseInt(checkJson("GPS_EVENT_STORAGE_THRESHOLD", jsonObject)));

							if (checkJson("GPS_EVENT", jsonObject).equalsIgnoreCase("Y")) {
								maps.setInUse(true);
							} else {
								maps.setInUse(false);
							}

							// Only an in-use map writes the shared preferences.
							// MAP_PREFERENCE_MAP_SERVICE is kept once it is set, so the first
							// in-use map ever stored stays chosen. The other keys are overwritten
							// by each in-use entry, so the last one wins.
							if (checkJson("IN_USE", jsonObject).equalsIgnoreCase("Y")) {
								maps.setGPSEnabled(true);
								if (appPreferences.getString("MAP_PREFERENCE_MAP_SERVICE") == null)
									appPreferences.store("MAP_PREFERENCE_MAP_SERVICE", checkJson("MAP", jsonObject));
								appPreferences.store("MAP_PREFERENCE_RADIUS_UNIT", checkJson("RADIUS_UOM", jsonObject));
								appPreferences.store("MAP_PREFERENCE_GPS_EVENTS", checkJson("GPS_EVENT", jsonObject));
								appPreferences.store("GPS_EVENT_STORAGE_THRESHOLD", Integer.parseInt(checkJson("GPS_EVENT_STORAGE_THRESHOLD", jsonObject)));
								appPreferences.store("TIMESTAMP_UPDATE_ALLOWED", checkJson("TIMESTAMP_UPDATE_ALLOWED", jsonObject));

								if (jsonObject.has("DEFAULT_RADIUS") && checkJson("DEFAULT_RADIUS", jsonObject) != null)
									appPreferences.store("MAP_PREFERENCE_RADIUS_VALUE", Integer.parseInt(checkJson("DEFAULT_RADIUS", jsonObject)));
							} else {
								maps.setGPSEnabled(false);
							}

							maps.save();

						}

						// Capture frequencies are replaced: the table is cleared, then each entry
						// that has FREQUENCY is saved.
						LocationCaptureFrequencyModel.deleteAll(LocationCaptureFrequencyModel.class);
						if(jobject.has("DefLocCapFreq") && jobject.get("DefLocCapFreq") instanceof JSONArray) {
							JSONArray locationCaptureJson = jobject.getJSONArray("DefLocCapFreq");
							for (int i=0;i<locationCaptureJson.length();i++) {
								LocationCaptureFrequencyModel locModel = new LocationCaptureFrequencyModel();
								JSONObject jObject = locationCaptureJson.getJSONObject(i);
								if(jObject.has("FREQUENCY")) {
									locModel.setFrequencyUnit(jObject.getString("FREQUENCY"));
									locModel.save();
								}
								// IS_DEFAULT "y", in any case, selects the GPS_FREQUENCY
								// preference, and the full FREQUENCY text is stored rather than
								// only its digits. With several defaults, the last one wins.
								if(jObject.has("IS_DEFAULT") && jObject.getString("IS_DEFAULT").equalsIgnoreCase("y")) {
									String frequency = jObject.getString("FREQUENCY");
									// throws if the frequency holds no number
									Integer.parseInt(frequency.replaceAll("[^0-9]", ""));
									appPreferences.store("GPS_FREQUENCY", frequency);
								}
							}
						}

						// Marks event codes already stored by getEventCodes as GPS events. Each
						// EVENT must match a stored EventCodes row. With no match, get(0) throws
						// into the outer catch, and everything after it is skipped, including the
						// service start and the "444" report.
						if(jobject.has("GpsEventsMapping") && jobject.get("GpsEventsMapping") instanceof JSONArray){
							JSONArray jsonArrayEventMap = jobject.getJSONArray("GpsEventsMapping");
							for(int i=0;i<jsonArrayEventMap.length();i++) {
								JSONObject jsonObject = jsonArrayEventMap.getJSONObject(i);
								List<EventCodes> eventList  = EventCodes.find(EventCodes.class,"event_code = ?",jsonObject.getString("EVENT"));
								EventCodes eventCodes = eventList.get(0);
								eventCodes.setIsGps("gps");
								eventCodes.save();
							}
						}
						// DefaultCountry and MudEngineer may each be an object or an array, and
						// both are wrapped into an array. With several entries, the last one's
						// values stay stored.
						JSONArray countryJson = new JSONArray();

						if(jobject.has("DefaultCountry") && jobject.get("DefaultCountry") instanceof JSONArray) {
							countryJson = jobject.getJSONArray("DefaultCountry");
						} else if(jobject.has("DefaultCountry") && jobject.get("DefaultCountry") instanceof JSONObject) {

							JSONObject jsonObject = jobject.getJSONObject("DefaultCountry");
							countryJson.put(jsonObject);
						}

						for(int i=0; i<countryJson.length(); i++) {

							JSONObject jsonObject = countryJson.getJSONObject(i);
							if(jsonObject.has("COUNTRY_NAME")) {
								AppPreferences.getInstance(mContext).store("COUNTRY", jsonObject.getString("COUNTRY_NAME"));
							}
							if(jsonObject.has("COUNTRY_CODE")) {
								AppPreferences.getInstance(mContext).store("COUNTRY_CODE3_GID", jsonObject.getString("COUNTRY_CODE"));
							}

						}

						JSONArray mudEngineerObj = new JSONArray();

						if(jobject.has("MudEngineer") && jobject.get("MudEngineer") instanceof JSONArray) {
							mudEngineerObj = jobject.getJSONArray("MudEngineer");
						} else if(jobject.has("MudEngineer") && jobject.get("MudEngineer") instanceof JSONObject) {
							JSONObject object = jobject.getJSONObject("MudEngineer");
							mudEngineerObj.put(object);
						}

						for(int i=0; i<mudEngineerObj.length(); i++) {

							JSONObject mudEngObj = mudEngineerObj.getJSONObject(i);
							if(mudEngObj.has("ETA_REFRESH_FREQ_UOM")) {
								AppPreferences.getInstance(mContext).
										store("ETA_FREQUENCY_UOM", mudEngObj.getString("ETA_REFRESH_FREQ_UOM"));
							}
							if(mudEngObj.has("ETA_REFRESH_FREQUENCY")) {
								AppPreferences.getInstance(mContext).
										store("ETA_FREQUENCY", mudEngObj.getString("ETA_REFRESH_FREQUENCY"));
							}

						}

						// The location service is started only after every preference above has
						// been stored.
						mContext.startService(new Intent(mContext,
								AppLocationService.class));

						AppPreferences.getInstance(mContext).store("APP_PREFERANCES_SYNC_DONE", true);
						checkMasterData.checkStatus("444");
						Log.d("AppLocationService", "ETA time" + AppPreferences.getInstance(mContext).getString("ETA_FREQUENCY"));

					}

				} catch (Exception e) {

					e.printStackTrace();

				}


			}
		});

	}

	/**
	 * Progress callback of the master data downloads. Each method passes its own fixed code: 111
	 * event codes, 222 document definitions, 333 THUs, 444 preferences, 555 cost types, 666
	 * currencies and 777 profile picture.
	 */
	public interface CheckMasterData {
		public void checkStatus(String s);
	}

	/**
	 * Get Event Codes
	 * @param url
	 * @param params
	 */
	public synchronized void getEventCodes( String url, HashMap<String, String> params, CheckMasterData checkMasterData) {

		// Stores event codes and decline reasons from CODES.EVENTS.EVENT and CODES.REASONS.REASON.
		// Rows are always inserted, never matched, so earlier rows must be cleared beforehand, as
		// getMasterData does. "111" is reported after every reply, whatever its status or parse
		// result, and on -100 the server's message is shown in a toast.
		TSNetworkHandler.getInstance(mContext).getResponse(url, params, TSNetworkHandler.TYPE_POST, response -> {

			if (response.status == 100) {

				try {

					String receivedResponse = response.response;

					JSONObject jsonObject = new JSONObject(receivedResponse);
					if (jsonObject.has("CODES")) {
						JSONObject codesObject = jsonObject.getJSONObject("CODES");

						if (codesObject.has("EVENTS")) {
							JSONObject eventsObject = codesObject.getJSONObject("EVENTS");

							// EVENT is parsed only as an array, so a single event object adds
							// nothing.
							if (eventsObject.has("EVENT") && eventsObject.get("EVENT") instanceof JSONArray) {
								JSONArray eventArray = eventsObject.getJSONArray("EVENT");
								for (int i = 0; i < eventArray.length(); i++) {
									EventCodes eventCodes = new EventCodes();
									JSONObject event = eventArray.getJSONObject(i);
									if (event.has("EVENT_CODE") && !event.getString("EVENT_CODE").equalsIgnoreCase("null"))
										eventCodes.setEventCode(checkJson("EVENT_CODE", event));
									if (event.has("EVENT_DESCRIPTION") && !event.getString("EVENT_DESCRIPTION").equalsIgnoreCase("null"))
										eventCodes.setEventName(event.getString("EVENT_DESCRIPTION"));
									if (event.has("EVENT_CATEGORY") && !event.getString("EVENT_CATEGORY").equalsIgnoreCase("null"))
										eventCodes.setCategory(checkJson("EVENT_CATEGORY", event));
									if (event.has("EVENT_UI_SEQ") && !event.getString("EVENT_UI_SEQ").equalsIgnoreCase("null"))
										eventCodes.setSequence(event.getString("EVENT_UI_SEQ"));
									if (event.has("STOP_TYPE") && !event.getString("STOP_TYPE").equalsIgnoreCase("null"))
										eventCodes.setType(event.getString("STOP_TYPE"));

									// IMAGE_REQ "Y" requires IMAGE_LIST, and REASON_REQ "Y"
									// requires REASON_LIST. A missing list throws and stops the
									// parsing of all later events and of the reasons.
									if (event.has("IMAGE_REQ") && !event.getString("IMAGE_REQ").equalsIgnoreCase("null")) {


										if (event.getString("IMAGE_REQ").equalsIgnoreCase("Y")) {

											eventCodes.setImageRequired(true);
											eventCodes.setTypeImageRequired(event.getString("IMAGE_LIST"));

										} else if (event.getString("IMAGE_REQ").equalsIgnoreCase("N"))
											eventCodes.setImageRequired(false);

									}

									if (event.has("REASON_REQ") && event.get("REASON_REQ") != null && event.getString("REASON_REQ").length() > 0) {


										if (event.getString("REASON_REQ").equalsIgnoreCase("Y")) {

											eventCodes.setReasonReq(true);
											eventCodes.setReasonList(event.getString("REASON_LIST"));

										} else {

											if (event.getString("REASON_REQ").equalsIgnoreCase("N"))
												eventCodes.setReasonReq(false);

										}

									}

									eventCodes.save();
									TLog.e("CommonFunctions", "eventSaved" + eventCodes.toString());

								}
							}

						}

						// REASON must be an array here, because getJSONArray throws on a single
						// object.
						if (codesObject.has("REASONS")) {
							JSONObject reasonsObject = codesObject.getJSONObject("REASONS");
							if (reasonsObject.has("REASON")) {
								JSONArray reasonsArray = reasonsObject.getJSONArray("REASON");
								TLog.d("Decline Resones", reasonsArray.toString());
								for (int i = 0; i < reasonsArray.length(); i++) {
									DeclineReason reason = new DeclineReason();
									JSONObject jsonObject1 = reasonsArray.getJSONObject(i);
									if (jsonObject1.has("DECLINE_CODE") && !jsonObject1.getString("DECLINE_CODE").equalsIgnoreCase("null"))
										reason.setDeclineCode(jsonObject1.getString("DECLINE_CODE"));
									if (jsonObject1.has("DECLINE_DESCRIPTION") && !jsonObject1.getString("DECLINE_DESCRIPTION").equalsIgnoreCase("null"))
										reason.setDeclineDescription(jsonObject1.getString("DECLINE_DESCRIPTION"));
									reason.save();
								}
							}
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if(response.status == -100) {

				Toast.makeText(mContext, response.message, Toast.LENGTH_LONG).show();

			}
			checkMasterData.checkStatus("111");
		});
		// The shared dialog is closed as soon as getResponse returns, not from the callback.
		if (progressDialog.isShowing())
			progressDialog.dismiss();

	}

	/**
	 * Replaces the stored document definitions with the DOC_DEF.DOC entries, taking the code from
	 * DEF and the name from DESC when each is a string. The old rows are deleted only on status
	 * 100, before parsing, so a reply with that status that then fails to parse leaves the table
	 * empty. The network handler is taken from the activity argument, which hides the mContext
	 * field here, and "222" is reported after every reply.
	 */
	public synchronized void getDocumentDefinitions( String url, HashMap<String, String> params, Activity mContext, CheckMasterData checkMasterData) {

		TSNetworkHandler.getInstance(mContext).getResponse( url, params, TSNetworkHandler.TYPE_POST, new TSNetworkHandler.ResponseHandler() {

			@Override
			public void handleResponse(TSNetworkHandler.TSResponse response) {

				Log.e("checkDocumentDefinition","------>"+response.response);
				if(response.status == 100) {
					try {
					DocumentDefinitions.deleteAll(DocumentDefinitions.class);
						JSONObject mainObject = new JSONObject(response.response);
						if(mainObject.has("DOC_DEF") && mainObject.get("DOC_DEF") instanceof JSONObject){
							JSONObject parentObj = mainObject.getJSONObject("DOC_DEF");
							// DOC is read only as an array, so a single DOC object adds nothing.
							if(parentObj.has("DOC") && parentObj.get("DOC") instanceof JSONArray){
								JSONArray docArr = parentObj.getJSONArray("DOC");
								for(int i=0; i<docArr.length(); i++) {
									JSONObject docObj = docArr.getJSONObject(i);
									DocumentDefinitions documentDefinitions = new DocumentDefinitions();
									if(docObj.has("DEF") && docObj.get("DEF") instanceof String){
										documentDefinitions.setCode(docObj.getString("DEF"));
									}
									if(docObj.has("DESC") && docObj.get("DESC") instanceof String){
										documentDefinitions.setName(docObj.getString("DESC"));
									}

									documentDefinitions.save();
									Log.e("checkDocumentDefinition","------>"+documentDefinitions.toString());
								}
							}

						}
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}else if(response.status==-100){

					TLog.i("DriverHomeActivity","StatusFail"+ response.message);
				}
				checkMasterData.checkStatus("222");
			}
		});
		TLog.i("DriverHomeActivity"," doc def's are saved");
		if(progressDialog.isShowing())
			progressDialog.dismiss();

	}

	public void getTHUList(String url, HashMap<String, String> params, CheckMasterData checkMasterData) {

		// Builds a new THU list: the request is sent only once the table is empty, and "333" is
		// reported from its callback.
		TLog.d("THus", "saved Object : " + url);
		TLog.d("THus", "saved Object : " + params.toString());

		/**
		 * Delete the earlier saved THUs from the App
		 */
		List<ThuId> thuIdList = ThuId.listAll(ThuId.class);
		for(ThuId id : thuIdList){

			ThuId.delete(id);

		}

		List<ThuId> thuIds = ThuId.listAll(ThuId.class);
		if(thuIds.size() == 0) {

			// Sent as a GET with the caller's params.
			TSNetworkHandler.getInstance(mContext).getResponse(url, params, TSNetworkHandler.TYPE_GET, response -> {

				if (response.status == 100) {

					JSONObject mainObject = null;
					try {
						mainObject = new JSONObject(response.response);

						// This reply nests its data under xml2sql and TRANSACTION_SET without the
						// dbxml: prefix used by the assigned list, and THU_LIST may be an object
						// or an array.
						JSONObject jobject = mainObject.getJSONObject("xml2sql").getJSONObject("TRANSACTION_SET");

						if(jobject.get("THU_LIST") instanceof JSONArray) {

							JSONArray jsonArray = jobject.getJSONArray("THU_LIST");
							for(int i=0; i<jsonArray.length(); i++) {

								JSONObject thuObject = jsonArray.getJSONObject(i);

								ThuId thuId = new ThuId();
								thuId.setiD(checkJson("THU", thuObject));
								// The display name is the id with every "domain." removed, so with
								// domain ABC, "ABC.T1" is named "T1". A missing THU key leaves the
								// id null, and replace then throws.
								thuId.setName(thuId.getiD().replace(SessionManager.getInstance(mContext).getUserDomain()+".", ""));
								thuId.save();
								TLog.d("THus", "saved Object : " + thuId.toString());
							}

						}  else if(jobject.get("THU_LIST") instanceof JSONObject) {

							JSONObject thuObject = jobject.getJSONObject("THU_LIST");

							ThuId thuId = new ThuId();
							thuId.setiD(checkJson("THU", thuObject));
							thuId.setName(thuId.getiD().replace(SessionManager.getInstance(mContext).getUserDomain()+".", ""));
							thuId.save();
							TLog.d("THus", "saved Object : " + thuId.toString());

						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}else if(response.status==-100){

					TLog.i("CommonFunctions","StatusFail"+ response.message);
				}
				checkMasterData.checkStatus("333");
			});

		} else {

			TLog.i("CommonFunctions","Already THus 's are saved");

		}

	}

	/**
	 * The five master data downloads of a home screen's sync, with the logged-in user's server,
	 * request headers, domain and user name. getEventCodes appends its rows, so those of an
	 * earlier sync are cleared first.
	 */
	public void getMasterData(Activity activity, String serverUrl, HashMap<String, String> params, String domain, String userName, CheckMasterData checkMasterData) throws JSONException {
		// Event codes and decline reasons are cleared here, before any request is sent. The five
		// downloads are started one after another, and each reports its own code: 111, 222, 333,
		// 444 and 777. getTHUList and getProfilePic receive the headers as given, while the other
		// three receive a copy with their own body added.
		EventCodes.deleteAll(EventCodes.class);
		DeclineReason.deleteAll(DeclineReason.class);
		getEventCodes(serverUrl + "/otm/getEventCodes", withJson(params, new JSONObject().put("DOMAIN", domain)), checkMasterData);
		getDocumentDefinitions(serverUrl + "/otm/getDocumentDef", withJson(params, new JSONObject().put("DOMAIN", domain).put("DRIVER_USERID", userName)), activity, checkMasterData);
		getTHUList(serverUrl + "/otm/getTHU", params, checkMasterData);
		getAppPreferences(serverUrl + "/otm/getPreferences", withJson(params, new JSONObject().put("APP", "ILM")), checkMasterData);
		getProfilePic(serverUrl + "/otm/getProfilePic", params, checkMasterData);
	}

	/**
	 * A copy of the request headers with the JSON body added.
	 */
	public static HashMap<String, String> withJson(HashMap<String, String> params, JSONObject json) {
		// Copying the map first means the caller's headers never gain the JSON key, so one header
		// map can back several requests with different bodies.
		HashMap<String, String> jsonParams = new HashMap<>(params);
		jsonParams.put("JSON", json.toString());
		return jsonParams;
	}

	/**
	 * Cost types of the invoice lines (getCostType); the stored ones are replaced.
	 */
	public void getCostTypes(String url, HashMap<String, String> params, CheckMasterData checkMasterData) {

		// Uses GET, unlike getCurrencies. COST_TYPES may be an object or an array. The stored cost
		// types are deleted only once a reply has that key, so a failed reply, or one without the
		// key, keeps the old rows. "555" is reported after every reply.
		TSNetworkHandler.getInstance(mContext).getResponse(url, params, TSNetworkHandler.TYPE_GET, response -> {

			if (response.status == 100) {
				try {
					JSONObject jobject = new JSONObject(response.response).getJSONObject("xml2sql").getJSONObject("TRANSACTION_SET");
					if (jobject.has("COST_TYPES")) {
						JSONArray costTypeArray = jobject.get("COST_TYPES") instanceof JSONArray ? jobject.getJSONArray("COST_TYPES")
								: new JSONArray().put(jobject.getJSONObject("COST_TYPES"));
						CostType.deleteAll(CostType.class);
						for (int i = 0; i < costTypeArray.length(); i++) {
							CostType costType = new CostType();
							costType.setType(checkJson("COST_TYPE", costTypeArray.getJSONObject(i)));
							costType.setDescription(checkJson("DESCRIPTION", costTypeArray.getJSONObject(i)));
							costType.save();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (response.status == -100) {
				TLog.i("CommonFunctions", "StatusFail" + response.message);
			}
			checkMasterData.checkStatus("555");
		});
	}

	/**
	 * Currencies of the invoice lines (getUom with UOM_TYPE CURRENCY); the stored ones are replaced.
	 */
	public void getCurrencies(String url, HashMap<String, String> params, CheckMasterData checkMasterData) {

		// Follows the same pattern as getCostTypes but is sent as a POST. It reads the UOMS
		// entries and keeps only each UOM_CODE as a currency GID, then reports "666".
		TSNetworkHandler.getInstance(mContext).getResponse(url, params, TSNetworkHandler.TYPE_POST, response -> {

			if (response.status == 100) {
				try {
					JSONObject jobject = new JSONObject(response.response).getJSONObject("xml2sql").getJSONObject("TRANSACTION_SET");
					if (jobject.has("UOMS")) {
						JSONArray uomArray = jobject.get("UOMS") instanceof JSONArray ? jobject.getJSONArray("UOMS")
								: new JSONArray().put(jobject.getJSONObject("UOMS"));
						Currency.deleteAll(Currency.class);
						for (int i = 0; i < uomArray.length(); i++) {
							Currency currency = new Currency();
							currency.setCurrencyGid(checkJson("UOM_CODE", uomArray.getJSONObject(i)));
							currency.save();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (response.status == -100) {
				TLog.i("CommonFunctions", "StatusFail" + response.message);
			}
			checkMasterData.checkStatus("666");
		});
	}

	/**
	 * Rounds numeric text to two decimal places: "1234.567" gives 123456.7, then 123457, then
	 * "1234.57", and "10" comes back as "10.0". An empty string is returned unchanged, and text
	 * that is not a number makes parseDouble throw NumberFormatException.
	 */
	private String getRoundValue(String strVal) {

		double gwt = 0.0 ;
		if (!strVal.equalsIgnoreCase("")) {
			gwt = Double.parseDouble(strVal);
			gwt = Math.round(gwt*100);
			gwt=(double) (gwt/100);
			strVal = ""+gwt;

		}
		return strVal + "";
	}

	/**
	 * Posts the stored user's contact GID, as Device.ContactGid, to /otm/removeFcm. Credentials
	 * come from the first Carrier row, or else the first Driver, and MudEngineer rows are not
	 * consulted. The reply is only logged, and no local data is changed here.
	 */
	public void logout() {

		String token = "" ;
		String baseUrl = "";
		String otmUrl = "";
		String contactGid = "";

		if ( (List<Carrier>) Carrier.listAll(Carrier.class)!=null && Carrier.listAll(Carrier.class).size() > 0) {

			Carrier carrier = Carrier.listAll(Carrier.class).get(0);
			token = carrier.getOtmAuthCode64();
			otmUrl = carrier.getOtmUrl();
			baseUrl = carrier.getMobileServerUrl();
			contactGid = carrier.getContactGid();

		} else if((List<Driver>) Driver.listAll(Driver.class)!=null && Driver.listAll(Driver.class).size() > 0)
		{

			Driver driver = Driver.listAll(Driver.class).get(0);
			token = driver.getOtmAuthCode64();
			baseUrl = driver.getMobileServerUrl();
			otmUrl = driver.getOtmUrl();
			contactGid = driver.getContactGid();

		}

		String url = baseUrl + "/otm/removeFcm";
		HashMap<String, String> params = new HashMap<>();
		params.put("otm_url", "" + otmUrl);
		params.put("otm_auth", "" + token);

		JSONObject json = new JSONObject();
		try {
			JSONObject deviceJson = new JSONObject();
			deviceJson.put("ContactGid", contactGid);

			json.put("Device", deviceJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("JSON", json.toString());

		TSNetworkHandler.getInstance(mContext).getResponse(url, params, TSNetworkHandler.TYPE_POST, new TSNetworkHandler.ResponseHandler() {
			@Override
			public void handleResponse(TSNetworkHandler.TSResponse response) {

				if(response.status == 100) {

					TLog.e("CommonFunctions Logout", "Logout : FCm Removed Transmission " + response.response);
				}else if(response.status==-100){

					TLog.i("CommonFunctions","StatusFail"+ response.message);
				}

			}

		});

	}

	/**
	 * Sends the trackJson of every stored GPS row in one body, {"Track": {"GeoLoc": [...]}}, to
	 * the first Driver's /otm/deviceTrack. A TrackResponse of SUCCESS, in any case, deletes the
	 * GPS rows. Any other answer, a -100 status or being offline queues the body through
	 * saveEvent, which also clears the rows. Rows without trackJson are left out of the body, an
	 * unparsable reply keeps the rows, and nothing happens when no rows are stored.
	 */
	public void sendTrackDetailsToServer() {

		try {

			String tempUrl = "";

			if(GPS.listAll(GPS.class).size()>0) {

				JSONObject trackJson = new JSONObject();
				JSONArray geoLocJsonArr = new JSONArray();
				List<GPS> gpsLst = GPS.listAll(GPS.class);

				for (GPS gps : gpsLst) {

					if(gps.getTrackJson()!=null) {
						JSONObject obj = new JSONObject(gps.getTrackJson());

						geoLocJsonArr.put(obj);
					}
				}

				JSONObject geoLocObj = new JSONObject();
				geoLocObj.put("GeoLoc", geoLocJsonArr);
				trackJson.put("Track", geoLocObj);

				String authToken = "";
				String otmUrl = "";
				Driver driver = null;

				if( (List<Driver>) Driver.listAll(Driver.class)!=null && Driver.listAll(Driver.class).size() > 0) {

					driver = Driver.listAll(Driver.class).get(0);
					authToken = driver.getOtmAuthCode64();
					otmUrl = driver.getOtmUrl();

				}

				HashMap<String, String> params = new HashMap<>();
				params.put("otm_url", "" + otmUrl);
				params.put("otm_auth", authToken);
				params.put("JSON", trackJson.toString());
				 TLog.e("params", "params" + params.get("JSON"));

				tempUrl = driver.getMobileServerUrl() + "/otm/deviceTrack";

					if(SessionManager.isOnline(mContext)) {
						// Final copies for the callback, so saveEvent queues exactly the URL and
						// body that were sent.
						final String url = tempUrl;
						final JSONObject jsonObject = trackJson;
						TSNetworkHandler.getInstance(mContext).getResponse( tempUrl, params, TSNetworkHandler.TYPE_POST, new TSNetworkHandler.ResponseHandler() {

							@Override
							public void handleResponse(TSNetworkHandler.TSResponse response) {

								if (response.status == 100) {


									try {
										JSONObject obj = new JSONObject(response.response);
										if (obj.getJSONObject("Track").getString("TrackResponse").equalsIgnoreCase("SUCCESS")) {
											GPS.deleteAll(GPS.class);
										} else {
											saveEvent(jsonObject, url);
										}

										TLog.e("GPS", "params" + response.response);

									} catch (JSONException e) {
										e.printStackTrace();


									}

								} else if (response.status == -100) {
									TLog.e("failure", "params" + response.response);

									saveEvent(jsonObject, url);
								}

							}

						});
					} else {

						saveEvent(trackJson, tempUrl);
					}


			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads the profile picture as Base64 text with a GET and writes the decoded bytes to
	 * profile_pic.jpg in its folder under external storage. FileOutputStream truncates the file,
	 * so any earlier picture is replaced. The status is not checked, so any non-empty body is
	 * decoded, and an empty one leaves the file as it was. "777" is reported after every reply,
	 * including failed writes.
	 */
	public void getProfilePic(String url, HashMap<String, String> params, CheckMasterData checkMasterData) {

		Log.d("LoginActivity", "getProfilePic");

		TSNetworkHandler.getInstance(mContext).getResponse(url, params, TSNetworkHandler.TYPE_GET, new TSNetworkHandler.ResponseHandler() {

			@Override
			public void handleResponse(TSNetworkHandler.TSResponse response) {

				String responseData = response.response;
				Log.d("Response", responseData);
				if (responseData != null && responseData.length() != 0) {
					try {

						String path = Environment.getExternalStorageDirectory().toString();
						FileOutputStream fOutputStream = null;
						File mediaStorageDir = new File(path, "Galvirix_ILM");
						File file = new File(mediaStorageDir, "profile_pic.jpg");
						boolean created = mediaStorageDir.mkdir();
						TLog.e("PictureDemo","folder create"+created);

						boolean fileCreated = file.createNewFile();
						TLog.e("PictureDemo","file create"+fileCreated);
						TLog.e("PictureDemo","file path create"+file.getAbsolutePath());

						fOutputStream = new FileOutputStream(file);
						TLog.e("Picture", "Exception in photoCallback" + responseData.length());

						// Base64.DEFAULT accepts line breaks in the text. Text that is not valid
						// Base64 makes decode throw IllegalArgumentException, which the catch
						// logs.
						byte[] decodedString = Base64.decode(responseData.toString().getBytes(), Base64.DEFAULT);
						fOutputStream.write(decodedString);
						fOutputStream.close();


						FileWriter fw = new FileWriter(file.getAbsoluteFile(), true);
						BufferedWriter bw = new BufferedWriter(fw);
						bw.close();

					} catch (Exception e) {

						TLog.e("PictureDemo","Exception in photoCallback"+ e);
					}

				}
				checkMasterData.checkStatus("777");

			}
		});

	}

	/**
	 * Shows the stored profile picture cropped to a circle and opens it at full size on tap.
	 * Without the file, it shows the default profile_image drawable and sets no click listener. A
	 * file that cannot be decoded ends in the catch, and the view keeps its previous image.
	 */
	public void setProfileImage(ImageView profileImageView, final Context context) {

		try {

			String imgPath = Environment.getExternalStorageDirectory() + "/Galvirix_ILM/profile_pic.jpg";
			File imgFile = new  File(imgPath);
			if(imgFile.exists()){

				Bitmap myBitmap = BitmapFactory.decodeFile(imgPath);
				profileImageView.setImageBitmap(getCroppedBitmap(myBitmap));

				final Context mContext = context;

				TLog.e("Profile Pic", "Image View " + imgPath);
				profileImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						loadPhoto(mContext);

					}
				});
			} else {

				profileImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_image));
			}


		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Opens a dialog showing the full picture from the same path. The file is decoded again on
	 * every tap instead of reusing the cropped bitmap.
	 */
	private void loadPhoto(Context mContext) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_fullimage_dialog, null);
		ImageView image = (ImageView) layout.findViewById(R.id.fullimage);
		image.setImageBitmap(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/Galvirix_ILM/profile_pic.jpg"));
		builder.setView(layout);
		builder.create();
		builder.show();
	}

	/**
	 * Masks the picture to a circle. A circle is drawn into a transparent bitmap of the same size,
	 * then the picture is drawn over it with SRC_IN, so only pixels under the circle remain. The
	 * radius is half the width, so a 200×300 picture keeps a 200-wide circle centred at (100, 150)
	 * and loses 50 pixels at the top and at the bottom.
	 */
	private Bitmap getCroppedBitmap(Bitmap myBitmap) {

		this.bitmap = myBitmap;
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		// Only the circle's opacity matters under SRC_IN, so this grey never shows in the result.
		int color = 0xff424242;
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2, bitmap.getWidth()/2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Get Shipment Status
	 * @param gid
	 */
	public void getShipmentStatus(String gid, final ValidateShipment shipmentValidation) {

		// Asks /otm/isShipmentValid whether a shipment is valid for the stored USER_TYPE and
		// reports the answer. The first Driver row supplies the URL and credentials, so at least
		// one must exist, because get(0) throws otherwise. The callback runs only when online,
		// with status 100 and a parsable reply. IS_SHIPMENT_VALID, whether boolean or text, counts
		// as true only when it reads "true" in any case.
		HashMap<String, String> params = new HashMap<>();

		Driver mDriver = Driver.listAll(Driver.class).get(0);
		params.put("otm_url",mDriver.getOtmUrl());
		params.put("otm_auth",mDriver.getOtmAuthCode64());

		JSONObject json = new JSONObject();
		try {
			json.put("SHIPMENT_GID", gid);
			json.put("USER_ROLE", AppPreferences.getInstance(mContext).getString("USER_TYPE"));
		}catch(JSONException e) {
			e.printStackTrace();
		}
		params.put("JSON",json.toString());

		TLog.d("ShipmentStatus", "Driver Details : " + mDriver.toString());
		TLog.d("ShipmentStatus", "params : " + params.get("JSON"));

		if(SessionManager.isOnline(mContext)) {

			TSNetworkHandler.getInstance(mContext).getResponse(mDriver.getMobileServerUrl() + "/otm/isShipmentValid", params, TSNetworkHandler.TYPE_POST, new TSNetworkHandler.ResponseHandler() {

				@Override
				public void handleResponse(TSNetworkHandler.TSResponse response) {

					if (response.status == 100) {

						TLog.d("ShipmentStatus", "Shipment status : " + response.response);
						JSONObject object = null;
						try {
							object = new JSONObject(response.response);
							JSONObject xml2Sql = object.getJSONObject("xml2sql");
							JSONObject transSetObj = xml2Sql.getJSONObject("TRANSACTION_SET");
							JSONObject validationObj = transSetObj.getJSONObject("VALIDATION");
							Object shipment = validationObj.get("IS_SHIPMENT_VALID");
							String shipValue = shipment.toString();

							if(shipValue.equalsIgnoreCase("true"))
								shipmentValidation.getShipmentValidationStatus(true);
							else
								shipmentValidation.getShipmentValidationStatus(false);

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}

			});
		}
	}


}
