/*
 * Keeps a local record, in the app's private "SaverBook" SharedPreferences, of which saverbook ids
 * have been seen. For each id it stores a current stamp count and a count of new stamps not yet
 * acknowledged, under keys formed as id_currentstamps and id_newstamps. addSaverBook adds an id
 * and turns any rise in rewarded stamps over the current count into new stamps. getNewStampsCount
 * sums those across all ids, and resetNewStampsCount folds them into the current counts.
 */
package com.evvorix.loyaltyapp.saverbook.controller;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SaverBookUtils {
    private static final String PREFS_NAME = "SaverBook";
    private static final String PREFS_KEY_SAVERBOOKS = "saverbooks";

    public static void clearSaverBook(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove(PREFS_KEY_SAVERBOOKS);
        edit.apply();
    }

    //stores the saverbook id and records rewarded stamps beyond the current count as new stamps
    public static void addSaverBook(Context context, String saverBook, int rewardedStamps) {
        // The stored ids are copied into a list, extended, and poured into a fresh HashSet. A
        // repeated id is therefore stored once, and the set returned by getStringSet is never
        // changed in place.
        Set<String> newItem = new HashSet<>();
        ArrayList<String> oldItems = getSaverBooks(context);
        if (oldItems == null) {
            oldItems = new ArrayList<>();
        }
        oldItems.add(saverBook);
        newItem.addAll(oldItems);
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putStringSet(PREFS_KEY_SAVERBOOKS, newItem);

        // Example: with current 3 and rewarded 5, new stamps become 2, while a rewarded value of 3
        // or less leaves them untouched. setNewStampCount overwrites rather than adds, so a later
        // call with rewarded 6 before any reset gives 3.
        int currentStamps = getCurrentStampCount(context, saverBook);
        if (currentStamps < rewardedStamps) {
            setNewStampCount(context, saverBook, rewardedStamps - currentStamps);
        }

        // The id set is written only at this point, after setNewStampCount has already committed
        // the stamp count through its own editor.
        edit.apply();
    }

    public static ArrayList<String> getSaverBooks(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key gives an empty list. The list's order follows set iteration, so callers
        // should not rely on it.
        Set<String> saverBooks = preferences.getStringSet(PREFS_KEY_SAVERBOOKS, null);

        if (saverBooks == null) {
            saverBooks = new HashSet<>();
        }

        return new ArrayList<>(saverBooks);
    }

    public static void setCurrentStampCount(Context context, String saverBookId, int stampCount) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(String.format("%s_currentstamps", saverBookId), stampCount);
        edit.commit();
    }

    public static int getCurrentStampCount(Context context, String saverbookId) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(String.format("%s_currentstamps", saverbookId), 0);
    }

    public static void setNewStampCount(Context context, String saverBookId, int stampCount) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(String.format("%s_newstamps", saverBookId), stampCount);
        edit.commit();
    }

    public static int getNewStampCount(Context context, String saverbookId) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(String.format("%s_newstamps", saverbookId), 0);
    }

    /**
     * Adds up the new-stamp counts over all stored ids; an id with no stored count contributes 0.
     */
    public static int getNewStampsCount(Context context) {
        ArrayList<String> saverBooks = getSaverBooks(context);
        int result = 0;
        for (String saverBook : saverBooks) {
            result += getNewStampCount(context, saverBook);
        }
        return result;
    }

    /**
     * Example: with new 2 and current 3, the current count becomes 5 and the new key is removed.
     * Ids with no new stamps are skipped.
     */
    public static void resetNewStampsCount(Context context) {
        ArrayList<String> saverBooks = getSaverBooks(context);
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        for (String saverbook : saverBooks) {
            int newStampCount = getNewStampCount(context, saverbook);
            if (newStampCount > 0) {
                int oldstampCount = getCurrentStampCount(context, saverbook);
                int result = newStampCount + oldstampCount;
                // The removal goes through this method's editor and lands at the final commit,
                // whereas setCurrentStampCount commits each new current count at once.
                edit.remove(String.format("%s_newstamps", saverbook));
                setCurrentStampCount(context, saverbook, result);
            }
        }
        edit.commit();
    }
}
