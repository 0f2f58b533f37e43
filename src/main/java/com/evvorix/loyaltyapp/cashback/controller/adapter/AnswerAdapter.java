/*
 * Shows a question's answers in a RecyclerView, lets the user select one or several, and collects
 * free text for answers that allow it. Selection lives in a map from answer id to model.
 * getItemViewType reads that map, so a selected answer is rebound with the chosen layout, which
 * can show an input field, and tapping a chosen row deselects it again. Typed text is written
 * straight into the AnswerModel. areAllSelectedCustomAnswerAnswered flags selected answers with
 * empty text so their error shows on the next bind.
 */
package com.evvorix.loyaltyapp.cashback.controller.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.cashback.controller.CashBackUtils;
import com.evvorix.loyaltyapp.cashback.model.question.AnswerModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class AnswerAdapter extends RecyclerView.Adapter<AnswerAdapter.AnswerHolder> {
    private static final int ANSWER_DEFAULT = 0;
    private static final int ANSWER_CHOSEN = 1;

    /**
     * Ids of selected answers whose custom text was empty at the last check; stays null until the
     * first check.
     */
    private HashSet<String> mForgottenAnswers;
    private final ArrayList<AnswerModel> mAnswers;
    /**
     * Keyed by answer id, so selecting the same answer again does not duplicate it. The values are
     * the model objects from mAnswers, so text typed into them is seen here.
     */
    private final HashMap<String, AnswerModel> mSelectedAnswers;
    /**
     * When true, a new selection clears the previous one, so at most one answer is held.
     */
    private final boolean mSingleChoice;

    public class AnswerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected AnswerModel mAnswer;

        private final TextView mQuestionMessage;

        public AnswerHolder(View itemView) {
            super(itemView);

            mQuestionMessage = itemView.findViewById(R.id.la_cash_back_question_choice_item_answer);
        }

        public void bindAnswerToHolder(AnswerModel answer) {
            mAnswer = answer;
            // The listener is set on every bind because holders are recycled; a click always acts
            // on the answer currently held in mAnswer.
            itemView.setOnClickListener(this);

            mQuestionMessage.setText(mAnswer.getAnswer());
        }

        /**
         * Refreshes every row rather than one, because in single-choice mode another row may have
         * lost its chosen state and every view type must be recomputed.
         */
        @Override
        public void onClick(View v) {
            if (mSingleChoice) {
                mSelectedAnswers.clear();
            }
            mSelectedAnswers.put(mAnswer.getId(), mAnswer);
            notifyDataSetChanged();
        }
    }

    public class ChosenAnswerHolder extends AnswerHolder {
        private final TextInputLayout mCustomAnswer;
        private final View mAnswerMessageFrame;
        /**
         * One watcher per holder; it writes to whichever answer is currently bound.
         */
        private final CustomAnswerListener mCustomAnswerListener = new CustomAnswerListener();

        public ChosenAnswerHolder(View itemView) {
            super(itemView);

            mCustomAnswer = itemView.findViewById(R.id.la_cash_back_question_multiple_other_input_layout);
            mAnswerMessageFrame = itemView.findViewById(R.id.la_cash_back_question_choice_item_answer_frame);
        }

        @Override
        public void bindAnswerToHolder(AnswerModel answerModel) {
            super.bindAnswerToHolder(answerModel);

            // Answers with custom input get a 10dp top margin and a visible field; other answers
            // reset the margin and hide the field, because a recycled view may still show the
            // other state.
            if (answerModel.hasCustomInput()) {
                int margin = CashBackUtils.dpToPx(10);
                changeMargin(mAnswerMessageFrame, 0, margin, 0, 0);
                mCustomAnswer.setVisibility(View.VISIBLE);
                // The watcher is detached while the stored text is loaded, so loading does not
                // call setCustomInput; it is reattached to catch the user's edits.
                mCustomAnswer.getEditText().removeTextChangedListener(mCustomAnswerListener);
                if (answerModel.getCustomInput() != null) {
                    mCustomAnswer.getEditText().setText(answerModel.getCustomInput());
                } else {
                    mCustomAnswer.getEditText().setText("");
                }
                mCustomAnswer.getEditText().addTextChangedListener(mCustomAnswerListener);
                // Shows the empty-input error only for answers flagged by the last check, and
                // otherwise clears any error left from an earlier binding.
                if (mForgottenAnswers != null && !mForgottenAnswers.isEmpty() && mForgottenAnswers.contains(answerModel.getId())) {
                    mCustomAnswer.setErrorEnabled(true);
                    mCustomAnswer.setError(itemView.getContext().getString(R.string.la_cashback_question_item_custom_input_empty));
                } else {
                    mCustomAnswer.setError(null);
                    mCustomAnswer.setErrorEnabled(false);
                }
            } else {
                changeMargin(mAnswerMessageFrame, 0, 0, 0, 0);
                mCustomAnswer.setVisibility(View.GONE);
            }
        }

        private void changeMargin(View view, int left, int top, int right, int bottom) {
            // The frame's parent must be a LinearLayout for this cast.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            view.setLayoutParams(params);
        }

        private class CustomAnswerListener implements TextWatcher {

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is stored on the model, so the text survives recycling and reaches
                // getChosenAnswers.
                mAnswer.setCustomInput(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        }

        /**
         * Tapping a chosen row deselects it; in single-choice mode the whole selection is cleared
         * first. Only this row is refreshed, which rebinds it with the default layout.
         */
        @Override
        public void onClick(View v) {
            if (mSingleChoice) {
                mSelectedAnswers.clear();
            }
            if (mSelectedAnswers.containsKey(mAnswer.getId())) {
                mSelectedAnswers.remove(mAnswer.getId());
            }
            notifyItemChanged(getAdapterPosition());
        }
    }

    public AnswerAdapter(ArrayList<AnswerModel> answers, boolean singleChoice) {
        mAnswers = answers;
        mSelectedAnswers = new HashMap<>();
        mSingleChoice = singleChoice;
    }

    @NonNull
    @Override
    public AnswerAdapter.AnswerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case ANSWER_CHOSEN:
                // Selected answers use the chosen layout, and any unknown type falls through to
                // the default layout.
                return chosenAnswerHolderFactory(LayoutInflater.from(parent.getContext()).inflate(R.layout.cashback_question_choice_item_answered, parent, false));
            default:
            case ANSWER_DEFAULT:
                return answerHolderFactory(LayoutInflater.from(parent.getContext()).inflate(R.layout.cashback_question_choice_item, parent, false));
        }
    }

    /**
     * Protected factories let a subclass supply its own holder types.
     */
    protected ChosenAnswerHolder chosenAnswerHolderFactory(View view) {
        return new ChosenAnswerHolder(view);
    }

    protected AnswerHolder answerHolderFactory(View view) {
        return new AnswerHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AnswerAdapter.AnswerHolder holder, int position) {
        holder.bindAnswerToHolder(mAnswers.get(position));
    }

    /**
     * Returns the map's live values view, in HashMap order rather than list order; later taps
     * change it.
     */
    public Collection<AnswerModel> getChosenAnswers() {
        return mSelectedAnswers.values();
    }

    /**
     * Rebuilds the flagged set on every call. For example, a plain answer and a custom-input
     * answer with text "" give a set holding only the second id, a full refresh that shows its
     * error, and false.
     */
    public boolean areAllSelectedCustomAnswerAnswered() {
        if (mForgottenAnswers == null) {
            mForgottenAnswers = new HashSet<>();
        } else {
            mForgottenAnswers.clear();
        }
        for (String key : mSelectedAnswers.keySet()) {
            AnswerModel answer = mSelectedAnswers.get(key);
            // Null and empty text both count as unanswered; whitespace-only text passes.
            if (answer.hasCustomInput() && (answer.getCustomInput() == null || answer.getCustomInput().equals(""))) {
                mForgottenAnswers.add(answer.getId());
            }
        }
        if (!mForgottenAnswers.isEmpty()) {
            notifyDataSetChanged();
        }
        return mForgottenAnswers.isEmpty();
    }

    @Override
    public int getItemViewType(int position) {
        AnswerModel answer = mAnswers.get(position);
        if (mSelectedAnswers.containsKey(answer.getId())) {
            return ANSWER_CHOSEN;
        } else {
            return ANSWER_DEFAULT;
        }
    }

    @Override
    public int getItemCount() {
        return mAnswers.size();
    }
}
