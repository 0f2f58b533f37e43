/*
 * Hosts AccountEditPasswordFragment inside account_edit_activity and connects the activity's
 * cancel and done views to it. On a first start it creates the fragment through LinkingFactory,
 * hands it the action views and adds it. When the activity is recreated with saved state, the
 * fragment manager has already restored the fragment, so only the new action views are handed to
 * it.
 */
package com.evvorix.loyaltyapp.account;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;

public class AccountEditPasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.account_edit_activity);
        View cancelActionView = findViewById(R.id.action_cancel);
        View doneActionView = findViewById(R.id.action_done);
        // Returning here avoids adding a second fragment on top of the restored one.
        if (bundle != null) {
            Fragment restored = getSupportFragmentManager().findFragmentById(R.id.la_account_edit_fragment);
            if (restored instanceof AccountEditPasswordFragment) {
                ((AccountEditPasswordFragment) restored).setCustomActionBar(cancelActionView, doneActionView);
                return;
            }
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        AccountEditPasswordFragment accountEditFragment
                = (AccountEditPasswordFragment) LinkingFactory.getFragment(getApplicationContext(),
                        AccountEditPasswordFragment.class);
        accountEditFragment.setCustomActionBar(cancelActionView, doneActionView);
        fragmentTransaction.replace(R.id.la_account_edit_fragment, accountEditFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without saving, the same as cancel.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
