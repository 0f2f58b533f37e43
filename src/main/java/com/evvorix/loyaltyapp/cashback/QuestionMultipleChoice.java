/*
 * Screen for answerAmount, dropDown and multipleChoice questions, listing the question's answers
 * through an AnswerAdapter. The single-answer mode comes from saved state, else from the intent,
 * else defaults to false. Next only acts once the adapter reports all selected custom-input
 * answers as filled. It then stacks the chosen answers and sends them through answerQuestion,
 * which continues the flow only after the last one.
 */
package com.evvorix.loyaltyapp.cashback;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.cashback.controller.adapter.AnswerAdapter;
import com.evvorix.loyaltyapp.cashback.model.question.AnswerModel;

import java.util.Stack;

public class QuestionMultipleChoice extends QuestionActivity {

    private AnswerAdapter mAnswerAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cashback_question_multiple_choice_activity);

        boolean singleChoice;

        // Saved state is checked before the intent; with neither holding the key, several answers
        // may be chosen.
        if (savedInstanceState != null && savedInstanceState.containsKey(QuestionActivity.TAG_SINGLE)) {
            singleChoice = savedInstanceState.getBoolean(QuestionActivity.TAG_SINGLE);
        } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(QuestionActivity.TAG_SINGLE)) {
            singleChoice = getIntent().getBooleanExtra(QuestionActivity.TAG_SINGLE, false);
        } else {
            singleChoice = false;
        }

        Button mNext = (Button) findViewById(R.id.la_cashback_question_multiple_next);
        mNext.setOnClickListener(new OnNextClicked());

        RecyclerView mRecycler = (RecyclerView) findViewById(R.id.la_cashback_question_choice_recycler);
        // The adapter is kept in a field because the Next handler reads the chosen answers from
        // it.
        mRecycler.setAdapter(mAnswerAdapter = new AnswerAdapter(getQuestion().getAnswers(), singleChoice));
        // Auto-measure lets the list size itself to its items, and nested scrolling is turned off
        // for it.
        mRecycler.setLayoutManager(new QuestionCustomLinearLayoutManager(this));
        mRecycler.setNestedScrollingEnabled(false);
        mRecycler.setHasFixedSize(false);
        mRecycler.setFocusable(false);
        setCanSkip();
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

    /**
     * Only the context constructor is used here.
     */
    private class QuestionCustomLinearLayoutManager extends LinearLayoutManager {

        public QuestionCustomLinearLayoutManager(Context context) {
            super(context);
        }

        public QuestionCustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public QuestionCustomLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public boolean isAutoMeasureEnabled() {
            return true;
        }

    }


    private class OnNextClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // While any selected custom-input answer is still empty, nothing is sent.
            if (mAnswerAdapter.areAllSelectedCustomAnswerAnswered()) {

                Stack<AnswerModel> answer = new Stack<>();
                // The stack is filled in the adapter's order, so the first chosen answer is popped
                // last and is the one that moves on to the next question.
                answer.addAll(mAnswerAdapter.getChosenAnswers());

                // An empty selection shows the no-answer message instead of sending anything.
                if (answer.size() >= 1) {
                    answerQuestion(answer);
                } else {
                    showSnackBar(getString(R.string.la_cashback_qustion_no_answer));
                }
            }
        }
    }
}
