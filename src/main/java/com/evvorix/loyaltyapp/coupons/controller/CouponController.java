/*
 * Fetches, uses and deletes loyalty coupons through the loyalty service with Volley, and keeps
 * per-device lists of coupon ids in SharedPreferences. Each request method builds its URL from the
 * configured loyalty URL and version, and adds an auth header when the user is logged in. It tags
 * the request with this controller so stop() can cancel it. Each request has a matching inner
 * listener class that reads the JSON envelope (status, result, message) and reports to the
 * caller's interface. Listing coupons also records every fetched id as new, and the static
 * preference helpers turn the known, new and read id sets into the counts shown to the user.
 */
package com.evvorix.loyaltyapp.coupons.controller;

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
import com.evvorix.loyaltyapp.coupons.model.CouponModel;
import com.evvorix.six.SXAuth;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of global coupon controller
 */

public class CouponController {

    /**
     * Log tag shared by every response listener in this controller.
     */
    protected static final String TAG = "CouponController";

    /**
     * The one context used for config lookup, the request queue, auth lookups, error localization
     * and preferences, including from the inner listener classes.
     */
    private Context mContext;

    /**
     * Name of the private SharedPreferences file that holds the three id sets: coupons (known),
     * newCoupons (seen since the last reset) and readCoupons (opened).
     */
    private static final String PREFS_NAME = "Coupons";

    /**
     * Inner listener classes and the anonymous request subclasses reach the context through this
     * accessor.
     */
    protected Context getContext() { return mContext; }

    public CouponController(Context context) {
        mContext = context;
    }

    /**
     * Stops all calls in controller
     */
    public void stop() {
        // Every request method tags its request with this controller instance, so this cancels all
        // of them at once; Volley delivers no response or error callback for a cancelled request.
        RequestManager.getRequestQueue(getContext()).cancelAll(this);
    }

    public interface CouponControllerListener {

        /**
         * Called when getting coupon list is completed
         *
         * @param couponList Coupon list
         * @param nextCursor Cursor to the next page or null
         *
         */
        void onCompleted(ArrayList<CouponModel> couponList, String nextCursor);
        /**
         * Receives a message already passed through ErrorLocalization, from a transport error, a
         * non-200 status in the body, or a parse failure.
         */
        void onFailed(String errorMessage);
    }

    /**
     * One instance is passed as both success and error listener of a single list request, so
     * exactly one of onCompleted or onFailed reaches the caller per request that is not cancelled.
     */
    protected class GetCouponsResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        private CouponControllerListener mCouponControllerListener;

        public GetCouponsResponseListener(CouponControllerListener listener) {
            super();
            mCouponControllerListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Only failures Volley reports itself come here; a reply with a non-200 status field
            // in its body arrives in onResponse instead.
            mCouponControllerListener.onFailed(ErrorLocalization.localize(getContext(),
                    Utils.parseVolleyError(getContext(), volleyError)));
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                // The status is read from the JSON body, not from the HTTP response; a body
                // without it throws JSONException and ends as the ConnectionError message.
                int status = jsonObject.getInt("status");

                if (status == 200) {
                    // jsonObject is replaced by the result object, so the _last cursor below is
                    // read from result and not from the top level.
                    jsonObject = jsonObject.getJSONObject("result");
                    // A missing coupons array is not an error and gives an empty list.
                    JSONArray couponsJSON = jsonObject.optJSONArray("coupons");
                    ArrayList<CouponModel> coupons = new ArrayList<>();
                    if (couponsJSON != null) {
                        for (int i = 0; i < couponsJSON.length(); i++) {
                            JSONObject couponJSON = couponsJSON.getJSONObject(i);
                            CouponModel couponModel = parseCoupon(couponJSON);
                            coupons.add(couponModel);
                            // Records each id as new unless it is already known; if a later
                            // element fails to parse, the ids recorded before it stay stored even
                            // though the caller gets onFailed.
                            addNewCoupon(getContext(), couponModel.getId());
                        }
                    }
                    String nextCursor;
                    String lastString;
                    lastString = jsonObject.optString("_last", null);
                    // isNull is true for both a missing key and a JSON null, and it runs first, so
                    // isEmpty only runs on a real string; a missing, null or empty _last all give
                    // a null cursor, which marks the last page.
                    if (jsonObject.isNull("_last") || lastString.isEmpty()) {
                        nextCursor = null;
                    } else {
                        nextCursor = lastString;
                    }
                    mCouponControllerListener.onCompleted(coupons, nextCursor);
                } else {
                    // The message is read twice; if it is absent the first read throws and the
                    // caller gets the ConnectionError message instead.
                    Log.e(TAG, jsonObject.getString("message"));
                    mCouponControllerListener.onFailed(ErrorLocalization.localize(getContext(),
                            jsonObject.getString("message")));
                }
            } catch (JSONException ex) {
                Log.e(TAG, "Failed to parse cart " + ex.getMessage());
                mCouponControllerListener.onFailed(ErrorLocalization.localize(getContext(),
                        "ConnectionError"));
            }
        }
    }

    /**
     * Gets list of coupons
     *
     * @param listener CouponControllerListener for communication
     * @param type type of coupon
     * @param limit Limit number of coupons per page or null when not needed
     * @param cursor Cursor to next page
     */
    public void getCoupons(CouponControllerListener listener, String type, Integer limit, String cursor) {
        // The configured loyalty URL is a format string that receives the version before the path
        // is appended.
        Uri.Builder uri = Uri.parse(String.format(Config.getInstance(getContext()).LOYALTY_URL(),
                Config.getInstance(getContext()).LOYALTY_VERSION())).buildUpon();
        uri.appendPath("coupon");
        uri.appendQueryParameter("type", type);
        // Optional paging parameters are added only when given; for example limit 20 and cursor
        // abc give coupon?type=...&_limit=20&_after=abc.
        if (limit != null)
            uri.appendQueryParameter("_limit", limit.toString());
        if (cursor != null)
            uri.appendQueryParameter("_after", cursor);
        String method = uri.build().toString();
        GetCouponsResponseListener responseListener = new GetCouponsResponseListener(listener);
        // A GET with a null JSON body; responseListener serves as both the success and the error
        // callback.
        CustomJsonObjectRequest couponServiceRequest = new CustomJsonObjectRequest(Request.Method.GET, method,
                null, responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // getHeaders runs when Volley sends the request, so the login state and token are
                // read at send time, not when getCoupons is called.
                if (Account.isLoggedIn(getContext()))
                    headers.put("Auth-Token", Account.getAuthToken(getContext()));
                return headers;
            }
        };
        // The tag lets stop() cancel this request together with any others from the same
        // controller.
        couponServiceRequest.setTag(this);
        RequestManager.getRequestQueue(getContext()).add(couponServiceRequest);
    }

    public interface GetCouponListener {
        /**
         * Called with the requested coupon
         *
         * @param coupon Requested coupon
         */
        void onCompleted(CouponModel coupon);
        void onFailed(String errorMessage);
    }

    /**
     * Turns a single-coupon reply into one CouponModel; parse failures and non-200 statuses both
     * end in onFailed.
     */
    protected class GetCouponResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        private GetCouponListener mListener;

        public GetCouponResponseListener(GetCouponListener listener) {
            super();
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mListener.onFailed(ErrorLocalization.localize(getContext(),
                    Utils.parseVolleyError(getContext(), volleyError)));
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                int status = jsonObject.getInt("status");

                if (status == 200) {
                    // The single coupon is read from the coupons object inside result; if either
                    // is missing, getJSONObject throws and the caller gets the ConnectionError
                    // message.
                    JSONObject couponObject = jsonObject.getJSONObject("result").getJSONObject("coupons");
                    CouponModel coupon = parseCoupon(couponObject);
                    mListener.onCompleted(coupon);
                } else {
                    Log.e(TAG, jsonObject.getString("message"));
                    mListener.onFailed(ErrorLocalization.localize(getContext(),
                            jsonObject.getString("message")));
                }
            } catch (JSONException ex) {
                Log.e(TAG, "Failed to parse cart " + ex.getMessage());
                mListener.onFailed(ErrorLocalization.localize(getContext(),
                        "ConnectionError"));
            }
        }
    }

    /**
     * Gets coupon with specified ID
     *
     * @param couponId Coupon's ID
     * @param listener Listener for communication
     */
    public void getCoupon(String couponId, GetCouponListener listener) {
        Uri.Builder uri = Uri.parse(String.format(Config.getInstance(getContext()).LOYALTY_URL(),
                Config.getInstance(getContext()).LOYALTY_VERSION())).buildUpon();
        uri.appendPath("coupon");
        // appendPath encodes the id as one path segment, so a slash in it becomes %2F instead of
        // adding a level.
        uri.appendPath(couponId);
        String method = uri.build().toString();
        GetCouponResponseListener responseListener = new GetCouponResponseListener(listener);
        CustomJsonObjectRequest couponServiceRequest = new CustomJsonObjectRequest(Request.Method.GET, method,
                null, responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                if (Account.isLoggedIn(getContext()))
                    headers.put("Auth-Token", Account.getAuthToken(getContext()));
                return headers;
            }
        };
        couponServiceRequest.setTag(this);
        RequestManager.getRequestQueue(getContext()).add(couponServiceRequest);
    }

    public interface UseCouponListener {
        /**
         * Called with the used coupon
         *
         * @param couponModel Used coupon
         */
        void onCompleted(CouponModel couponModel);
        void onFailed(String errorMessage);
    }

    /**
     * Takes the reply as a raw string because useCoupon sends a string request, so this class
     * parses the JSON itself.
     */
    protected class UseCouponResponseListener implements Response.Listener<String>, Response.ErrorListener {

        private UseCouponListener mListener;

        public UseCouponResponseListener(UseCouponListener listener) {
            super();
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mListener.onFailed(ErrorLocalization.localize(getContext(),
                    Utils.parseVolleyError(getContext(), volleyError)));
        }

        @Override
        public void onResponse(String response) {
            try {
                // A body that is not valid JSON throws here and is reported as ConnectionError.
                JSONObject jsonObject = new JSONObject(response);
                int status = jsonObject.getInt("status");

                if (status == 200) {
                    // optJSONObject gives null when result has no coupon object; parseCoupon then
                    // throws, so that case also ends as ConnectionError.
                    JSONObject couponJSON = jsonObject.getJSONObject("result").optJSONObject("coupon");
                    CouponModel couponModel = parseCoupon(couponJSON);
                    mListener.onCompleted(couponModel);
                } else {
                    mListener.onFailed(ErrorLocalization.localize(getContext(), jsonObject.getString("message")));
                }
            } catch (JSONException ex) {
                mListener.onFailed(ErrorLocalization.localize(getContext(), "ConnectionError"));
            }
        }
    }

    /**
     * Calls to service to mark coupon as used
     *
     * @param couponId Coupon's ID
     * @param listener Listener for communication
     *
     */
    public void useCoupon(String couponId, UseCouponListener listener) {
        Uri.Builder uri = Uri.parse(String.format(Config.getInstance(getContext()).LOYALTY_URL(),
                Config.getInstance(getContext()).LOYALTY_VERSION())).buildUpon();
        uri.appendPath("coupon");
        uri.appendPath(couponId);
        uri.appendPath("use");
        // The builder is turned into a string directly, without an explicit build() call as in
        // getCoupons.
        String method = uri.toString();
        UseCouponResponseListener responseListener = new UseCouponResponseListener(listener);
        // A PUT sent as a string request; the coupon id and the use action are carried only in the
        // path.
        CustomStringRequest couponServiceRequest = new CustomStringRequest(Request.Method.PUT, method, responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                if (Account.isLoggedIn(getContext()))
                    headers.put("Auth-Token", SXAuth.getAuthToken(getContext()));
                return headers;
            }
        };
        couponServiceRequest.setTag(this);
        RequestManager.getRequestQueue(getContext()).add(couponServiceRequest);
    }

    public interface DeleteCouponListener {
        /**
         * Called when failed or completed
         *
         */
        void onCompleted();
        void onFailed(String errorMessage);
    }

    /**
     * Reports only success or failure; a status of 200 is enough, and result is not read.
     */
    protected class DeleteCouponResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        private DeleteCouponListener mListener;

        public DeleteCouponResponseListener(DeleteCouponListener listener) {
            super();
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mListener.onFailed(ErrorLocalization.localize(getContext(),
                    Utils.parseVolleyError(getContext(), volleyError)));
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                int status = jsonObject.getInt("status");

                if (status == 200) {
                    mListener.onCompleted();
                } else {
                    Log.e(TAG, jsonObject.getString("message"));
                    mListener.onFailed(ErrorLocalization.localize(getContext(),
                            jsonObject.getString("message")));
                }
            } catch (JSONException ex) {
                Log.e(TAG, "Failed to parse cart " + ex.getMessage());
                mListener.onFailed(ErrorLocalization.localize(getContext(),
                        "ConnectionError"));
            }
        }
    }

    /**
     * Deletes coupon
     *
     * @param couponId Coupon's ID
     * @param listener Listener for communication
     *
     */
    public void deleteCoupon(String couponId, DeleteCouponListener listener) {
        Uri.Builder uri = Uri.parse(String.format(Config.getInstance(getContext()).LOYALTY_URL(),
                Config.getInstance(getContext()).LOYALTY_VERSION())).buildUpon();
        uri.appendPath("coupon");
        uri.appendPath(couponId);
        String method = uri.toString();
        DeleteCouponResponseListener responseListener = new DeleteCouponResponseListener(listener);
        // A DELETE with a null JSON body, sent to the same coupon/{id} path that getCoupon reads.
        CustomJsonObjectRequest couponServiceRequest = new CustomJsonObjectRequest(Request.Method.DELETE, method, null, responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                if (Account.isLoggedIn(getContext()))
                    headers.put("Auth-Token", Account.getAuthToken(getContext()));
                return headers;
            }
        };
        couponServiceRequest.setTag(this);
        RequestManager.getRequestQueue(getContext()).add(couponServiceRequest);
    }

    public interface GetFavouriteListener {
        /**
         * Called when failed or completed
         *
         */
        void onCompleted(ArrayList<String> couponIds);
        void onFailed(String errorMessage);
    }

    /**
     * Reduces a reply to a list of coupon ids from result.coupons; an element without id throws
     * and fails the whole list.
     */
    protected class GetFavouriteResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        private GetFavouriteListener mListener;

        public GetFavouriteResponseListener(GetFavouriteListener listener) {
            super();
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mListener.onFailed(ErrorLocalization.localize(getContext(),
                    Utils.parseVolleyError(getContext(), volleyError)));
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                int status = jsonObject.getInt("status");

                if (status == 200) {
                    // A missing coupons array gives an empty id list rather than a failure.
                    JSONArray couponsJSON = jsonObject.getJSONObject("result").optJSONArray("coupons");
                    ArrayList<String> coupons = new ArrayList<>();
                    if (couponsJSON != null) {
                        for (int i = 0; i < couponsJSON.length(); i++) {
                            JSONObject couponJSON = couponsJSON.getJSONObject(i);
                            coupons.add(couponJSON.getString("id"));
                        }
                    }
                    mListener.onCompleted(coupons);
                } else {
                    Log.e(TAG, jsonObject.getString("message"));
                    mListener.onFailed(ErrorLocalization.localize(getContext(),
                            jsonObject.getString("message")));
                }
            } catch (JSONException ex) {
                Log.e(TAG, "Failed to parse cart " + ex.getMessage());
                mListener.onFailed(ErrorLocalization.localize(getContext(),
                        "ConnectionError"));
            }
        }
    }

    /**
     * Shared by the list, single and use listeners; any JSONException thrown here is caught by the
     * caller and reported as ConnectionError.
     */
    private CouponModel parseCoupon(JSONObject couponJSON) throws JSONException {
        // Guards the case where optJSONObject found no coupon, turning it into the same
        // JSONException path as a bad field.
        if (couponJSON == null)
            throw new JSONException("invalid coupon object");

        // id, code, codeImage and batchId are read with optString, so their absence does not fail
        // parsing.
        String id = couponJSON.optString("id");
        // name, description, state, codeType, image and thumb use getString, so a coupon without
        // any of them fails the whole reply.
        String name = couponJSON.getString("name");
        String description = couponJSON.getString("description");
        String state = couponJSON.getString("state");
        String codeType = couponJSON.getString("codeType");
        String code = couponJSON.optString("code");
        String image = couponJSON.getString("image");
        String thumb = couponJSON.getString("thumb");
        String codeImage = couponJSON.optString("codeImage");
        // Without codeRemainingTime in the reply the model gets 100.
        int codeRemainingTime = couponJSON.optInt("codeRemainingTime", 100);
        // optLong gives 0 when the key is absent, but that 0 is never used because the Date is
        // built only when has() finds the key.
        Long expirationDateSec = couponJSON.optLong("expirationDate", 0);
        // The server sends seconds and Date needs milliseconds. The Long is unboxed, so the
        // product is computed as a long and does not overflow int. Example: 1700000000 becomes
        // 1700000000000. A missing expirationDate gives null: the coupon has no end date.
        Date expirationDate = couponJSON.has("expirationDate") ? new Date(expirationDateSec * 1000) : null;
        // category, type and priceDescription stay null when absent, unlike the optString fields
        // above that have no fallback.
        String category = couponJSON.optString("category", null);
        String type = couponJSON.optString("type", null);
        String batchId = couponJSON.optString("batchId");
        boolean multiUsage = couponJSON.optBoolean("multiUsage", false);
        String codeVisibilityTypeStr = couponJSON.optString("codeVisibilityType", "direct");
        // 0 = code shown directly, 1 = any other visibility type
        int codeVisibilityType;
        // The match is exact and case-sensitive: a missing value defaults to direct and gives 0,
        // while Direct or any other text gives 1.
        if (codeVisibilityTypeStr.equals("direct"))
            codeVisibilityType = 0;
        else
            codeVisibilityType = 1;
        // Both prices are -1 when the reply has no price field.
        int fromPrice = couponJSON.optInt("fromPrice", -1);
        int actualPrice = couponJSON.optInt("actualPrice", -1);
        String priceDescription = couponJSON.optString("priceDescription", null);

        // Arguments are positional and must follow the CouponModel constructor order; batchId goes
        // after codeImage even though it is parsed later.
        return new CouponModel(id, name, description, state, codeType, code, image, thumb, codeImage, batchId,
                expirationDate, category, type, multiUsage, codeVisibilityType, fromPrice,
                actualPrice, priceDescription, codeRemainingTime);
    }

    public interface AddFavouriteListener {
        /**
         * Called when failed or completed
         *
         */
        void onCompleted(ArrayList<String> couponIds);
        void onFailed(String errorMessage);
    }

    /**
     * Reads a string reply carrying result.coupons and passes on only each element's id.
     */
    protected class AddFavouriteResponseListener implements Response.Listener<String>, Response.ErrorListener {

        private AddFavouriteListener mListener;

        public AddFavouriteResponseListener(AddFavouriteListener listener) {
            super();
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mListener.onFailed(ErrorLocalization.localize(getContext(),
                    Utils.parseVolleyError(getContext(), volleyError)));
        }

        @Override
        public void onResponse(String response) {
            try {
                // Parses the raw string itself; an invalid body ends as ConnectionError.
                JSONObject jsonObject = new JSONObject(response);
                int status = jsonObject.getInt("status");

                if (status == 200) {
                    // A missing coupons array gives an empty id list.
                    JSONArray favouritesJSON = jsonObject.getJSONObject("result").optJSONArray("coupons");
                    ArrayList<String> favourites = new ArrayList<>();
                    if (favouritesJSON != null) {
                        for (int i = 0; i < favouritesJSON.length(); i++) {
                            JSONObject favouriteJSON = favouritesJSON.getJSONObject(i);
                            favourites.add(favouriteJSON.getString("id"));
                        }
                    }
                    mListener.onCompleted(favourites);
                } else {
                    mListener.onFailed(ErrorLocalization.localize(getContext(), jsonObject.getString("message")));
                }
            } catch (JSONException ex) {
                mListener.onFailed(ErrorLocalization.localize(getContext(), "ConnectionError"));
            }
        }
    }

    public interface DeleteFavouriteListener {
        /**
         * Called when failed or completed
         *
         */
        void onCompleted(ArrayList<String> couponIds);
        void onFailed(String errorMessage);
    }

    /**
     * Handles its reply the same way as the add listener: a string body parsed into JSON, with the
     * ids taken from result.coupons.
     */
    protected class DeleteFavouriteResponseListener implements Response.Listener<String>, Response.ErrorListener {

        private DeleteFavouriteListener mListener;

        public DeleteFavouriteResponseListener(DeleteFavouriteListener listener) {
            super();
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mListener.onFailed(ErrorLocalization.localize(getContext(),
                    Utils.parseVolleyError(getContext(), volleyError)));
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                int status = jsonObject.getInt("status");

                if (status == 200) {
                    // Each element must carry an id, or the whole reply fails as ConnectionError.
                    JSONArray favouritesJSON = jsonObject.getJSONObject("result").optJSONArray("coupons");
                    ArrayList<String> favourites = new ArrayList<>();
                    if (favouritesJSON != null) {
                        for (int i = 0; i < favouritesJSON.length(); i++) {
                            JSONObject favouriteJSON = favouritesJSON.getJSONObject(i);
                            favourites.add(favouriteJSON.getString("id"));
                        }
                    }
                    mListener.onCompleted(favourites);
                } else {
                    mListener.onFailed(ErrorLocalization.localize(getContext(), jsonObject.getString("message")));
                }
            } catch (JSONException ex) {
                mListener.onFailed(ErrorLocalization.localize(getContext(), "ConnectionError"));
            }
        }
    }

    // new coupon shared preferences methods
    public static void addNewCoupon(Context context, String newCouponId) {
        // Reads the known ids so that only ids not yet moved into coupons by resetNewCouponCount
        // are marked as new.
        ArrayList<String> couponsArr = getCoupons(context);
        if (couponsArr == null)
            couponsArr = new ArrayList<>();
        // A fresh set is built from copied lists, so the set instance returned by
        // SharedPreferences is never changed in place.
        Set<String> newCoupons = new HashSet<>();
        ArrayList<String> newCouponsArr = getNewCoupons(context);
        if (newCouponsArr == null)
            newCouponsArr = new ArrayList<>();
        // it is not known couponId
        if (!couponsArr.contains(newCouponId)) {
            newCouponsArr.add(newCouponId);
            newCoupons.addAll(newCouponsArr);
            SharedPreferences coupons_pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = coupons_pref.edit();
            editor.putStringSet("newCoupons", newCoupons);
            // commit writes synchronously, so each call inside the list loop finishes before the
            // next id is checked.
            editor.commit();
        }
    }

    public static int getNewCouponsCount(Context context) {
        // Counts the ids in newCoupons; 0 when the key has never been written or was removed by a
        // reset.
        return getNewCoupons(context).size();
    }

    /**
     * Marks every new id as known and clears the new set; after this, addNewCoupon ignores those
     * ids when they are fetched again.
     */
    public static void resetNewCouponCount(Context context) {
        SharedPreferences coupons_pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = coupons_pref.edit();
        // getNewCoupons runs before the removal is committed, so all current new ids reach the
        // known set first; addCoupons uses its own editor with apply.
        addCoupons(context, getNewCoupons(context));
        editor.remove("newCoupons");
        editor.commit();
    }

    /**
     * Returns a copy as a list, empty when the key is absent, so callers may change it freely.
     */
    protected static ArrayList<String> getNewCoupons(Context context) {
        SharedPreferences coupons_pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> newCoupons = coupons_pref.getStringSet("newCoupons", null);
        if (newCoupons == null)
            newCoupons = new HashSet<>();
        return new ArrayList<>(newCoupons);
    }

    /**
     * Same copy-out pattern for the known ids, so a result is never null.
     */
    protected static ArrayList<String> getCoupons(Context context) {
        SharedPreferences coupons_pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> coupons = coupons_pref.getStringSet("coupons", null);
        if (coupons == null)
            coupons = new HashSet<>();
        return new ArrayList<>(coupons);
    }

    // unreaded coupon shared preferences methods
    public static int getUnreadedCouponCount(Context context) {
        // The known and new lists are joined without removing duplicates, so an id present under
        // both keys counts twice.
        ArrayList<String> coupons = getCoupons(context);
        coupons.addAll(getNewCoupons(context));
        ArrayList<String> readCoupons = getReadCoupons(context);

        int count = 0;
        // Counts how many ids in the joined list are already read; isReaded stops further matches
        // for the same id once one is found.
        for (String couponId: coupons) {
            boolean isReaded = false;
            for (String readCoupon: readCoupons) {
                if (!isReaded) {
                    if (couponId.equals(readCoupon)) {
                        isReaded = true;
                        count++;
                    }
                }
            }
        }

        // Example: known {a, b}, new {c}, read {a} gives the list [a, b, c], 1 read match, and 3 -
        // 1 = 2 unread; the clamp keeps the result at 0 or above.
        int result = coupons.size() - count;
        if (result < 0)
            result = 0;
        return result;
    }

    /**
     * Merges the given ids into the known set through a HashSet, so ids already present are stored
     * once; apply updates memory at once and writes to disk later.
     */
    protected static void addCoupons(Context context, ArrayList<String> coupons) {
        Set<String> couponsSet = new HashSet<>();
        ArrayList<String> couponsArr = getCoupons(context);
        couponsArr.addAll(coupons);
        couponsSet.addAll(couponsArr);
        SharedPreferences coupons_pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = coupons_pref.edit();
        editor.putStringSet("coupons", couponsSet);
        editor.apply();
    }

    /**
     * Checks the stored read set; an id never marked read, or a missing key, gives false.
     */
    public static boolean isCouponRead(Context context, String couponId) {
        ArrayList<String> readCoupons = getReadCoupons(context);
        return readCoupons.contains(couponId);
    }

    /**
     * Adds the id to readCoupons only if it is not already there, so repeated calls for the same
     * id write nothing.
     */
    public static void setCouponRead(Context context, String couponId) {
        Set<String> readSet = new HashSet<>();
        ArrayList<String> readCouponsArr = getReadCoupons(context);
        if (readCouponsArr == null)
            readCouponsArr = new ArrayList<>();
        if (!readCouponsArr.contains(couponId)) {
            readCouponsArr.add(couponId);
            readSet.addAll(readCouponsArr);
            SharedPreferences coupons_pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = coupons_pref.edit();
            editor.putStringSet("readCoupons", readSet);
            // apply changes the in-memory preferences before returning, so an immediate
            // isCouponRead call already sees the id.
            editor.apply();
        }
    }

    /**
     * Copy-out read of readCoupons, empty when the key is absent, used by the read check and the
     * unread count.
     */
    private static ArrayList<String> getReadCoupons(Context context) {
        SharedPreferences coupons_pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> readCoupons = coupons_pref.getStringSet("readCoupons", null);
        if (readCoupons == null)
            readCoupons = new HashSet<>();
        return new ArrayList<>(readCoupons);
    }
}
