/*
 * Keeps the device's push registration in the "pushMessage" preferences in step with the server
 * through PersonController. The preferences hold the last registered token and the auth token it
 * was registered under. They also hold a flag for an active server registration, the user's opt-in
 * flag and a set of filter strings. enablePushMessages skips the server when that token and auth
 * token are already registered, and only records the token when the user opted out.
 * disablePushMessages unregisters and clears both flags. updateFilters sends the stored filter
 * list for the stored token.
 */
package com.evvorix.lastdlib.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.six.SXAuth;
import com.evvorix.six.person.controller.PersonController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FcmHelper {

    public static final String PREFS_NAME = "pushMessage";
    public static final String PREFS_KEY_REGISTRATION_TOKEN = "registrationToken";
    public static final String PREFS_KEY_REGISTRATION_AUTH_TOKEN = "registrationAuthToken";

    private static final String PREFS_KEY_ENABLED_PUSH_MESSAGES = "enabledPushMessages";
    private static final String PREFS_KEY_USER_ENABLED_PUSH_MESSAGES = "hasPushMessageEnabled";

    /**
     * Lazily created single instance; it keeps the context from the first getInstance call.
     */
    private static FcmHelper mFcmHelper;

    public static FcmHelper getInstance(Context context) {
        if (mFcmHelper == null) {
            mFcmHelper = new FcmHelper(context);
        }

        return mFcmHelper;
    }

    private Context mContext;

    private FcmHelper(Context context) {
        mContext = context;
    }

    /**
     * User has the possibility to select that no push messages should be received
     *
     * @return whether the user allows push messages
     */
    public boolean getUserEnabledPushMessages() {
        SharedPreferences prefs = mContext.getSharedPreferences(FcmHelper.PREFS_NAME, Context.MODE_PRIVATE);

        // Defaults to true, so a user who never chose is treated as opted in.
        return prefs.getBoolean(PREFS_KEY_USER_ENABLED_PUSH_MESSAGES, true);
    }

    /**
     * Enable push messages and store current token to server
     */
    public void enablePushMessages(final PersonController.AddPushMessageControllerListener listener) {
        SharedPreferences prefs = mContext.getSharedPreferences(FcmHelper.PREFS_NAME, Context.MODE_PRIVATE);
        // If no token has been stored yet, "" is passed on and the call completes without
        // contacting the server.
        String token = prefs.getString(PREFS_KEY_REGISTRATION_TOKEN, "");

        enablePushMessages(token, listener);
    }

    /**
     * Enable push messages and store current token to server
     */
    public void userEnablePushMessages(final PersonController.AddPushMessageControllerListener listener) {
        SharedPreferences prefs = mContext.getSharedPreferences(FcmHelper.PREFS_NAME, Context.MODE_PRIVATE);

        // apply updates the in-memory value immediately, so the enablePushMessages call below
        // already reads the opt-in as true.
        prefs.edit()
                .putBoolean(PREFS_KEY_USER_ENABLED_PUSH_MESSAGES, true)
                .apply();

        enablePushMessages(listener);
    }

    /**
     * Enable push messages and store current token to server
     */
    public void enablePushMessages(final String token, final PersonController.AddPushMessageControllerListener listener) {
        final SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String prevToken = prefs.getString(PREFS_KEY_REGISTRATION_TOKEN, "");

        // An empty token finishes at once without touching preferences or the server.
        if (token.length() == 0) {
            listener.onCompleted();
            return;
        }

        String prevAuthToken = prefs.getString(PREFS_KEY_REGISTRATION_AUTH_TOKEN, "");
        boolean userEnabled = prefs.getBoolean(PREFS_KEY_USER_ENABLED_PUSH_MESSAGES, true);
        boolean enabled = prefs.getBoolean(PREFS_KEY_ENABLED_PUSH_MESSAGES, false);

        String authToken = SXAuth.getAuthToken(mContext);

        // Example: the registration is active, the stored token "abc" equals the new token and the
        // stored auth token equals the current one, so nothing is sent. A new token or a different
        // logged-in auth token forces a new registration.
        if (enabled && prevToken.equals(token) && prevAuthToken.equals(authToken)) {
            listener.onCompleted();
            return;
        } else if (!userEnabled) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFS_KEY_REGISTRATION_TOKEN, token);
            editor.putString(PREFS_KEY_REGISTRATION_AUTH_TOKEN, authToken);
            editor.putBoolean(PREFS_KEY_ENABLED_PUSH_MESSAGES, false);
            editor.apply();

            listener.onCompleted();
            return;
        }

        PersonController personController = new PersonController(mContext, new ErrorLocalization());
        personController.addPushMessage(token, new PersonController.AddPushMessageControllerListener() {
            @Override
            public void onFailed(String text) {
                // On failure only the active flag is cleared; the stored token stays, so the next
                // call tries again.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(PREFS_KEY_ENABLED_PUSH_MESSAGES, false);
                editor.apply();

                listener.onFailed(text);
            }

            @Override
            public void onCompleted() {
                SharedPreferences.Editor editor = prefs.edit();
                // Storing the token and auth token only after success is what lets the skip check
                // above avoid repeat registrations.
                editor.putString(PREFS_KEY_REGISTRATION_TOKEN, token);
                editor.putString(PREFS_KEY_REGISTRATION_AUTH_TOKEN, authToken);
                editor.putBoolean(PREFS_KEY_ENABLED_PUSH_MESSAGES, true);
                editor.apply();

                listener.onCompleted();
            }
        });
    }

    public void disablePushMessages(final PersonController.RemovePushMessageControllerListener listener) {
        final SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to true here, so an unset flag still goes on to the token check.
        boolean enabled = prefs.getBoolean(PREFS_KEY_ENABLED_PUSH_MESSAGES, true);

        if (!enabled) {
            listener.onCompleted();
            return;
        }

        String token = prefs.getString(PREFS_KEY_REGISTRATION_TOKEN, "");
        if (token.length() == 0) {
            listener.onCompleted();
            return;
        }

        PersonController personController = new PersonController(mContext, new ErrorLocalization());
        personController.removePushMessage(token, new PersonController.RemovePushMessageControllerListener() {
            @Override
            public void onFailed(String text) {

                // A failed removal leaves both flags unchanged, so a later call tries again.
                listener.onFailed(text);
            }

            @Override
            public void onCompleted() {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(PREFS_KEY_ENABLED_PUSH_MESSAGES, false);
                // The opt-in flag is cleared too, so later automatic enable calls only record the
                // token until userEnablePushMessages is called.
                editor.putBoolean(PREFS_KEY_USER_ENABLED_PUSH_MESSAGES, false);
                editor.apply();

                listener.onCompleted();
            }
        });
    }

    /**
     * Sending new filters to server
     */
    public void updateFilters(final PersonController.PutPushMessageControllerListener listener) {
        final SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean(PREFS_KEY_ENABLED_PUSH_MESSAGES, true);
        if (!enabled) {
            listener.onCompleted();
            return;
        }

        String token = prefs.getString(PREFS_KEY_REGISTRATION_TOKEN, "");

        if (token.length() == 0) {
            listener.onCompleted();
            return;
        }

        PersonController personController = new PersonController(mContext, new ErrorLocalization());
        // The filter list is read from preferences when the request is made.
        personController.updatePushFilters(token, getPushFilters(mContext), new PersonController.PutPushMessageControllerListener() {
            @Override
            public void onFailed(String text) {
                listener.onFailed(text);
            }

            @Override
            public void onCompleted() {
                listener.onCompleted();
            }
        });
    }

    /**
     * Add a push filter to the persistent filter list
     *
     * @param context
     * @param filter
     */
    public static void addPushFilter(Context context, String filter) {
        // The set drops duplicates, so adding a filter that is already present stores the same set
        // again.
        Set newSet = new HashSet();
        ArrayList<String> filterList = getPushFilters(context);

        if (filterList == null) {
            filterList = new ArrayList<String>();
        }

        filterList.add(filter);
        newSet.addAll(filterList);

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        // The old set is removed and committed synchronously before the new set is written with
        // apply.
        editor.remove("filters");
        editor.commit(); // remove all filters
        editor.putStringSet("filters", newSet); // store edited filters
        editor.apply(); // async
    }

    /**
     * Removes a push filter from the persistent filter list
     *
     * @param context
     * @param filter
     */
    public static void removePushFilter(Context context, String filter) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Set<String> stringSet = prefs.getStringSet("filters", null);
        if (stringSet == null) {
            stringSet = new HashSet<String>();
        }

        // Removing a filter that is not in the set leaves it unchanged.
        stringSet.remove(filter);

        editor.remove("filters");
        editor.commit();

        editor.putStringSet("filters", stringSet);
        editor.apply();
    }

    /**
     * Get a list of all push filters from the persistent store
     *
     * @param context
     * @return array of filter strings
     */
    public static ArrayList<String> getPushFilters(Context context) {
        // With no stored set, an empty list is returned. List order follows the set's iteration
        // order and is not fixed.
        Set<String> filterSet = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getStringSet("filters", null);
        if (filterSet == null) {
            filterSet = new HashSet();
        }

        ArrayList<String> filterList = new ArrayList<String>(filterSet);
        return filterList;
    }
}
