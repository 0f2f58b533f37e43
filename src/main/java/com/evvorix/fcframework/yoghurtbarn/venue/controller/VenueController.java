/*
 * Builds and queues Volley requests against a base URL made from the FC_URL string resource
 * formatted with FC_VERSION. The requests are a GET of the venue list, a POST that creates a
 * redemption, and a GET of one redemption's status. Each request sends an Auth-Token header only
 * while the user is logged in. Each is tagged with this controller, so stop() cancels all of them
 * together. Inner listener objects read a JSON envelope with status, result and message fields and
 * give the caller's listener either onCompleted with parsed data or onFailed with text passed
 * through ErrorLocalization.
 */
package com.evvorix.fcframework.yoghurtbarn.venue.controller;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.fcframework.R;
import com.evvorix.fcframework.yoghurtbarn.venue.model.VenueModel;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.six.SXAuth;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueController
{
    /**
     * Callback for loadVenueItemsList: gets the parsed venues or a localized failure message.
     */
    public static interface VenueItemListListener
    {
        public void onCompleted(ArrayList<VenueModel> venueModels);
        public void onFailed(String message);
    }

    private Context mContext;

    /**
     * In onFailed, preconditionFailed is true only when the server answered with HTTP 412.
     */
    public interface RedemptionListener {
        public void onCompleted(String redemptionId);
        public void onFailed(String message, boolean preconditionFailed);
    }

    /**
     * In onFailed, isNotFound is true only when the server answered with HTTP 404.
     */
    public interface RedemptionStatusListener {
        public void onCompleted(String status);
        public void onFailed(String message, boolean isNotFound);
    }

    public VenueController(Context context)
    {
        this.mContext = context;
    }

    public void stop()
    {
        // Cancels queued and in-flight requests from all three methods, since each is tagged with
        // this instance; Volley then delivers neither callback for them.
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    public void loadVenueItemsList(VenueItemListListener listener){

        // FC_URL is a format string that takes FC_VERSION as its argument; the two appended
        // segments make the request path end in yoghurtbarn/venue.
        Uri.Builder uriBuilder = Uri.parse(this.mContext.getString(R.string.FC_URL, this.mContext.getString(R.string.FC_VERSION))).buildUpon();
        uriBuilder.appendPath("yoghurtbarn");
        uriBuilder.appendPath("venue");
        String url = uriBuilder.toString();

        // One object serves as both the success and the error listener, so each outcome reaches
        // the same caller listener.
        VenueItemListResponseListener loadVenueItemListResponseListener = new VenueItemListResponseListener(listener);
        CustomJsonObjectRequest loadVenueItemListRequest = new CustomJsonObjectRequest(Request.Method.GET,
                url, null, loadVenueItemListResponseListener, loadVenueItemListResponseListener)
        {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<>();
                // getHeaders runs when Volley sends the request, so login state at send time
                // decides whether the token is included.
                if(Account.isLoggedIn(VenueController.this.mContext)) headers.put("Auth-Token",Account.getAuthToken(VenueController.this.mContext));

                return headers;
            }
        };
        // The tag is what stop() matches when it cancels.
        loadVenueItemListRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(loadVenueItemListRequest);
    }

    private static ArrayList<VenueModel> parseVenueItemList(JSONObject result) throws JSONException {
        ArrayList<VenueModel> itemsList = new ArrayList<>();

        // A missing or non-array "venues" key throws JSONException, which onResponse reports as a
        // ConnectionError failure.
        JSONArray dataArray = result.getJSONArray("venues");
        if(dataArray != null)
        {
            for(int i=0; i<dataArray.length(); i++)
            {
                JSONObject venueObject = dataArray.getJSONObject(i);
                if(venueObject == null)
                    continue;
                VenueModel model = parseVenueItem(venueObject);
                // Venues keep the order the server sent them in.
                itemsList.add(model);
            }
        }
        return itemsList;
    }

    private static final String TAG = "VenueController";
    private static VenueModel parseVenueItem(JSONObject data) throws JSONException {
        // venueId is required, so one venue without it fails the whole list; the other fields fall
        // back to defaults.
        String id = data.getString("venueId");

        String name = data.optString("name","");

        String address = data.optString("address", "");

        // optDouble yields NaN when the coordinate is absent or not numeric.
        double latitude = data.optDouble("latitude");

        double longitude = data.optDouble("longitude");

        // Absent boolean flags default to false, and an absent geoRegionRadius defaults to 0.
        boolean isDown = data.optBoolean("temporarilyUnavailable");

        String distanceFromCustomer = data.optString("distanceFromCustomer");

        if (!TextUtils.isEmpty(distanceFromCustomer)){
            try {
                Integer.parseInt(distanceFromCustomer);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        int geoRegionRadius = data.optInt("geoRegionRadius");

        boolean isDemoVenue = data.optBoolean("isDemo");


        return new VenueModel(id, name, address, latitude, longitude, isDown, 0, geoRegionRadius,
                isDemoVenue);
    }

    /**
     * Adapts Volley's two callbacks for the venue list to a VenueItemListListener.
     */
    private class VenueItemListResponseListener implements Response.Listener<JSONObject>,Response.ErrorListener
    {
        private VenueItemListListener mListener;

        VenueItemListResponseListener(VenueItemListListener listener)
        {
            this.mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error)
        {
             // Transport and HTTP errors are turned into a message by Utils.parseVolleyError and
             // localized before they reach the caller.
             mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response)
        {
            try
            {
                // Reaching onResponse only means the HTTP call succeeded; the envelope's own
                // status decides. For example, a body with status 400 goes to onFailed with its
                // message localized.
                if(response.getInt("status") == 200)
                {
                    JSONObject result = response.getJSONObject("result");


                    ArrayList<VenueModel> result_ = parseVenueItemList(result);

                    mListener.onCompleted(result_);
                }
                else
                {
                    Log.e(TAG, response.getString("message"));
                    mListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            }
            catch(JSONException e)
            {
                 // Any missing or mistyped field, including one found during parsing, is reported
                 // as the localized "ConnectionError" key.
                 mListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }


    /**
     * Sends venueId and couponCode to yoghurtbarn/redemption; on success the caller gets the new
     * redemption id.
     */
    public void postRedemption(final String venueId, final String couponCode, RedemptionListener listener)
    {
        Uri.Builder uriBuilder = Uri.parse(this.mContext.getString(R.string.FC_URL, this.mContext.getString(R.string.FC_VERSION))).buildUpon();
        uriBuilder.appendPath("yoghurtbarn");
        uriBuilder.appendPath("redemption");

        RedemptionResultListener redemptionResultListener = new RedemptionResultListener(listener);

        String url = uriBuilder.toString();

        final CustomStringRequest request = new CustomStringRequest(Request.Method.POST, url, redemptionResultListener, redemptionResultListener)
        {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                if (Account.isLoggedIn(VenueController.this.mContext))
                {
                    headers.put("Auth-Token", SXAuth.getAuthToken(VenueController.this.mContext));
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Supplies the two fields sent in the POST body, captured from the method's final
                // parameters.
                Map<String, String> param = new HashMap<>();
                param.put("venueId", venueId);
                param.put("couponCode", couponCode);
                return param;
            }
        };
        request.setTag(this);
        RequestManager.getRequestQueue(this.mContext).add(request);
    }

    public void getRedemptionStatus(String redemptionId, RedemptionStatusListener listener)
    {
        Uri.Builder uriBuilder = Uri.parse(mContext.getString(R.string.FC_URL,
                mContext.getString(R.string.FC_VERSION))).buildUpon();
        uriBuilder.appendPath("yoghurtbarn");
        uriBuilder.appendPath("redemption");
        // appendPath encodes the id as a single segment, so a '/' inside it becomes %2F instead of
        // adding a path level.
        uriBuilder.appendPath(redemptionId);
        String url = uriBuilder.toString();

        RedemptionStatusResponseListener redemptionStatusResponseListener =
                new RedemptionStatusResponseListener(listener);
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET,
                url, null, redemptionStatusResponseListener, redemptionStatusResponseListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                if (Account.isLoggedIn(VenueController.this.mContext))
                {
                    headers.put("Auth-Token", Account.getAuthToken(VenueController.this.mContext));
                }
                return headers;
            }
        };
        request.setTag(this);
        RequestManager.getRequestQueue(this.mContext).add(request);
    }

    /**
     * Adapts the status lookup to a RedemptionStatusListener.
     */
    private class RedemptionStatusResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        private RedemptionStatusListener mListener;

        RedemptionStatusResponseListener(RedemptionStatusListener listener)
        {
            this.mListener = listener;
        }
        @Override
        public void onErrorResponse(VolleyError error)
        {
            boolean isNotFoundError = false;
            // networkResponse is null when no HTTP reply arrived, for example on a timeout, so
            // only a real 404 response sets the flag.
            if(error.networkResponse != null && error.networkResponse.statusCode == 404)
            {
                isNotFoundError = true;
            }
            mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)), isNotFoundError);
        }

        @Override
        public void onResponse(JSONObject response)
        {
            try
            {
                if(response.getInt("status") == 200)
                {
                    JSONObject resultObject = response.getJSONObject("result");
                    // Only the inner result.status string is passed on; the envelope's status has
                    // already been checked.
                    String status = resultObject.getString("status");
                    mListener.onCompleted(status);
                }
                else
                {
                    Log.e(TAG, response.getString("message"));
                    // Failures reported in the body always pass false, even if the envelope status
                    // is 404.
                    mListener.onFailed(ErrorLocalization.localize(mContext,
                            response.getString("message")), false);
                }
            }
            catch(JSONException e)
            {
                mListener.onFailed(ErrorLocalization.localize(mContext,
                        "ConnectionError"), false);
            }
        }
    }

    /**
     * Handles the POST reply, which arrives as raw text and is parsed here into JSON.
     */
    protected class RedemptionResultListener implements Response.Listener<String>, Response.ErrorListener {
        private RedemptionListener mListener;

        public RedemptionResultListener(RedemptionListener listener)
        {
            this.mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error)
        {
            boolean isConditionFailError = false;
            // A 412 response is flagged so that callers can tell a failed precondition from other
            // errors.
            if(error.networkResponse != null && error.networkResponse.statusCode == 412)
            {
                isConditionFailError = true;
            }
            mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)), isConditionFailError);
        }

        @Override
        public void onResponse(String response) {
            try
            {
                // A body that is not valid JSON throws here and is reported as ConnectionError.
                JSONObject jsonObject = new JSONObject(response);
                int statusCode = jsonObject.getInt("status");
                // HTTP_OK is 200, the same value the JSON listeners compare against.
                if (statusCode == HttpURLConnection.HTTP_OK)
                {
                    JSONObject resultObject = jsonObject.getJSONObject("result");
                    String redemptionId = resultObject.getString("redemptionId");
                    mListener.onCompleted(redemptionId);
                }
                else
                {
                    mListener.onFailed(ErrorLocalization.localize(mContext,
                                    jsonObject.getString("message")), false);
                }
            }
            catch (JSONException e)
            {
                mListener.onFailed(ErrorLocalization.localize(mContext,
                        "ConnectionError"), false);
            }
        }
    }
}
