package com.evvorix.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evvorix.host.Device;
import com.evvorix.lastdlib.fcm.FcmHelper;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.six.SXAuth;
import com.evvorix.six.person.controller.PersonController;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Server;

/**
 * What the job tests share: the replacement server back at its seed, the user logged out (the
 * app keeps its session in static fields that outlive one test), a login as the login screen
 * makes it, the drawer, and the app's CustomDialog.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    /** Accounts of the server's seed (stubs/server/data/accounts.json). */
    protected static final String JAN = "jan.jansen@example.nl";
    protected static final String JAN_PASSWORD = "Welkom2024";
    protected static final String PETRA = "petra.devries@example.nl";
    protected static final String PETRA_PASSWORD = "Zomer2024x";

    protected Server server;
    protected Application app;

    @Before
    public void startLoggedOut() {
        server = Device.server();
        app = RuntimeEnvironment.getApplication();
        SXAuth.logout(app);
        new PersonController(app, new ErrorLocalization()).clearData();
        // FcmHelper and LocalBroadcastManager keep the first Context of the process (and the
        // receivers of an earlier test's screens), which would read an earlier test's session and
        // bring its token back: they start anew with this test's app.
        try {
            java.lang.reflect.Field helper = FcmHelper.class.getDeclaredField("mFcmHelper");
            helper.setAccessible(true);
            helper.set(null, null);
            java.lang.reflect.Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs in as the login screen does (loyaltyapp Account: token, then the person and cart). */
    protected void login(String user, String password) {
        final String[] outcome = new String[1];
        new Account(app).loginUser(user, password, new SXAuth.SXAuthResponse() {
            @Override
            public void onUserLoggedIn() {
                outcome[0] = "";
            }

            @Override
            public void onLoginFailed(String error) {
                outcome[0] = error;
            }
        });
        assertTrue(Device.waitFor(() -> outcome[0] != null));
        assertTrue("login failed: " + outcome[0], outcome[0].isEmpty());
    }

    /** Brings up a screen as the app starts it, and lets its first requests be answered. */
    protected <T extends Activity> T open(Class<T> activity, Intent intent) {
        T a = Robolectric.buildActivity(activity, intent).setup().get();
        Device.settle(300);
        return a;
    }

    /** Picks a drawer item as a user does and returns the fragment it puts on screen. */
    public static Fragment drawer(FragmentActivity home, int itemId) {
        NavigationView menu = home.findViewById(R.id.std_navigation_view);
        menu.getMenu().performIdentifierAction(itemId, 0);
        Fragment[] f = new Fragment[1];
        Device.waitFor(() -> (f[0] = home.getSupportFragmentManager().findFragmentByTag(String.valueOf(itemId))) != null
                && f[0].isResumed());
        Device.settle(300);
        return f[0];
    }

    /** The app's CustomDialog once it shows on the screen; null if none comes. */
    public static CustomDialog dialog(FragmentActivity a) {
        CustomDialog[] d = new CustomDialog[1];
        Device.waitFor(() -> (d[0] = showing(a)) != null);
        return d[0];
    }

    private static CustomDialog showing(FragmentActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof CustomDialog && f.getView() != null && ((CustomDialog) f).getDialog() != null
                    && ((CustomDialog) f).getDialog().isShowing()) {
                return (CustomDialog) f;
            }
        }
        return null;
    }

    public static String message(CustomDialog d) {
        return ((TextView) d.getView().findViewById(R.id.la_custom_dialog_message)).getText().toString();
    }
}
