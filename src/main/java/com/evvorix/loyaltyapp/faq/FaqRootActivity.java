package com.evvorix.loyaltyapp.faq;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;

/**
 * This is the root activity for the faq functionality.
 *
 */
public class FaqRootActivity extends BaseActivity {


    /**
     * Finds the list fragment that the fragment manager restores after recreation.
     */
    private static final String FAQ_ROOT_FRAGMENT_TAG = "FaqRootFragmentTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.faq_root_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(actionBar, this);
            actionBar.setTitle(getString(R.string.la_faq_label));
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment rootFragment = fragmentManager.findFragmentByTag(FAQ_ROOT_FRAGMENT_TAG);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // only reload a new fragment if the fragment does not exists yet
        if (rootFragment == null) {
            rootFragment = LinkingFactory.getFragment(getApplicationContext(), FaqListFragment.class);
        }

        // Replacing with the restored instance instead of a new one leaves exactly one list
        // fragment in content_frame.
        fragmentTransaction.replace(R.id.content_frame, rootFragment, FAQ_ROOT_FRAGMENT_TAG);
        fragmentTransaction.commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up goes to the parent declared in the manifest instead of just finishing as in
                // FaqDetailActivity. The task check decides whether a back stack must be
                // synthesized.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                upIntent = LinkingFactory.getIntent(getApplicationContext(), upIntent);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                                    // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
