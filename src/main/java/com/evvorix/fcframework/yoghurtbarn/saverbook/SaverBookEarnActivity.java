/*
 * Lets the user type a stamp code for one saver book and hands the outcome back to the screen that
 * started it. The book comes from the intent extra in onCreate. A tap on the button runs useCode,
 * which marks the screen busy and passes the code to SaverBookController with a UseCodeListener.
 * The listener clears the busy state, then either shows a dialog and stays, or sets a RESULT_OK
 * result and finishes.
 */
package com.evvorix.fcframework.yoghurtbarn.saverbook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.evvorix.fcframework.R;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.saverbook.controller.SaverBookController;
import com.evvorix.loyaltyapp.saverbook.model.SaverBookModel;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;

/**
 * Takes a stamp code for the saver book passed in the "SaverBookTag" extra and deposits it
 * (PUT saverbook/<id>/uppcdeposit). On success it returns RESULT_OK with the number of new stamps
 * and the number of books they fill, which SaverBookFragment animates.
 */
public class SaverBookEarnActivity extends BaseActivity {
    public static final String SAVER_BOOK_TAG = "SaverBookTag";

    protected SaverBookModel mSaverBook;
    protected SaverBookController mSaverBookController;
    protected EditText mCodeEditText;
    protected Button mSubmitButton;
    protected ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yoghurtbarn_saverbook_earn_activity);

        Toolbar toolbar = findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.fc_yoghurtbarn_saverbook_earn_title);
        }

        // Null when the extra is missing; useCode then returns at once, so no code is ever sent.
        mSaverBook = getIntent().getParcelableExtra(SAVER_BOOK_TAG);
        mSaverBookController = new SaverBookController(this);
        mCodeEditText = findViewById(R.id.fc_yoghurtbarn_saverbook_earn_code);
        mProgressBar = findViewById(R.id.fc_yoghurtbarn_saverbook_earn_progress);
        mSubmitButton = findViewById(R.id.fc_yoghurtbarn_saverbook_earn_button);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useCode();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the controller on leaving and re-enables the button, so the screen is usable again
        // when it returns even if no answer came.
        mSaverBookController.stop();
        setBusy(false);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    protected void useCode() {
        // Surrounding spaces are dropped, so a code of only spaces counts as empty and is not
        // sent.
        String code = mCodeEditText.getText().toString().trim();
        if (TextUtils.isEmpty(code) || mSaverBook == null) {
            return;
        }
        // The button stays disabled until the listener answers, so the same code cannot be sent
        // twice while one request is waiting.
        setBusy(true);
        mSaverBookController.useCode(mSaverBook.getId(), code, new UseCodeListener());
    }

    protected void setBusy(boolean busy) {
        mProgressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        mSubmitButton.setEnabled(!busy);
    }

    /**
     * Books filled by the new stamps: the stamps already on the book plus the new ones, in whole
     * books. For example 8 of 10 stamps plus 5 new ones fill one book.
     */
    protected int getNrCompletedSaverBooks(int newStamps) {
        int stampsNeeded = mSaverBook.getStampsNeeded();
        // A book needing zero or fewer stamps is reported as zero books, rather than dividing by
        // zero or giving a negative count.
        if (stampsNeeded <= 0) {
            return 0;
        }
        // The division is whole-number and counts the stamps already on the book as well. A
        // negative count there is taken as zero. With 10 needed, 8 on the book and 12 new: (8 +
        // 12) / 10 = 2.
        return (Math.max(mSaverBook.getRewardedStamps(), 0) + newStamps) / stampsNeeded;
    }

    protected void showDialog(String title, String message) {
        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(this, new CustomDialog());
        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
            @Override
            public void onClick() {
                // The only button closes the dialog; the user stays here and can try another code.
                dialog.dismiss();
            }
        });
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    protected class UseCodeListener implements SaverBookController.UseCodeListener {
        @Override
        public void onSuccess(boolean completed, String title, String message, int rewardedStamps) {
            setBusy(false);
            // The deposit was answered but not accepted: the server's title and message explain why.
            if (!completed) {
                showDialog(title, message);
                return;
            }
            // An empty title just skips the toast; the result is returned either way.
            if (!TextUtils.isEmpty(title)) {
                Toast.makeText(SaverBookEarnActivity.this, title, Toast.LENGTH_LONG).show();
            }
            Intent data = new Intent();
            data.putExtra(SaverBookFragment.SHTL_EARN_REQUEST_NEW_STAMPS_TAG, rewardedStamps);
            // Both values are computed from the book as it was passed in, before this deposit.
            data.putExtra(SaverBookFragment.SHTL_EARN_NR_COMPLETED_SAVER_BOOKS_TAG, getNrCompletedSaverBooks(rewardedStamps));
            setResult(RESULT_OK, data);
            finish();
        }

        @Override
        public void onFailed(String reason) {
            setBusy(false);
            // The failure reason appears under a general alert title, and the screen stays open.
            showDialog(getString(R.string.la_general_alert_title), reason);
        }
    }
}
