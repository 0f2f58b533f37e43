/*
 * Fetches the brand list and the nested category/flavor/package assortment over HTTP with Volley,
 * parses the JSON replies into AssortmentList models and reports the outcome to an
 * IAssortmentListener. Each public getter builds its URL with createUri, wraps the caller's
 * listener in a worker object that serves as both the success and the error listener, and tags the
 * request with this controller. That shared tag is what lets stop() cancel everything this
 * instance has queued. A reply counts as success only when its "status" field is 200. Any other
 * status is reported through its "message" text, and any JSON parse failure is reported as a
 * localized "ConnectionError".
 */
package com.evvorix.fcframework.assortment;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.fcframework.Config;
import com.evvorix.fcframework.assortment.model.AssortmentBrandModel;
import com.evvorix.fcframework.assortment.model.AssortmentCategoryModel;
import com.evvorix.fcframework.assortment.model.AssortmentFlavorModel;
import com.evvorix.fcframework.assortment.model.AssortmentList;
import com.evvorix.fcframework.assortment.model.AssortmentPackageModel;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssortmentController {
    private static final String TAG = "AssortmentController";

    /**
     * Appended as the last path segment by getAssortment; it is protected, so a subclass can point
     * the assortment call at another path.
     */
    protected String mPath = "assortment";

    /**
     * For getBrands the list holds AssortmentBrandModel items; for getAssortment it holds
     * AssortmentCategoryModel items. A request cancelled by stop() calls neither method.
     */
    public interface IAssortmentListener {
        void onCompleted(AssortmentList list);
        void onFailed(String message);
    }

    /**
     * The URL ends in a "brand" segment after the versioned base URL. The reply is handled by
     * BrandsResponseWorker.
     */
    public void getBrands(IAssortmentListener delegate, Context conext) {
        String url = createUri(conext, "brand");
        BrandsResponseWorker listenerHander = new BrandsResponseWorker(delegate,conext);
        CustomStringRequest strRequest = new CustomStringRequest(Request.Method.GET,
                url, listenerHander, listenerHander);
        // The tag is this controller instance; stop() cancels by the same tag.
        strRequest.setTag(AssortmentController.this);
        RequestManager.getRequestQueue(conext).add(strRequest);
    }

    public void getAssortment(IAssortmentListener delegate, Context context) {
        String url = createUri(context, mPath);
        AssortmentResponseHelper listenerHander =
                new AssortmentResponseHelper(delegate,context);
        CustomStringRequest strRequest = new CustomStringRequest(Request.Method.GET,
                url, listenerHander, listenerHander);
        strRequest.setTag(this);
        RequestManager.getRequestQueue(context).add(strRequest);
    }

    /**
     * Inserts ASSORTMENT_VERSION into the ASSORTMENT_URL format string, then appends each param as
     * an encoded path segment with a slash before it. For example, params "brand" yields the
     * versioned base followed by "/brand".
     */
    private String createUri(Context context, String... params) {
        String url2 = String.format(Config.getInstance(context).ASSORTMENT_URL(),
                Config.getInstance(context).ASSORTMENT_VERSION());
        Uri.Builder builder = Uri.parse(url2).buildUpon();
        for(String param : params) {
            builder.appendPath(param);
        }
        return builder.toString();
    }

    /**
     * Cancels only requests tagged with this instance, whether queued or in flight; requests made
     * by other controller instances keep running.
     */
    public void stop(Context context) {
        RequestManager.getRequestQueue(context).cancelAll(this);
    }

    /**
     * Builds brand models with optString and an "" default, so a missing id, name, brandUrl or
     * imageUrl gives an empty string rather than an error. Only a non-object array element throws
     * JSONException.
     */
    private class JsonBrandsParser {

        public AssortmentList<AssortmentBrandModel>
        parseJsonBrandList(JSONArray json_brands) throws JSONException {
            AssortmentList<AssortmentBrandModel> brandList = new AssortmentList<>();
            for (int i = 0; i < json_brands.length(); i++) {
                JSONObject json_brand = json_brands.getJSONObject(i);
                AssortmentBrandModel brandModel = parseJsonBrand(json_brand);
                brandList.add(brandModel);
            }
            return brandList;
        }

        public AssortmentBrandModel parseJsonBrand(JSONObject brand) {
            String brandId = brand.optString("id", "");
            String brandName = brand.optString("name", "");
            String brandUrl = brand.optString("brandUrl", "");
            String imageUrl = brand.optString("imageUrl", "");
            AssortmentBrandModel brandModel = new AssortmentBrandModel(brandId, brandName, imageUrl, brandUrl);
            return brandModel;
        }
    }

    /**
     * Turns the brand reply envelope into AssortmentBrandModel items and passes them to the
     * delegate.
     */
    private class BrandsResponseWorker  implements Response.Listener<String>, Response.ErrorListener {

        private IAssortmentListener mDelegate;
        private Context mContext;

        BrandsResponseWorker(IAssortmentListener delegate, Context context) {
            mDelegate = delegate;
            mContext = context;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Utils.parseVolleyError first reduces the network or HTTP error to a message, and
            // that message is then localized.
            mDelegate.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject obj = new JSONObject(response);
                int status = obj.getInt("status");
                if (status == 200) {
                    JSONObject resultObj = obj.getJSONObject("result");
                    JSONArray brandsArray = resultObj.getJSONArray("brands");
                    AssortmentList<AssortmentBrandModel> brandList =
                            new JsonBrandsParser().parseJsonBrandList(brandsArray);
                    mDelegate.onCompleted(brandList);
                } else {
                    String errString = obj.getString("message");
                    Log.e(TAG, errString);
                    mDelegate.onFailed(ErrorLocalization.localize(mContext, errString));
                }
            } catch (JSONException e) {
                mDelegate.onFailed(ErrorLocalization.localize(mContext,
                        "ConnectionError"));
            }
        }
    }

    /**
     * Parses the assortment reply as a three-level tree: categories hold flavors, and flavors hold
     * packages.
     */
    private class AssortmentResponseHelper implements Response.Listener<String>, Response.ErrorListener {
        private IAssortmentListener mDelegate;
        private Context mContext;

        AssortmentResponseHelper(IAssortmentListener delegate, Context context) {
            this.mDelegate = delegate;
            mContext = context;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onErrorResponse(VolleyError error) {
            mDelegate.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onResponse(String response) {
            // Uses the same envelope as the brands reply, but the array sits under
            // result.assortment.
            try {
                JSONObject obj = new JSONObject(response);
                int status = obj.getInt("status");
                if (status == 200) {
                    JSONObject resultObj = obj.getJSONObject("result");
                    JSONArray assortmentArray = resultObj.getJSONArray("assortment");
                    AssortmentList assortmentList = readAssortmentJson(assortmentArray);
                    mDelegate.onCompleted(assortmentList);
                } else {
                    String errString = obj.getString("message");
                    Log.e(TAG, errString);
                    mDelegate.onFailed(ErrorLocalization.localize(mContext, errString));
                }
            } catch (JSONException e) {
                mDelegate.onFailed(ErrorLocalization.localize(mContext,
                        "ConnectionError"));
            }
        }


        /**
         * Each category requires id, name, imageUrl and flavors, while friendlyUrl defaults to "".
         * One bad entry at any level aborts the whole parse, and the listener gets
         * "ConnectionError".
         */
        private AssortmentList readAssortmentJson(JSONArray array) throws JSONException {
            AssortmentList list = new AssortmentList();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String id = object.getString("id");
                String name = object.getString("name");
                String url = object.getString("imageUrl");
                String friendlyUrl = object.has("friendlyUrl") ? object.getString("friendlyUrl") : "";
                JSONArray flavorArray = object.getJSONArray("flavors");
                ArrayList<AssortmentFlavorModel> flavors = readflavorJson(flavorArray);
                AssortmentCategoryModel category = new AssortmentCategoryModel(id, name, url, friendlyUrl, flavors);
                list.add(category);
            }
            return list;
        }

        /**
         * Flavors require id, name and imageUrl. optJSONArray returns null when "packages" is
         * absent or is not an array, and both cases give an empty package list.
         */
        private ArrayList<AssortmentFlavorModel> readflavorJson(JSONArray array) throws JSONException {
            ArrayList<AssortmentFlavorModel> flavors = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject flavorObject = array.getJSONObject(i);
                String id = flavorObject.getString("id");
                String name = flavorObject.getString("name");
                String url = flavorObject.getString("imageUrl");
                String friendlyUrl = flavorObject.has("friendlyUrl") ? flavorObject.getString("friendlyUrl") : "";
                JSONArray packageArray = flavorObject.optJSONArray("packages");
                ArrayList<AssortmentPackageModel> packages;
                if (packageArray != null) {
                    packages = readPackagesJson(packageArray);
                } else { //there is no packages for current flavor
                    packages = new ArrayList<>();
                }
                AssortmentFlavorModel flavor = new AssortmentFlavorModel(id, name, url, friendlyUrl, packages);
                flavors.add(flavor);
            }
            return flavors;
        }

        /**
         * appieUrl uses optString with no fallback, so org.json returns "" when the key is
         * missing. The other three fields are required.
         */
        private ArrayList<AssortmentPackageModel> readPackagesJson(JSONArray array) throws JSONException {
            ArrayList<AssortmentPackageModel> packages = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject packageObj = array.getJSONObject(i);
                String id = packageObj.getString("id");
                String name = packageObj.getString("name");
                String url = packageObj.getString("imageUrl");
                String appieUrl = packageObj.optString("appieUrl");
                AssortmentPackageModel pack = new AssortmentPackageModel(id, name, url, appieUrl);
                packages.add(pack);
            }
            return packages;
        }
    }
}
