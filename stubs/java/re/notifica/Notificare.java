// Stand-in for the core of the Notificare push SDK (re.notifica.Notificare; the SDK is not served
// by any registry). It does on the device what the SDK does there: keeps the device state (device
// id, registered user, tags, notification and location switches, regions and geofences the device
// is in) in the app's preferences, gets the push token from Firebase, tells the app's intent
// receiver (a DefaultIntentReceiver subclass) of each event by broadcast, keeps the inbox in
// NotificareDbHelper's database, requests location updates and geofences from Play services,
// monitors beacons through the app's BeaconClient and calls action webhooks. The Notificare push
// server is not rebuilt: registration, tags, replies, triggers and location are kept on the
// device, application info is this app's own, and regions, beacons and notifications are only
// those the device already holds.
package re.notifica;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import re.notifica.api.Callback;
import re.notifica.api.Request;
import re.notifica.api.Response;
import re.notifica.beacon.BeaconClient;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificareRegion;
import re.notifica.passbook.Passbook;
import re.notifica.push.gcm.DefaultIntentReceiver;
import re.notifica.ui.NotificationActivity;
import re.notifica.util.Log;

public class Notificare {

    private static final String TAG = Notificare.class.getSimpleName();
    private static final String SDK_VERSION = "1.0.0";
    public static final String DEFAULT_CHANNEL_ID = "notificare_channel_default";
    /** The id every notification of the SDK is posted under; the tag tells them apart. */
    public static final int NOTIFICATION_ID = 1;
    private static final int SERVICES_ERROR_REQUEST_CODE = 9000;
    private static final float LOCATION_UPDATE_DISTANCE = 100;
    private static final int NEAREST_GEOFENCES = 10;

    private static Notificare instance;

    private Context context;
    private Properties properties = new Properties();
    private Class<? extends DefaultIntentReceiver> intentReceiver;
    private boolean allowJavaScript;
    private boolean allowOrientationChange = true;
    private boolean passbookRelevanceOngoing;
    private JSONObject applicationInfo;
    private boolean foreground;
    private Location currentLocation;
    private final List<OnServiceErrorListener> serviceErrorListeners = new ArrayList<>();
    private final Map<String, Long> regionSessions = new HashMap<>();
    private BeaconClient beaconClient;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NotificareEventLogger eventLogger;
    private NotificareInboxManager inboxManager;
    private NotificarePassbookManager passbookManager;

    public interface OnServiceErrorListener {
        void onServiceError(int errorCode, int requestCode);
    }

    public static synchronized Notificare shared() {
        if (instance == null) {
            instance = new Notificare();
        }
        return instance;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return GoogleApiAvailability.getInstance().isUserResolvableError(errorCode);
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, requestCode);
    }

    // SETUP

    /**
     * Sets the SDK up for the application and starts it once the application has finished its
     * own set-up (the intent receiver is set after this call).
     */
    public void launch(Application application) {
        context = application.getApplicationContext();
        properties = new Properties();
        try (InputStream in = context.getAssets().open("notificareconfig.properties")) {
            properties.load(in);
        } catch (IOException e) {
            Log.i(TAG, "no notificareconfig.properties in the assets");
        }
        if (properties.getProperty("gcmSender") == null) {
            int senderId = context.getResources().getIdentifier("gcm_defaultSenderId", "string", context.getPackageName());
            if (senderId != 0) {
                properties.setProperty("gcmSender", context.getString(senderId));
            }
        }
        eventLogger = new NotificareEventLogger();
        inboxManager = new NotificareInboxManager(context);
        passbookManager = new NotificarePassbookManager(context);
        beaconClient = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                start();
            }
        });
    }

    public boolean isSetup() {
        return context != null;
    }

    /**
     * Checks for Play services (else reports the error to the service error listeners and the
     * intent receiver), loads the application info and tells the intent receiver it is ready.
     */
    public void start() {
        if (context == null) {
            return;
        }
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            for (OnServiceErrorListener listener : new ArrayList<>(serviceErrorListeners)) {
                listener.onServiceError(status, SERVICES_ERROR_REQUEST_CODE);
            }
            sendToIntentReceiver(new Intent("re.notifica.intent.action.ServicesError").putExtra("re.notifica.intent.extra.ErrorCode", status));
            return;
        }
        try {
            // Application info here is only the app label and this stub's version string, built on
            // the spot without a request, where the SDK fills it from the push server's settings
            // for the application.
            applicationInfo = new JSONObject().put("name", getApplicationName()).put("sdkVersion", SDK_VERSION);
        } catch (JSONException e) {
            applicationInfo = new JSONObject();
        }
        sendToIntentReceiver(new Intent("re.notifica.intent.action.Ready"));
    }

    public void refresh() {
        applicationInfo = null;
        start();
    }

    public JSONObject getApplicationInfo() {
        return applicationInfo;
    }

    public void createDefaultChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID, getApplicationName(), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public void setIntentReceiver(Class<? extends DefaultIntentReceiver> intentReceiver) {
        this.intentReceiver = intentReceiver;
    }

    public Class<?> getIntentReceiver() {
        return intentReceiver;
    }

    /**
     * Sends the intent, made explicit, to the app's intent receiver.
     */
    public void sendToIntentReceiver(Intent intent) {
        if (intentReceiver == null) {
            Log.w(TAG, "no intent receiver set, dropping " + intent.getAction());
            return;
        }
        context.sendBroadcast(intent.setClass(context, intentReceiver));
    }

    public void setAllowJavaScript(boolean allowJavaScript) {
        this.allowJavaScript = allowJavaScript;
    }

    public void setAllowOrientationChange(boolean allowOrientationChange) {
        this.allowOrientationChange = allowOrientationChange;
    }

    public boolean getAllowOrientationChange() {
        return allowOrientationChange;
    }

    public void setPassbookRelevanceOngoing(boolean passbookRelevanceOngoing) {
        this.passbookRelevanceOngoing = passbookRelevanceOngoing;
    }

    public boolean getPassbookRelevanceOngoing() {
        return passbookRelevanceOngoing;
    }

    public Properties getProperties() {
        return properties;
    }

    public Context getApplicationContext() {
        return context;
    }

    public String getApplicationName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public String getAppVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getSDKVersionName() {
        return SDK_VERSION;
    }

    public String getContentFileProviderAuthority() {
        return context.getPackageName() + ".notificare.fileprovider";
    }

    public SharedPreferences getSavedState() {
        return context.getSharedPreferences("re.notifica.savedstate", Context.MODE_PRIVATE);
    }

    /**
     * The app's own preference screen shown above the SDK's; this app has none.
     */
    public int getUserPreferencesResource() {
        return 0;
    }

    public boolean getDisplayMessage() {
        return true;
    }

    public boolean getAutoCancel() {
        return true;
    }

    public void cancelNotification(String tag) {
        NotificationManagerCompat.from(context).cancel(tag, NOTIFICATION_ID);
    }

    public int getRelevanceIcon() {
        return context.getApplicationInfo().icon;
    }

    public String getRelevanceNotificationTag(Passbook passbook) {
        return "re.notifica.passbook.relevance." + passbook.getSerialNumber();
    }

    // DEVICE

    public String getDeviceId() {
        return getSavedState().getString("deviceId", null);
    }

    public void registerDevice(String deviceId, NotificareCallback<String> callback) {
        registerDevice(deviceId, null, null, callback);
    }

    public void registerDevice(final String deviceId, String userId, String userName, final NotificareCallback<String> callback) {
        if (deviceId == null) {
            fail(callback, new NotificareError("no device id to register"));
            return;
        }
        // The ids and names only go to the saved state, and the callback succeeds for any non-null
        // id, where the SDK registers the device with the push server and can fail there.
        getSavedState().edit().putString("deviceId", deviceId).putString("userId", userId).putString("userName", userName).apply();
        succeed(callback, deviceId);
    }

    public void unregisterDevice(NotificareCallback<Boolean> callback) {
        getSavedState().edit().remove("deviceId").remove("userId").remove("userName").apply();
        succeed(callback, true);
    }

    /**
     * Switches notifications on and asks Firebase for the push token, which goes to the intent
     * receiver as RegistrationFinished.
     */
    public void enableNotifications() {
        getSavedState().edit().putBoolean("notificationsEnabled", true).apply();
        try {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult result) {
                    sendToIntentReceiver(new Intent("re.notifica.intent.action.RegistrationFinished").putExtra("re.notifica.intent.extra.DeviceId", result.getToken()));
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "could not get a push token", e);
                }
            });
        } catch (IllegalStateException e) {
            Log.e(TAG, "Firebase is not initialised", e);
        }
    }

    public boolean isNotificationsEnabled() {
        return getSavedState().getBoolean("notificationsEnabled", false);
    }

    public Iterable<String> getDeviceTags() {
        return new ArrayList<>(getStringSet("tags"));
    }

    public void addDeviceTags(List<String> tags, NotificareCallback<Boolean> callback) {
        Set<String> set = getStringSet("tags");
        set.addAll(tags);
        getSavedState().edit().putStringSet("tags", set).apply();
        succeed(callback, true);
    }

    public void removeDeviceTag(String tag, NotificareCallback<Boolean> callback) {
        Set<String> set = getStringSet("tags");
        set.remove(tag);
        getSavedState().edit().putStringSet("tags", set).apply();
        succeed(callback, true);
    }

    public void updateTimeZoneOffset(NotificareCallback<Boolean> callback) {
        float offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000f;
        getSavedState().edit().putFloat("timeZoneOffset", offset).apply();
        succeed(callback, true);
    }

    // LIFECYCLE

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void addServiceErrorListener(OnServiceErrorListener listener) {
        serviceErrorListeners.add(listener);
    }

    public void removeServiceErrorListener(OnServiceErrorListener listener) {
        serviceErrorListeners.remove(listener);
    }

    /**
     * The user came back from the Play services resolution: start again if it was resolved.
     */
    public void handleServiceErrorResolution(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            start();
        } else {
            Log.w(TAG, "services error " + requestCode + " was not resolved");
        }
    }

    public NotificareEventLogger getEventLogger() {
        return eventLogger;
    }

    // NOTIFICATIONS

    /**
     * Shows the notification of a NotificationOpened intent in the SDK's notification activity.
     */
    public void openNotification(Activity activity, Intent intent) {
        NotificareNotification notification = intent.getParcelableExtra("re.notifica.intent.extra.Notification");
        eventLogger.logOpenNotification(notification.getNotificationId());
        String inboxItemId = intent.getStringExtra("re.notifica.intent.extra.InboxItemId");
        if (inboxItemId != null) {
            inboxManager.markItem(inboxItemId);
        }
        activity.startActivity(new Intent(activity, NotificationActivity.class).putExtras(intent));
    }

    /**
     * Answers with the full notification when the device holds it, else with an error (the push
     * server it would come from is not rebuilt).
     */
    public void fetchNotification(String notificationId, NotificareCallback<NotificareNotification> callback) {
        NotificareNotification notification = inboxManager.findNotification(notificationId);
        if (notification != null) {
            succeed(callback, notification);
        } else {
            fail(callback, new NotificareError("notification " + notificationId + " is not on this device"));
        }
    }

    public void onNotificationReceived(NotificareNotification notification) {
        eventLogger.log("re.notifica.event.notification.Shown", notification.getNotificationId(), null);
    }

    public void createReply(String notificationId, String label, Map<String, Object> payload, NotificareCallback<Boolean> callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("label", label);
            data.put("data", new JSONObject(payload));
        } catch (JSONException e) {
            fail(callback, new NotificareError("could not store the reply"));
            return;
        }
        eventLogger.log("re.notifica.event.notification.Reply", notificationId, data);
        succeed(callback, true);
    }

    /**
     * POSTs the payload with the notification id and the action label to the action's URL.
     */
    public void callWebhook(String url, String notificationId, String label, Map<String, Object> payload, final NotificareCallback<Boolean> callback) {
        Map<String, Object> params = new LinkedHashMap<>(payload);
        params.put("notification", notificationId);
        params.put("label", label);
        try {
            new Request(new URL(url), "POST", true, params, null, new Callback() {
                @Override
                public void onStart() {
                    Log.d(TAG, "calling webhook");
                }

                @Override
                public void onCompleted(Response response) {
                    if (response.getError() != null) {
                        callback.onError(response.getError());
                    } else {
                        callback.onSuccess(true);
                    }
                }
            }).call();
        } catch (MalformedURLException e) {
            fail(callback, new NotificareError("malformed url"));
        }
    }

    public NotificareInboxManager getInboxManager() {
        return inboxManager;
    }

    public NotificarePassbookManager getPassbookManager() {
        return passbookManager;
    }

    // LOCATION

    public boolean isLocationUpdatesEnabled() {
        return getSavedState().getBoolean("locationUpdatesEnabled", false);
    }

    /**
     * Switches location updates on and, with the location permission, asks Play services to send
     * them to the intent receiver.
     */
    public void enableLocationUpdates() {
        getSavedState().edit().putBoolean("locationUpdatesEnabled", true).apply();
        if (!hasLocationPermission() || intentReceiver == null) {
            Log.w(TAG, "no location permission or intent receiver, location updates wait");
            return;
        }
        try {
            LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 60000).build();
            LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(request, receiverIntent("re.notifica.intent.action.LocationUpdate", 1));
        } catch (SecurityException e) {
            Log.e(TAG, "location permission refused", e);
        }
    }

    public void disableLocationUpdates() {
        getSavedState().edit().putBoolean("locationUpdatesEnabled", false).apply();
        if (intentReceiver != null) {
            LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(receiverIntent("re.notifica.intent.action.LocationUpdate", 1));
            LocationServices.getGeofencingClient(context).removeGeofences(receiverIntent("re.notifica.intent.action.GeofenceTransition", 2));
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private PendingIntent receiverIntent(String action, int requestCode) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(context, requestCode, new Intent(action).setClass(context, intentReceiver), flags);
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Set from each location update the intent receiver gets.
     */
    public void setCurrentLocation(Location location) {
        currentLocation = location;
    }

    public void setLastKnownLocation(Location location) {
        getSavedState().edit().putString("lastLatitude", String.valueOf(location.getLatitude()))
                .putString("lastLongitude", String.valueOf(location.getLongitude())).apply();
    }

    /**
     * True for the first location and for one more than 100 m from the last one sent.
     */
    public boolean shouldUpdateLocation(Location location) {
        SharedPreferences state = getSavedState();
        if (!state.contains("lastLatitude")) {
            return true;
        }
        float[] distance = new float[1];
        Location.distanceBetween(Double.parseDouble(state.getString("lastLatitude", "0")), Double.parseDouble(state.getString("lastLongitude", "0")),
                location.getLatitude(), location.getLongitude(), distance);
        return distance[0] > LOCATION_UPDATE_DISTANCE;
    }

    public Geocoder getGeocoder() {
        return Geocoder.isPresent() ? new Geocoder(context) : null;
    }

    public void updateLocation(Location location, String countryCode, NotificareCallback<Boolean> callback) {
        // The location argument is ignored and only the country code is saved, where the SDK
        // reports the device's position to the push server.
        getSavedState().edit().putString("country", countryCode).apply();
        succeed(callback, true);
    }

    /**
     * The regions the device knows, nearest first, as circular geofences.
     */
    public void fetchNearestGeofences(final Location location, NotificareCallback<List<Geofence>> callback) {
        List<NotificareRegion> regions = new ArrayList<>();
        for (NotificareRegion region : getRegions().values()) {
            if (region.getCenter() != null) {
                regions.add(region);
            }
        }
        Collections.sort(regions, new Comparator<NotificareRegion>() {
            @Override
            public int compare(NotificareRegion a, NotificareRegion b) {
                return Float.compare(distance(a, location), distance(b, location));
            }
        });
        List<Geofence> fences = new ArrayList<>();
        // Only regions already in the saved state with a centre are candidates, where the SDK asks
        // the push server for the nearest ones; for example, 25 stored regions give the 10
        // nearest, and a region with a distance of 0 still gets a 1 m radius.
        for (NotificareRegion region : regions.subList(0, Math.min(NEAREST_GEOFENCES, regions.size()))) {
            fences.add(new Geofence.Builder().setRequestId(region.getRegionId())
                    .setCircularRegion(region.getCenter().getLatitude(), region.getCenter().getLongitude(), (float) Math.max(region.getDistance(), 1))
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build());
        }
        succeed(callback, fences);
    }

    private static float distance(NotificareRegion region, Location location) {
        float[] result = new float[1];
        Location.distanceBetween(region.getCenter().getLatitude(), region.getCenter().getLongitude(), location.getLatitude(), location.getLongitude(), result);
        return result[0];
    }

    /**
     * Replaces the monitored geofences; transitions go to the intent receiver.
     */
    public void refreshGeofences(List<Geofence> fences) {
        if (intentReceiver == null) {
            return;
        }
        PendingIntent intent = receiverIntent("re.notifica.intent.action.GeofenceTransition", 2);
        LocationServices.getGeofencingClient(context).removeGeofences(intent);
        if (!fences.isEmpty() && hasLocationPermission()) {
            try {
                LocationServices.getGeofencingClient(context).addGeofences(new GeofencingRequest.Builder()
                        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofences(fences).build(), intent);
            } catch (SecurityException e) {
                Log.e(TAG, "location permission refused", e);
            }
        }
    }

    /**
     * Notes the location in every open region session.
     */
    public void updateRegionSessions(Location location) {
        for (String regionId : regionSessions.keySet()) {
            Log.d(TAG, "region session " + regionId + " at " + location.getLatitude() + "," + location.getLongitude());
        }
    }

    private Map<String, NotificareRegion> getRegions() {
        Map<String, NotificareRegion> regions = new LinkedHashMap<>();
        try {
            JSONArray array = new JSONArray(getSavedState().getString("regions", "[]"));
            for (int i = 0; i < array.length(); i++) {
                NotificareRegion region = new NotificareRegion(array.getJSONObject(i));
                regions.put(region.getRegionId(), region);
            }
        } catch (JSONException e) {
            Log.w(TAG, "stored regions unreadable");
        }
        return regions;
    }

    public Iterable<NotificareRegion> getTrackedRegions() {
        List<NotificareRegion> tracked = new ArrayList<>();
        Map<String, NotificareRegion> regions = getRegions();
        for (String regionId : getStringSet("trackedRegions")) {
            if (regions.containsKey(regionId)) {
                tracked.add(regions.get(regionId));
            }
        }
        return tracked;
    }

    public NotificareRegion getRegion(String regionId) {
        return getRegions().get(regionId);
    }

    public boolean isInsideRegion(NotificareRegion region) {
        return getStringSet("insideRegions").contains(region.getRegionId());
    }

    public void setInsideRegion(NotificareRegion region) {
        updateStringSet("insideRegions", region.getRegionId(), true);
    }

    public void setOutsideRegion(NotificareRegion region) {
        updateStringSet("insideRegions", region.getRegionId(), false);
    }

    /**
     * Keeps the region (stored with the device's regions) among those checked on each location
     * update.
     */
    public void trackRegion(NotificareRegion region) {
        Map<String, NotificareRegion> regions = getRegions();
        regions.put(region.getRegionId(), region);
        JSONArray array = new JSONArray();
        try {
            for (NotificareRegion each : regions.values()) {
                array.put(each.toJSONObject());
            }
        } catch (JSONException e) {
            Log.w(TAG, "could not store region " + region.getRegionId());
            return;
        }
        getSavedState().edit().putString("regions", array.toString()).apply();
        updateStringSet("trackedRegions", region.getRegionId(), true);
    }

    public void untrackRegion(NotificareRegion region) {
        updateStringSet("trackedRegions", region.getRegionId(), false);
    }

    public boolean isInsideGeofence(Geofence geofence) {
        return getStringSet("insideGeofences").contains(geofence.getRequestId());
    }

    public void setInsideGeofence(Geofence geofence) {
        updateStringSet("insideGeofences", geofence.getRequestId(), true);
    }

    public void setOutsideGeofence(Geofence geofence) {
        updateStringSet("insideGeofences", geofence.getRequestId(), false);
    }

    public void startRegionSession(NotificareRegion region) {
        startRegionSession(region.getRegionId());
    }

    public void startRegionSession(Geofence geofence) {
        startRegionSession(geofence.getRequestId());
    }

    private void startRegionSession(String regionId) {
        if (!regionSessions.containsKey(regionId)) {
            regionSessions.put(regionId, System.currentTimeMillis());
        }
    }

    public void endRegionSession(NotificareRegion region) {
        endRegionSession(region.getRegionId());
    }

    public void endRegionSession(Geofence geofence) {
        endRegionSession(geofence.getRequestId());
    }

    private void endRegionSession(String regionId) {
        Long start = regionSessions.remove(regionId);
        if (start != null) {
            JSONObject data = new JSONObject();
            try {
                data.put("length", (System.currentTimeMillis() - start) / 1000.0);
            } catch (JSONException e) {
                Log.w(TAG, "could not log region session");
            }
            eventLogger.log("re.notifica.event.region.Session", regionId, data);
        }
    }

    /**
     * Beacons are monitored by the app's BeaconClient, made on first use from the beacon settings
     * the device holds (the proximity UUID and the beacons of each region, as the push server
     * hands them: "proximityUUID" and "beacons" in the saved state); without a proximity UUID
     * there is nothing to monitor. Transitions go to the intent receiver as BeaconTransition.
     */
    private BeaconClient getBeaconClient() {
        String uuid = getSavedState().getString("proximityUUID", null);
        if (beaconClient == null && uuid != null && intentReceiver != null) {
            beaconClient = new BeaconClient(uuid, receiverIntent("re.notifica.intent.action.BeaconTransition", 3),
                    receiverIntent("re.notifica.intent.action.BeaconRanging", 4), 0, 0);
            List<NotificareBeacon> beacons = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(getSavedState().getString("beacons", "[]"));
                for (int i = 0; i < array.length(); i++) {
                    beacons.add(new NotificareBeacon(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
                Log.w(TAG, "stored beacons unreadable");
            }
            beaconClient.addBeacons(beacons);
        }
        return beaconClient;
    }

    public void startMonitoringBeacons(NotificareRegion region) {
        if (getBeaconClient() != null) {
            beaconClient.startMonitoringBeacons(region);
        }
    }

    public void startMonitoringBeacons(Geofence geofence) {
        NotificareRegion region = getRegion(geofence.getRequestId());
        if (region != null) {
            startMonitoringBeacons(region);
        }
    }

    public void stopMonitoringBeacons(NotificareRegion region) {
        if (getBeaconClient() != null) {
            beaconClient.stopMonitoringBeacons(region);
        }
    }

    public void stopMonitoringBeacons(Geofence geofence) {
        if (getBeaconClient() != null) {
            beaconClient.stopMonitoringBeacons(geofence.getRequestId());
        }
    }

    public void trigger(String type, String id, NotificareCallback<Boolean> callback) {
        // The trigger only reaches the event logger and the callback always succeeds, so no
        // server-side action follows it as one would from the SDK's call to the push server.
        eventLogger.log(type, id, null);
        succeed(callback, true);
    }

    public boolean shouldAlwaysLogBeacons() {
        return false;
    }

    // HELPERS

    private Set<String> getStringSet(String key) {
        return new HashSet<>(getSavedState().getStringSet(key, Collections.<String>emptySet()));
    }

    private void updateStringSet(String key, String value, boolean add) {
        Set<String> set = getStringSet(key);
        if (add) {
            set.add(value);
        } else {
            set.remove(value);
        }
        getSavedState().edit().putStringSet(key, set).apply();
    }

    /** Answers on the main thread after the caller returns, as the SDK's network calls do. */
    private <T> void succeed(final NotificareCallback<T> callback, final T result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    private <T> void fail(final NotificareCallback<T> callback, final NotificareError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }
}
