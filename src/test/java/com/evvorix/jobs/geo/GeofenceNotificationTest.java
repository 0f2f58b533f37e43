/*
 * Checks the rules for geofence notifications. The first test hands six notifications to the
 * filter service and expects only two to be posted and measured as sent. The second sends the
 * open-notification broadcast Plot's service would send on a tap, and checks where each link
 * leads. measured() collects the notification ids of each measurement of an event.
 */
package com.evvorix.jobs.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.geofencing.GeofenceController;
import com.evvorix.loyaltyapp.geofencing.NotificationFilterReceiver;
import com.evvorix.loyaltyapp.notifications.NotificationDetailActivity;
import com.plotprojects.retail.android.FilterableNotification;
import com.plotprojects.retail.android.Plot;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules for geofence notifications: which ones the filter lets through, and where an opened
 * one leads.
 */
public class GeofenceNotificationTest extends JobTest {

    /**
     * A campaign id given as the notification's whole data, without JSON around it.
     */
    private static final String CAMPAIGN_ID = "5f3a9c2e1b7d4a6f8e0c1b2d3";

    @Test
    public void filterKeepsCampaignIdsAndOwnPlatformOnly() {
        // Plot is given an activity and enabled before the filter service runs.
        Plot.init(Robolectric.buildActivity(Activity.class).get());
        Plot.enable();
        // Of six, two pass: the raw campaign id and JSON for this app's own platform; another
        // platform, JSON without a platform, plain text and missing data are dropped.
        ArrayList<FilterableNotification> found = new ArrayList<>();
        found.add(new FilterableNotification("id", "m", "campaign id", CAMPAIGN_ID));
        found.add(new FilterableNotification("other", "m", "other platform", "{\"platform\":\"other\"}"));
        found.add(new FilterableNotification("noplatform", "m", "no platform", "{\"internalLinkType\":\"shop\",\"internalLink\":\"\"}"));
        found.add(new FilterableNotification("text", "m", "not json", "winkel"));
        found.add(new FilterableNotification("nodata", "m", "no data", null));
        found.add(new FilterableNotification("plot", "m", "own platform", "{\"platform\":\"plot\",\"internalLinkType\":\"shop\",\"internalLink\":\"\"}"));
        app.startService(new Intent(app, NotificationFilterReceiver.class)
                .setAction(app.getPackageName() + ".plot.FilterNotifications").putParcelableArrayListExtra("notifications", found));
        Device.runStartedServices();

        List<Notification> shown = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Two posted, matching the two kept above.
        assertEquals(2, shown.size());
        for (Notification n : shown) {
            assertEquals(R.drawable.notification_icon, n.getSmallIcon().getResId());
        }
        // The two sent measurements may come in either order, so both orders are accepted.
        assertTrue(Device.waitFor(() -> "[id, plot]".equals(measured("geoNotificationSent").toString())
                || "[plot, id]".equals(measured("geoNotificationSent").toString())));
    }

    @Test
    public void openedNotificationLeadsToLinkOrDetail() {
        login(JAN, JAN_PASSWORD);
        // A link of another type opens that part of the app.
        open(new FilterableNotification("n1", "m1", "Shop", "{\"platform\":\"plot\",\"internalLinkType\":\"news\",\"internalLink\":\"\"}"));
        assertTrue(Screens.started(com.evvorix.loyaltyapp.news.NewsActivity.class));

        // A campaign the server does not know: remembered as visited, the detail says so.
        open(new FilterableNotification("n2", "m2", "Campagne", CAMPAIGN_ID));
        Activity detail = Device.waitForNext();
        assertTrue(detail instanceof NotificationDetailActivity);
        // Even so the campaign is stored as visited and unclaimed.
        assertEquals(CAMPAIGN_ID, GeofenceController.getVisitedUnclaimedCampaignId(app));
        // The detail reports the unknown campaign with the localized "Notification not found"
        // toast.
        assertTrue(Device.waitFor(() -> ErrorLocalization.localize(app, "Notification not found").equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Plot's service on a tap of the notification. */
    private void open(FilterableNotification notification) {
        // Empties the queue of started intents so the next check sees only what this tap started.
        while (Shadows.shadowOf(app).getNextStartedActivity() != null) {
            // passed over
        }
        // The broadcast is limited to this app's package and carries the notification under
        // "notification".
        app.sendBroadcast(new Intent(app.getPackageName() + ".plot.OpenNotification").setPackage(app.getPackageName())
                .putExtra("notification", notification));
    }

    /**
     * Returns each matching measurement's identifier in server order; empty when the geo data has
     * no measurements.
     */
    private List<String> measured(String event) {
        List<String> ids = new ArrayList<>();
        JSONArray all = server.data("geo").optJSONArray("measurements");
        for (int i = 0; all != null && i < all.length(); i++) {
            if (event.equals(all.optJSONObject(i).optString("event"))) {
                ids.add(all.optJSONObject(i).optJSONObject("meta").optString("identifier"));
            }
        }
        return ids;
    }
}
