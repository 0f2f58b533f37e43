/*
 * Keeps per-menu-item badge counts and per-id seen and read flags in one private SharedPreferences
 * file, with each key built from the item constant and, for flags, the id. Callers can set a count
 * directly, change it by one, derive it from a cart, or recompute it with updateSeenItems as the
 * number of ids that have no seen key. Marking ids seen through addSeenItems, addSeenItem or
 * addReadItem therefore lowers what a later updateSeenItems call stores.
 */
package com.evvorix.loyaltyapp;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.IntDef;

import com.evvorix.loyaltyapp.shop.CartModel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class MenuCountItemHelper {

    /**
     * Each constant is the leading number in its stored keys, so changing a value leaves data
     * written under the old number unread.
     */
    public static final int NEWS = 0;
    public static final int ORDER_COUNT = 1;
    public static final int ITEMS_IN_CART = 2;
    public static final int POINTS = 3;
    public static final int CASHBACK = 4;
    public static final int COUPON = 5;
    public static final int SAVER_BOOK = 6;
    public static final int NOTIFICATION = 7;

    private static final String PREFS_NAME  ="MenuCountItemPrefs";
    /**
     * COUNT_FORMAT turns COUPON into "5_count". The seen and read patterns add the id, so COUPON
     * with id "abc" gives "5_seen_abc" and "5_read_abc".
     */
    private static final String COUNT_FORMAT = "%d_count";
    private static final String SEEN_FORMAT = "%d_seen_%s";
    private static final String READ_FORMAT = "%d_read_%s";

    /**
     * This annotation is kept only in source and lets lint check arguments against the listed
     * constants; it has no effect at run time.
     */
    @IntDef({NEWS, ORDER_COUNT, ITEMS_IN_CART, POINTS, CASHBACK, COUPON, SAVER_BOOK, NOTIFICATION})
    @Retention(RetentionPolicy.SOURCE)
    protected @interface Item {
    }

    /**
     * Returns 0 for an item whose count was never stored.
     */
    public static int getCount( Context context, @Item int menuItem) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt(String.format(COUNT_FORMAT, menuItem), 0);
    }
    public static void putCount(Context context, @Item int item, int count ) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(String.format(COUNT_FORMAT, item), count);
        editor.apply();
    }

    public static void increaseItems(Context context, @Item int item) {
        putCount(context, item, getCount(context, item) + 1);
    }
    /**
     * There is no lower bound: a stored 0 becomes -1.
     */
    public static void decreaseItems(Context context, @Item int item) {
        putCount(context, item, getCount(context, item) - 1);
    }

    public static void addReadItem(Context context, @Item int item, String id) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String read = String.format(READ_FORMAT, item, id);

        // The read flag is written only when it is not already true, and the id is then marked
        // seen in every case.
        if( !settings.getBoolean(read, false) ) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(read, true);
            editor.apply();
        }
        // a read item is also seen
        addSeenItem(context, item, id );
    }
    /**
     * Tests only whether the key exists, not its boolean value.
     */
    public static boolean isItemRead(Context context, @Item int item, String id) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String read = String.format(READ_FORMAT, item, id);
        return settings.contains(read);
    }

    /**
     * Marks a list of items as seen, e.g. from a list view.
     * Items are only seen in this phase and not marked as read.
     */
    public static void addSeenItems(Context context, @Item int item, ArrayList<String> ids) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // changed records whether any id was new, so all new flags go out in a single apply().
        boolean changed = false;
        // add new entries to the seen items
        for(String id : ids) {
            String seen = String.format(SEEN_FORMAT, item, id);
            if( !settings.getBoolean(seen, false) ) {
                editor.putBoolean(seen, true);
                changed = true;
            }
        }

        // When every id was already seen, apply() is never called and nothing is written.
        if( changed ) {
            editor.apply();
        } else {
            editor.clear();
        }
    }

    public static void addSeenItem(Context context, @Item int item, String id) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String seen = String.format(SEEN_FORMAT, item, id);

        if( !settings.getBoolean(seen, false) ) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(seen, true);
            editor.apply();
        }
    }

    public static boolean isItemSeen(Context context, @Item int item, String id) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String seen = String.format(SEEN_FORMAT, item, id);
        return settings.contains(seen);
    }

    public static void updateCartItems(Context context, CartModel cartModel) {
        putCount(context, ITEMS_IN_CART, cartModel.countPartnerProductsInCart());
    }

    /**
     * @param item the menu item tag.
     * @param items a complete list of new items.
     *
     * Counts the items that have not been seen yet and stores that
     * number as the count of the menu item. The seen entries are not changed.
     */
    public static void updateSeenItems(Context context, @Item int item, ArrayList<String> items) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        int count = 0;
        // Example: for ids a, b and c where only b has a seen key, the stored count is 2; an empty
        // list stores 0.
        for(String id : items) {
            String seen = String.format(SEEN_FORMAT, item, id);
            if( !settings.contains(seen) ) {
                count ++;
            }
        }
        // store the number of unseen items as the count
        putCount(context, item, count);
    }
}
