/*
 * Keeps geofence campaign state in the private GeofencePrefs preferences and sends the geofence
 * requests to the loyalty server. The static helpers hold one visited-but-unclaimed campaign id, a
 * ';'-separated list of claimed ids and a user opt-out flag. Recording a claim also clears the
 * matching visited id, and a claimed id is not stored as visited again. The instance methods build
 * URLs under the geofence path with createBuilder, tag each Volley request with this controller so
 * stop() can cancel them, and report results through listener callbacks.
 */
package com.evvorix.loyaltyapp.geofencing;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.IDefaultListener;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.notifications.NotificationController;
import com.evvorix.loyaltyapp.notifications.NotificationModel;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceController {

    private static final String PREFS_NAME = "GeofencePrefs";
    private static final String PREFS_VISITED_UNCLAIMED_CAMPAIGN_ID = "visitedUnclaimedCampaignId";
    private static final String PREFS_CLAIMED_CAMPAIGN_ID = "claimedCampaignId";

    private static final String PREFS_USER_DISABLED = "UserDisabled";

    private static final String TAG = "GeofenceController";
    private static final String REQUEST_GROUP = "geofence";
    private Context mContext;

    public GeofenceController(Context context) {
        mContext = context;
    }

    public void stop() {
        // Cancels every queued request tagged with this instance; all three request methods set
        // that tag, and Volley then delivers no response for them.
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    /**
     * Keeps a single visited id, so a new visit overwrites the previous one. An id already in the
     * claimed list is ignored.
     */
    public static void addVisitedUnclaimedCampaign(Context context, String campaignId) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String claimedCampaignId = settings.getString(PREFS_CLAIMED_CAMPAIGN_ID, "");
        // Wrapping both sides in ';' makes the match whole-id only: for a stored list "12;345", id
        // "34" tests ";34;" against ";12;345;" and is not found. With nothing claimed yet, an
        // empty id gives ";;", which matches, so it is ignored.
        if ((";" + claimedCampaignId + ";").contains(";" + campaignId + ";")) {
            return;
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_VISITED_UNCLAIMED_CAMPAIGN_ID, campaignId);
        editor.apply();
    }

    public static String getVisitedUnclaimedCampaignId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREFS_VISITED_UNCLAIMED_CAMPAIGN_ID, "");
    }

    // Claimed campaign ids are kept as a ';'-separated list
    public static void hasClaimedCampaign(Context context, String campaignId) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        String unclaimedCampaignId = settings.getString(PREFS_VISITED_UNCLAIMED_CAMPAIGN_ID, "");
        // Drops the pending visited id only when it is this campaign, so a claim for another
        // campaign leaves it in place.
        if (unclaimedCampaignId.equals(campaignId)) {
            editor.remove(PREFS_VISITED_UNCLAIMED_CAMPAIGN_ID);
        }

        String campaignIds = settings.getString(PREFS_CLAIMED_CAMPAIGN_ID, "");
        // Appends only when the id is not already listed; the separator is skipped for the first
        // entry, so "" plus "7" gives "7", and adding "9" then gives "7;9".
        if (!(";" + campaignIds + ";").contains(";" + campaignId + ";")) {
            String separator = campaignIds.isEmpty() ? "" : ";";
            campaignIds += separator + campaignId;
            editor.putString(PREFS_CLAIMED_CAMPAIGN_ID, campaignIds);
        }

        // The removal and the append share one editor, so a single apply writes them together.
        editor.apply();
    }

    public static boolean getUserDisabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so geofencing counts as allowed until true is stored by
        // setUserDisabled.
        return settings.getBoolean(PREFS_USER_DISABLED, false);
    }

    public static void setUserDisabled(Context context, boolean disabled) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREFS_USER_DISABLED, disabled);
        editor.apply();
    }

    //***** CHECK ACTIVE CAMPAIGN ******//

    public interface ActiveListener {
        void onCompleted(boolean isActive);
        void onFailed(String errorMessage);
    }

    /**
     * Serves as both success and error listener of the active-check request, so each reply reaches
     * one of the two ActiveListener callbacks.
     */
    protected class ActiveResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        private ActiveListener listener;

        public ActiveResponseListener(ActiveListener listener) {
            this.listener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            String errorMessage = ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error));
            listener.onFailed(errorMessage);
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                // A reply whose status field is not 200, or one that fails to parse, counts as
                // inactive rather than as a failure; a missing isActive flag also reads as false
                // through optBoolean.
                if (jsonObject.getInt("status") == HttpURLConnection.HTTP_OK) {
                    jsonObject = jsonObject.getJSONObject("result");
                    listener.onCompleted(jsonObject.optBoolean("isActive"));
                } else {
                    listener.onCompleted(false);
                }
            } catch (JSONException e) {
                listener.onCompleted(false);
            }
        }
    }


    public void checkIsActive(ActiveListener listener) {
        // Builds <loyalty base>/geofence/active and sends it as a plain GET, without the
        // Auth-Token header.
        Uri.Builder uri = createBuilder(REQUEST_GROUP, "active");
        ActiveResponseListener responseListener = new ActiveResponseListener(listener);
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(
                Request.Method.GET,
                uri.build().toString(),
                null,
                responseListener,
                responseListener
        );

        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    //****** CREATE NOTIFICATION ********//

    public void getGeoNotificationByCampaignId (
            IDefaultListener<NotificationModel> listener,
            String campaignId
    ) {
        // GET <base>/geofence/{campaignId}/notification with the user's token; the listener made
        // by NotificationController handles the reply and reports to the given listener.
        Uri.Builder uri = createBuilder(REQUEST_GROUP, campaignId, "notification");
        NotificationController controller = new NotificationController(mContext);

        NotificationController.AResponseListener responseListener = controller.createNewNotificationListener(listener);
        WithAuthenticationRequest request = new WithAuthenticationRequest(
                Request.Method.GET,
                uri.build().toString(),
                null,
                responseListener,
                responseListener
        );
        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    public void claimGeoAward (
            IDefaultListener<NotificationModel> listener,
        String campaignId
    ) {
        // The claim is stored locally before the POST is queued, so it stays recorded, and the
        // visited id stays cleared, whatever the server replies.
        hasClaimedCampaign(mContext, campaignId);
        Uri.Builder uri = createBuilder(REQUEST_GROUP, campaignId, "claim");
        NotificationController controller = new NotificationController(mContext);

        NotificationController.AResponseListener responseListener = controller.createNewNotificationListener(listener);
        WithAuthenticationRequest request = new WithAuthenticationRequest(
            Request.Method.POST,
            uri.build().toString(),
            null,
            responseListener,
            responseListener
        );
        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    //******* HELPERS ********//

    protected Uri.Builder createBuilder(String... paths) {
        // LOYALTY_URL is used as a format string filled with LOYALTY_VERSION; each argument is
        // then added as one encoded path segment, so createBuilder("geofence", "42", "claim") ends
        // in /geofence/42/claim.
        android.net.Uri.Builder builder = Uri
            .parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION()))
            .buildUpon();
        for (String path: paths) {
            builder.appendPath(path);
        }
        return builder;
    }

    /**
     * Sends the Auth-Token header when the user is logged in. The map is built fresh rather than
     * from the parent's headers, so it holds only that token, or nothing when logged out.
     */
    protected class WithAuthenticationRequest extends CustomJsonObjectRequest {
        public WithAuthenticationRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }
        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<>();
            if (Account.isLoggedIn(mContext)) {
                headers.put("Auth-Token", Account.getAuthToken(mContext));
            }
            return headers;
        }
    }

}
