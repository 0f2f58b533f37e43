/*
 * Fetches the privacy policy text through Volley and reports the outcome to a listener.
 * loadPrivacyPolicy keeps the context, builds a GET URL from the configured API URL and version
 * plus two path segments, tags the request with this controller and queues it; stop cancels every
 * request with that tag. The response listener checks the body's status field: 200 leads to
 * parsing the first news entry into a model, other values forward the server message, and JSON or
 * Volley errors become localized error strings.
 */
package com.evvorix.loyaltyapp.about;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyPolicyController {

  private static final String TAG = "PrivacyPolicyController";

  protected Context mContext;

  private PrivacyPolicyControllerListener mPrivacyPolicyControllerListener;


  public PrivacyPolicyController(PrivacyPolicyControllerListener privacyPolicyControllerListener) {
    this.mPrivacyPolicyControllerListener = privacyPolicyControllerListener;
  }

  public void loadPrivacyPolicy(Context context) {
    // Kept for the response callbacks, which need it to localize errors; loadPrivacyPolicy must
    // therefore run before any callback.
    mContext = context;

    Log.d(TAG, Config.getInstance(context).API_URL());

    // ✨request✨
    Uri.Builder builder =
            Uri.parse(String.format(Config.getInstance(context).API_URL(), Config.getInstance(context).API_VERSION()))
                    .buildUpon();

    builder.appendPath("news");
    builder.appendPath("APP_ID_PLACEHOLDER");
    String url = builder.build().toString();

    PrivacyPolicyResponeListener rl = new PrivacyPolicyResponeListener();
    CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
            Request.Method.GET, url, null, rl, rl);
    // Tagging with this controller lets stop cancel only this controller's requests.
    jsObjRequest.setTag(this);
    RequestManager.getRequestQueue(context).add(jsObjRequest);

  }

  public void stop(Context context) {
    RequestManager.getRequestQueue(context).cancelAll(this);

  }

  // Takes the message of the first news entry as the privacy policy text
  private PrivacyPolicyModel parseResult(JSONObject result) throws JSONException {

    // A missing news array throws JSONException, which onResponse reports as a ConnectionError
    // failure.
    JSONArray news = result.getJSONArray("news");
    String privacyPolicyText = "";
    // An empty news array still yields a model, with empty text, and counts as a successful load.
    if (news.length() > 0){
      JSONObject singlePost = news.getJSONObject(0);
      privacyPolicyText = singlePost.getString("message");

    }; // else news is empty

    return new PrivacyPolicyModel(privacyPolicyText);
  }


  private class PrivacyPolicyResponeListener
      implements Response.Listener<JSONObject>, Response.ErrorListener {
    @Override
    public void onErrorResponse(VolleyError volleyError) {
      // Turns the Volley error into an error key, which is then localized before it reaches the
      // listener.
      String errorKey = Utils.parseVolleyError(mContext, volleyError);
      mPrivacyPolicyControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, errorKey));
    }

    @Override
    public void onResponse(JSONObject result) {
      try {
        // Status comes from the JSON body, not the HTTP response; a missing field throws
        // JSONException.
        Integer status = result.getInt("status");

        if (status == 200) {
          // Replaces result with its nested result object, which parseResult expects to hold the
          // news array.
          result = result.getJSONObject("result");

          PrivacyPolicyModel model = parseResult(result);
          mPrivacyPolicyControllerListener.onLoadingCompleted(model);
        } else {
          // The server message is passed on as is, without localization.
          String message = result.getString("message");
          Log.e(TAG, message);
          mPrivacyPolicyControllerListener.onLoadingFailed(message);
        }
      } catch (JSONException ex) {
        // Any malformed body, whatever field is missing, is reported as the localized
        // ConnectionError key.
        mPrivacyPolicyControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
      }
    }
  }



  public interface PrivacyPolicyControllerListener {

    void onLoadingCompleted(PrivacyPolicyModel model);

    void onLoadingFailed(String s);

    void onNoConnection();
  }
}
