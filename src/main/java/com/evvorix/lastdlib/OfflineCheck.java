/*
 * Asks the server whether the app is currently offline and reports the outcome through
 * OfflineCheckComplete. checkOffline builds the URL, drops any cached reply and queues a GET
 * tagged with TAG. The inner listener turns the reply into one callback, or shows the maintenance
 * screen on HTTP 503. stop cancels every queued request carrying TAG; because the tag is a shared
 * constant, this includes requests from other OfflineCheck objects.
 */
package com.evvorix.lastdlib;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.volley.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineCheck {
    public static final String TAG = "OfflineCheck";
    
    public static interface OfflineCheckComplete {
        public void onOfflineCheckInactive();
        public void onOfflineCheckActive(String title, String msg);
        public void onNoConnection();
    }
    
    private final Context mContext;
    private final OfflineCheckComplete mOfflineCheckComplete;
    
    public OfflineCheck(Context context, OfflineCheckComplete offlineCheckComplete) {
        mContext = context;
        mOfflineCheckComplete = offlineCheckComplete;
    }
    
    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(TAG);
    }
        
    public void checkOffline() {
        // Appends the segments api, 1, apps and offline in turn to the BASE_URL string resource,
        // giving BASE_URL followed by /api/1/apps/offline.
        Uri.Builder builder = Uri.parse(mContext.getString(R.string.BASE_URL)).buildUpon();
        builder.appendPath("api");
        builder.appendPath("1");
        builder.appendPath("apps");
        builder.appendPath("offline");
        
        // One object serves as both the success listener and the error listener for the request.
        OfflineCheckResponseListener responseListener = new OfflineCheckResponseListener();
       
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, builder.toString(), null, responseListener, responseListener);
        request.setTag(TAG);
        // Fully expiring any cached entry for this URL makes the answer come from the server
        // rather than from an earlier stored reply.
        RequestManager.getRequestQueue(mContext).getCache().invalidate(request.getCacheKey(), true);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    private class OfflineCheckResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Only a 503 response counts as maintenance. Any other failure, including one with no
            // response at all such as a timeout, is reported as no connection.
            if (error.networkResponse != null && (error.networkResponse.statusCode == 503)) {
                com.evvorix.stdlib.Utils.showMaintenance(mContext);                
            } else {
                mOfflineCheckComplete.onNoConnection();
            }
        }

        @Override
        public void onResponse(JSONObject obj) {
            try {
                // A status of 200 with active true gives onOfflineCheckActive(title, msg), and
                // active false gives onOfflineCheckInactive. Any other status passes the message
                // field, or an empty string if it is absent, with an empty title. A missing
                // status, result, active, title or msg throws JSONException and ends in
                // onNoConnection.
                int status = obj.getInt("status");
                if (status == 200) {
                    JSONObject result = obj.getJSONObject("result");
                    if (result.getBoolean("active")) {
                        
                        String title = result.getString("title");    
                        String msg = result.getString("msg");   
                        mOfflineCheckComplete.onOfflineCheckActive(title, msg);
                        
                    } else {
                        mOfflineCheckComplete.onOfflineCheckInactive();
                    }                
                } else {
                    String msg = obj.optString("message");
                    mOfflineCheckComplete.onOfflineCheckActive("", msg);
                }                
            } catch (JSONException e) {
                mOfflineCheckComplete.onNoConnection();
            }
        }               
    }
}
