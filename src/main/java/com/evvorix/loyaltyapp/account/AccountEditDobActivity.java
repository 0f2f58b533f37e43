/*
 * Hosts AccountEditDobFragment in the shared edit layout and hands it the toolbar cancel and done
 * views.
 */
package com.evvorix.loyaltyapp.account;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;

public class AccountEditDobActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_edit_activity);

        View cancel = (View) findViewById(R.id.action_cancel);
        View done = (View) findViewById(R.id.action_done);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // After recreation the fragment manager already holds the fragment, so it is reused
        // instead of being added again. The action views are new each time, so setCustomActionBar
        // runs in both cases.
        AccountEditDobFragment fragment = (AccountEditDobFragment) getSupportFragmentManager().findFragmentById(R.id.la_account_edit_fragment);
        boolean restored = fragment != null;
        if (!restored) {
            fragment = (AccountEditDobFragment) LinkingFactory.getFragment(getApplicationContext(), AccountEditDobFragment.class);
        }
        fragment.setCustomActionBar(cancel, done);

        if (!restored) {
            ft.replace(R.id.la_account_edit_fragment, fragment).commit();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home/up button closes the screen without saving.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
