/*
 * Reads and replaces the logged-in user's IBAN and account-holder name through the loyalty API's
 * person/iban endpoint. getIban sends a GET and updateIban a PUT, each with the stored auth token
 * in an Auth-Token header. Each reply goes to a private listener class. That class turns HTTP
 * errors and the JSON "status" field into calls on the caller's GetIbanInterface or
 * UpdateIbanInterface. Listeners are kept in fields rather than per request, so a second call of
 * the same kind before the first answers sends both replies to the newest listener.
 */
package com.evvorix.loyaltyapp.person.controller;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.person.model.IbanModel;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IbanController {
    public static final String TAG = IbanController.class.getSimpleName();
    /**
     * Used to read config, account state and the shared request queue, for the whole life of the
     * controller.
     */
    private Context mContext;
    /**
     * Set by getIban and read by GetIbanResponse when the reply arrives; each call overwrites it.
     */
    private GetIbanInterface mGetIbanListener;
    private UpdateIbanInterface mUpdateIbanListener;


    public IbanController(Context context) {
        mContext = context;
    }

    /**
     * Cancels every queued or in-flight request tagged with this instance, which covers those made
     * by getIban and updateIban on it; Volley delivers no callback for a cancelled request.
     */
    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    public void getIban(GetIbanInterface listener) {
        mGetIbanListener = listener;

        // The configured URL is used as a format string with the API version substituted in;
        // person and iban are then appended as path segments.
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        builder.appendPath("person");
        builder.appendPath("iban");

        // Checked before any request is queued; a logged-out user gets onRequireLogin and no
        // network call is made.
        if (!Account.isLoggedIn(mContext)) {
            mGetIbanListener.onRequireLogin();
            return;
        }

        // Read once here and captured by the anonymous request, so the header carries the token as
        // it was when getIban was called.
        final String authToken = Account.getAuthToken(mContext);

        // One object serves as both success and error listener, so every outcome of this request
        // lands in GetIbanResponse.
        GetIbanResponse response = new GetIbanResponse();
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET, builder.build().toString(), null, response, response) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Auth-Token", authToken);

                return params;
            }
        };
        // Tagging with this instance is what lets stop() cancel the request.
        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);

    }

    public void updateIban(String account, String name, UpdateIbanInterface listener) {
        mUpdateIbanListener = listener;
        if (!Account.isLoggedIn(mContext)) {
            mUpdateIbanListener.onRequireLogin();
            return;
        }

        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        builder.appendPath("person");
        builder.appendPath("iban");

        JSONObject body = new JSONObject();
        try{
            body.put("iban", account);
            body.put("name", name);
        } catch (JSONException e){

        }
        final String authToken = Account.getAuthToken(mContext);
        final JSONObject ibanJsonObject = body;

        UpdateIbanResponse response = new UpdateIbanResponse();

        // PUT to the same person/iban path as getIban; the reply is read as a plain string and
        // parsed in UpdateIbanResponse.
        CustomStringRequest request = new CustomStringRequest(Request.Method.PUT, builder.build().toString(), response, response) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The whole JSON object is serialized into one parameter named iban, e.g. iban ->
                // {"iban":account,"name":name}, rather than being the request body itself.
                params.put("iban", ibanJsonObject.toString());

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Auth-Token", authToken);

                return params;
            }
        };
        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);

    }


    private class UpdateIbanResponse implements Response.Listener<String>, Response.ErrorListener{
        @Override
        public void onErrorResponse(VolleyError error) {
            // Status-based branches apply only when the server answered; a timeout or lost
            // connection leaves networkResponse null and falls through to the generic onFailed at
            // the end.
            if(error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED){
                mUpdateIbanListener.onRequireLogin();
            } else if(error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                // Only this exact server message leads to field-level validation; any other 400
                // message is localized and passed to onFailed.
                String message = Utils.parseVolleyError(mContext, error);
                if (message.equals("Invalid \"iban\" parameter")) {
                    boolean invalidName = false;
                    boolean invalidIban = false;
                    try {
                        // The raw body is parsed again to find which fields failed. If
                        // result.ibanErrors holds only a "name" key, the caller gets
                        // onInvalidIban(true, false); with both keys it gets (true, true). A body
                        // without result or ibanErrors ends in the Fatal Error message instead.
                        JSONObject result = new JSONObject(new String(error.networkResponse.data, "utf-8"));
                        JSONObject ibanErrors = result.getJSONObject("result").getJSONObject("ibanErrors");
                        invalidName = ibanErrors.has("name");
                        invalidIban = ibanErrors.has("iban");
                    } catch (JSONException | UnsupportedEncodingException e) {
                        mUpdateIbanListener.onFailed(ErrorLocalization.localize(mContext, "Fatal Error"));
                        return;
                    }
                    mUpdateIbanListener.onInvalidIban(invalidName, invalidIban);
                } else
                    mUpdateIbanListener.onFailed(ErrorLocalization.localize(mContext, message));
            } else if(error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_CONFLICT) {
                // 409 maps to onIbanUsedBefore and 429, which has no HttpURLConnection constant,
                // to onIbanUpdatedTooFast.
                mUpdateIbanListener.onIbanUsedBefore();
            } else if(error.networkResponse != null && error.networkResponse.statusCode == 429) {
                    mUpdateIbanListener.onIbanUpdatedTooFast();
            } else
                mUpdateIbanListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {
            // Success is decided by the JSON status field: a reply Volley accepted whose status is
            // not 200 goes to onFailed with the server's message.
            try {
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.getInt("status") == HttpURLConnection.HTTP_OK) {
                    // The updated record comes back under result.iban; a missing key there throws
                    // into the catch and reports Fatal Error.
                    JSONObject iban = jsonResponse.getJSONObject("result").getJSONObject("iban");

                    IbanModel ibanModel = parseIban(iban);

                    mUpdateIbanListener.onCompleted(ibanModel);
                } else {
                    mUpdateIbanListener.onFailed(ErrorLocalization.localize(mContext, jsonResponse.getString("message")));
                }
            } catch (JSONException e) {
                mUpdateIbanListener.onFailed(ErrorLocalization.localize(mContext, "Fatal Error"));
            }
        }
    }

    /**
     * Handles the GET reply; only 401 gets its own callback, and every other error goes to
     * onFailed with the message Utils extracts.
     */
    private class GetIbanResponse implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            if(volleyError.networkResponse != null && volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED){
                mGetIbanListener.onRequireLogin();
            } else
                mGetIbanListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                if (response.getInt("status") == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonResult = response.getJSONObject("result");
                    JSONObject iban;
                    String ibanNumber, ibanName;

                    // The inner try separates a user with no IBAN from a malformed reply. A
                    // missing iban object, or a missing iban or name field, gives onNotSet. A
                    // missing result object is caught by the outer try as Fatal Error.
                    try {
                        iban = jsonResult.getJSONObject("iban");
                        ibanNumber = iban.getString("iban");
                        ibanName = iban.getString("name");
                    } catch (JSONException e) {
                        // IBAN is not set
                        mGetIbanListener.onNotSet();
                        return;
                    }
                    IbanModel ibanModel = new IbanModel(ibanNumber, ibanName);

                    mGetIbanListener.onCompleted(ibanModel);
                } else {
                    mGetIbanListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                mGetIbanListener.onFailed(ErrorLocalization.localize(mContext, "Fatal Error"));
            }
        }
    }

    /**
     * Both keys are required; getString throws JSONException if either is absent, which the caller
     * turns into Fatal Error.
     */
    private static IbanModel parseIban(JSONObject jsonObject) throws JSONException {
        String iban = jsonObject.getString("iban");

        String name = jsonObject.getString("name");

        return new IbanModel(iban, name);
    }

    /**
     * getIban reports through onCompleted with a stored IBAN, onNotSet when the reply holds none,
     * onRequireLogin when logged out or on 401, and onFailed with a localized message otherwise.
     */
    public interface GetIbanInterface {
        void onCompleted(IbanModel iban);
        void onNotSet();
        void onRequireLogin();
        void onFailed(String message);
    }

    /**
     * onInvalidIban flags which fields the server rejected; the other callbacks match 409, 429,
     * 401 or a logged-out user, and any remaining failure.
     */
    public interface UpdateIbanInterface {
        void onCompleted(IbanModel iban);
        void onInvalidIban(boolean nameInvalid, boolean invalidIban);
        void onIbanUsedBefore();
        void onIbanUpdatedTooFast();
        void onRequireLogin();
        void onFailed(String message);

    }
}
