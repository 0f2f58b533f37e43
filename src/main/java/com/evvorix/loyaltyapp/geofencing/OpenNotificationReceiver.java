/*
 * Handles the geofencing library's callbacks when a geofence notification is opened and turns each
 * one into an app screen. A campaign id is first recorded as the visited, unclaimed campaign. The
 * current path then fetches that campaign's notification through GeofenceController and hands the
 * result to the NotificationModel overload, while the deprecated path opens the news detail
 * directly. Every screen is launched as a two-activity task stack with HomeActivity underneath, so
 * Back leads to the home screen. Internal links are passed on to NavigationHelper.
 */
package com.evvorix.loyaltyapp.geofencing;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;

import com.evvorix.loyaltyapp.HomeActivity;
import com.evvorix.loyaltyapp.IDefaultListener;
import com.evvorix.loyaltyapp.NavigationHelper;
import com.evvorix.loyaltyapp.news.NewsDetailActivity;
import com.evvorix.loyaltyapp.notifications.NotificationDetailActivity;
import com.evvorix.loyaltyapp.notifications.NotificationModel;
import com.evvorix.stdlib.LinkingFactory;

public class OpenNotificationReceiver extends com.evvorix.geofencing.OpenNotificationReceiver {
    private static final String TAG = "OpenNotificationReceiver";

    @Override
    @Deprecated
    public void onReceiveCampaignId(Context context, String campaignId) {
        GeofenceController.addVisitedUnclaimedCampaign(context, campaignId);
        Log.d(TAG, "received geofence notification for campaign: " + campaignId);

        Intent parentIntent = new Intent(context, HomeActivity.class);
        // The LinkingFactory result replaces the plain intent, and extras are added only
        // afterwards, to the intent it returns.
        parentIntent = LinkingFactory.getIntent(context, parentIntent);

        Intent intent = new Intent(context, NewsDetailActivity.class);
        intent = LinkingFactory.getIntent(context, intent);
        intent.putExtra("geofenceCampaignId", campaignId);

        TaskStackBuilder
            .create(context)
            .addNextIntent(parentIntent)
            .addNextIntent(intent)
            .startActivities();
    }

    @Override
    public void findNotificationByCampaignId(final Context context, String campaignId) {
        // A fresh controller for each call that nothing else keeps, so its request cannot be
        // cancelled from here.
        final GeofenceController controller = new GeofenceController(context);

        // Recorded before the fetch, so the campaign stays pending as visited even if loading
        // fails.
        GeofenceController.addVisitedUnclaimedCampaign(context, campaignId);

        controller.getGeoNotificationByCampaignId(new NotificationReceiver(context), campaignId);
    }

    @Override
    public void onReceiveNotificationId(Context context, String notificationId) {
        Log.d(TAG, String.format("received geofence notification with notification: %s", notificationId));

        Intent parentIntent = new Intent(context, HomeActivity.class);
        parentIntent = LinkingFactory.getIntent(context, parentIntent);

        Intent intent = new Intent(context, NotificationDetailActivity.class);
        intent = LinkingFactory.getIntent(context, intent);
        intent.putExtra("notificationId", notificationId);

        TaskStackBuilder
                .create(context)
                .addNextIntent(parentIntent)
                .addNextIntent(intent)
                .startActivities();
    }

    /**
     * Not an override: NotificationReceiver calls it once the fetch succeeds. Besides the id, it
     * adds the model itself as the notificationModel extra.
     */
    public void onReceiveNotificationId(Context context, NotificationModel model) {
        Log.d(TAG, String.format("received geofence notification with notification: %s", model.getId()));

        Intent parentIntent = new Intent(context, HomeActivity.class);
        parentIntent = LinkingFactory.getIntent(context, parentIntent);

        Intent intent = new Intent(context, NotificationDetailActivity.class);
        intent = LinkingFactory.getIntent(context, intent);
        intent.putExtra("notificationId", model.getId());
        intent.putExtra("notificationModel", model);

        TaskStackBuilder
                .create(context)
                .addNextIntent(parentIntent)
                .addNextIntent(intent)
                .startActivities();
    }

    @Override
    public void onReceivedInternalLink(final Context context, String link, String redirectCampaignId) {
        NavigationHelper.openInternalLink(context, link, redirectCampaignId);
    }

    /**
     * Inner class, so its callbacks can reach this receiver's onReceiveNotificationId overloads;
     * it keeps the context passed to findNotificationByCampaignId.
     */
    private class NotificationReceiver implements IDefaultListener<NotificationModel> {
        private Context mContext;

        public NotificationReceiver(Context context) {
            mContext = context;
        }

        @Override
        public void onFailed(String errorMessage) {
            Log.e(TAG, "geo failed: " + errorMessage);
            // On failure the detail screen still opens, with an empty notification id.
            onReceiveNotificationId(mContext, "");
        }

        @Override
        public void onCompleted(NotificationModel notificationModel) {
            onReceiveNotificationId(mContext, notificationModel);
        }
    }
}
