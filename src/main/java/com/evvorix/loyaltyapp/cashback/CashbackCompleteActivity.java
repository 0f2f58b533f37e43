/*
 * Shows the outcome of redeeming cashback codes. It takes a cashback offer, an IBAN and a list of
 * codes, sends one participate call through CashbackController, and then shows either a success
 * view with the amount and IBAN or a failure title and message mapped from the returned status.
 * The three inputs are read from the saved state first and from the launching intent second, and
 * the activity finishes when any of them is missing. Once a result arrives it goes into the saved
 * state, so a recreated activity redraws it instead of participating again. onDestroy stops the
 * controller for this activity.
 */
package com.evvorix.loyaltyapp.cashback;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.evvorix.lastdlib.Utils;
import com.evvorix.loyaltyapp.HomeActivity;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.cashback.controller.CashBackUtils;
import com.evvorix.loyaltyapp.cashback.controller.CashbackController;
import com.evvorix.loyaltyapp.cashback.model.cashback.CashBackFullModel;
import com.evvorix.loyaltyapp.person.model.IbanModel;
import com.evvorix.stdlib.AppBrowser;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class CashbackCompleteActivity extends BaseActivity {
    /**
     * These keys serve both as intent extras for callers and as saved-state keys here.
     */
    public static final String CASHBACK_TAG = "cashback";
    public static final String CASHBACK_IBAN_TAG = "iban";
    public static final String CASHBACK_CODE_TAG = "cashbackCode";

    private static final String TAG = "CashbackCompleteActivity";
    /**
     * The result status is saved under this key, and the amount and IBAN under the same key with
     * "Cent" and "Iban" appended.
     */
    private static final String CASHBACK_RESULT_TAG = "cashbackResult";
    protected CashBackFullModel mCashback;
    protected IbanModel mIban;
    protected CashbackController mCashbackController;

    protected Button mActionButton;
    protected TextView mPriceTextView;
    protected TextView mIbanTextView;
    protected TextView mMessageTextView;
    protected TextView mTitleTexView;
    private ArrayList<String> mCodes;
    private ProgressBar mProgress;
    /**
     * Stays null until the participate call answers through onCompleted. onSaveInstanceState uses
     * it to decide whether a result exists to keep.
     */
    private String mResult;
    private int mResultCent;
    private String mResultIban;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cashback_complete_activity);

        updateActionBar();

        // Saved state takes precedence, but only when it holds all three keys; otherwise the
        // intent extras are tried under the same all-three rule.
        if (savedInstanceState != null && savedInstanceState.containsKey(CASHBACK_TAG) && savedInstanceState.containsKey(CASHBACK_IBAN_TAG) && savedInstanceState.containsKey(CASHBACK_CODE_TAG)) {
            this.mCashback = savedInstanceState.getParcelable(CASHBACK_TAG);
            this.mIban = savedInstanceState.getParcelable(CASHBACK_IBAN_TAG);
            this.mCodes = savedInstanceState.getStringArrayList(CASHBACK_CODE_TAG);
        } else if (this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey(CASHBACK_TAG) && this.getIntent().getExtras().containsKey(CASHBACK_IBAN_TAG) && this.getIntent().getExtras().containsKey(CASHBACK_CODE_TAG)) {
            this.mCashback = this.getIntent().getParcelableExtra(CASHBACK_TAG);
            this.mIban = this.getIntent().getParcelableExtra(CASHBACK_IBAN_TAG);
            this.mCodes = this.getIntent().getStringArrayListExtra(CASHBACK_CODE_TAG);
        }

        // Each missing input is logged on its own before the combined check below stops setup.
        if (this.mCashback == null) {
            Log.e(TAG, "no cashback set");
            this.finish();
        }
        if (this.mIban == null) {
            Log.e(TAG, "no iban set");
            this.finish();
        }
        if (this.mCodes == null) {
            Log.e(TAG, "no cashback code(s) set");
            this.finish();
        }
        // finish() does not stop execution; skip setup when data is missing
        if (this.mCashback == null || this.mIban == null || this.mCodes == null) {
            return;
        }

        this.mProgress = (ProgressBar) this.findViewById(R.id.la_cashback_complete_activity_progress);

        this.mTitleTexView = (TextView) this.findViewById(R.id.la_cashback_complete_activity_title);
        this.mMessageTextView = (TextView) this.findViewById(R.id.la_cashback_complete_activity_message);
        this.mIbanTextView = (TextView) this.findViewById(R.id.la_cashback_complete_activity_iban_message);
        this.mPriceTextView = (TextView) this.findViewById(R.id.la_cashback_complete_activity_price);
        this.mActionButton = (Button) this.findViewById(R.id.la_cashback_complete_activity_action_button);

        // Created only after the early return, so it stays null when the activity finishes for
        // missing input.
        this.mCashbackController = new CashbackController();

        // After a recreation the saved result is shown again; participate is sent only once.
        if (savedInstanceState != null && savedInstanceState.containsKey(CASHBACK_RESULT_TAG)) {
            // The id is not saved, so null is passed. Status, cents and IBAN are enough to rebuild
            // either the success view or the failure view.
            new ParticipateListener().onCompleted(savedInstanceState.getString(CASHBACK_RESULT_TAG),
                    savedInstanceState.getInt(CASHBACK_RESULT_TAG + "Cent"), null, savedInstanceState.getString(CASHBACK_RESULT_TAG + "Iban"));
        } else {
            // onFailed does not set mResult. If the activity is recreated after a failure,
            // participate is therefore sent again.
            this.mCashbackController.participate(mCashback.getId(), mCashback.isPersonal(), mCodes, new ParticipateListener(), this);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        MeasureFactory.screenView(this, R.string.ga_cashback_complete);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned early for missing input.
        if (this.mCashbackController != null) {
            this.mCashbackController.stop(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.mCashback != null) {
            outState.putParcelable(CASHBACK_TAG, this.mCashback);
        }
        if (this.mIban != null) {
            outState.putParcelable(CASHBACK_IBAN_TAG, this.mIban);
        }
        if (this.mCodes != null) {
            outState.putStringArrayList(CASHBACK_CODE_TAG, mCodes);
        }
        // Present only after onCompleted, which keeps the three result values together.
        if (this.mResult != null) {
            outState.putString(CASHBACK_RESULT_TAG, this.mResult);
            outState.putInt(CASHBACK_RESULT_TAG + "Cent", this.mResultCent);
            outState.putString(CASHBACK_RESULT_TAG + "Iban", this.mResultIban);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.cashback_complete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The close item always leads to HomeActivity, whatever parent is declared. The call still
        // falls through to super and returns its result.
        if (item.getItemId() == R.id.la_cashback_complete_activity_close) {
            Intent upIntent = LinkingFactory.getIntent(this, new Intent(this, HomeActivity.class));
            NavUtils.navigateUpTo(this, upIntent);
        }
        return super.onOptionsItemSelected(item);
    }

    protected void updateActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        this.setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The up arrow, title and home icon are all hidden, which leaves the close menu item
            // as the toolbar's way out.
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowHomeEnabled(false);
        }
    }

    /**
     * cent is an amount in cents: 1250 becomes 12.5f and is then formatted by the euro formatter.
     * The status parameter receives the id argument from onCompleted.
     */
    protected void updateSuccessContent(int cent, String status, String iban) {
        this.mTitleTexView.setText(R.string.la_cashback_complete_message_title_positive);
        this.mMessageTextView.setText(R.string.la_cashback_complete_message_message_positive);
        this.mIbanTextView.setText(this.getString(R.string.la_cashback_complete_message_iban_message_positive, iban));
        String euro = Utils.getEuroFormatter().format(cent * 0.01f);
        this.mPriceTextView.setText(euro);
        // The action button is wired and shown only when the cashback has an action URL; otherwise
        // it keeps its layout visibility.
        if (mCashback.hasActionUrl()) {
            this.mActionButton.setVisibility(View.VISIBLE);
            this.mActionButton.setOnClickListener(new OnExternalActionClicked(this.mCashback.getActionUrl()));
        }
    }

    protected void updateFailedContent(String status) {
        // CashBackUtils maps the status to a map whose title and message entries fill the two text
        // views.
        HashMap<String, String> message = CashBackUtils.getStateResult(status, this);
        this.mTitleTexView.setText(message.get("title"));
        this.mMessageTextView.setText(message.get("message"));
        // The IBAN and the amount are hidden on failure.
        this.mIbanTextView.setVisibility(View.GONE);
        this.mPriceTextView.setVisibility(View.GONE);
    }

    private class OnExternalActionClicked implements View.OnClickListener {

        private String mUrl;

        OnExternalActionClicked(String aUrl) {
            this.mUrl = aUrl;
        }

        @Override
        public void onClick(View view) {
            // Opens the in-app browser and hands it the current account's auth token.
            AppBrowser.launchAppBrowser(mUrl, CashbackCompleteActivity.this, Account.getAuthToken(CashbackCompleteActivity.this));
        }
    }

    protected class ParticipateListener implements CashbackController.ParticipateListener {
        @Override
        public void onFailed(String msg) {
            // A failure only hides the progress bar and shows a toast, so the views keep their
            // layout contents.
            mProgress.setVisibility(View.GONE);
            Toast.makeText(CashbackCompleteActivity.this, msg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCompleted(String status, int cent, String id, String iban) {
            // The result is stored before the views change so that onSaveInstanceState can keep it
            // for recreation.
            mResult = status;
            mResultCent = cent;
            mResultIban = iban;
            mProgress.setVisibility(View.GONE);
            // Only the exact, case-sensitive status "Ok" counts as success; any other status goes
            // to the failure mapping.
            if (status.equals("Ok"))
                updateSuccessContent(cent, id, iban);
            else
                updateFailedContent(status);
        }
    }
}
