/*
 * Wraps three Volley requests for opt-in data: reading the opt-in version from the loyalty
 * service, listing brand opt-ins, and setting one brand opt-in for a person. Every request is
 * tagged with this controller, so stop() cancels all of its pending requests. Each reply goes to
 * an inner listener that requires the JSON "status" field to be 200 before calling the success
 * callback. Network errors, other statuses and JSON parsing failures all reach the failure
 * callback with a message passed through ErrorLocalization. getOptin keeps its listener in a
 * field, so a second call redirects any pending first reply to the new listener.
 */
package com.evvorix.fcframework;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.six.SXAuth;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Optin Controller to manage optin versions
 */

public class OptinController {
    private static final String TAG = "OptinController";

    /**
     * Used for the request queue, for Config lookups and for message localization.
     */
    protected Context mContext;

    public OptinController(Context context) {
        mContext = context;
    }

    /**
     * Call to cancel volley requests made with this controller.
     */
    public void stop() {
        RequestQueue requestQueue = RequestManager.getRequestQueue(mContext);
        // Matches the setTag(this) on every request below; requests tagged with other objects are
        // not cancelled.
        requestQueue.cancelAll(this);
    }

    /**
     * Loads Opt-In version. For further details read {@link OptinControllerListener}
     */
    public void getOptin(OptinControllerListener optinControllerListener) {
        // Stored for OptinResponseListener, because that listener is built without a reference to
        // the callback.
        mOptinControllerListener = optinControllerListener;

        Config config = Config.getInstance(mContext);
        // LOYALTY_URL is a format string that receives LOYALTY_VERSION, then the path gets the
        // segments optin/<OPTIN value>/text. appendPath percent-encodes each segment.
        Uri.Builder builder = Uri.parse(String.format(config.LOYALTY_URL(), config.LOYALTY_VERSION())).buildUpon();
        builder.appendPath("optin");
        builder.appendPath(Config.getInstance(mContext).OPTIN());
        builder.appendPath("text");
        String url = builder.build().toString();

        // Two instances of OptinResponseListener serve as the success handler and the error
        // handler.
        JsonObjectRequest personCurRequest = new JsonObjectRequest(Request.Method.GET, url,
                null, new OptinResponseListener(), new OptinResponseListener());
        personCurRequest.setTag(this);
        RequestQueue requestQueue = RequestManager.getRequestQueue(mContext);
        requestQueue.add(personCurRequest);
    }

    /**
     * Loads the list of brand optins.
     */
    public void getBrandOptins(OptinBrandsListener optinBrandsListener) {
        // The URL is FC_URL formatted with FC_VERSION, followed by /person/optin. Unlike
        // setBrandOptin, this GET adds no headers of its own.
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).FC_URL(), Config.getInstance(mContext).FC_VERSION())).buildUpon();
        builder.appendPath("person");
        builder.appendPath("optin");
        String url = builder.build().toString();

        JsonObjectRequest personCurRequest = new JsonObjectRequest(Request.Method.GET, url,
                null, new BrandOptinResponseListener(optinBrandsListener), new BrandOptinResponseListener(optinBrandsListener));
        personCurRequest.setTag(this);
        RequestQueue requestQueue = RequestManager.getRequestQueue(mContext);
        requestQueue.add(personCurRequest);
    }

    /**
     * Sets an optin for the given person.
     */
    public void setBrandOptin(final String optin, final boolean value, final String personId, SetBrandOptinListener setBrandOptinListener) {
        // The URL has the form <FC base>/person/<personId>/optin/prefered. personId is
        // percent-encoded as a path segment.
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).FC_URL(), Config.getInstance(mContext).FC_VERSION())).buildUpon();
        builder.appendPath("person");
        builder.appendPath(personId);
        builder.appendPath("optin");
        builder.appendPath("prefered");
        String url = builder.build().toString();

        CustomStringRequest personPutRequest = new CustomStringRequest(Request.Method.PUT, url,
                new SetBrandOptinResponseListener(setBrandOptinListener), new SetBrandOptinResponseListener(setBrandOptinListener)) {

            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                // Sent as the request parameters, with the flag written as the text "true" or
                // "false".
                Map<String, String> params = new HashMap<>();
                params.put("optin", optin);
                params.put("status", String.valueOf(value));
                return params;
            }

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The Auth-Token header is added only for a logged-in account; otherwise the
                // header map is empty.
                if (Account.isLoggedIn(mContext)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return headers;
            }
        };

        personPutRequest.setTag(this);
        RequestQueue requestQueue = RequestManager.getRequestQueue(mContext);
        requestQueue.add(personPutRequest);
    }

    /**
     * Holds the callback from the most recent getOptin call. It stays null until getOptin first
     * runs.
     */
    private OptinControllerListener mOptinControllerListener;

    protected class OptinResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The Volley error is turned into text by Utils.parseVolleyError, then localized.
            mOptinControllerListener.onLoadingFailed(ErrorLocalization.localize(
                    mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // If "status", "result" or "message" is missing or has the wrong type, a
                // JSONException is thrown and the code takes the ConnectionError path. A missing
                // "optin" key gives an empty string instead.
                if (response.getInt("status") == 200) {
                    JSONObject resultResponseObject = response.getJSONObject("result");
                    String optinVersion = resultResponseObject.optString("optin", "");
                    mOptinControllerListener.onLoadingCompleted(optinVersion);
                } else {
                    Log.e(TAG, response.getString("message"));
                    mOptinControllerListener.onLoadingFailed(ErrorLocalization.localize(
                            mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                mOptinControllerListener.onLoadingFailed(ErrorLocalization.localize(
                        mContext, "ConnectionError"));
            }
        }
    }

    protected class BrandOptinResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        private OptinBrandsListener optinBrandListener;

        BrandOptinResponseListener(OptinBrandsListener optinBrandsListener){
            this.optinBrandListener = optinBrandsListener;
        }
        @Override
        public void onErrorResponse(VolleyError error) {
            optinBrandListener.onFailed(ErrorLocalization.localize(
                    mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                if (response.getInt("status") == 200) {
                    JSONObject resultResponseObject = response.getJSONObject("result");
                    ArrayList<NewsletterOptinModel> optins = new ArrayList<NewsletterOptinModel>();
                    NewsletterOptinModel model;
                    // Each key of the result object becomes one model, with the key as the optin
                    // and the value as the name. Example: {"a":"Brand A"} gives optin "a" and name
                    // "Brand A". An empty result yields an empty list.
                    for (Iterator<String> iter = resultResponseObject.keys(); iter.hasNext();) {
                        String key = iter.next();
                        String arName = resultResponseObject.getString(key);
                        model = new NewsletterOptinModel();
                        model.name = arName;
                        model.optin = key;
                        optins.add(model);
                    }

                    optinBrandListener.onCompleted(optins);
                } else {
                    Log.e(TAG, response.getString("message"));
                    optinBrandListener.onFailed(ErrorLocalization.localize(
                            mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                optinBrandListener.onFailed(ErrorLocalization.localize(
                        mContext, "ConnectionError"));
            }
        }
    }

    protected class SetBrandOptinResponseListener implements Response.Listener<String>, Response.ErrorListener {
        private SetBrandOptinListener setBrandOptinListener;

        SetBrandOptinResponseListener(SetBrandOptinListener setBrandOptinListener) {
            this.setBrandOptinListener = setBrandOptinListener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            setBrandOptinListener.onFailed(ErrorLocalization.localize(
                    mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {
            try {
                // This reply arrives as a string, so it is parsed here; a body that is not JSON
                // falls into the ConnectionError branch.
                JSONObject json = new JSONObject(response);
                if (json.getInt("status") == 200) {
                    setBrandOptinListener.onCompleted();
                } else {
                    setBrandOptinListener.onFailed(ErrorLocalization.localize(
                            mContext, json.getString("message")));
                }
            } catch (JSONException e) {
                setBrandOptinListener.onFailed(ErrorLocalization.localize(
                        mContext, "ConnectionError"));
            }
        }
    }

    /*
    * Callback interface which is used from UI to
    * be informed about loading states.
     */
    public interface OptinControllerListener {
        void onLoadingCompleted(String optin);
        void onLoadingFailed(String errMessage);
    }

    public interface OptinBrandsListener  {
        void onCompleted(ArrayList<NewsletterOptinModel> opts);
        void onFailed(String errMessage);
    }

    public interface SetBrandOptinListener {
        void onCompleted();
        void onFailed(String errMessage);
    }
}
