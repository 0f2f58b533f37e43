/*
 * Walks the question screens that follow accepted codes, reached through firstQuestion, and checks
 * what the server's session for the cashback recorded. The first cashback asks a drop-down, a
 * yes/no and a multiple-choice question, then leads to the IBAN screen. A custom answer needs its
 * text, and an optional question can be skipped. A question removed on the server meanwhile gives
 * a localized error and hides the loader. The second cashback asks for an amount in euros and
 * cents: an empty or zero amount is refused before any attempt is counted, and three wrong amounts
 * use up every try.
 */
package com.evvorix.jobs.cashback;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evvorix.host.Device;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.cashback.CashbackDetailIBANActivity;
import com.evvorix.loyaltyapp.cashback.QuestionInputAmountActivity;
import com.evvorix.loyaltyapp.cashback.QuestionMultipleChoice;
import com.evvorix.loyaltyapp.cashback.QuestionYesNoActivity;
import com.evvorix.loyaltyapp.cashback.model.cashback.CashBackFullModel;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import server.Server;

/** The cashback questions (drop-down, yes/no, multiple choice, amount, skip). */
@Config(qualifiers = "w400dp-h1600dp")
public class CashbackQuestionTest extends CashbackFlow {

    /**
     * The answers the server stored in session A1/1, read after the questions are done.
     */
    private JSONObject answers() throws Exception {
        return server.data("cashback").getJSONObject("sessions").getJSONObject("A1/1").getJSONObject("answers");
    }

    /**
     * Taps the rows whose text matches, in the order given.
     */
    private static void choose(QuestionMultipleChoice q, String... answers) {
        RecyclerView list = q.findViewById(R.id.la_cashback_question_choice_recycler);
        for (String a : answers) Screens.tapRow(list, a);
    }

    @Test
    public void eachQuestionTypeLeadsToTheNextAndTheLastToTheIbanScreen() throws Exception {
        login(JAN, JAN_PASSWORD);
        QuestionMultipleChoice dropDown = firstQuestion(QuestionMultipleChoice.class, "1", "VIFIT0001");
        Screens.waitForText(dropDown, "Waar heb je de drinkyoghurt gekocht?");
        // the cashback travels with the questions whole
        assertEquals("<p>Het bedrag staat binnen 6 weken op je rekening.</p>",
                ((CashBackFullModel) dropDown.getIntent().getParcelableExtra("cashback")).getFaq());
        // Two rows are tapped on a drop-down; the check further down expects only one answer kept
        // for it.
        choose(dropDown, "Albert Heijn", "Jumbo");
        Screens.press(dropDown, R.id.la_cashback_question_multiple_next);

        QuestionYesNoActivity yesNo = Screens.waitForScreen(QuestionYesNoActivity.class);
        Screens.assertShows(yesNo, "Koop je Vifit vaker?");
        // Answering yes moves on at once, with no next button.
        Screens.pressText(yesNo, "Ja");

        QuestionMultipleChoice multiple = Screens.waitForScreen(QuestionMultipleChoice.class);
        Screens.assertShows(multiple, "Welke smaken koop je?");
        choose(multiple, "Aardbei", "Perzik");
        Screens.press(multiple, R.id.la_cashback_question_multiple_next);

        Screens.waitForScreen(CashbackDetailIBANActivity.class);
        // a drop-down keeps one answer, a multiple-choice question all chosen ones
        assertEquals("[\"a2\"]", answers().getJSONArray("q1").toString());
        assertEquals("[\"a4\"]", answers().getJSONArray("q2").toString());
        // Both tapped flavours are kept for the multiple-choice question.
        assertEquals(2, answers().getJSONArray("q3").length());
    }

    @Test
    public void customAnswersNeedTheirTextAndOptionalQuestionsCanBeSkipped() throws Exception {
        login(JAN, JAN_PASSWORD);
        QuestionMultipleChoice dropDown = firstQuestion(QuestionMultipleChoice.class, "1", "VIFIT0001");
        Screens.waitForText(dropDown, "Waar heb je de drinkyoghurt gekocht?");
        // The custom answer row, chosen while its text field is still empty.
        choose(dropDown, "Ergens anders, namelijk");
        Screens.press(dropDown, R.id.la_cashback_question_multiple_next);
        Device.settle(300);
        // Next is refused with the empty-custom-input message, and no yes/no screen starts.
        Screens.assertShows(dropDown, app.getString(R.string.la_cashback_question_item_custom_input_empty));
        assertEquals(0, Screens.started(QuestionYesNoActivity.class));
        TextInputLayout other = dropDown.findViewById(R.id.la_cash_back_question_multiple_other_input_layout);
        other.getEditText().setText("Markt");
        Screens.press(dropDown, R.id.la_cashback_question_multiple_next);

        QuestionYesNoActivity yesNo = Screens.waitForScreen(QuestionYesNoActivity.class);
        Screens.pressText(yesNo, app.getString(R.string.la_cashback_question_skip));
        Screens.waitForScreen(CashbackDetailIBANActivity.class);
        // A custom answer is stored as its id and typed text joined by a colon.
        assertEquals("[\"a3:Markt\"]", answers().getJSONArray("q1").toString());
        // The skipped question leaves no key in the answers.
        assertEquals(false, answers().has("q2"));
    }

    @Test
    public void failedAnswerSaysWhyAndTakesTheLoaderDown() throws Exception {
        login(JAN, JAN_PASSWORD);
        QuestionMultipleChoice dropDown = firstQuestion(QuestionMultipleChoice.class, "1", "VIFIT0001");
        choose(dropDown, "Jumbo");
        // the cashback changed meanwhile: its question is gone
        Server.list(server.data("cashback").getJSONArray("cashbacks")).get(0).put("questions", new JSONArray());
        // The answer is sent after its question was removed, so the server refuses it.
        Screens.press(dropDown, R.id.la_cashback_question_multiple_next);
        // The server's text is shown through ErrorLocalization, as the user would see it.
        Screens.waitForText(dropDown, ErrorLocalization.localize(app, "Question not found"));
        // The progress view is hidden again after the failure.
        assertEquals(View.GONE, dropDown.findViewById(R.id.la_cashback_question_process).getVisibility());
    }

    /**
     * Fills euros and cents, either of which may be empty, and presses next.
     */
    private static void amount(QuestionInputAmountActivity q, String euro, String cent) {
        Screens.type(q, R.id.la_cash_back_question_input_euro, euro);
        Screens.type(q, R.id.la_cash_back_question_input_cent, cent);
        Screens.press(q, R.id.la_cashback_question_input_next);
    }

    @Test
    public void amountIsEurosAndCentsAndAWrongOneCountsAnAttempt() throws Exception {
        login(JAN, JAN_PASSWORD);
        QuestionInputAmountActivity q = firstQuestion(QuestionInputAmountActivity.class, "2", "KAAS0001", "KAAS0002");
        Screens.waitForText(q, "Wat kostte het goedkoopste stuk kaas volgens je kassabon?");
        // Without euros the euro field shows an error and nothing is sent.
        amount(q, "", "50");
        assertEquals(app.getString(R.string.la_cashback_question_input_measure_error),
                String.valueOf(((TextInputLayout) q.findViewById(R.id.la_cash_back_question_input_euro)).getError()));
        // A zero amount gets its own message, and the next wrong amount still counts as the first
        // wrong attempt.
        amount(q, "0", "");
        Screens.waitForText(q, app.getString(R.string.la_cashback_question_no_amount));
        amount(q, "40", "");
        Screens.waitForText(q, app.getString(R.string.la_cashback_question_amount_incorrect_first_time));
        // A single cent digit counts as tens: 3 euros and 5 give 350 cents, the same as 3 and 50.
        amount(q, "3", "5");
        Screens.waitForScreen(CashbackDetailIBANActivity.class);
        assertEquals(350, server.data("cashback").getJSONObject("sessions").getJSONObject("A1/2").getInt("amount"));
    }

    @Test
    public void wrongAmountsCountDownToTheLastAttempt() {
        login(JAN, JAN_PASSWORD);
        QuestionInputAmountActivity q = firstQuestion(QuestionInputAmountActivity.class, "2", "KAAS0001", "KAAS0002");
        amount(q, "99", "");
        Screens.waitForText(q, app.getString(R.string.la_cashback_question_amount_incorrect_first_time));
        amount(q, "98", "");
        // After the second wrong amount, one attempt is left.
        Screens.waitForText(q, app.getString(R.string.la_cashback_question_amount_incorrect_single, 1));
        amount(q, "97", "");
        // The third wrong amount uses up the tries.
        Screens.waitForText(q, app.getString(R.string.la_cashback_question_amount_max_incorrect));
        // no more tries, even with the right amount
        amount(q, "3", "50");
        Device.settle(1000);
        // Even the right amount, 3 and 50, no longer leads on.
        assertEquals(0, Screens.started(CashbackDetailIBANActivity.class));
        Screens.assertShows(q, app.getString(R.string.la_cashback_question_amount_max_incorrect));
    }
}
