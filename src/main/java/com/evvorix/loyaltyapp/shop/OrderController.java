/*
 * Talks to the shop backend about orders: it creates orders, lists them, finds the pending one,
 * cancels one, fetches past delivery addresses and looks up an address from a postal code and
 * house number. Each public method except lookupAddress first checks the login. It then builds a
 * URL from the configured shop base and version and queues a Volley request that carries the
 * Auth-Token header and is tagged with this controller. An inner response class reads the JSON
 * reply: status 200 means read "result", any other status means localize "message", and a
 * JSONException becomes "ConnectionError". Most methods keep the caller's callback in a shared
 * field that the response class reads when the answer arrives, so a second call of the same kind
 * made before the first one is answered sends both answers to the newest callback.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.six.SXAuth;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//
// Order:       /order
// Cancel Order:       /order/<id>
// Order history:     /order/delivery?type=address
//
public class OrderController {
    private static final String TAG = "OrderController";

    protected Context mContext = null;
    /**
     * Each of these fields holds the callback of the latest call of its kind. The inner response
     * classes read the field when the response is delivered, not when the request was queued.
     */
    protected CreateListener mCreateListener = null;
    protected GetOverviewListener mGetOrderOverviewListener = null;
    protected CancelOrderListener mCancelOrderListener = null;
    protected GetPendingOrdersListener mPendingOrderListener = null;
    protected OrderAddressHistoryListener mOrderAddressHistoryListener = null;
    protected CheckPendingOrdersListener mCheckPendingOrdersListener = null;

    public static final int CREATE_ORDER_TIMEOUT_MS = 10000;

    /**
     * On success onCompleted gets the id taken from result.order.id in the reply body.
     */
    public interface CreateListener {
        void onCompleted(String orderId);

        void onFailed(String errorMsg);
    }

    /**
     * onCompleted gets the orders in the order of the reply's array. The list is empty when the
     * array is empty.
     */
    public interface GetOverviewListener {
        void onFailed(String errorMsg);

        void onCompleted(List<OrderModel> orderModels);
    }

    /**
     * onCompleted gets null when the reply has status 200 but its result holds no "order" object.
     */
    public interface GetPendingOrdersListener {
        void onFailed(String errorMsg);

        void onCompleted(OrderModel list);
    }

    public interface CancelOrderListener {
        void onFailed(String errorMsg);

        void onCompleted();
    }

    /**
     * Each address carries only the fields that OrderAddressHistoryResponseListener copies.
     * Missing optional parts come back as null.
     */
    public interface OrderAddressHistoryListener {
        void onFailed(String errorMsg);

        void onCompleted(ArrayList<OrderDeliveryAddressModel> orderModels);
    }

    /**
     * street and city are read with optString, so a field missing from the reply arrives as an
     * empty string, never null.
     */
    public interface LookUpAddressListener {
        void onFailed(String errorMsg);

        void onCompleted(String street, String city);
    }

    /**
     * The context is used for every preference read, request queue, config lookup and auth token
     * read, and it is kept for the controller's lifetime.
     */
    public OrderController(Context context) {
        mContext = context;
    }

    /**
     * Only called when a pending order exists. Failures and replies without an order are logged
     * and never reach this listener.
     */
    public interface CheckPendingOrdersListener {
        /*
        *   Called when a pending order is found.
        * */
        void hasPendingOrder(OrderModel model);
    }

    /**
     * Cancels every queued or running request tagged with this controller, whichever method
     * created it. Volley does not deliver responses for cancelled requests, so no callback fires
     * for them.
     */
    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    /**
     * Preconditions: deliveryAddress, its firstName, _validateOnly and listener must be non-null,
     * because firstName.length() is called and _validateOnly is unboxed in getParams.
     */
    public void createNewOrder(final String cartId,
                               final String shoppingCartPartnerId,
                               final OrderDeliveryAddressModel deliveryAddress,
                               final Boolean _validateOnly,
                               CreateListener listener) {
        // The login check runs before the listener is stored, so a logged-out caller is answered
        // directly and mCreateListener keeps its old value.
        if (!Account.isLoggedIn(mContext)) {
            listener.onFailed(ErrorLocalization.localize(mContext, "SessionExpired"));
            return;
        }

        mCreateListener = listener;

        // SHOP_URL is a format string filled in with SHOP_VERSION, and appendPath adds "order" as
        // one encoded path segment.
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        builder.appendPath("order");
        String endpoint = builder.build().toString();

        JSONObject deliveryAddressObject = new JSONObject();

        try {
            // putOpt leaves out keys whose value is null. A title of "" or null is therefore
            // omitted instead of being sent as an empty string, and infix and houseNumberAddition
            // are handled the same way.
            deliveryAddressObject.putOpt("title", deliveryAddress.title == null || deliveryAddress.title.length() == 0 ? null : deliveryAddress.title);
            deliveryAddressObject.putOpt("firstName", deliveryAddress.firstName.length() == 0 ? null : deliveryAddress.firstName);
            deliveryAddressObject.putOpt("infix", deliveryAddress.infix == null || deliveryAddress.infix.length() == 0 ? null : deliveryAddress.infix);
            // lastName is passed unchanged: null leaves the key out, but "" is sent as an empty
            // string.
            deliveryAddressObject.putOpt("lastName", deliveryAddress.lastName);

            // A non-null street selects the full postal address. An empty street still counts as
            // present, so an address parsed by parseOrderDeliveryAddress always takes this branch.
            if (deliveryAddress.street != null) {
                deliveryAddressObject.put("street", deliveryAddress.street);
                deliveryAddressObject.put("houseNumber", deliveryAddress.houseNumber);
                deliveryAddressObject.putOpt("houseNumberAddition", deliveryAddress.houseNumberAddition == null || deliveryAddress.houseNumberAddition.length() == 0 ? null : deliveryAddress.houseNumberAddition);
                deliveryAddressObject.putOpt("postalCode", deliveryAddress.postalCode);
                deliveryAddressObject.putOpt("city", deliveryAddress.city);
                deliveryAddressObject.putOpt("state", deliveryAddress.state != null ? deliveryAddress.state : null);
                // A missing country becomes "NL" and a missing phone number becomes a fixed string
                // of ten zeros, so both keys are always present in the full-address form.
                deliveryAddressObject.putOpt("countryISO", deliveryAddress.countryISO == null ? "NL" : deliveryAddress.countryISO);
                deliveryAddressObject.putOpt("phoneNumber", deliveryAddress.phoneNumber == null ? "0000000000" : deliveryAddress.phoneNumber);
                deliveryAddressObject.putOpt("overRuledAddress", deliveryAddress.overRuledAddress);

            } else { // Without a street only the e-mail address is sent
                deliveryAddressObject.putOpt("email", deliveryAddress.email);
            }
        } catch (JSONException ex) {
            // No request is queued on this path, and only the listener passed in is answered.
            Log.e(TAG, "Failed to create deliveryAddress JSON Object");
            listener.onFailed(ErrorLocalization.localize(mContext, ""));
            return;
        }

        CreateResponseListener responseListener = new CreateResponseListener();
        // getParams supplies the POST form fields. The delivery address travels as one field
        // holding its JSON text, next to the cart fields.
        CustomStringRequest req = new CustomStringRequest(Request.Method.POST, endpoint, responseListener, responseListener) {
            @Override
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("deliveryAddress", deliveryAddressObject.toString());
                params.put("shoppingCartId", cartId);
                params.put("shoppingCartPartnerId", shoppingCartPartnerId);
                // The flag is sent as the literal text "true" or "false".
                params.put("_validateOnly", _validateOnly ? "true" : "false");

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The token is read each time headers are built, when the request is sent, not
                // when it was queued.
                headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                return headers;
            }
        };

        // The tag lets stop() cancel this request along with the controller's other requests.
        req.setTag(this);
        // Each attempt waits up to CREATE_ORDER_TIMEOUT_MS (10 s) instead of Volley's default
        // timeout. The POST is sent once and never retried, so a slow answer cannot create a
        // second order.
        req.setRetryPolicy(new DefaultRetryPolicy(CREATE_ORDER_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Fully expires any cached entry under this request's cache key, so the reply comes from
        // the network and not from a stored copy.
        RequestManager.getRequestQueue(mContext).getCache().invalidate(req.getCacheKey(), true);
        RequestManager.getRequestQueue(mContext).add(req);
    }

    /**
     * Unlike the other methods, the listener is stored before the login check, so the
     * "SessionExpired" failure is also delivered through mPendingOrderListener.
     */
    public void getPendingOrders(final GetPendingOrdersListener listener) {
        mPendingOrderListener = listener;

        if (!Account.isLoggedIn(mContext)) {
            mPendingOrderListener.onFailed(ErrorLocalization.localize(mContext, "SessionExpired"));
            return;
        }

        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        // The resulting path is order/pending under the versioned shop URL.
        builder.appendPath("order").appendPath("pending");
        String endpoint = builder.build().toString();

        PendingOrdersResponseListener responseListener = new PendingOrdersResponseListener();
        CustomJsonObjectRequest req = new CustomJsonObjectRequest(Request.Method.GET, endpoint, null, responseListener, responseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                return headers;
            }
        };

        req.setTag(this);
        // Expiring the cache entry makes each check reflect the server's current pending order.
        RequestManager.getRequestQueue(mContext).getCache().invalidate(req.getCacheKey(), true);
        RequestManager.getRequestQueue(mContext).add(req);
    }

    /**
     * isVoucher may be null, in which case no filter parameter is added.
     */
    public void getOrderOverview(GetOverviewListener listener, Boolean isVoucher) {
        if (!Account.isLoggedIn(mContext)) {
            listener.onFailed(ErrorLocalization.localize(mContext, "SessionExpired"));
            return;
        }

        mGetOrderOverviewListener = listener;

        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        builder.appendPath("order");

        // If isVoucher is null, load all orders else load
        // according to isVoucher (false or true)
        if (isVoucher != null) {
            // Uri.Builder encodes the parameter name. For isVoucher false the URL ends in
            // order?orderProduct%3AisVoucher=false.
            builder.appendQueryParameter("orderProduct:isVoucher",
                    String.valueOf(isVoucher));
        }

        String endpoint = builder.build().toString();

        GetOverviewResponseListener responseListener = new GetOverviewResponseListener();
        CustomJsonObjectRequest req = new CustomJsonObjectRequest(Request.Method.GET, endpoint, null, responseListener, responseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                return headers;
            }
        };

        req.setTag(this);
        RequestManager.getRequestQueue(mContext).add(req);
    }

    /**
     * orderId is appended as one encoded segment, so an id of "12/3" becomes order/12%2F3 and does
     * not add a second path segment.
     */
    public void cancelOrder(String orderId, CancelOrderListener listener) {
        if (!Account.isLoggedIn(mContext)) {
            listener.onFailed(ErrorLocalization.localize(mContext, "SessionExpired"));
            return;
        }

        mCancelOrderListener = listener;

        // The order is cancelled with an HTTP DELETE on /order/<id>.
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        builder.appendPath("order");
        builder.appendPath(orderId);

        String url = builder.build().toString();

        CancelOrderResponseListener cancelOrderResponseListener = new CancelOrderResponseListener();
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(
                Request.Method.DELETE, url, null, cancelOrderResponseListener, cancelOrderResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                return headers;
            }
        };

        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * The addresses returned are turned into models by OrderAddressHistoryResponseListener, not by
     * parseOrderDeliveryAddress.
     */
    public void orderHistory(OrderAddressHistoryListener listener) {
        if (!Account.isLoggedIn(mContext)) {
            listener.onFailed(ErrorLocalization.localize(mContext, "SessionExpired"));
            return;
        }

        mOrderAddressHistoryListener = listener;

        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        builder.appendPath("order");
        builder.appendPath("delivery");

        builder.appendQueryParameter("type", "address");
        String url = builder.build().toString();

        OrderAddressHistoryResponseListener responseListener = new OrderAddressHistoryResponseListener();
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(
                Request.Method.GET, url, null, responseListener, responseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                return headers;
            }
        };

        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * There is no login check here, though the Auth-Token header is still attached. The listener
     * goes into its own response object instead of a field, so overlapping lookups each answer
     * their own caller.
     */
    public void lookupAddress(String postalCode, String houseNumber, LookUpAddressListener listener) {
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        builder.appendPath("order");
        builder.appendPath("lookupaddressnl");

        builder.appendQueryParameter("postalCode", postalCode);
        builder.appendQueryParameter("houseNumber", houseNumber);

        String url = builder.build().toString();

        AddressLookupResponseListener responseListener = new AddressLookupResponseListener(listener);
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET, url, null, responseListener, responseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                return headers;
            }
        };

        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * Turns one order object into an OrderModel. Missing id, state or voucherPDF become empty
     * strings and a missing products array gives an empty list. A missing deliveryAddress throws
     * JSONException, and the caller turns that into a "ConnectionError" for the whole reply.
     */
    private OrderModel parseOrder(JSONObject orderObject) throws JSONException {
        // ID
        String id = orderObject.optString("id");

        // State
        String state = orderObject.optString("state");

        // Products
        ArrayList<ProductModel> products = new ArrayList<>();
        JSONArray productsArray = orderObject.optJSONArray("products");
        if (null != productsArray) {
            for (int i = 0; i < productsArray.length(); i++) {
                // Each products element must be a JSON object, otherwise getJSONObject throws and
                // the whole order fails to parse.
                ProductModel product = ProductController.parseProduct(productsArray.getJSONObject(i), true);
                products.add(product);
            }
        }

        // PDF
        String pdf = orderObject.optString("voucherPDF");

        // OrderDeliveryAddress
        JSONObject orderDeliveryAddressObject = orderObject.getJSONObject("deliveryAddress");
        OrderDeliveryAddressModel orderDeliveryAddress = parseOrderDeliveryAddress(orderDeliveryAddressObject);

        // Date, java works with milliseconds while epoch time stamps are in seconds
        long timeStamp = orderObject.optLong("date", 0) * 1000;
        // A missing date gives 0 and so the epoch itself. A value of 1600 seconds becomes
        // 1,600,000 ms.
        Date date = new Date(timeStamp);

        return new OrderModel(
                id,
                state,
                products,
                pdf,
                orderDeliveryAddress,
                date
        );
    }

    /**
     * Missing string fields become "" and a missing or non-numeric houseNumber becomes 0.
     * overRuledAddress is not read, so it keeps the model's own default.
     */
    protected OrderDeliveryAddressModel parseOrderDeliveryAddress(JSONObject orderDeliveryAddressObject) {
        OrderDeliveryAddressModel orderDeliveryAddress = new OrderDeliveryAddressModel();
        orderDeliveryAddress.title = orderDeliveryAddressObject.optString("title");
        orderDeliveryAddress.firstName = orderDeliveryAddressObject.optString("firstName");
        orderDeliveryAddress.infix = orderDeliveryAddressObject.optString("infix");
        orderDeliveryAddress.lastName = orderDeliveryAddressObject.optString("lastName");
        orderDeliveryAddress.street = orderDeliveryAddressObject.optString("street");
        orderDeliveryAddress.houseNumber = orderDeliveryAddressObject.optInt("houseNumber");
        orderDeliveryAddress.houseNumberAddition = orderDeliveryAddressObject.optString("houseNumberAddition");
        orderDeliveryAddress.postalCode = orderDeliveryAddressObject.optString("postalCode");
        orderDeliveryAddress.city = orderDeliveryAddressObject.optString("city");
        orderDeliveryAddress.state = orderDeliveryAddressObject.optString("state");
        orderDeliveryAddress.countryISO = orderDeliveryAddressObject.optString("countryISO");
        orderDeliveryAddress.phoneNumber = orderDeliveryAddressObject.optString("phoneNumber");
        orderDeliveryAddress.email = orderDeliveryAddressObject.optString("email");
        return orderDeliveryAddress;
    }


    /**
     * @param listener Let's the caller know if there is a pending order.
     */
    public void checkPendingOrders(final CheckPendingOrdersListener listener) {
        // The field is read when a pending order arrives, so a later call replaces the listener
        // for any check still in flight.
        mCheckPendingOrdersListener = listener;

        long epochNow = System.currentTimeMillis();
        // The timestamp lives in a private preferences file, so the throttle also holds across
        // controller instances and app restarts.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("OrderController", Context.MODE_PRIVATE);

        // Only make a backend call if the savedTime is -x- seconds ago. ms => seconds
        int seconds = 6;
        // 1000 * 6 = 6000 ms. It is compared with differences of System.currentTimeMillis().
        int deltaMillis = 1000 * seconds;
        // With no stored value savedTime is 0, so the first check ever always reaches the backend.
        long savedTime = sharedPreferences.getLong("savedTime", 0);
        // Example: the last check was at t. A call at t+4000 gives 4000 < 6000 and is skipped,
        // while a call at t+6000 queues a request. If the clock moved backwards the difference is
        // negative and the call is skipped.
        if (epochNow - savedTime >= deltaMillis) {
            // This replaces mPendingOrderListener, so an earlier direct getPendingOrders call
            // still waiting for its reply is then answered here instead.
            getPendingOrders(new GetPendingOrdersListener() {
                @Override
                public void onFailed(String errorMsg) {
                    Log.d(TAG, "No pending orders");
                }

                @Override
                public void onCompleted(OrderModel list) {
                    // A null model means there is no pending order, and in that case nothing is
                    // reported.
                    if (list != null) mCheckPendingOrdersListener.hasPendingOrder(list);
                }
            });
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The time is saved on every call, including skipped ones. Calls repeated less than 6 s
        // apart therefore keep moving the window forward and reach the backend only after a gap of
        // at least 6 s.
        editor.putLong("savedTime", epochNow);
        editor.apply();
    }


    /**
     * The reply arrives as raw text and is parsed here. Success is decided by the "status" field
     * in the body, not by the HTTP code.
     */
    protected class CreateResponseListener implements Response.Listener<String>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // parseVolleyError yields a key, which ErrorLocalization turns into text for the user.
            String errorMsg = Utils.parseVolleyError(mContext, error);
            mCreateListener.onFailed(ErrorLocalization.localize(mContext, errorMsg));
        }

        @Override
        public void onResponse(String message) {
            try {
                JSONObject resultObject = new JSONObject(message);

                // A body without an integer status, or one that is not valid JSON, throws and is
                // reported as "ConnectionError".
                int status = resultObject.getInt("status");
                if (200 == status) {
                    // All of result, order and id must be present; if any is missing,
                    // getJSONObject or getString throws and the catch below reports a failure.
                    String orderId = resultObject.getJSONObject("result").getJSONObject("order").getString("id");
                    mCreateListener.onCompleted(orderId);
                } else {
                    String errorMsg = resultObject.getString("message");
                    mCreateListener.onFailed(ErrorLocalization.localize(mContext, errorMsg));
                }
            } catch (final JSONException ex) {
                mCreateListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    /**
     * Parses the order list reply into OrderModel objects via parseOrder.
     */
    protected class GetOverviewResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            String errorMsg = Utils.parseVolleyError(mContext, error);
            mGetOrderOverviewListener.onFailed(ErrorLocalization.localize(mContext, errorMsg));
        }

        @Override
        public void onResponse(final JSONObject message) {
            try {
                int status = message.getInt("status");
                if (200 == status) {
                    JSONObject result = message.getJSONObject("result");
                    JSONArray ordersArray = result.getJSONArray("orders");
                    List<OrderModel> orders = new ArrayList<>();

                    for (int i = 0; i < ordersArray.length(); i++) {
                        JSONObject productObject = ordersArray.getJSONObject(i);
                        // Any order that fails parseOrder, for example one without a
                        // deliveryAddress, fails the whole list and no partial result is
                        // delivered.
                        OrderModel order = parseOrder(productObject);
                        orders.add(order);
                    }

                    mGetOrderOverviewListener.onCompleted(orders);
                } else {
                    String errorMsg = message.getString("message");
                    mGetOrderOverviewListener.onFailed(ErrorLocalization.localize(mContext, errorMsg));
                }
            } catch (final JSONException ex) {
                mGetOrderOverviewListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    /**
     * Delivers at most one pending order, which may be null.
     */
    protected class PendingOrdersResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            String errorMsg = Utils.parseVolleyError(mContext, error);
            mPendingOrderListener.onFailed(ErrorLocalization.localize(mContext, errorMsg));
        }

        @Override
        public void onResponse(final JSONObject message) {
            try {
                int status = message.getInt("status");
                if (200 == status) {
                    OrderModel order = null;
                    JSONObject result = message.getJSONObject("result");
                    // optJSONObject gives null when "order" is missing or is not an object, and
                    // that case is reported as success with a null order.
                    JSONObject orderObject = result.optJSONObject("order");
                    if (orderObject != null) {
                        order = parseOrder(orderObject);
                    }
                    mPendingOrderListener.onCompleted(order);
                } else {
                    String errorMsg = message.getString("message");
                    mPendingOrderListener.onFailed(ErrorLocalization.localize(mContext, errorMsg));
                }
            } catch (final JSONException ex) {
                mPendingOrderListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    /**
     * Success needs only status 200 in the reply body.
     */
    protected class CancelOrderResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            String errorMsg = Utils.parseVolleyError(mContext, error);
            mCancelOrderListener.onFailed(ErrorLocalization.localize(mContext, errorMsg));
        }

        @Override
        public void onResponse(final JSONObject message) {
            try {
                int status = message.getInt("status");
                if (200 == status) {
                    // No need to parse any message.
                    mCancelOrderListener.onCompleted();
                } else {
                    String errorMsg = message.getString("message");
                    mCancelOrderListener.onFailed(ErrorLocalization.localize(mContext, errorMsg));
                }
            } catch (final JSONException ex) {
                mCancelOrderListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    /**
     * Builds delivery address models directly from the history reply, copying a different set of
     * fields than parseOrderDeliveryAddress.
     */
    protected class OrderAddressHistoryResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            String errorMsg = Utils.parseVolleyError(mContext, error);
            mOrderAddressHistoryListener.onFailed(ErrorLocalization.localize(mContext, errorMsg));
        }

        @Override
        public void onResponse(final JSONObject message) {
            try {
                int status = message.getInt("status");
                if (200 == status) {
                    // The array sits at result.deliveryAddress. If it is missing the reply is
                    // reported as "ConnectionError".
                    JSONArray deliveryAddresses = message.getJSONObject("result").getJSONArray("deliveryAddress");
                    ArrayList<OrderDeliveryAddressModel> orders = new ArrayList<>();
                    for (int i = 0; i < deliveryAddresses.length(); i++) {
                        JSONObject delAdressObject = (JSONObject) deliveryAddresses.get(i);
                        OrderDeliveryAddressModel order = new OrderDeliveryAddressModel();
                        // These fields default to "" and houseNumber to 0. Title, state and email
                        // are not read and keep the model's defaults.
                        order.lastName = delAdressObject.optString("lastName");
                        order.street = delAdressObject.optString("street");
                        order.houseNumber = delAdressObject.optInt("houseNumber", 0);
                        order.postalCode = delAdressObject.optString("postalCode");
                        order.city = delAdressObject.optString("city");
                        order.countryISO = delAdressObject.optString("countryISO");


                        // With a null fallback, a missing first name, infix, addition or phone
                        // number stays null. createNewOrder then omits infix and the addition and
                        // sends the fixed phone string, but a null firstName would fail in
                        // createNewOrder.
                        order.firstName = delAdressObject.optString("firstName",null);
                        order.infix = delAdressObject.optString("infix", null);
                        order.houseNumberAddition = delAdressObject.optString("houseNumberAddition", null);
                        order.phoneNumber = delAdressObject.optString("phoneNumber", null);

                        // A missing flag is read as false.
                        order.overRuledAddress = delAdressObject.optBoolean("overRuledAddress", false);

                        orders.add(order);
                    }

                    mOrderAddressHistoryListener.onCompleted(orders);
                } else {
                    String errorMsg = message.getString("message");
                    mOrderAddressHistoryListener.onFailed(ErrorLocalization.localize(mContext, errorMsg));
                }
            } catch (final JSONException ex) {
                mOrderAddressHistoryListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    /**
     * Unlike the other response classes, this one keeps its own listener, so it is not affected by
     * later calls.
     */
    protected class AddressLookupResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        private LookUpAddressListener mListener = null;

        protected AddressLookupResponseListener(LookUpAddressListener lookUpAddressListener) {
            mListener = lookUpAddressListener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            String errorMsg = Utils.parseVolleyError(mContext, error);
            mListener.onFailed(ErrorLocalization.localize(mContext, errorMsg));
        }

        @Override
        public void onResponse(JSONObject message) {
            try {
                int status = message.getInt("status");
                if (200 == status) {
                    JSONObject result = message.getJSONObject("result");
                    // The result object is required, but a missing street or city becomes an empty
                    // string.
                    String street = result.optString("street");
                    String city = result.optString("city");
                    mListener.onCompleted(street, city);
                } else {
                    String errorMsg = message.getString("message");
                    mListener.onFailed(ErrorLocalization.localize(mContext, errorMsg));
                }
            } catch (final JSONException ex) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }

    }
}
