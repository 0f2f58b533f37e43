/*
 * Shows the coupon screen: a toolbar with an up button and title, above a container that holds a
 * coupon list fragment. onCreate sets the layout and styles the action bar, then setCouponFragment
 * puts the fragment into the container. Pressing the up button resolves the parent screen's intent
 * through LinkingFactory. It then either builds a new back stack or returns to the existing parent
 * activity.
 */
package com.evvorix.loyaltyapp.coupons;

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

public class CouponActivity extends BaseActivity
{
    /**
     * Tag under which the list fragment is added, so a later lookup can find it again.
     */
    protected final static String COUPON_FRAGMENT_TAG = "couponFragmentTag";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.coupon_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(actionBar, this);
            actionBar.setTitle(getString(R.string.la_coupon_label));

        }

        setCouponFragment();
    }

    private void setCouponFragment()
    {
        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment it held under
        // this tag; reusing that one avoids creating a second list.
        Fragment fragment = fm.findFragmentByTag(COUPON_FRAGMENT_TAG);

        FragmentTransaction transaction = fm.beginTransaction();
        if (fragment == null)
        {
            // Only when no tagged fragment exists is a new one obtained from LinkingFactory for
            // CouponListFragment.
            fragment = LinkingFactory.getFragment(getApplicationContext(), CouponListFragment
                    .class);
        }

        // replace removes whatever is in the container and adds this fragment with the tag, so the
        // next lookup finds it.
        transaction.replace(R.id.la_coupon_fragment, fragment, COUPON_FRAGMENT_TAG).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The parent intent from the manifest is passed through LinkingFactory before it
                // is used for up navigation.
                Intent upIntent = LinkingFactory.getIntent(getApplicationContext(), NavUtils
                        .getParentActivityIntent(this));
                // True when the parent is not in the current task, for example when this screen
                // was opened from another app. In that case a fresh stack is built with the parent
                // and its own ancestors; otherwise navigateUpTo returns to the existing parent.
                if (NavUtils.shouldUpRecreateTask(this, upIntent))
                {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                }
                else
                {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                // Returning true marks the up press as handled, so the base class does not also
                // act on it.
                return true;
        }
        // Every other menu item is left to the base activity.
        return super.onOptionsItemSelected(item);
    }
}
