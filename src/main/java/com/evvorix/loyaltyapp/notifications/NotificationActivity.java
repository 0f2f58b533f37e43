/*
 * Shows the notification list in one NotificationListFragment under a toolbar whose Up button
 * leads to the parent activity declared for this one. The fragment is looked up by tag before a
 * new one is created, so after recreation the restored instance is reattached instead of
 * duplicated.
 */
package com.evvorix.loyaltyapp.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;

/**
 * Activity to show the notification list fragment.
 */
public class NotificationActivity extends BaseActivity {
    /**
     * Used for both the lookup and the replace in onCreate, so the instance restored after
     * recreation is found under the tag it was added with.
     */
    protected static final String NOTIFICATION_FRAGMENT_TAG = "notificationFragmentTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_activity);
        Toolbar toolbar = findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(actionBar, this);
            actionBar.setTitle(getString(R.string.la_notification_label));
        }

        FragmentManager fm = getSupportFragmentManager();
        // A fragment restored after recreation is reused instead of adding a second one.
        Fragment fragment = fm.findFragmentByTag(NOTIFICATION_FRAGMENT_TAG);
        if (fragment == null) {
            fragment = LinkingFactory.getFragment(getApplicationContext(), NotificationListFragment.class);
        }
        fm.beginTransaction().replace(R.id.la_notification_fragment, fragment, NOTIFICATION_FRAGMENT_TAG).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent upIntent = LinkingFactory.getIntent(this, NavUtils.getParentActivityIntent(this));
            // When leaving from a foreign task, such as one started from another app, a fresh task
            // holding the parent chain is needed. Otherwise navigateUpTo returns to the existing
            // parent and finishes this activity.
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
