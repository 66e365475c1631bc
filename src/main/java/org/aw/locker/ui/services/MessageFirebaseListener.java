/*
 * Receives push messages from Firebase Cloud Messaging and turns a message's notification body
 * into a local notification that opens this app's store listing. onMessageReceived only logs the
 * sender and any data payload. A notification payload is passed to showNotification, and any
 * failure there is printed and dropped. showNotification asks isMarketInstalled which link form to
 * use, builds a one-shot pending intent, creates the channel on Android O and later, and posts
 * under a fixed id. Token refreshes are logged and handed to sendRegistrationToServer.
 */
package org.aw.locker.ui.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.aw.applock.fingerprint.app.locker.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessageFirebaseListener extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            try {
                // Any exception while building or posting is caught here, so a bad message does
                // not propagate out of the messaging callback.
                showNotification(remoteMessage.getNotification().getBody());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs the refreshed token and passes it on.
     * @param token
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
    }

    /**
     * Create  notificaion and its helper functions
     */
    private void showNotification(String message) {

        String appLink="";

        // The market scheme opens the listing in the store app directly. Without the store
        // package, the https form is used instead.
        if (isMarketInstalled(this)){
            appLink = "market://details?id=";
        }else {
            appLink = "https://play.google.com/store/apps/details?id=";
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink + "com.aw.applock.fingerprint.app.locker"));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_ONE_SHOT lets the intent be sent once, and every notification
        // reuses the same request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // The same channel id goes to the builder and to the channel created below, so on O and
        // later the notification is posted in that channel.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)

                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.application_name))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every message.
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new message replace the previous notification instead of
        // adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }


    private boolean isMarketInstalled(Context context) {
        PackageManager manager = context.getPackageManager();
        // Only the presence of the store package matters. Flags 0 asks for no extra details, and a
        // missing package raises NameNotFoundException, which is mapped to false.
        try {
            // Packege name of market is hardcoded here.
            manager.getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }


        return true;
    }
}
