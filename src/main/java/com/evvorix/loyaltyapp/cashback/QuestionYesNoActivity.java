/*
 * Screen for yesNo questions, adding one button per answer in list order; a click sends that
 * answer through answerQuestion. Optional questions also get a skip button placed after the
 * answers, which leads to answerSkipped.
 */
package com.evvorix.loyaltyapp.cashback;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.cashback.model.question.AnswerModel;

public class QuestionYesNoActivity extends QuestionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cashback_question_yes_no_activity);

        ViewGroup mFrame = (ViewGroup) findViewById(R.id.la_cash_back_question_yes_no_frame);

        for (int i = 0; i < getQuestion().getAnswers().size(); i++) {
            // Final so each click listener keeps the answer of its own button.
            final AnswerModel answerModel = getQuestion().getAnswers().get(i);
            // Inflated without a parent and then added to the frame, so buttons follow the order
            // of the answer list.
            Button mAnswer = (Button) getLayoutInflater().inflate(R.layout.cashback_question_button_yes_no, null);
            mAnswer.setText(answerModel.getAnswer());
            mAnswer.setOnClickListener(new OnAnswerClicked(answerModel));
            mFrame.addView(mAnswer);
        }

        // The skip button is built here rather than through setCanSkip, and sits below the answer
        // buttons.
        if(getQuestion().isOptional()){
            Button optionaSkiplButton = (Button) getLayoutInflater().inflate(R.layout.cashback_question_button_skip, null);
            optionaSkiplButton.setOnClickListener(new OnSkippedClicked());
            mFrame.addView(optionaSkiplButton);
        }

        // Runs after setContentView, since it looks up the header views and the progress bar.
        setQuestionHeader();
        updateActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected class OnAnswerClicked implements View.OnClickListener {

        private final AnswerModel mAnswer;

        public OnAnswerClicked(AnswerModel answer) {
            mAnswer = answer;
        }

        @Override
        public void onClick(View v) {
            answerQuestion(mAnswer);
        }
    }
}
