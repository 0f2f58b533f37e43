/*
 * Gives the account tests their screen actions: typing into and pressing views found by id,
 * looking up fragments by type, and handing a made-up Facebook login result to the callback a
 * screen registered. The View overloads serve dialogs, whose views are searched from the dialog's
 * own root. The Activity overloads search the window's decor view, so views inside any attached
 * fragment are found. press fails loudly on a disabled view and lets the device settle after each
 * click.
 */
package com.evvorix.jobs.account;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import androidx.fragment.app.FragmentActivity;

import com.evvorix.host.Device;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** What the account tests do on a screen: type, press, and read the app's dialog. */
final class Ui {

    private Ui() {
    }

    /**
     * Sets the text directly on the field, without focus changes or key events.
     */
    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static void type(Activity a, int id, String text) {
        type(a.getWindow().getDecorView(), id, text);
    }

    static void press(View root, int id) {
        View v = root.findViewById(id);
        // A click on a disabled view would do nothing silently, so the assertion names the id's
        // resource entry and the failing step is plain.
        if (!v.isEnabled()) throw new AssertionError("disabled: " + v.getResources().getResourceEntryName(id));
        v.performClick();
        Device.settle(50);
    }

    static void press(Activity a, int id) {
        press(a.getWindow().getDecorView(), id);
    }

    /** The screen's fragment of the given type. */
    static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        // Only the support manager's top-level fragments are searched, in its order; the first
        // instance of type, subclasses included, is returned.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * The host's part of a Facebook login (Facebook's servers can't be had): the callback the app
     * registered on the screen's CallbackManager gets what the SDK hands it after a login.
     */
    @SuppressWarnings("unchecked")
    static void facebookLogin(Fragment screen, String facebookId) throws Exception {
        Object manager = null;
        // Walks up from the screen's class because getDeclaredField sees only fields declared in
        // that exact class; the loop stops at the first class holding the field, so the screen
        // must have one somewhere in its hierarchy.
        for (Class<?> c = screen.getClass(); manager == null && c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("mFacebookCallbackManager");
                f.setAccessible(true);
                manager = f.get(screen);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        Field callbacks = manager.getClass().getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        // Takes the first value of the manager's callbacks map; the screen must have registered at
        // least one callback, and with several the pick follows the map's iteration order.
        Object registered = ((Map<Integer, Object>) callbacks.get(manager)).values().iterator().next();
        FacebookCallback<LoginResult> callback = null;
        // The registered object's FacebookCallback field is found by its type, not its name; if
        // more than one field matches, the last one read wins.
        for (Field f : registered.getClass().getDeclaredFields()) {
            if (FacebookCallback.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                callback = (FacebookCallback<LoginResult>) f.get(registered);
            }
        }
        Set<String> granted = Collections.singleton("email");
        // The token string is built from facebookId, so each id gets its own token, and the app id
        // is the one FacebookSdk is set up with.
        AccessToken token = new AccessToken("fb-token-" + facebookId, FacebookSdk.getApplicationId(), facebookId,
                granted, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // The result grants only email, the same set as the token, and lists no denied
        // permissions.
        callback.onSuccess(new LoginResult(token, granted, Collections.emptySet()));
    }

    /** Presses the dialog's OK (positive) or cancel (negative) button. */
    static void ok(CustomDialog d) {
        // Dialog buttons are searched from the dialog fragment's view rather than the activity
        // window.
        press(d.getView(), R.id.la_custom_dialog_positive_button);
    }

    static void cancel(CustomDialog d) {
        press(d.getView(), R.id.la_custom_dialog_negative_button);
    }
}
