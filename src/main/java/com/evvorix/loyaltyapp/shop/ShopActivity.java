/*
 * Shows the shop screen. onCreate sets up the toolbar with an up arrow and the shop title and puts
 * ShopFragment into la_shop_fragment unless one was restored; the up arrow leads to the parent
 * activity declared for this screen.
 */
package com.evvorix.loyaltyapp.shop;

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
 * Hosts ShopFragment. The fragment reads the optional extra "categoryId" from this activity's
 * intent to preselect a category.
 */
public class ShopActivity extends BaseActivity {

    /**
     * Ties the added fragment to the findFragmentByTag lookup; if the two differed, a recreated
     * activity would replace its restored fragment with a new one.
     */
    protected final static String SHOP_FRAGMENT_TAG = "shopFragmentTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shop_activity);
        Toolbar toolbar = findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(ab, this);
            ab.setTitle(getString(R.string.la_shop_label));
        }

        FragmentManager fm = getSupportFragmentManager();
        // A fragment restored after recreation is kept.
        Fragment fragment = fm.findFragmentByTag(SHOP_FRAGMENT_TAG);
        if (fragment == null) {
            // Built through LinkingFactory and tagged so the lookup above finds it after
            // recreation.
            fragment = LinkingFactory.getFragment(getApplicationContext(), ShopFragment.class);
            fm.beginTransaction().replace(R.id.la_shop_fragment, fragment, SHOP_FRAGMENT_TAG).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent upIntent = LinkingFactory.getIntent(getApplicationContext(), NavUtils.getParentActivityIntent(this));
            // Outside this app's task a new task holding the parent's back stack is started;
            // inside it, navigation returns to the existing parent.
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
