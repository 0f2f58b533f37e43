/*
 * Drives the account screens against the replacement server. Each test starts logged out through
 * the inherited JobTest setup, logs in if it needs to, opens a screen, types and presses through
 * it, and then checks what the server stored by reading its data back. The private helpers pick
 * entries from the server's accounts array, open edit screens with extra settle time, and save by
 * pressing the done action and waiting for the screen to finish. Within one test, later screens
 * must see what earlier saves stored.
 */
package com.evvorix.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evvorix.fcframework.account.AccountEditNewsletterActivity;
import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.PasswordResetActivity;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.account.AccountActivity;
import com.evvorix.loyaltyapp.account.AccountDeleteActivity;
import com.evvorix.loyaltyapp.account.AccountEditAddressActivity;
import com.evvorix.loyaltyapp.account.AccountEditDobActivity;
import com.evvorix.loyaltyapp.account.AccountEditEmailActivity;
import com.evvorix.loyaltyapp.account.AccountEditNameActivity;
import com.evvorix.loyaltyapp.account.AccountEditPasswordActivity;
import com.evvorix.loyaltyapp.account.AccountEditPhoneActivity;
import com.evvorix.six.SXAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Password reset, overview and logout, profile edits, opt-ins, delete. */
public class AccountJobTest extends JobTest {

    /**
     * Reads the i-th entry of the server's accounts array: index 0 is read after logging in as JAN
     * and index 1 after logging in as PETRA.
     */
    private JSONObject account(int i) throws Exception {
        return server.data("accounts").getJSONArray("accounts").getJSONObject(i);
    }

    private JSONObject jan() throws Exception {
        return account(0).getJSONObject("person");
    }

    /**
     * Adds 500 ms after open's own settle so the form's loaded person data is in place before the
     * test types over it.
     */
    private <T extends Activity> T edit(Class<T> screen) {
        T a = open(screen, new Intent(app, screen));
        Device.settle(500);
        return a;
    }

    /**
     * Sets text through the TextInputLayout's inner EditText, for the password screen whose ids
     * name the layouts rather than the fields.
     */
    private static void type(Activity a, int layout, String text) {
        ((com.google.android.material.textfield.TextInputLayout) a.findViewById(layout)).getEditText().setText(text);
    }

    /**
     * A successful save shows as the screen finishing. A validation error keeps the screen open,
     * and the test then fails with the screen's visible texts.
     */
    private void save(Activity a) {
        Ui.press(a, R.id.action_done);
        assertTrue("still open: " + Device.texts(a), Device.waitFor(a::isFinishing));
    }

    @Test
    public void passwordResetSendsMail() throws Exception {
        // The reset screen takes its address from the emailaddressTag extra, so nothing is typed.
        // The test checks the dialog text and the recipient of the first recorded mail.
        Intent i = new Intent(app, PasswordResetActivity.class).putExtra("emailaddressTag", JAN);
        PasswordResetActivity a = open(PasswordResetActivity.class, i);
        Ui.press(a, R.id.la_password_reset_button);
        CustomDialog d = dialog(a);
        assertTrue(message(d), message(d).contains(JAN));
        assertEquals(JAN, server.mails().get(0).getString("to"));
    }

    @Test
    public void overviewShowsPersonAndLogoutEndsSession() {
        login(JAN, JAN_PASSWORD);
        // With finishOnLogout set, the logout press must finish the screen.
        AccountActivity a = open(AccountActivity.class, new Intent(app, AccountActivity.class).putExtra("finishOnLogout", true));
        // The person's address text is awaited first. The phone and newsletter checks after it
        // read the texts without waiting.
        assertTrue(Device.waitFor(() -> Device.texts(a).contains("Dorpsstraat 12")));
        assertTrue(Device.texts(a).toString(), Device.texts(a).contains("0612345678"));
        assertTrue(Device.texts(a).contains(a.getString(R.string.account_overview_newsletter_on)));
        Ui.press(a, R.id.la_account_overview_logout_button);
        // isFinishing is checked at once, while the server's token store is only awaited until it
        // empties.
        assertTrue(a.isFinishing());
        assertFalse(SXAuth.isLoggedIn(app));
        assertTrue(server.data("tokens").toString(), Device.waitFor(() -> server.data("tokens").length() == 0));
    }

    @Test
    public void editNameDateOfBirthAddressAndPhone() throws Exception {
        login(JAN, JAN_PASSWORD);
        Activity a = edit(AccountEditNameActivity.class);
        Ui.type(a, R.id.la_account_edit_firstname, "Johannes");
        save(a);
        assertEquals("Johannes", jan().getString("firstName"));
        // The name save must leave the date of birth at its loaded value, which the next step then
        // moves by one day.
        assertEquals("1985-03-07", jan().getString("dateOfBirth"));

        a = edit(AccountEditDobActivity.class);
        // Only the day is typed and month and year keep their loaded values, so 1985-03-07 becomes
        // 1985-03-08.
        Ui.type(a, R.id.la_create_account_dob_day_input, "08");
        save(a);
        assertEquals("1985-03-08", jan().getString("dateOfBirth"));

        a = edit(AccountEditAddressActivity.class);
        // Only postal code and house number are typed. The stored address holds the house number
        // as the integer 40 and keeps countryISO NL.
        Ui.type(a, R.id.la_account_edit_postalcode, "1234AB");
        Ui.type(a, R.id.la_account_edit_housenumber, "40");
        save(a);
        JSONObject address = jan().getJSONArray("addresses").getJSONObject(0);
        assertEquals(40, address.getInt("houseNumber"));
        assertEquals("NL", address.getString("countryISO"));

        a = edit(AccountEditPhoneActivity.class);
        Ui.type(a, R.id.la_account_edit_phone, "0687654321");
        save(a);
        assertEquals("0687654321", jan().getJSONArray("phoneNumbers").getJSONObject(0).getString("number"));
        // The first name is read again after three more saves, to show that none of them overwrote
        // the name edit.
        assertEquals("Johannes", jan().getString("firstName"));
    }

    @Test
    public void editEmailThenPasswordThenLogInWithBoth() {
        login(PETRA, PETRA_PASSWORD);
        // The email change takes the new address twice and the current password.
        Activity a = edit(AccountEditEmailActivity.class);
        Ui.type(a, R.id.la_account_edit_email, "petra@example.nl");
        Ui.type(a, R.id.la_account_edit_new_email, "petra@example.nl");
        Ui.type(a, R.id.la_account_edit_current_password, PETRA_PASSWORD);
        save(a);
        // Back on the overview, which reloads the person.
        Activity overview = open(AccountActivity.class, new Intent(app, AccountActivity.class));
        assertTrue(Device.waitFor(() -> Device.texts(overview).contains("petra@example.nl")));

        a = edit(AccountEditPasswordActivity.class);
        // These fields are reached through their TextInputLayouts with the local type helper.
        type(a, R.id.la_account_edit_current_password_layout, PETRA_PASSWORD);
        type(a, R.id.la_account_edit_new_password_1_layout, "Winterzon2025");
        type(a, R.id.la_account_edit_new_password_2_layout, "Winterzon2025");
        save(a);
        SXAuth.logout(app);
        // The local session is ended and a fresh login uses the new address and password. login
        // asserts success, which proves both changes reached the server.
        login("petra@example.nl", "Winterzon2025");
    }

    @Test
    public void addressAndPasswordEditsSurviveRotation() {
        login(JAN, JAN_PASSWORD);
        // Built with a controller instead of open, so recreate can rebuild the activity as a
        // configuration change does.
        ActivityController<AccountEditAddressActivity> address = Robolectric.buildActivity(AccountEditAddressActivity.class, new Intent(app, AccountEditAddressActivity.class)).setup();
        Ui.type(address.get(), R.id.la_account_edit_housenumber, "40");
        // Nothing was saved, so the typed house number must come back from the activity's saved
        // state.
        address.recreate();
        assertEquals("40", ((TextView) address.get().findViewById(R.id.la_account_edit_housenumber)).getText().toString());

        ActivityController<AccountEditPasswordActivity> password = Robolectric.buildActivity(AccountEditPasswordActivity.class, new Intent(app, AccountEditPasswordActivity.class)).setup();
        password.recreate();
        // After recreation with no fields typed, the password screen's done action must be
        // enabled.
        assertTrue(password.get().findViewById(R.id.action_done).isEnabled());
    }

    @Test
    public void newsletterBrandSwitchesTheNewsletterOn() throws Exception {
        login(PETRA, PETRA_PASSWORD);
        AccountEditNewsletterActivity a = open(AccountEditNewsletterActivity.class, new Intent(app, AccountEditNewsletterActivity.class));
        LinearLayout brands = a.findViewById(R.id.account_edit_newsletter_optin_view);
        // Brand rows arrive after the screen opens, so the test waits for at least one before
        // clicking.
        assertTrue(Device.waitFor(() -> brands.getChildCount() > 0));
        CompoundButton newsletter = a.findViewById(R.id.account_edit_newsletter_optin_switch);
        // The newsletter switch starts off. Ticking the first brand's checkbox must turn it on.
        assertFalse(newsletter.isChecked());
        brands.getChildAt(0).findViewById(R.id.account_edit_newsletter_optin_checkbox).performClick();
        assertTrue(Device.waitFor(newsletter::isChecked));
        // The private map is fetched once and then polled. It is expected to gain newsletter =
        // true and to hold exactly two keys afterwards.
        JSONObject optins = account(1).getJSONObject("person").getJSONObject("misc").getJSONObject("private");
        assertTrue(Device.waitFor(() -> optins.optBoolean("newsletter")));
        assertEquals(2, optins.length());
    }

    @Test
    public void deleteAccountWithOwnReason() throws Exception {
        login(JAN, JAN_PASSWORD);
        AccountDeleteActivity a = open(AccountDeleteActivity.class, new Intent(app, AccountDeleteActivity.class));
        RadioGroup reasons = a.findViewById(R.id.la_account_delete_reason_radiogroup);
        // Four reason options are expected once they load. RadioGroup.check takes a view id, not a
        // position, and the stored reason must be the typed custom text.
        assertTrue(Device.waitFor(() -> reasons.getChildCount() == 4));
        reasons.check(0);
        Ui.type(a, R.id.la_account_delete_reason_custom, "Verhuisd");
        Ui.press(a, R.id.la_account_delete_delete_button);
        // A successful delete shows as the local session ending. The server then holds a deletion
        // record with the typed reason.
        assertTrue(Device.waitFor(() -> !SXAuth.isLoggedIn(app)));
        JSONObject deletion = server.data("accounts").getJSONArray("deletions").getJSONObject(0);
        assertEquals("Verhuisd", deletion.getString("reason"));
        // Other tests find three accounts in the seed, so two are left after the delete.
        assertEquals(2, server.data("accounts").getJSONArray("accounts").length());
    }
}
