package com.evvorix.jobs.cashback;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.cashback.CashbackDetailActivity;
import com.evvorix.loyaltyapp.cashback.CashbackDetailIBANActivity;
import com.evvorix.loyaltyapp.cashback.QuestionActivity;

/** The way into the later cashback screens, as a user goes: the detail screen, the codes, the points dialogs. */
abstract class CashbackFlow extends JobTest {

    static final int CODE = R.id.la_cash_back_question_input_euro;
    static final int CODE2 = R.id.la_cash_back_question_input_euro2;
    static final int SUBMIT = R.id.la_cashback_detail_activity_code_submit_button;

    /** The detail screen of a cashback, loaded. */
    CashbackDetailActivity detail(String id) {
        CashbackDetailActivity d = open(CashbackDetailActivity.class,
                new Intent(app, CashbackDetailActivity.class).putExtra("cashbackId", id));
        assertTrue(Device.waitFor(() -> d.findViewById(SUBMIT).hasOnClickListeners()));
        return d;
    }

    /** Enters the codes on the detail screen, confirms the points, and returns the first question screen. */
    <T extends QuestionActivity> T firstQuestion(Class<T> screen, String cashbackId, String... codes) {
        CashbackDetailActivity d = detail(cashbackId);
        Screens.type(d, CODE, codes[0]);
        Screens.press(d, SUBMIT);
        Screens.ok(Screens.waitForDialog(d));
        if (codes.length > 1) {
            Screens.type(d, CODE2, codes[1]);
            Screens.press(d, SUBMIT);
            Screens.ok(Screens.waitForDialog(d));
        }
        return Screens.waitForScreen(screen);
    }

    /** The IBAN screen for the personal cashback of the seed (no questions), with its stored IBAN loaded. */
    CashbackDetailIBANActivity ibanScreen() {
        CashbackDetailActivity d = detail("4");
        Screens.type(d, CODE, "PROEF0001");
        Screens.press(d, SUBMIT);
        Screens.ok(Screens.waitForDialog(d));
        CashbackDetailIBANActivity iban = Screens.waitForScreen(CashbackDetailIBANActivity.class);
        assertTrue(Device.waitFor(() -> iban.findViewById(R.id.la_cashback_iban_activity_frame).isShown()));
        return iban;
    }

    int balance(String account) {
        return server.balance(server.account(account));
    }
}
