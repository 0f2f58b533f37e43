/*
 * Hosts the phone-editing fragment in a layout that provides its own cancel and done views, and
 * closes when the home button is selected. On a fresh start it creates the fragment through
 * LinkingFactory and adds it; after recreation it reuses the fragment already in the container.
 * Either way it hands both action views to the fragment before the fragment builds its view.
 */
package com.evvorix.loyaltyapp.account;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;

/**
 * Activity for editing phone.
 *
 */
public class AccountEditPhoneActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_edit_activity);

        final View cancelAction = findViewById(R.id.action_cancel);
        final View doneAction = findViewById(R.id.action_done);
        
        final FragmentTransaction fragTransaction = AccountEditPhoneActivity.this.getSupportFragmentManager().beginTransaction();
        AccountEditPhoneFragment fragment = (AccountEditPhoneFragment) getSupportFragmentManager().findFragmentById(R.id.la_account_edit_fragment);
        // A non-null result means the fragment manager restored the fragment during
        // super.onCreate, so no new instance is needed.
        boolean restored = fragment != null;
        if (!restored) {
            fragment = (AccountEditPhoneFragment) LinkingFactory.getFragment(getApplicationContext(), AccountEditPhoneFragment.class);
        }
        // Runs on both paths because the action views belong to this new activity instance and
        // must be bound before the fragment's onCreateView enables them.
        fragment.setCustomActionBar(cancelAction, doneAction);
        // Only a new fragment is committed; committing the restored one again would replace it
        // needlessly.
        if (!restored) {
            fragTransaction.replace(R.id.la_account_edit_fragment, fragment).commit();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
