/*
 * Lets the user change their password by entering the current one and the new one twice, and
 * submits the change through SXAuth. Pressing done runs saveEdit, which locks the form and
 * validates all three fields. If they pass, SXAuth is asked for the account's hash function;
 * HashResponseListener hashes both passwords with the email and that function, and after a delay
 * sends them with updatePassword, whose result goes to UpdatePasswordResponseListener. A failure
 * at either step unlocks the form and shows a dialog, and success shows a toast and finishes the
 * activity. The forgot-password button opens PasswordResetActivity instead and closes this screen
 * if that activity returns RESULT_OK.
 */
package com.evvorix.loyaltyapp.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.PasswordResetActivity;
import com.evvorix.loyaltyapp.R;
import com.evvorix.six.SXAuth;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.six.person.model.PersonModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.Utils;

import java.util.HashMap;

public class AccountEditPasswordFragment extends BaseFragment {

    protected Button mForgotPasswordButton;
    protected TextInputLayout mCurrentPasswordLayout, mNewPassword1Layout, mNewPassword2Layout;
    protected View mDoneActionView, mCancelActionView;
    protected PersonController mPersonController;
    protected SXAuth mSXAuth;
    protected PasswordStrengthUtils mPasswordStrength;
    protected TextView mNewPasswordReqsTextView;
    protected PersonModel mPerson;
    protected LinearLayout mContentView;
    protected ProgressBar mProgressBar;
    /**
     * Request code for the password reset activity; onActivityResult finishes this screen only for
     * this code together with RESULT_OK.
     */
    public static final int FINISH_REQUEST_EDIT_TAG = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentRoot = inflater.inflate(R.layout.account_edit_password_fragment, container, false);
        mProgressBar = fragmentRoot.findViewById(R.id.la_account_edit_progressbar);
        mContentView = fragmentRoot.findViewById(R.id.la_account_edit_contentview);
        mCurrentPasswordLayout = fragmentRoot.findViewById(R.id.la_account_edit_current_password_layout);
        mNewPassword1Layout = fragmentRoot.findViewById(R.id.la_account_edit_new_password_1_layout);
        mNewPassword2Layout = fragmentRoot.findViewById(R.id.la_account_edit_new_password_2_layout);
        mNewPasswordReqsTextView = fragmentRoot.findViewById(R.id.la_account_edit_new_password_reqs);
        // The requirements hint starts visible; validateNewPassword1 hides it while its error is
        // shown.
        mNewPasswordReqsTextView.setVisibility(View.VISIBLE);
        mForgotPasswordButton = fragmentRoot.findViewById(R.id.la_account_edit_forgot_password_button);
        mForgotPasswordButton.setOnClickListener(new OnForgotPasswordClickListener());
        // Starts as GONE; updateUserInteraction below changes it to INVISIBLE.
        mProgressBar.setVisibility(View.GONE);

        mPersonController = new PersonController(getActivity(), new ErrorLocalization());
        mPerson = mPersonController.getLoadedPerson();

        // SXAuth does the hashing and the password requests; onStop stops it together with the
        // controller.
        mSXAuth = new SXAuth(requireContext(), new ErrorLocalization());
        mPasswordStrength = new PasswordStrengthUtils(requireContext());

        // Needs the action views from setCustomActionBar, which the activity supplies before it
        // adds the fragment.
        updateUserInteraction(true);

        return fragmentRoot;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mPersonController != null) {
            mPersonController.stop();
        }
        if (mSXAuth != null) {
            mSXAuth.stop();
        }
    }

    /**
     * Sends the account's email and the boolean extra accountRedirectTag to the reset screen.
     */
    protected class OnForgotPasswordClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent resetIntent = new Intent(getActivity(), PasswordResetActivity.class);
            resetIntent.putExtra("accountRedirectTag", true);
            resetIntent.putExtra("emailaddressTag", mPerson.getEmail());
            // The request code lets onActivityResult recognise the result of this launch.
            startActivityForResult(LinkingFactory.getIntent(getContext(), resetIntent), FINISH_REQUEST_EDIT_TAG);
        }
    }

    /**
     * Must be called before onCreateView, because updateUserInteraction uses both views.
     */
    public void setCustomActionBar(View cancelActionView, View doneActionView) {
        mCancelActionView = cancelActionView;
        mDoneActionView = doneActionView;
        ActionBarListener actionBarListener = new ActionBarListener();
        cancelActionView.setOnClickListener(actionBarListener);
        doneActionView.setOnClickListener(actionBarListener);
    }

    /**
     * Done logs two analytics events and starts saving; cancel logs one event and finishes the
     * activity.
     */
    protected class ActionBarListener implements View.OnClickListener {
        @Override
        public void onClick(View buttonView) {
            int buttonId = buttonView.getId();
            if (buttonId == R.id.action_done) {
                // GA UI interaction 'Account'
                HashMap<String, String> eventData = new HashMap<>();
                eventData.put("eventCategory", "Account");
                eventData.put("eventAction", "Modify");
                eventData.put("eventLabel", "Wachtwoord Aanpassen");
                MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.app_tagging_ga_event, eventData);

                // GA UI interaction: opslaan wachtwoord
                MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_account_edit_password_save_password_button);

                saveEdit();
            } else if (buttonId == R.id.action_cancel) {
                // GA UI interaction: annuleren pagina
                MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_account_edit_password_cancel_password_button);

                getActivity().finish();
            }
        }
    }

    /**
     * Only checks that the current password is non-empty; whether it is correct is not checked
     * here.
     */
    protected boolean validateCurrentPassword() {
        String currentPassword = mCurrentPasswordLayout.getEditText().getText().toString();
        if (currentPassword.length() == 0) {
            mCurrentPasswordLayout.setError(getString(R.string.la_account_edit_current_password_required));
            return false;
        }
        mCurrentPasswordLayout.setError(null);
        return true;
    }

    protected boolean validateNewPassword1() {
        String newPassword = mNewPassword1Layout.getEditText().getText().toString();
        // Needs a calculateStrength score of at least 4: a score of 3 shows the feedback error,
        // while 4 or more passes.
        if (mPasswordStrength.calculateStrength(newPassword) < 4) {
            mNewPassword1Layout.setError(getString(R.string.la_account_edit_new_password_feedback));
            // The feedback error takes the hint's place; the hint comes back once the password
            // passes.
            mNewPasswordReqsTextView.setVisibility(View.GONE);
            return false;
        }
        mNewPassword1Layout.setError(null);
        mNewPasswordReqsTextView.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * An empty repeat gets the 'required' error; otherwise it must match the first field exactly,
     * case included.
     */
    protected boolean validateNewPassword2() {
        String newPassword2 = mNewPassword2Layout.getEditText().getText().toString();
        String newPassword1 = mNewPassword1Layout.getEditText().getText().toString();

        if (newPassword2.length() == 0) {
            mNewPassword2Layout.setError(getString(R.string.la_account_edit_new_password_repeat_required));
            return false;
        } else if (!newPassword2.equals(newPassword1)) {
            mNewPassword2Layout.setError(getString(R.string.la_account_edit_new_password_repeat_mismatch));
            return false;
        } else {
            mNewPassword2Layout.setError(null);
            return true;
        }
    }

    /**
     * Runs all three validators before combining them, so every field shows its current error at
     * once; using && on the calls directly would stop at the first failure.
     */
    protected boolean validateAll() {
        boolean validCurrentPassword, validNewPassword1, validNewPassword2;
        validCurrentPassword = validateCurrentPassword();
        validNewPassword1 = validateNewPassword1();
        validNewPassword2 = validateNewPassword2();

        return validCurrentPassword && validNewPassword1 && validNewPassword2;
    }

    protected void updateUserInteraction(boolean userInteraction) {
        // false shows the spinner and disables the action views and the content, so no second save
        // can start while one is pending.
        mProgressBar.setVisibility(userInteraction ? View.INVISIBLE : View.VISIBLE);
        mCancelActionView.setEnabled(userInteraction);
        mDoneActionView.setEnabled(userInteraction);
        Utils.disableUserInteraction(mContentView, !userInteraction);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onScreenViewEvent() {
        HashMap<String, String> dimensions = new HashMap<>();
        dimensions.put("screenCategory1", "Mijn Account");
        dimensions.put("screenCategory2", "Mijn Gegevens");
        dimensions.put("screenCategory3", "Wachtwoord aanpassen");
        MeasureFactory.screenView(getContext(), R.string.ga_account_edit_password, dimensions);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Finishes only when the reset flow reports success; a cancelled reset leaves this screen
        // open.
        if (requestCode == FINISH_REQUEST_EDIT_TAG && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    /**
     * Raw text of the new-password field, the same value validateNewPassword1 checks.
     */
    protected String getNewPasswordString() {
        return mNewPassword1Layout.getEditText().getText().toString();
    }

    protected String getNewPasswordValidationString() {
        return mNewPassword2Layout.getEditText().getText().toString();
    }

    /**
     * Locks the form before validating. On failure it unlocks again; on success it stays locked
     * until a response listener unlocks it or the activity finishes.
     */
    protected void saveEdit() {
        updateUserInteraction(false);
        if (validateAll()) {
            // First step of the save: fetch the hash function for this account's email.
            mSXAuth.getHashFunctionId(new HashResponseListener(), mPerson.getEmail());
        } else {
            updateUserInteraction(true);
        }
    }

    protected class HashResponseListener implements SXAuth.SXAuthHashFunctionResponse {

        @Override
        public void onFailed(String errorMessage) {
            // Unlocks the form and shows the error message in a dialog.
            updateUserInteraction(true);
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setMessage(errorMessage);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onCompleted(int functionId, int iterationCount) {
            // Reads the fields again at response time; because the form is locked, they still hold
            // the values that were validated.
            String oldPassword = mCurrentPasswordLayout.getEditText().getText().toString();
            String newPassword = mNewPassword1Layout.getEditText().getText().toString();
            // Both passwords are hashed with the email and the function id returned by
            // getHashFunctionId, so only the hashes are passed to updatePassword.
            String oldPasswordHash = mSXAuth.hashPassword(oldPassword, mPerson.getEmail(), functionId);
            String newPasswordHash = mSXAuth.hashPassword(newPassword, mPerson.getEmail(), functionId);
            // A Handler created without a Looper argument posts to the Looper of the thread that
            // is running onCompleted.
            Handler handler = new Handler();
            // The delay in milliseconds is iterationCount plus 50: 1000 iterations gives 1050 ms,
            // and 0 gives 50 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Sends the old and new hashes; the outcome goes to
                    // UpdatePasswordResponseListener.
                    mSXAuth.updatePassword(new UpdatePasswordResponseListener(), 
                            oldPasswordHash,
                            newPasswordHash);
                    handler.removeCallbacks(this);
                }
            }, iterationCount + 50);
        }
    }

    /**
     * Receives the result of the last step of the save.
     */
    protected class UpdatePasswordResponseListener implements SXAuth.SXAuthUpdatePasswordResponse {

        @Override
        public void onFailed(String errorMessage) {
            // Unlocks the form so the user can try again, and shows the error in a dialog.
            updateUserInteraction(true);
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setMessage(errorMessage);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onCompleted() {
            // The form stays locked because the activity is finished right after the toast.
            Toast.makeText(getActivity(), R.string.la_account_edit_saved_toast, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

}
