/*
 * Sends the cashback HTTP calls of the loyalty service through a shared Volley request queue and
 * turns the JSON replies into model objects for caller-supplied listeners. Each public method
 * builds a URL from the configured base plus path segments, adds an Auth-Token header when an
 * account is logged in, tags the request with this controller and queues it; stop cancels
 * everything carrying that tag. Replies go through a private listener class that checks the body's
 * own "status" field for 200, then either parses the reply with the nested parser or reports a
 * localized message. The list call parses inside the request itself, while the other calls receive
 * a raw string and parse it in their listener.
 */
package com.evvorix.loyaltyapp.cashback.controller;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.cashback.model.cashback.CashBackFullAmountModel;
import com.evvorix.loyaltyapp.cashback.model.cashback.CashBackFullModel;
import com.evvorix.loyaltyapp.cashback.model.cashback.CashbackModel;
import com.evvorix.loyaltyapp.cashback.model.uppc.UPPCResult;
import com.evvorix.six.SXAuth;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashbackController {

    /**
     * First path segment for every endpoint here; for example getFullCashbackById yields
     * base/cashback/{id}.
     */
    private final static String TAG_MODULE = "cashback";

    /**
     * Volley's cancelAll(tag) matches requests whose tag equals this controller, and every method
     * below sets that tag, so all pending calls from this instance are dropped and no listener
     * fires for them. Requests queued by another CashbackController instance keep running.
     */
    public void stop(Context context) {
        RequestManager.getRequestQueue(context).cancelAll(this);
    }

    /**
     * The configured loyalty URL is used as a format pattern filled with the configured version.
     * Each param is then appended as an encoded path segment, in order, so params ("cashback",
     * "7", "prepare") give base/cashback/7/prepare. With no params the formatted base is returned
     * unchanged.
     */
    private Uri.Builder getUri(Context context, String... params) {
        Uri newUri = Uri.parse(String.format(Config.getInstance(context).LOYALTY_URL(),
                Config.getInstance(context).LOYALTY_VERSION()));
        Uri.Builder uriBuilder = newUri.buildUpon();
        for (String param : params) {
            uriBuilder.appendPath(param);
        }
        return uriBuilder;
    }

    /**
     * Shorthand for the summary list: full is false and cashbackId is 0, so neither optional
     * header is sent.
     */
    public void getCashBackList(CashBackListListener delegate, Context context) {
        getCashBackList(delegate, false, 0, context);
    }

    /**
     * full sets both the "full" header and the detailed parser used on each item, so the two
     * always agree. A cashbackId of 0 means no filter header; any other value, such as 42, is sent
     * as the header cashbackId: 42. The request body is null, making this a plain GET.
     */
    public void getCashBackList(CashBackListListener delegate, boolean full, int cashbackId, Context context) {
        String url = getUri(context, TAG_MODULE).toString();
        CashbackListCallListener listener = new CashbackListCallListener(delegate, context);
        CashBackListRequest stringRequest = new CashBackListRequest(
                Request.Method.GET, url, null, listener, listener, full) {

            // Volley asks for headers when it performs the request, so the login state and token
            // are read at send time, not when this method was called.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                //Add auth-header when authorized
                if (Account.isLoggedIn(context)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(context));
                }
                if(full){
                    headers.put("full", "true");
                }
                if(cashbackId != 0){
                    headers.put("cashbackId", Integer.toString(cashbackId));
                }
                return headers;
            }
        };

        // The tag is what stop uses to find and cancel this request.
        stringRequest.setTag(this);
        RequestManager.getRequestQueue(context).add(stringRequest);
    }

    /**
     * id is used twice: as the path segment after cashback and as an "id" header. The reply
     * arrives as a raw string and is parsed by CashBackFullResponseListener.
     */
    public void getFullCashbackById(String id, CashBackDetailListener delegate, Context context) {
        String url = getUri(context, TAG_MODULE, id).toString();

        CashBackFullResponseListener listener = new CashBackFullResponseListener(delegate, context);
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, url, listener, listener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                //Add auth-header when authorized
                if (Account.isLoggedIn(context)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(context));
                }
                headers.put("id", id);
                return headers;
            }
        };

        stringRequest.setTag(this);
        RequestManager.getRequestQueue(context).add(stringRequest);
    }

    /**
     * POSTs to base/cashback/{id}/prepare. The parameters carry id, isPersonal as "true" or
     * "false", and one indexed entry per code.
     */
    public void prepare(String id, boolean isPersonal, ArrayList<String> names,
                        PrepareCashBackListener delegate, Context context) {

        String url = getUri(context, TAG_MODULE, id, "prepare").toString();

        PrepareResponseListener listener = new PrepareResponseListener(delegate, context);
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, url, listener, listener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                if (Account.isLoggedIn(context)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(context));
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Codes are numbered from 0 in list order, so names ["A", "B"] become
                // cashbackCode[0]=A and cashbackCode[1]=B. An empty list sends only id and
                // isPersonal, and a null list throws NullPointerException when the loop starts.
                Map<String, String> params = new HashMap<>();
                params.put("id", id);
                params.put("isPersonal", String.valueOf(isPersonal));
                int i = 0;
                for (String name : names) {
                    params.put("cashbackCode[" + i + "]", name);
                    i++;
                }
                return params;
            }
        };

        stringRequest.setTag(this);
        RequestManager.getRequestQueue(context).add(stringRequest);
    }

    /**
     * Same request shape as prepare, sent to the participate segment. Its reply carries an amount
     * and optional bank details instead of per-code results.
     */
    public void participate(String id, boolean isPersonal, ArrayList<String> names,
                            ParticipateListener delegate, Context context) {

        String url = getUri(context, TAG_MODULE, id, "participate").toString();

        ParticipateResponseListener listener = new ParticipateResponseListener(delegate, context);
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, url, listener, listener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                if (Account.isLoggedIn(context)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(context));
                }
                return headers;
            }
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("id", id);
                params.put("isPersonal", String.valueOf(isPersonal));
                int i = 0;
                for (String name : names) {
                    params.put("cashbackCode[" + i + "]", name);
                    i++;
                }
                return params;
            }
        };

        stringRequest.setTag(this);
        RequestManager.getRequestQueue(context).add(stringRequest);
    }

    /**
     * Same request shape as prepare, sent to the validatecode segment. The reply is read into a
     * state string and a list of per-code results.
     */
    public void validateCode(String id, boolean isPersonal, ArrayList<String> names,
                             ValidateCodeListener delegate, Context context) {

        String url = getUri(context, TAG_MODULE, id, "validatecode").toString();

        ValidateCodeResponseListener listener = new ValidateCodeResponseListener(delegate, context);
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, url, listener, listener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                if (Account.isLoggedIn(context)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(context));
                }
                return headers;
            }
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("id", id);
                params.put("isPersonal", String.valueOf(isPersonal));
                int i = 0;
                for (String name : names) {
                    params.put("cashbackCode[" + i + "]", name);
                    i++;
                }
                return params;
            }
        };

        stringRequest.setTag(this);
        RequestManager.getRequestQueue(context).add(stringRequest);
    }

    /**
     * Adapts Volley callbacks to a CashBackListListener. CashBackListRequest has already parsed
     * the list, so onResponse only forwards it.
     */
    private class CashbackListCallListener implements Response.Listener<ArrayList<CashbackModel>>, Response.ErrorListener {

        private final CashBackListListener mDelegate;
        private final Context mContext;

        CashbackListCallListener(CashBackListListener delegate, Context context) {
            mDelegate = delegate;
            mContext = context;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Transport failures and the ParseError raised by CashBackListRequest both end here. A
            // non-200 body status therefore reaches the caller as a generic parsed error, not as
            // the server's message.
            mDelegate.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(ArrayList<CashbackModel> response) {
            mDelegate.onCompleted(response);
        }
    }

    /**
     * Parsing runs in the request on Volley's worker thread rather than in the listener, so a JSON
     * or date problem becomes a ParseError delivered to onErrorResponse.
     */
    private class CashBackListRequest extends JsonRequest<ArrayList<CashbackModel>> {

        /**
         * Chooses between the summary and the detailed item parser for every element.
         */
        private final boolean mIsFull;

        public CashBackListRequest(int method, String url, String requestBody, Response.Listener<ArrayList<CashbackModel>> listener, Response.ErrorListener errorListener, boolean isFull) {
            super(method, url, requestBody, listener, errorListener);
            mIsFull = isFull;
        }

        @Override
        protected Response<ArrayList<CashbackModel>> parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset comes from the Content-Type header and falls back to utf-8 when none
                // is given.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                JSONObject jsonObject = new JSONObject(json);
                // The HTTP code has already passed Volley; this checks the "status" field inside
                // the body. A missing field throws JSONException and ends as a ParseError.
                if (jsonObject.getInt("status") == HttpURLConnection.HTTP_OK) {
                    // Cache metadata from the response headers is attached, so Volley's cache
                    // rules apply to this result.
                    return Response.success(CashBackParser.parseJsonToCashbackList(jsonObject, mIsFull), HttpHeaderParser.parseCacheHeaders(response));
                }
                return Response.error(new ParseError());
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }
        }
    }

    /**
     * The body arrives as a string here, so JSON parsing runs on the delivery thread inside
     * onResponse.
     */
    private class CashBackFullResponseListener implements Response.Listener<String>, Response.ErrorListener {

        private final CashBackDetailListener mDelegate;
        private final Context mContext;

        CashBackFullResponseListener(CashBackDetailListener delegate, Context context) {
            mDelegate = delegate;
            mContext = context;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mDelegate.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getInt("status") == HttpURLConnection.HTTP_OK) {
                    // The detail sits under result.cashback. If either object is missing,
                    // JSONException is thrown and the generic message below is sent.
                    jsonObject = jsonObject.getJSONObject("result").getJSONObject("cashback");
                    mDelegate.onCompleted(CashBackParser.parseCashbackFullItem(jsonObject));
                    return;
                }
                // A non-200 body status forwards the server's "message" through localization. If
                // that key is absent, getString throws and the catch reports the generic text
                // instead.
                mDelegate.onFailed(ErrorLocalization.localize(mContext, jsonObject.getString("message")));
            } catch (JSONException e) {
                mDelegate.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
            }
        }
    }

    /**
     * Reports the cashback state and the per-code results for a prepare call.
     */
    private class PrepareResponseListener implements Response.Listener<String>, Response.ErrorListener {

        private final PrepareCashBackListener listener;
        private final Context mContext;

        PrepareResponseListener(PrepareCashBackListener prepareCashBackListener, Context context) {
            listener = prepareCashBackListener;
            mContext = context;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            listener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getInt("status") == HttpURLConnection.HTTP_OK) {
                    JSONObject result = jsonObject.getJSONObject("result");
                    // optString gives an empty string when cashbackState is missing, so a 200
                    // reply without it still completes.
                    String status = result.optString("cashbackState");
                    // optJSONArray returns null for a missing or non-array uppc value, and
                    // parseUPPCArray turns that into an empty list.
                    ArrayList<UPPCResult> uppc = CashBackParser.parseUPPCArray(result.optJSONArray("uppc"));
                    listener.onCompleted(status, uppc);
                    return;
                }
                listener.onFailed(ErrorLocalization.localize(mContext, jsonObject.getString("message")));
            } catch (JSONException e) {
                // Unlike the other listeners, a parse failure here passes the "ConnectionError"
                // key to localization.
                listener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    /**
     * Reports the state, the amount, and the bank-account name and number for a participate call.
     */
    private class ParticipateResponseListener implements Response.Listener<String>, Response.ErrorListener {

        private final ParticipateListener listener;
        private final Context mContext;

        ParticipateResponseListener(ParticipateListener listener, Context context) {
            this.mContext = context;
            this.listener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            listener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getInt("status") == HttpURLConnection.HTTP_OK) {
                    JSONObject result = jsonObject.getJSONObject("result");
                    String status = result.optString("cashbackState");
                    // A missing or non-numeric amount yields 0.
                    int amount = result.optInt("amount", 0);
                    String name = "";
                    String iban = "";
                    // The iban block is optional; without it name and iban stay empty strings. If
                    // it is present but not an object, getJSONObject throws and the generic
                    // message is sent.
                    if (result.has("iban")) {
                        JSONObject ibanResponse = result.getJSONObject("iban");
                        name = ibanResponse.optString("name");
                        iban = ibanResponse.optString("iban");
                    }
                    listener.onCompleted(status, amount, name, iban);
                    return;
                }
                listener.onFailed(ErrorLocalization.localize(mContext, jsonObject.getString("message")));
            } catch (JSONException e) {
                listener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
            }
        }
    }

    /**
     * Handles the reply the same way as PrepareResponseListener, except for the fallback text on
     * malformed JSON.
     */
    private class ValidateCodeResponseListener implements Response.Listener<String>, Response.ErrorListener {

        private final ValidateCodeListener listener;
        private final Context mContext;

        ValidateCodeResponseListener(ValidateCodeListener listener, Context context) {
            this.mContext = context;
            this.listener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            listener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getInt("status") == HttpURLConnection.HTTP_OK) {
                    JSONObject result = jsonObject.getJSONObject("result");
                    String status = result.optString("cashbackState");
                    ArrayList<UPPCResult> uppcResults = CashBackParser.parseUPPCArray(result.optJSONArray("uppc"));
                    listener.onCompleted(status, uppcResults);
                    return;
                }
                listener.onFailed(ErrorLocalization.localize(mContext, jsonObject.getString("message")));
            } catch (JSONException e) {
                listener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
            }
        }
    }

    /**
     * Static helpers shared by the request and the listeners; each method builds new objects and
     * keeps no state.
     */
    private static class CashBackParser {

        /**
         * Expects the array at result.cashback; a missing result or cashback key throws
         * JSONException.
         */
        public static ArrayList<CashbackModel> parseJsonToCashbackList(JSONObject jsonObject, boolean full) throws JSONException {
            return parseCashbackList(jsonObject.getJSONObject("result").getJSONArray("cashback"), full);
        }

        // full selects the detailed item parser
        private static ArrayList<CashbackModel> parseCashbackList(JSONArray array, boolean full) throws JSONException {
            // A null array gives an empty list. Any element that is not an object throws
            // JSONException and aborts the whole list.
            ArrayList<CashbackModel> cashbackModels = new ArrayList<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    CashbackModel cashbackModel = full ? parseCashbackFullItem(jsonObject) : parseCashbackItem(jsonObject);
                    cashbackModels.add(cashbackModel);
                }
            }
            return cashbackModels;
        }

        /**
         * Missing string fields become empty strings, isPersonal defaults to false and
         * numberRequiredCodes to 0. Both dates are required: parseDate throws if offline or online
         * is absent or malformed.
         */
        private static CashbackModel parseCashbackItem(JSONObject jsonObject) throws JSONException {
            String dynamoId = jsonObject.optString("id");
            String cashbackId = jsonObject.optString("cashbackId");
            String title = jsonObject.optString("title");
            String description = jsonObject.optString("description");
            boolean personal = jsonObject.optBoolean("isPersonal", false);
            String platform = jsonObject.optString("platform");
            String thumbImage = jsonObject.optString("thumbImage");
            int requiredCodes = jsonObject.optInt("numberRequiredCodes");
            String user_state = jsonObject.optString("state");
            Date offlineDate = parseDate(jsonObject, "offline");
            Date onlineDate = parseDate(jsonObject, "online");
            String amountOption = jsonObject.optString("amountOption");

            return new CashbackModel(dynamoId, cashbackId, title, description, personal, platform,
                    thumbImage, requiredCodes, user_state, offlineDate, onlineDate, amountOption);
        }

        /**
         * Reads the same summary fields as parseCashbackItem plus the action, terms and faq texts.
         */
        private static CashBackFullModel parseCashbackFullItem(JSONObject jsonObject) throws JSONException {
            String dynamoId = jsonObject.optString("id");
            String cashbackId = jsonObject.optString("cashbackId");
            String title = jsonObject.optString("title");
            String description = jsonObject.optString("description");
            boolean personal = jsonObject.optBoolean("isPersonal", false);
            String platform = jsonObject.optString("platform");
            String thumbImage = jsonObject.optString("thumbImage");
            int requiredCodes = jsonObject.optInt("numberRequiredCodes");
            String user_state = jsonObject.optString("state");
            Date offlineDate = parseDate(jsonObject, "offline");
            Date onlineDate = parseDate(jsonObject, "online");
            String amountOption = jsonObject.optString("amountOption");

            String actionImage = jsonObject.optString("actionImage");
            String actionUrl = jsonObject.optString("actionUrl");
            String terms = jsonObject.optString("terms");
            String termsUrl = jsonObject.optString("termsUrl");
            String faq = jsonObject.optString("faq");

            // The presence of the amount key, not its value, selects CashBackFullAmountModel; an
            // amount that is present but non-numeric still selects it, with amount 0. Without the
            // key a plain CashBackFullModel is returned.
            if (jsonObject.has("amount")) {
                int amount = jsonObject.optInt("amount", 0);
                return new CashBackFullAmountModel(dynamoId, cashbackId, title, description, personal, platform,
                        thumbImage, requiredCodes, user_state, offlineDate, onlineDate, amountOption,
                        actionImage, actionUrl, terms, termsUrl, faq, amount);
            } else {
                return new CashBackFullModel(dynamoId, cashbackId, title, description, personal, platform,
                        thumbImage, requiredCodes, user_state, offlineDate, onlineDate, amountOption,
                        actionImage, actionUrl, terms, termsUrl, faq);
            }
        }

        private static Date parseDate(JSONObject jsonObject, String key) throws JSONException {
            // A new formatter per call means no SimpleDateFormat instance is shared between
            // Volley's worker thread and the main thread. The pattern expects year-month-day, a
            // space, then 24-hour hours, minutes and seconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("NL-nl"));
            try {
                // getString throws JSONException for a missing key, so an absent date fails the
                // same way as a badly formatted one.
                String date = jsonObject.getString(key);
                return sdf.parse(date);
            } catch (ParseException pe) {
                // Converting ParseException into JSONException lets every caller handle date
                // errors through its existing JSONException path.
                throw new JSONException(String.format("invalid offline date format : value = %s", jsonObject.getString(key)));
            }
        }

        /**
         * Missing fields in each entry fall back to empty strings and value 0, and entry order is
         * kept.
         */
        private static ArrayList<UPPCResult> parseUPPCArray(JSONArray array) throws JSONException {
            ArrayList<UPPCResult> results = new ArrayList<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject uppcObject = array.getJSONObject(i);

                    String code = uppcObject.optString("uppcCode");
                    String state = uppcObject.optString("uppcState");
                    int value = uppcObject.optInt("value", 0);
                    String units = uppcObject.optString("units");

                    UPPCResult result = new UPPCResult(code, state, value, units);
                    results.add(result);
                }
            }
            return results;
        }
    }

    /**
     * onFailed receives the localized message. onCompleted receives the parsed list, which is
     * empty when the result array has no items.
     */
    public interface CashBackListListener {
        void onCompleted(ArrayList<CashbackModel> cashbackModels);
        void onFailed(String message);
    }

    /**
     * onCompleted may receive a CashBackFullAmountModel when the reply includes an amount.
     */
    public interface CashBackDetailListener {
        void onCompleted(CashBackFullModel cashbackModel);
        void onFailed(String message);
    }

    /**
     * status is the reply's cashbackState, empty when absent; result holds one entry per uppc
     * item, in reply order.
     */
    public interface ValidateCodeListener {
        void onCompleted(String status, ArrayList<UPPCResult> result);
        void onFailed(String message);
    }

    /**
     * amount is 0, and name and iban are empty strings, when the reply leaves them out.
     */
    public interface ParticipateListener {
        void onCompleted(String status, int amount, String name, String iban);
        void onFailed(String message);
    }

    /**
     * Filled the same way as ValidateCodeListener, but from the prepare reply.
     */
    public interface PrepareCashBackListener {
        void onCompleted(String status, ArrayList<UPPCResult> result);
        void onFailed(String message);
    }
}
