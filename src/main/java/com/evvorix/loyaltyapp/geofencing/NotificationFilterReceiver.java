/*
 * Decides which incoming geofence notification payloads are shown, and supplies the app's icon for
 * them.
 */
package com.evvorix.loyaltyapp.geofencing;

import android.content.Context;
import android.util.Log;

import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFilterReceiver extends com.evvorix.geofencing.NotificationFilterReceiver {

    private static final String TAG = "NotificationFilterReceiver";

    @Override
    public boolean filter(String data, Context context) {
        // A payload of exactly 25 characters is accepted without parsing. Any other non-null
        // payload must be a JSON object whose platform field is contained in the configured
        // GEO_PLATFORM value.
        if (data != null && data.length() == 25) {
            return true;
        }

        if (data == null) {
            return false;
        }

        String platform;
        // Malformed JSON or a missing platform field ends in the catch below and rejects the
        // notification.
        try {
            JSONObject json = new JSONObject(data);
            platform = json.getString("platform");
        } catch (JSONException e) {
            Log.d(TAG, "failed to parse data object from notification");
            return false;
        }
        return !
                (platform == null  || !Config.getInstance(context).GEO_PLATFORM().contains(platform));
    }

    @Override
    public int getNotificationIcon() {
        return R.drawable.notification_icon;
    }
}
