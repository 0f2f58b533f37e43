// Stand-in for the Notificare SDK's intent receiver base (the SDK is not served by any registry).
// onReceive hands each broadcast the SDK and the app's push services send to the callback of the
// same name (DefaultIntentReceiver overrides them all); the helpers post the SDK's system
// notifications, keep the inbox and open notifications.
package re.notifica.push.gcm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import re.notifica.Notificare;
import re.notifica.R;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareNotification;
import re.notifica.passbook.Passbook;
import re.notifica.ui.NotificationActivity;
import re.notifica.util.Log;

public abstract class BaseIntentReceiver extends BroadcastReceiver {

    private static final String TAG = BaseIntentReceiver.class.getSimpleName();
    private static final String ACTION = "re.notifica.intent.action.";
    private static final String EXTRA = "re.notifica.intent.extra.";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null || !action.startsWith(ACTION)) {
            return;
        }
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        Passbook passbook = extras.getParcelable(EXTRA + "Passbook");
        switch (action.substring(ACTION.length())) {
            case "Ready":
                onReady();
                break;
            case "NotificationReceived":
                if (extras.getBoolean(EXTRA + "System")) {
                    onSystemNotificationReceived(extras.getString(EXTRA + "SystemType"), extras);
                } else {
                    onNotificationReceived(extras.getString(EXTRA + "Alert"), extras.getString(EXTRA + "NotificationId"), extras.getString(EXTRA + "InboxItemId"), extras);
                }
                break;
            case "NotificationOpened":
                onNotificationOpened(extras.getString(EXTRA + "Alert"), extras.getString(EXTRA + "NotificationId"), extras.getString(EXTRA + "InboxItemId"), extras);
                break;
            case "RegistrationFinished":
                onRegistrationFinished(extras.getString(EXTRA + "DeviceId"));
                break;
            case "UnregistrationFinished":
                onUnregistrationFinished();
                break;
            case "CustomAction":
                onActionReceived(intent.getData());
                break;
            case "LocationUpdate":
                LocationResult result = LocationResult.extractResult(intent);
                if (result != null && result.getLastLocation() != null) {
                    Notificare.shared().setCurrentLocation(result.getLastLocation());
                    onLocationUpdateReceived(result.getLastLocation());
                }
                break;
            case "GeofenceTransition":
                GeofencingEvent event = GeofencingEvent.fromIntent(intent);
                if (event == null || event.hasError() || event.getTriggeringGeofences() == null) {
                    Log.w(TAG, "unusable geofence event");
                } else if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    onRegionEnter(event.getTriggeringGeofences());
                } else if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    onRegionExit(event.getTriggeringGeofences());
                }
                break;
            case "BeaconTransition":
                NotificareBeacon beacon = extras.getParcelable(EXTRA + "Beacon");
                if (extras.getInt(EXTRA + "BeaconTransition") == 0) {
                    onBeaconRegionEnter(beacon);
                } else {
                    onBeaconRegionExit(beacon);
                }
                break;
            case "BeaconRanging":
                // Ranged beacons reach BeaconClient's ranging listeners; there is no callback here.
                break;
            case "RelevanceNotificationOpened":
                onRelevanceNotificationOpened(passbook);
                break;
            case "RelevanceNotificationDeleted":
                onRelevanceNotificationDeleted(passbook);
                break;
            case "PassbookUpdateNotificationOpened":
                onPassbookUpdateNotificationOpened(passbook);
                break;
            case "PassbookUpdateNotificationDeleted":
                onPassbookUpdateNotificationDeleted(passbook);
                break;
            case "PassbookRelevanceStarted":
                onPassbookRelevanceStarted(passbook, extras.getString(EXTRA + "IconUrl"));
                break;
            case "PassbookRelevanceEnded":
                onPassbookRelevanceEnded(passbook);
                break;
            case "PassbookUpdated":
                onPassbookUpdated(passbook, extras.getString(EXTRA + "IconUrl"));
                break;
            case "ServicesError":
                onServicesError(extras.getInt(EXTRA + "ErrorCode"));
                break;
            default:
                Log.w(TAG, "unknown action " + action);
        }
    }

    public abstract void onReady();

    public abstract void onNotificationReceived(String message, String notificationId, String inboxItemId, Bundle extras);

    public abstract void onSystemNotificationReceived(String type, Bundle extras);

    public abstract void onNotificationOpened(String message, String notificationId, String inboxItemId, Bundle extras);

    public abstract void onRelevanceNotificationOpened(Passbook passbook);

    public abstract void onRelevanceNotificationDeleted(Passbook passbook);

    public abstract void onPassbookUpdateNotificationOpened(Passbook passbook);

    public abstract void onPassbookUpdateNotificationDeleted(Passbook passbook);

    public abstract void onRegistrationFinished(String token);

    public abstract void onUnregistrationFinished();

    public abstract void onActionReceived(Uri uri);

    public abstract void onLocationUpdateReceived(Location location);

    public abstract void onRegionEnter(List<Geofence> geofences);

    public abstract void onRegionExit(List<Geofence> geofences);

    public abstract void onBeaconRegionEnter(NotificareBeacon beacon);

    public abstract void onBeaconRegionExit(NotificareBeacon beacon);

    public abstract void onPassbookRelevanceStarted(Passbook passbook, String iconUrl);

    public abstract void onPassbookRelevanceEnded(Passbook passbook);

    public abstract void onPassbookUpdated(Passbook passbook, String iconUrl);

    public abstract void onServicesError(int errorCode);

    // HELPERS

    private Context context() {
        return Notificare.shared().getApplicationContext();
    }

    private PendingIntent broadcast(String action, Bundle extras, int requestCode) {
        Intent intent = new Intent(ACTION + action).setClass(context(), getClass()).putExtras(extras);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context(), requestCode, intent, flags);
    }

    protected void addToInbox(NotificareInboxItem item) {
        Notificare.shared().getInboxManager().addItem(item);
    }

    protected void generateNotification(NotificareNotification notification, String inboxItemId, Bundle extras) {
        generateNotification(notification, inboxItemId, extras, null);
    }

    /**
     * Posts the system notification of a push (tagged with its notification id); tapping it sends
     * NotificationOpened with the push's extras and the notification to this receiver. Without a
     * notification, the one the push brings (its id and texts) is kept in the inbox and sent.
     */
    protected void generateNotification(NotificareNotification notification, String inboxItemId, Bundle extras, Bitmap image) {
        if (notification == null) {
            try {
                notification = new NotificareNotification(new JSONObject().put("_id", extras.getString(EXTRA + "NotificationId"))
                        .put("title", extras.getString(EXTRA + "AlertTitle")).put("message", extras.getString(EXTRA + "Alert")));
                addToInbox(new NotificareInboxItem(inboxItemId, notification, false));
            } catch (JSONException e) {
                Log.w(TAG, "could not keep the pushed notification");
            }
        }
        Bundle openExtras = new Bundle(extras);
        openExtras.putString(EXTRA + "InboxItemId", inboxItemId);
        if (notification != null) {
            openExtras.putParcelable(EXTRA + "Notification", notification);
        }
        String tag = extras.getString(EXTRA + "NotificationId");
        String title = extras.getString(EXTRA + "AlertTitle", notification != null && notification.getTitle() != null ? notification.getTitle() : Notificare.shared().getApplicationName());
        String message = extras.getString(EXTRA + "Alert", notification != null ? notification.getMessage() : "");
        String channel = extras.getString(EXTRA + "NotificationChannel", Notificare.DEFAULT_CHANNEL_ID);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context(), channel)
                .setSmallIcon(context().getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(Notificare.shared().getAutoCancel())
                .setContentIntent(broadcast("NotificationOpened", openExtras, tag != null ? tag.hashCode() : 0));
        if (image != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(message));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }
        NotificationManagerCompat.from(context()).notify(tag, Notificare.NOTIFICATION_ID, builder.build());
    }

    /**
     * Called once an opened notification was handled; handled tells whether the SDK showed it.
     */
    protected void onNotificationOpenRegistered(NotificareNotification notification, boolean handled) {
        Log.d(TAG, "notification " + notification.getNotificationId() + " opened, handled by the SDK: " + handled);
    }

    protected void launchDefaultActivity() {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        if (launch != null) {
            context().startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * True unless an activity of the app takes the NotificationOpened intent itself.
     */
    protected boolean shouldHandleNotification(Intent intent) {
        return intent.resolveActivity(context().getPackageManager()) == null;
    }

    /**
     * Shows the notification in the SDK's notification screen and records it as opened.
     */
    protected void handleDefaultOpenNotification(Intent intent) {
        context().startActivity(new Intent(intent).setClass(context(), NotificationActivity.class));
        registerOpen(intent, true);
    }

    /**
     * Hands the notification to the app's own activity for NotificationOpened.
     */
    protected void handleCustomOpenNotification(Intent intent) {
        if (intent.resolveActivity(context().getPackageManager()) != null) {
            context().startActivity(intent);
        } else {
            launchDefaultActivity();
        }
        registerOpen(intent, false);
    }

    private void registerOpen(Intent intent, boolean handled) {
        NotificareNotification notification = intent.getParcelableExtra(EXTRA + "Notification");
        Notificare.shared().getEventLogger().logOpenNotification(notification.getNotificationId());
        String inboxItemId = intent.getStringExtra(EXTRA + "InboxItemId");
        if (inboxItemId != null) {
            Notificare.shared().getInboxManager().markItem(inboxItemId);
        }
        onNotificationOpenRegistered(notification, handled);
    }

    protected void generateRelevanceNotification(int icon, Passbook passbook, String iconUrl) {
        postPassbookNotification(icon, passbook, Notificare.shared().getRelevanceNotificationTag(passbook), R.string.notificare_passbook_relevant,
                "RelevanceNotificationOpened", "RelevanceNotificationDeleted", Notificare.shared().getPassbookRelevanceOngoing());
    }

    protected void generatePassbookUpdateNotification(int icon, Passbook passbook, String iconUrl) {
        postPassbookNotification(icon, passbook, "re.notifica.passbook.update." + passbook.getSerialNumber(), R.string.notificare_passbook_updated,
                "PassbookUpdateNotificationOpened", "PassbookUpdateNotificationDeleted", false);
    }

    private void postPassbookNotification(int icon, Passbook passbook, String tag, int text, String openAction, String deleteAction, boolean ongoing) {
        Bundle extras = new Bundle();
        extras.putParcelable(EXTRA + "Passbook", passbook);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context(), Notificare.DEFAULT_CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(Notificare.shared().getApplicationName())
                .setContentText(context().getString(text))
                .setOngoing(ongoing)
                .setAutoCancel(true)
                .setContentIntent(broadcast(openAction, extras, tag.hashCode()))
                .setDeleteIntent(broadcast(deleteAction, extras, tag.hashCode() + 1));
        NotificationManagerCompat.from(context()).notify(tag, Notificare.NOTIFICATION_ID, builder.build());
    }
}
