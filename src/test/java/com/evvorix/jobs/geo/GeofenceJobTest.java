/*
 * Follows one geofence notification from start to finish. A logged-in start passes the gate by
 * accepting its dialog and granting location, which enables Plot. A campaign notification is then
 * handed to the notification filter service, which must post it and record a "geoNotificationSent"
 * measurement on the server. Tapping it records "geoNotificationOpened" and opens the campaign's
 * detail over home. measured() looks up those measurements in the server's geo data.
 */
package com.evvorix.jobs.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import com.evvorix.eurosparen.LoadingActivity;
import com.evvorix.fcframework.HomeActivity;
import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.geofencing.NotificationFilterReceiver;
import com.evvorix.loyaltyapp.notifications.NotificationDetailActivity;
import com.plotprojects.retail.android.FilterableNotification;
import com.plotprojects.retail.android.Plot;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * Geofencing with Plot, from the start-up gate to an opened geofence notification.
 */
public class GeofenceJobTest extends JobTest {

    @Test
    public void geofenceNotificationFromGateToDetail() throws Exception {
        login(JAN, JAN_PASSWORD);
        // Start-up: the server has geofencing active, the app asks for location first.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The server's geo data has geofencing on, so this start shows the gate's dialog.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();
        assertTrue(Device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle(50);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, Shadows.shadowOf(loading).getLastRequestedPermission().requestedPermissions[0]);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission result is fed back by hand with request code 1, as Robolectric answers no
        // request.
        loading.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Plot.isEnabled());

        // Plot's service finds the campaign's geofence and hands its notification to the filter.
        ArrayList<FilterableNotification> found = new ArrayList<>();
        // The data is JSON naming this app's platform and a geofenceCampaign link to GF1.
        found.add(new FilterableNotification("n1", "m1", "Je bent bij de winkel!",
                "{\"platform\":\"plot\",\"internalLinkType\":\"geofenceCampaign\",\"internalLink\":\"GF1\"}"));
        // Starts the filter service with the action name built from the package name plus
        // ".plot.FilterNotifications", the way Plot's service hands over notifications.
        app.startService(new Intent(app, NotificationFilterReceiver.class)
                .setAction(app.getPackageName() + ".plot.FilterNotifications").putParcelableArrayListExtra("notifications", found));
        // Robolectric only records started services, so they are run here.
        Device.runStartedServices();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The one notification posted must carry the app's own notification icon.
        Notification shown = Shadows.shadowOf(nm).getAllNotifications().get(0);
        assertEquals(com.evvorix.loyaltyapp.R.drawable.notification_icon, shown.getSmallIcon().getResId());
        assertTrue(Device.waitFor(() -> measured("geoNotificationSent")));

        // The user taps it: the campaign's notification opens over home.
        while (Shadows.shadowOf(app).getNextStartedActivity() != null) { }
        // Sending the content intent stands in for the user's tap.
        shown.contentIntent.send();
        Device.runStartedServices();
        assertTrue(Device.waitFor(() -> measured("geoNotificationOpened")));
        Activity detail = Device.waitForNext();
        assertTrue(detail instanceof NotificationDetailActivity);
        // Home is started after the detail, so the detail opens over it.
        assertEquals(HomeActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Device.settle(500);
        // The detail loads the campaign after it opens; once settled it must show the reward of 10
        // points.
        assertTrue(Device.texts(detail).contains("10 punten"));
    }

    /**
     * Returns on the first measurement with the given event: true only if its identifier is n1;
     * later measurements of that event are not read. Missing measurements give false.
     */
    private boolean measured(String event) {
        JSONArray all = server.data("geo").optJSONArray("measurements");
        for (int i = 0; all != null && i < all.length(); i++) {
            if (event.equals(all.optJSONObject(i).optString("event"))) {
                return "n1".equals(all.optJSONObject(i).optJSONObject("meta").optString("identifier"));
            }
        }
        return false;
    }
}
