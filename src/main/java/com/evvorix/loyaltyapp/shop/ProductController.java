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
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manage all information about the products.
 * For that it build an URL with all necessary parameters, stores the result into an {@link ArrayList} and parses the JSONObjects.
 */
public class ProductController {

    private static final String TAG = ProductController.class.getSimpleName();
    protected Context mContext;
    /**
     * Tag to identify the requests of this controller
     */
    protected String mRequestTag;

    public ProductController(Context context) {
        mContext = context;
        // Each controller gets its own random tag, so stop() cancels only this instance's requests
        // on the shared queue.
        mRequestTag = UUID.randomUUID().toString();
    }

    /**
     * Stops all active requests, initialised by the {@link ProductController}
     * @see RequestManager
     */
    public void stop() {
        // Volley does not deliver responses or errors for cancelled requests, so no listener of
        // this controller fires after this call.
        RequestManager.getRequestQueue(mContext).cancelAll(mRequestTag);
    }

    /**
     * Invokes the {@link ProductController.ProductControllerListener} with the categories
     * @param listener {@link ProductController.ProductControllerListener}
     * @param categories {@link String}
     */
    public void loadProductList(ProductControllerListener listener, String categories) {
        loadProductList(listener, categories, null);
    }

    /**
     * Stores the required parameters into an URN and get the result from the server
     *
     * Calls the {@link CustomJsonObjectRequest} for the Http-request
     * @param categories {@link String}
     * @param fromId {@link String}
     * @param listener {@link ProductController.ProductControllerListener}
     * @see RequestManager
     */
    public void loadProductList(ProductControllerListener listener, String categories, String fromId) {
        // build URI
        String url = String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION());
        // SHOP_URL is a format string and SHOP_VERSION fills its placeholder.
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        uriBuilder.appendPath("product");
        uriBuilder.appendQueryParameter("categories", categories);
        // Pages hold 10 products. The next page is requested by passing the nextId of the previous
        // response as fromId.
        uriBuilder.appendQueryParameter("limit", "10");

        // The first page is requested without fromId.
        if (fromId != null) {
            uriBuilder.appendQueryParameter("fromId", fromId);
        }

        url = uriBuilder.build().toString();

        // create CustomJsonObjectRequest
        ProductResponseListener responseListener = new ProductResponseListener(listener, false);
        // One object handles both success and error. The false flag makes parseResult read the
        // "products" array.
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET, url, null, responseListener, responseListener);
        request.setTag(mRequestTag);

        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * Stores the required product id into an URN and get the result from the server
     *
     * Calls the {@link CustomJsonObjectRequest} for the Http-request
     *
     * @param listener {@link ProductController.ProductControllerListener}
     * @param productId {@link String}
     */
    public void loadProductDetail(ProductControllerListener listener, String productId) {
        // build URI
        String url = String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION());
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        uriBuilder.appendPath("product");
        // appendPath encodes the id as a single path segment, so a slash in it is escaped.
        uriBuilder.appendPath(productId);

        url = uriBuilder.build().toString();

        // create CustomJsonObjectRequest
        ProductResponseListener responseListener = new ProductResponseListener(listener, true);
        // The true flag makes parseResult read the "product" array and the detail fields.
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET, url, null, responseListener, responseListener);
        request.setTag(mRequestTag);

        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * Stores the query and id into an URN and get the result from the server
     *
     * Calls the {@link CustomJsonObjectRequest} for the Http-request
     * @param listener {@link SearchControllerListener}
     * @param query {@link String}
     * @param fromId {@link String}
     */
    public void searchQuery(SearchControllerListener listener, String query, String fromId) {
        // build URI
        String url = String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION());
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        uriBuilder.appendPath("product");
        // The result is product/search, with the query sent as a query parameter.
        uriBuilder.appendPath("search");

        uriBuilder.appendQueryParameter("query", query);
        uriBuilder.appendQueryParameter("limit", "10");

        if (fromId != null) {
            uriBuilder.appendQueryParameter("fromId", fromId);
        }

        url = uriBuilder.build().toString();

        // create CustomJsonObjectRequest
        SearchResponseListener responseListener = new SearchResponseListener(listener);
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET, url, null, responseListener, responseListener);
        request.setTag(mRequestTag);

        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * Requests the order count of the product with the given product-id
     *
     * @param listener {@link OrderCountListener}
     * @param productId {@link String}
     */
    public void getOrderCount(OrderCountListener listener, String productId) {
        // build URI
        String url = String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION());
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        uriBuilder.appendPath("product");
        uriBuilder.appendPath(productId);
        uriBuilder.appendPath("ordercount");
        url = uriBuilder.build().toString();

        // create Request
        OrderCountResponseListener responseListener = new OrderCountResponseListener(listener);
        // Only this request sends the auth token. Because getHeaders does not call super, only the
        // headers built here are sent.
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET, url, null, responseListener, responseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Auth-Token", Account.getAuthToken(mContext));
                return headers;
            }
        };
        request.setTag(mRequestTag);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * Parses the products which are necessary for the view with the information about the product.
     *
     * @param object {@link JSONObject}
     * @param parseDetails boolean
     * @return products {@link ArrayList}
     * @throws JSONException
     */
    protected ArrayList<ProductModel> parseResult(JSONObject object, boolean parseDetails) throws JSONException {
        // Both forms expect an array. Details use "product" and lists use "products". If the array
        // is missing, JSONException is thrown and reported as a connection error.
        String optionalName = parseDetails ? "product" : "products";
        JSONArray resultArray = object.getJSONArray(optionalName);
        ArrayList<ProductModel> products = new ArrayList<>();

        // parse products
        for (int i = 0; i < resultArray.length(); i++) {
            // Products keep the order in which the server sent them.
            JSONObject item = resultArray.getJSONObject(i);
            ProductModel product = parseProduct(item, parseDetails);
            products.add(product);
        }

        return products;
    }

    /**
     * Parses all the necessary parameters
     * searches after the id, name
     * short description and images
     * parses the label and availability
     * reads in all prices and checks if it's a voucher
     *
     * @param item {@link JSONObject}
     * @param parseDetails boolean
     * @return {@link ProductModel}
     * @throws JSONException
     */
    public static ProductModel parseProduct(JSONObject item, boolean parseDetails) throws JSONException {

        // A missing id becomes an empty string. A missing name throws and fails the whole page.
        String id = item.optString("id");
        String name = item.getString("name");
        // The short name falls back to the full name when it is absent.
        String shortName = item.optString("shortName", name);
        String shortDescription = item.optString("shortDescription", "");

        ArrayList<String> images = new ArrayList<>();
        // A missing images array gives an empty list.
        JSONArray imagesArray = item.optJSONArray("images");

        if (imagesArray != null) {
            for (int j = 0; j < imagesArray.length(); j++) {
                images.add(imagesArray.getString(j));
            }
        }

        JSONObject labelObject = item.optJSONObject("label");
        HashMap<String, String> label = new HashMap<>();

        if (labelObject != null) {
            parseObject(labelObject, label);
        }

        boolean available;
        try {
            // A JSON boolean or the text "true"/"false" is read directly.
            available = item.getBoolean("available");
        } catch (JSONException e) {
            // Other forms fall back to text. Both "1" and the number 1 read as true, and anything
            // else or a missing key reads as false.
            available = item.optString("available", "0").equals("1");
        }

        // All five prices are required integers, and the fragment treats them as cents. One
        // missing price throws and fails the whole response.
        int msrp = item.getInt("msrp");
        int minPriceEuro = item.getInt("minPriceEuro");
        int maxPriceEuro = item.getInt("maxPriceEuro");
        int minPricePoints = item.getInt("minPricePoints");
        int maxPricePoints = item.getInt("maxPricePoints");
        // Stock is -1 when the server sends none.
        int stock = item.optInt("stock", -1);
        int variantCount = item.optInt("variantCount", 0);
        int maxOrders = item.optInt("maxOrders", 0);
        JSONObject brandObject = item.optJSONObject("brand");
        BrandModel brand = null;

        if (brandObject != null) {
            brand = parseBrand(brandObject);
        }

        ArrayList<HashMap<String, String>> specs = new ArrayList<>();
        JSONArray specsArray = item.optJSONArray("specs");

        if (specsArray != null) {
            for (int j = 0; j < specsArray.length(); j++) {
                JSONObject spec = specsArray.getJSONObject(j);

                HashMap<String, String> specItem = new HashMap<>();
                if (spec != null) {
                    parseObject(spec, specItem);
                }
                specs.add(specItem);
            }
        }

        ProductModel product;

        if (parseDetails) {

            JSONObject partnerObject = item.optJSONObject("partner");
            PartnerModel partner = null;
            if (partnerObject != null) {
                partner = PartnerController.parserPartner(partnerObject);
            }

            String description = item.optString("description", "");
            String artCode = item.optString("artCode", "");
            boolean isVoucher;
            try {
                // Unlike "available", a missing isVoucher key throws in the fallback and fails the
                // detail parse.
                isVoucher = item.getBoolean("isVoucher");
            } catch (JSONException e) {
                isVoucher = item.getString("isVoucher").equals("1");
            }
            // shareUrl stays null when it is absent.
            String shareUrl = item.optString("shareUrl", null);
            int externalPriceEuro = item.optInt("externalPriceEuro", 0);
            // maxQuantity defaults to 1 when it is absent.
            int maxQuantity = item.optInt("maxQuantity", 1);

            product = new ProductModel(id, name, shortName, shortDescription, images, label, msrp,
                    minPriceEuro, maxPriceEuro, minPricePoints, maxPricePoints, stock,
                    variantCount, maxOrders, brand, specs, available, partner, description,
                    artCode, isVoucher, shareUrl, externalPriceEuro, maxQuantity);

        } else {
            // List responses build the short model, so the detail fields stay unset.
            product = new ProductModel(id, name, shortName, shortDescription, images, label, msrp,
                    minPriceEuro, maxPriceEuro, minPricePoints, maxPricePoints, stock,
                    variantCount, maxOrders, brand, specs, available);
        }

        return product;
    }

    /**
     * The BrandModel represent all information about a brand.
     *
     * @param object {@link JSONObject}
     * @return {@link BrandModel}
     * @throws JSONException
     */
    private static BrandModel parseBrand(JSONObject object) throws JSONException {

        BrandModel brand = new BrandModel(
                object.optString("id", ""),
                object.optString("name", ""),
                object.optString("description", ""));

        return brand;
    }

    /**
     * Search after sublevels and writes the values into a map.
     *
     * @param data {@link JSONObject}
     * @param result {@link Map}
     * @return {@link Map}
     * @throws JSONException
     */
    public static Map<String, String> parseObject(JSONObject data, Map<String, String> result) throws JSONException {
        // Nested objects are flattened into one map. The outer key is dropped, and later keys
        // overwrite earlier ones with the same name. For example, {"a":{"b":"x"},"c":"y"} gives
        // {b=x, c=y}.
        Iterator<String> iterator = data.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = null;
            try {
                JSONObject object = data.getJSONObject(key);
                parseObject(object, result);
            } catch (Exception e) {
                // Any value that is not an object, such as a number or an array, is stored as its
                // text form.
                value = data.getString(key);
            }

            if (value != null) {
                result.put(key, value);
            }

        }

        // The same map that was passed in is returned, so nested calls fill a single map.
        return result;
    }

    /**
     * Basic interface for a response listener. <br/>
     * Handles the results for the http request
     */
    public interface ProductControllerListener {
        /**
         * Connection error handling
         */
        void onNoConnection();
        /**
         * nextId is an empty string, not null, when the response has none.
         */
        void onLoadingCompleted(ArrayList<ProductModel> products, String nextId);
        void onLoadingFailed(String error);
    }

    /**
     * Private inner class to handle the response of the query.
     *
     * @see Response.Listener
     * @see Response.ErrorListener
     *
     */
    private class ProductResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        private ProductControllerListener mListener;
        private boolean mLoadProductDetails;

        ProductResponseListener(ProductControllerListener listener, boolean loadProductDetails) {
            mListener = listener;
            mLoadProductDetails = loadProductDetails;
        }

        @Override
        public void onErrorResponse(VolleyError error) {

            // The Volley error is turned into a message key, and that key is then localized.
            String message = Utils.parseVolleyError(mContext, error);
            String loadingError = ErrorLocalization.localize(mContext, message);

            mListener.onLoadingFailed(loadingError);
        }

        @Override
        public void onResponse(JSONObject response) {

            try {

                // The success code is read from the body and is separate from the HTTP status.
                // Only 200 counts as success.
                int status = response.getInt("status");

                if (status == 200) {
                    JSONObject result = response.getJSONObject("result");
                    ArrayList<ProductModel> products = parseResult(result, mLoadProductDetails);
                    // optString returns "" when the key is absent.
                    String nextId = result.optString("nextId");

                    mListener.onLoadingCompleted(products, nextId);

                } else {
                    // Something went wrong while loading the products
                    Log.e(TAG, response.getString("message"));
                    // A missing message throws and ends up in the ConnectionError branch.
                    String message = response.getString("message");
                    String error = ErrorLocalization.localize(mContext, message);
                    mListener.onLoadingFailed(error);
                }

            } catch (JSONException e1) {
                // Any JSON that does not match the expected shape is reported under the
                // ConnectionError key.
                String message = "ConnectionError";
                String error = ErrorLocalization.localize(mContext, message);
                mListener.onLoadingFailed(error);
            }
        }
    }

    /**
     * Basic interface for a search listener. <br/>
     * Handles the results for the http request
     */
    public interface SearchControllerListener {
        void onCompleted(ArrayList<ProductModel> products, String nextId);
        void onFailed(String error);
    }

    /**
     * Inner class to handle the response of the query
     *
     * @see Response.Listener
     * @see Response.ErrorListener
     */
    protected class SearchResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        private SearchControllerListener mListener;

        public SearchResponseListener(SearchControllerListener listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {

            String errorMessage = Utils.parseVolleyError(mContext, error);
            errorMessage = ErrorLocalization.localize(mContext, errorMessage);
            mListener.onFailed(errorMessage);
        }

        @Override
        public void onResponse(JSONObject response) {

            try {

                int status = response.getInt("status");

                if (status == 200) {
                    JSONObject result = response.getJSONObject("result");
                    // Search results always use the list form and never the detail form.
                    ArrayList<ProductModel> products = parseResult(result, false);
                    String nextId = result.optString("nextId");

                    mListener.onCompleted(products, nextId);

                } else {
                    // Something went wrong while loading the products
                    Log.e(TAG, response.getString("message"));
                    String error = ErrorLocalization.localize(mContext, response.getString("message"));
                    mListener.onFailed(error);
                }

            } catch (JSONException e1) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }

    }

    /**
     * Basic interface for a ordercount listener. <br/>
     * Handles the results for the http request
     */
    public interface OrderCountListener {
        void onCompleted(int ordercount);
        void onFailed(String error);
    }

    /**
     * Inner class to handle the response of the query
     *
     * @see Response.Listener
     * @see Response.ErrorListener
     */
    protected class OrderCountResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        private OrderCountListener mListener;

        public OrderCountResponseListener(OrderCountListener listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {

            String errorMessage = Utils.parseVolleyError(mContext, error);
            errorMessage = ErrorLocalization.localize(mContext, errorMessage);
            mListener.onFailed(errorMessage);
        }

        @Override
        public void onResponse(JSONObject response) {

            try {

                int status = response.getInt("status");

                if (status == 200) {

                    JSONObject result = response.getJSONObject("result");
                    // An absent count is reported as 0.
                    int ordercount = result.optInt("ordercount", 0);
                    mListener.onCompleted(ordercount);

                } else {
                    // Something went wrong while loading the order count
                    String error = ErrorLocalization.localize(mContext, response.getString("message"));
                    mListener.onFailed(error);
                }

            } catch (JSONException e1) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }

    }

}
