/*
 * Handles FCM token changes and incoming messages. A new token goes to
 * FcmHelper.enablePushMessages, which stores it and registers it with the server as needed.
 * Messages carrying "notification_id" or "system" go to the base class. Any other message becomes
 * a local notification whose tap opens FcmActivity, through the intent returned by
 * LinkingFactory.getIntent, with the "ilt" and "il" values.
 */
package com.evvorix.lastdlib.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.evvorix.loyaltyapp.R;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.stdlib.LinkingFactory;

import java.util.Map;

import re.notifica.push.fcm.PushService;

/**
 * FCM (Firebase Cloud Messaging) service to receive the push messages. It is the app's one
 * receiver of FCM messages: Notificare's messages are handed on to its push service (the base).
 */
public class FcmListenerService extends PushService {

    private static final String TAG = "FcmListenerService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // A new token is registered with the server here: from Android 8 on, a service cannot be
        // started while the app is in the background.
        FcmHelper.getInstance(getApplicationContext()).enablePushMessages(token, new PersonController.AddPushMessageControllerListener() {
            @Override
            public void onFailed(String text) {
            }

            @Override
            public void onCompleted() {
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if(remoteMessage == null) {
            return;
        }

        Map<String, String> data = remoteMessage.getData();
        // The presence of either key decides the route; such messages are not shown by
        // sendNotification.
        if (data.containsKey("notification_id") || data.containsKey("system")) {
            super.onMessageReceived(remoteMessage);
            return;
        }

        // A missing title or message becomes an empty string, not null.
        String title = data.containsKey("title") ? data.get("title") : "";
        String message = data.containsKey("message") ? data.get("message") : "";

        Log.d(TAG, remoteMessage.getData().toString());
        sendNotification(title, message, data);
    }

    protected void sendNotification(String title, String message, Map<String, String> remoteMessage) {
        Intent intent = new Intent(this, FcmActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The id is whole seconds since the epoch, used as the extra, the request code and the
        // notification id. Two notifications in the same second share an id, so the second
        // replaces the first.
        int id = (int) (System.currentTimeMillis() / 1000);
        intent.putExtra("notification_id", id);
        intent.putExtra("ilt", remoteMessage.get("ilt"));
        intent.putExtra("il", remoteMessage.get("il"));

        PendingIntent pendingIntent;
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code.
        // FLAG_IMMUTABLE is added from API 23 on, where the flag exists.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        pendingIntent = PendingIntent.getActivity(this /* Context */,
                id /* Request code */,
                LinkingFactory.getIntent(this, intent),
                flags);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        String channelId = getString(R.string.default_notification_channel_id);
        String channelName = getString(R.string.default_notification_channel_name);

        // Channels exist only from Android 8 on. Creating an existing channel again does not reset
        // the user's settings for it, so calling this for every notification is harmless.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        Notification myNotification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(message).setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .build();

        // Using the same id as the PendingIntent request code ties the notification to its tap
        // intent.
        notificationManager.notify(id, myNotification);

    }
}
