/*
 * Shows the email-editing fragment in a layout that supplies cancel and done buttons. onCreate
 * reuses the fragment the manager restored or creates one through LinkingFactory, hands it the
 * buttons, and adds it only when new.
 */
package com.evvorix.loyaltyapp.account;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;

public class AccountEditEmailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_edit_activity);

        View cancel = findViewById(R.id.action_cancel);
        View done = findViewById(R.id.action_done);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        AccountEditEmailFragment editEmail = (AccountEditEmailFragment) getSupportFragmentManager().findFragmentById(R.id.la_account_edit_fragment);
        // A non-null result means the fragment manager restored it after a configuration change,
        // so adding another would put a second copy in the container.
        boolean restored = editEmail != null;
        if (!restored) {
            editEmail = (AccountEditEmailFragment) LinkingFactory.getFragment(getApplicationContext(), AccountEditEmailFragment.class);
        }
        // Runs in both cases because these views belong to this activity instance, and runs before
        // the commit so the fragment has them when it builds its view.
        editEmail.setCustomActionBar(cancel, done);
        if (!restored) {
            fragmentTransaction.replace(R.id.la_account_edit_fragment, editEmail).commit();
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
