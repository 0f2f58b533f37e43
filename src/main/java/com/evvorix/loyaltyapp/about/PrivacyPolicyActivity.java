/*
 * Shows privacy policy text fetched by PrivacyPolicyController. onCreate sets up the toolbar,
 * finds the progress, feedback and text views, and creates the controller with the inner listener.
 * onResume starts a load while the progress bar is still visible, and onPause cancels pending
 * requests, so a load interrupted by pausing restarts on the next resume. The listener hides the
 * progress bar and shows either the feedback view with an error or the policy text.
 */
package com.evvorix.loyaltyapp.about;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.StylingUtils;

public class PrivacyPolicyActivity extends BaseActivity {

    private static final String TAG = "PrivacyPolicyActivity";

    protected ProgressBar mProgressBar;
    protected TextView mFeedback;

    protected TextView mPrivacyPolicyText;
    protected PrivacyPolicyController mPrivacyPolicyController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_privacy_policy_activity);

        Toolbar toolbar = findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar !=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(actionBar,this);
        }

        mProgressBar = findViewById(R.id.about_privacy_policy_progress_bar);
        mFeedback = findViewById(R.id.about_privacy_policy_feedback);
        mPrivacyPolicyText = findViewById(R.id.about_privacy_policy_text);

        // request privacy policy
        mPrivacyPolicyController =
                new PrivacyPolicyController(new PrivacyPolicyControllerListener());
        // Loading starts in onResume, so a request cancelled in onPause is started again there.
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the requests tagged with this controller, so Volley delivers no callback that
        // would touch the views while paused.
        mPrivacyPolicyController.stop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MeasureFactory.screenView(this, R.string.ga_customerservices_privacy_policy);
        // Progress bar visibility acts as the not-yet-loaded flag: each listener callback sets it
        // INVISIBLE, so after a success or a failure, resuming does not reload.
        if (mProgressBar.getVisibility() == View.VISIBLE) {
            mPrivacyPolicyController.loadPrivacyPolicy(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this activity, returning to whatever started it, instead of navigating
                // to a declared parent.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected class PrivacyPolicyControllerListener implements PrivacyPolicyController.PrivacyPolicyControllerListener{
        @Override
        public void onNoConnection() {
            mProgressBar.setVisibility(View.INVISIBLE);
            mFeedback.setVisibility(View.VISIBLE);
            // No progress bar or text view is shown again after this; only the feedback view stays
            // visible.
            mFeedback.setText(getString(R.string.la_error_could_not_connect_to_the_server));
        }

        @Override
        public void onLoadingFailed(String localizedMessage) {
            mProgressBar.setVisibility(View.INVISIBLE);
            mFeedback.setVisibility(View.VISIBLE);

            // The passed localizedMessage is not shown; every loading failure displays the same
            // fixed string.
            mFeedback.setText(getString(R.string.la_privacy_policy_failed));
        }

        @Override
        public void onLoadingCompleted(PrivacyPolicyModel model) {
            mProgressBar.setVisibility(View.INVISIBLE);
            mPrivacyPolicyText.setVisibility(View.VISIBLE);

            // Content is an empty string when the server returned no news entries, so the text
            // view can appear blank.
            mPrivacyPolicyText.setText(model.getContent());
        }
    }


}
