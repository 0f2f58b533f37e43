/*
 * Waits until the account handed in by the caller becomes active, then logs that user in and
 * returns RESULT_OK or RESULT_CANCELED to the caller. onCreate takes the account id, password and
 * user name from saved state or from the intent extras. onStart starts a Handler-driven poll that
 * calls checkIsActive again and again. The first active result stops the poll and starts one login
 * through AuthLoginHandler, which finishes the activity. onStop cancels the poll and marks it to
 * resume on the next onStart, and an optional refresh button runs an extra check on demand.
 */
package com.evvorix.loyaltyapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.facebook.FacebookController;
import com.evvorix.six.SXAuth;
import com.evvorix.stdlib.BaseActivity;

/**
 * Base class for starting activities that wait for the account to be activated.
 *
 */
public class AccountActiveActivity extends BaseActivity{
    /** Parameter Keys for account id, username and password.
    */
    public static final String ACCOUNT_ID_TAG = "AccountIdTag";
    public static final String PASSWORD_TAG = "PasswordTag";
    public static final String USER_NAME_TAG = "UserNameTag";
    private static final String TAG = "AccountActiveActivity";


    protected String mAccountId;
    protected String mPassword;
    protected String mUserName;
    protected Account mAccount;
    protected FacebookController mFacebookController;
    private Handler mIsActiveHandler;
    private Runnable mIsActiveRunnable;
    /**
     * Set once the activity has been stopped, so onStart resumes polling even when direct polling
     * is off in resources; the value is kept across recreation under POLLING_TAG.
     */
    private Boolean mOnLeavePolling;
    /**
     * Stops a second login from starting when more than one check reports active; onStop clears it
     * so a later active result can log in again after the activity returns.
     */
    private boolean mLoginStarted;


    public static final String POLLING_TAG = "PollingTag";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOnLeavePolling = false;
        Intent intent = getIntent();
        // Saved state takes priority over the intent, so a recreated activity keeps the
        // credentials it was first launched with.
        if (savedInstanceState != null) {
            mAccountId = savedInstanceState.getString(ACCOUNT_ID_TAG);
            mPassword = savedInstanceState.getString(PASSWORD_TAG);
            mUserName = savedInstanceState.getString(USER_NAME_TAG);
            mOnLeavePolling = savedInstanceState.getBoolean(POLLING_TAG, false);
        } else if (intent == null || !(intent.hasExtra(ACCOUNT_ID_TAG) &&
                        intent.hasExtra(PASSWORD_TAG) &&
                        intent.hasExtra(USER_NAME_TAG)
                )
        ){
            // All three extras must be present; if any one is missing the activity finishes
            // without setting a result, which Android reports to the caller as RESULT_CANCELED.
            Log.e(TAG, "Account id, password or user name not set");
            finish();
        } else {
            mAccountId = intent.getStringExtra(ACCOUNT_ID_TAG);
            mPassword = intent.getStringExtra(PASSWORD_TAG);
            mUserName = intent.getStringExtra(USER_NAME_TAG);
        }

        setContentView(R.layout.account_active_activity);
        mAccount = new Account(this);
        mFacebookController = new FacebookController(this);
        setRefreshViewVisible();
    }



    private void setRefreshViewVisible(){
        View refreshButton = findViewById(R.id.la_account_activate_refresh_button);
        if (refreshButton != null) {
            if (Config.getInstance(this).ACCOUNT_ACTIVATION_BUTTON_ENABLED()) {
                refreshButton.setVisibility(View.VISIBLE);
                refreshButton.setOnClickListener(new OnRefreshHandler());
            } else {
                refreshButton.setVisibility(View.GONE);
            }
        }
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mAccountId != null) {
            outState.putString(ACCOUNT_ID_TAG, mAccountId);
        }

        if (mPassword != null) {
            outState.putString(PASSWORD_TAG, mPassword);
        }

        if (mUserName != null) {
            outState.putString(USER_NAME_TAG, mUserName);
        }

        outState.putBoolean(POLLING_TAG, mOnLeavePolling);
    }



    @Override
    public void onStop() {
        super.onStop();
        // Marking the stop makes the next onStart resume polling, and removing the pending poll
        // here keeps checkIsActive from running while the activity is hidden.
        mOnLeavePolling = true;
        stopIsActiveCheck();
        if (mAccount != null) {
            mAccount.stop();
        }
        mLoginStarted = false;

        if(mFacebookController != null){
            mFacebookController.stop();
        }
    }



    @Override
    public void onStart() {
        super.onStart();

        // Polling starts right away only when this resource flag is on; otherwise it waits until
        // the activity has been stopped once.
        boolean startCheck = getResources().getBoolean(R.bool.ACCOUNT_ACTIVATION_POLL_DIRECT);
        if (startCheck || mOnLeavePolling) {
            startIsActiveCheck();
        }
    }



    protected void startIsActiveCheck() {
        // A new Handler, bound to the calling thread's looper, is made on each start. The runnable
        // reposts itself after every check, so with, for example, a start delay of 1000 ms and a
        // poll delay of 5000 ms, checks run at 1 s, 6 s, 11 s and so on until stopIsActiveCheck
        // removes it.
        mIsActiveHandler = new Handler();
        mIsActiveRunnable = new Runnable() {
            @Override
            public void run() {
                checkIsActive(mAccountId);
                mIsActiveHandler.postDelayed(
                        mIsActiveRunnable,
                        getResources().getInteger(R.integer.ACCOUNT_ACTIVATION_POLL_DELAY)
                );
            }
        };
        mIsActiveHandler.postDelayed(
                mIsActiveRunnable,
                getResources().getInteger(R.integer.ACCOUNT_ACTIVATION_POLL_START_DELAY)
        );
    }



    /**
     * Only the first true result while no login is running stops the poll and calls
     * onAccountIsActive; false results leave the poll running.
     */
    protected void checkIsActive(String accountId) {
        mAccount.isActive(accountId, new SXAuth.IsActiveListener() {
            @Override
            public void isActive(boolean active) {
                if (active && !mLoginStarted) {
                    mLoginStarted = true;
                    stopIsActiveCheck();
                    onAccountIsActive();
                }
            }
        });
    }



    protected void stopIsActiveCheck() {
        if (mIsActiveHandler != null && mIsActiveRunnable != null) {
            mIsActiveHandler.removeCallbacks(mIsActiveRunnable);
        }
    }



    /**
     * Protected so subclasses can react to activation in another way; this version logs in with
     * the stored user name and password and leaves finishing to AuthLoginHandler.
     */
    protected void onAccountIsActive() {
        mAccount.loginUser(mUserName, mPassword, new AuthLoginHandler());
    }



    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Runs one check at once, then disables the clicked button for the configured delay and
     * enables it again; the posted step does nothing if the button is already disabled, so each
     * disable queues only one re-enable.
     */
    private class OnRefreshHandler implements View.OnClickListener{
        @Override
        public void onClick(final View v) {
            checkIsActive(mAccountId);
            final Handler refreshHandler = new Handler();
            final Runnable afterRefreshRunnable = new Runnable() {
                @Override
                public void run() {
                    v.setEnabled(true);
                }
            };
            refreshHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(v.isEnabled()) {
                        int delay = Config.getInstance(AccountActiveActivity.this).ACCOUNT_ACTIVATION_BUTTON_DELAY();
                        v.setEnabled(false);
                        refreshHandler.postDelayed(afterRefreshRunnable, delay);
                    }
                }
            });
        }
    }


    /**
     * Both outcomes finish the activity: success returns RESULT_OK, and failure shows the status
     * text as a toast and returns RESULT_CANCELED.
     */
    protected class AuthLoginHandler implements SXAuth.SXAuthResponse{
        @Override
        public void onUserLoggedIn() {
            setResult(RESULT_OK);
            finish();
        }



        @Override
        public void onLoginFailed(String status) {
            Toast.makeText(AccountActiveActivity.this,status,Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

}
