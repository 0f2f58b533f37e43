/*
 * Manages a shopping cart held on the server, whose id the app keeps in the private
 * SharedPreferences file "Cart" under the key "cartId". Public methods build a URL from the
 * configured shop base URL and version, then queue a Volley request tagged with this controller.
 * Inner handler classes receive each response, parse its JSON, save the cart id and report back
 * through the listener stored for that kind of call. Adding a product, or loading the cart with no
 * stored id, creates a cart first. A stored id that the server answers with 404 is dropped and
 * replaced by a new cart.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.six.SXAuth;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartController {
    private static final String TAG = "CartController";
    private static final String PREFS_NAME = "Cart";
    private Context mContext;
    /**
     * Each listener field holds the listener of the most recent call of its kind, and handlers
     * read the field only when the response arrives. So if the same method is called twice before
     * the first answer, both results go to the second listener.
     */
    private CartController.CartControllerListener mAddProductControllerListener;
    private CartController.CartControllerListener mRemoveProductControllerListener;
    private CartController.CartControllerListener mEditProductControllerListener;
    /**
     * Also replaced when CartAddProductResponseListener reloads the cart after a successful add,
     * so a loadShoppingCart still in flight reports to that reload's listener.
     */
    private CartController.GetCartControllerListener mGetCartControllerListener;
    /**
     * Set by createShoppingCart, which addProduct, loadShoppingCart and both get-cart handlers
     * call internally, each wrapping its own listener.
     */
    private CartController.GetCartControllerListener mCreateCartControllerListener;
    private CartController.CartControllerListener mBindCartControllerListener;

    public CartController(Context context) {
        this.mContext = context;
    }

    /**
     * Adds a quantity of a product to the stored cart, creating a cart first when no id is saved.
     * The result reaches the listener only after a successful add and the cart reload that follows
     * it.
     */
    public void addProduct(final String productId, final int quantity, CartController.CartControllerListener listener) {
        this.mAddProductControllerListener = listener;
        // if we already have a cart id, directly add product to cart
        if (CartController.hasCart(mContext)) {
            this.addProductWithCard(CartController.getCartId(mContext), productId, quantity);
        }
        // otherwise, we have to create a cart first
        else {
            // CreateCartResponseHandler saves the new id before calling onCompleted, so later
            // calls find hasCart true and skip this branch.
            createShoppingCart(new GetCartControllerListener() {
                @Override
                public void onFailed(String errorMessage) {
                    mAddProductControllerListener.onFailed(errorMessage);
                }

                @Override
                public void onCompleted(CartModel cart) {
                    addProductWithCard(cart.getId(), productId, quantity);
                }
            });
        }
    }

    /**
     * Posts the quantity to the path segments cart/{cartId}/{productId}. For example, cartId "c1"
     * and productId "p9" append the segments "cart", "c1" and "p9" to the shop base URL.
     */
    protected void addProductWithCard(String cartId, final String productId, final int quantity) {
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        builder.appendPath("cart");
        builder.appendPath(cartId);
        builder.appendPath(productId);

        String url = builder.build().toString();

        Log.d(TAG, String.format("adding product with id %s to cart with id: %s", productId, cartId));

        // One handler instance class serves as both the success and the error listener. The
        // success body arrives as a String and is parsed to JSON inside the handler.
        CustomStringRequest request = new CustomStringRequest(Request.Method.POST, url, new CartAddProductResponseListener(), new CartAddProductResponseListener()) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // "quantity" of the product, which should be added to the card
                Map<String, String> params = new HashMap<>();
                // The int becomes a form value, e.g. quantity 3 is sent as "3".
                params.put("quantity", quantity + "");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // only provide auth-token if we are logged in
                if (Account.isLoggedIn(mContext)) {
                    // Auth token
                    headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }

                return headers;
            }
        };
        // The tag lets stop() cancel this request together with every other request this
        // controller queued.
        request.setTag(this);

        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * Deletes one product line at cart/{cartId}/{productId}/{partnerId}. It reads the stored cart
     * id without checking hasCart, so it expects a cart to have been created or loaded already.
     */
    public void removeProduct(final String productId, final String partnerId, CartController.CartControllerListener listener) {
        this.mRemoveProductControllerListener = listener;
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        builder.appendPath("cart");
        builder.appendPath(getCartId(mContext));
        builder.appendPath(productId);
        builder.appendPath(partnerId);
        String url = builder.build().toString();

        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.DELETE, url, null, new RemoveProductResponseListener(), new RemoveProductResponseListener()) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // only provide auth-token if we are logged in
                if (Account.isLoggedIn(mContext)) {
                    // Auth token
                    headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return headers;
            }
        };
        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * Sends the product's new quantity with PUT to the same cart/{cartId}/{productId}/{partnerId}
     * path that removeProduct uses. Like removeProduct, it expects a stored cart id.
     */
    public void editProduct(final String productId, final String partnerId, final int quantity, CartController.CartControllerListener listener) {
        this.mEditProductControllerListener = listener;
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        builder.appendPath("cart");
        builder.appendPath(getCartId(mContext));
        builder.appendPath(productId);
        builder.appendPath(partnerId);
        String url = builder.build().toString();

        CustomStringRequest request = new CustomStringRequest(Request.Method.PUT, url, new CartEditProductResponseListener(), new CartEditProductResponseListener()) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // new "quantity" of the product in the cart
                Map<String, String> params = new HashMap<>();
                params.put("quantity", String.valueOf(quantity));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // only provide auth-token if we are logged in
                if (Account.isLoggedIn(mContext)) {
                    // Auth token
                    headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return headers;
            }
        };
        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * Loads the cart in one of three ways. A logged-in user gets the account's cart list, and the
     * first cart is used. A guest with a stored id gets that cart. A guest without an id gets a
     * newly created cart. Every path ends in mGetCartControllerListener.
     */
    public void loadShoppingCart(CartController.GetCartControllerListener listener) {
        this.mGetCartControllerListener = listener;

        // if the user is already logged in, load the latest shopping cart
        if (Account.isLoggedIn(mContext)) {
            // The bare "cart" path, with no id, asks for the account's carts;
            // GetCartListResponseListener picks the first one or creates a cart when the list is
            // empty.
            Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
            builder.appendPath("cart");
            String url = builder.build().toString();

            // build request
            CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET, url, null, new GetCartListResponseListener(), new GetCartListResponseListener()) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    // Auth token
                    headers.put("Auth-Token", Account.getAuthToken(mContext));
                    return headers;
                }
            };
            request.setTag(this);
            // Turning off Volley's cache makes each load ask the server, so item counts reflect
            // changes made by add, edit or remove.
            request.setShouldCache(false);
            // add it to the RequestQueue
            RequestManager.getRequestQueue(mContext).add(request);
        }
        // if the user is not logged in, load the shopping cart of the user (if available)
        else {
            // Guest path: the saved id points at the cart this device created earlier.
            if (CartController.hasCart(mContext)) {
                Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
                builder.appendPath("cart");
                builder.appendPath(getCartId(mContext));
                String url = builder.build().toString();

                // build request
                CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET, url, null, new GetCartResponseListener(), new GetCartResponseListener());
                request.setShouldCache(false);
                request.setTag(this);
                // add it to the RequestQueue
                RequestManager.getRequestQueue(mContext).add(request);
            }
            // if we do not have a cart id for the user, create a cart
            else {
                // The wrapper reads mGetCartControllerListener when the create call answers, so it
                // forwards to whatever listener the field holds at that moment.
                this.createShoppingCart(new GetCartControllerListener() {
                    @Override
                    public void onFailed(String errorMessage) {
                        mGetCartControllerListener.onFailed(errorMessage);
                    }

                    @Override
                    public void onCompleted(CartModel cart) {
                        mGetCartControllerListener.onCompleted(cart);
                    }
                });
            }
        }
    }

    /**
     * Creates an empty cart with a POST to "cart" and no body. The auth token is added only for a
     * logged-in user. On success CreateCartResponseHandler saves the returned id and updates the
     * menu count.
     */
    protected void createShoppingCart(GetCartControllerListener listener) {
        this.mCreateCartControllerListener = listener;
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        builder.appendPath("cart");
        String url = builder.build().toString();

        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST, url, null, new CreateCartResponseHandler(), new CreateCartResponseHandler()) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // only provide auth-token if we are logged in
                if (Account.isLoggedIn(mContext)) {
                    // Auth token
                    headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return headers;
            }
        };
        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * Attaches the stored cart to the logged-in account with a PUT to cart/{cartId}. It needs both
     * a stored id and a logged-in user.
     */
    public void bindCurrentShoppingCart(CartController.CartControllerListener listener) {
        this.mBindCartControllerListener = listener;
        // only if we already have a cart, we should bind it to the users account
        if (CartController.hasCart(mContext) && Account.isLoggedIn(mContext)) {
            Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
            builder.appendPath("cart");
            builder.appendPath(getCartId(mContext));
            String url = builder.build().toString();

            CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.PUT, url, null, new BindCartResponseHandler(), new BindCartResponseHandler()) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    // Auth token
                    headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                    return headers;
                }
            };
            request.setTag(this);
            RequestManager.getRequestQueue(mContext).add(request);
        } else {
            Log.e(TAG, "No cart found or no account logged in");
            // This failure is delivered synchronously, inside this call, before any request is
            // made.
            mBindCartControllerListener.onFailed(ErrorLocalization.localize(mContext, "Shopping cart not found"));
        }
    }

    /**
     * Cancels every request queued with this controller as its tag, so their handlers, and the
     * listeners behind them, are not called.
     */
    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    /**
     * Turns the "cart" array of a result into models, keeping their order. An empty array yields
     * an empty list. Any malformed entry throws JSONException, which the calling handler reports
     * as "ConnectionError".
     */
    protected ArrayList<CartModel> parseResult(JSONObject resultObject) throws JSONException {
        JSONArray cartArray = resultObject.getJSONArray("cart");
        ArrayList<CartModel> cartList = new ArrayList<>();

        for (int i = 0; i < cartArray.length(); ++i) {
            JSONObject cartObject = cartArray.getJSONObject(i);
            cartList.add(parseCartObject(cartObject));
        }

        return cartList;
    }

    /**
     * Builds a CartModel from one cart object. Products come grouped by partner: each entry of
     * "products" holds one partner, that partner's handling costs and the partner's own "products"
     * array of cart lines.
     */
    protected CartModel parseCartObject(JSONObject cartObject) throws JSONException {
        // create new cart
        CartModel cart = new CartModel(cartObject.getString("id"));

        // fill the cart with products
        JSONArray productsArray = cartObject.optJSONArray("products");
        // A missing "products" array yields a cart with its id and no partners rather than an
        // error.
        if (productsArray != null) {
            for (int i = 0; i < productsArray.length(); ++i) {
                JSONObject productObject = productsArray.getJSONObject(i);

                // parse partner object
                CartPartnerModel partner = new CartPartnerModel();
                // All three cost objects are required, since getJSONObject throws if one is
                // absent. Inside them, a missing price defaults to 0 and a missing
                // hasExternalPayment defaults to false.
                JSONObject shippingCostsObject = productObject.getJSONObject("shippingCosts");
                partner.shippingCosts = new CartHandlingCostsModel(shippingCostsObject.optInt("price", 0), shippingCostsObject.optBoolean("hasExternalPayment", false));
                JSONObject reservationCostsObject = productObject.getJSONObject("reservationCosts");
                partner.reservationCosts = new CartHandlingCostsModel(reservationCostsObject.optInt("price", 0), reservationCostsObject.optBoolean("hasExternalPayment", false));
                JSONObject administrationCostsObject = productObject.getJSONObject("administrationCosts");
                partner.administrationCosts = new CartHandlingCostsModel(administrationCostsObject.optInt("price", 0), administrationCostsObject.optBoolean("hasExternalPayment", false));

                partner.phoneNumberRequired = productObject.optBoolean("phoneNumberRequired", false);
                partner.partner = PartnerController.parsePartnerDetail(productObject.getJSONObject("partner"));

                // parse products of the cart of the partner
                partner.products = new ArrayList<>();
                // Each line carries its own "id", separate from the product's id, together with
                // the quantity and the nested product.
                JSONArray cartProductsArray = productObject.getJSONArray("products");
                for (int j = 0; j < cartProductsArray.length(); ++j) {
                    JSONObject cartProductObject = cartProductsArray.getJSONObject(j);
                    // parse product
                    String internalId = cartProductObject.getString("id");
                    ProductModel product = ProductController.parseProduct(cartProductObject.getJSONObject("product"), true);
                    int quantity = cartProductObject.getInt("quantity");
                    // "misc" is optional, so null is passed when it is absent.
                    CartProductModel cartProduct = new CartProductModel(internalId, quantity, product, cartProductObject.optJSONObject("misc"));

                    // add product to list of products
                    partner.products.add(cartProduct);
                }

                // add partner to cart
                cart.addPartnerToCart(partner);
            }
        }

        return cart;
    }

    /**
     * Tests only whether the key exists, not what it holds; logout removes the key, which makes
     * this return false.
     */
    public static boolean hasCart(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.contains("cartId");
    }

    /**
     * Returns null when no cart id has been saved.
     */
    public static String getCartId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("cartId", null);
    }

    /**
     * Removes only the cart id. Because apply updates the in-memory preferences at once, hasCart
     * returns false right after this call, even before the disk write finishes.
     */
    public static void logout(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.remove("cartId");
        editor.apply();
    }

    /**
     * Handles the logged-in cart-list response, using the first cart or creating one when the list
     * is empty.
     */
    protected class GetCartListResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            mGetCartControllerListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                int status = response.getInt("status");

                // The JSON "status" field is checked apart from the HTTP code; any value other
                // than 200 is reported using the response's "message".
                if (status == 200) {
                    JSONObject resultObject = response.getJSONObject("result");
                    ArrayList<CartModel> carts = parseResult(resultObject);

                    // if we already have a cart for this user, load it
                    if (carts.size() > 0) {
                        // save the first cart id in our shared preferences, it should be the only available cart id
                        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
                        // This replaces any id saved earlier, including a guest cart's id, so
                        // later add, edit and remove calls use the account's first cart.
                        editor.putString("cartId", carts.get(0).getId());
                        editor.apply();

                        Log.d(TAG, "Loaded cart with id: " + carts.get(0).getId() + "'");
                        MenuCountItemHelper.updateCartItems(mContext, carts.get(0));
                        mGetCartControllerListener.onCompleted(carts.get(0));
                    }
                    // if we do not have a cart, create a cart
                    else {
                        // An empty list means the account has no cart yet; the created cart's id
                        // gets saved by CreateCartResponseHandler.
                        createShoppingCart(new GetCartControllerListener() {
                            @Override
                            public void onFailed(String errorMessage) {
                                mGetCartControllerListener.onFailed(ErrorLocalization.localize(mContext, errorMessage));
                            }

                            @Override
                            public void onCompleted(CartModel cart) {
                                mGetCartControllerListener.onCompleted(cart);
                            }
                        });
                    }
                } else {
                    Log.e(TAG, response.getString("message"));
                    mGetCartControllerListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse cart " + e.getMessage());
                // Covers a missing status, result or message and any malformed cart, all reported
                // under the "ConnectionError" key.
                mGetCartControllerListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    /**
     * Handles fetching the guest's stored cart by id and recovers when the server no longer knows
     * that id.
     */
    protected class GetCartResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // The stale id is cleared before the create call. If the create then fails, the
                // next load takes the create branch instead of retrying the dead id.
                CartController.logout(mContext);
                // the stored cart no longer exists, create a new one
                createShoppingCart(new GetCartControllerListener() {
                    @Override
                    public void onFailed(String errorMessage) {
                        mGetCartControllerListener.onFailed(ErrorLocalization.localize(mContext, errorMessage));
                    }

                    @Override
                    public void onCompleted(CartModel cart) {
                        mGetCartControllerListener.onCompleted(cart);
                    }
                });
            } else {
                // Any other failure, including one with no network response, is passed on as a
                // parsed, localized Volley error.
                mGetCartControllerListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
            }
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                int status = response.getInt("status");
                if (status == 200) {
                    JSONObject resultObject = response.getJSONObject("result");
                    // Here "result.cart" is a single object, unlike the array that parseResult
                    // reads.
                    CartModel cart = parseCartObject(resultObject.getJSONObject("cart"));

                    // save the cart id in our shared preferences
                    SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("cartId", cart.getId());
                    editor.apply();


                    MenuCountItemHelper.updateCartItems(mContext, cart);
                    mGetCartControllerListener.onCompleted(cart);
                } else {
                    Log.e(TAG, response.getString("message"));
                    mGetCartControllerListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                mGetCartControllerListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    /**
     * Completes createShoppingCart by saving the new id and updating the menu count before
     * notifying the caller's wrapper.
     */
    protected class CreateCartResponseHandler implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            mCreateCartControllerListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                int status = response.getInt("status");
                if (status == 200) {
                    JSONObject resultObject = response.getJSONObject("result");
                    CartModel cart = parseCartObject(resultObject.getJSONObject("cart"));

                    // save the new cart id in our shared preferences
                    SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
                    editor.putString("cartId", cart.getId());
                    editor.apply();

                    MenuCountItemHelper.updateCartItems(mContext, cart);
                    mCreateCartControllerListener.onCompleted(cart);
                } else {
                    Log.e(TAG, response.getString("message"));
                    mCreateCartControllerListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                mCreateCartControllerListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    /**
     * Reports the bind result; the response body is not parsed beyond its status and message.
     */
    protected class BindCartResponseHandler implements Response.Listener<JSONObject>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            mBindCartControllerListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                int status = response.getInt("status");
                if (status == 200) {
                    mBindCartControllerListener.onCompleted();
                } else {
                    mBindCartControllerListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                mBindCartControllerListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    /**
     * Reports the removal result without reloading the cart, so the menu item count is not
     * refreshed here.
     */
    protected class RemoveProductResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            mRemoveProductControllerListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                int status = response.getInt("status");

                if (status == 200) {
                    mRemoveProductControllerListener.onCompleted();
                } else {
                    mRemoveProductControllerListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                mRemoveProductControllerListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    /**
     * After a successful add, reloads the cart so the menu count can be refreshed before the add
     * listener is told.
     */
    protected class CartAddProductResponseListener implements Response.Listener<String>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            mAddProductControllerListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String responseString) {
            try {
                JSONObject response = new JSONObject(responseString);
                int status = response.getInt("status");
                if (status == 200) {
                    // reload the cart to refresh the item count; the product was added either way
                    loadShoppingCart(new GetCartControllerListener() {
                        @Override
                        public void onFailed(String errorMessage) {
                            mAddProductControllerListener.onCompleted();
                        }

                        @Override
                        public void onCompleted(CartModel cart) {
                            MenuCountItemHelper.updateCartItems(mContext, cart);
                            mAddProductControllerListener.onCompleted();
                        }
                    });
                } else {
                    Log.e(TAG, response.getString("message"));
                    mAddProductControllerListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                mAddProductControllerListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    /**
     * Reports the edit result only; unlike adding a product, no reload follows, so the menu count
     * stays as it was.
     */
    protected class CartEditProductResponseListener implements Response.Listener<String>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            mEditProductControllerListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String responseString) {
            try {
                JSONObject response = new JSONObject(responseString);
                int status = response.getInt("status");
                if (status == 200) {
                    mEditProductControllerListener.onCompleted();
                } else {
                    mEditProductControllerListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                mEditProductControllerListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    /**
     * Used by add, remove, edit and bind, which report success without a cart.
     */
    public interface CartControllerListener {
        void onFailed(String errorMessage);

        void onCompleted();
    }

    /**
     * Used by loading and creating, which return the parsed cart on success.
     */
    public interface GetCartControllerListener {
        void onFailed(String errorMessage);

        void onCompleted(CartModel cart);
    }
}
