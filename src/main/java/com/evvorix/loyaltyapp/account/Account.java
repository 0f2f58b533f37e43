/*
 * Extends the SXAuth login flow with the app's follow-up steps, and adds one static logout that
 * resets the user state. Once SXAuth reports a finished login, onLoginComplete loads the person.
 * If the shop-cart module is on, the cart is then bound or fetched, and only after that does
 * mResponse hear onUserLoggedIn. Each failure along this chain first runs logout and then reports
 * a localized "UnknownError" to mResponse. Both controllers live as long as the Account and are
 * shut down through stop.
 */
package com.evvorix.loyaltyapp.account;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvorix.lastdlib.Modules;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.LoyaltyAppApplication;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.customercard.CustomerCardController;
import com.evvorix.loyaltyapp.facebook.FacebookController;
import com.evvorix.loyaltyapp.shop.CartController;
import com.evvorix.loyaltyapp.shop.CartModel;
import com.evvorix.six.SXAuth;
import com.evvorix.six.person.controller.PersonController;

public class Account extends SXAuth {
    /**
     * Field initializers run right after the SXAuth constructor returns, so both controllers get
     * mContext as it stands once the superclass has been built.
     */
    protected CartController mCartController = new CartController(mContext);
    protected PersonController mPersonController = new PersonController(mContext, new ErrorLocalization());

    public Account(Context context) {
        super(context, new ErrorLocalization());
    }

    public static void logout(Context context) {
        // The application object must be a LoyaltyAppApplication; any other type makes this cast
        // throw ClassCastException.
        LoyaltyAppApplication application = ((LoyaltyAppApplication) context.getApplicationContext());

        // Empty user identifier
        application.setUserIdentifier(null);

        SXAuth.logout(context);
        new PersonController(context, new ErrorLocalization()).clearData();

        CartController.logout(context);

        // Reset menu counters
        MenuCountItemHelper.putCount(context, MenuCountItemHelper.ITEMS_IN_CART, 0);
        MenuCountItemHelper.putCount(context, MenuCountItemHelper.POINTS, 0);
        MenuCountItemHelper.putCount(context, MenuCountItemHelper.NOTIFICATION, 0);

        // Customer-card and Facebook cleanup run only when those modules are enabled. With the
        // card module on, a new anonymous card is requested right after logout, and its listener
        // ignores both outcomes, so a failed request leaves no trace.
        if (Modules.getInstance(context).CUSTOMERCARD()) {

            CustomerCardController.logout(context);

            // Request an anonymous customer card
            CustomerCardController customerCardController = new CustomerCardController(context);
                customerCardController.getAnonymousCustomerCard(new CustomerCardController.AnonymousCustomerCardControllerListener() {
                    @Override
                    public void onLoadingFailed(String message) {
                        // Do nothing.
                    }

                    @Override
                    public void onLoadingCompleted(String cardId, String personId) {
                        // Do nothing.
                    }
                });
        }

        if (Modules.getInstance(context).FACEBOOK()) {
            FacebookController.logout(context);
        }

        application.onLogout();

        // Sent after every reset above, so anything listening for "updateMenu" is told only once
        // the cleared state is in place.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("updateMenu"));

    }

    @Override
    protected void onLoginComplete() {
        // Starts the post-login chain; the user counts as logged in only after
        // PersonControllerHandler, and a cart handler where one is used, have reported success.
        mPersonController.loadPerson(new PersonControllerHandler());
    }

    @Override
    public void stop() {
        mCartController.stop();
        mPersonController.stop();
        super.stop();
    }




    /**
     * Used when no cart is stored locally and the cart has to be loaded; any failure undoes the
     * login through logout before reporting it.
     */
    protected class GetCartControllerHandler implements CartController.GetCartControllerListener {
        @Override
        public void onFailed(String reason) {
            Account.logout(mContext);

            mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "UnknownError"));
        }

        @Override
        public void onCompleted(CartModel cartModel) {
            mResponse.onUserLoggedIn();
        }
    }

    protected class CartControllerHandler implements CartController.CartControllerListener {
        @Override
        public void onFailed(String reason) {


            Account.logout(mContext);

            mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "UnknownError"));
        }

        @Override
        public void onCompleted() {
            mResponse.onUserLoggedIn();
        }
    }

    protected class PersonControllerHandler implements PersonController.PersonControllerListener {


        @Override
        public void onNoConnection() {
            // A missing connection while loading the person is handled like any other failure: the
            // half-finished session is cleared and the same generic message is returned.
            Account.logout(mContext);

            mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "UnknownError"));
        }

        @Override
        public void onLoadingFailed(String reason) {
            Account.logout(mContext);

            Log.e(Account.class.getSimpleName(), reason);

            mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "UnknownError"));
        }

        @Override
        public void onLoadingCompleted() {
            // With SHOP_CART on and a stored cart, bindCurrentShoppingCart reports through
            // CartControllerHandler. With no stored cart, loadShoppingCart reports through
            // GetCartControllerHandler. With SHOP_CART off, login finishes right here.
            if (Modules.getInstance(mContext).SHOP_CART()) {
                if (CartController.hasCart(mContext)) {
                    mCartController.bindCurrentShoppingCart(new CartControllerHandler());
                } else {
                    mCartController.loadShoppingCart(new GetCartControllerHandler());
                }
            } else {
                mResponse.onUserLoggedIn();
            }
        }
    }
}
