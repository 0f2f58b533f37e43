/*
 * Shows one cashback campaign, fetched by id, and lets the user enter one or two purchase codes
 * for it, then sends them to the server and moves on to a question screen or an IBAN screen.
 * onCreate reads the id from saved state or the launching Intent and wires the views, and each
 * onResume fetches the full campaign through CashbackController, whose listener binds it to the
 * views. A single-code campaign submits through validateCode, checkCode and prepare;
 * PrepareListener then shows result dialogs and may ask QuestionController for the first question.
 * With two codes, each field is checked on its own through validateInputCode, the results collect
 * in mValidatedTextFields, and once both are valid the same prepare path runs. mCashback stays
 * null until the first fetch completes, so the click listeners that read it are attached only in
 * bindCashBackToView.
 */
package com.evvorix.loyaltyapp.cashback;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.cashback.controller.CashBackUtils;
import com.evvorix.loyaltyapp.cashback.controller.CashbackController;
import com.evvorix.loyaltyapp.cashback.controller.QuestionController;
import com.evvorix.loyaltyapp.cashback.model.cashback.CashBackFullModel;
import com.evvorix.loyaltyapp.cashback.model.cashback.CashbackModel;
import com.evvorix.loyaltyapp.cashback.model.question.QuestionModel;
import com.evvorix.loyaltyapp.cashback.model.uppc.UPPCResult;
import com.evvorix.stdlib.AppBrowser;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.HtmlTextView;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Activity for one campaign; the campaign id arrives under CASHBACK_ID and all server work goes
 * through the two lazily created controllers.
 */
public class CashbackDetailActivity extends BaseActivity {

    private final static String TAG = CashbackDetailActivity.class.getSimpleName();

    /**
     * Key used both for the launching Intent extra and for the saved instance state, so a
     * recreated activity finds the id under the same name.
     */
    public static final String CASHBACK_ID = "cashbackId";

    /**
     * Created on first use in needToAnswerQuestions and reused for later submits.
     */
    protected QuestionController mQuestionController;
    /**
     * Created in onResume when absent and told to stop in onPause; it handles fetching, per-code
     * validation and the final prepare call.
     */
    protected CashbackController mCashbackController;
    /**
     * Null until FullCashBackListener.onCompleted passes a result to bindCashBackToView; every
     * handler that reads it runs only after that binding.
     */
    protected CashBackFullModel mCashback;
    /**
     * Null when neither source had the key; an empty string when the key was present but getString
     * fell back to its "" default.
     */
    protected String mCashbackId;

    /**
     * Reset to false in validateCode and set true by the first QuestionListener callback, so one
     * submit opens at most one follow-up screen even when several results each request questions.
     */
    protected boolean mQuestionsShowed = false;

    protected NetworkImageView mImageView;
    protected ProgressBar mProgressBar;
    protected TextInputLayout mCodeInputLayout;
    protected TextInputLayout mCodeInputLayout2;
    protected ProgressBar mCodeProgress;
    protected ProgressBar mCodeProgress2;
    protected Button mSubmitCode;
    protected TextView mExternalTerms;
    protected TextView mDescription;
    protected HtmlTextView mTerms;
    protected TextView mTermsDate;

    /**
     * Maps an EditText id to whether the server accepted that field's code; InputChangedListener
     * removes the first field's entry whenever its text changes.
     */
    protected HashMap<Integer, Boolean> mValidatedTextFields;
    /**
     * Codes sent by the latest request; replaced on each checkCode or validateInputCode call and
     * forwarded to the question and IBAN screens.
     */
    protected ArrayList<String> mCodes;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cashback_detail_activity);

        // Saved state is checked before the Intent, so a recreated activity keeps the id it
        // already had.
        if (savedInstanceState != null && savedInstanceState.containsKey(CASHBACK_ID)) {
            mCashbackId = savedInstanceState.getString(CASHBACK_ID, "");
        } else if (getIntent().hasExtra(CASHBACK_ID)) {
            mCashbackId = getIntent().getExtras().getString(CASHBACK_ID, "");
        }

        // Both checks close the screen, because without an id onResume has nothing to fetch.
        if (mCashbackId == null) {
            Log.e(TAG, "no cashbackId set");
            finish();
        } else if (mCashbackId.equals("")) {
            Log.e(TAG, "cashbackId existed but has a read error");
            finish();
        }

        mImageView = (NetworkImageView) findViewById(R.id.la_cashback_detail_activity_image);
        mProgressBar = (ProgressBar) findViewById(R.id.la_cashback_detail_activity_progress);

        mCodeInputLayout = (TextInputLayout) findViewById(R.id.la_cash_back_question_input_euro);
        // Only the first field gets the text watcher: editing it drops its validation and disables
        // the second field again.
        mCodeInputLayout.getEditText().addTextChangedListener(new InputChangedListener());
        mCodeInputLayout.getEditText().setOnEditorActionListener(new UppcOnDoneListener());

        mCodeInputLayout2 = (TextInputLayout) findViewById(R.id.la_cash_back_question_input_euro2);
        // Both fields share the editor-action listener, so the keyboard's done action behaves the
        // same in either.
        mCodeInputLayout2.getEditText().setOnEditorActionListener(new UppcOnDoneListener());
        // Disabled until OnValidateCodeListener accepts the first code.
        mCodeInputLayout2.setEnabled(false);

        mCodeProgress = (ProgressBar) findViewById(R.id.la_cashback_detail_activity_code_progress);
        mCodeProgress2 = (ProgressBar) findViewById(R.id.la_cashback_detail_activity_code_progress2);
        mSubmitCode = (Button) findViewById(R.id.la_cashback_detail_activity_code_submit_button);
        mExternalTerms = (TextView) findViewById(R.id.la_cashback_detail_activity_external_terms);
        mDescription = (TextView) findViewById(R.id.la_cashback_detail_activity_description);
        mTerms = (HtmlTextView) findViewById(R.id.la_cashback_detail_activity_terms);
        mTermsDate = (TextView) findViewById(R.id.la_cashback_detail_activity_terms_date);

        // Starts empty; entries appear only as codes are validated one field at a time.
        mValidatedTextFields = new HashMap<>();

        // setup the collapsing toolbar with up button and title
        updateActionBar();
    }

    /**
     * Sends a screen view and a screen-open event built from the bound campaign; it reads
     * mCashback, so it runs only from bindCashBackToView.
     */
    protected void sendScreenView() {

        HashMap<String, String> map1 = new HashMap<>();
        map1.put("screenCategory1", "Acties");
        map1.put("screenCategory2", "Geld-terug-actie");
        map1.put("screenCategory3", mCashback.getTitle());
        map1.put("contentValue1", "Geld-terug-actie");
        map1.put("contentTitle1", String.valueOf(mCashback.getId()));

        MeasureFactory.screenView(CashbackDetailActivity.this, R.string.ga_cashback_detail__, map1);

        HashMap<String, String> map2 = new HashMap<>();
        map2.put("eventCategory", "Geld-terug-acties");
        map2.put("eventAction", "Screen Open");
        map2.put("eventLabel", "View Geld-terug-actie campaign");
        map2.put("eventValue", mCashback.getTitle());

        MeasureFactory.uiInteraction(CashbackDetailActivity.this,
                MeasureFactory.UI_INTERACTION_TYPE_EVENT,
                R.string.app_tagging_ga_event,
                map2);

    }

    /**
     * Runs on every resume, so the campaign is fetched again each time the screen returns to the
     * foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mCashbackController == null) {
            mCashbackController = new CashbackController();
        }

        // On the first resume no campaign is bound yet, so the screen view goes out with an empty
        // value.
        String eventValue = "";
        if (mCashback != null) {
            eventValue = mCashback.getTitle();
        }
        MeasureFactory.screenView(this, R.string.ga_cashback_detail__, eventValue);

        // Kept hidden until bindCashBackToView learns how many codes the campaign needs.
        mCodeInputLayout2.setVisibility(View.GONE);

        mCashbackController.getFullCashbackById(mCashbackId, new FullCashBackListener(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the controller's work for this activity while paused; the next onResume issues a
        // fresh fetch.
        if (mCashbackController != null) {
            mCashbackController.stop(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when present, matching the containsKey check in onCreate.
        if (mCashbackId != null) {
            outState.putString(CASHBACK_ID, mCashbackId);
        }
    }

    /**
     * Load the cashback into the view components.
     */
    protected void bindCashBackToView(CashBackFullModel cashBack) {
        // Stores the campaign first, because every step below and every listener attached here
        // reads mCashback.
        mCashback = cashBack;

        sendScreenView();

        // Marks this campaign as read for the menu counter, keyed by its id.
        MenuCountItemHelper.addReadItem(this, MenuCountItemHelper.CASHBACK, mCashback.getId());

        // Called again now that a campaign exists, so the collapsing toolbar gets its title
        // instead of the empty one set in onCreate.
        updateActionBar();

        mImageView.setImageUrl(mCashback.getActionImage(), RequestManager.getImageLoader(this));

        mDescription.setText(mCashback.getDescription());

        // With fewer than two required codes only the first field shows and its keyboard action is
        // done, which UppcOnDoneListener turns into a submit; with two, the action is next, moving
        // focus to the second field.
        if (mCashback.getNumberRequiredCodes() < 2) {
            mCodeInputLayout2.setVisibility(View.GONE);
            mCodeInputLayout.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        } else {
            mCodeInputLayout2.setVisibility(View.VISIBLE);
            mCodeInputLayout.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
            mCodeInputLayout.setHint(getString(R.string.la_cashback_detail_activity_input_hint1));
            mCodeInputLayout2.setHint(getString(R.string.la_cashback_detail_activity_input_hint2_disabled));
        }

        // Attached only here so a click can never run before mCashback is set.
        mSubmitCode.setOnClickListener(new OnUppcSubmitClicked());
        mExternalTerms.setOnClickListener(new OnTermsClicked());

        // Pattern gives a two-digit day, abbreviated month name and four-digit year in the
        // device's default locale, used for the offline date in the terms line.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        mTerms.setHtmlFromString(mCashback.getTerms());
        mTermsDate.setText(getResources().getString(R.string.la_cashback_detail_activity_terms_date, dateFormat.format(mCashback.getGoesOfflineDate())));
    }

    /**
     * Setup the actionbar
     */
    protected void updateActionBar() {
        // Called from onCreate and again after binding; the title falls back to an empty string
        // while mCashback is null.
        setSupportActionBar((Toolbar) findViewById(R.id.la_collapsing_toolbar));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.la_cash_back_detail_activity_collapsing_toolbar);
        if (collapsingToolbar != null) {
            collapsingToolbar.setTitle(mCashback != null ? mCashback.getTitle() : "");
        }
    }

    /**
     * Checks only the first field: its length must fall within the inclusive bounds from the
     * integer resources, so with bounds 6 and 10 a 5-character code fails while 6 or 10 characters
     * pass; a missing EditText also fails.
     */
    protected Boolean validateCodeInputField() {
        final int minLength = getResources().getInteger(R.integer.la_min_code_length);
        final int maxLength = getResources().getInteger(R.integer.la_max_code_length);
        if (mCodeInputLayout.getEditText() == null
                || !(mCodeInputLayout.getEditText().length() >= minLength && mCodeInputLayout.getEditText().length() <= maxLength))
            return false;
        return true;
    }

    /**
     * Prepare the code to be send to the server or show a error
     *
     * @param cashback
     */
    protected void checkCode(CashbackModel cashback) {
        // A too-short or too-long first code, or no campaign, shows the field error, focuses it
        // and hides the spinner that validateCode showed.
        if (!validateCodeInputField() || cashback == null) {
            mCodeInputLayout.setError(getString(R.string.la_cashback_detail_activity_input_error));
            mCodeInputLayout.requestFocus();
            mProgressBar.setVisibility(View.GONE);
        } else {
            if (mCodeInputLayout.getEditText() == null) {
                return;
            }
            // Create code list and add to list
            mCodes = new ArrayList<>();
            mCodes.add(mCodeInputLayout.getEditText().getText()
                    .toString().trim());
            // The second code is added only when non-empty, so a single-code campaign sends a list
            // of one.
            if (mCodeInputLayout2.getEditText().getText().length() > 0) {
                mCodes.add(mCodeInputLayout2.getEditText().getText()
                        .toString().trim());
            }
            // PrepareListener receives the overall state plus one result per code and decides
            // which dialog or screen follows.
            mCashbackController.prepare(cashback.getId(), cashback.isPersonal(), mCodes, new PrepareListener(), this);
        }
    }

    /**
     * Opens the given URL in the in-app browser together with the account's auth token.
     */
    protected void openWebsite(final String url) {
        // External terms use authtoken of app for open the external terms
        final String token = Account.getAuthToken(this);
        AppBrowser.launchAppBrowser(url, this, token);
    }

    /**
     * Request the first question of the cashback for the entered codes.
     */
    private void needToAnswerQuestions() {
        // The question request sends the campaign id and the codes just prepared; QuestionListener
        // picks the screen from the first question's type.
        if (mQuestionController == null) {
            mQuestionController = new QuestionController();
        }
        mQuestionController.getFirstQuestionOfCashBack(new QuestionListener(),
                mCashback.getId(), mCodes, this);
    }

    /**
     * Builds a dialog whose title and message come from CashBackUtils under the keys "title" and
     * "message" for the given state; pressing OK runs cleanFields and closes it.
     */
    protected void showCashbackFailedWithStateDialog(String uppcState) {

        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(this, new CustomDialog());
        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
            @Override
            public void onClick() {
                cleanFields();
                dialog.dismiss();
            }
        });
        final HashMap<String, String> alertMeesages = CashBackUtils.getStateResult(uppcState, this);

        dialog.setTitle(alertMeesages.get("title"));
        dialog.setMessage(alertMeesages.get("message"));
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Shows the points earned, formatted by CashBackUtils.getBalance, with the campaign title;
     * when showNextQuestions is true, as from PrepareListener, pressing OK continues to
     * needToAnswerQuestions, while the per-code validation path passes false and stops at the
     * dialog.
     */
    protected void showUPPCPointsEarnedDialog(int value, final String units, final boolean showNextQuestions) {
        final String pointValue = CashBackUtils.getBalance(value);
        String message = getResources().getString(R.string.la_cashback_detail_activity_uppc_points_earned_message, pointValue, units);
        message = String.format("%s", message);

        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(this, new CustomDialog());
        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
            @Override
            public void onClick() {
                cleanFields();
                dialog.dismiss();
                if (showNextQuestions) {
                    // If points earned but you need to answer a question continue with next step
                    needToAnswerQuestions();
                }
            }
        });

        dialog.setTitle(mCashback.getTitle());
        dialog.setMessage(message);
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Like the failed-state dialog, but the state text is built together with the earned value,
     * for results that earned points while the overall state was not "Ok".
     */
    protected void showCashbackFailedUPPCPointsEarnedDialog(String uppcState,
                                                            int value,
                                                            String units) {

        final HashMap<String, String> alertMeesages = CashBackUtils.getStateResult(uppcState, value, this);

        final String message = alertMeesages.get("message");

        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(this, new CustomDialog());

        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
            @Override
            public void onClick() {
                cleanFields();
                dialog.dismiss();
            }
        });

        dialog.setTitle(alertMeesages.get("title"));
        dialog.setMessage(message);
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Re-enables the first field and hides the main spinner after any result dialog is confirmed.
     */
    private void cleanFields() {
        mCodeInputLayout.setEnabled(true);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Handles the submit button: with more than one required code it validates one field at a
     * time, otherwise it submits straight away through validateCode.
     */
    private class OnUppcSubmitClicked implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            if (mCashback.getNumberRequiredCodes() > 1) {
                int editId = mCodeInputLayout.getEditText().getId();
                // containsKey is checked first so get never unboxes a missing entry; a first field
                // already marked true means the second field is the one to validate next.
                if(mValidatedTextFields.containsKey(editId) && mValidatedTextFields.get(editId)){
                    // An empty field shows the input error instead of sending a request.
                    if(!mCodeInputLayout2.getEditText().getText().toString().equals("")){
                        validateInputCode(mCodeInputLayout2.getEditText());
                        mCodeInputLayout2.setError(null);
                    } else {
                        mCodeInputLayout2.setError(getString(R.string.la_cashback_detail_activity_input_error));
                    }
                } else {
                    if(!mCodeInputLayout.getEditText().getText().toString().equals("")){
                        validateInputCode(mCodeInputLayout.getEditText());
                        mCodeInputLayout.setError(null);
                    } else {
                        mCodeInputLayout.setError(getString(R.string.la_cashback_detail_activity_input_error));
                    }
                }
            } else {
                validateCode();
            }
        }
    }

    /**
     * Logs a button interaction and a click event for the terms link, then opens the campaign's
     * terms URL with the user's token.
     */
    private class OnTermsClicked implements View.OnClickListener {

        @Override
        public void onClick(final View v) {

            final Map<String, String> dimetions = new HashMap<>();
            MeasureFactory.uiInteraction(CashbackDetailActivity.this,
                    MeasureFactory.UI_INTERACTION_TYPE_BUTTON,
                    R.string.ga_cashback___terms_button,
                    mCashback.getId());

            // Event
            // Event Category, Event Action, Event Label, Event Value
            HashMap<String, String> map = new HashMap<>();
            map.put("eventCategory", "Geld-terug-acties");
            map.put("eventAction", "Click");
            map.put("eventLabel", "Algemene Actievoorwaarden");
            map.put("eventValue", mCashback.getTitle());

            MeasureFactory.uiInteraction(CashbackDetailActivity.this,
                    MeasureFactory.UI_INTERACTION_TYPE_EVENT,
                    R.string.app_tagging_ga_event,
                    map);


            openWebsite(mCashback.getTermsUrl());
        }
    }

    /**
     * Submit the entered code(s) when logged in, otherwise open the registration
     */
    private void validateCode() {
        MeasureFactory.uiInteraction(CashbackDetailActivity.this,
                MeasureFactory.UI_INTERACTION_TYPE_BUTTON,
                R.string.ga_cashback___ok_button,
                mCashback.getId());

        mQuestionsShowed = false;
        if (Account.isLoggedIn(this)) {
            mProgressBar.setVisibility(View.VISIBLE);
            checkCode(mCashback);
        } else {
            Intent registerIntent = new Intent(this, RegisterActivity.class);
            startActivity(LinkingFactory.getIntent(this, registerIntent));
        }
    }

    /* Validate the input code on request code and update view to validation progress */
    private void validateInputCode(EditText editText) {
        updateProgressVisibility(editText, View.VISIBLE);
        if (Account.isLoggedIn(this)) {
            // Sends only this field's trimmed code, so mCodes holds a single entry until checkCode
            // rebuilds it.
            if(editText.getText().length()>0){
                mCodes = new ArrayList<>();
                mCodes.add(editText.getText().toString().trim());
                mCashbackController.validateCode(mCashback.getId(), mCashback.isPersonal(), mCodes,
                        new OnValidateCodeListener(editText), this);
            }
        } else {
            Intent registerIntent = new Intent(this, RegisterActivity.class);
            startActivity(LinkingFactory.getIntent(this, registerIntent));
        }
    }

    /**
     * Validates the combined state of the inputfields.
     * Because multiple inputfields on certain cashbacks cant be empty
     *
     * @return Returns false if not the total required count of inputfields is succesfull
     */
    private boolean validateInputFields() {
        boolean result = true;
        for (Integer key : mValidatedTextFields.keySet()) {
            result = result && mValidatedTextFields.get(key);
        }

        return mCashback.getNumberRequiredCodes() == mValidatedTextFields.keySet().size() && result;
    }

    /**
     * Shorthand method to show the progress bar while loading.
     *
     * @param editText       Update only the editText visibility
     * @param progressStatus Visbility state.
     */
    private void updateProgressVisibility(EditText editText, int progressStatus) {

        if (editText.getId() == R.id.la_cash_back_detail_activity_code_input) {
            if (progressStatus == View.VISIBLE)
                editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mCodeProgress.setVisibility(progressStatus);
        }

        if (editText.getId() == R.id.la_cash_back_detail_activity_code_input2) {
            if (progressStatus == View.VISIBLE)
                editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mCodeProgress2.setVisibility(progressStatus);
        }

    }

    /**
     *
     * @param nextOnStack navigate to the next question
     * @param question setup the next question
     * @param backToQuestion mark the question as single choice
     */
    private void navigateToNextQuestion(Class<?> nextOnStack, QuestionModel question, boolean backToQuestion) {
        Intent intent = new Intent(this, nextOnStack);
        intent.putExtra("cashback", mCashback);
        intent.putExtra("uppc", mCodes);
        intent.putExtra("question", question);
        if (backToQuestion)
            intent.putExtra("singleChoice", true);
        startActivity(LinkingFactory.getIntent(this, intent));
    }

    /**
     * Returns false as soon as any recorded field is false; otherwise needs at least two entries,
     * so {first: true, second: true} gives true while {first: true} alone gives false.
     */
    private boolean bothCodesValid(){
        for (Map.Entry<Integer, Boolean> entry : mValidatedTextFields.entrySet()) {
            if(!entry.getValue()){
                return false;
            }
        }

        return mValidatedTextFields.size() >= 2;
    }

    /**
     * Receives the fetch started in onResume: an error string shows in a Snackbar, a campaign is
     * bound to the views, and both paths hide the main spinner.
     */
    protected class FullCashBackListener implements CashbackController.CashBackDetailListener {

        @Override
        public void onFailed(String error) {
            mProgressBar.setVisibility(View.INVISIBLE);
            Snackbar.make(findViewById(R.id.la_cashback_detail_frame), error, Snackbar.LENGTH_LONG).show();
        }

        @Override
        public void onCompleted(CashBackFullModel cashBack) {
            mProgressBar.setVisibility(View.INVISIBLE);
            bindCashBackToView(cashBack);
        }
    }

    /**
     * Receives the result of submitting all codes: a failure shows a Toast, a completion routes on
     * the overall state string and on each code's own result.
     */
    protected class PrepareListener implements CashbackController.PrepareCashBackListener {

        @Override
        public void onFailed(String error) {
            mProgressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(CashbackDetailActivity.this, error,
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCompleted(String state, ArrayList<UPPCResult> uppcResult) {

            // The overall state decides which branch runs; each branch then loops once per code
            // result.
            switch (state) {
                case "Ok":
                    // Each "Ok" result logs a success event and shows points, whose OK button
                    // leads to the questions; any other result asks for questions directly, and
                    // with two codes the mQuestionsShowed guard keeps this to one screen.
                    for (UPPCResult uppc : uppcResult) {
                        if (uppc.getUppcState().equals("Ok")) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("eventCategory", "Geld-terug-acties");
                            map.put("eventAction", "Submit");
                            map.put("eventLabel", "Code Successful");
                            map.put("eventValue", mCashback.getTitle());

                            // Analytics
                            MeasureFactory.uiInteraction(CashbackDetailActivity.this,
                                    MeasureFactory.UI_INTERACTION_TYPE_EVENT,
                                    R.string.app_tagging_ga_event,
                                    map);

                            showUPPCPointsEarnedDialog(uppc.getValue(), uppc.getUnits(), true);
                        } else {
                            needToAnswerQuestions();
                        }
                    }
                    break;
                // For a blocked account each result's own state chooses the dialog text.
                case "AccountBlocked":
                    for (UPPCResult uppc : uppcResult) {
                        showCashbackFailedWithStateDialog(uppc.getUppcState());
                    }
                    break;
                // Any other overall state: results that still earned points show the combined
                // dialog, the rest show the state dialog, and an empty result list still shows one
                // state dialog.
                default:
                    if (uppcResult.size() > 0) {
                        for (UPPCResult uppc : uppcResult) {
                            if (uppc.getUppcState().equals("Ok")) {
                                showCashbackFailedUPPCPointsEarnedDialog(state, uppc.getValue(), uppc.getUnits());
                            } else {
                                showCashbackFailedWithStateDialog(state);
                            }
                        }
                    } else {
                        showCashbackFailedWithStateDialog(state);
                    }
                    break;
            }
        }
    }

    /**
     * Opens the screen that follows a prepared submit: a question screen when one is found, the
     * IBAN screen when none remain, or a Snackbar on failure.
     */
    protected class QuestionListener implements QuestionController.QuestionDelegate {

        @Override
        public void questionFound(final QuestionModel question) {
            if (mQuestionsShowed)
                return;
            mQuestionsShowed = true;

            // The question type chooses the screen; "dropDown" and "answerAmount" reuse the
            // multiple-choice screen with the single-choice flag set, "multipleChoice" uses it
            // without.
            switch (question.getType()) {
                case "yesNo":
                    navigateToNextQuestion(QuestionYesNoActivity.class, question, false);
                    break;
                case "dropDown":
                    navigateToNextQuestion(QuestionMultipleChoice.class, question, true);
                    break;
                case "multipleChoice":
                    navigateToNextQuestion(QuestionMultipleChoice.class, question, false);
                    break;
                case "answerAmount":
                    navigateToNextQuestion(QuestionMultipleChoice.class, question, true);
                    break;
                case "inputAmount":
                    navigateToNextQuestion(QuestionInputAmountActivity.class, question, false);
                    break;
                // An unknown type leaves mQuestionsShowed true, so later callbacks for this submit
                // are ignored until validateCode resets it.
                default:
                    Snackbar.make(findViewById(R.id.la_cashback_detail_frame), ErrorLocalization.localize(CashbackDetailActivity.this, "An unknown error occured"), Snackbar.LENGTH_LONG).show();
                    break;
            }
        }

        @Override
        public void hasNoNextQuestion() {
            // Guarded like questionFound: with two codes each result asks, so the screen opens once.
            if (mQuestionsShowed)
                return;
            mQuestionsShowed = true;
            mProgressBar.setVisibility(View.GONE);

            // The IBAN screen receives the codes under "cashbackCode", not the "uppc" key that the
            // question screens use.
            Intent intent = new Intent(CashbackDetailActivity.this, CashbackDetailIBANActivity.class);
            intent.putExtra("cashback", mCashback);
            intent.putExtra("cashbackCode", mCodes);
            startActivity(LinkingFactory.getIntent(CashbackDetailActivity.this, intent));

        }

        /**
         * A failed question request hides the spinner and shows the error text as-is.
         */
        @Override
        public void requestFailed(String error) {
            mProgressBar.setVisibility(View.GONE);
            Snackbar.make(findViewById(R.id.la_cashback_detail_frame), error, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Holds the field whose code was sent, so the result updates that field's spinner, check mark
     * and entry in mValidatedTextFields.
     */
    protected class OnValidateCodeListener implements CashbackController.ValidateCodeListener {
        private EditText mEditText;

        public OnValidateCodeListener(EditText editText) {
            mEditText = editText;
        }

        @Override
        public void onFailed(String error) {
            mProgressBar.setVisibility(View.INVISIBLE);
            updateProgressVisibility(mEditText, View.GONE);
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(CashbackDetailActivity.this, new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });

            dialog.setTitle(mCashback.getTitle());
            dialog.setMessage(error);
            dialog.show(getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onCompleted(String state, ArrayList<UPPCResult> uppcResult) {

            // The spinner is hidden before any branch, so every outcome clears it.
            updateProgressVisibility(mEditText, View.GONE);
            switch (state) {
                case "Ok":
                    for (UPPCResult uppc : uppcResult) {
                        // "CodeUsedBySelf" counts as accepted just like "Ok", but only "Ok" shows
                        // the points dialog, and that dialog does not continue to the questions.
                        if (uppc.getUppcState().equals("Ok") || uppc.getUppcState().equals("CodeUsedBySelf")) {

                            HashMap<String, String> map = new HashMap<>();
                            map.put("eventCategory", "Geld-terug-acties");
                            map.put("eventAction", "Submit");
                            map.put("eventLabel", "Code Successful");
                            map.put("eventValue", mCashback.getTitle());

                            // Analytics
                            MeasureFactory.uiInteraction(CashbackDetailActivity.this,
                                    MeasureFactory.UI_INTERACTION_TYPE_EVENT,
                                    R.string.app_tagging_ga_event,
                                    map);

                            if (uppc.getUppcState().equals("Ok"))
                                showUPPCPointsEarnedDialog(uppc.getValue(), uppc.getUnits(), false);
                            mEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_mark, 0);
                            // Marking the field valid unlocks the second field and swaps its hint
                            // to the enabled text.
                            mValidatedTextFields.put(mEditText.getId(), true);
                            mCodeInputLayout2.setEnabled(true);
                            mCodeInputLayout2.setHint(getString(R.string.la_cashback_detail_activity_input_hint2));

                            // Check if both codes are validated
                            if(bothCodesValid()){
                                // With two accepted entries the full submit runs through
                                // validateCode and prepare, with no second button press needed.
                                validateCode();
                            }
                        } else{
                            // A rejected code clears the check mark and records false, so
                            // bothCodesValid fails until that field is checked again.
                            mEditText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                            mValidatedTextFields.put(mEditText.getId(), false);
                        }
                    }
                    break;
                case "AccountBlocked":
                    // Each result shows its own state and marks the field invalid.
                    for (UPPCResult uppc : uppcResult) {
                        showCashbackFailedWithStateDialog(uppc.getUppcState());
                        mEditText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                        mValidatedTextFields.put(mEditText.getId(), false);
                    }
                    break;
                default:
                    // Other states mark the field invalid after each result's dialog; results that
                    // earned points get the combined dialog.
                    for (UPPCResult uppc : uppcResult) {
                        if (uppc.getUppcState().equals("Ok")) {
                            showCashbackFailedUPPCPointsEarnedDialog(state, uppc.getValue(), uppc.getUnits());
                        } else {
                            showCashbackFailedWithStateDialog(state);
                        }
                        mEditText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                        mValidatedTextFields.put(mEditText.getId(), false);
                    }
                    break;
            }
        }
    }

    /* Reset the second code field and the first code's validation when the first code changes */
    protected class InputChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Runs on every edit of the first field: the second field is disabled and the first
         * field's validation is forgotten, so the codes must be checked again in order.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            mCodeInputLayout2.setEnabled(false);
            mCodeInputLayout2.setHint(getString(R.string.la_cashback_detail_activity_input_hint2_disabled));
            mValidatedTextFields.remove(mCodeInputLayout.getEditText().getId());
            mCodeInputLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }

    /* Listen for done from keyboard: submit a single code, otherwise hide the keyboard */
    protected class UppcOnDoneListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (actionId) {
                // Only the done action is handled here; single-code campaigns submit, while a
                // two-code campaign, or one not loaded yet, just hides the keyboard.
                case EditorInfo.IME_ACTION_DONE:
                    if (mCashback != null && mCashback.getNumberRequiredCodes() < 2) {
                        validateCode();

                    } else {
                        Utils.hideKeyboard(CashbackDetailActivity.this, v);
                    }
                    return true;
            }
            // Returning false for other actions, such as next, leaves them to the default
            // handling, which moves focus to the following field.
            return false;
        }
    }

}
