package com.evvorix.loyaltyapp.cashback;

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
 * Hosts CashbackListFragment under a fixed tag.
 */
public class CashbackActivity extends BaseActivity {

    private static final String CASHBACK_FRAGMENT_TAG = "cashbackFragmentTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cashback_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if(ab != null){
            ab.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(ab, this);
            ab.setTitle(getString(R.string.la_cashback_label));
        }

        FragmentManager fm = getSupportFragmentManager();
        // After the activity is recreated, the fragment manager already holds the fragment under
        // this tag. Reusing it avoids adding a second instance.
        Fragment f = fm.findFragmentByTag(CASHBACK_FRAGMENT_TAG);
        FragmentTransaction ft = fm.beginTransaction();
        if(f == null){
            f = LinkingFactory.getFragment(getApplicationContext(), CashbackListFragment.class);
        }

        // Replacing under the same tag lets the lookup above find this fragment next time.
        ft.replace(R.id.la_cashback_fragment, f, CASHBACK_FRAGMENT_TAG).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case android.R.id.home:
                // The up target is the parent declared for this activity, passed through
                // LinkingFactory.
                Intent upIntent = LinkingFactory.getIntent(getApplicationContext(), NavUtils.getParentActivityIntent(this));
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

                // Returning true marks the home press as handled, so it is not passed to super.
                break;
            default:

                return super.onOptionsItemSelected(item);
        }

        return true;
    }

}
