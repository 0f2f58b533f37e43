/*
 * Checks the rules the account screens rest on. These are: password hashing per function id, the
 * password strength score, ErrorLocalization's mapping of server messages to texts, the sign-up
 * form's field errors and rate limit, the refused second reset mail, how a person with missing
 * fields is read and stored, and that a stopped SXAuth drops its pending answers. Several tests
 * change the server's data before acting. One test clears PersonController's static field by
 * reflection, so the person is read back from storage.
 */
package com.evvorix.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.PasswordResetActivity;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.PasswordStrengthUtils;
import com.evvorix.six.SXAuth;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.six.person.model.PersonModel;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** The rules the account jobs rest on: hashing, password strength, form checks, error texts, person data. */
public class AccountRulesTest extends JobTest {

    @Test
    public void passwordHashDependsOnFunctionId() {
        SXAuth auth = new SXAuth(app, new ErrorLocalization());
        // With function id 1 the user name plays no part: the same password with another address
        // gives the same hash.
        String one = auth.hashPassword(JAN_PASSWORD, JAN, 1);
        assertEquals("7fc14ab3bdb9285fec406bc2f322dfa7bb64c25a8685f0ae7f9ca034f5db824d", one);
        assertEquals(one, auth.hashPassword(JAN_PASSWORD, "iemand@example.nl", 1));
        // The expected values are fixed digests, so any change to how either function id hashes
        // breaks these asserts.
        assertEquals("229c6bba8ac01ea73a02406f65c3a1231165cb5d0a8ce6ecbbb3658c84901364",
                auth.hashPassword(PETRA_PASSWORD, PETRA, 2));
        // An unsupported function id gives null instead of a hash.
        assertNull(auth.hashPassword(JAN_PASSWORD, JAN, 3));
    }

    @Test
    public void passwordStrengthCountsRulesFromLengthOn() {
        PasswordStrengthUtils strength = new PasswordStrengthUtils(app);
        // Expected scores: the three-character aB1 scores 0 despite mixed case and a digit. Eight
        // mixed characters score 3, and adding two symbols at ten characters keeps 3. Twelve
        // characters with a symbol reach 4, and twelve lowercase letters score 2.
        assertEquals(0, strength.calculateStrength("aB1"));
        assertEquals(3, strength.calculateStrength("abcDEF12"));
        assertEquals(3, strength.calculateStrength("abcDEF12!@"));
        assertEquals(4, strength.calculateStrength("abcDEF12!xyz"));
        assertEquals(2, strength.calculateStrength("abcdefghijkl"));
    }

    @Test
    public void errorTextsOfTheServerMessages() {
        // Each row pairs a raw server message with the text it must map to. Matching is
        // case-sensitive, so the lowercase invalid credentials, the empty string and null all fall
        // back to the unknown-error text.
        String[][] table = {
                {"Invalid Credentials", app.getString(R.string.la_error_invalid_credentials_message)},
                {"Inactive Account", app.getString(R.string.la_error_inactive_account)},
                {"Blocked Account", app.getString(R.string.la_error_blocked_account)},
                {"Username not found", app.getString(R.string.la_error_username_not_found)},
                {"UserName already used", app.getString(R.string.la_error_username_already_linked_to_other_account)},
                {"Facebook credentials linked to other account", app.getString(R.string.la_error_facebook_credentials_linked_to_other_account)},
                {"Inactive Facebook Account", app.getString(R.string.la_error_inactive_facebook_account)},
                {"Unable to create the credentials", app.getString(R.string.la_error_gebruikersnaam_kan_niet_aangemaakt_worden)},
                {"Too many requests", app.getString(R.string.la_error_too_many_requests)},
                {"Mail already sent", app.getString(R.string.la_error_mail_already_sent)},
                {"Not found", app.getString(R.string.la_error_not_found)},
                {"Invalid or missing input parameters", app.getString(R.string.la_error_invalid_or_missing_input_parameters)},
                {"Invalid \"postalCode\" parameter", app.getString(R.string.la_error_er_is_geen_geldige_postcode_ingevuld)},
                {"Connection Error", app.getString(R.string.la_error_the_internet_connection_appears_to_be_offline)},
                {"SessionExpired", app.getString(R.string.la_error_login_session_expired)},
                {"invalid credentials", app.getString(R.string.la_error_an_unknown_error_occured)},
                {"", app.getString(R.string.la_error_an_unknown_error_occured)},
                {null, app.getString(R.string.la_error_an_unknown_error_occured)},
        };
        for (String[] row : table) {
            // The raw message is the assertion label, so a failure names its row.
            assertEquals(row[0], row[1], ErrorLocalization.localize(app, row[0]));
        }
    }

    @Test
    public void inactiveAccountGetsItsOwnTextAndNoSignUpOffer() {
        // Logs in with an address that the server answers as inactive, going by the expected
        // dialog text.
        RegisterActivity a = open(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        Ui.type(a, R.id.la_login_user_name_edit_text, "kees.bakker@example.nl");
        Ui.type(a, R.id.la_login_password_edit_text, JAN_PASSWORD);
        Ui.press(a, R.id.la_login_button);
        CustomDialog d = dialog(a);
        assertEquals(a.getString(R.string.la_error_inactive_account), message(d));
        // isShown is false if the view or any ancestor is not visible, so no sign-up offer may be
        // reachable from this dialog.
        assertFalse(d.getView().findViewById(R.id.la_custom_dialog_negative_button).isShown());
        assertFalse(SXAuth.isLoggedIn(app));
    }

    /**
     * Gives the layout's error as a String, or null when none is set.
     */
    private static String error(RegisterActivity a, int layout) {
        CharSequence e = ((TextInputLayout) a.findViewById(layout)).getError();
        return e == null ? null : e.toString();
    }

    @Test
    public void signUpFormChecksFieldsAndHonoursTheRateLimit() throws Exception {
        RegisterActivity a = open(RegisterActivity.class, new Intent(app, RegisterActivity.class).putExtra(RegisterActivity.SHOW_SIGNUP_TAG, true));
        // Pressing create on the empty form must set the required errors on user name, last name
        // and postal code.
        Ui.press(a, R.id.la_create_account_create_button);
        assertEquals(a.getString(R.string.la_create_account_username_required), error(a, R.id.la_create_account_user_name_layout));
        assertEquals(a.getString(R.string.la_create_account_lastname_required), error(a, R.id.la_create_account_last_name_layout));
        assertEquals(a.getString(R.string.la_create_account_postal_code_required), error(a, R.id.la_create_account_postal_code_text_input_layout));

        // fill now gives an invalid user name, and the postal code is cleared and a two-digit
        // phone number typed. That yields the invalid-username, password-feedback and
        // invalid-phone errors.
        CreateAccountJobTest.fill(a, "geen-adres", "Welkom2024");
        Ui.type(a, R.id.la_create_account_postal_code_edit_text, "");
        Ui.type(a, R.id.la_create_account_phone_edit_text, "12");
        Ui.press(a, R.id.la_create_account_create_button);
        assertEquals(a.getString(R.string.la_create_account_username_not_valid), error(a, R.id.la_create_account_user_name_layout));
        assertEquals(a.getString(R.string.la_create_account_password_feedback), error(a, R.id.la_create_account_password_layout));
        assertEquals(a.getString(R.string.la_account_edit_phonenumber_not_valid), error(a, R.id.la_create_account_phone_text_input_layout));
        // Last name is now filled, so its earlier error must be gone.
        assertNull(error(a, R.id.la_create_account_last_name_layout));

        // An unknown address lets the user type street and city.
        CreateAccountJobTest.fill(a, CreateAccountJobTest.NEW_USER, CreateAccountJobTest.NEW_PASSWORD);
        Ui.type(a, R.id.la_create_account_phone_edit_text, "");
        // 9999ZZ is not found by the address lookup. The form shows the address-not-found text and
        // takes street and city by hand.
        Ui.type(a, R.id.la_create_account_postal_code_edit_text, "9999ZZ");
        Ui.press(a, R.id.la_create_account_create_button);
        TextView streetCity = a.findViewById(R.id.la_create_account_city_street_text);
        assertTrue(Device.waitFor(() -> a.getString(R.string.la_create_account_address_not_found).contentEquals(streetCity.getText())));
        Ui.type(a, R.id.la_create_account_street_edit_text, "Nieuwe Weg");
        Ui.type(a, R.id.la_create_account_city_edit_text, "Zwolle");
        // The three accounts are unchanged, so the lookup alone created nothing.
        assertEquals(3, server.data("accounts").getJSONArray("accounts").length());

        // With the server's rateLimited flag on, pressing create must give the server-busy toast,
        // disable the button and still create no account.
        server.set("rateLimited", true);
        Ui.press(a, R.id.la_create_account_create_button);
        assertTrue(Device.waitFor(() -> a.getString(R.string.la_create_account_error_server_busy).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(a.findViewById(R.id.la_create_account_create_button).isEnabled());
        assertEquals(3, server.data("accounts").getJSONArray("accounts").length());
    }

    @Test
    public void secondResetMailIsRefused() throws Exception {
        Intent i = new Intent(app, PasswordResetActivity.class).putExtra("emailaddressTag", JAN);
        // A resetCode already on the first account stands for a mail sent before. The press must
        // show the already-sent error and record no mail.
        server.data("accounts").getJSONArray("accounts").getJSONObject(0).put("resetCode", "R0");
        PasswordResetActivity a = open(PasswordResetActivity.class, i);
        Ui.press(a, R.id.la_password_reset_button);
        assertEquals(a.getString(R.string.la_error_mail_already_sent), message(dialog(a)));
        assertTrue(server.mails().isEmpty());
    }

    @Test
    public void personWithMissingFieldsIsReadAndKeptAcrossARestart() throws Exception {
        // Strips optional fields and adds a note with commas, a colon and a slash before login.
        // The person must still load, and that punctuation must survive storage.
        JSONObject person = server.data("accounts").getJSONArray("accounts").getJSONObject(0).getJSONObject("person");
        person.remove("phoneNumbers");
        person.remove("dateOfBirth");
        person.remove("avatar");
        person.getJSONArray("addresses").getJSONObject(0).put("countryISO", "BE");
        person.getJSONObject("misc").getJSONObject("private").put("note", "a, b: c/d");
        login(JAN, JAN_PASSWORD);

        PersonModel loaded = new PersonController(app, new ErrorLocalization()).getLoadedPerson();
        // A missing phone list reads as an empty string, and a missing date of birth reads as
        // 1970-01-01.
        assertEquals("", loaded.getPhoneNumber());
        assertEquals("1970-01-01", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(loaded.getDateOfBirth()));

        // A new process: nothing in memory, the person comes from the database.
        Field cached = PersonController.class.getDeclaredField("msPerson");
        // setAccessible lets reflection write the field whatever its access, and a null target
        // works because msPerson is static.
        cached.setAccessible(true);
        cached.set(null, null);
        PersonModel stored = new PersonController(app, new ErrorLocalization()).getLoadedPerson();
        assertEquals("Jan", stored.getFirstName());
        // The stored copy keeps the changed country BE, the note with its punctuation, and a true
        // newsletter flag in the private map.
        assertEquals("BE", stored.getCountryISO());
        assertEquals("a, b: c/d", ((java.util.Map<?, ?>) stored.getMisc().get("private")).get("note"));
        assertEquals(true, ((java.util.Map<?, ?>) stored.getMisc().get("private")).get("newsletter"));
    }

    @Test
    public void stoppedAuthDeliversNoPasswordOrUserNameAnswer() {
        login(JAN, JAN_PASSWORD);
        // Two requests are started and the auth object is stopped straight after. One second later
        // neither callback, success or failure, may have fired.
        SXAuth auth = new SXAuth(app, new ErrorLocalization());
        String hash = auth.hashPassword(JAN_PASSWORD, JAN, 1);
        boolean[] answered = new boolean[1];
        auth.updatePassword(new SXAuth.SXAuthUpdatePasswordResponse() {
            @Override
            public void onCompleted() {
                answered[0] = true;
            }

            @Override
            public void onFailed(String error) {
                answered[0] = true;
            }
        }, hash, hash);
        auth.updateUsername(new SXAuth.SXAuthUpdateUserResponse() {
            @Override
            public void onCompleted() {
                answered[0] = true;
            }

            @Override
            public void onFailed(String error) {
                answered[0] = true;
            }
        }, JAN, hash);
        // stop comes after both calls are made, so any answer would belong to a request already
        // under way.
        auth.stop();
        Device.settle(1000);
        assertFalse(answered[0]);
    }
}
