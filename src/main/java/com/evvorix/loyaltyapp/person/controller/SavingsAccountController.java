/*
 * Fetches the user's savings-account balance and redeems codes into it through the loyalty API's
 * savingsaccount module, but only while that module is enabled in Modules. getSavingsAccount sends
 * a GET and useCode a PUT to savingsaccount/uppcdeposit. Inner listener classes parse the replies,
 * store the new balance as the menu's points count, then call the caller's listener. Both listener
 * interfaces share onModuleNotActive and onFailed, so one helper serves the module-disabled path.
 * Listeners are held in fields, so overlapping calls of the same kind report to the latest
 * listener.
 */
package com.evvorix.loyaltyapp.person.controller;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.lastdlib.Modules;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.person.model.SavingsAccountModel;
import com.evvorix.six.SXAuth;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SavingsAccountController {

    private static final String TAG = SavingsAccountController.class.getSimpleName();
    private static final String MODULE = "savingsaccount";
    /**
     * Protected fields, the protected response listener and the protected parse method let
     * subclasses reuse this request handling.
     */
    protected Context mContext;
    protected UseCodeListener mUseCodeListener;

    protected SavingsAccountListener mGetSavingsAccountListener;

    public SavingsAccountController(Context context) {
        mContext = context;
    }

    public void stop() {
        // Cancels by the class-wide TAG rather than by instance, so any request on that queue
        // carrying the same tag is cancelled, including ones queued by another
        // SavingsAccountController.
        RequestManager.getRequestQueue(mContext).cancelAll(TAG);
    }

    public void getSavingsAccount(SavingsAccountListener listener) {
        // The module flag is checked first; when it is off the listener gets onModuleNotActive and
        // mGetSavingsAccountListener is left unchanged.
        if(Modules.getInstance(mContext).SAVINGS_ACCOUNT()) {
            mGetSavingsAccountListener = listener;

            Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
            builder.appendPath(MODULE);

            // No separate login callback exists here; a logged-out user gets onFailed with the
            // localized NotLoggedIn text and no request is sent.
            if (!Account.isLoggedIn(mContext)) {
                Log.e(TAG, "Tried to get a savings account while the user is not logged in");
                mGetSavingsAccountListener.onFailed(ErrorLocalization.localize(mContext, "NotLoggedIn"));
                return;
            }

            GetSavingsAccountResponeListener savingsAccountResponeListener = new GetSavingsAccountResponeListener();
            CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET, builder.build().toString(), null, savingsAccountResponeListener, savingsAccountResponeListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    // The token is read inside getHeaders, so it is fetched when the headers are
                    // built rather than when getSavingsAccount is called.
                    params.put("Auth-Token", Account.getAuthToken(mContext));
                    return params;
                }
            };
            request.setTag(TAG);
            RequestManager.getRequestQueue(mContext).add(request);
        }
        else savingsAccountModuleIsNotActive(listener);

    }
    /**
     * Sends the fixed message "SavingsAccountController : module is not active"; it takes the
     * private base interface so both public listener types can be passed in.
     */
    private void savingsAccountModuleIsNotActive(ISavingsAccountModuleListener listener){
        listener.onModuleNotActive(String.format("%s : %s", SavingsAccountController.class.getSimpleName() , "module is not active"));
    }


    protected class GetSavingsAccountResponeListener implements Response.Listener<JSONObject>, Response.ErrorListener {


        public GetSavingsAccountResponeListener() {
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Every transport or HTTP error, 401 included, is reported as onFailed with the
            // localized message Utils extracts.
            mGetSavingsAccountListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // A status-200 reply must hold result.savingsAccount with id and balance,
                // otherwise the catch reports ConnectionError. The balance is cached under
                // MenuCountItemHelper.POINTS before onCompleted, so the menu count is already
                // current when the caller reacts.
                if (response.getInt("status") == HttpURLConnection.HTTP_OK) {
                    JSONObject jResult = response.getJSONObject("result").getJSONObject("savingsAccount");
                    SavingsAccountModel savingsAccount = parseSavingsAccount(jResult);
                    MenuCountItemHelper.putCount(mContext, MenuCountItemHelper.POINTS, savingsAccount.getBalance());
                    mGetSavingsAccountListener.onCompleted(savingsAccount);
                } else {
                    mGetSavingsAccountListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                mGetSavingsAccountListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    public void useCode(final String code, UseCodeListener listener) {
        mUseCodeListener = listener;
        // Checks run as login, then module, then empty code; here login comes first, so a
        // logged-out user gets onFailed even when the module is off.
        if (!Account.isLoggedIn(mContext)) {
            mUseCodeListener.onFailed(ErrorLocalization.localize(mContext, "NotLoggedIn"));
            return;
        }
        if(!Modules.getInstance(mContext).SAVINGS_ACCOUNT()) {
            savingsAccountModuleIsNotActive(mUseCodeListener);
            return;
        }
        
        // An empty code sends nothing and answers onCompleted(false, 0, "", null, null); that 0 is
        // not read from the account.
        if (code.length() == 0) {
            mUseCodeListener.onCompleted(false, 0, "", null, null);
            return;
        }

        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        builder.appendPath(MODULE);
        builder.appendPath("uppcdeposit");
        UseCodeResponeListener useCodeResponeListener = new UseCodeResponeListener();
        // The code is sent as the single parameter "code", and the Auth-Token header here is taken
        // from SXAuth rather than Account.
        CustomStringRequest request = new CustomStringRequest(Request.Method.PUT, builder.toString(), useCodeResponeListener, useCodeResponeListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("code", "" + code);
                return map;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Auth-Token", SXAuth.getAuthToken(mContext));
                return params;
            }
        };
        request.setTag(TAG);
        RequestManager.getRequestQueue(mContext).add(request);

    }

    private class UseCodeResponeListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            mUseCodeListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {
            try {
                // A status-200 reply must hold result.savingsAccount, plus result.UPPCResult with
                // success and message; missing required keys report ConnectionError.
                // consumerInsightsUrl and UPPCResult.misc are optional and become null when
                // absent.
                JSONObject serverResponse = new JSONObject(response);
                if (serverResponse.getInt("status") == HttpURLConnection.HTTP_OK) {
                    JSONObject body = serverResponse.getJSONObject("result");
                    JSONObject savingsAccount = body.getJSONObject("savingsAccount");
                    SavingsAccountModel savingsAccountModel = parseSavingsAccount(savingsAccount);
                    JSONObject JUPPResult = body.getJSONObject("UPPCResult");
                    String insightsURL = body.optString("consumerInsightsUrl", null);

                    // success is passed through as-is, so a rejected code still arrives through
                    // onCompleted, with success false, the server's message and the current
                    // balance.
                    boolean success = JUPPResult.getBoolean("success");
                    int balance = savingsAccountModel.getBalance();
                    String message = JUPPResult.getString("message");
                    JSONObject misc = JUPPResult.optJSONObject("misc");
                    MenuCountItemHelper.putCount(mContext, MenuCountItemHelper.POINTS, savingsAccountModel.getBalance());
                    mUseCodeListener.onCompleted(success, balance, message, misc, insightsURL);
                } else {
                    mUseCodeListener.onFailed(ErrorLocalization.localize(mContext, serverResponse.getString("message")));
                }
            } catch (JSONException e) {
                mUseCodeListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    /**
     * Both response listeners go through this method; id and balance are required, and getInt
     * throws if balance is missing or not numeric.
     */
    protected SavingsAccountModel parseSavingsAccount(JSONObject jsonObject) throws JSONException {
        String id = jsonObject.getString("id");
        int balance = jsonObject.getInt("balance");

        return new SavingsAccountModel(id, balance);
    }

    /**
     * Private base of both public listener interfaces; implementers of either must still provide
     * onModuleNotActive and onFailed.
     */
    private interface ISavingsAccountModuleListener {
        void onModuleNotActive(String message);
        void onFailed(String message);

    }
    
    public interface SavingsAccountListener extends ISavingsAccountModuleListener {

        void onCompleted(SavingsAccountModel savingsAccount);


    }

    public interface UseCodeListener extends ISavingsAccountModuleListener {

        /**
         * misc and insightsURL may be null; the empty-code shortcut also uses this callback, with
         * balance 0, an empty message and both extras null.
         */
        void onCompleted(boolean success, int balance, String message, JSONObject misc, String insightsURL);

    }

}
