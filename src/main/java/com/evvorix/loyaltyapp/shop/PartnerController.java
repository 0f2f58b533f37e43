/*
 * Fetches one shop partner's details from the shop API and hands the parsed PartnerModel, or a
 * localized error message, to a listener. loadPartnerDetail builds the URL from the configured
 * shop base and version plus partner/<id> and queues a GET tagged with this controller.
 * PartnerDetailResponseListener then parses the reply, and stop cancels every queued request
 * carrying that tag. The package-level static parsers map partner JSON to PartnerModel; the short
 * form reads only id and name.
 */
package com.evvorix.loyaltyapp.shop;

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

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerController
{
    private static final String TAG = "ProductController";

    protected Context mContext;
    /**
     * Listener of the latest loadPartnerDetail call. Responses to earlier calls that are still
     * running report to it as well.
     */
    protected LoadPartnerControllerListener mLoadPartnerControllerListener;

    public PartnerController(Context context)
    {
        mContext = context;
    }

    /**
     * Requires id and name and throws JSONException if either is missing. Description and terms
     * default to empty strings, which hasDescription and hasTerms treat as absent.
     */
    static PartnerModel parsePartnerDetail(JSONObject data) throws org.json.JSONException
    {
        PartnerModel partner;
        partner = new PartnerModel(data.getString("id"), data.getString("name"),
                                   data.optString("description", ""), data.optString("terms", ""));

        return partner;
    }

    static PartnerModel parserPartner(JSONObject data) throws JSONException
    {
        return new PartnerModel(data.getString("id"), data.getString("name"));
    }

    public void loadPartnerDetail(LoadPartnerControllerListener listener, String partnerId)
    {
        mLoadPartnerControllerListener = listener;

        // SHOP_URL is used as a format string that receives SHOP_VERSION. "partner" and the id are
        // then added as encoded path segments.
        Uri.Builder builder =
                Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(),
                                        Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        builder.appendPath("partner");
        builder.appendPath(partnerId);
        String url = builder.build().toString();

        PartnerDetailResponseListener responseListener = new PartnerDetailResponseListener();
        CustomJsonObjectRequest req = new CustomJsonObjectRequest(Request.Method.GET,
                                                                  url,
                                                                  null,
                                                                  responseListener,
                                                                  responseListener);
        // Tagging with this instance lets stop cancel exactly this controller's requests.
        req.setTag(this);

        RequestManager.getRequestQueue(mContext).add(req);
    }

    public void stop()
    {
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    private class PartnerDetailResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener
    {


        @Override
        public void onErrorResponse(VolleyError error)
        {
            String message = Utils.parseVolleyError(mContext, error);
            message = ErrorLocalization.localize(mContext, message);
            mLoadPartnerControllerListener.onLoadingFailed(message);
        }

        @Override
        public void onResponse(JSONObject response)
        {
            try
            {
                // Success is decided by the "status" field in the body, not only by the HTTP
                // result; the partner sits at result.partner. For any other status, the body's
                // "message" is localized and passed to the listener.
                if (response.getInt("status") == 200)
                {
                    JSONObject result = response.getJSONObject("result");
                    JSONObject partnerObject = result.getJSONObject("partner");
                    PartnerModel partner = parsePartnerDetail(partnerObject);
                    mLoadPartnerControllerListener.onLoadingCompleted(partner);
                }
                else
                {
                    Log.e(TAG, response.getString("message"));
                    String message = ErrorLocalization.localize(mContext, response.getString("message"));
                    mLoadPartnerControllerListener.onLoadingFailed(message);
                }
            }
            catch (JSONException e)
            {
                // Any missing or mistyped field, including a missing "message" on an error status,
                // is reported as a localized ConnectionError.
                mLoadPartnerControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    public interface LoadPartnerControllerListener
    {
        public void onLoadingCompleted(PartnerModel partner);
        public void onLoadingFailed(String error);
        public void onNoConnection();
    }
}
