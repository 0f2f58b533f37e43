/*
 * Builds each API address from the configured base URL and version, and sends it as a GET that
 * carries the user's auth token when logged in. Each request is tagged with the controller, so
 * stop() cancels them together. Page results go through GetNotificationsResponseListener and
 * single results through AResponseListener. Both treat a body status other than 200 as a failure
 * carrying the server's message, and both pass each notification object to NotificationParser.
 */
package com.evvorix.loyaltyapp.notifications;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.IDefaultListener;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the notifications of the logged-in user from the loyalty API. The list is paged by cursor
 * the way coupons are: GET .../notification[?_after=cursor] answers result.notifications[] and
 * result._last, the cursor of the next page (absent, null or empty on the last page). A single
 * notification comes as result.notification (GET .../notification/{id}, and the geofence and
 * image recognition calls that hand one out).
 */
public class NotificationController {
    private static final String TAG = "NotificationController";

    private final Context mContext;

    public interface GetNotificationsListener {
        /**
         * @param last cursor of the next page, or null when this was the last page
         */
        void onCompleted(ArrayList<NotificationModel> notifications, String last);

        void onCompleted(ArrayList<NotificationModel> notifications);

        void onFailed(String message);
    }

    public NotificationController(Context context) {
        mContext = context;
    }

    /**
     * Cancels the requests started through this controller; their listeners are not called.
     */
    public void stop() {
        // Cancels by the tag each request here gets from setTag(this), so requests tagged with
        // other objects are left running.
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    /**
     * Requests one page of notifications.
     *
     * @param last the cursor a previous page returned, or null for the first page
     */
    public void getNotifications(String last, GetNotificationsListener listener) {
        Uri.Builder uri = createBuilder("notification");
        // Only the first page omits _after; e.g. a cursor abc gives .../notification?_after=abc.
        // Cursors handed to the listener are never empty, because the response listener turns ""
        // into null.
        if (last != null) {
            uri.appendQueryParameter("_after", last);
        }
        GetNotificationsResponseListener responseListener = new GetNotificationsResponseListener(listener);
        AuthenticatedRequest request = new AuthenticatedRequest(Request.Method.GET,
                uri.build().toString(), responseListener, responseListener);
        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * Requests one notification by its id; HTTP 404 is reported as "Notification not found".
     */
    public void getNotification(String notificationId, IDefaultListener<NotificationModel> listener) {
        Uri.Builder uri = createBuilder("notification", notificationId);
        AResponseListener responseListener = createNewNotificationListener(listener);
        AuthenticatedRequest request = new AuthenticatedRequest(Request.Method.GET,
                uri.build().toString(), responseListener, responseListener);
        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * A listener for a request that answers one notification in result.notification.
     */
    public AResponseListener createNewNotificationListener(IDefaultListener<NotificationModel> listener) {
        return new AResponseListener(listener);
    }

    /**
     * The configured URL is a format pattern filled with the API version. Each path is then added
     * as its own encoded segment, e.g. ("notification", "42") ends in /notification/42.
     */
    private Uri.Builder createBuilder(String... paths) {
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(),
                Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        for (String path : paths) {
            builder.appendPath(path);
        }
        return builder;
    }

    /**
     * Works as both the success and the error listener of any request whose answer holds
     * result.notification. It is public so such requests need not be built in this class.
     */
    public class AResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        private final IDefaultListener<NotificationModel> mListener;

        AResponseListener(IDefaultListener<NotificationModel> listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // networkResponse is null when no HTTP answer arrived (timeout, no connection), so
            // only a real 404 gets the not-found text. Every other error goes through
            // Utils.parseVolleyError.
            if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "Notification not found"));
            } else {
                mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
            }
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                // The status checked is the one inside the JSON body, not the HTTP code; a missing
                // status throws and ends in "Fatal Error".
                if (jsonObject.getInt("status") == 200) {
                    // optJSONObject gives null when the key is missing; parseNotification then
                    // throws, which is also reported as "Fatal Error".
                    JSONObject notification = jsonObject.getJSONObject("result").optJSONObject("notification");
                    mListener.onCompleted(NotificationParser.parseNotification(notification));
                } else {
                    Log.e(TAG, jsonObject.optString("message"));
                    // A non-200 body without a message throws from getString and falls into the
                    // catch.
                    mListener.onFailed(ErrorLocalization.localize(mContext, jsonObject.getString("message")));
                }
            } catch (JSONException e) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "Fatal Error"));
            }
        }
    }

    private class GetNotificationsResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        private final GetNotificationsListener mListener;

        GetNotificationsResponseListener(GetNotificationsListener listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                if (jsonObject.getInt("status") == 200) {
                    JSONObject result = jsonObject.getJSONObject("result");
                    ArrayList<NotificationModel> notifications = new ArrayList<>();
                    // A missing notifications array yields an empty list and still completes, so
                    // only the cursor tells whether more pages follow.
                    JSONArray array = result.optJSONArray("notifications");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            notifications.add(NotificationParser.parseNotification(array.getJSONObject(i)));
                        }
                    }
                    // isNull covers both a missing key and JSON null. Together with the empty
                    // check, _last values that are absent, null or "" all become null, while "p2"
                    // stays "p2".
                    String last = result.isNull("_last") ? null : result.optString("_last", null);
                    if (last != null && last.isEmpty()) {
                        last = null;
                    }
                    mListener.onCompleted(notifications, last);
                } else {
                    Log.e(TAG, jsonObject.optString("message"));
                    mListener.onFailed(ErrorLocalization.localize(mContext, jsonObject.getString("message")));
                }
            } catch (JSONException e) {
                // Parse failures here report "ConnectionError", while the single-notification
                // listener reports "Fatal Error".
                mListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    private class AuthenticatedRequest extends CustomJsonObjectRequest {
        AuthenticatedRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Passes no request body, matching the GET calls this class makes.
            super(method, url, null, listener, errorListener);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<>();
            // Without a login the header map stays empty and the request goes out without a token.
            if (Account.isLoggedIn(mContext)) {
                headers.put("Auth-Token", Account.getAuthToken(mContext));
            }
            return headers;
        }
    }

    /**
     * Turns the JSON of one notification into a NotificationModel. Keys: id (required), title,
     * thumb, timestamp (seconds), internalLinkType, internalLink, message, type ("image", "video",
     * "reward"; anything else is none), detailTitle, detailMessage, detailInternalLinkType,
     * detailInternalLink, mediaUrl[], claimsLeft, label (e.g. "geofenceUnclaimed").
     */
    public static class NotificationParser {
        /**
         * A null object, e.g. from a missing result.notification, is turned into a JSONException
         * so callers handle it as a parse error.
         */
        public static NotificationModel parseNotification(JSONObject json) throws JSONException {
            if (json == null) {
                throw new JSONException("no notification");
            }
            // Only id is required at the top level: getString throws when it is missing, while the
            // other fields fall back to "" or 0.
            String id = json.getString("id");
            // Seconds are scaled to milliseconds, e.g. 90 becomes 90000; a missing timestamp gives
            // 0, the start of the epoch.
            Date dateTime = new Date(json.optLong("timestamp", 0) * 1000);
            ArrayList<String> mediaUrls = new ArrayList<>();
            JSONArray media = json.optJSONArray("mediaUrl");
            if (media != null) {
                for (int i = 0; i < media.length(); i++) {
                    mediaUrls.add(media.getString(i));
                }
            }
            // Arguments are positional, so their order must match NotificationModel's constructor.
            // Here internalLink precedes internalLinkType and detailMessage precedes detailTitle.
            return new NotificationModel(id,
                    json.optString("title", ""),
                    json.optString("thumb", ""),
                    dateTime,
                    json.optString("internalLink", ""),
                    json.optString("internalLinkType", ""),
                    json.optString("message", ""),
                    parseType(json.optString("type", "")),
                    json.optString("detailMessage", ""),
                    json.optString("detailTitle", ""),
                    json.optString("detailInternalLinkType", ""),
                    json.optString("detailInternalLink", ""),
                    mediaUrls,
                    json.optInt("claimsLeft", 0),
                    json.optString("label", ""));
        }

        private static int parseType(String type) {
            // The type is lowercased first, so "Video" or "IMAGE" match; an empty or unknown type
            // gives NONE.
            switch (type.toLowerCase()) {
                case "image":
                    return NotificationModel.IMAGE;
                case "video":
                    return NotificationModel.VIDEO;
                case "reward":
                    return NotificationModel.REWARD;
                default:
                    return NotificationModel.NONE;
            }
        }
    }
}
