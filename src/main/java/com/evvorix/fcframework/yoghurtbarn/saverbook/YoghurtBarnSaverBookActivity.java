/*
 * Hosts the stamp card fragment under a toolbar whose up arrow acts as back. The fragment is
 * created once and found again by its tag after recreation.
 */
package com.evvorix.fcframework.yoghurtbarn.saverbook;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evvorix.fcframework.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;

/**
 * Shows the Yoghurt Barn stamp card (SaverBookFragment) on its own screen. FcApplication routes
 * the "saverbook" and "saverbook.detail" internal links here.
 */
public class YoghurtBarnSaverBookActivity extends BaseActivity {

    protected final static String SAVER_BOOK_FRAGMENT_TAG = "yoghurtBarnSaverBookFragmentTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yoghurtbarn_saverbook_activity);

        Toolbar toolbar = findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.fc_yoghurtbarn_saverbook_title);
        }

        // After recreation the fragment manager has restored the tagged fragment already.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(SAVER_BOOK_FRAGMENT_TAG) == null) {
            // Adding it under SAVER_BOOK_FRAGMENT_TAG is what lets the check above find it later,
            // so a second copy is never put in the container.
            Fragment fragment = LinkingFactory.getFragment(getApplicationContext(), SaverBookFragment.class);
            fm.beginTransaction().replace(R.id.fc_yoghurtbarn_saverbook_fragment, fragment, SAVER_BOOK_FRAGMENT_TAG).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow goes back the same way as the back key; returning true marks it
        // handled.
        onBackPressed();
        return true;
    }
}
