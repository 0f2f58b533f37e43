/*
 * Hosts the earn fragment below a toolbar action bar that shows an Up arrow and the earn title,
 * and handles Up navigation to the declared parent activity.
 */
package com.evvorix.loyaltyapp;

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

import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;

/**
 * Activity that hosts the earn fragment.
 *
 */
public class EarnActivity extends BaseActivity {
    private static final String EARN_FRAGMENT_TAG = "EarnFragmentTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.earn_activity);
        Toolbar toolbar = (Toolbar)findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar != null){
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(supportActionBar,this);
            supportActionBar.setTitle(getString(R.string.la_earn_label));
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager already holds the fragment under this tag, so it
        // is reused rather than doubled; LinkingFactory supplies a new one only when none is
        // found.
        Fragment earnFragment = fragmentManager.findFragmentByTag(EARN_FRAGMENT_TAG);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (earnFragment == null){
            earnFragment = LinkingFactory.getFragment(getApplicationContext(), EarnFragment.class);
        }
        transaction.replace(R.id.la_earn_fragment, earnFragment, EARN_FRAGMENT_TAG).commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // When the parent activity is not in this task, a new back stack ending in the
                // parent is started; otherwise navigation returns to the existing parent.
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                // Returning true marks the Up press as handled; every other item goes to the base
                // class.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
