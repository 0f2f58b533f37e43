/*
 * Hosts AccountEditAddressFragment and hands it the cancel and done views from the activity's own
 * layout, which act as a custom action bar. A fragment restored after recreation is reused instead
 * of replaced.
 */
package com.evvorix.loyaltyapp.account;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;

public class AccountEditAddressActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_edit_activity);

        View cancel = findViewById(R.id.action_cancel);
        View done = findViewById(R.id.action_done);

        FragmentManager fragmentManager = getSupportFragmentManager();
        AccountEditAddressFragment fragment = (AccountEditAddressFragment) fragmentManager.findFragmentById(R.id.la_account_edit_fragment);
        // After recreation the FragmentManager has already restored the fragment, so a new one is
        // created only when none exists. The views are new on every onCreate, so even a restored
        // fragment must be given them again.
        if (fragment == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The cast requires LinkingFactory to return an AccountEditAddressFragment or a
            // subclass of it.
            fragment = (AccountEditAddressFragment) LinkingFactory.getFragment(getApplicationContext(), AccountEditAddressFragment.class);
            fragment.setCustomActionBar(cancel, done);
            transaction.replace(R.id.la_account_edit_fragment, fragment).commit();
        } else {
            fragment.setCustomActionBar(cancel, done);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
