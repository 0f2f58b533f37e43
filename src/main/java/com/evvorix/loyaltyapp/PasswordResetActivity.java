package com.evvorix.loyaltyapp;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;

/**
 * Activity that hosts the password reset fragment. The fragment reads the extras
 * "emailaddressTag" (prefilled address) and "accountRedirectTag" (finish with RESULT_OK once the
 * mail is sent) from this activity's intent. Up returns to whichever screen opened it: the login
 * screen or the account's password edit screen.
 */
public class PasswordResetActivity extends BaseActivity {
    private static final String PASSWORD_RESET_FRAGMENT_TAG = "PasswordResetFragmentTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_reset_activity);
        Toolbar toolbar = findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(actionBar, this);
            actionBar.setTitle(getString(R.string.la_password_reset_label));
        }

        FragmentManager fm = getSupportFragmentManager();
        // A fragment restored after recreation is reused instead of adding a second one.
        Fragment fragment = fm.findFragmentByTag(PASSWORD_RESET_FRAGMENT_TAG);
        if (fragment == null) {
            fragment = LinkingFactory.getFragment(getApplicationContext(), PasswordResetFragment.class);
        }
        fm.beginTransaction().replace(R.id.la_password_reset_fragment, fragment, PASSWORD_RESET_FRAGMENT_TAG).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
