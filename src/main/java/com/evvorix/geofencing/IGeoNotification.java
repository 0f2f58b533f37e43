/*
 * Callbacks a geofence notification receiver implements to handle an opened notification, either
 * through a campaign id lookup or through an internal link.
 */
package com.evvorix.geofencing;

import android.content.Context;

public interface IGeoNotification {

    void onReceiveNotificationId(Context context, String notificationId);

    @Deprecated
    void onReceiveCampaignId(Context context, String campaignId);

    void onReceivedInternalLink(Context context, String internalLinkType, String internalLink);

    void findNotificationByCampaignId(Context context, String campaignId);
}
