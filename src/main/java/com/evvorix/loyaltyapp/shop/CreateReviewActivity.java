/*
 * Shows the review form. onCreate sets up the toolbar and puts CreateReviewFragment into
 * la_create_review_fragment unless one was restored, and the options menu adds the create_review
 * items. The up arrow closes the screen instead of navigating to a parent.
 */
package com.evvorix.loyaltyapp.shop;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;

/**
 * Hosts CreateReviewFragment, which reads the extra "productId" from this activity's intent. The
 * menu holds the submit item la_shop_review_place, which the fragment handles.
 */
public class CreateReviewActivity extends BaseActivity {

    /**
     * Ties the added fragment to the findFragmentByTag lookup; if the two differed, a recreated
     * activity would replace its restored fragment with a new one.
     */
    protected final static String CREATE_REVIEW_FRAGMENT_TAG = "createReviewFragmentTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_review_activity);
        Toolbar toolbar = findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(ab, this);
            ab.setTitle(getString(R.string.la_shop_review_create_label));
        }

        FragmentManager fm = getSupportFragmentManager();
        // A fragment restored after recreation is kept.
        Fragment fragment = fm.findFragmentByTag(CREATE_REVIEW_FRAGMENT_TAG);
        if (fragment == null) {
            // Built through LinkingFactory and tagged so the lookup above finds it after
            // recreation.
            fragment = LinkingFactory.getFragment(getApplicationContext(), CreateReviewFragment.class);
            fm.beginTransaction().replace(R.id.la_create_review_fragment, fragment, CREATE_REVIEW_FRAGMENT_TAG).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.create_review, menu);
        // The items are added first; super's result then decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to whichever screen opened the form, without building a parent
            // back stack.
            finish();
            return true;
        }
        // la_shop_review_place goes on to the fragment.
        return super.onOptionsItemSelected(item);
    }
}
