/*
 * Shows the saver book overview screen by setting up a toolbar with an up arrow and a title, then
 * placing a SaverBookOverviewFragment in the la_saverbook_fragment container under
 * SAVER_BOOK_FRAGMENT_TAG. After recreation the fragment manager may already hold that fragment,
 * so it is looked up by tag and reused instead of being built again. Up presses are routed to the
 * declared parent activity.
 */
package com.evvorix.loyaltyapp.saverbook;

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

public class SaverBookActivity extends BaseActivity {

    protected final static String SAVER_BOOK_FRAGMENT_TAG = "saverBookFragmentTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.saverbook_activity);
        Toolbar toolbar = findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(ab, this);
            ab.setTitle(getString(R.string.la_saver_book_label));
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(SAVER_BOOK_FRAGMENT_TAG);
        FragmentTransaction ft = fm.beginTransaction();

        if (fragment == null) {
            fragment = LinkingFactory.getFragment(getApplicationContext(), SaverBookOverviewFragment.class);
        }
        // replace keeps a single fragment in the container and commits it with the tag, which is
        // what the lookup above finds on the next creation.
        ft.replace(R.id.la_saverbook_fragment, fragment, SAVER_BOOK_FRAGMENT_TAG).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Intent upIntent = LinkingFactory.getIntent(getApplicationContext(), NavUtils.getParentActivityIntent(this));

                // When the parent belongs to another task, a synthetic back stack is built so Back
                // behaves as if the parent had been opened first; otherwise the existing parent is
                // brought forward.
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
