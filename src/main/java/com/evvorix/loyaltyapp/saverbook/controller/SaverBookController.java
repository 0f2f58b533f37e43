/*
 * Issues Volley requests against the loyalty service's saverbook endpoints and turns their JSON
 * replies into calls on listener interfaces that callers supply. Each request method builds a URL
 * from the configured loyalty base URL and version. It attaches an inner object that serves as
 * both response and error listener, tags the request with this controller and adds it to the
 * shared request queue, so stop() can cancel whatever is still pending. The inner listeners read
 * the reply's own "status" field: on 200 they pass on parsed results, and otherwise they pass a
 * localized message. Parsing a list of saverbooks also records the active ones in SaverBookUtils
 * as a side effect.
 */
package com.evvorix.loyaltyapp.saverbook.controller;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.saverbook.model.SaverBookModel;
import com.evvorix.six.SXAuth;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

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

public class SaverBookController {

    private static final String TAG = "SaverBookController";

    /**
     * Supplies the configuration, the request queue, account lookups, error localization and the
     * preferences that SaverBookUtils writes to.
     */
    protected Context mContext;
    /**
     * Holds the listener given to the most recent getCompletedSaversBook call.
     * SaverBookCompletedResponseListener reads this field when a reply arrives instead of keeping
     * its own copy, so a reply to an earlier call goes to whichever listener was set last.
     */
    private SaverBookCompletedControllerListener mSaverBookCompletedControllerListener;

    public SaverBookController(Context context) {
        mContext = context;
    }

    /**
     * Cancels every request this controller added, because each method tags its request with this
     * instance. Volley then delivers neither a response nor an error for those requests, so no
     * listener callback fires after stop().
     */
    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    /**
     * Formats the version into the configured loyalty URL, then appends each segment in order. For
     * example, the segments "saverbook" and an id give base/saverbook/id, and appendPath encodes
     * each segment so that it stays a single path segment.
     */
    private Uri.Builder getUri(String... pathSegments) {
        Uri.Builder loyaltyUrls = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        for (String pathSegment : pathSegments) {
            loyaltyUrls.appendPath(pathSegment);
        }
        return loyaltyUrls;
    }

    /**
     * Requests saverbook/enabled. The reply goes through SaverBooksResponseListener, so the
     * listener gets the parsed list (possibly empty) or a localized error, and active books are
     * also recorded in SaverBookUtils.
     */
    public void getEnabledSaverBooks(final SaverBookControllerListener listener) {
        // Builds the URL inline; the result has the same shape getUri("saverbook", "enabled")
        // would produce.
        Uri.Builder loyaltyUrls = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        loyaltyUrls.appendPath("saverbook").appendPath("enabled");

        SaverBooksResponseListener responseListener = new SaverBooksResponseListener(listener);
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET
                , loyaltyUrls.toString(),
                null,
                responseListener,
                responseListener) {
            // Volley asks for headers when it sends the request, so the login state at send time
            // decides whether the Auth-Token header is attached. A caller who is not logged in
            // sends no headers.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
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
     * Lists saverbooks, optionally filtered by a code. A non-null code adds a barcode query
     * parameter, as in saverbook?barcode=..., while null sends the plain saverbook path.
     */
    public void getSaverBooks(final SaverBookControllerListener listener, String code) {
        //noinspection ConstantConditions
        Uri.Builder loyaltyUrls = getUri("saverbook");
        if (code != null) {
            loyaltyUrls.appendQueryParameter("barcode", code);
        }

        SaverBooksResponseListener responseListener = new SaverBooksResponseListener(listener);
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET
                , loyaltyUrls.toString()
                , null
                , responseListener
                , responseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    headers.put("Auth-Token", Account.getAuthToken(mContext));
                }
                return headers;
            }
        };
        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    public interface SaverBookControllerListener {
        void onLoadingCompleted(ArrayList<SaverBookModel> data);

        void onLoadingFailed(String errorMessage);
    }

    /**
     * Adapts the success and error callbacks of one list request to a SaverBookControllerListener.
     * Each delivered reply ends in exactly one call, either onLoadingCompleted or onLoadingFailed.
     */
    protected class SaverBooksResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        private SaverBookControllerListener mSaverBookControllerListener;

        public SaverBooksResponseListener(SaverBookControllerListener listener) {
            mSaverBookControllerListener = listener;
        }


        @Override
        public void onErrorResponse(VolleyError error) {
            // Transport and HTTP failures are turned into text by Utils.parseVolleyError and then
            // passed through ErrorLocalization.
            mSaverBookControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // Success is read from the status field in the body, not from the HTTP code. A
                // missing or non-integer status throws JSONException and ends in the
                // ConnectionError branch.
                int status = response.getInt("status");

                if (status == 200) {
                    // A missing result object throws JSONException, but a missing saverbook array
                    // is tolerated and produces an empty list.
                    JSONArray saverBooks = response.getJSONObject("result").optJSONArray("saverbook");
                    ArrayList<SaverBookModel> result = new ArrayList<>();
                    if (saverBooks != null) {
                        result.addAll(SaverBookParser.parseSaverBookResult(saverBooks, mContext));
                    }
                    mSaverBookControllerListener.onLoadingCompleted(result);
                } else {
                    Log.e(TAG, response.getString("message"));
                    // If a failure body has no message, getString throws and the catch reports
                    // ConnectionError instead.
                    mSaverBookControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                // Any malformed body collapses to the localized ConnectionError key. This includes
                // a saverbook array whose element fails partway through parsing, in which case the
                // entries before it may already have been recorded in SaverBookUtils.
                mSaverBookControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }


    public interface IGetSaverBookControllerListener {
        void onLoadingCompleted(SaverBookModel data);

        void onLoadingFailed(String errorMessage);
    }

    /**
     * Single-item counterpart of SaverBooksResponseListener, shared by getSaverBook and getBanner.
     */
    protected class SaverBookResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        private IGetSaverBookControllerListener mSaverBookControllerListener;

        public SaverBookResponseListener(IGetSaverBookControllerListener listener) {
            mSaverBookControllerListener = listener;
        }


        @Override
        public void onErrorResponse(VolleyError error) {
            mSaverBookControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                int status = response.getInt("status");

                if (status == 200) {
                    // optJSONObject gives null when saverbook is absent or is not an object, and
                    // parseSaverBookItem then returns null. An object without an id also gives
                    // null, so onLoadingCompleted can receive null. Unlike the list path, nothing
                    // is written to SaverBookUtils here.
                    SaverBookModel saverBook = SaverBookParser.parseSaverBookItem(response.getJSONObject("result").optJSONObject("saverbook"));
                    mSaverBookControllerListener.onLoadingCompleted(saverBook);
                } else {
                    Log.e(TAG, response.getString("message"));
                    mSaverBookControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                mSaverBookControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    /**
     * Fetches the single saverbook at saverbook/{saverBookId} and reports it through
     * SaverBookResponseListener.
     */
    public void getSaverBook(final IGetSaverBookControllerListener listener, String saverBookId) {
        //noinspection ConstantConditions
        Uri.Builder loyaltyUrls = getUri("saverbook", saverBookId);

        SaverBookResponseListener responseListener = new SaverBookResponseListener(listener);
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET
                , loyaltyUrls.toString()
                , null
                , responseListener
                , responseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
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
     * Fetches saverbook/banner and parses the reply as one saverbook item, using the same listener
     * type as getSaverBook. Its anonymous request subclass overrides nothing, so no Auth-Token
     * header is added here.
     */
    public void getBanner(final IGetSaverBookControllerListener listener) {
        //noinspection ConstantConditions
        Uri.Builder loyaltyUrls = getUri("saverbook", "banner");
        SaverBookResponseListener responseListener = new SaverBookResponseListener(listener);
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET
                , loyaltyUrls.toString()
                , null
                , responseListener
                , responseListener) {

        };
        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    //<editor-fold desc="completed saverbooks">

    public interface SaverBookCompletedControllerListener {
        /**
         * last is the paging cursor taken from the reply's _last field. It is null when the field
         * is absent, JSON null or empty; otherwise pass it back to getCompletedSaversBook to
         * request the following page.
         */
        void onLoadingCompleted(ArrayList<SaverBookModel> data, String last);

        void onLoadingFailed(String errorMessage);
    }

    /**
     * Keeps no listener of its own and reports through the controller's
     * mSaverBookCompletedControllerListener field.
     */
    protected class SaverBookCompletedResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            mSaverBookCompletedControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                int status = response.getInt("status");

                if (status == 200) {
                    JSONObject result = response.getJSONObject("result");
                    JSONArray saverBooks = result.optJSONArray("saverbook");
                    ArrayList<SaverBookModel> saverBookResult = new ArrayList<>();
                    if (saverBooks != null) {
                        // Replaces the empty list with the parser's list, and parsing also records
                        // the active entries in SaverBookUtils.
                        saverBookResult = SaverBookParser.parseSaverBookResult(saverBooks, mContext);
                    }
                    String _last = result.optString("_last", null);
                    // isNull is true for both an absent key and an explicit JSON null, and because
                    // it is checked first, isEmpty never runs on the null fallback. An empty
                    // cursor is also mapped to null, so the caller sees null whenever the reply
                    // names no next page.
                    if (result.isNull("_last") || _last.isEmpty()) {
                        _last = null;
                    }
                    mSaverBookCompletedControllerListener.onLoadingCompleted(saverBookResult, _last);
                } else {
                    Log.e(TAG, response.getString("message"));
                    mSaverBookCompletedControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {

                mSaverBookCompletedControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    /**
     * Requests one page of completed saverbooks, sending the cursor from the previous page as the
     * _last query parameter; a null cursor requests the first page.
     */
    public void getCompletedSaversBook(final SaverBookCompletedControllerListener listener, String last) {

        // Must be assigned before the request is queued, because the response listener reads this
        // field when the reply arrives.
        mSaverBookCompletedControllerListener = listener;
        Uri.Builder loyaltyUrls = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        loyaltyUrls.appendPath("saverbook");
        loyaltyUrls.appendPath("completed");

        if (last != null) {
            loyaltyUrls.appendQueryParameter("_last", last);
        }

        SaverBookCompletedResponseListener responseListener = new SaverBookCompletedResponseListener();
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET
                , loyaltyUrls.toString()
                , null
                , responseListener
                , responseListener
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                final HashMap<String, String> headers = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    // The token here comes from SXAuth, while the logged-in check still uses
                    // Account.
                    headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return headers;
            }
        };
        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    //</editor-fold>

    //<editor-fold desc="Delete saver request">

    public interface DeleteListener {
        void onSuccess();

        void onFailed(String reason);
    }

    /**
     * Treats a body status of 200 as success and ignores the rest of the body. Any other status,
     * and any unreadable body, reports the same fixed localized message.
     */
    public class DeleteResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        private DeleteListener mListener;

        public DeleteResponseListener(DeleteListener listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                int statusCode = response.getInt("status");
                if (statusCode == 200) {
                    mListener.onSuccess();
                } else {
                    mListener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
                }
            } catch (JSONException e) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
            }
        }
    }

    // saverbook/{{saverbookId}}
    public void deleteSaverBook(final DeleteListener listener, String saverBookId) {
        //noinspection ConstantConditions
        Uri.Builder loyaltyUrls = getUri("saverbook", saverBookId);
        // Sends a DELETE with no body to saverbook/{saverBookId}.
        DeleteResponseListener deleteResponseListener = new DeleteResponseListener(listener);
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.DELETE
                , loyaltyUrls.toString()
                , null
                , deleteResponseListener
                , deleteResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return headers;
            }
        };
        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    //</editor-fold>

    //<editor-fold desc="Reward request">

    public interface RewardListener {
        void onSuccess(String rewardType, String rewardID);

        void onFailed(String reason);
    }

    /**
     * On status 200, result.reward must contain both type and id. If either is missing, getString
     * throws and the caller receives the fixed unknown-error message instead of success.
     */
    public class RewardResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        private RewardListener mListener;

        public RewardResponseListener(RewardListener listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                int statusCode = response.getInt("status");
                if (statusCode == 200) {
                    JSONObject rewardObj = response.getJSONObject("result").getJSONObject("reward");
                    String rewardType = rewardObj.getString("type");
                    String rewardID = rewardObj.getString("id");
                    mListener.onSuccess(rewardType, rewardID);
                } else {
                    mListener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
                }
            } catch (JSONException e) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
            }
        }
    }

    // saverbook/{{saverbookId}}/reward
    public void reward(final RewardListener listener, String saverBookId) {
        // POSTs with no body to saverbook/{saverBookId}/reward, building the URL inline in the
        // same shape getUri would produce.
        Uri.Builder loyaltyUrls = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        loyaltyUrls.appendPath("saverbook");
        loyaltyUrls.appendPath(saverBookId);
        loyaltyUrls.appendPath("reward");
        RewardResponseListener responseListener = new RewardResponseListener(listener);
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST
                , loyaltyUrls.toString()
                , null
                , responseListener
                , responseListener
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                final HashMap<String, String> headers = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return headers;
            }
        };
        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    //</editor-fold>

    //<editor-fold desc="Use Code">
    public interface UseCodeListener {
        void onSuccess(boolean completted, String title, String message, int rewardedStamps);

        void onFailed(String reason);
    }

    /**
     * Receives the body as raw text because useCode sends a string request. The text is parsed
     * into JSON here, so a body that is not JSON ends in the catch branch.
     */
    public class UseCodeResponseListener implements Response.Listener<String>, Response.ErrorListener {

        private UseCodeListener mListener;

        public UseCodeResponseListener(UseCodeListener listener) {
            mListener = listener;

        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String string) {
            try {
                JSONObject response = new JSONObject(string);
                int statusCode = response.getInt("status");
                if (statusCode == 200) {
                    // Success values come from result.UPPCResult: its message becomes the title
                    // and its success flag the completed value. The misc object inside it is
                    // required and supplies an optional message (null when absent) and the
                    // rewarded stamp count (0 when absent).
                    JSONObject uppcResult = response.getJSONObject("result").getJSONObject("UPPCResult");
                    String title = uppcResult.getString("message");
                    JSONObject misc = uppcResult.getJSONObject("misc");
                    boolean completted = uppcResult.getBoolean("success");
                    String message = misc.optString("message", null);
                    int rewardedStamps = misc.optInt("nrStampsRewarded", 0);
                    mListener.onSuccess(completted, title, message, rewardedStamps);
                } else {
                    // A failure body without a message throws here, and the caller then receives
                    // the unknown-error text instead.
                    mListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
            }

        }
    }

    // saverbook/{{saverbookId}}/uppcdeposit
    public void useCode(String saverbookId, final String code, final UseCodeListener listener) {
        // PUTs to saverbook/{saverbookId}/uppcdeposit, carrying the code through getParams.
        Uri.Builder loyaltyUrls = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        loyaltyUrls.appendPath("saverbook");
        loyaltyUrls.appendPath(saverbookId);
        loyaltyUrls.appendPath("uppcdeposit");
        UseCodeResponseListener responseListener = new UseCodeResponseListener(listener);
        CustomStringRequest request = new CustomStringRequest(Request.Method.PUT
                , loyaltyUrls.toString()
                , responseListener
                , responseListener
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Unlike the other requests, this one sends the Auth-Token header without checking
                // Account.isLoggedIn.
                final HashMap<String, String> headers = new HashMap<>();
                headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley's Request encodes this map into the request body; code is the final
                // parameter captured from useCode.
                HashMap<String, String> result = new HashMap<>();
                result.put("code", code);
                return result;
            }
        };
        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    //</editor-fold>

    //<editor-fold desc="Saver Book Model Parser">
    private static class SaverBookParser {

        //parses every saverbook and records the active (not expired) ones in the local saverbook store
        static ArrayList<SaverBookModel> parseSaverBookResult(JSONArray saverBooks, Context context) throws JSONException {
            // Every element adds one slot, even when it is null, so on success the list has the
            // same size and order as the JSON array.
            ArrayList<SaverBookModel> res = new ArrayList<>();
            for (int i = 0; i < saverBooks.length(); i++) {
                JSONObject saverBook = saverBooks.getJSONObject(i);
                SaverBookModel model = parseSaverBookItem(saverBook);

                // Items without an "id" are added as null entries. Only non-null active models
                // are recorded in SaverBookUtils, whose new stamps make the menu badge.
                res.add(model);
                if (model != null && !model.isExpired()) {
                    SaverBookUtils.addSaverBook(context, model.getId(), model.getRewardedStamps());
                }
            }
            return res;
        }

        /**
         * Returns null for a null object or one without an id key. Otherwise, absent text fields
         * become empty strings, dates become null, and the stamp counts fall back to -1 when
         * absent or not numeric.
         */
        static SaverBookModel parseSaverBookItem(JSONObject saverBook) throws JSONException {
            if (saverBook != null && saverBook.has("id")) {
                String id = saverBook.optString("id");
                String title = saverBook.optString("title");
                String description = saverBook.optString("description");
                String stampImageResource = saverBook.optString("stampImageUrl");
                String finalStampImageResource = saverBook.optString("finalStampImageUrl");
                // Each date goes through parseStringToDate, so a value that is missing or does not
                // match the pattern ends up null.
                Date expiration = parseStringToDate(saverBook.optString("expiration", null));
                Date claimExpiration = parseStringToDate(saverBook.optString("claimExpirationDate", null));
                Date redeemedAt = parseStringToDate(saverBook.optString("completedDate", null));
                int stampsNeeded = saverBook.optInt("stampsNeeded", -1);
                int rewardedStamps = saverBook.optInt("rewardedStamps", -1);
                String smallImageResource = saverBook.optString("thumbImageUrl");
                String largeImageResource = saverBook.optString("imageUrl");
                return new SaverBookModel(id, title, description, expiration, claimExpiration, redeemedAt, stampsNeeded, rewardedStamps, smallImageResource, largeImageResource, stampImageResource, finalStampImageResource);
            }
            return null;
        }

        private static Date parseStringToDate(String dateStr) {
            // A new formatter is created on every call. It parses year-month-day
            // hour:minute:second using the device's default locale and time zone, so the same text
            // can map to different instants on devices in different zones.
            SimpleDateFormat inputSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            // Null or empty text returns null before any parse is attempted.
            if (dateStr == null || dateStr.isEmpty()) {
                return null;
            }

            Date date;
            try {
                // Parsing starts at the beginning of the string and can stop before trailing text.
                // Text that does not match the pattern throws ParseException, which becomes null.
                date = inputSdf.parse(dateStr);
                return date;
            } catch (ParseException e) {
                return null;
            }
        }

    }
    //</editor-fold>
}
