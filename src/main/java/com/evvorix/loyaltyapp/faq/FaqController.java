/*
 * Loads the FAQ tree from the shop backend and reports the result to a listener. Each load builds
 * a GET URL from the configured shop URL plus "faq" and a node segment, then queues a Volley
 * request tagged with this controller so stop can cancel it. The response handler checks the
 * body's status, parses the "faq" array recursively into FaqModel trees, and calls
 * onLoadingCompleted. Transport errors, a status other than 200 and malformed JSON all go to
 * onLoadingFailed with a localized message. Each load also stores its context, which the handler
 * later uses for that localization.
 */
package com.evvorix.loyaltyapp.faq;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqController {

    private static final String TAG = "FaqController";

    /**
     * Receives every outcome of every load. It is fixed at construction.
     */
    private FaqControllerListener mFaqControllerListener;

    /**
     * Context from the most recent load call. FaqResponseListener uses it to localize error text.
     */
    protected Context mContext;

    public interface FaqControllerListener {
        public void onNoConnection();
        public void onLoadingFailed(String error);
        public void onLoadingCompleted(ArrayList<FaqModel> faqList);
    }

    public FaqController(FaqControllerListener faqControllerListener) {
        mFaqControllerListener = faqControllerListener;
    }

    /**
     * SHOP_URL is used as a format string with SHOP_VERSION as its argument. The formatted result
     * is the base that the "faq" segments are appended to.
     */
    protected Uri.Builder createDefaultFaqBuilder(Context context) {
        String url = String.format(Config.getInstance(context).SHOP_URL(), Config.getInstance(context).SHOP_VERSION());
        return Uri.parse(url).buildUpon();
    }

    public void loadFaqRootChilds(Context context) {
        mContext = context;

        Uri.Builder uriBuilder = createDefaultFaqBuilder(context);
        uriBuilder.appendPath("faq");
        uriBuilder.appendPath("root");
        // The URL is the base followed by "/faq/root".
        String url = uriBuilder.build().toString();

        FaqResponseListener handler = new FaqResponseListener();
        CustomJsonObjectRequest request =
                new CustomJsonObjectRequest(Request.Method.GET, url, null, handler, handler);

        // Tagging with this controller lets stop cancel only the requests this instance queued.
        request.setTag(this);

        RequestManager.getRequestQueue(context).add(request);
    }


    /**
     * Same as the root load, except the last path segment is the given node id. appendPath encodes
     * it as a single segment.
     */
    public void loadFaqNodeChilds(Context context, String faqId) {
        mContext = context;

        Uri.Builder uriBuilder = createDefaultFaqBuilder(context);
        uriBuilder.appendPath("faq");
        uriBuilder.appendPath(faqId);
        String url = uriBuilder.build().toString();

        FaqResponseListener handler = new FaqResponseListener();
        CustomJsonObjectRequest request =
                new CustomJsonObjectRequest(Request.Method.GET, url, null, handler, handler);

        request.setTag(this);

        RequestManager.getRequestQueue(context).add(request);
    }

    /**
     * Cancels every queued or running request tagged with this controller. Volley does not deliver
     * responses for cancelled requests, so no listener callback follows.
     */
    public void stop(Context context) {
        RequestManager.getRequestQueue(context).cancelAll(this);
    }

    /**
     * Reads "id", "question" and "answer" with getString, so a missing key throws JSONException,
     * which aborts the whole parse. "childs" is optional. When it is absent, setChilds is never
     * called. When it is present, even as an empty array, a list is set. Example:
     * {"id":"1",…,"childs":[{"id":"2",…}]} yields model 1 holding one child model 2, whose childs
     * are left unset.
     */
    protected FaqModel parseFaqNode(JSONObject faqNode) throws JSONException {
        String id = faqNode.getString("id");
        String question = faqNode.getString("question");
        String answer = faqNode.getString("answer");
        FaqModel faqModel = new FaqModel(id, question, answer);
        JSONArray childs = faqNode.optJSONArray("childs");
        ArrayList<FaqModel> faqChilds = new ArrayList<>();
        // if the node has childs, we are not in a leaf
        if (childs != null) {
            for (int i = 0; i < childs.length(); i++) {
                JSONObject child = childs.getJSONObject(i);
                faqChilds.add(parseFaqNode(child));
            }
            faqModel.setChilds(faqChilds);
        }
        return faqModel;
    }

    /**
     * Each element of result.faq becomes one tree root, in array order. An empty array yields an
     * empty list.
     */
    protected ArrayList<FaqModel> parseResult(JSONObject result) throws JSONException {
        JSONArray faq = result.getJSONArray("faq");
        ArrayList<FaqModel> faqList = new ArrayList<>();
        for (int i = 0; i < faq.length(); i++) {
            JSONObject faqNode = faq.getJSONObject(i);
            faqList.add(parseFaqNode(faqNode));
        }
        return faqList;
    }

    protected class FaqResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Volley failures are turned into an error string by Utils.parseVolleyError, then
            // localized for display.
            mFaqControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {

            try {
                // The body carries its own status. Any value other than 200 is reported with the
                // body's "message". A missing status or message throws and lands in the catch
                // below.
                int status = response.getInt("status");
                if (status != 200) {
                    Log.e(TAG, response.getString("message"));
                    mFaqControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                } else {

                    JSONObject result = response.getJSONObject("result");
                    ArrayList<FaqModel> faqList = parseResult(result);
                    mFaqControllerListener.onLoadingCompleted(faqList);
                }
            } catch (JSONException e) {
                // Any malformed or incomplete body is reported as the localized "ConnectionError"
                // text.
                mFaqControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }
}
