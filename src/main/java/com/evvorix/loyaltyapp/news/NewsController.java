/*
 * Fetches news from the loyalty REST server with Volley. loadNewsItemsList and loadNewsItem build
 * a GET URL from the Config base URL and version, add the auth token header when the user is
 * logged in, tag the request with this controller and queue it. A private listener for each
 * request checks the JSON envelope's status and parses the result's news array into NewsModel
 * objects through parseNewsItemList and parseNewsItem. It then reports to the caller's callback
 * with either the models or a message passed through ErrorLocalization. stop cancels every request
 * still queued under this controller's tag.
 */
package com.evvorix.loyaltyapp.news;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends requests to Loyalty REST server for loading NewsModel items
 */
public class NewsController {
    private static final String TAG = "NewsController";

    /**
     * Context used for the request queue, config lookup, account state and error localization;
     * NewsDetailActivity passes itself.
     */
    private Context mContext;

    /**
     * Callback for the list request; exactly one of the two methods is called for each response
     * Volley delivers.
     */
    public interface NewsItemListListener {
        void onCompleted(ArrayList<NewsModel> newsItems);

        void onFailed(String errorMessage);
    }

    /**
     * Callback for the single-item request; onFailed also covers a 404 and a result that does not
     * hold exactly one item.
     */
    public interface NewsItemListener {
        void onCompleted(NewsModel newsItemModel);

        void onFailed(String errorMessage);
    }

    public NewsController(Context context) {
        this.mContext = context;
    }

    /**
     * Stop loading news items.
     */
    public void stop() {
        // Volley does not deliver responses for cancelled requests, so no callback of a request
        // tagged with this controller runs after this call.
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    /**
     * Requests news items from the server.
     *
     * @param callback The callback when the news items is loaded.
     */
    public void loadNewsItemsList(NewsItemListListener callback) {
        // LOYALTY_URL serves as a format string with the API version filled in; the list endpoint
        // is that base plus /news/.
        String baseUrl = String.format(Config.getInstance(mContext).LOYALTY_URL(),
                Config.getInstance(mContext).LOYALTY_VERSION());
        String targetUrl = baseUrl + "/news/";
        NewsItemListResponseListener responseListener = new NewsItemListResponseListener(callback);
        CustomJsonObjectRequest req = new CustomJsonObjectRequest(Request.Method.GET, targetUrl,
                null, responseListener, responseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    headers.put("Auth-Token", Account.getAuthToken(mContext));
                }
                return headers;
            }
        };
        // The tag lets stop cancel this request together with every other one this controller
        // queued.
        req.setTag(this);
        RequestManager.getRequestQueue(mContext).add(req);
    }

    /**
     * Requests a specific news item from the server.
     *
     * @param callback The callback when the news items is loaded.
     */
    public void loadNewsItem(NewsItemListener callback, String newsItemId) {
        String baseUrl = String.format(Config.getInstance(mContext).LOYALTY_URL(),
                Config.getInstance(mContext).LOYALTY_VERSION());
        // The item id is appended directly after /news/, so id 42 gives the base followed by
        // /news/42.
        String targetUrl = baseUrl + "/news/" + newsItemId;
        NewsResponseListener responseListener = new NewsResponseListener(callback);
        CustomJsonObjectRequest req = new CustomJsonObjectRequest(Request.Method.GET, targetUrl,
                null, responseListener, responseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    headers.put("Auth-Token", Account.getAuthToken(mContext));
                }
                return headers;
            }
        };
        req.setTag(this);
        RequestManager.getRequestQueue(mContext).add(req);
    }

    /**
     * Bridges Volley's success and error callbacks for the list request to a NewsItemListListener.
     */
    private class NewsItemListResponseListener implements Response.Listener<JSONObject>,
            Response.ErrorListener {
        private NewsItemListListener mListener;

        NewsItemListResponseListener(NewsItemListListener listener) {
            this.mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Network and HTTP failures are turned into a message by Utils.parseVolleyError and
            // then passed through ErrorLocalization.
            mListener.onFailed(ErrorLocalization.localize(mContext,
                    Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                // The server wraps its payload in an envelope. Status 200 means result holds the
                // news array, and any other status, for example 401, sends its message field to
                // onFailed.
                int status = jsonObject.getInt("status");
                if (status == 200) {
                    JSONObject result = jsonObject.getJSONObject("result");
                    ArrayList<NewsModel> list = parseNewsItemList(result);
                    mListener.onCompleted(list);
                } else {
                    Log.e(TAG, jsonObject.getString("message"));
                    mListener.onFailed(ErrorLocalization.localize(mContext,
                            jsonObject.getString("message")));
                }
            } catch (JSONException e) {
                // Missing or mistyped envelope fields, or an item without id or mediaUrl, end up
                // here and are reported as a generic connection error.
                mListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    private class NewsResponseListener implements Response.Listener<JSONObject>,
            Response.ErrorListener{
        private NewsItemListener mListener;

        NewsResponseListener(NewsItemListener listener) {
            this.mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // networkResponse is null when no HTTP response arrived, such as on a timeout, so it
            // is tested before the status; a 404 gets its own not-found message.
            if (volleyError.networkResponse != null &&
                    volleyError.networkResponse.statusCode == 404) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "NewsItemNotFound"));
            } else {
                mListener.onFailed(ErrorLocalization.localize(mContext,
                        Utils.parseVolleyError(mContext, volleyError)));
            }
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                int status = jsonObject.getInt("status");
                if (status == 200) {
                    JSONObject result = jsonObject.getJSONObject("result");
                    ArrayList<NewsModel> list = parseNewsItemList(result);
                    // The single-item endpoint answers in the same list shape. Zero items or more
                    // than one count as a connection error, and only a one-element list reaches
                    // onCompleted.
                    if (list.size() != 1) {
                        mListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
                    } else {
                        mListener.onCompleted(list.get(0));
                    }
                } else {
                    Log.e(TAG, jsonObject.getString("message"));
                    mListener.onFailed(ErrorLocalization.localize(mContext,
                            jsonObject.getString("message")));
                }
            } catch (JSONException e) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    /**
     * Turns result.news into models in array order. An empty array yields an empty list, and any
     * item that fails to parse aborts the whole list with JSONException.
     */
    private static ArrayList<NewsModel> parseNewsItemList(JSONObject obj) throws JSONException {
        ArrayList<NewsModel> result = new ArrayList<>();
        JSONArray news = obj.getJSONArray("news");
        for (int i = 0; i < news.length(); i++) {
            JSONObject newsItemObj = news.getJSONObject(i);
            if (newsItemObj != null) {
                NewsModel newsItem = parseNewsItem(newsItemObj);
                result.add(newsItem);
            }
        }
        return result;
    }

    /**
     * Only id and mediaUrl are required and throw JSONException when absent; every other field
     * falls back to an empty string or zero.
     */
    private static NewsModel parseNewsItem(JSONObject newsItemObj) throws JSONException {
        String id = newsItemObj.getString("id");
        String title = newsItemObj.optString("title", "");
        String type = newsItemObj.optString("type", "");
        String subject = newsItemObj.optString("subject", "");
        String message = newsItemObj.optString("message", "");
        String thumb = newsItemObj.optString("thumb", "");
        // No internal link type equals no link.
        String internalLinkType = newsItemObj.optString("internalLinkType", "");
        String internalLink = newsItemObj.optString("internalLink", "");
        String internalLinkTitle = newsItemObj.optString("internalLinkTitle", "");
        // The server sends seconds since the epoch, and multiplying by 1000 gives the milliseconds
        // Date expects: 1500 becomes 1500000 ms. A missing timestamp gives the epoch itself.
        Date timestamp = new Date(newsItemObj.optLong("timestamp", 0) * 1000);
        int claimsLeft = newsItemObj.optInt("claimsLeft", 0);
        ArrayList<String> mediaUrlList = new ArrayList<>();
        // Entries are kept as strings in array order; NewsDetailActivity reads the first as the
        // video path and the second as its thumbnail.
        JSONArray array = newsItemObj.getJSONArray("mediaUrl");
        for (int n = 0; n < array.length(); n++) {
            mediaUrlList.add(array.getString(n));
        }
        return new NewsModel(id, title, thumb, message, internalLinkType, internalLink, timestamp,
                mediaUrlList, claimsLeft, subject, type, internalLinkTitle);
    }
}
