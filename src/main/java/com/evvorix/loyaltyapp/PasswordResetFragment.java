/*
 * Collects an email address and asks an Account to send a password reset, showing a progress bar
 * and disabling the inputs while the request runs. onCreateView builds the views and reads two
 * optional intent extras: one prefills the email, the other makes success finish the host activity
 * with RESULT_OK. The button's click handler starts the request with AuthPasswordResetHandler as
 * its callback. Either outcome shows a CustomDialog whose OK button calls onDialogCompleted to
 * re-enable input, except when a success should redirect. The Account is created in onCreateView
 * and stopped in onPause.
 */
package com.evvorix.loyaltyapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.six.SXAuth;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;

import java.util.HashMap;

/**
 * Handles password reset activity data.
 */
public class PasswordResetFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mAuth = new Account(getActivity());

        View view = inflater.inflate(R.layout.password_reset_fragment, container, false);

        mPasswordResetEmail = (EditText) view.findViewById(R.id.la_password_reset_email_edit_text);

        mPasswordResetButton = (Button)view.findViewById(R.id.la_password_reset_button);
        mPasswordResetButton.setOnClickListener(new PasswordResetButtonHandler());

        mProgressBar = (ProgressBar) view.findViewById(R.id.la_password_reset_progressbar);
        mProgressBar.setVisibility(View.INVISIBLE);

        // Without this extra the flag keeps its default false, so a success re-enables the inputs
        // instead of finishing the activity.
        if (getActivity().getIntent().hasExtra(ACCOUNT_REDIRECT_TAG))
            mShouldRedirectToAccount = getActivity().getIntent().getBooleanExtra(ACCOUNT_REDIRECT_TAG, false);

        // A caller can pass an address under EMAILADDRESS_TAG so the user does not have to type it
        // again.
        if (getActivity().getIntent().hasExtra(EMAILADDRESS_TAG))
            mPasswordResetEmail.setText(getActivity().getIntent().getStringExtra(EMAILADDRESS_TAG));

        return view;
    }

    @Override
    protected void onScreenViewEvent() {
        final HashMap<String,String> params = new HashMap<>();
        params.put("screenCategory1", "Home");
        params.put("screenCategory2", "Login");
        params.put("screenCategory3", "Wachtwoord vergeten");
        MeasureFactory.screenView(getContext(), R.string.ga_login_forgot_password, params);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the Account created in onCreateView, so each pause stops the instance in use.
        mAuth.stop();
    }

    /**
     * Handles button tap to reset the password.
     */
    protected class PasswordResetButtonHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The inputs stay disabled until the user dismisses a result dialog, so this button
            // cannot start a second request while one is pending.
            mPasswordResetButton.setEnabled(false);
            mPasswordResetEmail.setEnabled(false);

            mProgressBar.setVisibility(View.VISIBLE);

            // The address is kept in a field because the success dialog inserts it into its
            // default message.
            mEmail = mPasswordResetEmail.getText().toString();
            mAuth.resetPassword(mEmail, new AuthPasswordResetHandler());
        }
    }

    /**
     * Handles completion and failures for resetPassword request.
     */
    protected class AuthPasswordResetHandler implements SXAuth.SXAuthPasswordResetResponse {
        @Override
        public void onFailed(String message) {
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());

            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    // Dismissing and then re-enabling the inputs lets the user correct the address
                    // and try again.
                    dialog.dismiss();
                    onDialogCompleted();
                }
            });

            dialog.setMessage(message);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");

            // Only the spinner is hidden here; the inputs stay disabled until the dialog's OK
            // calls onDialogCompleted.
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onCompleted(String message) {
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());

            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();

                    // With redirect set, the host activity finishes with RESULT_OK and the inputs
                    // are never re-enabled, because the screen closes.
                    if (mShouldRedirectToAccount) {
                        getActivity().setResult(Activity.RESULT_OK, null);
                        getActivity().finish();
                    } else
                        onDialogCompleted();
                }
            });

            // An empty message falls back to the sent-message resource formatted with mEmail. For
            // example, "" shows that text with the entered address, while "Check your inbox" is
            // shown unchanged.
            dialog.setMessage(message.length() == 0 ? getResources().getString(R.string.la_password_reset_dialog_sent_message, mEmail) : message);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");

            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called after user has completed a dialog.
     */
    protected void onDialogCompleted() {
        mPasswordResetButton.setEnabled(true);
        mPasswordResetEmail.setEnabled(true);
    }

    protected EditText   mPasswordResetEmail;
    protected Button     mPasswordResetButton;
    protected ProgressBar mProgressBar;

    protected String     mEmail;

    protected Account mAuth;

    protected boolean mShouldRedirectToAccount;

    /**
     * Intent extra keys that onCreateView looks for on the host activity's intent.
     */
    public final static String ACCOUNT_REDIRECT_TAG = "accountRedirectTag";

    public final static String EMAILADDRESS_TAG = "emailaddressTag";

    public static final String TAG = "PasswordResetFragment";
}
