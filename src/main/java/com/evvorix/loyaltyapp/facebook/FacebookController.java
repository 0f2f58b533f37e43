/*
 * Connects the signed-in loyalty account to Facebook and trades a Facebook login for the backend's
 * own auth token, using Facebook's login SDK and Volley requests against the configured auth base
 * URL. The usual path is connect, then a Graph "me" request, then getAuthToken, whose response
 * listener saves the backend token through SXAuth and reports back through callback interfaces.
 * getAuthToken also saves the Facebook access token, user id and optional business token in the
 * "Facebook" preferences file, and addConnect and checkConnect read them back from there, so those
 * calls rely on an earlier getAuthToken. Every request is tagged with this controller so stop can
 * cancel all of them at once.
 */
package com.evvorix.loyaltyapp.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.six.SXAuth;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookController {

    /**
     * Used for config lookup, preferences, resource strings and the shared request queue, so it
     * must stay valid for as long as requests are in flight.
     */
    private Context mContext;
    public static final String TAG = "FacebookController";
    /**
     * Name of the private preferences file that holds the three Facebook values keyed by the
     * constants below.
     */
    private static final String PREFS_NAME = "Facebook";
    private static final String PREFS_AUTHTOKEN = "authToken";
    private static final String PREFS_FB_ID = "facebookId";
    private static final String PREFS_TOKEN_FOR_BUSINESS = "tokenForBusiness";

    public FacebookController(Context context) {
        mContext = context;
    }

    /**
     * Cancels every queued or running request tagged with this instance, which covers all four
     * request methods here, because each one sets its tag to this controller.
     */
    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(FacebookController.this);
    }

    /**
     * Posts the Facebook credentials to auth/facebook/authtoken so the backend returns its own
     * token; a 404 means no account is linked to this Facebook id and is reported through
     * onNoLoginFound.
     */
    public void getAuthToken(final String accessToken, final String facebookId, final String tokenForBusiness, OnGetAuthToken listener) {
        final Uri.Builder builder = Uri.parse(Config.getInstance(mContext).SIX_AUTH_URL()).buildUpon();
        builder.appendPath("auth");
        builder.appendPath("facebook");
        builder.appendPath("authtoken");
        // The three values are saved before the request is sent, so they stay saved even if it
        // fails; addConnect and checkConnect later read these saved copies.
        storeFBAuthToken(mContext, accessToken);
        storeFBId(mContext, facebookId);
        storeFBTokenForBusiness(mContext, tokenForBusiness);
        final GetAuthTokenResponseListener responseListener = new GetAuthTokenResponseListener(listener);
        StringRequest request = new StringRequest(StringRequest.Method.POST, builder.build().toString(), responseListener, responseListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("accessToken", accessToken);
                params.put("facebookId", facebookId);
                // A null business token is left out of the form rather than sent as a value.
                if (tokenForBusiness != null) params.put("tokenForBusiness", tokenForBusiness);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The backend token is attached only when an account session already exists;
                // during a first Facebook sign-in no header is sent.
                if (Account.isLoggedIn(mContext)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                 return headers;
            }
        };
        request.setTag(FacebookController.this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * Links the Facebook identity saved by the last getAuthToken call to the logged-in account
     * with a POST to auth/facebook/connect.
     */
    public void addConnect(final OnAddConnect listener) {
        final Uri.Builder builder = Uri.parse(Config.getInstance(mContext).SIX_AUTH_URL()).buildUpon();
        builder.appendPath("auth");
        builder.appendPath("facebook");
        builder.appendPath("connect");
        final AddConnectResponseListener responseListener = new AddConnectResponseListener(listener);

        StringRequest request = new StringRequest(StringRequest.Method.POST, builder.build().toString(), responseListener, responseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return headers;
            }
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // These values come from preferences, not from parameters, so they are whatever
                // getAuthToken last stored, or null after logout or if it never ran.
                params.put("accessToken", getFBAuthToken(mContext));
                params.put("facebookId", getFBId(mContext));
                // Omitted when no business token is stored, matching the rule in getAuthToken.
                if (getFBTokenForBusiness(mContext) != null) params.put("tokenForBusiness", getFBTokenForBusiness(mContext));
                return params;
            }
        };
        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * Removes the Facebook link from the account with a DELETE on the same connect path that
     * addConnect posts to; no form body is sent.
     */
    public void deleteConnect(final OnDeleteConnect listener) {
        final Uri.Builder builder = Uri.parse(Config.getInstance(mContext).SIX_AUTH_URL()).buildUpon();
        builder.appendPath("auth");
        builder.appendPath("facebook");
        builder.appendPath("connect");
        final DeleteConnectResponseListener responseListener = new DeleteConnectResponseListener(listener);

        StringRequest request = new StringRequest(StringRequest.Method.DELETE, builder.build().toString(), responseListener, responseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return headers;
            }
        };
        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * Asks auth/facebook/check whether the saved Facebook id is linked; this GET carries the id as
     * a query parameter and sends no Auth-Token header.
     */
    public void checkConnect(final OnCheckConnect listener) {
        final Uri.Builder builder = Uri.parse(Config.getInstance(mContext).SIX_AUTH_URL()).buildUpon();
        builder.appendPath("auth");
        builder.appendPath("facebook");
        builder.appendPath("check");
        builder.appendQueryParameter("facebookId", getFBId(mContext));

        final CheckConnectResponseListener responseListener = new CheckConnectResponseListener(listener);

        StringRequest request = new StringRequest(StringRequest.Method.GET, builder.build().toString(), responseListener, responseListener) {

        };
        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }


    /**
     * Starts the Facebook login from the given fragment; the caller must forward the fragment's
     * activity results to callbackManager or the registered callback never fires.
     */
    public void connect(Fragment f, CallbackManager callbackManager, OnFacebookConnect listener) {
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        final AccessToken accessToken =  loginResult.getAccessToken();
                        // On a successful login, the profile fields are fetched first so that the
                        // business token, when Facebook returns one, can be sent along with the
                        // access token.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        String tokenForBusiness = null;
                                        // optString with a null fallback keeps tokenForBusiness
                                        // null when the key is missing, so getAuthToken then
                                        // leaves it out of the request.
                                        if (object != null && object.has("token_for_business")) {
                                            tokenForBusiness = object.optString("token_for_business", null);
                                        }
                                        getAuthToken(accessToken.getToken(), accessToken.getUserId(), tokenForBusiness,
                                                new OnGetAuthToken() {
                                                    @Override
                                                    public void onCompleted() {
                                                        listener.onCompleted();
                                                    }

                                                    @Override
                                                    public void onFailed(String error_message) {
                                                        listener.onFailed(error_message);
                                                    }
                                                    @Override
                                                    public void onNoLoginFound() {
                                                        // Hands the caller the Graph profile object, which
                                                        // may be null, so it can start a sign-up with the
                                                        // Facebook data when the backend knows no such user.
                                                        listener.onNoLoginFound(object);
                                                    }
                                                });
                                    }
                                });
                        Bundle parameters = new Bundle();
                        // The requested Graph fields come from a string resource, so changing
                        // which profile data is fetched needs no code change.
                        parameters.putString("fields", mContext.getResources().getString(R.string.facebook_app_fields));
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException error) {
                        // An authorization failure clears the saved Facebook values and the SDK
                        // session, so the next attempt starts clean; every error, of any kind,
                        // then reaches the listener as the same localized message.
                        if (error instanceof FacebookAuthorizationException) {
                            logout(mContext);
                        }
                        listener.onFailed(mContext.getResources().getString(R.string.la_login_facebook_exception));
                    }
                });
        // Logging out before logging in clears any earlier SDK session and saved values, so a
        // stale token or id cannot mix with the new login.
        logout(mContext);
        // The permissions resource is passed as a single list entry, so it must hold exactly one
        // permission name as the SDK expects it.
        LoginManager.getInstance().logInWithReadPermissions(f, Arrays.asList(mContext.getResources().getString(R.string.facebook_app_permissions)));
    }

    /**
     * Android treats putString with a null value as a removal, so storing a null token clears the
     * key and the getter returns null again.
     */
    private static void storeFBAuthToken(Context context, String authToken) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_AUTHTOKEN, authToken);
        // commit writes synchronously, so the value is on disk before getAuthToken sends its
        // request and before any later read.
        editor.commit();
    }

    public static String getFBAuthToken(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = settings.getString(PREFS_AUTHTOKEN, null);
        return token;
    }

    private static void storeFBId(Context context, String facebookId) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_FB_ID, facebookId);
        editor.commit();
    }

    public static String getFBId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = settings.getString(PREFS_FB_ID, null);
        return token;
    }

    /**
     * Storing null here deletes any business token from an earlier login, so addConnect will not
     * send a token that belongs to a different user.
     */
    private static void storeFBTokenForBusiness(Context context, String tokenForBusiness) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_TOKEN_FOR_BUSINESS, tokenForBusiness);
        editor.commit();
    }

    public static String getFBTokenForBusiness(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = settings.getString(PREFS_TOKEN_FOR_BUSINESS, null);
        return token;
    }

    /**
     * Clears all three keys in one commit, so the file is never left holding only some of them.
     */
    private static void removePreferences(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(PREFS_AUTHTOKEN);
        editor.remove(PREFS_FB_ID);
        editor.remove(PREFS_TOKEN_FOR_BUSINESS);
        editor.commit();
    }

    /**
     * Clears both the app's saved Facebook values and the Facebook SDK's own login state; it does
     * not touch the backend session held by SXAuth.
     */
    public static void logout(Context context) {
        removePreferences(context);
        LoginManager.getInstance().logOut();
    }


    /**
     * Handles both outcomes of addConnect; any success body that parses as a JSON object counts as
     * success, and its contents are ignored.
     */
    protected class AddConnectResponseListener
            implements Response.Listener<String>, Response.ErrorListener {

        private OnAddConnect mListener;
        public AddConnectResponseListener(OnAddConnect listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // A 409 conflict also ends the loyalty account session before the failure is reported.
            if (error.networkResponse != null && error.networkResponse.statusCode == 409) {
                Account.logout(mContext);
            }
            // Utils.parseVolleyError extracts a message from the error, and ErrorLocalization maps
            // it to text for display.
            mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject json = new JSONObject(response);
                mListener.onCompleted();
            } catch (JSONException e) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
            }
        }
    }

    /**
     * Handles deleteConnect results the same way addConnect's listener does, except that no status
     * code gets special handling.
     */
    protected class DeleteConnectResponseListener
            implements Response.Listener<String>, Response.ErrorListener {

        private OnDeleteConnect mListener;
        public DeleteConnectResponseListener(OnDeleteConnect listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject json = new JSONObject(response);
                mListener.onCompleted();
            } catch (JSONException e) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
            }
        }
    }

    /**
     * Maps the authtoken response onto the three outcomes of OnGetAuthToken.
     */
    protected class GetAuthTokenResponseListener
            implements Response.Listener<String>, Response.ErrorListener {

        private OnGetAuthToken mListener;
        public GetAuthTokenResponseListener(OnGetAuthToken listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Example: a 404 goes to onNoLoginFound, a 409 yields the localized "Inactive Facebook
            // Account" message, and a network error with no response falls through to the parsed
            // error text.
            if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                mListener.onNoLoginFound();
            } else if (error.networkResponse != null && error.networkResponse.statusCode == 409) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "Inactive Facebook Account"));
            } else mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject json = new JSONObject(response);
                // getJSONObject throws if "result" is missing, which becomes the generic failure;
                // optString instead returns an empty string when authToken is absent, and that
                // empty string is still saved.
                String authToken = json.getJSONObject("result").optString("authToken");
                // Saving the token here is what makes later requests send the Auth-Token header,
                // because Account.isLoggedIn and SXAuth read this session.
                SXAuth.setAuthToken(mContext, authToken);
                mListener.onCompleted();
            } catch (JSONException e) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
            }
        }
    }

    /**
     * Reports only success or failure with no message; a body that does not parse as a JSON object
     * counts as a failure, just like an HTTP error.
     */
    protected class CheckConnectResponseListener
            implements Response.Listener<String>, Response.ErrorListener {

        private OnCheckConnect mListener;
        public CheckConnectResponseListener(OnCheckConnect listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListener.onFailed();
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject json = new JSONObject(response);
                mListener.onCompleted();
            } catch (JSONException e) {
                mListener.onFailed();
            }
        }
    }

    public interface OnAddConnect {
        public void onCompleted();
        public void onFailed(String error_message);
    }
    public interface OnDeleteConnect {
        public void onCompleted();
        public void onFailed(String error_message);
    }
    /**
     * onNoLoginFound stands for the backend's 404, meaning no account matches the Facebook id;
     * onFailed carries an already localized message.
     */
    public interface OnGetAuthToken {
        public void onNoLoginFound();
        public void onCompleted();
        public void onFailed(String error_message);
    }
    /**
     * Mirrors OnGetAuthToken for the full login flow, except that onNoLoginFound also passes the
     * Graph profile data, which may be null.
     */
    public interface OnFacebookConnect {
        public void onNoLoginFound(JSONObject data);
        public void onCompleted();
        public void onFailed(String error_message);
    }
    /**
     * onFailed takes no message, so callers cannot tell an HTTP error from an unparseable body.
     */
    public interface OnCheckConnect {
        public void onCompleted();
        public void onFailed();
    }
}
