/*
 * Asks the server whether the installed app version is still current, and turns the JSON reply
 * into exactly one VersionCheckComplete callback per delivered response. checkVersion builds the
 * request URL from a base address and the installed versionName. It expires any cached reply so
 * the server is asked again, then queues the request on the shared Volley queue under TAG so that
 * stop can cancel it. VersionResponseListener handles both success and error. For the "showOnce"
 * type it remembers in shared preferences which messages were already shown.
 */
package com.evvorix.lastdlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * VersionCheck
 * Queries the latest version information from the server for this app
 */
public class VersionCheck {

    /**
     * Tag put on every version request, so that stop cancels these requests only and leaves other
     * requests in the shared queue alone.
     */
    public final static String TAG = "VersionCheck";

    /**
     * Values of the "type" field in the reply, matched case-insensitively except RESPONSE_OK;
     * RESPONSE_NO_CONNECTION is also the fallback when "type" is missing.
     */
    public static final String RESPONSE_NO_CONNECTION = "NoConnection";
    public static final String RESPONSE_OK = "ok";
    public static final String RESPONSE_UPDATE_AVAILABLE = "updateAvailable";
    public static final String RESPONSE_UPDATE_MANDATORY = "updateMandatory";
    public static final String RESPONSE_SHOW_ONCE = "showOnce";
    public static final String RESPONSE_SHOW_ALWAYS = "showAlways";
    /**
     * Preferences file that records which "showOnce" messages were already displayed.
     */
    public static final String PREFS_NAME = "versionCheck";
    private Context mContext;
    private VersionCheckComplete mVersionCheck;
    private String mVersionName;
    /**
     * When null or empty, checkVersion uses the configured URL instead; set it before calling
     * checkVersion.
     */
    private String mCdnDomain = null;

    public interface VersionCheckComplete {
        void onNoConnection();
        void onResponseOk();
        void onShowMessage(String message);
        void onUpdateAvailable(String message);
        void onMandatoryUpdate(String message);
    }

    /**
     * Constructor
     * @param context
     */
    public VersionCheck(Context context, VersionCheckComplete onComplete) {

        mContext = context;
        mVersionCheck = onComplete;

        try {
            // The versionName becomes the last path segment of the request URL.
            mVersionName = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            mVersionName = "unknown_version";
        }
    }

    /**
     * Starts checking the version
     */
    public void checkVersion() {

        // The chosen base is used as a format pattern with LOYALTY_VERSION as its argument.
        String stageUrl = String.format(TextUtils.isEmpty(mCdnDomain) ? Config.getInstance(mContext).LOYALTY_URL() : mCdnDomain, Config.getInstance(mContext).LOYALTY_VERSION());
        Uri.Builder serverUri = Uri.parse(stageUrl).buildUpon();
        // The appended segments give base/version/android_phone/<versionName>; for versionName
        // "3.1.0" the path ends in /version/android_phone/3.1.0.
        serverUri.appendPath("version");
        serverUri.appendPath("android_phone");
        serverUri.appendPath(mVersionName);

        // One listener object serves as both the success and the error callback.
        VersionResponseListener listener = new VersionResponseListener();
        JsonObjectRequest req = new RetryJsonObjectRequest(Request.Method.GET, serverUri.toString(),
                        null, listener, listener);
        req.setTag(TAG);

        Cache cache = RequestManager.getRequestQueue(mContext).getCache();
        // Fully expiring the cached entry makes Volley fetch from the network instead of
        // delivering a stored reply.
        cache.invalidate(req.getCacheKey(), true);
        RequestManager.getRequestQueue(mContext).add(req);
    }

    public void stop() {
        // Volley does not deliver responses for cancelled requests, so no callback fires after
        // this for a request that is cancelled in time.
        RequestManager.getRequestQueue(mContext).cancelAll(TAG);
    }

    /**
     * Overwrite cdn domain. Default is taken from config
     * @param domain
     */
    public void setCdnDomain(String domain) {
        mCdnDomain = domain;
    }

    /**
     * Listener for the version response
     */
    private class VersionResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onResponse(JSONObject response) {

            try {
                // This is the "status" field in the JSON body, not the HTTP code. Only 200 leads
                // to parsing "result"; if the field is missing, getInt throws and the catch
                // reports no connection.
                int status = response.getInt("status");
                if(status == HttpURLConnection.HTTP_OK) {

                    JSONObject resultObject = response.getJSONObject("result");
                    JSONObject versionObject = resultObject.getJSONObject("version");

                    // A missing "type" falls back to NoConnection, so the onNoConnection callback
                    // fires.
                    String versionResponse = versionObject.optString("type", RESPONSE_NO_CONNECTION);
                    if(versionResponse.equalsIgnoreCase(RESPONSE_NO_CONNECTION)) {
                        mVersionCheck.onNoConnection();

                    } else if(versionResponse.equalsIgnoreCase(RESPONSE_UPDATE_AVAILABLE)) {
                        String message = versionObject.optString("message");
                        mVersionCheck.onUpdateAvailable(message);

                    } else if(versionResponse.equalsIgnoreCase(RESPONSE_UPDATE_MANDATORY)) {
                        String message = versionObject.optString("message");
                        mVersionCheck.onMandatoryUpdate(message);

                    } else if(versionResponse.equalsIgnoreCase(RESPONSE_SHOW_ONCE)) {

                        String message = versionObject.optString("message");
                        // The key is built from the result id, e.g. id "42" gives
                        // "shown_message_once_42". A reply without an id gives
                        // "shown_message_once_" for every such message.
                        String idKey = "shown_message_once_" + resultObject.optString("id");

                        // Load mobile preferences
                        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                        Boolean messageShown = settings.getBoolean(idKey, false);
                        if(!messageShown) {
                            mVersionCheck.onShowMessage(message);

                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean(idKey, true);
                            // commit writes synchronously, so the flag is stored before the method
                            // returns and a check started right after sees it.
                            editor.commit();
                        } else {

                            // if message was shown, continue
                            mVersionCheck.onResponseOk();
                        }

                    } else if(versionResponse.equalsIgnoreCase(RESPONSE_SHOW_ALWAYS)) {
                        String message = versionObject.optString("message");
                        mVersionCheck.onShowMessage(message);

                    } else if(versionResponse.equals(RESPONSE_OK)) {
                        mVersionCheck.onResponseOk();
                    } else {
                        // Any unrecognised type is treated like "ok".
                        mVersionCheck.onResponseOk();
                    }

                } else {

                    // Non-200 status: the top-level "message" is shown, or an empty string if it
                    // is absent.
                    String message = response.optString("message");
                    mVersionCheck.onShowMessage(message);
                }
            } catch (JSONException e) {
                // A missing "result" or "version" object, or a non-numeric status, lands here and
                // is treated as no connection.
                mVersionCheck.onNoConnection();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {

            // HTTP 503 opens the maintenance screen and returns without calling any
            // VersionCheckComplete method. Every other error, including a timeout with no
            // response, reports no connection.
            if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                Utils.showMaintenance(mContext);
                return;
            }

            mVersionCheck.onNoConnection();
        }
    }

    public class RetryJsonObjectRequest extends JsonObjectRequest {

        /**
         * Zero retries means a single attempt, which fails after 2000 ms without a reply.
         */
        protected static final int MAX_RETRIES = 0;
        protected static final int TIMEOUT_MS = 2000;

        public RetryJsonObjectRequest(int method, String url,
                                      JSONObject jsonRequest,
                                      Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);

            // disable retry
            int socketTimeout = TIMEOUT_MS;
            // With no retries the backoff multiplier never takes effect.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

            setRetryPolicy(policy);
        }
    }

}
