/*
 * Broadcast receiver base that routes an opened geofence notification to the IGeoNotification
 * callbacks according to its data string. Data exactly 25 characters long goes straight to
 * findNotificationByCampaignId. Any other data is parsed as a JSON object whose internalLinkType
 * picks either the campaign lookup or onReceivedInternalLink.
 */
package com.evvorix.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.plotprojects.retail.android.FilterableNotification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract OpenNotificationReceiver class which is used to extend to your own geofence notification
 * receiver to your project
 * findNotificationByCampaignId is used to retrive notification details based on the ID
 * */
public abstract class OpenNotificationReceiver extends BroadcastReceiver implements IGeoNotification {
    private static final String TAG = OpenNotificationReceiver.class.getSimpleName();
    /**
     * Link type that sends a JSON notification's internalLink to the campaign lookup instead of
     * onReceivedInternalLink.
     */
    private static final String TAG_LINK_TYPE = "geofenceCampaign";

    public void onReceive(Context context, Intent intent) {
        FilterableNotification notification = intent.getParcelableExtra("notification");
        if (notification != null) {
            String notificationData = notification.getData();
            // A notification with no data string produces no callback at all.
            if (notificationData == null) return;
            if(notificationData.length() == 25){
                Log.d(TAG,"reveived geofence notification from campaign: "+notificationData);
                findNotificationByCampaignId(context,notificationData);
            }else {
                Log.d(TAG,"reveived geofence notification");
                try {
                    JSONObject object = new JSONObject(notificationData);
                    // getString throws JSONException when either key is missing, so unparsable
                    // data and missing keys both end in the catch block with no callback.
                    String type = object.getString("internalLinkType");
                    String link = object.getString("internalLink");
                    Log.i(TAG, type);
                    if(type.equals(TAG_LINK_TYPE)){
                        findNotificationByCampaignId(context,link);
                    }else {
                        onReceivedInternalLink(context,type,link);
                    }
                }
                catch (JSONException e){
                    Log.e(TAG, "failed to open inernal link parsing error");
                    return;
                }
            }
        }
    }

}
