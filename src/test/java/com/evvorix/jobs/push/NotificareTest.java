/*
 * Exercises the Notificare SDK as the app sets it up: device registration, pushes that reach the
 * inbox and show as system notifications, the SDK's notification screen and its action buttons,
 * its preferences, system events, the passbook relevance task, and beacon monitoring when a
 * geofence is entered. Pushes go in through PushTest.deliver, which hands a data bundle to the
 * app's FcmListenerService. Results are read back from the shadow NotificationManager, the queue
 * of started activities, the inbox content provider and the SDK's saved-state preferences. Several
 * tests write that saved state or the SDK's database directly before they act, in place of what
 * the push server would have sent earlier.
 */
package com.evvorix.jobs.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evvorix.fcframework.notificare.IntentReceiver;
import com.evvorix.host.Device;
import com.evvorix.host.ShadowInstanceId;
import com.evvorix.jobs.JobTest;
import com.evvorix.jobs.news.Screens;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationResult;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.Collections;

import re.notifica.Notificare;
import re.notifica.contentprovider.InboxContentProvider;
import re.notifica.database.NotificareDbHelper;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificareSystemNotification;
import re.notifica.push.gcm.TaskService;
import re.notifica.receiver.SystemEventReceiver;
import re.notifica.ui.NotificationActivity;
import re.notifica.ui.UserPreferencesActivity;

/** Notificare's registration, pushes into the inbox and opened, actions, preferences, system events, passes and beacons. */
public class NotificareTest extends JobTest {

    /**
     * Reads a string the SDK keeps in its saved-state preferences; null when the key was never
     * written.
     */
    private static String saved(String key) {
        return Notificare.shared().getSavedState().getString(key, null);
    }

    @Test
    public void registersAnonymouslyThenWithTheAccount() {
        // Launched with the app: ready, notifications on, the token registered without a user.
        assertTrue(Device.waitFor(() -> ShadowInstanceId.TOKEN.equals(Notificare.shared().getDeviceId())));
        // Before login, the registration carries no user id.
        assertNull(saved("userId"));

        // A system notice of new application info restarts the SDK; now the user's account is registered.
        login(JAN, JAN_PASSWORD);
        // A system push of type Application. After it, the SDK must register again with the
        // logged-in account's id A1 while keeping the same device token.
        PushTest.deliver("system", "true", "systemType", "re.notifica.notification.system.Application", "notification_id", "s1");
        assertTrue(Device.waitFor(() -> "A1".equals(saved("userId"))));
        assertEquals(ShadowInstanceId.TOKEN, Notificare.shared().getDeviceId());
        // A system push leaves no visible notification.
        assertTrue(PushTest.shown(app).isEmpty());
    }

    @Test
    public void aPushReachesTheInboxAndOpensItsLink() throws Exception {
        // Gives the SDK time to get a device id before the inbox is touched; the outcome is not
        // asserted.
        Device.waitFor(() -> Notificare.shared().getDeviceId() != null);
        // The full notification the push server handed the device earlier.
        JSONObject full = new JSONObject().put("_id", "n7").put("type", NotificareNotification.TYPE_URL_SCHEME)
                .put("title", "Shop").put("message", "Nieuw in de shop")
                .put("content", new JSONArray().put(new JSONObject().put("type", "re.notifica.content.URL").put("data", "eurosparen://shop")));
        // Stores the full notification for n7 in the inbox under item id 6. The push below names
        // inbox item 7, yet item 7 read later holds this notification's content, so the match goes
        // by notification id.
        Notificare.shared().getInboxManager().addItem(new re.notifica.model.NotificareInboxItem("6", new NotificareNotification(full), false));

        // Each pair becomes a string entry in the message's data bundle.
        PushTest.deliver("id", "n7", "notification_id", "n7", "alert", "Nieuw in de shop", "notify", "1", "inbox_item_id", "7");
        assertTrue(Device.waitFor(() -> PushTest.shown(app).size() == 1));
        Notification shown = PushTest.shown(app).get(0);
        assertEquals("Nieuw in de shop", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Tapping it opens the notification's address in the app (the system resolves the app's
        // own scheme to its launcher activity) and clears it.
        shown.contentIntent.send();
        // A one-element array lets the lambda hand back the intent it takes from the queue.
        Intent[] opened = new Intent[1];
        assertTrue(Device.waitFor(() -> (opened[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(Uri.parse("eurosparen://shop"), opened[0].getData());
        // The started intent carries only the URI. Resolving it through the package manager shows
        // that the app's own scheme maps to LoadingActivity.
        assertEquals("com.evvorix.eurosparen.LoadingActivity", app.getPackageManager().resolveActivity(opened[0], 0).activityInfo.name);
        // The tap also removes the notification from the shown list.
        assertTrue(Device.waitFor(() -> PushTest.shown(app).isEmpty()));

        // The inbox provider holds the item with the fetched notification, now read.
        try (Cursor item = app.getContentResolver().query(InboxContentProvider.CONTENT_URI, null,
                NotificareDbHelper.INBOX_ITEM_ID_COLUMN_NAME + "=?", new String[]{"7"}, null)) {
            assertTrue(item.moveToFirst());
            // A status of 1 is the read mark the tap is expected to set.
            assertEquals(1, item.getInt(item.getColumnIndexOrThrow(NotificareDbHelper.INBOX_STATUS_COLUMN_NAME)));
            JSONObject stored = new JSONObject(item.getString(item.getColumnIndexOrThrow(NotificareDbHelper.INBOX_NOTIFICATION_COLUMN_NAME)));
            assertEquals("eurosparen://shop", stored.getJSONArray("content").getJSONObject(0).getString("data"));
        }

        // A push whose notification the inbox does not hold is kept as it came: its tap opens the app and marks it read.
        PushTest.deliver("id", "n9", "notification_id", "n9", "alert", "Welkom", "notify", "1", "inbox_item_id", "9");
        // Only the new push is shown, because the first was cleared above.
        assertTrue(Device.waitFor(() -> PushTest.shown(app).size() == 1));
        PushTest.shown(app).get(0).contentIntent.send();
        assertTrue(Device.waitFor(() -> (opened[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null));
        // With no fetched content there is no address, so the tap starts the launcher activity by
        // component instead of by URI.
        assertEquals("com.evvorix.eurosparen.LoadingActivity", opened[0].getComponent().getClassName());
        try (Cursor item = app.getContentResolver().query(InboxContentProvider.CONTENT_URI, null,
                NotificareDbHelper.INBOX_ITEM_ID_COLUMN_NAME + "=?", new String[]{"9"}, null)) {
            assertTrue(item.moveToFirst());
            assertEquals(1, item.getInt(item.getColumnIndexOrThrow(NotificareDbHelper.INBOX_STATUS_COLUMN_NAME)));
        }
    }

    /** Brings the notification screen up, presses the action's button and returns what it started. */
    private Intent press(Intent screenIntent, int button) {
        // Each press brings up a fresh screen from the same intent, because a pressed action
        // finishes its screen.
        NotificationActivity screen = Screens.bringUp(NotificationActivity.class, screenIntent);
        ((ViewGroup) screen.findViewById(re.notifica.R.id.notificare_actions)).getChildAt(button).performClick();
        // The started activity is collected only after the screen has finished.
        assertTrue(Device.waitFor(screen::isFinishing));
        Intent[] started = new Intent[1];
        assertTrue(Device.waitFor(() -> (started[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null));
        // Actions that offer a chooser wrap their real intent in EXTRA_INTENT. Unwrapping it lets
        // every caller check the target intent the same way.
        return Intent.ACTION_CHOOSER.equals(started[0].getAction()) ? started[0].getParcelableExtra(Intent.EXTRA_INTENT) : started[0];
    }

    @Test
    public void theNotificationScreenRunsItsActions() throws Exception {
        JSONArray actions = new JSONArray();
        // There is one action per kind, in button order 0 to 6. Callback has no target and asks
        // for a keyboard, so it shows a reply field instead of starting anything.
        String[][] kinds = {{"App", "eurosparen://shop"}, {"Browser", "http://localhost:8765/pages/assortment"}, {"Mail", "info@example.nl"},
                {"SMS", "0612345678"}, {"Telephone", "tel:0201234567"}, {"Custom", "eurosparen://custom"}, {"Callback", null}};
        for (String[] kind : kinds) {
            JSONObject a = new JSONObject().put("type", "re.notifica.action." + kind[0]).put("label", kind[0]);
            if (kind[1] != null) {
                a.put("target", kind[1]);
            }
            if (kind[0].equals("Callback")) {
                a.put("keyboard", true);
            }
            actions.put(a);
        }
        NotificareNotification n = new NotificareNotification(new JSONObject().put("_id", "n8").put("type", NotificareNotification.TYPE_ALERT)
                .put("message", "Kies").put("actions", actions));
        // The notification travels as a Parcelable extra, and bringUp parcels the intent, so the
        // notification must survive that round trip.
        Intent intent = new Intent(app, NotificationActivity.class).putExtra("re.notifica.intent.extra.Notification", n);
        ViewGroup buttons = Screens.bringUp(NotificationActivity.class, intent).findViewById(re.notifica.R.id.notificare_actions);
        // Seven buttons, one for each entry in kinds.
        assertEquals(7, buttons.getChildCount());

        assertEquals(Uri.parse("eurosparen://shop"), press(intent, 0).getData());
        Intent browser = press(intent, 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://localhost:8765/pages/assortment"), browser.getData());
        Intent mail = press(intent, 2);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail action puts the address in the EXTRA_EMAIL array, not in the data URI.
        assertEquals("info@example.nl", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Intent sms = press(intent, 3);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS target is a bare number, and the screen builds the sms URI from it.
        assertEquals(Uri.fromParts("sms", "0612345678", null), sms.getData());
        Intent call = press(intent, 4);
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        // The telephone target is already a tel URI, and it is opened with a view action.
        assertEquals(Uri.parse("tel:0201234567"), call.getData());
        // A custom action goes to the app's receiver, which hands its address to the launcher.
        Intent custom = press(intent, 5);
        assertEquals("com.evvorix.eurosparen.LoadingActivity", custom.getComponent().getClassName());
        assertEquals(Uri.parse("eurosparen://custom"), custom.getData());

        // Another fresh screen, because each press above finished the screen it was on.
        NotificationActivity screen = Screens.bringUp(NotificationActivity.class, intent);
        ViewGroup again = screen.findViewById(re.notifica.R.id.notificare_actions);
        // Callback is button 6. Because it asks for a keyboard, clicking it shows the reply field
        // and leaves the screen open.
        again.getChildAt(6).performClick();
        View reply = screen.findViewById(re.notifica.R.id.notificare_reply);
        assertEquals(View.VISIBLE, reply.getVisibility());
        ((android.widget.EditText) reply).setText("Graag");
        // Sending the reply finishes the screen. What receives the reply is not checked.
        screen.findViewById(re.notifica.R.id.notificare_send).performClick();
        assertTrue(Device.waitFor(screen::isFinishing));
    }

    @Test
    public void preferencesShowAndSwitchLocationUpdates() {
        // Stores the flag the preference screen reads, so the checkbox starts checked.
        Notificare.shared().getSavedState().edit().putBoolean("locationUpdatesEnabled", true).apply();
        UserPreferencesActivity prefs = Screens.bringUp(UserPreferencesActivity.class, new Intent(app, UserPreferencesActivity.class));
        @SuppressWarnings("deprecation")
        CheckBoxPreference location = (CheckBoxPreference) prefs.findPreference("pref_key_location_updates");
        assertTrue(location.isChecked());
        // Unticking the box changes the SDK's setting at once, with no further step.
        location.setChecked(false);
        assertFalse(Notificare.shared().isLocationUpdatesEnabled());
    }

    /** A pass the pass server stored on the device, then the system push that tells the SDK to reload its passes. */
    private void addPass(JSONObject pass) throws Exception {
        // Writes the pass row straight into the SDK's passes table, keyed by serial, with the
        // whole pass JSON as its payload.
        ContentValues row = new ContentValues();
        row.put(NotificareDbHelper.PASSES_SERIAL_NUMBER_COLUMN_NAME, pass.getString("serial"));
        row.put(NotificareDbHelper.PASSES_PASS_JSON_COLUMN_NAME, pass.toString());
        new NotificareDbHelper(app).getWritableDatabase().insert(NotificareDbHelper.PASSES_TABLE_NAME, null, row);
        // The Passbook system push makes the SDK reload its passes from the table, and the settle
        // gives that reload time.
        PushTest.deliver("system", "true", "systemType", NotificareSystemNotification.TYPE_PASSBOOK, "notification_id", "s2");
        Device.settle(200);
    }

    /** A location update as Play services hands it to the app's receiver. */
    private void locate(double latitude, double longitude) {
        // The provider name only labels the fix; only latitude and longitude are set.
        Location here = new Location("fused");
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // Sends the update to IntentReceiver by class. It carries a LocationResult under the extra
        // key Play services uses.
        app.sendBroadcast(new Intent("re.notifica.intent.action.LocationUpdate").setClass(app, IntentReceiver.class)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(here))));
        Device.settle(200);
    }

    @Test
    public void systemEventsAndThePassbookTaskReachTheSdk() throws Exception {
        // A time zone change must make the SDK store a timeZoneOffset in its saved state.
        new SystemEventReceiver().onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertTrue(Device.waitFor(() -> Notificare.shared().getSavedState().contains("timeZoneOffset")));

        TaskService tasks = Robolectric.buildService(TaskService.class).create().get();
        // A task with an unknown tag reports failure.
        assertEquals(GcmNetworkManager.RESULT_FAILURE, tasks.onRunTask(new TaskParams("other", new Bundle())));

        // Near the shop the scheduled relevance task shows the pass; its tap opens the pass.
        locate(52.3702, 4.8952);
        addPass(new JSONObject().put("serial", "P1").put("url", "eurosparen://pass/P1")
                .put("locations", new JSONArray().put(new JSONObject().put("latitude", 52.3702).put("longitude", 4.8952))));
        // Run at the pass's location, the relevance task succeeds and shows the pass as a
        // notification.
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, tasks.onRunTask(new TaskParams("re.notifica.task.passbook.RelevanceUpdate", new Bundle())));
        assertTrue(Device.waitFor(() -> PushTest.shown(app).size() == 1));
        PushTest.shown(app).get(0).contentIntent.send();
        Intent[] viewer = new Intent[1];
        assertTrue(Device.waitFor(() -> (viewer[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(Uri.parse("eurosparen://pass/P1"), viewer[0].getData());
    }

    @Test
    public void enteringARegionMonitorsItsBeacons() throws Exception {
        // Marks Bluetooth LE as present on the shadow package manager before the beacon setup
        // below.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The region UUID; the monitored beacon region must carry it as its first identifier.
        String uuid = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
        // The region and beacon settings the push server handed the device.
        Notificare.shared().getSavedState().edit().putString("proximityUUID", uuid)
                .putString("regions", new JSONArray().put(new JSONObject().put("_id", "r1").put("name", "Winkel").put("major", 7)).toString())
                .putString("beacons", new JSONArray().put(new JSONObject().put("_id", "b1").put("name", "Kassa").put("region", "r1")
                        .put("major", 7).put("minor", 2).put("triggers", true)).toString()).apply();

        // Entering the region's geofence has the app's BeaconClient monitor its beacons.
        new IntentReceiver().onRegionEnter(Collections.singletonList(new Geofence.Builder().setRequestId("r1")
                .setCircularRegion(52.37, 4.89, 100).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()));
        // The application's BeaconManager instance, where monitored regions are registered.
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        Region[] kassa = new Region[1];
        // Waits until a monitoring notifier is set and a region with the unique id b1 is
        // monitored. The region is kept for the identifier check.
        assertTrue(Device.waitFor(() -> beacons.getMonitoringNotifier() != null
                && (kassa[0] = beacons.getMonitoredRegions().stream().filter(r -> "b1".equals(r.getUniqueId())).findFirst().orElse(null)) != null));
        // Only the UUID is checked; the major and minor values are not.
        assertEquals(Identifier.parse(uuid), kassa[0].getId1());
    }
}
