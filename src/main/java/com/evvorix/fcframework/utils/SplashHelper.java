/*
 * Static SharedPreferences helpers for data read at splash time: a stored first name and two
 * first-run flags. The first name lives in the FCAuthPrefs file. The cashback and image
 * recognition flags each use a preference file named after their own constant, so the two flags
 * never share storage. Every write uses apply, so it is queued rather than finished before the
 * method returns.
 */
package com.evvorix.fcframework.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvorix.loyaltyapp.account.Account;

public class SplashHelper {

    private static final String FC_PREFS_NAME = "FCAuthPrefs";
    private static final String USER_FIRST_NAME = "account_first_name";
    private static final String USER_CASHBACK_RUN = "account_run_cashback";
    private static final String USER_IMAGE_RUN = "account_run_image_recognition";


    public static void writePersonFirstNameToSharedPref(String name, Context mContext){

        // Sanity checks
        if (name == null || mContext == null){
            return;
        }

        SharedPreferences prefs = mContext.getSharedPreferences(FC_PREFS_NAME, mContext.MODE_PRIVATE);

        // Name is the same already
        if (prefs != null && prefs.contains(USER_FIRST_NAME) && name.equals(prefs.getString(USER_FIRST_NAME, ""))){
            return;
        }

        // Name changed, overwrite
        SharedPreferences.Editor editor = prefs.edit();
        // The name is stored under FC_PREFS_NAME as its key, which is the key
        // getLoggedInPersonFirstName reads.
        editor.putString(FC_PREFS_NAME, name);
        editor.apply();

    }


    /**
     * Returns an empty string when the account is logged out or no name has been written.
     */
    public static String getLoggedInPersonFirstName(Context mContext){
        // The name stays stored after logout; a logged-out start greets no one.
        if (!Account.isLoggedIn(mContext)) {
            return "";
        }
        SharedPreferences prefs = mContext.getSharedPreferences(FC_PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(FC_PREFS_NAME, "");
    }


    /**
     * The flag is only ever set to true; none of these helpers clears it.
     */
    public static void writeCashbackFirstRunDoneSharedPref(Context mContext){

        SharedPreferences preferences = mContext.getSharedPreferences(USER_CASHBACK_RUN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(USER_CASHBACK_RUN, true);
        editor.apply();
    }

    public static void writeImageRecognitionFirstRunDoneSharedPref(Context mContext){

        // Image recognition uses its own file, USER_IMAGE_RUN, with the key USER_CASHBACK_RUN;
        // imageFirstRunDone reads the same file and key.
        SharedPreferences preferences = mContext.getSharedPreferences(USER_IMAGE_RUN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(USER_CASHBACK_RUN, true);
        editor.apply();
    }


    /**
     * Both first-run checks return false until the matching write has run, reading the same file
     * and key that write uses.
     */
    public static Boolean imageFirstRunDone(Context c){
        SharedPreferences prefs = c.getSharedPreferences(USER_IMAGE_RUN, Context.MODE_PRIVATE);
        return prefs.getBoolean(USER_CASHBACK_RUN, false);
    }

    public static Boolean CashbackFirstRunDone(Context c){
        SharedPreferences prefs = c.getSharedPreferences(USER_CASHBACK_RUN, Context.MODE_PRIVATE);
        return prefs.getBoolean(USER_CASHBACK_RUN, false);
    }



}
