/*
 * Shows the customer card screen: a layout with a toolbar used as the action bar and a container
 * holding CustomerCardFragment. The fragment is first looked up by tag so an instance the fragment
 * manager still holds is reused, and the home button closes the activity.
 */
package com.evvorix.loyaltyapp.customercard;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;

public class CustomerCardActivity extends BaseActivity {

    private static final String FRAGMENT_TAG = "customerCardFragmentTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.customercard_activity);

        // toolbar/actionbar
        Toolbar toolbar = findViewById(R.id.std_toolbar_actionbar);
        // Must run before getSupportActionBar, which only then returns the bar backed by this
        // toolbar.
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if(actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(actionbar, this);
            actionbar.setTitle(getString(R.string.la_customercard));
        }

        // customer card fragment, reused if already present
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the manager may still hold the fragment under this tag; a new one is
        // obtained from LinkingFactory only when none is found.
        Fragment fragment = fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = LinkingFactory.getFragment(getApplicationContext(), CustomerCardFragment.class);
        }

        fm.beginTransaction().replace(R.id.la_customercard_fragment, fragment, FRAGMENT_TAG).commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
