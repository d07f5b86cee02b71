/*
 * Turns incoming Firebase data messages into system notifications that open MainActivity.
 * onMessageReceived reads the title, msg and tag fields and passes them to sendNotification. That
 * method maps the tag to NOTIFICATION ACTION and SHIPMENT_ID extras, which MainActivity then
 * forwards to the signed-in user's home screen.
 */
package com.galvirix.ilm.newpark;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;

public class MessagingService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Messages without a data payload are only logged and produce no notification.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Notification Title  : " + remoteMessage.getData().get("title"));
            Log.d(TAG, "Notification Message  : " + remoteMessage.getData().get("msg"));
            Log.d(TAG, "Notification Tag  : " + remoteMessage.getData().get("tag"));
            // The sent time in milliseconds is cast to int, keeping its low 32 bits. It serves as
            // both the notification id and the PendingIntent request code.
            sendNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("msg"), remoteMessage.getData().get("tag"), (int) remoteMessage.getSentTime());
        }
    }

    private void sendNotification(String title, String message, String tag, int counter) {
        Intent intent = new Intent(this, MainActivity.class);
        // Upper-casing makes tag matching case-insensitive, and any shipment id taken from the tag
        // is upper-cased too.
        String notificationTag = tag.toUpperCase();

        switch (notificationTag) {
            case "SYNC_SHIPMENT": {
                intent.putExtra("NOTIFICATION ACTION", "SYNC_SHIPMENT");
                break;
            }
            case "SYNC_NFD_SHIPMENT": {
                intent.putExtra("NOTIFICATION ACTION", "SYNC_NFD_SHIPMENT");
                break;
            }
            case "SYNC_CARRIER_SH": {
                intent.putExtra("NOTIFICATION ACTION", "SYNC_CARRIER_SH");
                break;
            }
            default: {
                // withdrawal tags carry the shipment id after the ':'
                String shipmentId = notificationTag.substring(notificationTag.indexOf(":") + 1, notificationTag.length());
                if (!shipmentId.equalsIgnoreCase("")) {
                    intent.putExtra("SHIPMENT_ID", shipmentId);
                    // A tag that matches none of the three keeps SHIPMENT_ID but gets no
                    // NOTIFICATION ACTION.
                    if (notificationTag.contains("WD_SHIPMENT")) {
                        intent.putExtra("NOTIFICATION ACTION", "WD_SHIPMENT");
                    } else if (notificationTag.contains("WD_NFD_SHIPMENT")) {
                        intent.putExtra("NOTIFICATION ACTION", "WD_NFD_SHIPMENT");
                    } else if (notificationTag.contains("WD_CARRIER_SH")) {
                        intent.putExtra("NOTIFICATION ACTION", "WD_CARRIER_SH");
                    }
                }
                break;
            }
        }

        TLog.d("MessagingService Driver", "Notification Msg : " + intent.getStringExtra("NOTIFICATION ACTION"));
        TLog.d("MessagingService Driver", "Notification Msg : " + intent.getStringExtra("SHIPMENT_ID"));

        // The action is part of PendingIntent matching, but extras are not. The notification id is
        // the request code, so each notification gets its own PendingIntent, and FLAG_ONE_SHOT lets
        // it fire once.
        intent.setAction(intent.getStringExtra("NOTIFICATION ACTION"));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, counter, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The action button and a tap on the notification itself share one PendingIntent, and
        // auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_truck)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .addAction(R.drawable.app_logo, "Show Shipment", pendingIntent)
                .setContentIntent(pendingIntent);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.app_logo));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Because the id comes from the sent time, a later message with the same truncated value
        // replaces this notification.
        notificationManager.notify(counter, notificationBuilder.build());
    }
}
