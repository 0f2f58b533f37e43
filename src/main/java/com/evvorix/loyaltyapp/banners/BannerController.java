/*
 * Fetches banners from the loyalty backend with a Volley GET request and turns the JSON reply into
 * BannerModel objects for a listener that the caller supplies. Every getBanners overload ends in
 * the four-argument form. That form builds the URL, adds the auth header when an account is logged
 * in, tags the request with this controller and queues it. BannerResponseListener receives both
 * the success and the error callbacks, checks the envelope status, and passes parsed lists or
 * localized error text to the BannerControllerListener. stop() cancels the queued requests that
 * carry this controller's tag.
 */
package com.evvorix.loyaltyapp.banners;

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
import com.evvorix.six.SXAuth;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerController {
    private static final String TAG = "BannersController";
    /**
     * Used for the config, the request queue, the login check and error localization.
     */
    private Context mContext;

    public BannerController(Context context){
        this.mContext = context;
    }

    /**
     * Matches only requests tagged in getBanners, so requests queued by other callers are left
     * alone.
     */
    public void stop(){
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    public void getBanners(BannerControllerListener listener){
        getBanners(listener, null);
    }

    public void getBanners(BannerControllerListener listener, boolean nocache){
        getBanners(listener, null, nocache);
    }

    public void getBanners(BannerControllerListener listener, String type){
        getBanners(listener, type, false);
    }

    public void getBanners(BannerControllerListener listener, String type, boolean nocache){
        // The configured loyalty URL is a format pattern that receives the API version, and the
        // path segment banner is then appended. With type "cta", for example, the URL ends in
        // /banner?name=cta.
        Uri.Builder b = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        b.appendPath("banner");

        // A null type leaves out the name filter, so the request asks for banners without naming a
        // type.
        if(type != null)
            b.appendQueryParameter("name", type);

        String url = b.toString();

        BannerResponseListener responseListener = new BannerResponseListener(listener);
        // One listener object handles both the response and the error callback for this request.
        CustomStringRequest r = new CustomStringRequest(Request.Method.GET, url, responseListener, responseListener){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Anonymous requests carry no headers at all, and only logged-in users send
                // Auth-Token.
                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return params;
            }
        };

        // The tag is what lets stop() cancel this request later.
        r.setTag(this);
        // Invalidating with fullExpire true marks the cached entry as fully expired, so the queue
        // has to go to the network instead of serving the stored reply.
        if(nocache)
            RequestManager.getRequestQueue(mContext).getCache().invalidate(r.getCacheKey(), true);
        RequestManager.getRequestQueue(mContext).add(r);
    }

    protected ArrayList<BannerModel> parseBannerList(JSONArray list) throws JSONException {
        ArrayList<BannerModel> banner = new ArrayList<>();
        // A null array, such as a result with no banner key, yields an empty list rather than
        // null.
        if(list != null) {
            for(int i = 0; i < list.length(); i++)
                banner.add(parseBannerItem(list.optJSONObject(i)));
        }

        return banner;
    }

    protected BannerModel parseBannerItem(JSONObject bannerItem) throws JSONException {
        // Only imageUrl is required. When it is missing, getString throws a JSONException that
        // onResponse reports as ConnectionError for the whole list. The other fields fall back to
        // "id_not_set" or an empty string.
        String id = bannerItem.optString("id", "id_not_set");
        String imageUrl = bannerItem.getString("imageUrl");

        String internalLinkType = bannerItem.optString("internalLinkType", "");
        String internalLink = bannerItem.optString("internalLink", "");
        String type =  bannerItem.optString("type");

        HashMap<String, String> misc = new HashMap<>();
        // When misc is absent the map stays empty instead of null.
        parseMiscObject(bannerItem.optJSONObject("misc"), misc);

        return new BannerModel(id, imageUrl, internalLinkType, internalLink, type, misc);
    }


    /**
     * Copies each top-level key of miscObject into m and returns that same map. A nested object is
     * stored as its JSON text and any other value through getString. For example,
     * {"a":{"b":1},"c":"x"} gives a -> {"b":1} and c -> x. A null miscObject leaves m unchanged.
     */
    public static Map<String, String> parseMiscObject(JSONObject miscObject, Map<String, String> m) throws JSONException {
        if(miscObject != null) {
            Iterator<String> tokenIter = miscObject.keys();
            while(tokenIter.hasNext()) {
                String key = tokenIter.next();
                String value = null;
                try {
                    // getJSONObject throws for a value that is not an object, and the catch falls
                    // back to its string form.
                    value = miscObject.getJSONObject(key).toString();
                } catch (Exception e) {
                    value = miscObject.getString(key);
                }

                if (value != null) {
                    m.put(key, value);
                }
            }
        }

        return m;
    }

    protected class BannerResponseListener implements Response.Listener<String>, Response.ErrorListener {
        private BannerControllerListener mBannerListener;

        public BannerResponseListener(BannerControllerListener listener) {
            this.mBannerListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            this.mBannerListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(String s) {
            try {
                JSONObject o = new JSONObject(s);
                // This status comes from the body envelope, not from HTTP. If it is missing, the
                // JSONException below turns the reply into ConnectionError.
                int responseCode = o.getInt("status");
                if(responseCode == 200) {
                    JSONObject resultObject = o.getJSONObject("result");
                    // optJSONArray returns null when banner is missing or is not an array, and
                    // parseBannerList turns that null into an empty list.
                    JSONArray bannerList = resultObject.optJSONArray("banner");
                    ArrayList<BannerModel> banner = parseBannerList(bannerList);
                    this.mBannerListener.onCompleted(banner);
                } else{

                    // The server message is logged and also localized for the listener. A missing
                    // message throws and ends in the catch below.
                    Log.e(TAG, o.getString("message"));
                    this.mBannerListener.onFailed(ErrorLocalization.localize(mContext, o.getString("message")));
                }
            } catch (JSONException e){
                // Any parse failure, including a missing required field, reaches the listener as
                // the localized ConnectionError text.
                this.mBannerListener.onFailed(ErrorLocalization.localize(mContext,"ConnectionError"));
            }
        }
    }


    /**
     * Caller callback that receives either the parsed banner list or localized error text.
     */
    public interface BannerControllerListener {
        void onCompleted(ArrayList<BannerModel> banner);

        void onFailed(String error);
    }
}
