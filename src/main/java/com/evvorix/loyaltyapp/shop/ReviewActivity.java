/*
 * Shows the shop review screen. onCreate sets the layout, installs the toolbar as the action bar
 * with an up arrow and a title, then puts a fragment for ReviewFragment, obtained from
 * LinkingFactory, into the review container. The title gets a custom typeface span only when
 * mTitleTypeface was set before onCreate reaches the title step. Pressing the up arrow returns to
 * the parent activity, either by rebuilding the task's back stack or by navigating up within the
 * existing task.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.CustomTypefaceSpan;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;

public class ReviewActivity extends BaseActivity
{
    /**
     * Stays null unless setTitleTypeface is called, in which case the plain string title is used.
     */
    protected Typeface mTitleTypeface = null;

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.review_activity);

        final Toolbar toolbar = findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        // show the navigation (home/back arrow)
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(actionBar, ReviewActivity.this);
            if (mTitleTypeface != null) {
                final SpannableString spannableString = new SpannableString(getString(R.string.la_shop_review_label));
                // The span covers the whole title, from index 0 to its length, so every character
                // uses the custom typeface.
                spannableString.setSpan(new CustomTypefaceSpan("", mTitleTypeface), 0, spannableString.length(), 33);
                actionBar.setTitle(spannableString);
            } else {
                actionBar.setTitle(getString(R.string.la_shop_review_label));
            }
            // set "home indicator"
            StylingUtils.styleHomeAsUpIndicator(actionBar, ReviewActivity.this);
            if (mTitleTypeface != null) {
                final SpannableString spannableString = new SpannableString(getString(R.string.la_shop_review_label));
                spannableString.setSpan(new CustomTypefaceSpan("", mTitleTypeface), 0, spannableString.length(), 33);
                actionBar.setTitle(spannableString);
            } else {
                actionBar.setTitle(getString(R.string.la_shop_review_label));
            }
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Uses the application context, not the activity, when asking LinkingFactory for the
        // fragment.
        Fragment llf = LinkingFactory.getFragment(this.getApplicationContext(), ReviewFragment.class);
        // replace removes whatever fragment is already in the container, so a recreated activity
        // ends up with the new instance only.
        ft.replace(R.id.la_review_fragment, llf).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the up arrow enabled in onCreate, and every other menu item is left
        // to the superclass.
        if (id == android.R.id.home) {
            // go back
            Intent upIntent = NavUtils.getParentActivityIntent(this);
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

            // Returning true marks the up press as handled so no other handler acts on it.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Must be called before onCreate builds the title, because the typeface is read only there,
     * and setting it later does not restyle the current title.
     */
    protected void setTitleTypeface(Typeface t) {
        mTitleTypeface = t;
    }

}
