/*
 * Sends one in-store measurement event to the backend as a POST to the nearstore/measure path
 * under the configured base URL and reports the outcome through InstoreMeasurementListener. The
 * model's meta map is serialised as a JSON string, and an Auth-Token header is added only while an
 * account is logged in. Every request is tagged with this controller, so stop cancels all of them
 * at once. A status of 200 with a result object counts as success. Any other status fails with the
 * server's message, and an unparseable body fails as ConnectionError.
 */
package com.evvorix.fcframework.geofencemeasurement;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.fcframework.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.six.SXAuth;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for instore analytics
 * The url to send the instore measurement info to is &lt;API_CALL&gt;/nearstore/measure
 */
public class GeofenceMeasurementController {

    /**
     * The context is used for the config, the request queue, the login and token lookups, and
     * error localisation.
     */
    private Context mContext;
    private static final String TAG = GeofenceMeasurementController.class.getSimpleName();

    /**
     * Create GeofenceMeasurementController controller with given context
     *
     * @param context    Context of the application
     */
    public GeofenceMeasurementController(Context context) {
        this.mContext = context;
    }

    public void stop() {
        // Cancels only the requests tagged with this controller instance in instoreMeasurement.
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    /**
     * Post all the measurement information to the back end
     * @param model event model
     * @param listener response listener
     */
    public void instoreMeasurement(final GeofenceMeasurementModel model, final InstoreMeasurementListener listener) {

        Config config = Config.getInstance(mContext);
        // FC_URL is used as a format string with FC_VERSION substituted, and the two path segments
        // are appended to the result.
        Uri.Builder uri = Uri.parse(String.format(config.FC_URL(), config.FC_VERSION())).buildUpon();
        uri.appendPath("nearstore");
        uri.appendPath("measure");

        // Copied into final locals so the anonymous request can read them later, when Volley
        // builds the body.
        final String event = model.event;
        final long timestamp = model.timestamp;

        JSONObject metaobject = new JSONObject();
        // meta must not be null; an empty map is sent as {}. For example, a single entry store to
        // 12 becomes the JSON string {"store":"12"}.
        for (Map.Entry<String, String> metaEntry : model.meta.entrySet()) {
            String key = metaEntry.getKey();
            String value = metaEntry.getValue();
            try {
                metaobject.put(key, value);
            } catch (JSONException e) {
                // If put rejects an entry, the listener gets a failure for the localised empty key
                // and no request is sent.
                listener.onFailed(ErrorLocalization.localize(mContext, ""));
                return;
            }
        }
        final JSONObject metaJSONObject = metaobject;

        String url = uri.build().toString();
        InstoreMeasurementResponseListener respListener;

        respListener = new InstoreMeasurementResponseListener(listener);

        // One listener object receives both the success and the error callback.
        CustomStringRequest request = new CustomStringRequest(Request.Method.POST, url, respListener, respListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                // Headers are built when the queue sends the request, so the login state and token
                // are read at that moment; when logged out the header map is empty.
                if (Account.isLoggedIn(mContext)) {
                    String auth_token = SXAuth.getAuthToken(mContext);
                    params.put("Auth-Token", auth_token);
                }

                return params;
            }

            /**
             * Passing the request body parameters
             */
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // For example, a timestamp of 1000 is sent as the text 1000 next to the event name
                // and the meta JSON string.
                params.put("event", event);
                params.put("meta", metaJSONObject.toString());
                params.put("timestamp", String.valueOf(timestamp));
                return params;
            }
        };

        // The tag is what lets stop cancel this request.
        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    public interface InstoreMeasurementListener {
        void onCompleted();
        void onFailed(String errorMessage);
    }

    protected class InstoreMeasurementResponseListener implements Response.Listener<String>, Response.ErrorListener {

        private InstoreMeasurementListener listener;

        public InstoreMeasurementResponseListener(InstoreMeasurementListener listener) {
            this.listener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // The Volley error is turned into a message key by Utils and then localised before it
            // reaches the listener.
            listener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                // A missing or non-integer status throws JSONException and is reported as
                // ConnectionError.
                int status = jsonResponse.getInt("status");

                if (status == 200) {
                    // A missing result counts as a failed response
                    jsonResponse.getJSONObject("result");

                    // The result object is required but its contents are not read or passed on.
                    listener.onCompleted();
                }
                else {
                    // If the message field is missing, this throws and the failure becomes
                    // ConnectionError instead.
                    listener.onFailed(ErrorLocalization.localize(mContext, jsonResponse.getString("message")));
                }
            } catch (JSONException e) {
                listener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }
}
