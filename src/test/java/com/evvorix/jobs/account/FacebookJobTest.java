/*
 * Runs the Facebook flows of the login tab, the sign-up tab and the account overview against the
 * replacement server. Each flow presses the screen's Facebook control, passes an id to
 * Ui.facebookLogin with the screen's fragment, and then checks which account the server linked or
 * created and what the screen shows. The tests cover a known id logging in, an unknown id linked
 * after a password login, sign-up without a password, and connect, disconnect and a refused link
 * on the overview.
 */
package com.evvorix.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.CreateAccountFragment;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.LoginFragment;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.AccountActivity;
import com.evvorix.loyaltyapp.account.AccountFragment;
import com.evvorix.six.SXAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Facebook login, sign-up, connect and disconnect. */
public class FacebookJobTest extends JobTest {

    /**
     * Reads the server's accounts array: index 0 is the account used for JAN, and index 3 the
     * first one created after the seed.
     */
    private JSONObject account(int i) throws Exception {
        return server.data("accounts").getJSONArray("accounts").getJSONObject(i);
    }

    private RegisterActivity register(boolean signUp) {
        Intent i = new Intent(app, RegisterActivity.class).putExtra(RegisterActivity.SHOW_SIGNUP_TAG, signUp);
        return open(RegisterActivity.class, i);
    }

    @Test
    public void loginWithLinkedFacebookAccount() throws Exception {
        // The id 100200300 must log in straight away, and the server's token entry for the new
        // session must read A2.
        RegisterActivity a = register(false);
        Ui.press(a, R.id.la_login_facebook_button);
        Ui.facebookLogin(Ui.fragment(a, LoginFragment.class), "100200300");
        assertTrue(Device.waitFor(a::isFinishing));
        assertTrue(SXAuth.isLoggedIn(app));
        assertEquals("A2", server.data("tokens").getString(SXAuth.getAuthToken(app)));
    }

    @Test
    public void unknownFacebookAccountIsConnectedAfterPasswordLogin() throws Exception {
        RegisterActivity a = register(false);
        Ui.press(a, R.id.la_login_facebook_button);
        // The unknown id 555 brings up the connect dialog instead of a session.
        Ui.facebookLogin(Ui.fragment(a, LoginFragment.class), "555");
        CustomDialog d = dialog(a);
        assertEquals(a.getString(R.string.la_login_facebook_connect_dialog_message), message(d));
        Ui.ok(d);
        // After OK, the Facebook row is hidden. A password login must then finish the screen and
        // store 555 on that account.
        assertEquals(View.GONE, a.findViewById(R.id.la_login_facebook_view).getVisibility());
        Ui.type(a, R.id.la_login_user_name_edit_text, JAN);
        Ui.type(a, R.id.la_login_password_edit_text, JAN_PASSWORD);
        Ui.press(a, R.id.la_login_button);
        assertTrue(Device.waitFor(a::isFinishing));
        assertEquals("555", account(0).getString("facebookId"));
    }

    @Test
    public void signUpWithFacebook() throws Exception {
        RegisterActivity a = register(true);
        Ui.press(a, R.id.la_create_account_facebook_button);
        Ui.facebookLogin(Ui.fragment(a, CreateAccountFragment.class), "777");
        // After the Facebook login on the sign-up tab the password field is hidden, so fill is
        // given null for it.
        assertTrue(Device.waitFor(() -> a.findViewById(R.id.la_create_account_password_view).getVisibility() == View.GONE));
        CreateAccountJobTest.fill(a, "fb.user@example.nl", null);
        Ui.press(a, R.id.la_create_account_create_button);
        Ui.ok(dialog(a));
        // The new account at index 3 must carry the Facebook id, and its person must carry
        // hasFacebook.
        JSONObject created = account(3);
        assertEquals("777", created.getString("facebookId"));
        assertTrue(created.getJSONObject("person").getBoolean("hasFacebook"));
    }

    @Test
    public void overviewSwitchConnectsAndDisconnects() throws Exception {
        login(JAN, JAN_PASSWORD);
        AccountActivity a = open(AccountActivity.class, new Intent(app, AccountActivity.class));
        CompoundButton facebook = a.findViewById(R.id.la_account_overview_facebook_switch);
        assertFalse(facebook.isChecked());
        // Clicking the off switch starts a Facebook login. Both the server link and the checked
        // switch are awaited.
        facebook.performClick();
        Ui.facebookLogin(Ui.fragment(a, AccountFragment.class), "888");
        assertTrue(Device.waitFor(() -> "888".equals(server.data("accounts").optJSONArray("accounts").optJSONObject(0).optString("facebookId"))));
        assertTrue(Device.waitFor(facebook::isChecked));

        // Clicking again disconnects. The dialog, the unchecked switch and the removed facebookId
        // are checked without waiting.
        facebook.performClick();
        CustomDialog d = dialog(a);
        assertEquals(a.getString(R.string.la_account_overview_facebook_connect_removed_message), message(d));
        assertFalse(facebook.isChecked());
        assertFalse(account(0).has("facebookId"));

        Ui.ok(d);
        // An id linked to another account is refused: the switch goes back off, the session stays.
        account(1).put("facebookId", "999");
        String token = SXAuth.getAuthToken(app);
        // Putting 999 on account 1 first means linking it to account 0 is refused, with the
        // linked-to-other-account toast.
        facebook.performClick();
        Ui.facebookLogin(Ui.fragment(a, AccountFragment.class), "999");
        assertTrue(Device.waitFor(() -> a.getString(R.string.la_error_facebook_credentials_linked_to_other_account)
                .equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(facebook.isChecked());
        assertFalse(account(0).has("facebookId"));
        assertEquals(token, SXAuth.getAuthToken(app));
    }
}
