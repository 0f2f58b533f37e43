package com.evvorix.jobs.shop;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvorix.host.Device;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.loyaltyapp.person.controller.SavingsAccountController;
import com.evvorix.loyaltyapp.person.model.SavingsAccountModel;
import com.evvorix.loyaltyapp.shop.CartController;

/** Steps the shop tests share. */
final class Shop {

    private Shop() {
    }

    /** Puts one of the product (variant) into the cart as the detail screen's button does. */
    static void addToCart(Context context, String productId) {
        final String[] outcome = new String[1];
        new CartController(context).addProduct(productId, 1, new CartController.CartControllerListener() {
            @Override
            public void onCompleted() {
                outcome[0] = "";
            }

            @Override
            public void onFailed(String message) {
                outcome[0] = message;
            }
        });
        assertTrue(Device.waitFor(() -> outcome[0] != null));
        assertTrue(outcome[0], outcome[0].isEmpty());
    }

    /** Loads the balance and the person as the home screen does after login (the shop reads them from there). */
    static void loadBalance(Context context) {
        final boolean[] done = new boolean[2];
        new PersonController(context, new ErrorLocalization()).loadPerson(new PersonController.PersonControllerListener() {
            @Override
            public void onLoadingCompleted() {
                done[1] = true;
            }

            @Override
            public void onLoadingFailed(String message) {
            }

            @Override
            public void onNoConnection() {
            }
        }, true);
        new SavingsAccountController(context).getSavingsAccount(new SavingsAccountController.SavingsAccountListener() {
            @Override
            public void onCompleted(SavingsAccountModel savingsAccount) {
                done[0] = true;
            }

            @Override
            public void onModuleNotActive(String message) {
            }

            @Override
            public void onFailed(String message) {
            }
        });
        assertTrue(Device.waitFor(() -> done[0] && done[1]));
    }

    /** What the screen shows, as one text with plain spaces. */
    static String text(Activity activity) {
        return String.join(" | ", Device.texts(activity)).replace('\u00a0', ' ');
    }

    /** The texts of a view (a list row) that is not attached to a window. */
    static String text(View v) {
        StringBuilder b = new StringBuilder();
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView) b.append(((TextView) v).getText()).append(" | ");
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString().replace('\u00a0', ' ');
    }
}
