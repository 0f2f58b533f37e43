/*
 * Checks CashbackDetailIBANActivity, which ibanScreen reaches by entering the personal cashback's
 * code, and the CashbackCompleteActivity it leads to. A new IBAN is validated on the screen and
 * then by the server, stored with the holder name in upper case, and answered with a result screen
 * and a participation. An IBAN already stored for the account is shown in an overview and can be
 * confirmed as it is or with a new holder name. participate() runs one successful send and hands
 * back the Intent the confirm started, so the last two tests can build the result screen
 * themselves and pause or recreate it. Each test reads the server's cashback data to see what was
 * kept.
 */
package com.evvorix.jobs.cashback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evvorix.host.Device;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.cashback.CashbackCompleteActivity;
import com.evvorix.loyaltyapp.cashback.CashbackDetailIBANActivity;
import com.evvorix.lastdlib.Utils;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The IBAN entry or edit, then the participation and its result. */
public class CashbackIbanTest extends CashbackFlow {

    static final int HOLDER = R.id.la_cashback_iban_activity_accountholder;
    static final int NUMBER = R.id.la_cashback_iban_activity_accountnumber;
    static final int CONFIRM = R.id.la_cashback_iban_activity_submit;

    /**
     * String.valueOf makes a field without an error read as "null" rather than throw.
     */
    private static String error(CashbackDetailIBANActivity a, int field) {
        return String.valueOf(((TextInputLayout) a.findViewById(field)).getError());
    }

    /**
     * The first participation in the server data; these tests expect none before their own.
     */
    private JSONObject participation() throws Exception {
        return server.data("cashback").getJSONArray("participations").getJSONObject(0);
    }

    @Test
    public void newIbanIsStoredAndTheParticipationConfirmed() throws Exception {
        login(JAN, JAN_PASSWORD);
        CashbackDetailIBANActivity iban = ibanScreen();
        Screens.type(iban, HOLDER, "jan jansen");
        Screens.type(iban, NUMBER, "NL44RABO0123456789");
        Screens.press(iban, CONFIRM);

        CashbackCompleteActivity done = Screens.waitForScreen(CashbackCompleteActivity.class);
        Screens.waitForText(done, app.getString(R.string.la_cashback_complete_message_title_positive));
        Screens.assertShows(done, app.getString(R.string.la_cashback_complete_message_iban_message_positive, "NL44RABO0123456789"));
        Screens.assertShows(done, Utils.getEuroFormatter().format(2.5f));
        // The result screen shows 2,50 euro while the server keeps 250, so amounts are held in
        // cents.
        assertEquals(250, participation().getInt("amount"));
        // Typed in lower case, kept in upper case.
        assertEquals("JAN JANSEN", participation().getJSONObject("iban").getString("name"));
        assertEquals("NL44RABO0123456789", participation().getJSONObject("iban").getString("iban"));
    }

    @Test
    public void ibanChecksOnTheScreenAndOnTheServer() throws Exception {
        login(JAN, JAN_PASSWORD);
        CashbackDetailIBANActivity iban = ibanScreen();
        // wrong check digits and a name with digits: both fields say so, nothing is sent
        Screens.type(iban, HOLDER, "J4n");
        Screens.type(iban, NUMBER, "NL45RABO0123456789");
        Screens.press(iban, CONFIRM);
        // Both fields get their error from one press, so the screen checks every field before it
        // stops.
        assertEquals(app.getString(R.string.la_cashback_detail_iban_activity_accountholder_error), error(iban, HOLDER));
        assertEquals(app.getString(R.string.la_cashback_detail_iban_activity_accountnumber_error), error(iban, NUMBER));
        // the check digits fit, but a Dutch number has 18 characters: the server refuses it
        Screens.type(iban, HOLDER, "Jan Jansen");
        Screens.type(iban, NUMBER, "NL86ABNA01234567891");
        Screens.press(iban, CONFIRM);
        // This refusal is shown on the IBAN screen itself, which stays open.
        Screens.waitForText(iban, app.getString(R.string.la_cashback_detail_iban_activity_error_not_valid_iban));
        // another person's number
        Screens.type(iban, NUMBER, "NL91ABNA0417164300");
        Screens.press(iban, CONFIRM);
        Screens.waitForText(iban, app.getString(R.string.la_cashback_detail_iban_activity_error_used));
        Device.settle(300);
        // After the settle, neither refused number has started a result screen.
        assertEquals(0, Screens.started(CashbackCompleteActivity.class));
        // Neither refusal stored an IBAN for A1.
        assertFalse(server.data("cashback").getJSONObject("ibans").has("A1"));
    }

    @Test
    public void storedIbanIsShownAndConfirmedAsItIs() throws Exception {
        // Adds A2 to the persons of the seed's fourth cashback, the personal one ibanScreen opens,
        // so the PETRA login can take part in it.
        server.data("cashback").getJSONArray("cashbacks").getJSONObject(3).getJSONArray("persons").put("A2");
        login(PETRA, PETRA_PASSWORD);
        CashbackDetailIBANActivity iban = ibanScreen();
        Screens.assertShows(iban, app.getString(R.string.la_cashback_detail_iban_overview_activity_name, "P DE VRIES"));
        // The stored number is shown in its overview form while the number field stays hidden.
        Screens.assertShows(iban, app.getString(R.string.la_cashback_detail_iban_overview_activity_iban, "NL 91 ABNA0417164300"));
        assertFalse(iban.findViewById(NUMBER).isShown());
        Screens.press(iban, CONFIRM);
        CashbackCompleteActivity done = Screens.waitForScreen(CashbackCompleteActivity.class);
        Screens.waitForText(done, app.getString(R.string.la_cashback_complete_message_title_positive));
        // Confirming the stored IBAN unchanged records no entry under ibanChanges.
        assertFalse(server.data("cashback").getJSONObject("ibanChanges").has("A2"));
    }

    @Test
    public void newHolderNameOfTheStoredIbanIsSaved() throws Exception {
        server.data("cashback").getJSONArray("cashbacks").getJSONObject(3).getJSONArray("persons").put("A2");
        login(PETRA, PETRA_PASSWORD);
        CashbackDetailIBANActivity iban = ibanScreen();
        // The edit button makes the holder field available for a new name.
        Screens.press(iban, R.id.la_cashback_iban_activity_submit_edit);
        Screens.type(iban, HOLDER, "Petra de Vries");
        Screens.press(iban, CONFIRM);
        Screens.waitForScreen(CashbackCompleteActivity.class);
        // The new holder name replaces the stored one, upper-cased like new entries.
        assertEquals("PETRA DE VRIES", server.data("cashback").getJSONObject("ibans").getJSONObject("A2").getString("name"));
    }

    @Test
    public void resultComesAfterAPauseWhileSending() throws Exception {
        // Only the Intent is kept; the result screen under test is built from it below.
        android.content.Intent started = participate();
        // the user leaves the screen at once, while the participation is on its way
        ActivityController<CashbackCompleteActivity> c = Robolectric.buildActivity(CashbackCompleteActivity.class, started)
                .create().start().resume().pause();
        // The participation goes on while the screen is paused; the result is expected once it is
        // resumed and visible.
        Device.settle(1000);
        c.resume().visible();
        Screens.waitForText(c.get(), app.getString(R.string.la_cashback_complete_message_title_positive));
    }

    @Test
    public void resultStaysAfterRotationWithoutASecondParticipation() throws Exception {
        android.content.Intent started = participate();
        // setup() takes the screen through create, start, resume and visible.
        ActivityController<CashbackCompleteActivity> c = Robolectric.buildActivity(CashbackCompleteActivity.class, started).setup();
        String thanks = app.getString(R.string.la_cashback_complete_message_title_positive);
        Screens.waitForText(c.get(), thanks);
        c.recreate();
        Device.settle(1000);
        // After the recreate, the thanks and the 2,50 euro amount are shown again.
        Screens.assertShows(c.get(), thanks);
        Screens.assertShows(c.get(), Utils.getEuroFormatter().format(2.5f));
        // A single participation on the server shows the recreated screen did not send again.
        assertEquals(1, server.data("cashback").getJSONArray("participations").length());
    }

    /** Jan sends his IBAN; the intent of the result screen that this starts. */
    private android.content.Intent participate() throws Exception {
        login(JAN, JAN_PASSWORD);
        CashbackDetailIBANActivity iban = ibanScreen();
        Screens.type(iban, HOLDER, "Jan Jansen");
        Screens.type(iban, NUMBER, "NL20INGB0001234567");
        Screens.press(iban, CONFIRM);
        android.content.Intent[] started = new android.content.Intent[1];
        // The lambda may only capture effectively final locals, so the started Intent is written
        // into a one-element array; getNextStartedActivity takes the next queued start and is
        // polled until one appears.
        Device.waitFor(() -> (started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }
}
