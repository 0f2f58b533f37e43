/*
 * Calls the loyalty service's customercard endpoint through Volley. GET loads the card, POST
 * requests an anonymous card, and PUT binds a given barcode. Each public method stores its
 * listener in a field and queues a request, and its inner response class parses the JSON and
 * reports through that field. A second call of the same kind therefore replaces the listener that
 * any still-pending earlier response will reach. Every request is tagged with the controller so
 * stop cancels them together. Only the anonymous flow persists its result, to SharedPreferences,
 * which the static helpers read and logout clears.
 */
package com.evvorix.loyaltyapp.customercard;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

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
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerCardController {

    private final static String TAG = "CustomerCardController";
    /**
     * One preference file shared by the anonymous response handler, the static getters and logout;
     * the key strings customerCard and customerCardType must match across all of them.
     */
    private final static String PREFS_NAME = "CustomerCard";

    public interface CustomerCardControllerListener {
        void onLoadingCompleted(String barcode, String barcodeType);
        void onLoadingFailed(String error);
    }

   public interface AnonymousCustomerCardControllerListener {
        void onLoadingCompleted(String barcode, String barcodeType);
        void onLoadingFailed(String error);
    }

   public interface BindCustomerCardControllerListener {
        void onLoadingCompleted(String barcode, String barcodeType);
        void onLoadingFailed(String error);
    }

    /**
     * Each listener field is assigned by its request method before queuing and read by its
     * response class, so it is set before any response for that request arrives.
     */
    private CustomerCardControllerListener mCustomerCardControllerListener;
    private BindCustomerCardControllerListener mBindCustomerCardControllerListener;
    private AnonymousCustomerCardControllerListener mAnonymousCustomerCardControllerListener;
    protected Context mContext;

    public CustomerCardController(Context context) {
        mContext = context;

    }

    /**
     * Cancels every queued or running request tagged with this controller; Volley then delivers
     * neither a response nor an error for them, so no stored listener is called.
     */
    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    /**
     * Fetches the customer card.
     *
     */
    public void getCustomerCard(CustomerCardControllerListener listener) {

        mCustomerCardControllerListener = listener;

        // LOYALTY_URL is a format string filled with LOYALTY_VERSION, then the segment
        // customercard is appended. All three requests build this same URL and differ only in HTTP
        // method.
        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        uriBuilder.appendPath("customercard");
        String url = uriBuilder.toString();

        CustomerCardResponseListener rl = new CustomerCardResponseListener();
        CustomJsonObjectRequest getRequest = new CustomJsonObjectRequest(Request.Method.GET, url, null, rl, rl) {
            // The token is added only while the account is logged in; otherwise the request
            // carries no extra headers.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                if (Account.isLoggedIn(mContext)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return headers;
            }
        };

        // The tag is what stop matches on.
        getRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(getRequest);

    }



    /**
     * Fetches the anonymous customer card.
     *
     */
    public void getAnonymousCustomerCard(AnonymousCustomerCardControllerListener listener) {

        mAnonymousCustomerCardControllerListener = listener;

        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        uriBuilder.appendPath("customercard");
        String url = uriBuilder.toString();

        AnonymousCustomerCardResponseListener rl = new AnonymousCustomerCardResponseListener();
        // No body and no overridden headers, unlike the GET and PUT requests.
        CustomJsonObjectRequest postRequest = new CustomJsonObjectRequest(Request.Method.POST, url, null, rl, rl);

        postRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(postRequest);
    }

    /**
     * Binds the customer card with the given barcode.
     *
     */
    public void bindCustomerCard(BindCustomerCardControllerListener listener, final String barcode) {

        mBindCustomerCardControllerListener = listener;

        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        uriBuilder.appendPath("customercard");
        String url = uriBuilder.toString();

        BindCustomerCardResponseListener rl = new BindCustomerCardResponseListener();
        // A string request is used so the barcode can go as a form parameter from getParams; the
        // reply is parsed into JSON by hand in BindCustomerCardResponseListener.
        CustomStringRequest bindRequest = new CustomStringRequest(Request.Method.PUT, url, rl, rl) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                if (Account.isLoggedIn(mContext)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }

                return headers;
            }

            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("barcode", barcode);

                return params;
            }
        };

        bindRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(bindRequest);

    }

    // static query methods from SharedPreferences
    public static boolean hasCustomerCard(Context context) {
        // Checks only the barcode key. It is true once the anonymous flow has saved a card, until
        // logout runs.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return settings.contains("customerCard");
    }

    public static String getCustomerCard(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Null when nothing is saved. It can be an empty string, because the stored value came
        // from optString.
        String customerCard = settings.getString("customerCard", null);

        return customerCard;
    }

    public static String getCustomerCardType(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String customerCardType = settings.getString("customerCardType", null);

        return customerCardType;
    }

    public static void logout(Context context) {
        // Removes both keys; commit writes synchronously, so hasCustomerCard is false as soon as
        // this returns.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.remove("customerCard");
        editor.remove("customerCardType");
        editor.commit();
    }

    // response listeners
    protected class CustomerCardResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        /**
         * Transport or HTTP failures are turned into a message by Utils.parseVolleyError and then
         * localized.
         */
        @Override
        public void onErrorResponse(VolleyError error) {

            mCustomerCardControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // Success is judged by the status field in the JSON body, not by the HTTP code; a
                // body status of 404 goes to the else branch with the body's message.
                final int status = response.getInt("status");
                if (status == 200) {
                    JSONObject result = response.getJSONObject("result");

                    // optString returns "" for a missing key, so a result without a barcode still
                    // reports success, with empty strings.
                    final String barcode = result.optString("barcode");
                    final String barcodeType = result.optString("barcodeType");

                    mCustomerCardControllerListener.onLoadingCompleted(barcode, barcodeType);
                }
                else {
                    // getString throws if message is absent, which lands in the catch below.
                    final String message = response.getString("message");
                    Log.e(TAG, message);

                    mCustomerCardControllerListener.onLoadingFailed(
                            ErrorLocalization.localize(mContext, response.getString("message")));
                }
            }
            catch (JSONException e) {
                // A missing status, result or message ends here with the localized ConnectionError
                // text.
                mCustomerCardControllerListener.onLoadingFailed(
                        ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }

    }

    // response listener
    protected class AnonymousCustomerCardResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {

            mAnonymousCustomerCardControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                final int status = response.getInt("status");
                if (status == 200) {
                    JSONObject result = response.getJSONObject("result");
                    final String barcode = result.optString("barcode");
                    final String barcodeType = result.optString("barcodeType") ;

                    // save to shared preferences to later query
                    SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    // Saved before the listener is notified, so the static getters already return
                    // the new card when onLoadingCompleted runs.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("customerCard", barcode);
                    editor.putString("customerCardType", barcodeType);
                    editor.commit();

                    mAnonymousCustomerCardControllerListener.onLoadingCompleted(barcode, barcodeType);
                }
                else {
                    final String message = response.getString("message");
                    Log.e(TAG, message);

                    mAnonymousCustomerCardControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            }
            catch (JSONException e) {
                mAnonymousCustomerCardControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    protected class BindCustomerCardResponseListener implements Response.Listener<String>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            mBindCustomerCardControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {


            try {
                // The raw body is parsed here; a body that is not JSON throws and is reported as
                // ConnectionError.
                JSONObject jsonResponse = new JSONObject(response);
                final int status = jsonResponse.getInt("status");

                // Unlike the other handlers, a failed status is not logged, and a bound barcode is
                // only passed on, never saved to preferences.
                if (status == 200) {
                    JSONObject result = jsonResponse.getJSONObject("result");
                    final String barcode = result.optString("barcode");
                    final String barcodeType = result.optString("barcodeType");

                    mBindCustomerCardControllerListener.onLoadingCompleted(barcode, barcodeType);
                }
                else {
                    mBindCustomerCardControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext,  jsonResponse.getString("message")));
                }
            }
            catch (JSONException e) {
                mBindCustomerCardControllerListener.onLoadingFailed(
                        ErrorLocalization.localize(mContext, "ConnectionError"));
            }

        }
    }
}
