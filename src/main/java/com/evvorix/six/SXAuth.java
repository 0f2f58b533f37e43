/*
 * Client for an account service over Volley: it logs users in with a server-chosen password hash,
 * keeps the resulting auth token in a static field backed by SharedPreferences, and sends account
 * requests such as create, delete, username or password change, reset mail and active checks.
 * Login is a chain: loginUser asks for the hash function IDs, HashResponseListener hashes the
 * password and posts a DelayedResponder after the server's delay, that responder requests the
 * token, and TokenResponseListener stores it and reports success. Most request methods store their
 * callback in a field, tag the request with TAG so stop() can cancel it, and pass one listener
 * object that serves as both success and error listener. The listeners treat a body "status" of
 * 200 as success and pass an error key, or null, through the ErrorLocalizer before calling back.
 */
package com.evvorix.six;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.evvorix.lastdlib.Config;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.six.person.model.PersonModel;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.Validate;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one callback field per kind of request, so an instance serves one pending call of each
 * kind; the auth token itself is static and shared by all instances.
 */
public class SXAuth {

    /**
     * Outcome of loginUser; onUserLoggedIn fires from onLoginComplete only after the token has
     * been stored, and onLoginFailed gets a localized message.
     */
    public interface SXAuthResponse {
        void onUserLoggedIn();

        void onLoginFailed(String error);
    }
    /**
     * Outcome of resetPassword; onCompleted gets the server's "message" field, which can be an
     * empty string.
     */
    public interface SXAuthPasswordResetResponse{
        void onCompleted(String message);
        void onFailed(String error);
    }

    /**
     * Outcome of createAccount: onSuccessComplete carries the model parsed from the returned
     * person, onErrorComplete the model parsed from "personErrors" when the server returns that
     * object, and onServerRateLimited is used instead of onFailed when the HTTP status is 509.
     */
    public interface SXAuthCreateAccountResponse{
        void onSuccessComplete(PersonModel model);
        void onErrorComplete(PersonModel model);
        void onFailed(String error);
        void onServerRateLimited();
    }
    public interface SXAuthDeleteAccountResponse{
        void onCompleted();
        void onFailed(String error);
    }

    /**
     * onCompleted gets one entry per element of the server's "reason" array, in the same order.
     */
    public interface SXAuthDeleteReasonsResponse{
        void onCompleted(ArrayList<DeleteAccountReason> deleteAccountReasons);
        void onFailed(String error);
    }
    public interface SXAuthUpdateUserResponse{
        void onCompleted();
        void onFailed(String error);
    }
    public interface SXAuthUpdatePasswordResponse{
        void onCompleted();
        void onFailed(String error);
    }

    /**
     * Both values are -1 when the server's result lacks "hashFunctionId" or "delay".
     */
    public interface SXAuthHashFunctionResponse{
        void onCompleted(int hashFunctionId, int delay);
        void onFailed(String error);
    }

    /**
     * Receives false on any network error, non-200 status or unreadable body, not only for an
     * inactive account.
     */
    public interface IsActiveListener {
        void isActive(boolean active);
    }


    /**
     * Tag set on every instance request, which is what stop() cancels by; also the log tag.
     */
    private static final String TAG = "SXAuth";

    private static final String PREFS_NAME = "SXAuthPrefs";
    /**
     * Static, so shared by every instance and the static token methods; a cache of the "authtoken"
     * preference, loaded lazily by isLoggedIn and getAuthToken and cleared by logout.
     */
    private static String mAuthToken;

    protected Context mContext;

    /**
     * Callback fields are replaced on each call of their method and read by the listeners when the
     * response arrives, so a second call of the same kind before the first returns sends both
     * results to the second callback.
     */
    protected SXAuthResponse mResponse;
    protected SXAuthPasswordResetResponse mPasswordResetResponse;
    protected SXAuthCreateAccountResponse mCreateAccountResponse;
    protected SXAuthDeleteAccountResponse mDeleteAccountResponse;
    protected SXAuthUpdateUserResponse mUpdateUserResponse;
    protected SXAuthUpdatePasswordResponse mUpdatePasswordResponse;
    protected SXAuthDeleteReasonsResponse mDeleteReasonsResponse;
    protected SXAuthHashFunctionResponse mHashFunctionResponse;

    /**
     * Lowercased by loginUser and resetPassword; together with mPassword it is kept only until
     * storeAuthToken clears both after a successful login.
     */
    private String mUsername;
    private String mPassword;
    /**
     * Computed in HashResponseListener; the legacy hash is null when the server reports legacy ID
     * 0.
     */
    private String mHashedPassword;
    private String mHashedLegacyPassword;

    /**
     * Created anew on each successful hash response; stop() uses it to remove a DelayedResponder
     * that has not run yet.
     */
    private Handler mDelayHandler;
    protected DelayedResponder mDelayedResponder;

    private ErrorLocalizer mErrorLocalizer;


    /**
     * The context is used for preferences, Config and the request queue; errorLocalizer turns an
     * error key, or null for a generic failure, into the text handed to callbacks.
     */
    public SXAuth(Context context, ErrorLocalizer errorLocalizer) {
        mContext = context;
        mErrorLocalizer = errorLocalizer;
    }

    /**
     * Removes a pending delayed token request, then cancels every queued request tagged TAG;
     * logoutOnServer's request carries no tag and keeps running. Volley delivers canceled requests
     * to neither listener, so callbacks of canceled calls are never invoked.
     */
    public void stop() {
        if(mDelayHandler != null) {
            mDelayHandler.removeCallbacks(mDelayedResponder);
        }
        RequestManager.getRequestQueue(mContext).cancelAll(TAG);
    }

    /**
     * Login a user with a username and password
     *
     * @param username username
     * @param password password
     * @param loginResponse callback object
     */
    public void loginUser(String username, String password, SXAuthResponse loginResponse) {

        // The lowercased name is what is sent and, for hash function 2, what is hashed; the plain
        // password stays in memory until the token arrives.
        mUsername = username.toLowerCase();
        mPassword = password;
        mResponse = loginResponse;

        try {
            // Only starts the first request; the result arrives later through HashResponseListener
            // and, on success, TokenResponseListener. The catches cover only exceptions thrown
            // while the URL is built, before anything is sent.
            getHashFunction();
        } catch (Resources.NotFoundException exception) {
            Log.d(TAG,"NotFoundException " + exception.getMessage());
            mResponse.onLoginFailed(mErrorLocalizer.localizeError(mContext, null));
        } catch (UnsupportedEncodingException exception) {
            Log.d(TAG,"UnsupportedEncodingException " + exception.getMessage());
            mResponse.onLoginFailed(mErrorLocalizer.localizeError(mContext, null));
        }


    }

    /**
     * Request a password reset email
     * @param username identifier
     * @param passwordResetResponse callback
     */
    public void resetPassword(String username, SXAuthPasswordResetResponse passwordResetResponse){

        mUsername = username.toLowerCase();
        mPasswordResetResponse = passwordResetResponse;


        // The emptiness check uses the raw argument and the email check the lowercased copy; a
        // rejected name is reported at once through the callback and no request is made.
        if (username.isEmpty()|| !Validate.isEmail(mUsername)){
            mPasswordResetResponse.onFailed(mErrorLocalizer.localizeError(mContext, "NoValidEmail" ));
        }
        else {
            // The configured auth URL is a format string filled with the API version;
            // auth/password/reset/sendmail is then appended and the lowercased name sent as the
            // userName query parameter.
            Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).SIX_AUTH_URL(),
                    Config.getInstance(mContext).API_VERSION())).buildUpon();
            builder.appendPath("auth");
            builder.appendPath("password");
            builder.appendPath("reset");
            builder.appendPath("sendmail");
            builder.appendQueryParameter("userName", mUsername);
            String url = builder.toString();
            Response.Listener<JSONObject> responseListener = new PasswordResetResponseListener();
            // The same object serves both roles because each listener class here implements both
            // Volley interfaces; the cast only changes the static type.
            Response.ErrorListener errorListener = (Response.ErrorListener) responseListener;
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, responseListener, errorListener);
            req.setTag(TAG);
            RequestManager.getRequestQueue(mContext).add(req);
        }

    }

    /**
     * Create new account
     * @param personModel personal info
     * @param credentials login/password
     * @param facebook facebook info
     * @param createAccountResponse callback
     */
    public void createAccount(PersonModel personModel, Credentials credentials , Credentials facebook, SXAuthCreateAccountResponse createAccountResponse){

        mCreateAccountResponse = createAccountResponse;

        // The person, credentials and facebook objects are built up front and captured by
        // getParams, which Volley calls when it writes the POST body as form fields.
        final JSONObject personObject = new JSONObject();

        try{
            // putOpt skips a null value, so an empty first name or infix leaves the key out;
            // getFirstName and getInfix must not return null, since length() is called on them.
            personObject.putOpt("firstName",personModel.getFirstName().length() == 0 ? null : personModel.getFirstName());
            personObject.putOpt("infix",personModel.getInfix().length() == 0? null : personModel.getInfix());
            personObject.putOpt("lastName",personModel.getLastName());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (personModel.getDateOfBirth() != null) {
                personObject.putOpt("dateOfBirth", dateFormat.format(personModel.getDateOfBirth()));
            }
            // Gender 2 leaves the key out; 0 is sent as "male" and any other value as "female".
            if(personModel.getGender() != 2)
                personObject.putOpt("gender", (personModel.getGender() == 0 ? "male" : "female"));

            JSONObject emailObject = new JSONObject();
            // getEmail must be non-null; the lowercased address is sent as the only entry of a
            // one-element array.
            emailObject.putOpt("email",personModel.getEmail().toLowerCase());
            emailObject.put("type","home");
            emailObject.put("preferred",false);
            emailObject.put("verified",false);
            JSONArray emailArray = new JSONArray();
            emailArray.put(emailObject);
            personObject.putOpt("emailAddresses",emailArray);

            JSONObject address = new JSONObject();
            // Android's JSONObject.put with a null value removes the key, so street and city drop
            // out when empty and houseNumber drops out when it is 0, just as putOpt skips nulls.
            address.put("street", personModel.getStreet() != null && personModel.getStreet().length() != 0 ? personModel.getStreet() : null);
            address.put("houseNumber",personModel.getHouseNumber() == 0 ? null : personModel.getHouseNumber());
            address.putOpt("houseNumberAddition",personModel.getHouseNumberAddition()==null? null :personModel.getHouseNumberAddition() );
            address.putOpt("postalCode", personModel.getPostalCode()==null ? null : personModel.getPostalCode());
            address.putOpt("city", personModel.getCity() != null && personModel.getCity().length() != 0 ? personModel.getCity() : null);
            address.putOpt("countryISO","NL");
            address.putOpt("type","home");
            address.putOpt("overruledAddress", personModel.isAddressOverruled());

            JSONArray addressArray = new JSONArray();
            // do not post addresses without values
            if(address.length() > 3) {
                addressArray.put(address);
            }
            personObject.putOpt("addresses",addressArray);

            // phoneNumbers is sent only for a non-null, non-empty number.
            if(personModel.getPhoneNumber() != null && personModel.getPhoneNumber().length() > 0) {
                JSONObject phoneObject = new JSONObject();
                phoneObject.putOpt("number", personModel.getPhoneNumber());
                phoneObject.putOpt("type", "home");
                JSONArray phoneArray = new JSONArray();
                phoneArray.put(phoneObject);
                personObject.putOpt("phoneNumbers", phoneArray);
            }

            if(personModel.getMisc() != null) {
                JSONObject misc = new JSONObject();

                // Each misc entry becomes a nested JSON object built from its inner map; a failing
                // put ends the whole call with onFailed and no request.
                Iterator<Map.Entry<String, Map<String, Object>>> it = personModel.getMisc().entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Map<String, Object>> pair = it.next();
                    String key = pair.getKey();
                    Map<String, Object> values = pair.getValue();
                    JSONObject value = new JSONObject();
                    try {
                        Iterator<Map.Entry<String, Object>> it1 = values.entrySet().iterator();
                        while (it1.hasNext()) {
                            Map.Entry<String, Object> pair1 = it1.next();
                            value.put(pair1.getKey(), pair1.getValue());
                        }
                        misc.put(key, value);
                    } catch (JSONException exception) {
                        mCreateAccountResponse.onFailed(mErrorLocalizer.localizeError(mContext, null));
                        return;
                    }
                }
                personObject.putOpt("misc", misc);
            }
        } catch (JSONException exception) {
            Log.e(TAG, "Failed to create account JSON Object");
            mCreateAccountResponse.onFailed(mErrorLocalizer.localizeError(mContext, null));
            return;
        }

        final JSONObject credentialsObject = new JSONObject();

        try{
            // Only the first credentials entry is read, and it must be a CredentialsPassword or
            // the cast throws; its hash and hashFunctionId are sent as given, nothing is hashed
            // here.
            CredentialsPassword ePassword = (CredentialsPassword) credentials.misc.get(0);
            JSONArray passwordMisc = new JSONArray();
            JSONObject misc = new JSONObject();
            misc.putOpt("username",ePassword.username);
            misc.putOpt("passwordHash",ePassword.passwordHash);
            misc.putOpt("hashFunctionId",ePassword.hashFunctionId);
            passwordMisc.put(misc);

            credentialsObject.putOpt("type",credentials.type);
            credentialsObject.putOpt("misc",passwordMisc);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create credentials JSON Object");
            mCreateAccountResponse.onFailed(mErrorLocalizer.localizeError(mContext, null));
            return;
        }

        final JSONObject facebookCredentialsObject = new JSONObject();

        if(facebook != null) {
            try {
                // Facebook credentials are optional; when present the first entry must be a
                // CredentialsFacebook, otherwise facebookCredentialsObject stays empty and
                // getParams does not send it.
                CredentialsFacebook facebookCredentials = (CredentialsFacebook) facebook.misc.get(0);
                JSONArray facebookMisc = new JSONArray();
                JSONObject miscFacebook = new JSONObject();
                miscFacebook.putOpt("facebookId", facebookCredentials.getFacebookId());
                miscFacebook.putOpt("accessToken", facebookCredentials.getAccessToken());
                miscFacebook.putOpt("tokenForBusiness", facebookCredentials.getTokenForBusiness());
                facebookMisc.put(miscFacebook);

                facebookCredentialsObject.putOpt("type", facebook.type);
                facebookCredentialsObject.putOpt("misc", facebookMisc);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to create credentials JSON Object");
                mCreateAccountResponse.onFailed(mErrorLocalizer.localizeError(mContext, null));
                return;
            }
        }

        // LOYALTY_URL is a format string filled with LOYALTY_VERSION; the account endpoints in
        // this class all sit under its "user" path.
        Uri.Builder builder = Uri.parse(String.format(
                        Config.getInstance(mContext).LOYALTY_URL(),
                        Config.getInstance(mContext).LOYALTY_VERSION())).
                buildUpon();

        builder.appendPath("user");

        Response.Listener<String> responseListener = new CreateAccountResponseListener();
        Response.ErrorListener errorListener = (Response.ErrorListener) responseListener;

        StringRequest req = new StringRequest(Request.Method.POST, builder.toString(), responseListener, errorListener)
        {
            // Sent as form fields, each holding a JSON string; "facebook" is added only when it
            // was passed.
            protected Map<String, String> getParams() throws
                    AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("person", personObject.toString());
                params.put("credentials", credentialsObject.toString());
                if(facebook != null)
                    params.put("facebook", facebookCredentialsObject.toString());

                return params;
            }
        };

        req.setTag(TAG);
        // 20-second timeout and zero retries, so a POST that times out is not sent a second time.
        req.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Log.d(TAG,"CreateAccountRequest");
        RequestManager.getRequestQueue(mContext).add(req);


    }

    /**
     * Delete user account
     * @param deleteAccountResponse callback
     * @param deleteAccountReason reason why
     */
    public void deleteAccount(SXAuthDeleteAccountResponse deleteAccountResponse, DeleteAccountReason deleteAccountReason){

        mDeleteAccountResponse = deleteAccountResponse;

        Uri.Builder builder = Uri.parse(String.format(
                        Config.getInstance(mContext).LOYALTY_URL(),
                        Config.getInstance(mContext).LOYALTY_VERSION())).
                buildUpon();

        builder.appendPath("user");

        // With a reason, its id and description travel as query parameters; without one the DELETE
        // carries no reason at all.
        if(deleteAccountReason != null){
            builder.appendQueryParameter("deleteReasonId",String.valueOf(deleteAccountReason.id));
            builder.appendQueryParameter("deleteReasonCustom",deleteAccountReason.description);
        }

        String url = builder.toString();

        Response.Listener<String> responseListener = new DeleteAccountResponseListener();
        Response.ErrorListener errorListener = (Response.ErrorListener) responseListener;

        StringRequest req = new StringRequest(Request.Method.DELETE, url, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                if (isLoggedIn(SXAuth.this.mContext)) {
                    headers.put("Auth-Token", getAuthToken(SXAuth.this.mContext));
                }
                return headers;
            }
        };

        req.setTag(TAG);
        // Same one-attempt, 20-second policy as createAccount.
        req.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getRequestQueue(mContext).add(req);


    }

    /**
     * Retrieve array of all possible reasons why user wants to delete account
     * @param deleteReasonsResponse callback
     */
    public void getDeleteReasons(SXAuthDeleteReasonsResponse deleteReasonsResponse){

        mDeleteReasonsResponse = deleteReasonsResponse;
        Uri.Builder builder = Uri.parse(String.format(
                        Config.getInstance(mContext).LOYALTY_URL(),
                        Config.getInstance(mContext).LOYALTY_VERSION())).
                buildUpon();

        builder.appendPath("user");
        builder.appendPath("deletereason");
        String url = builder.toString();

        Response.Listener<JSONObject> responseListener = new DeleteReasonsResponseListener();
        Response.ErrorListener errorListener = (Response.ErrorListener) responseListener;
        // getHeaders is not overridden here, unlike the delete and update requests, so no
        // Auth-Token header is added by this class.
        CustomJsonObjectRequest req = new CustomJsonObjectRequest(Request.Method.GET, url, null, responseListener, errorListener);

        req.setTag(TAG);
        RequestManager.getRequestQueue(mContext).add(req);

    }

    /**
     * Update users username
     * @param updateUserResponse callback
     * @param username new username
     * @param passwordHash confirmation password
     */
    public void updateUsername(SXAuthUpdateUserResponse updateUserResponse, final String username, final String passwordHash){

        mUpdateUserResponse = updateUserResponse;
        Uri.Builder builder = Uri.parse(String.format(
                        Config.getInstance(mContext).LOYALTY_URL(),
                        Config.getInstance(mContext).LOYALTY_VERSION())).
                buildUpon();

        builder.appendPath("user");
        builder.appendPath("username");
        String url = builder.toString();

        Response.Listener<String> responseListener = new UpdateUserResponseListener();
        Response.ErrorListener errorListener = (Response.ErrorListener) responseListener;
        // PUT with form fields newUserName and passwordHash; the caller supplies the hash already
        // computed.
        CustomStringRequest req = new CustomStringRequest(Request.Method.PUT, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("newUserName", username);
                params.put("passwordHash", passwordHash);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                if (isLoggedIn(SXAuth.this.mContext)) {
                    headers.put("Auth-Token", getAuthToken(SXAuth.this.mContext));
                }
                return headers;
            }
        };

        req.setTag(TAG);
        RequestManager.getRequestQueue(mContext).add(req);

    }

    /**
     * Replace user password
     * @param updatePasswordResponse callback
     * @param oldPasswordHash
     * @param newPasswordHash
     */
    public void updatePassword(SXAuthUpdatePasswordResponse updatePasswordResponse, final String oldPasswordHash, final String newPasswordHash){

        mUpdatePasswordResponse = updatePasswordResponse;

        Uri.Builder builder = Uri.parse(String.format(
                        Config.getInstance(mContext).LOYALTY_URL(),
                        Config.getInstance(mContext).LOYALTY_VERSION())).
                buildUpon();

        builder.appendPath("user");
        builder.appendPath("password");
        String url = builder.toString();

        Response.Listener<String> responseListener = new UpdatePasswordResponseListener();
        Response.ErrorListener errorListener = (Response.ErrorListener) responseListener;
        // Both hashes come from the caller as given; hashPassword can produce them when given the
        // right function ID.
        CustomStringRequest req = new CustomStringRequest(Request.Method.PUT, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("oldPasswordHash", oldPasswordHash);
                params.put("newPasswordHash", newPasswordHash);

                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                if (isLoggedIn(SXAuth.this.mContext)) {
                    headers.put("Auth-Token", getAuthToken(SXAuth.this.mContext));
                }
                return headers;
            }
        };
        req.setTag(TAG);
        RequestManager.getRequestQueue(mContext).add(req);

    }

    /**
     * Get user password hash algorithm ID
     * @param hashFunctionResponse callback
     * @param username personal email
     */
    public void getHashFunctionId(SXAuthHashFunctionResponse hashFunctionResponse, String username){

        // Standalone lookup with its own callback on the loyalty URL; loginUser does not use it
        // and goes through getHashFunction on the auth URL instead.
        mHashFunctionResponse = hashFunctionResponse;
        Uri.Builder builder = Uri.parse(String.format(
                        Config.getInstance(mContext).LOYALTY_URL(),
                        Config.getInstance(mContext).LOYALTY_VERSION())).
                buildUpon();

        builder.appendPath("user");
        builder.appendPath("gethashfunctionid");
        builder.appendQueryParameter("userName", username);
        String url = builder.toString();

        Response.Listener<JSONObject> responseListener = new HashFunctionResponseListener();
        Response.ErrorListener errorListener = (Response.ErrorListener) responseListener;
        CustomJsonObjectRequest req = new CustomJsonObjectRequest(Request.Method.GET, url, null, responseListener, errorListener);

        req.setTag(TAG);
        RequestManager.getRequestQueue(mContext).add(req);

    }




    /**
     * First login step. The URL is built by string formatting rather than Uri.Builder, so the
     * username is URL-encoded by hand; the trailing bare epoch-seconds item makes the URL differ
     * from one second to the next.
     */
    private void getHashFunction()  throws Resources.NotFoundException, UnsupportedEncodingException {
        long epochTime = System.currentTimeMillis() / 1000;
        String url = Uri.parse(String.format(Locale.US, "%s/auth/password/login/hashfunctionid?userName=%s&%d",
                        Config.getInstance(mContext).SIX_AUTH_URL(),
                        URLEncoder.encode(mUsername, "UTF-8"),
                        epochTime
                )
        ).toString();

        Response.Listener<JSONObject> responseListener = new HashResponseListener();
        Response.ErrorListener errorListener = (Response.ErrorListener) responseListener;

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, responseListener, errorListener);
        req.setTag(TAG);
        RequestManager.getRequestQueue(mContext).add(req);
    }


    /**
     * Second login step, run by DelayedResponder. The hashes are hex strings placed in the URL as
     * they are; legacyPasswordHash is added only when a legacy hash exists.
     */
    private void getDirectAuthToken(String username, String hashed, String legacy) throws Resources.NotFoundException, UnsupportedEncodingException{

        long epochTime = System.currentTimeMillis() / 1000;
        String url;
        if (legacy != null) {
            url = Uri.parse(String.format(Locale.US, "%s/auth/password/login/directauthtoken?userName=%s&passwordHash=%s&legacyPasswordHash=%s&%d",
                            Config.getInstance(mContext).SIX_AUTH_URL(),
                            URLEncoder.encode(username, "UTF-8"),
                            hashed,
                            legacy,
                            epochTime
                    )
            ).toString();
        }
        else {
            url = Uri.parse(String.format(Locale.US, "%s/auth/password/login/directauthtoken?userName=%s&passwordHash=%s&%d",
                            Config.getInstance(mContext).SIX_AUTH_URL(),
                            URLEncoder.encode(username, "UTF-8"),
                            hashed,
                            epochTime
                    )
            ).toString();
        }

        Response.Listener<JSONObject> responseListener = new TokenResponseListener();
        Response.ErrorListener errorListener = (Response.ErrorListener) responseListener;

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, responseListener, errorListener);
        req.setTag(TAG);
        RequestManager.getRequestQueue(mContext).add(req);
    }

    /**
     * Writes only the preference, asynchronously through apply(); the static mAuthToken is left
     * unchanged, so getAuthToken keeps returning an existing non-empty cached value instead of the
     * new one.
     */
    public static void setAuthToken(Context context, String authToken) {
        SharedPreferences settingsDB = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingsDB.edit();

        editor.putString("authtoken", authToken);
        editor.apply();
    }

    /**
     * Caches and persists the token, drops the plain username and password, then reports success
     * through the overridable hook.
     */
    private synchronized void storeAuthToken(String token) {
        mAuthToken = token;
        setAuthToken(mContext, token);
        mUsername = null;
        mPassword = null;
        onLoginComplete();
    }

    /**
     * Overridable hook called after the token is stored; the default just notifies the login
     * callback.
     */
    protected void onLoginComplete() {
        mResponse.onUserLoggedIn();
    }

    /**
     * Checks the cache first and falls back to the preference; any non-null token counts as logged
     * in, including an empty string.
     */
    public static synchronized boolean isLoggedIn(Context context) {
        if (mAuthToken == null) {

            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            if (settings.contains("authtoken")) {
                mAuthToken = settings.getString("authtoken", null);
            }
            // testing whether we've loaded it from settings
            return mAuthToken != null;
        }
        return true;
    }

    /**
     * Sends the logout POST with the token read before logout clears it; both success and failure
     * are only logged, and nothing is reported to a caller.
     */
    protected static void logoutOnServer(final Context context) {

        if (!isLoggedIn(context)) return;

        Uri.Builder auth_builder = Uri.parse(Config.getInstance(context).SIX_AUTH_URL()).buildUpon();
        auth_builder.appendPath("auth");
        auth_builder.appendPath("logout");
        String url = auth_builder.build().toString();
        // taken now: logout() clears the token before the queue asks for the headers
        final String authToken = SXAuth.getAuthToken(context);

        JsonObjectRequest logoutRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optInt defaults to 0, so a body without "status" is logged as an error with
                // status 0.
                int status = response.optInt("status", 0);
                if(status == 200) {
                    Log.d(TAG, "logout success");
                } else {
                    Log.e(TAG, String.format("logout was successful but status code was : %s", status));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error.getMessage() != null) {
                    Log.e(TAG, error.getMessage());
                }else {
                    Log.e(TAG, "Unknown VolleyError");
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Auth-Token", authToken);

                return params;
            }

        };
        RequestManager.getRequestQueue(context).add(logoutRequest);
    }

    /**
     * Local state is cleared immediately, without waiting for the server's answer; the preference
     * removal is written asynchronously by apply().
     */
    public static synchronized void logout(Context context) {
        // first logout on server
        SXAuth.logoutOnServer(context);

        // finish with deleting client auth
        mAuthToken = null;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("authtoken");
        editor.apply();
    }

    /**
     * Returns "" rather than null when no token is stored; a null or empty cache triggers a reload
     * from preferences on every call.
     */
    public static synchronized String getAuthToken(Context context) {
        if(mAuthToken == null || mAuthToken.isEmpty()) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            mAuthToken = settings.getString("authtoken", null);
            return mAuthToken == null ? "" : mAuthToken;
        }
        return mAuthToken;
    }

    /**
     * Picks the hash scheme by the server-supplied ID: 1 hashes the password followed by a fixed
     * string, 2 hashes a fixed string, the username and the password; any other ID yields null.
     * loginUser passes the lowercased username.
     */
    public String hashPassword(String password, String username, int magicValue) {
        switch (magicValue) {
            case 1:
                return SHA256Password(password + "vendor.example");
            case 2:
                return SHA256Password("vendor.example" + username + password);
            default:
                return null;
        }
    }

    /**
     * getBytes uses the platform default charset, UTF-8 on Android; SHA-256 always yields 32
     * bytes, so the result is 64 hex characters.
     */
    private String SHA256Password(String input) {

        MessageDigest mDigest = null;
        try {
            mDigest = MessageDigest.getInstance("SHA-256");
            mDigest.update(input.getBytes());
        } catch (NoSuchAlgorithmException exception) {
            exception.printStackTrace();
        }
        byte[] result = mDigest.digest();
        return bytesToHexString(result);
    }


    /**
     * Masking with 0xFF turns a negative byte into 0 to 255, so -1 becomes 255 and "ff"; a value
     * below 16 such as 10 gives "a", padded to "0a", so every byte adds exactly two characters.
     */
    private String bytesToHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                // could use a for loop, but we're only dealing with a single byte
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * appendPath percent-encodes personId, keeping it a single path segment; the answer comes back
     * through IsActiveResponseListener.
     */
    public void isActive(final String personId, final IsActiveListener listener) {
        Uri.Builder authUri = Uri.parse(Config.getInstance(mContext).SIX_AUTH_URL()).buildUpon();
        authUri.appendPath("auth");
        authUri.appendPath("account");
        authUri.appendPath(personId);
        authUri.appendPath("isactive");

        String url = authUri.toString();

        IsActiveResponseListener responseListener = new IsActiveResponseListener(listener);
        CustomStringRequest req = new CustomStringRequest(Request.Method.GET, url, responseListener, responseListener);

        req.setTag(TAG);
        RequestManager.getRequestQueue(mContext).add(req);
    }

    /**
     * Every failure path reports false, so a caller cannot tell an inactive account from an error.
     */
    protected class IsActiveResponseListener implements Response.Listener<String>, Response.ErrorListener {

        private IsActiveListener mListener;

        public IsActiveResponseListener(final IsActiveListener listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListener.isActive(false);
        }

        /**
         * Only a status of 200 with result.isActive yields true or false from the server; a
         * missing field throws JSONException and reports false.
         */
        @Override
        public void onResponse(String response) {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                int status = jsonResponse.getInt("status");

                if (status == 200) {

                    JSONObject result = jsonResponse.getJSONObject("result");
                    mListener.isActive(result.getBoolean("isActive"));

                } else {
                    mListener.isActive(false);
                }
            } catch(JSONException exception) {
                mListener.isActive(false);
            }
        }
    }

    /**
     * On status 200 reads the result with defaults of -1; any other status is localized under the
     * "Invalid Credentials" key.
     */
    protected class HashFunctionResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) {


            mHashFunctionResponse.onFailed(mErrorLocalizer.localizeError(mContext,
                    Utils.parseVolleyError(mContext,volleyError)));
        }

        @Override
        public void onResponse(JSONObject response) {

            try {
                int status = response.getInt("status");
                if (status == 200) {

                    JSONObject result = response.getJSONObject("result");
                    int hashfunctionId = result.optInt("hashFunctionId", -1);
                    int delay = result.optInt("delay", -1);

                    mHashFunctionResponse.onCompleted(hashfunctionId,delay);

                } else {

                    mHashFunctionResponse.onFailed(mErrorLocalizer.localizeError(mContext,
                            "Invalid Credentials"));
                }
            } catch (JSONException | Resources.NotFoundException exception) {
                mHashFunctionResponse.onFailed(mErrorLocalizer.localizeError(mContext, null));
            }

        }
    }

    /**
     * The body arrives as a String because this is a string request and is parsed here; any
     * non-200 status or parse failure gives a generic localized error.
     */
    protected class UpdatePasswordResponseListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) {

            mUpdatePasswordResponse.onFailed(mErrorLocalizer.localizeError(mContext,
                    Utils.parseVolleyError(mContext,volleyError)));
        }

        @Override
        public void onResponse(String response) {

            try {

                JSONObject jsonResponse = new JSONObject(response);

                int status = jsonResponse.getInt("status");

                if (status == 200) {
                    mUpdatePasswordResponse.onCompleted();
                }
                else {
                    mUpdatePasswordResponse.onFailed(mErrorLocalizer.localizeError(mContext, null));
                }
            } catch (JSONException exception) {
                mUpdatePasswordResponse.onFailed(mErrorLocalizer.localizeError(mContext, null));
            }
        }
    }

    /**
     * Same pattern as UpdatePasswordResponseListener, for the username change.
     */
    protected class UpdateUserResponseListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) {


            mUpdateUserResponse.onFailed(mErrorLocalizer.localizeError(mContext,
                    Utils.parseVolleyError(mContext,volleyError)));
        }

        @Override
        public void onResponse(String response) {

            try {
                JSONObject jsonResponse = new JSONObject(response);

                int status = jsonResponse.getInt("status");

                if (status == 200) {
                    mUpdateUserResponse.onCompleted();
                }
                else {
                    mUpdateUserResponse.onFailed(mErrorLocalizer.localizeError(mContext, null));
                }
            } catch (JSONException exception) {
                mUpdateUserResponse.onFailed(mErrorLocalizer.localizeError(mContext, null));
            }
        }
    }

    protected class DeleteReasonsResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) {

            mDeleteReasonsResponse.onFailed(mErrorLocalizer.localizeError(mContext,
                    Utils.parseVolleyError(mContext,volleyError)));
        }

        @Override
        public void onResponse(JSONObject response) {

            try {

                int status = response.getInt("status");
                if (status == 200) {
                    JSONArray deleteReasons;
                    JSONObject result = response.getJSONObject("result");
                    // "reason" is read with optJSONArray; each entry's id defaults to -1 and its
                    // description to an empty string when missing.
                    deleteReasons = result.optJSONArray("reason");

                    ArrayList<DeleteAccountReason> reasons = new ArrayList<>();

                    for(int i = 0; i< deleteReasons.length();i++){

                        JSONObject deleteReason = deleteReasons.getJSONObject(i);

                        DeleteAccountReason deleteAccountReason = new DeleteAccountReason();
                        deleteAccountReason.id = deleteReason.optInt("id",-1);
                        deleteAccountReason.description = deleteReason.optString("description");

                        reasons.add(deleteAccountReason);
                    }

                    mDeleteReasonsResponse.onCompleted(reasons);

                } else {

                    mDeleteReasonsResponse.onFailed(mErrorLocalizer.localizeError(mContext, null));
                }
            } catch (JSONException | Resources.NotFoundException exception) {
                mDeleteReasonsResponse.onFailed(mErrorLocalizer.localizeError(mContext, null));
            }

        }
    }

    /**
     * Success needs status 200 in the body of the DELETE answer; anything else, or an unparsable
     * body, goes to onFailed.
     */
    protected class DeleteAccountResponseListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) {

            mDeleteAccountResponse.onFailed(mErrorLocalizer.localizeError(mContext,
                    Utils.parseVolleyError(mContext,volleyError)));
        }

        @Override
        public void onResponse(String response) {

            try {

                JSONObject jsonResponse = new JSONObject(response);

                int status = jsonResponse.getInt("status");

                if (status == 200) {
                    mDeleteAccountResponse.onCompleted();
                }
                else {
                    mDeleteAccountResponse.onFailed(mErrorLocalizer.localizeError(mContext, null));
                }
            } catch (JSONException exception) {
                mDeleteAccountResponse.onFailed(mErrorLocalizer.localizeError(mContext, null));
                Log.d(TAG,"JSONException " + exception.getMessage());
            }
        }
    }

    protected class CreateAccountResponseListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) {


            // A 509 HTTP status goes to onServerRateLimited alone; networkResponse is null for
            // errors without an HTTP answer, such as timeouts, so it is checked first.
            if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 509) {
                // only check check code 509
                mCreateAccountResponse.onServerRateLimited();
            } else {
                mCreateAccountResponse.onFailed(mErrorLocalizer.localizeError(mContext,
                        Utils.parseVolleyError(mContext,volleyError)));
            }
        }

        @Override
        public void onResponse(String response) {

            try {

                JSONObject jsonResponse = new JSONObject(response);

                int status = jsonResponse.getInt("status");

                if (status == 200) {

                    JSONObject result = jsonResponse.getJSONObject("result");

                    // "person" is required even when "personErrors" is present, since
                    // getJSONObject throws when it is missing.
                    JSONObject person = result.getJSONObject("person");

                    JSONObject personErrors = null;
                    // A missing "personErrors" throws and is swallowed, leaving null, which
                    // selects the success path.
                    try{
                        personErrors = result.getJSONObject("personErrors");
                    }catch (JSONException exception     ){

                    }
                    
                    if(personErrors != null){
                        PersonModel personModel = PersonController.parsePersonResult(personErrors);
                        mCreateAccountResponse.onErrorComplete(personModel);
                    }else{
                        PersonModel personModel = PersonController.parsePersonResult(person);
                        mCreateAccountResponse.onSuccessComplete(personModel);
                    }
                }
                else {
                    mCreateAccountResponse.onFailed(mErrorLocalizer.localizeError(mContext, null));
                }
            } catch (JSONException exception) {
                mCreateAccountResponse.onFailed(mErrorLocalizer.localizeError(mContext, null));
                Log.d(TAG,"JSONException " + exception.getMessage());
            }
        }
    }

    protected class PasswordResetResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) {

            mPasswordResetResponse.onFailed(mErrorLocalizer.localizeError(mContext,
                    Utils.parseVolleyError(mContext,volleyError)));
        }

        @Override
        public void onResponse(JSONObject response) {

            try {
                int status = response.getInt("status");
                if (status == 200) {

                    // optString gives "" when the message is absent, so onCompleted can receive an
                    // empty string.
                    String message = response.optString("message");
                    mPasswordResetResponse.onCompleted(message);

                } else {
                    // A missing or empty message falls back to the generic localized error; a
                    // message from the server is passed through unlocalized.
                    String message = response.optString("message",mErrorLocalizer.localizeError(mContext, null));
                    message = message.equals("")? mErrorLocalizer.localizeError(mContext, null):message;
                    mPasswordResetResponse.onFailed(message);
                }
            } catch (JSONException exception) {
                mPasswordResetResponse.onFailed(mErrorLocalizer.localizeError(mContext, null));
                Log.d(TAG,"JSONException " + exception.getMessage());
            }

        }
    }

    /**
     * Last login step: a 200 status with result.authToken stores the token and triggers
     * onLoginComplete; anything else ends the login with onLoginFailed.
     */
    protected class TokenResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            

            mResponse.onLoginFailed(mErrorLocalizer.localizeError(mContext,
                    Utils.parseVolleyError(mContext,volleyError)));
        }

        @Override
        public void onResponse(JSONObject response) {

            try {
                int status = response.getInt("status");
                if (status == 200) {

                    JSONObject result = response.getJSONObject("result");

                    String authToken = result.getString("authToken");

                    storeAuthToken(authToken);

                } else {

                    mResponse.onLoginFailed(mErrorLocalizer.localizeError(mContext, "Invalid Credentials"));
                }
            } catch (JSONException exception) {
                mResponse.onLoginFailed(mErrorLocalizer.localizeError(mContext, null));
                Log.d(TAG,"JSONException " + exception.getMessage());
            }

        }
    }

    /**
     * Holds the username and hashes captured when the hash response arrived, so later changes to
     * the fields do not alter the request it sends.
     */
    private class DelayedResponder implements Runnable {
        private final String username;
        private final String password;
        private final String passLegacy;

        DelayedResponder(String username, String password, String passLegacy) {
            this.username = username;
            this.password = password;
            this.passLegacy = passLegacy;
        }

        @Override
        public void run() {
            try {
                getDirectAuthToken(this.username, this.password, this.passLegacy);

            } catch (Resources.NotFoundException | UnsupportedEncodingException exception) {
                // Only exceptions from building the URL reach here; failures of the request itself
                // go to TokenResponseListener.
                mResponse.onLoginFailed(mErrorLocalizer.localizeError(mContext, null));
            }
        }
    }

    /**
     * Middle login step: all three result fields are read with getInt, so a missing one fails the
     * login with a generic error.
     */
    protected class HashResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) {

            Log.d(TAG,"HashResponseListener :: onErrorResponse");
            mResponse.onLoginFailed(mErrorLocalizer.localizeError(mContext,
                    Utils.parseVolleyError(mContext,volleyError)));
        }

        @Override
        public void onResponse(JSONObject response) {

            try {
                int status = response.getInt("status");

                if (status == 200) {

                    JSONObject result = response.getJSONObject("result");
                    int delay = result.getInt("delay");
                    int hashfunctionId = result.getInt("hashFunctionId");
                    int legacyId = result.getInt("legacyHashFunctionId");
                    // Uses the mPassword and mUsername stored by loginUser at the time this
                    // response arrives, so a newer loginUser call in between changes what is
                    // hashed.
                    mHashedPassword = hashPassword(mPassword, mUsername, hashfunctionId);
                    // A legacy ID of 0 means no legacy hash, and getDirectAuthToken then omits
                    // legacyPasswordHash.
                    if (legacyId != 0) {
                        mHashedLegacyPassword = hashPassword(mPassword, mUsername, legacyId);
                    }
                    else {
                        mHashedLegacyPassword = null;
                    }

                    // new Handler() binds to the calling thread's Looper, which with Volley's
                    // default delivery is the main thread.
                    mDelayHandler = new Handler();
                    mDelayedResponder = new DelayedResponder(mUsername, mHashedPassword, mHashedLegacyPassword);
                    // Waits the server's delay plus 50 ms, so a delay of 200 posts the token
                    // request after 250 ms; calling stop() before then removes it.
                    mDelayHandler.postDelayed(mDelayedResponder, delay + 50);

                } else {

                    mResponse.onLoginFailed(mErrorLocalizer.localizeError(mContext, "Invalid Credentials"));
                }
            } catch (JSONException | Resources.NotFoundException exception) {
                mResponse.onLoginFailed(mErrorLocalizer.localizeError(mContext, null));
            }

        }
    }
}
