/*
 * Hosts the news list screen. It sets up a toolbar with an up arrow and the news title, then
 * places a NewsListFragment from LinkingFactory in the la_news_fragment container under a fixed
 * tag. The toolbar's home button goes to the declared parent activity, and a fresh back stack is
 * built when this screen was opened outside the app's own task.
 */
package com.evvorix.loyaltyapp.news;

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
 * Activity to show the news fragment.
 */
public class NewsActivity extends BaseActivity {
    /**
     * Tag under which the list fragment is added, so onCreate can find the instance the
     * FragmentManager restored after recreation.
     */
    protected static final String NEWS_FRAGMENT_TAG = "newsFragmentTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_activity);
        Toolbar toolbar = findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null when no action bar is attached, so the up arrow and
        // title are skipped in that case.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(actionBar, this);
            actionBar.setTitle(getString(R.string.la_news_label));
        }
        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the FragmentManager has already restored the fragment, and
        // reusing it keeps its state instead of building a second instance.
        Fragment newsFragment = fm.findFragmentByTag(NEWS_FRAGMENT_TAG);
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        if (newsFragment == null) {
            newsFragment = LinkingFactory.getFragment(getApplicationContext(),
                    NewsListFragment.class);
        }

        // Replacing rather than adding keeps a single fragment in the container even when the
        // restored instance was found; the tag is what the lookup above relies on.
        fragmentTransaction.replace(R.id.la_news_fragment, newsFragment, NEWS_FRAGMENT_TAG)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home (up) item is handled here, and every other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent myIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, myIntent)) {
                    // This activity is not part of the application's task, so create a new task
                    // with a synthesized back stack.
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(myIntent)
                            .startActivities();
                } else {
                    // This activity is part of the application's task, so simply
                    // navigate up to the hierarchical parent activity.
                    NavUtils.navigateUpTo(this, myIntent);
                }
                // Returning true marks the up press as consumed.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
