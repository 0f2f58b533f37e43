/*
 * Fetches a shop order's payment data over Volley. Each public call builds a URL from the
 * configured shop base, the version and the order path segments, then sends an authenticated GET
 * tagged with this controller. An inner response listener parses the JSON into a
 * PaymentMethodModel and reports to the caller's listener. Caller listeners are held in fields, so
 * a newer call of the same kind also receives the replies to an earlier call still pending. stop()
 * cancels every request still queued under this controller's tag.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.six.SXAuth;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentController {

	private static final String TAG = "OrderController";

	protected Context mContext;

	protected GetPaymentMethodListener mGetPaymentMethodListener;
	protected GetPaymentsListener mGetPaymentsListener;

	public PaymentController(Context context) {
		mContext = context;
	}

	/**
	 * cancel pending requests on this controller
	 */
	public void stop() {
		// This cancels both request kinds, because both builders tag their request with this
		// instance.
		RequestManager.getRequestQueue(mContext).cancelAll(this);
	}

	/**
	 * do request to load payment methods
	 */

	public void getPayments(String orderId, GetPaymentsListener listener) {
		mGetPaymentsListener = listener;

		// SHOP_URL is a format string filled in with SHOP_VERSION; the path then becomes
		// base/order/{orderId}/payment, and appendPath encodes each segment.
		Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
		builder.appendPath("order");
		builder.appendPath(orderId);
		builder.appendPath("payment");
		String url = builder.build().toString();

		GetPaymentsResponseListener responseListener = new GetPaymentsResponseListener();
		CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET, url, null, responseListener, responseListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<>();
				// getHeaders runs when Volley sends the request, so the auth token is read at send
				// time rather than when the request is built.
				headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
				return headers;
			}
		};
		request.setTag(this);
		// Marking the cached entry as fully expired makes Volley fetch from the network instead of
		// serving a stored reply.
		RequestManager.getRequestQueue(mContext).getCache().invalidate(request.getCacheKey(), true);
		RequestManager.getRequestQueue(mContext).add(request);
	}

	/**
	 * Note the argument order: the method comes first, the order second. The URL goes one segment
	 * deeper than getPayments: base/order/{order}/payment/{paymentMethod}.
	 */
	public void getPaymentMethod(String paymentMethod, String order, GetPaymentMethodListener listener) {
		mGetPaymentMethodListener = listener;

		Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
		builder.appendPath("order");
		builder.appendPath(order);
		builder.appendPath("payment");
		builder.appendPath(paymentMethod);
		String url = builder.build().toString();

		GetPaymentMethodResponseListener responseListener = new GetPaymentMethodResponseListener();
		CustomJsonObjectRequest request = new CustomJsonObjectRequest(
				Request.Method.GET,
				url,
				null,
				responseListener,
				responseListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<>();
				headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
				return headers;
			}
		};
		request.setTag(this);
		RequestManager.getRequestQueue(mContext).getCache().invalidate(request.getCacheKey(), true);
		RequestManager.getRequestQueue(mContext).add(request);
	}

	/**
	 * Requires result.method.payment.redirect at every level: getJSONObject throws on any missing
	 * level, and the catch then reports the localized ConnectionError. Leaf fields use opt*, so
	 * absent strings become empty and isInteractive defaults to false.
	 */
	protected class GetPaymentMethodResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

		@Override
		public void onResponse(JSONObject response) {
			try {
				if (response.getInt("status") == 200) {

					JSONObject responseObj = response.getJSONObject("result");

					JSONObject paymentMethod = responseObj.getJSONObject("method");
					JSONObject payment = paymentMethod.getJSONObject("payment");
					JSONObject redirect = payment.getJSONObject("redirect");

					PaymentMethodModel paymentMethodModel = new PaymentMethodModel();
					paymentMethodModel.currencyId = paymentMethod.optString("currencyId");
					paymentMethodModel.amount = paymentMethod.optString("requestedAmount");
					paymentMethodModel.state = paymentMethod.optString("state");
					paymentMethodModel.paymentType = payment.optString("type");
					paymentMethodModel.paymentIsInteractive = payment.optBoolean("isInteractive", false);
					paymentMethodModel.paymentRedirectUrl = redirect.optString("url");
					paymentMethodModel.paymentRedirectMethod = redirect.optString("method");
					paymentMethodModel.paymentRedirectParams = redirect.optString("params");

					mGetPaymentMethodListener.onCompleted(paymentMethodModel);
				} else
					mGetPaymentMethodListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
			} catch (JSONException e) {
				mGetPaymentMethodListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// Utils.parseVolleyError reduces transport errors to a string before localization.
			mGetPaymentMethodListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
		}
	}

	/**
	 * Fills only currency, amount, state and options; the payment and redirect fields of the model
	 * stay null or false.
	 */
	protected class GetPaymentsResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

		@Override
		public void onResponse(JSONObject response) {
			try {
				if (response.getInt("status") == 200) {

					JSONObject responseObj = response.getJSONObject("result");

					JSONObject paymentMethod = responseObj.getJSONObject("method");

					PaymentMethodModel paymentMethodModel = new PaymentMethodModel();
					paymentMethodModel.currencyId = paymentMethod.optString("currencyId");
					paymentMethodModel.amount = paymentMethod.optString("requestedAmount");
					paymentMethodModel.state = paymentMethod.optString("state");

					ArrayList<String> options = new ArrayList<>();
					JSONArray jsonArray = null;
					// options is optional: a missing or non-array value leaves the list empty
					// rather than failing the whole response.
					try {
						jsonArray = paymentMethod.getJSONArray("options");
					} catch (JSONException e) { //nop
					}

					if (jsonArray != null) {
						for (int i = 0; i < jsonArray.length(); i++) {
							// Each element is stored as its toString text, so an object element is
							// kept as JSON text.
							options.add(jsonArray.get(i).toString());
						}
					}
					paymentMethodModel.options = options;

					mGetPaymentsListener.onCompleted(paymentMethodModel);
				} else
					mGetPaymentsListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
			} catch (JSONException e) {
				mGetPaymentsListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			mGetPaymentsListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
		}
	}

	/**
	 * Receives either a parsed model or a localized error message for each delivered reply.
	 */
	public interface GetPaymentMethodListener {
		public void onCompleted(PaymentMethodModel paymentMethodModel);

		public void onFailed(String msg);
	}

	public interface GetPaymentsListener {
		public void onCompleted(PaymentMethodModel paymentMethodModel);

		public void onFailed(String msg);
	}
}
