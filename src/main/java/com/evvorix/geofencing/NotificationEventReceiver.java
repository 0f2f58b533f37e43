/*
 * Broadcast receiver base that turns Plot's sent and opened notification broadcasts into calls on
 * the PlotEventInterface methods a subclass supplies. Both paths build the same two-entry map from
 * the notification's id and match id. Only the intent action, which is the app's package name
 * followed by a fixed suffix, decides which callback runs.
 */
package com.evvorix.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.plotprojects.retail.android.SentNotification;

import java.util.HashMap;

/**
 * Abstract NotificationEventReceiver class which is used to extend your own geofence notifcation receiver
 * * in your project
 * */
public abstract class NotificationEventReceiver extends BroadcastReceiver implements
        PlotEventInterface {

    private static final String TAG = NotificationEventReceiver.class.getSimpleName();

    public void onReceive(Context context, Intent intent) {
        SentNotification notification=intent.getParcelableExtra("notification");
        final String basePackageName=context.getApplicationContext().getPackageName();
        // Intents without a notification extra are dropped without a callback, and so is an action
        // that matches neither suffix.
        if(notification != null){
            if ((basePackageName + ".plot.SentNotification").equals(intent.getAction())) {
                HashMap<String, String> info = new HashMap<>();
                info.put("identifier", notification.getId());
                info.put("matchIdentifier", notification.getMatchId());
                notificationSent(context,info);
            } else if ((basePackageName + ".plot.OpenedNotification").equals(intent.getAction())) {
                HashMap<String, String> info = new HashMap<>();
                info.put("identifier", notification.getId());
                info.put("matchIdentifier", notification.getMatchId());
                notificationOpened(context,info);
            }
        }
    }
}
