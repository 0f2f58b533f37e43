/*
 * Shows the home screen and, on each resume for a logged-in account, starts a chain of loads. The
 * person is loaded first, and only once that completes does the handler record the account id on
 * the application, check for a pending order, request the savings account and broadcast
 * "updateMenu". The controllers are kept in fields so onPause can stop whichever ones exist, and
 * each is null-checked because the chain may not have reached it yet. A static helper styles a
 * Spannable with one typeface and text appearance over all of it and, optionally, a second one
 * over a sub-range.
 */
package com.evvorix.loyaltyapp;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.cashback.controller.CashbackController;
import com.evvorix.loyaltyapp.person.controller.SavingsAccountController;
import com.evvorix.loyaltyapp.person.model.SavingsAccountModel;
import com.evvorix.loyaltyapp.shop.OrderController;
import com.evvorix.loyaltyapp.shop.OrderModel;
import com.evvorix.loyaltyapp.shop.PendingOrderActivity;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.CustomTypefaceSpan;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.typeface.TypeFaceLoaderFactory;
import com.evvorix.stdlib.typeface.TypefaceLoader;

import java.util.HashMap;
import java.util.Map;

public class HomeFragment extends BaseFragment {

    private static final String TAG = "HomeFragment";

    protected CashbackController mCashbackController;
    @Deprecated
    protected Typeface mHeaderTypeface;
    protected TypefaceLoader mTypefaceLoader;

    protected OrderController mOrderController;
    protected SavingsAccountController mSavingsAccountController;
    protected PersonController mPersonController;

    /**
     * Attribute array passed to obtainStyledAttributes. home_font is the position of la_home_font
     * within ATTRS, so the two must change together.
     */
    static class AttrHelper {
        static final int[] ATTRS = {R.attr.la_home_font};
        public static final int home_font = 0; //index within ATTRS
    }

    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_fragment, container, false);
        // Resolves la_home_font from the activity theme. The string is null when the theme does
        // not set it, and it is passed to loadFont unchanged; the TypedArray is recycled only
        // after the value has been read.
        TypedArray ta = getActivity().obtainStyledAttributes(AttrHelper.ATTRS);
        final String headerFont = ta.getString(0);
        ta.recycle();
        mTypefaceLoader = TypeFaceLoaderFactory.getInstance(getActivity());
        mHeaderTypeface = mTypefaceLoader.loadFont(headerFont);
        return rootView;
    }

    /**
     * Styles the whole text with the first typeface and style, then adds the second typeface and
     * style over [start, end) only when neither index is -1. For example, for "Hello World" with
     * start 6 and end 11, all of it gets the first spans and "World" also gets the second spans,
     * which are added after the first.
     */
    static void applySpans(Context context, Spannable text, int start, int end, Typeface firstTypeface, Typeface secondTypeface, int
            firstTextStyle, int textStyle) {
        applySpan(context, text, 0, text.length(), firstTypeface, firstTextStyle);
        if (start != -1 && end != -1) {
            applySpan(context, text, start, end, secondTypeface, textStyle);
        }
    }

    /**
     * Adds a text appearance span when textStyle is non-zero and a typeface span when typeface is
     * non-null, so 0 and null each mean "leave unchanged". A negative index skips both. The spans
     * are exclusive-exclusive, so text inserted at either edge does not take the style.
     */
    private static void applySpan(Context context, Spannable text, int start, int end, Typeface typeface, int textStyle) {
        if (start >= 0 && end >= 0) {
            if (textStyle != 0) {
                text.setSpan(new TextAppearanceSpan(context, textStyle), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (typeface != null) {
                text.setSpan(CustomTypefaceSpan.from(typeface), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Except for mPersonController, each controller is created only further down the load
        // chain, so any of them may still be null here.
        if (mPersonController != null) {
            mPersonController.stop();
        }
        if (mSavingsAccountController != null) {
            mSavingsAccountController.stop();
        }
        if (mOrderController != null) {
            mOrderController.stop();
        }
        if (mCashbackController != null) {
            mCashbackController.stop(getContext());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new PersonController replaces the previous one on every resume; the one stopped in
        // onPause is not reused.
        if (Account.isLoggedIn(getActivity())) {
            mPersonController = new PersonController(getActivity(), new ErrorLocalization());
            mPersonController.loadPerson(new PersonControllerHandler());
        }
    }

    protected class PersonControllerHandler implements PersonController.PersonControllerListener {

        @Override
        public void onNoConnection() {
            Log.e(TAG, "Failed to load person");
        }

        @Override
        public void onLoadingFailed(String s) {
            Log.e(TAG, "Failed to load person");
        }

        /**
         * Runs only after the person load succeeds, so getLoadedPerson is read here for the
         * account id before the order and savings requests start.
         */
        @Override
        public void onLoadingCompleted() {
            ((LoyaltyAppApplication) getActivity().getApplication()).setUserIdentifier(mPersonController.getLoadedPerson()
                    .getAccountId());

            mOrderController = new OrderController(getActivity());
            // The listener handles only the pending-order case, opening PendingOrderActivity
            // through LinkingFactory.
            mOrderController.checkPendingOrders(new OrderController.CheckPendingOrdersListener() {
                @Override
                public void hasPendingOrder(OrderModel order) {
                    Intent intent = new Intent(getActivity(), PendingOrderActivity.class);
                    startActivity(LinkingFactory.getIntent(getActivity(), intent));
                }
            });

            mSavingsAccountController = new SavingsAccountController(getActivity());
            mSavingsAccountController.getSavingsAccount(new SavingAccountHandler());

            // Local broadcast, so in-process receivers listening for "updateMenu" can refresh now
            // that the person has loaded.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("updateMenu"));
        }
    }

    /**
     * Handler for the savings account result; a failure and an inactive module are only logged.
     */
    protected class SavingAccountHandler implements SavingsAccountController.SavingsAccountListener {
        @Override
        public void onFailed(String s) {
            Log.e(TAG, "Failed to load savingsaccount");
        }

        @Override
        public void onCompleted(SavingsAccountModel savingsAccountModel) {
        }

        @Override
        public void onModuleNotActive(String s) {
            Log.e(TAG, s);
        }
    }

    @Override
    protected void onScreenViewEvent() {
        // Reports the screen view under ga_home, with screenCategory1 set to "Home".
        Map<String, String> properties = new HashMap<>();

        String screenCategory1 = "Home";
        properties.put("screenCategory1", screenCategory1);

        MeasureFactory.screenView(getContext(), R.string.ga_home, properties);
    }

}
