/*
 * Sends claim and reward requests for a recognized image target to the loyalty server and turns
 * the replies into listener callbacks. claim posts the target id to the claim endpoint for an
 * identification id. parseClaim then dispatches on the reply's resultType to one of four helpers
 * that fill a ClaimModel with its typed payload. reward posts to the reward endpoint for the same
 * id and hands the reply's notification to NotificationController's parser. Both requests send the
 * auth token header only when an account is logged in, and both are tagged with this controller so
 * stop cancels them.
 */
package com.evvorix.loyaltyapp.imagerecognition;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.IDefaultListener;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.notifications.NotificationController;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClaimController {

    private static final String TAG = "ClaimController";
    private final Context mContext;

    private final String URL_FUNCTION = "imagerecognition";

    /**
     * Accepted values of resultType in a claim reply; parseClaim maps each one to a
     * ClaimModel.ClaimType.
     */
    private static final String CLAIM_LINK = "openInternalLink";
    private static final String CLAIM_VIDEO = "showVideoMessage";
    private static final String CLAIM_POINTS = "earnPoints";
    private static final String CLAIM_VOUCHER = "earnVoucher";

    public ClaimController(Context _context) {

        this.mContext = _context;
    }

    public void stop() {

        // Cancels all pending claim and reward requests tagged with this controller.
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    /**
     * Claims a recognized image target.
     *
     * @param _listener            listener of this method that receives results and errors from this method.
     * @param _identificationId    id used as path segment of the claim url.
     * @param _recognitionTargetId id of the recognition target that is being claimed.
     */
    public void claim(final ClaimListener _listener, String _identificationId, String _recognitionTargetId) {

        // The URL becomes the formatted base, then imagerecognition, the identification id and
        // claim. appendPath encodes the id, so a slash in it stays within one segment.
        Uri.Builder builder =
                Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        builder.appendPath(URL_FUNCTION);
        builder.appendPath(_identificationId);
        builder.appendPath("claim");

        ClaimResponseListener listener = new ClaimResponseListener(_listener);
        final String recognitionTargetId = _recognitionTargetId;
        CustomStringRequest request =
                new CustomStringRequest(Request.Method.POST, builder.build().toString(), listener, listener) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {

                        Map<String, String> params = new HashMap<>();
                        params.put("recognitionTargetId", recognitionTargetId);

                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {

                        Map<String, String> headers = new HashMap<>();
                        // With no login, no token is sent; the server's 401 reply is then routed
                        // to onRequireLogin.
                        if (Account.isLoggedIn(mContext)) {
                            headers.put("Auth-Token", Account.getAuthToken(mContext));
                        }

                        return headers;
                    }
                };
        request.setTag(this);

        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * Posts without parameters to the reward endpoint for an identification id. The result reaches
     * the IDefaultListener either as a parsed notification or as a failure message.
     */
    public void reward(final IDefaultListener _listener, String _identificationId) {

        Uri.Builder builder =
                Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        builder.appendPath(URL_FUNCTION);
        builder.appendPath(_identificationId);
        builder.appendPath("reward");

        RewardResponseListener listener = new RewardResponseListener(_listener);
        CustomStringRequest request =
                new CustomStringRequest(Request.Method.POST, builder.build().toString(), listener, listener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {

                        Map<String, String> headers = new HashMap<>();
                        if (Account.isLoggedIn(mContext)){
                            headers.put("Auth-Token", Account.getAuthToken(mContext));
                        }

                        return headers;
                    }
                };
        request.setTag(this);

        RequestManager.getRequestQueue(mContext).add(request);
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface IClaimType {}

    /**
     * Each claim response calls one of these methods; HTTP status chooses between login,
     * already-claimed and failure.
     */
    interface ClaimListener {

        void onCompleted(ClaimModel _object);

        void onClaimedBefore(String _message);

        void onRequireLogin();

        void onFailed(String _errorMessage);
    }

    /**
     * Parses the type-specific misc first, then subject and message, which every type requires. An
     * unknown resultType throws JSONException, which onResponse reports as Fatal Error. Example:
     * resultType earnPoints with a misc of successful true and no amount gives an EarnPoints
     * payload with amount 0.
     */
    private static ClaimModel parseClaim(JSONObject response) throws JSONException {

        ClaimModel claim = new ClaimModel();

        switch (response.getString("resultType")) {
            case CLAIM_LINK:
                parseOpenInternalLink(claim, response);
                break;
            case CLAIM_VIDEO:
                parseShowVideoMessage(claim, response);
                break;
            case CLAIM_POINTS:
                parseEarnPoints(claim, response);
                break;
            case CLAIM_VOUCHER:
                parseEarnVoucher(claim, response);
                break;
            default:
                throw new JSONException(String.format("Invalid resultType %s", response.getString("resultType")));
        }

        claim.setSubject(response.getString("subject"));
        claim.setMessage(response.getString("message"));

        return claim;
    }

    private static void parseOpenInternalLink(ClaimModel _claim, JSONObject _response) throws JSONException {
        _claim.resultType = ClaimModel.ClaimType.TYPE_OPEN_INTERNAL_LINK;
        // The text of the misc value is parsed again as a separate JSON object before its two link
        // fields are read.
        JSONObject misc = new JSONObject(_response.getString("misc"));
        _claim.setInternalLinkMisc(misc.getString("internalLinkType"), misc.getString("internalLink"));

    }

    private static void parseShowVideoMessage(ClaimModel _claim, JSONObject _response) throws JSONException {
        _claim.resultType = ClaimModel.ClaimType.TYPE_SHOW_VIDEO_MESSAGE;
        String misc = _response.getString("misc");
        Gson gson = new Gson();
        // Gson maps the misc JSON onto NotificationMiscType fields by name, so a notificationId
        // key fills notificationId.
        ClaimModel.NotificationMiscType notifier = gson.fromJson(misc, ClaimModel.NotificationMiscType.class);
        _claim.setNotificationMisc(notifier);
    }

    private static void parseEarnPoints(ClaimModel _claim, JSONObject _response) throws JSONException {
        _claim.resultType = ClaimModel.ClaimType.TYPE_EARN_POINTS;
        JSONObject earn = new JSONObject(_response.getString("misc"));
        // successful is required and throws when missing; amount falls back to 0 when absent.
        _claim.setEarnPointsMisc(earn.getBoolean("successful"), earn.optInt("amount", 0));

    }

    private static void parseEarnVoucher(ClaimModel _claim, JSONObject _response) throws JSONException {
        _claim.resultType = ClaimModel.ClaimType.TYPE_EARN_VOUCHER;
        String misc = _response.getString("misc");
        // A voucher reply uses the same notification-id payload shape as a video reply.
        Gson gson = new Gson();
        ClaimModel.NotificationMiscType notifier = gson.fromJson(misc, ClaimModel.NotificationMiscType.class);
        _claim.setNotificationMisc(notifier);
    }

    private class ClaimResponseListener implements Response.Listener<String>, Response.ErrorListener {

        private final ClaimListener listener;

        ClaimResponseListener(ClaimListener _listener) {

            this.listener = _listener;
        }

        /**
         * A 401 asks the user to log in. A 409 means the target was already claimed and passes the
         * server's message to onClaimedBefore. A 404, other statuses and errors with no HTTP
         * response all go to onFailed.
         */
        @Override
        public void onErrorResponse(VolleyError error) {

            // Retrieve status code.
            if (error.networkResponse != null) {
                switch (error.networkResponse.statusCode) {
                    case 401:
                        listener.onRequireLogin();
                        return;
                    case 404:
                        listener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
                        return;
                    case 409:
                        listener.onClaimedBefore(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
                        return;
                }
            }
            listener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {

            try {
                JSONObject res = new JSONObject(response);
                // The body's status is checked separately from the HTTP status; a successful HTTP
                // reply whose body status is not 200 reports the body's message as a failure.
                int status = res.getInt("status");

                switch (status) {
                    case 200:
                        JSONObject responseResult = res.getJSONObject("result");
                        ClaimModel claim = parseClaim(responseResult);
                        listener.onCompleted(claim);
                        break;
                    default:
                        listener.onFailed(ErrorLocalization.localize(mContext, res.getString("message")));
                }
            } catch (JSONException e) {

                // Invalid JSON, missing fields or an unknown resultType all end here.
                listener.onFailed(ErrorLocalization.localize(mContext, "Fatal Error"));
            }
        }
    }

    private class RewardResponseListener implements Response.Listener<String>, Response.ErrorListener {

        private final IDefaultListener listener;

        RewardResponseListener(IDefaultListener _listener) {

            this.listener = _listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {

            // Unlike claim, there is no status-specific handling: every error, including a 401,
            // goes to onFailed.
            listener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {

            try {
                JSONObject res = new JSONObject(response);
                int status = res.getInt("status");

                switch (status) {
                    case 200:
                        // optJSONObject yields null instead of throwing when notification is
                        // absent or not an object, and that value is passed to the parser as it
                        // is.
                        JSONObject notification = res.getJSONObject("result").optJSONObject("notification");
                        listener.onCompleted(NotificationController.NotificationParser.parseNotification(notification));
                        break;
                    default:
                        // optString does not throw when message is missing, so a non-200 status
                        // without a message still reports a failure instead of reaching the catch.
                        listener.onFailed(ErrorLocalization.localize(mContext, res.optString("message")));
                        break;
                }
            } catch (JSONException e) {

                listener.onFailed(ErrorLocalization.localize(mContext, "Fatal Error"));
            }
        }
    }
}
