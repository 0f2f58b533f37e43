/*
 * Signs up a new user through the sign-up tab and follows activation to a logged-in session,
 * checking what the server stored on the way. fill types every sign-up field, and other account
 * tests reuse it. It skips the password when given null, for the Facebook sign-up.
 */
package com.evvorix.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.AccountActiveActivity;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.six.SXAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

import java.io.InputStream;
import java.net.URL;

/** Sign up on the second tab, wait for activation, be logged in. */
public class CreateAccountJobTest extends JobTest {

    static final String NEW_USER = "sanne.smit@example.nl";
    static final String NEW_PASSWORD = "Zonnebloem2024";

    /**
     * SHOW_SIGNUP_TAG true opens the register screen on its sign-up part.
     */
    RegisterActivity signUpScreen() {
        Intent i = new Intent(app, RegisterActivity.class).putExtra(RegisterActivity.SHOW_SIGNUP_TAG, true);
        return open(RegisterActivity.class, i);
    }

    static void fill(Activity a, String user, String password) {
        Ui.type(a, R.id.la_create_account_user_name_edit_text, user);
        // A null password leaves the field untouched, because the Facebook sign-up hides it.
        if (password != null) Ui.type(a, R.id.la_create_account_password_edit_text, password);
        Ui.type(a, R.id.la_create_account_first_name_edit_text, "Sanne");
        Ui.type(a, R.id.la_create_account_last_name_edit_text, "Smit");
        Ui.type(a, R.id.la_create_account_dob_day_input, "14");
        Ui.type(a, R.id.la_create_account_dob_month_input, "02");
        Ui.type(a, R.id.la_create_account_dob_year_input, "1992");
        Ui.type(a, R.id.la_create_account_postal_code_edit_text, "1234AB");
        Ui.type(a, R.id.la_create_account_house_number_edit_text, "5");
    }

    @Test
    public void signUpThenActivationLogsIn() throws Exception {
        RegisterActivity a = signUpScreen();
        fill(a, NEW_USER, NEW_PASSWORD);
        Ui.press(a, R.id.fc_create_account_optin);
        Ui.press(a, R.id.la_create_account_create_button);
        CustomDialog d = dialog(a);
        assertEquals(a.getString(R.string.la_create_account_dialog_created_message), message(d));
        // Index 3 is the first account after the three in the seed. Its street must come from the
        // postal-code lookup, since fill types only postal code and house number.
        JSONObject account = server.data("accounts").getJSONArray("accounts").getJSONObject(3);
        JSONObject person = account.getJSONObject("person");
        assertEquals("Dorpsstraat", person.getJSONArray("addresses").getJSONObject(0).getString("street"));
        assertEquals("1992-02-14", person.getString("dateOfBirth"));
        assertTrue(person.getJSONObject("misc").getJSONObject("private").getBoolean("newsletter"));
        Ui.ok(d);

        // OK on the dialog leads to the activation screen, which must stay open until the account
        // is activated.
        Activity waiting = Device.waitForNext();
        assertTrue(waiting instanceof AccountActiveActivity);
        Device.settle(1500);
        assertFalse(waiting.isFinishing());
        JSONObject mail = server.mails().get(0);
        assertEquals(NEW_USER, mail.getString("to"));
        // Fetching the mailed link activates the account on the server, and the body is read in
        // full so the request completes. The waiting screen must then finish with RESULT_OK,
        // logged in.
        try (InputStream in = new URL(mail.getString("link")).openStream()) {
            in.readAllBytes();
        }
        assertTrue(Device.waitFor(waiting::isFinishing));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(waiting).getResultCode());
        assertTrue(SXAuth.isLoggedIn(app));
    }
}
