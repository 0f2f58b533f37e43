/*
 * Shows one FAQ node named by the "faqId" extra or saved state. It loads that node through
 * FaqController, then places a FaqListFragment of its children, or a FaqAnswerFragment when the
 * node has no child list, and sends a screen-view event. "faqQuestion" carries the launching
 * screen's title and is used as a screen category. The progress bar's visibility marks "not loaded
 * yet": onResume starts a load only while it is visible, and every listener callback hides it.
 * onPause cancels any pending request, so an interrupted load is repeated on the next resume.
 */
package com.evvorix.loyaltyapp.faq;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.StylingUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This activity handles one or more fragments and is used if the user selects a faq topic
 * or an actual question/answer faq entry
 *
 */
public class FaqDetailActivity extends BaseActivity {

    private static final String TAG = "FaqDetailActivity";

    protected ProgressBar mProgressBar;
    protected FaqController mFaqController;
    /**
     * Node to display. A saved value takes priority over the intent extra.
     */
    protected String mFaqId;
    protected View mContentView;
    protected TextView mFeedback;
    /**
     * Title of the screen that opened this one, used only for analytics categories.
     */
    protected String mFaqQuestion;

    protected ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.faq_detail_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);

        mActionBar = getSupportActionBar();

        StylingUtils.styleHomeAsUpIndicator(mActionBar, this);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // set title
        mActionBar.setTitle(getString(R.string.la_faq_label));

        if (savedInstanceState != null && savedInstanceState.containsKey("faqId")) {
            mFaqId = savedInstanceState.getString("faqId");
        } else {
            mFaqId = getIntent().getStringExtra("faqId");
        }
        // A missing id is only logged, and onCreate continues.
        if (mFaqId == null) {
            Log.e(TAG, "no faqId set");
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("faqQuestion")) {
            mFaqQuestion = savedInstanceState.getString("faqQuestion");
        } else {
            mFaqQuestion = getIntent().getStringExtra("faqQuestion");
        }
        if (mFaqQuestion == null) {
            Log.e(TAG, "no faqQuestion set");
        }
        mProgressBar = (ProgressBar) findViewById(R.id.faq_detail_progress_bar);
        mFeedback = (TextView) findViewById(R.id.faq_detail_feedback);
        mContentView = findViewById(R.id.faq_detail_content);

        // A single controller serves every resume-triggered load of this activity.
        mFaqController = new FaqController(new FaqControllerListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume while nothing has arrived yet, including after creation and
        // recreation. The content fragment is placed only when the response arrives.
        if (mProgressBar.getVisibility() == View.VISIBLE) {
            mFaqController.loadFaqNodeChilds(this, mFaqId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("faqId", mFaqId);
        outState.putString("faqQuestion", mFaqQuestion);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The progress bar stays visible after a cancelled request, so the next onResume issues
        // the load again.
        mFaqController.stop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected class FaqControllerListener implements FaqController.FaqControllerListener {
        @Override
        public void onNoConnection() {
            mProgressBar.setVisibility(View.INVISIBLE);
            mFeedback.setVisibility(View.VISIBLE);
            mFeedback.setText(getString(R.string.la_error_could_not_connect_to_the_server));

        }

        @Override
        public void onLoadingFailed(String error) {
            // The error text replaces the spinner in the feedback view. The content container is
            // not touched.
            mProgressBar.setVisibility(View.INVISIBLE);
            mFeedback.setVisibility(View.VISIBLE);
            mFeedback.setText(error);
        }

        @Override
        public void onLoadingCompleted(ArrayList<FaqModel> faqList) {
            // Hiding the spinner also stops onResume from reloading this node.
            mProgressBar.setVisibility(View.INVISIBLE);

            // Starts from the first element and replaces it with any element whose id equals
            // mFaqId, so the last match wins. Example: for [A id "3", B id "7"], faqId "7" picks
            // B, and faqId "9" falls back to A.
            FaqModel targetModel = faqList.get(0);
            for (int i = 0; i < faqList.size(); i++) {
                if (mFaqId.equals(faqList.get(i).getId()))
                    targetModel = faqList.get(i);
            }
            BaseFragment fragment;
            // Any child list, even an empty one, selects the list screen. Only nodes parsed
            // without "childs" show an answer.
            if (targetModel.getChilds() != null) {

                mActionBar.setTitle(targetModel.getQuestion());

                FaqListFragment faqListFragment = (FaqListFragment) LinkingFactory.getFragment(getApplicationContext(), FaqListFragment.class);
                // Handing the children over before the fragment's view exists makes
                // FaqListFragment display them without issuing its own root request.
                faqListFragment.setFaqList(targetModel.getChilds());
                fragment = faqListFragment;

                // send screen view
                HashMap<String, String> customDimensions = new HashMap<>();
                customDimensions.put("screenCategory1", "Veelgestelde vragen");
                // The second category is skipped when the previous title equals "veelgestelde
                // vragen", ignoring case.
                if(!mFaqQuestion.equalsIgnoreCase("veelgestelde vragen")){ //no screenCat2 faq root page
                    // Spaces become underscores and the text is lower-cased, e.g. "Card Points"
                    // becomes "card_points".
                    customDimensions.put("screenCategory2", mFaqQuestion.replaceAll(" ", "_").toLowerCase());
                }
                customDimensions.put("contentTitle", targetModel.getQuestion().replaceAll(" ", "_").toLowerCase());
                MeasureFactory.screenView(FaqDetailActivity.this, R.string.ga_customerservices_faq_overview, customDimensions);
            } else {
                mActionBar.setTitle(R.string.la_faq_answer_label);
                FaqAnswerFragment faqAnswerFragment = (FaqAnswerFragment) LinkingFactory.getFragment(getApplicationContext(), FaqAnswerFragment.class);
                faqAnswerFragment.setFaqModel(targetModel);
                fragment = faqAnswerFragment;

                // send screen view
                HashMap<String, String> customDimensions = new HashMap<>();
                customDimensions.put("screenCategory1", "Veelgestelde vragen");
                // Answer screens always send the previous title as category 2, the node's question
                // as category 3, and the normalized answer text as the content title.
                customDimensions.put("screenCategory2", mFaqQuestion.replaceAll(" ", "_").toLowerCase());
                customDimensions.put("screenCategory3", targetModel.getQuestion().replaceAll(" ", "_").toLowerCase());
                customDimensions.put("contentTitle", targetModel.getAnswer().replaceAll(" ", "_").toLowerCase());
                MeasureFactory.screenView(FaqDetailActivity.this, R.string.ga_customerservices_faq___answer, customDimensions);

            }
            // Replaces whatever is in the container, so a repeated load swaps in a fresh fragment.
            // The container is then made visible.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.faq_detail_content, fragment)
                    .commit();
            mContentView.setVisibility(View.VISIBLE);
        }

    }
}
