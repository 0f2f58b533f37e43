/*
 * Screen for inputAmount questions, where the user types euros and cents in two fields. On submit
 * the cent field is padded to two digits and the euro field must not be empty. The two texts are
 * then joined into one digit string, which becomes the custom input of the question's first answer
 * and is sent through answerQuestion. A watcher on the euro field removes a typed comma or period
 * and moves focus to the cent field.
 */
package com.evvorix.loyaltyapp.cashback;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.android.material.textfield.TextInputLayout;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.cashback.model.question.AnswerModel;

public class QuestionInputAmountActivity extends QuestionActivity {

    public static String TAG = "QuestionInputAmountActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cashback_question_input_activity);


        TextInputLayout mEuro = (TextInputLayout) findViewById(R.id.la_cash_back_question_input_euro);
        TextInputLayout mCent = (TextInputLayout) findViewById(R.id.la_cash_back_question_input_cent);

        // Only the euro field is watched, since a separator typed there marks the switch to cents.
        mEuro.getEditText().addTextChangedListener(new InputChangedListener(mCent));

        Button mNext = (Button) findViewById(R.id.la_cashback_question_input_next);
        mNext.setOnClickListener(new OnAmountSubmitted(mEuro, mCent));

        // These helpers look up views, so they have to follow setContentView; setQuestionHeader
        // also provides the progress bar used when the answer is sent.
        setCanSkip();
        setQuestionHeader();
        updateActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // The home arrow acts like back and finishes this step.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    class OnAmountSubmitted implements View.OnClickListener {


        private final TextInputLayout mCent;
        private final TextInputLayout mEuro;

        public OnAmountSubmitted(TextInputLayout euro, TextInputLayout cent) {
            mCent = cent;
            mEuro = euro;
        }

        @Override
        public void onClick(View v) {
            // Padding runs even when the euro field turns out empty, so the cent field already
            // shows two digits on the next try.
            validateCent();

            if (validateEuro()) {
                // Euro "12" with cent "5" (padded to "50") gives "1250"; a leading zero as in
                // "012" is removed later when answerQuestion parses the text.
                String answer = String.format("%s%s", mEuro.getEditText().getText().toString(), mCent.getEditText().getText().toString());

                // Only the first answer is used to carry the typed amount; a question without
                // answers shows a generic error instead.
                if (getQuestion().getAnswers().size() > 0) {
                    AnswerModel answerModel = getQuestion().getAnswers().get(0);
                    answerModel.setCustomInput(answer);
                    answerQuestion(answerModel);
                } else {
                    showSnackBar(ErrorLocalization.localize(QuestionInputAmountActivity.this, "An unknown error occured"));
                }
            } else if (mEuro.getError() == null) {
                setEuroError();
            }
        }


        // pads the cent field to two digits
        private void validateCent() {
            // A single digit "5" becomes "50"; an empty field becomes "00", and the second check
            // then sees length 2 and adds nothing.
            if (mCent.getEditText().length() == 0) {
                mCent.getEditText().getEditableText().append("00");
            }
            if (mCent.getEditText().length() == 1) {
                mCent.getEditText().getEditableText().append("0");
            }
        }


        private boolean validateEuro() {
            Boolean validate = true;

            // An empty euro field sets the error, moves focus there and returns false, which stops
            // the submit.
            if (mEuro.getEditText().length() == 0) {
                validate = false;
                mEuro.setError(getString(R.string.la_cashback_question_input_measure_error));
                mEuro.getEditText().requestFocus();
                mEuro.setFocusable(true);
            }
            return validate;
        }

        private void setEuroError() {
            mEuro.setError(getString(R.string.la_cashback_question_input_measure_incorrect_error));
            mEuro.getEditText().requestFocus();
            mEuro.setFocusable(true);
        }
    }

    // removes a typed decimal separator from the euro field and moves focus to the cent field
    class InputChangedListener implements TextWatcher {

        private final TextInputLayout mCent;

        public InputChangedListener(TextInputLayout cent) {
            mCent = cent;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Replacing the whole text fires afterTextChanged again; that pass finds no separator,
            // so it stops. Both checks run, so "1,2." becomes "12".
            if (s.toString().contains(",")) {
                SpannableStringBuilder tmp = new SpannableStringBuilder(s.toString().replace(",", ""));
                s.replace(0, s.length(), tmp);
                // getEditText can return null on a TextInputLayout, so focus only moves when the
                // field exists.
                if(mCent.getEditText()!=null){
                    mCent.getEditText().requestFocus();
                }
            }
            if (s.toString().contains(".")) {
                SpannableStringBuilder tmp = new SpannableStringBuilder(s.toString().replace(".", ""));
                s.replace(0, s.length(), tmp);
                if(mCent.getEditText()!=null){
                    mCent.getEditText().requestFocus();
                }
            }
        }
    }
}
