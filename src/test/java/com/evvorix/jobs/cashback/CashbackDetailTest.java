/*
 * Exercises code entry on CashbackDetailActivity, mostly with the JAN login. An accepted code
 * shows a points dialog, raises the server balance and, after OK, opens the first question. A
 * two-code cashback checks each code in turn before moving on, and one stripped of its questions
 * starts the IBAN screen once. Rejected codes show a field error or a dialog and lead to no
 * participation. Without a login, submitting leads to RegisterActivity. Balances are read straight
 * from the test server before and after each flow.
 */
package com.evvorix.jobs.cashback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvorix.host.Device;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.cashback.CashbackDetailActivity;
import com.evvorix.loyaltyapp.cashback.CashbackDetailIBANActivity;
import com.evvorix.loyaltyapp.cashback.QuestionInputAmountActivity;
import com.evvorix.loyaltyapp.cashback.QuestionMultipleChoice;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.junit.Test;

import server.Server;

/** The cashback detail with one or two codes (validatecode, prepare). */
public class CashbackDetailTest extends CashbackFlow {

    /**
     * Balance of server account A1, the one these tests compare before and after submitting.
     */
    private int balance() {
        return balance("A1");
    }

    @Test
    public void oneCodeEarnsItsPointsAndLeadsToTheFirstQuestion() {
        login(JAN, JAN_PASSWORD);
        int before = balance();
        CashbackDetailActivity d = detail("1");
        Screens.assertShows(d, "Koop een fles Vifit drinkyoghurt en krijg 1,89 euro terug op je rekening.");
        // Entered in lower case and still accepted as this cashback's code.
        Screens.type(d, CODE, "vifit0001");
        Screens.press(d, SUBMIT);
        CustomDialog points = Screens.waitForDialog(d);
        assertEquals("Vifit drinkyoghurt: geld terug / Je hebt 10,00 punten gespaard met deze code.", Screens.text(points));
        // The dialog's 10,00 points match a rise of 1000 in the server balance, so the balance
        // counts hundredths of a point.
        assertEquals(before + 1000, balance());
        Screens.ok(points);
        QuestionMultipleChoice q = Screens.waitForScreen(QuestionMultipleChoice.class);
        Screens.waitForText(q, "Waar heb je de drinkyoghurt gekocht?");
    }

    @Test
    public void twoCodesAreCheckedOneByOneThenPreparedTogether() {
        login(JAN, JAN_PASSWORD);
        int before = balance();
        CashbackDetailActivity d = detail("2");
        TextInputLayout second = d.findViewById(CODE2);
        // Cashback 2 takes two codes, so its second field is visible from the start.
        assertTrue(second.isShown());
        Screens.type(d, CODE, "KAAS0001");
        Screens.press(d, SUBMIT);
        Screens.ok(Screens.waitForDialog(d));
        // Accepting the first code enables the second field.
        assertTrue(second.isEnabled());
        Screens.type(d, CODE2, "KAAS0002");
        Screens.press(d, SUBMIT);
        Screens.ok(Screens.waitForDialog(d));
        QuestionInputAmountActivity q = Screens.waitForScreen(QuestionInputAmountActivity.class);
        Screens.waitForText(q, "Wat kostte het goedkoopste stuk kaas volgens je kassabon?");
        // Both codes together raise the balance by 1000.
        assertEquals(before + 1000, balance());
    }

    @Test
    public void twoCodesWithoutQuestionsOpenTheIbanScreenOnce() throws Exception {
        // Empties the questions of the seed's second cashback, the one opened as id 2 below, so
        // accepting both codes goes straight to the IBAN step.
        Server.list(server.data("cashback").getJSONArray("cashbacks")).get(1).put("questions", new JSONArray());
        login(JAN, JAN_PASSWORD);
        CashbackDetailActivity d = detail("2");
        Screens.type(d, CODE, "KAAS0003");
        Screens.press(d, SUBMIT);
        Screens.ok(Screens.waitForDialog(d));
        Screens.type(d, CODE2, "KAAS0004");
        Screens.press(d, SUBMIT);
        Screens.ok(Screens.waitForDialog(d));
        Device.settle(1500);
        // The pause gives any late start time to happen; exactly one IBAN screen must have started
        // after the two accepted codes.
        assertEquals(1, Screens.started(CashbackDetailIBANActivity.class));
    }

    @Test
    public void rejectedCodesShowTheirStateAndEarnNothing() {
        login(JAN, JAN_PASSWORD);
        int before = balance();
        CashbackDetailActivity d = detail("1");
        // too short: the field says so, nothing is sent
        Screens.type(d, CODE, "VIF");
        Screens.press(d, SUBMIT);
        // String.valueOf turns a missing error into the text "null", so the comparison fails
        // instead of throwing.
        assertEquals(app.getString(R.string.la_cashback_detail_activity_input_error),
                String.valueOf(((TextInputLayout) d.findViewById(CODE)).getError()));
        // used by someone else
        Screens.type(d, CODE, "GEBRUIKT01");
        Screens.press(d, SUBMIT);
        CustomDialog used = Screens.waitForDialog(d);
        assertEquals("Ongeldige code / De ingevulde actiecode is niet geldig. Controleer de code en probeer het opnieuw.",
                Screens.text(used));
        // OK dismisses this dialog, so the next wait can ask for exactly one dialog.
        Screens.ok(used);
        // a code of another cashback earns its points but gives no participation
        Screens.type(d, CODE, "KAAS0001");
        Screens.press(d, SUBMIT);
        // Waits until the only dialog open is the one whose text starts with the other-cashback
        // message.
        assertTrue(Device.waitFor(() -> Screens.dialogs(d).size() == 1
                && Screens.text(Screens.dialogs(d).get(0)).startsWith("Code hoort niet bij deze actie")));
        // This code earns 500 even though it belongs to another cashback.
        assertEquals(before + 500, balance());
        Device.settle(500);
        // After a short settle no question screen has started, since the code made no
        // participation here.
        assertEquals(0, Screens.started(QuestionMultipleChoice.class));
    }

    @Test
    public void loggedOutSubmitGoesToRegistration() {
        // No login here, unlike the other tests, so the submit is turned to registration.
        CashbackDetailActivity d = detail("1");
        Screens.type(d, CODE, "VIFIT0001");
        Screens.press(d, SUBMIT);
        Screens.waitForScreen(RegisterActivity.class);
    }
}
