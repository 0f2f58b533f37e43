/*
 * Base screen for one step of a cashback questionnaire: it holds the cashback, the list of codes
 * and the current question, taken from saved state or, overriding that, from the launching intent.
 * Subclasses set their layout, then call setQuestionHeader, setCanSkip and updateActionBar, and
 * submit choices through answerQuestion or answerSkipped. The QuestionController reports back to
 * AnswerQuestionListener, which fetches the next question. QuestionListener then picks the screen
 * for that question's type and starts it with the same three extras, finishing this one, or opens
 * the IBAN screen when no question follows. The controller is created lazily and shared by all
 * these calls.
 */
package com.evvorix.loyaltyapp.cashback;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.material.snackbar.Snackbar;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.cashback.controller.QuestionController;
import com.evvorix.loyaltyapp.cashback.model.cashback.CashBackFullModel;
import com.evvorix.loyaltyapp.cashback.model.question.AnswerModel;
import com.evvorix.loyaltyapp.cashback.model.question.QuestionModel;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.HtmlTextView;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.Stack;

public abstract class QuestionActivity extends BaseActivity {

    /**
     * Key of a boolean extra that puts the multiple-choice screen in single-answer mode; it is
     * only added when true, so readers must default to false.
     */
    public static final String TAG_SINGLE = "singleChoice";

    /**
     * Looked up in setQuestionHeader, so showLoader, hideLoader and showSnackBar depend on that
     * method having run after the subclass set its layout.
     */
    private ProgressBar mProgress;

    /**
     * Created on first use by the answer, skip and next-question paths, and handed this activity
     * again in onPause.
     */
    protected QuestionController mQuestionController;

    public static final String TAG_CASHBACK = "cashback";
    public static final String TAG_UPPC = "uppc";
    public static final String TAG_QUESTION = "question";

    private CashBackFullModel mCashback;
    private QuestionModel mQuestion;
    /**
     * Strings stored under TAG_UPPC; they are passed to every controller request and forwarded
     * unchanged to each following screen.
     */
    private ArrayList mCodes;

    public static final String TAG = "QuestionActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring requires all three keys; a bundle missing any of them is ignored as a whole.
        if (savedInstanceState != null &&
                savedInstanceState.containsKey(TAG_CASHBACK) &&
                savedInstanceState.containsKey(TAG_UPPC) &&
                savedInstanceState.containsKey(TAG_QUESTION)) {

            mCashback = savedInstanceState.getParcelable(TAG_CASHBACK);
            mCodes = savedInstanceState.getStringArrayList(TAG_UPPC);
            mQuestion = savedInstanceState.getParcelable(TAG_QUESTION);
        }

        // Read after the saved state, so when both sources hold the keys the intent's values win.
        if (getIntent().getExtras() != null &&
                getIntent().getExtras().containsKey(TAG_CASHBACK) &&
                getIntent().getExtras().containsKey(TAG_UPPC) &&
                getIntent().getExtras().containsKey(TAG_QUESTION)) {

            mCashback = getIntent().getParcelableExtra(TAG_CASHBACK);
            mCodes = getIntent().getStringArrayListExtra(TAG_UPPC);
            mQuestion = getIntent().getParcelableExtra(TAG_QUESTION);
        }

        // Without a cashback the screen cannot build any request, so it is closed when neither
        // source supplied one.
        if (mCashback == null) {
            finish();
            Log.e(TAG, "cashback object equals null. activity was finished");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mQuestionController != null) {
            // Runs on every pause, but only once a request path has created the controller.
            mQuestionController.stop(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Earlier question screens were finished when moving forward, so back leaves the
        // questionnaire instead of returning to a previous question.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Records a screen view named after the question type, for the same five types that
        // selectQuestionNavigationType handles; any other type records nothing.
        if (mQuestion != null) {
            switch (mQuestion.getType()) {
                case "answerAmount":
                    MeasureFactory.screenView(this, R.string.ga_cashback___question___answer,
                            mCashback.getTitle(), mQuestion.getQuestion());
                    break;
                case "inputAmount":
                    MeasureFactory.screenView(this, R.string.ga_cashback___question___input,
                            mCashback.getTitle(), mQuestion.getQuestion());
                    break;
                case "dropDown":
                    MeasureFactory.screenView(this, R.string.ga_cashback___question___drop_down,
                            mCashback.getTitle(), mQuestion.getQuestion());
                    break;
                case "yesNo":
                    MeasureFactory.screenView(this, R.string.ga_cashback___question___yes_no,
                            mCashback.getTitle(), mQuestion.getQuestion());
                    break;
                case "multipleChoice":
                    MeasureFactory.screenView(this, R.string.ga_cashback___question___multiple_choice,
                            mCashback.getTitle(), mQuestion.getQuestion());
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);

        // Written under the same keys that onCreate checks, so a restore needs all three present.
        outState.putParcelable(TAG_CASHBACK, mCashback);
        outState.putStringArrayList(TAG_UPPC, mCodes);
        outState.putParcelable(TAG_QUESTION, mQuestion);
    }

    protected void setQuestionHeader() {
        // The question text is HTML and takes focus once set.
        HtmlTextView questionText = (HtmlTextView) findViewById(R.id.la_cashback_question_asked_question);
        questionText.setHtmlFromString(mQuestion.getQuestion());
        questionText.requestFocus();

        // Without an image the whole aspect frame is hidden, so the header keeps no empty image
        // area.
        if (getQuestion().hasImage()) {
            NetworkImageView mImage = (NetworkImageView) findViewById(R.id.la_cashback_question_header_image);
            mImage.setImageUrl(getQuestion().getImageUrl(), RequestManager.getImageLoader(this));
        } else {
            View aspect = findViewById(R.id.la_cashback_question_header_aspect_frame);
            aspect.setVisibility(View.GONE);
        }

        // Must run before any loader or snackbar call, because those touch mProgress.
        mProgress = (ProgressBar) findViewById(R.id.la_cashback_question_process);
    }

    protected void updateActionBar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mCashback != null ? mCashback.getTitle() : "");
        }
    }

    protected void answerSkipped() {
        // A skip is only sent when the question has answers; otherwise a generic error is shown.
        // The listener is built with last set to true so a successful skip continues to the next
        // question.
        if (mQuestion.hasAnswers()) {
            if (mQuestionController == null) {
                mQuestionController = new QuestionController();
            }
            mQuestionController.skipAnswerCashBackQuestion(new AnswerQuestionListener(true), mCashback.getId(),
                    mQuestion.getId(), mCodes, this);
        } else {
            showSnackBar(ErrorLocalization.localize(this, "An unknown error occured"));
        }
    }

    protected void setCanSkip() {
        // The skip button is only wired and made visible for optional questions; otherwise it is
        // left as the layout defines it.
        if (getQuestion().isOptional()) {
            Button mSkip = (Button) findViewById(R.id.la_cashback_question_multiple_skip);
            mSkip.setOnClickListener(new OnSkippedClicked());
            mSkip.setVisibility(View.VISIBLE);
        }
    }

    protected void answerQuestion(AnswerModel answerModel) {
        answerQuestion(answerModel, true);
    }

    /**
     * The last flag decides both whether the loader appears and whether the listener moves on to
     * the next question after the reply.
     */
    private void answerQuestion(AnswerModel answerModel, boolean last) {
        if (mQuestionController == null) {
            mQuestionController = new QuestionController();
        }
        if (last) {
            showLoader();
        }
        AnswerQuestionListener listener;

        // Answers with custom input get the amount listener, which also receives the
        // missing-amount and invalid-amount callbacks.
        if (answerModel.hasCustomInput()) {
            listener = new AnswerQuestionAmountListener(last);
        } else {
            listener = new AnswerQuestionListener(last);
        }

        if (answerModel.hasCustomInput()) {
            // normalise numeric input (e.g. strip leading zeros); non-numeric input is sent unchanged
            try {
                // For example, "01250" parses to 1250 and is sent as "1250"; "12.50" or a value
                // beyond int range throws and is sent as typed.
                int input = Integer.parseInt(answerModel.getCustomInput());
                answerModel.setCustomInput(String.valueOf(input));

            } catch (Exception ex) {

            }
            // Only this overload carries the custom input text; plain choices use the shorter one
            // below.
            mQuestionController.answerCashBackQuestion(listener, mCashback.getId(), mQuestion.getId(),
                    answerModel.getId(), mCodes, answerModel.getCustomInput(), this);
        } else {
            mQuestionController.answerCashBackQuestion(listener, mCashback.getId(), mQuestion.getId(), answerModel.getId(), mCodes, this);
        }
    }

    protected void answerQuestion(Stack<AnswerModel> answers) {
        // only the last answer shows the loader and continues to the next question
        while (!answers.empty()) {
            // Pops in reverse push order: chosen answers [A, B, C] added in list order are sent as
            // C and B with last false, then A with last true.
            AnswerModel answer = answers.pop();
            if (answers.empty()) {
                answerQuestion(answer);
            } else {
                answerQuestion(answer, false);
            }
        }
    }

    protected QuestionModel getQuestion() {
        return mQuestion;
    }


    /**
     * Puts mQuestion into the extras, so the caller must already have stored the new question
     * there; the intent returned by LinkingFactory.getIntent is the one started.
     */
    private void navigateToNextQuestion(Class<?> nextQuestion) {

        Intent navigateNext = new Intent(this, nextQuestion);
        navigateNext.putExtra(QuestionActivity.TAG_CASHBACK, mCashback);
        navigateNext.putExtra(QuestionActivity.TAG_UPPC, mCodes);
        navigateNext.putExtra(QuestionActivity.TAG_QUESTION, mQuestion);

        navigateNext = LinkingFactory.getIntent(QuestionActivity.this, navigateNext);

        startActivity(navigateNext);
        // Finishing after starting removes this step from the back stack.
        finish();
    }


    private void navigateToNextQuestion(Class<?> nextQuestion, boolean singleChoice) {


        Intent navigateNext = new Intent(this, nextQuestion);
        navigateNext.putExtra(QuestionActivity.TAG_CASHBACK, mCashback);
        navigateNext.putExtra(QuestionActivity.TAG_UPPC, mCodes);
        navigateNext.putExtra(QuestionActivity.TAG_QUESTION, mQuestion);
        // Only added when true, which is the case the multiple-choice screen reads as
        // single-answer mode.
        if (singleChoice) {
            navigateNext.putExtra(QuestionActivity.TAG_SINGLE, true);
        }

        navigateNext = LinkingFactory.getIntent(QuestionActivity.this, navigateNext);

        startActivity(navigateNext);
        finish();
    }

    /**
     * answerAmount and dropDown use the multiple-choice screen in single-choice mode,
     * multipleChoice the same screen with several answers. An unknown type keeps this screen and
     * shows a generic error.
     */
    protected void selectQuestionNavigationType(String type) {
        switch (type) {
            case "answerAmount":
                navigateToNextQuestion(QuestionMultipleChoice.class, true);
                break;
            case "inputAmount":
                navigateToNextQuestion(QuestionInputAmountActivity.class);
                break;
            case "dropDown":
                navigateToNextQuestion(QuestionMultipleChoice.class, true);
                break;
            case "yesNo":
                navigateToNextQuestion(QuestionYesNoActivity.class);
                break;
            case "multipleChoice":
                navigateToNextQuestion(QuestionMultipleChoice.class, false);
                break;
            default:
                showSnackBar(ErrorLocalization.localize(this, "An unknown error occured"));
        }
    }

    /**
     * Sends the codes under "cashbackCode" rather than TAG_UPPC, and no question, because the IBAN
     * screen ends the questionnaire.
     */
    protected void toIBAN() {
        Intent cashbackIBAN = new Intent(this, CashbackDetailIBANActivity.class);
        cashbackIBAN.putExtra(QuestionActivity.TAG_CASHBACK, mCashback);
        cashbackIBAN.putExtra("cashbackCode", mCodes);

        cashbackIBAN = LinkingFactory.getIntent(QuestionActivity.this, cashbackIBAN);
        startActivity(cashbackIBAN);
        finish();
    }


    protected void showSnackBar(String message) {

        // Callbacks can arrive after this screen started the next one and finished; the guard
        // keeps them from touching its views. Hiding the loader ends the progress state of a
        // failed request.
        if (!isFinishing()) {
            hideLoader();
            Snackbar.make(findViewById(R.id.la_cashback_question_item_frame), message, Snackbar.LENGTH_LONG).show();
        }
    }

    protected void showLoader() {
        if (!isFinishing()) {
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    protected void hideLoader() {
        if (!isFinishing()) {
            mProgress.setVisibility(View.GONE);
        }
    }


    /**
     * Receives the result of fetching the next question after an answer was accepted.
     */
    protected class QuestionListener implements QuestionController.QuestionDelegate {

        @Override
        public void questionFound(QuestionModel model) {
            // mQuestion must hold the new question before navigating, because the next screen's
            // TAG_QUESTION extra is read from it.
            QuestionModel previous = mQuestion;
            mQuestion = model;
            selectQuestionNavigationType(model.getType());
            // An unknown type keeps this screen open, so it keeps the question it shows.
            if (!isFinishing()) {
                mQuestion = previous;
            }
        }

        @Override
        public void hasNoNextQuestion() {
            // No further question means the questionnaire is complete and the IBAN step follows.
            toIBAN();
        }

        @Override
        public void requestFailed(String type) {
            showSnackBar(type);
        }
    }


    protected class OnSkippedClicked implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            answerSkipped();
        }
    }

    /**
     * With mLast false, success callbacks are ignored so only the final answer of a batch moves
     * on, while failures are still shown.
     */
    protected class AnswerQuestionListener implements QuestionController.AnswerQuestionDelegate {

        private final boolean mLast;

        /**
         * Defaults to acting as the last answer.
         */
        @SuppressWarnings("unused")
        protected AnswerQuestionListener() {
            mLast = true;
        }

        protected AnswerQuestionListener(boolean last) {
            mLast = last;
        }

        @Override
        public void questionAnswered(String nextQuestionId) {
            if (mLast) {
                if (mQuestionController == null) {
                    mQuestionController = new QuestionController();
                }
                // Asks for the question whose id came back with the answer; QuestionListener
                // handles the reply.
                mQuestionController.getQuestionOfCashBack(new QuestionListener(), mCashback.getId(), nextQuestionId, mCodes, QuestionActivity.this);
            }
        }

        @Override
        public void noNextQuestion() {
            if (mLast) {
                toIBAN();
            }
        }

        @Override
        public void requestFailed(String type) {
            showSnackBar(type);
        }
    }


    /**
     * Maps the amount variants of the success callbacks onto the base ones, so amount answers
     * continue the flow in the same way.
     */
    protected class AnswerQuestionAmountListener extends AnswerQuestionListener implements QuestionController.AnswerAmountQuestionDelegate {

        protected AnswerQuestionAmountListener(boolean last) {
            super(last);
        }

        @Override
        public void noAmountGiven() {
            showSnackBar(getString(R.string.la_cashback_question_no_amount));
        }

        @Override
        public void invalidAmountGiven(int currentAttempt) {

            // Message choice, with M read from CASH_BACK_MAX_AMOUNT_ATTEMPTS: attempt 1 shows the
            // first-time text and attempt M the final one. Otherwise the remainder M minus the
            // attempt is shown; were M 4, attempt 3 leaves 1 and uses the singular text, and
            // attempt 2 leaves 2 and uses the plural one.
            if (currentAttempt <= 1) {
                showSnackBar(getString(R.string.la_cashback_question_amount_incorrect_first_time));
            } else {
                int answerMaxAmountAttempt = getResources().getInteger(R.integer.CASH_BACK_MAX_AMOUNT_ATTEMPTS);

                if (answerMaxAmountAttempt == currentAttempt) {
                    showSnackBar(getString(R.string.la_cashback_question_amount_max_incorrect));
                } else {
                    int remainingAttempts = answerMaxAmountAttempt - currentAttempt;

                    if (remainingAttempts == 1) {
                        showSnackBar(getString(R.string.la_cashback_question_amount_incorrect_single, remainingAttempts));
                    } else {
                        showSnackBar(getString(R.string.la_cashback_question_amount_incorrect, remainingAttempts));
                    }
                }
            }
        }

        @Override
        public void questionAnswered(String nextQuestionId, int monetaryAmount, int currentAttempt) {
            // The amount and attempt number are not used here; only the next question id matters.
            super.questionAnswered(nextQuestionId);
        }

        @Override
        public void noNextQuestion(int monetaryAmount, int currentAttempt) {
            super.noNextQuestion();
        }
    }
}
