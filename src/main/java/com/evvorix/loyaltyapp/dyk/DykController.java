/*
 * Fetches one dyk item by id from the loyalty REST service with Volley and reports either a
 * DykModel or a localized error message to a GetDykListener. getDyk builds the URL from the
 * configured loyalty base URL and version, adds an Auth-Token header when logged in, and tags the
 * request with this controller so stop() can cancel it. GetDykResponseListener unwraps the
 * status/result/dyk envelope and hands the inner object to parseDykItem.
 */
package com.evvorix.loyaltyapp.dyk;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.six.SXAuth;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DykController {
    protected static final String TAG = "DykController";
    protected Context mContext;

    public DykController(Context context) {
        mContext = context;
    }

    /*
     * Stop the requests started by the controller
     */
    public void stop() {
        // Cancels every queued or in-flight request tagged with this controller instance,
        // including each one started by getDyk.
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    public void getDyk(GetDykListener Listener, String dykId) {
        // LOYALTY_URL is a format string into which LOYALTY_VERSION is substituted; the path
        // segments dyk and the id are then appended to it.
        Uri uri = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION()));
        Uri.Builder builder = uri.buildUpon();
        builder.appendPath("dyk");
        // appendPath encodes the id, so characters like slashes stay inside a single segment.
        builder.appendPath(dykId);
        String url = builder.toString();

        GetDykResponseListener mGetListener;
        mGetListener = new GetDykResponseListener(Listener);

        CustomJsonObjectRequest customRequest = new CustomJsonObjectRequest(Request.Method.GET, url, null,
                mGetListener, mGetListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                if (Account.isLoggedIn(mContext)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return headers;
            }
        };

        customRequest.setTag(this); // Tagged with this controller so stop() can cancel it
        RequestManager.getRequestQueue(mContext).add(customRequest);
    }

    /**
     * Returns null when the object has no id; otherwise missing fields become empty strings
     * through optString, e.g. {"id":"7"} yields id "7" with an empty title, description and image
     * URL.
     */
    public static DykModel parseDykItem(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("id")) {
            String id = jsonObject.optString("id");
            String title = jsonObject.optString("title");
            String text = jsonObject.optString("description");
            String imageUrl = jsonObject.optString("imageUrl");

            DykModel model = new DykModel(id, title, text, imageUrl);
            return model;
        }
        return null;
    }

    private class GetDykResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        private GetDykListener mListener;

        GetDykResponseListener(GetDykListener listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Volley errors are turned into a message and then localized before reaching the
            // caller.
            String error_msg = Utils.parseVolleyError(mContext, error);
            mListener.onFailed(ErrorLocalization.localize(mContext, error_msg));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // Success is decided by the status field in the body; a missing field throws
                // JSONException and yields the same generic message as a non-200 status.
                if (response.getInt("status") == 200) {
                    JSONObject jsonObject = response.getJSONObject("result");
                    // If the dyk object lacks an id, onSuccess receives null.
                    DykModel model = parseDykItem(jsonObject.getJSONObject("dyk"));
                    mListener.onSuccess(model);
                } else {
                    mListener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
                }
            } catch (JSONException e) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
            }
        }
    }

    /**
     * Package-private, so only classes in this package can request dyk items.
     */
    interface GetDykListener {
        void onSuccess(DykModel model);

        void onFailed(String message);
    }
}
