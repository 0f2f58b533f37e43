/*
 * Turns status strings for UPPC codes and cashback redemptions into a localized title and message
 * for display, and adds two small helpers for formatting amounts and sizes. Callers pass a state
 * and, optionally, a balance in cents to getStateResult. The shorter overload passes 0, which
 * leaves the balance text empty. The balance goes through getBalance, then one switch over both
 * constant sets picks string resources from the given Context. Unmatched states get an empty title
 * and a generic localized error.
 */
package com.evvorix.loyaltyapp.cashback.controller;

import android.content.Context;
import android.content.res.Resources;

import com.evvorix.lastdlib.Utils;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.NumberFormat;
import java.util.HashMap;

import static com.evvorix.loyaltyapp.cashback.controller.CashBackUtils.CashbackState.*;
import static com.evvorix.loyaltyapp.cashback.controller.CashBackUtils.UppcState.*;

public class CashBackUtils {

    /**
     * Map keys under which getStateResult stores its two texts; callers read the result with these
     * same keys.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    /**
     * Source-only annotation, so it exists only for compile-time and lint checks of the String
     * parameters it marks; at runtime the states are plain strings.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface UppcState {
        String UPPC_STATE_OK = "Ok";
        String UPPC_STATE_PORTAL_MISMATCH = "PortalMismatch";
        String UPPC_STATE_CODE_INVALID = "CodeInvalid";
        String UPPC_STATE_CODE_EXPIRED = "CodeExpired";
        String UPPC_STATE_CODE_USED_BY_SELF = "CodeUsedBySelf";
        String UPPC_STATE_CODE_USED_BY_OTHERS = "CodeUsedByOthers";
        String UPPC_STATE_TEMPORARILY_BLOCKED = "TemporarilyBlocked";
        String UPPC_STATE_PERMANENTLY_BLOCKED = "PermanentlyBlocked";
        String UPPC_STATE_CODE_RESERVED = "CodeReserved";
        String UPPC_STATE_FATAL_ERROR = "FatalError";
        String UPPC_STATE_DAILY_LIMIT_REACHED = "DailyLimitReached";
    }

    /**
     * Also source-only. Several of these values are matched in the same switch as UppcState, so a
     * value equal to another case label there would stop the switch from compiling.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CashbackState {
        String CASHBACK_STATE_OK = "Ok";
        String CASHBACK_STATE_CODE_USED = "CodeUsed";
        String CASHBACK_STATE_PARTICIPATED = "Participated";
        String CASHBACK_STATE_CODE_ERROR = "CodeError";
        String CASHBACK_STATE_CASHBACK_LIMIT_REACHED = "CashbackLimitReached";
        String CASHBACK_STATE_NO_CASHBACK_CODE = "NoCashbackCode";
        String CASHBACK_STATE_CASHBACK_MISMATCH = "CashbackMismatch";
        String CASHBACK_STATE_ACCOUNT_BLOCKED = "AccountBlocked";
        String CASHBACK_STATE_CASHBACK_EXPIRED = "CashbackExpired";
        String CASHBACK_STATE_CODE_AMOUNT_MISMATCH = "CashbackCodeAmountMismatch";
    }

    /**
     * Single-argument resource lookup, used for texts without placeholders.
     */
    private static String getString(Context context, int id) {
        return context.getString(id);
    }

    /**
     * Passes a balance of 0, so any message that takes a balance placeholder gets an empty string
     * there.
     */
    public static HashMap<String, String> getStateResult(@UppcState String state, Context context) {
        return getStateResult(state, 0, context);
    }

    // The balance is given in cents
    public static String getBalance(int balanceCents) {
        // Formatting depends on Utils.getPointsFormatter; this method only changes cents into
        // whole units first.
        NumberFormat pointsFormatter = Utils.getPointsFormatter();
        // Dividing by a double literal keeps the fraction, e.g. 1250 cents becomes 12.5, where
        // integer division would give 12.
        double balance = (balanceCents / 100d);
        String balanceStr = pointsFormatter.format(balance);
        return balanceStr;
    }

    /**
     * Uses the system display density, not a Context, and the cast truncates, e.g. 10 dp at
     * density 2.75 gives 27.5, stored as 27.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Builds a new map with exactly two entries, KEY_TITLE and KEY_MESSAGE, on every path. The
     * state must not be null, since a switch on a null String throws NullPointerException.
     */
    public static HashMap<String, String> getStateResult(@UppcState String state, int balanceCents, Context context) {

        // The balance is formatted only when it is nonzero; a balance of 0 leaves an empty string
        // rather than a formatted zero.
        String balanceStr = "";
        if (balanceCents != 0)
            balanceStr = getBalance(balanceCents);

        HashMap<String, String> result = new HashMap<>();

        // String switch matching on the literal values of the constants from both annotations.
        switch (state) {
            case UPPC_STATE_PORTAL_MISMATCH:
                result.put(KEY_TITLE, getString(context, R.string.la_cashback_uppc_portal_mismatch_title));
                // This message takes balanceStr as a format argument, so the amount shown depends
                // on the balanceCents passed in.
                result.put(KEY_MESSAGE, context.getString(R.string.la_cashback_cashback_mismatch___message, balanceStr));
                break;
            case UPPC_STATE_CODE_INVALID:
                result.put(KEY_TITLE, getString(context, R.string.la_cashback_uppc_code_invalid_title));
                result.put(KEY_MESSAGE, getString(context, R.string.la_cashback_uppc_code_invalid_message));
                break;
            case UPPC_STATE_CODE_EXPIRED:
                result.put(KEY_TITLE, getString(context, R.string.la_cashback_uppc_code_expired_title));
                result.put(KEY_MESSAGE, getString(context, R.string.la_cashback_uppc_code_expired_message));
                break;
            case UPPC_STATE_CODE_USED_BY_SELF:
                result.put(KEY_TITLE, getString(context, R.string.la_cashback_uppc_code_used_by_self_title));
                result.put(KEY_MESSAGE, getString(context, R.string.la_cashback_uppc_code_used_by_self_message));
                break;
            case UPPC_STATE_CODE_USED_BY_OTHERS:
                result.put(KEY_TITLE, getString(context, R.string.la_cashback_uppc_code_used_by_others_title));
                result.put(KEY_MESSAGE, getString(context, R.string.la_cashback_uppc_code_used_by_others_message));
                break;
            case UPPC_STATE_TEMPORARILY_BLOCKED:
                result.put(KEY_TITLE, getString(context, R.string.la_cashback_uppc_temporarily_blocked_title));
                result.put(KEY_MESSAGE, getString(context, R.string.la_cashback_uppc_temporarily_blocked_message));
                break;
            case UPPC_STATE_PERMANENTLY_BLOCKED:
                result.put(KEY_TITLE, getString(context, R.string.la_cashback_uppc_permanently_blocked_title));
                result.put(KEY_MESSAGE, getString(context, R.string.la_cashback_uppc_permanently_blocked_message));
                break;
            case UPPC_STATE_CODE_RESERVED:
                result.put(KEY_TITLE, getString(context, R.string.la_cashback_uppc_code_reserved_title));
                result.put(KEY_MESSAGE, getString(context, R.string.la_cashback_uppc_code_reserved_message));
                break;
            case UPPC_STATE_FATAL_ERROR:
                result.put(KEY_TITLE, getString(context, R.string.la_cashback_uppc_fatal_error_title));
                result.put(KEY_MESSAGE, getString(context, R.string.la_cashback_uppc_fatal_error_message));
                break;
            case UPPC_STATE_DAILY_LIMIT_REACHED:
                result.put(KEY_TITLE, getString(context, R.string.la_cashback_uppc_daily_limit_reached_title));
                result.put(KEY_MESSAGE, getString(context, R.string.la_cashback_uppc_daily_limit_reached_message));
                break;
            // From here on the cases use CashbackState constants, which are handled by the same
            // method as the UPPC states.
            case CASHBACK_STATE_CODE_USED:
                result.put(KEY_TITLE, getString(context, R.string.la_cashback_cashback_code_used_title));
                result.put(KEY_MESSAGE, getString(context, R.string.la_cashback_cashback_code_used_message));
                break;
            case CASHBACK_STATE_PARTICIPATED:
                result.put(KEY_TITLE, getString(context, R.string.la_cashback_cashback_participated_title));
                result.put(KEY_MESSAGE, getString(context, R.string.la_cashback_cashback_participated_message));
                break;
            case CASHBACK_STATE_CODE_ERROR:
                result.put(KEY_TITLE, getString(context, R.string.la_cashback_cashback_code_error_title));
                result.put(KEY_MESSAGE, getString(context, R.string.la_cashback_cashback_code_error_message));
                break;
            case CASHBACK_STATE_CASHBACK_LIMIT_REACHED:
                result.put(KEY_TITLE, getString(context, R.string.la_cashback_cashback_limit_reached_title));
                result.put(KEY_MESSAGE, getString(context, R.string.la_cashback_cashback_limit_reached_message));
                break;
            case CASHBACK_STATE_NO_CASHBACK_CODE:
                result.put(KEY_TITLE, getString(context, R.string.la_cashback_cashback_no_cashback_code_title));
                result.put(KEY_MESSAGE, getString(context, R.string.la_cashback_cashback_no_cashback_code_message));
                break;
            case CASHBACK_STATE_CASHBACK_MISMATCH:
                result.put(KEY_TITLE, getString(context, R.string.la_cashback_cashback_mismatch_title));
                // Same formatted message and balance argument as the portal mismatch case above.
                result.put(KEY_MESSAGE, context.getString(R.string.la_cashback_cashback_mismatch___message, balanceStr));
                break;
            case CASHBACK_STATE_ACCOUNT_BLOCKED:
                result.put(KEY_TITLE, getString(context, R.string.la_cashback_cashback_account_blocked_title));
                result.put(KEY_MESSAGE, getString(context, R.string.la_cashback_cashback_account_blocked_message));
                break;
            case CASHBACK_STATE_CASHBACK_EXPIRED:
                result.put(KEY_TITLE, getString(context, R.string.la_cashback_cashback_expired_title));
                result.put(KEY_MESSAGE, getString(context, R.string.la_cashback_cashback_expired_message));
                break;
            // Catches any state without its own case, including values not declared in either
            // annotation. The English text is passed to ErrorLocalization.localize to get the
            // displayed message.
            default:
                result.put(KEY_TITLE, "");
                result.put(KEY_MESSAGE, ErrorLocalization.localize(context, "An unknown error occured"));
        }

        return result;
    }
}
