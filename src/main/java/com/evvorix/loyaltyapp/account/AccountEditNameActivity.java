/*
 * Shows the name-editing fragment in the shared edit layout. The fragment is reused if the manager
 * restored it, or else created through LinkingFactory. It is handed the cancel and done views and
 * committed only when new; up/home finishes the activity.
 */
package com.evvorix.loyaltyapp.account;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;

public class AccountEditNameActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_edit_activity);

        View cancel = findViewById(R.id.action_cancel);
        View done = findViewById(R.id.action_done);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        AccountEditNameFragment editName = (AccountEditNameFragment) getSupportFragmentManager().findFragmentById(R.id.la_account_edit_fragment);
        // A non-null result means the fragment was restored after a configuration change, so no
        // replace is committed for it.
        boolean restored = editName != null;
        if (!restored) {
            editName = (AccountEditNameFragment) LinkingFactory.getFragment(getApplicationContext(), AccountEditNameFragment.class);
        }
        // Runs for restored fragments too, since the views belong to this activity instance, and
        // runs before the commit for new ones.
        editName.setCustomActionBar(cancel, done);
        if (!restored) {
            fragmentTransaction.replace(R.id.la_account_edit_fragment, editName).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up/home item closes this screen with finish().
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
