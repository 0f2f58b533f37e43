// Stand-in for the Plot Projects SDK's notification filter (not served by any registry): the
// service Plot hands the geofence notifications it found to. Started with action
// "<applicationId>.plot.FilterNotifications" (extra "notifications") while Plot is enabled, it
// keeps those filterNotifications returns, shows each as a system notification and broadcasts
// "<applicationId>.plot.SentNotification"; a tap comes back here ("<applicationId>.plot.NotificationTapped") and broadcasts
// "<applicationId>.plot.OpenNotification" (extra "notification": the FilterableNotification) and
// "<applicationId>.plot.OpenedNotification" (extra "notification": a SentNotification).
package com.plotprojects.retail.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.List;

public abstract class NotificationFilterReceiver extends Service {

    private static final String CHANNEL_ID = "plot_geofence_notifications";

    /**
     * Returns the notifications to show; all of them unless a subclass filters.
     */
    public List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications) {
        return notifications;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (getPackageName() + ".plot.FilterNotifications").equals(intent.getAction()) && Plot.isEnabled()) {
            List<FilterableNotification> found = intent.getParcelableArrayListExtra("notifications");
            if (found != null) {
                for (FilterableNotification notification : filterNotifications(found)) {
                    show(notification);
                    broadcast(".plot.SentNotification", new SentNotification(notification.getId(), notification.getMatchId()));
                }
            }
        } else if (intent != null && (getPackageName() + ".plot.NotificationTapped").equals(intent.getAction())) {
            FilterableNotification notification = intent.getParcelableExtra("notification");
            broadcast(".plot.OpenNotification", notification);
            broadcast(".plot.OpenedNotification", new SentNotification(notification.getId(), notification.getMatchId()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void show(FilterableNotification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel(CHANNEL_ID, getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        Intent tapped = new Intent(this, getClass()).setAction(getPackageName() + ".plot.NotificationTapped").putExtra("notification", notification);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(notification.getNotificationSmallIcon() != 0 ? notification.getNotificationSmallIcon() : getApplicationInfo().icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(notification.getMessage())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getService(this, notification.getId().hashCode(), tapped, flags));
        NotificationManagerCompat.from(this).notify(notification.getId(), 0, builder.build());
    }

    private void broadcast(String action, android.os.Parcelable notification) {
        sendBroadcast(new Intent(getPackageName() + action).setPackage(getPackageName()).putExtra("notification", notification));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
