/*
 * Fetches and posts shop item reviews and ratings over Volley, to URLs built from a formatted shop
 * base address plus a review or rating segment, the company id and the item id. Each public
 * request method stores its listener in a field and queues a request with an Auth-Token header and
 * the shared TAG. A matching inner response class later reports the result through that stored
 * listener. All three responses count a status of 200 as success and otherwise pass the server
 * message to ErrorLocalization, and stop cancels every queued request carrying the tag.
 */
package com.evvorix.loyaltyapp.shop;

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
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewController {

    /**
     * Serves as both the log tag and the Volley request tag, which is what lets stop find this
     * class's requests.
     */
    private static final String TAG = "ReviewController";

    public interface GetReviewListener {
        void onCompleted(ArrayList<ReviewModel> list);
        void onFailed(String message);
    }

    public interface CreateReviewListener {
        void onCompleted(ReviewModel item);
        void onFailed(String message);
    }

    public interface CreateRatingListener {
        void onCompleted(ReviewRating item);
        void onFailed(String message);
    }

    /**
     * Each listener field holds the listener from the latest call of its method, so a second call
     * made before the first response arrives sends both responses to the newer listener.
     */
    private Context mContext;
    private GetReviewListener mGetReviewListener;
    private CreateReviewListener mCreateReviewListener;
    private CreateRatingListener mCreateRatingListener;

    public ReviewController(Context context) {
        mContext = context;
    }
    /**
     * Cancelling by tag covers every request on the shared queue tagged "ReviewController", and
     * Volley delivers neither success nor error callbacks for a cancelled request.
     */
    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(TAG);
    }

    public void getReviews(String companyId, String itemId, GetReviewListener listener) {
        mGetReviewListener = listener;
        // String.format puts the shop version into the base URL pattern, and appendPath encodes
        // each segment, so companyId "c1" and itemId "i9" give base/review/c1/i9.
        Uri.Builder b = Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        b.appendPath("review");
        b.appendPath(companyId);
        b.appendPath(itemId);
        String url = b.build().toString();

        // Separate instances of one class serve as the success and error callbacks; they share
        // state only through the outer fields.
        CustomJsonObjectRequest req = new CustomJsonObjectRequest(Request.Method.GET, url, null, new GetReviewsResponseListener(), new GetReviewsResponseListener()){
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                // getHeaders is called when the request is sent, so the token is read then rather
                // than when the request is built.
                Map<String,String> hearders = new HashMap<>();
                hearders.put("Auth-Token", Account.getAuthToken(mContext));
                return hearders;
            }
        };
        req.setTag(TAG);
        RequestManager.getRequestQueue(mContext).add(req);
    }

    /**
     * Only the title and content are sent, and the ids go in the URL path.
     */
    public void createReview(final ReviewModel reviewModel, String companyId, String itemId, CreateReviewListener listener) {
        mCreateReviewListener = listener;
        // The object is final so the anonymous getParams below can capture it.
        final JSONObject jobj = new JSONObject();
        try {
            jobj.put("title", reviewModel.title);
            jobj.put("content", reviewModel.content);
        } catch(JSONException e) {
            Log.e(TAG, "Failed to create review JSON Object");
            mCreateReviewListener.onFailed(ErrorLocalization.localize(mContext, ""));
            return;
        }
        Log.d(TAG, "review obj: " + jobj.toString());
        Uri.Builder b = Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        b.appendPath("review");
        b.appendPath(companyId);
        b.appendPath(itemId);
        String url = b.build().toString();

        CustomStringRequest req = new CustomStringRequest(Request.Method.POST, url, new CreateReviewResponseListener(), new CreateReviewResponseListener()){
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("Auth-Token", Account.getAuthToken(mContext));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The review JSON is sent as the text value of a single parameter named review,
                // not as a JSON body.
                Map<String, String> params = new HashMap<String, String>();
                params.put("review", jobj.toString());
                return params;
            }
        };
        req.setTag(TAG);
        RequestManager.getRequestQueue(mContext).add(req);
    }

    /**
     * The review id travels as a parameter rather than in the path. The percentage is sent as
     * decimal text with no range check, so 75 becomes "75".
     */
    public void createRating(final String reviewId, final int percentage, String companyId, String itemId, CreateRatingListener listener) {
        mCreateRatingListener = listener;
        Uri.Builder b = Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        b.appendPath("rating");
        b.appendPath(companyId);
        b.appendPath(itemId);
        String url = b.build().toString();

        CustomStringRequest req = new CustomStringRequest(Request.Method.POST, url, new CreateRatingResponseListener(), new CreateRatingResponseListener()){
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("Auth-Token", Account.getAuthToken(mContext));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("reviewId", reviewId);
                params.put("percentage", String.valueOf(percentage));
                return params;
            }
        };
        req.setTag(TAG);
        RequestManager.getRequestQueue(mContext).add(req);
    }

    /**
     * Recursive. Optional getters let missing fields fall back to defaults instead of throwing,
     * unlike the strict envelope reads in the response classes.
     */
    private ReviewModel parseReview(JSONObject item) {
        ReviewModel review = new ReviewModel();
        review.id = item.optString("id");
        review.title = item.optString("title");
        review.content = item.optString("content");
        // The server date is in seconds and Date wants milliseconds: 90 becomes 90000. A missing
        // date gives the epoch.
        review.date = new Date(item.optLong("date",0)*1000);
        JSONObject pobj = item.optJSONObject("person");
        // An empty object stands in for a missing person, so every review still gets a
        // ReviewPerson with default name and avatar.
        if(pobj == null) pobj = new JSONObject();
        ReviewPerson person = new ReviewPerson();
        person.name = pobj.optString("name");
        person.avatar = pobj.optString("avatarUrl");
        review.person = person;
        // Replies are parsed by the same method, so the depth of the tree follows the nesting in
        // the JSON, and a missing array gives an empty list.
        JSONArray childsJSON = item.optJSONArray("childs");
        ArrayList<ReviewModel> childs = new ArrayList<>();
        if(childsJSON != null) {
            for(int i=0; i<childsJSON.length(); i++) {
                JSONObject citem = childsJSON.optJSONObject(i);
                ReviewModel child = parseReview(citem);
                childs.add(child);
            }
        }
        review.childs = childs;
        return review;
    }

    /**
     * Handles both outcomes of the GET request issued by getReviews.
     */
    protected class GetReviewsResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError e) {
            mGetReviewListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext,e)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // A missing or non-numeric status throws and ends in the catch below as a generic
                // ConnectionError.
                int status = response.getInt("status");
                if(status == 200) {
                    // The envelope must contain result.review as an array. A missing level at any
                    // point throws and is reported as a ConnectionError rather than as an empty
                    // list.
                    JSONArray rData = response.getJSONObject("result").getJSONArray("review");
                    ArrayList<ReviewModel> reviews = new ArrayList<>();
                    for(int i=0; i <rData.length(); i++) {
                        JSONObject item = rData.getJSONObject(i);
                        ReviewModel review = parseReview(item);
                        reviews.add(review);
                    }
                    mGetReviewListener.onCompleted(reviews);
                } else {
                    // If a non-200 response has no message, getString throws and the failure falls
                    // through to the catch.
                    Log.e(TAG, response.getString("message"));
                    mGetReviewListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch(JSONException e) {
                Log.e(TAG, "Failed to parse data " + e.getMessage());
                mGetReviewListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }
    /**
     * Handles both outcomes of the POST issued by createReview.
     */
    protected class CreateReviewResponseListener implements Response.Listener<String>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError e) {
            mCreateReviewListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext,e)));
        }

        @Override
        public void onResponse(String s) {
            try {
                // The POST response arrives as raw text and is parsed here, so a body that is not
                // JSON ends in the ConnectionError branch.
                JSONObject response = new JSONObject(s);
                int status = response.getInt("status");
                if(status == 200) {
                    // Success returns a single review object, parsed recursively with any replies
                    // it contains.
                    JSONObject item = response.getJSONObject("result").getJSONObject("review");
                    ReviewModel review = parseReview(item);
                    mCreateReviewListener.onCompleted(review);
                } else {
                    mCreateReviewListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch(JSONException e) {
                mCreateReviewListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }
    /**
     * Handles both outcomes of the POST issued by createRating.
     */
    protected class CreateRatingResponseListener implements Response.Listener<String>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError e) {
            mCreateRatingListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext,e)));
        }

        @Override
        public void onResponse(String s) {
            try {
                JSONObject response = new JSONObject(s);
                int status = response.getInt("status");
                if(status == 200) {
                    JSONObject obj = response.getJSONObject("result").getJSONObject("rating");
                    // A rating with no percentage field defaults to 0, and a missing id falls back
                    // to the optString default.
                    ReviewRating item = new ReviewRating(obj.optString("id"), obj.optInt("percentage", 0));
                    mCreateRatingListener.onCompleted(item);
                } else {
                    mCreateRatingListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch(JSONException e) {
                mCreateRatingListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }
}
