package com.evvorix.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.evvorix.host.Device;
import com.evvorix.lastdlib.fcm.FcmHelper;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.six.SXAuth;
import com.evvorix.six.person.controller.PersonController;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Server;

/**
 * What the job tests share: the replacement server back at its seed, the user logged out (the
 * app keeps its session in static fields that outlive one test), and a login through the app's
 * own SXAuth.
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

    /** Logs in as the login screen does. */
    protected void login(String user, String password) {
        final String[] outcome = new String[1];
        new SXAuth(app, new ErrorLocalization()).loginUser(user, password, new SXAuth.SXAuthResponse() {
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
}
