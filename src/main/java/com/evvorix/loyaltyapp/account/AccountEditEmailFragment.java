/*
 * Lets the user change the account email through three fields: the email, a repeat that must match
 * it, and the current password. Each field is checked when it loses focus, and all three are
 * checked again when done is pressed. A save locks the screen and asks SXAuth for a hash function
 * id, keyed by the loaded person's stored email. It then hashes the password with the typed email
 * and, after the returned delay, sends the username update. A failure unlocks the screen and shows
 * the message in a dialog, while success shows a toast and closes the activity.
 */
package com.evvorix.loyaltyapp.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.R;
import com.evvorix.six.SXAuth;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.six.person.model.PersonModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.Validate;

import java.util.HashMap;

public class AccountEditEmailFragment extends BaseFragment {
    private TextInputLayout mEmailLayout;
    private TextInputLayout mNewEmailLayout;
    private TextInputLayout mPasswordLayout;
    /**
     * Loaded by the controller at view creation; when it is null, saveEdit never contacts SXAuth.
     */
    protected PersonModel mPerson;
    protected PersonController mPersonController;
    protected SXAuth mSXAuth;
    protected LinearLayout mContentView;
    protected ProgressBar mProgressBar;
    protected View mCancelActionView;
    protected View mDoneActionView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.account_edit_email_fragment, container, false);
        this.mProgressBar = (ProgressBar) v.findViewById(R.id.la_account_edit_progressbar);
        this.mContentView = (LinearLayout) v.findViewById(R.id.la_account_edit_contentview);
        this.mEmailLayout = (TextInputLayout) v.findViewById(R.id.la_account_edit_email_layout);
        this.mNewEmailLayout = (TextInputLayout) v.findViewById(R.id.la_account_edit_new_email_layout);
        this.mPasswordLayout = (TextInputLayout) v.findViewById(R.id.la_account_edit_current_password_layout);
        // Both clients are created with the view and stopped in onStop.
        this.mPersonController = new PersonController(getActivity(), new ErrorLocalization());
        this.mPerson = this.mPersonController.getLoadedPerson();
        this.mSXAuth = new SXAuth(getContext(), new ErrorLocalization());
        // This dereferences mCancelActionView and mDoneActionView, so setCustomActionBar must have
        // run before the view is created.
        updateUserInteraction(true);
        // One shared listener serves all three fields; validateInputField picks the check from the
        // field's id.
        ValidatingOnFocusChangeListener validatingOnFocusChangeListener = new ValidatingOnFocusChangeListener();
        EditText emailText = this.mEmailLayout.getEditText();
        emailText.setOnFocusChangeListener(validatingOnFocusChangeListener);
        EditText newEmailText = this.mNewEmailLayout.getEditText();
        newEmailText.setOnFocusChangeListener(validatingOnFocusChangeListener);
        EditText passwordText = this.mPasswordLayout.getEditText();
        passwordText.setOnFocusChangeListener(validatingOnFocusChangeListener);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // These are null if onStop runs for a fragment whose view was never created, since both
        // are assigned in onCreateView.
        if (this.mPersonController != null) {
            this.mPersonController.stop();
        }
        if (this.mSXAuth != null) {
            this.mSXAuth.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onScreenViewEvent() {
        // The screen-view event sends three category dimensions along with the screen name
        // resource.
        HashMap<String, String> gaScreenCustomDimsMap = new HashMap<>();
        gaScreenCustomDimsMap.put("screenCategory1", "Mijn Account");
        gaScreenCustomDimsMap.put("screenCategory2", "Mijn Gegevens");
        gaScreenCustomDimsMap.put("screenCategory3", "Emailadres aanpassen");
        MeasureFactory.screenView(getContext(), R.string.ga_account_edit_mail, gaScreenCustomDimsMap);
    }

    /**
     * Keeps the views so updateUserInteraction can enable or disable them, and sends both clicks
     * to one listener that branches on the view id.
     */
    public void setCustomActionBar(View cancel, View done) {
        this.mCancelActionView = cancel;
        this.mDoneActionView = done;
        ActionBarListener actionBarListener = new ActionBarListener();
        cancel.setOnClickListener(actionBarListener);
        done.setOnClickListener(actionBarListener);
    }

    protected class ActionBarListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Done records a tracking event and a button tap, then saves; cancel records its tap
            // and closes the activity without saving.
            int idx = v.getId();
            if (idx == R.id.action_done) {
                HashMap<String, String> trackingMap = new HashMap<>();
                trackingMap.put("eventCategory", "Account");
                trackingMap.put("eventAction", "Modify");
                trackingMap.put("eventLabel", "Emailadres aanpassen");
                MeasureFactory.uiInteraction(AccountEditEmailFragment.this.getContext(), MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.app_tagging_ga_event, trackingMap);
                MeasureFactory.uiInteraction(AccountEditEmailFragment.this.getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_account_edit_mail_save_mail_button);
                AccountEditEmailFragment.this.saveEdit();
            } else if (idx == R.id.action_cancel) {
                MeasureFactory.uiInteraction(AccountEditEmailFragment.this.getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_account_edit_mail_cancel_mail_button);
                AccountEditEmailFragment.this.getActivity().finish();
            }
        }
    }

    protected TextInputLayout getEmailLayout() {
        return this.mEmailLayout;
    }

    protected TextInputLayout getNewEmailLayout() {
        return this.mNewEmailLayout;
    }

    protected TextInputLayout getPasswordLayout() {
        return this.mPasswordLayout;
    }

    protected void updateUserInteraction(boolean isEnabled) {
        // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift while a
        // request runs. Disabling the done view stops a second save from starting, and Utils
        // receives the inverted flag for the content area.
        this.mProgressBar.setVisibility(isEnabled ? View.INVISIBLE : View.VISIBLE);
        this.mCancelActionView.setEnabled(isEnabled);
        this.mDoneActionView.setEnabled(isEnabled);
        Utils.disableUserInteraction(this.mContentView, !isEnabled);
    }

    /**
     * Validates only on focus loss. It acts only when the field's parent or grandparent is a
     * TextInputLayout; any other ancestry is ignored.
     */
    protected class ValidatingOnFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                ViewParent vp = v.getParent();
                // TextInputLayout places its EditText inside an inner frame, so the layout is
                // usually one level above the direct parent; the null check stops the climb for a
                // detached view.
                if (!(vp instanceof TextInputLayout) && vp != null) {
                    vp = vp.getParent();
                }
                if (vp instanceof TextInputLayout) {
                    AccountEditEmailFragment.this.validateInputField((TextInputLayout) vp);
                }
            }
        }
    }

    protected boolean validateInputField(TextInputLayout v) {
        // Dispatches on the inner EditText's id, so an id matching no branch is reported invalid
        // and no error text is set.
        int idx = v.getEditText().getId();
        if (idx == R.id.la_account_edit_email) {
            return validateEmail();
        }
        if (idx == R.id.la_account_edit_new_email) {
            return validateNewEmail();
        }
        if (idx == R.id.la_account_edit_current_password) {
            return validateCurrentPassword();
        }
        return false;
    }

    /**
     * Returns true only for non-empty text that Validate.isEmail accepts; a passing check clears
     * any earlier error by setting null.
     */
    protected boolean validateEmail() {
        String newUsername = this.mEmailLayout.getEditText().getText().toString();
        if (newUsername.length() == 0) {
            this.mEmailLayout.setError(getResources().getString(R.string.la_account_edit_email_required));
            return false;
        } else if (!Validate.isEmail(newUsername)) {
            this.mEmailLayout.setError(getResources().getString(R.string.la_account_edit_email_not_valid));
            return false;
        } else {
            this.mEmailLayout.setError(null);
            return true;
        }
    }

    /**
     * Checks run in order (empty, format, equality), and the first failure sets that field's only
     * error.
     */
    protected boolean validateNewEmail() {
        String newUsername = this.mNewEmailLayout.getEditText().getText().toString();
        String existingUsername = this.mEmailLayout.getEditText().getText().toString();
        if (newUsername.length() == 0) {
            this.mNewEmailLayout.setError(getResources().getString(R.string.la_account_edit_email_repeat_required));
            return false;
        } else if (!Validate.isEmail(newUsername)) {
            this.mNewEmailLayout.setError(getResources().getString(R.string.la_account_edit_email_repeat_not_valid));
            return false;
        } else if (!newUsername.equals(existingUsername)) {
            this.mNewEmailLayout.setError(getResources().getString(R.string.la_account_edit_email_repeat_mismatch));
            return false;
        } else {
            this.mNewEmailLayout.setError(null);
            return true;
        }
    }

    /**
     * Only emptiness is checked here; no length or format rule applies to the password.
     */
    protected boolean validateCurrentPassword() {
        if (this.mPasswordLayout.getEditText().getText().toString().length() == 0) {
            this.mPasswordLayout.setError(getResources().getString(R.string.la_account_edit_password_required));
            return false;
        }
        this.mPasswordLayout.setError(null);
        return true;
    }

    protected boolean validateAll() {
        // non-short-circuit so every field gets validated and shows its error
        boolean isValid = true & validateEmail() & validateNewEmail() & validateCurrentPassword();
        return isValid;
    }

    protected void saveEdit() {
        // Locks the screen before validating; on the success path it stays locked until a listener
        // callback unlocks it.
        updateUserInteraction(false);
        // Needs valid input and a loaded person, because the hash function lookup uses the
        // person's stored email, not the typed one.
        if (validateAll() && mPerson != null) {
            this.mSXAuth.getHashFunctionId(new HashResponseListener(), this.mPerson.getEmail());
        } else {
            updateUserInteraction(true);
        }
    }

    /**
     * Posts the update on a Handler bound to the calling thread's looper after delay plus 50 ms,
     * so a delay of 200 from the lookup runs it after 250 ms; the typed email becomes the new
     * username.
     */
    protected void updateUsername(final String hashedPasswordWithBackendKey, int delay) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AccountEditEmailFragment.this.mSXAuth.updateUsername(new UpdateUserNameListener(), AccountEditEmailFragment.this.mEmailLayout.getEditText().getText().toString(), hashedPasswordWithBackendKey);
                // Removes any still-pending posts of this same runnable once it has run.
                handler.removeCallbacks(this);
            }
        }, delay + 50);
    }

    /**
     * Both calls use getActivity(), so the fragment must still be attached when the update
     * completes.
     */
    protected void usernameUndatedSuccessfully() {
        Toast.makeText(getActivity(), R.string.la_account_edit_saved_toast, Toast.LENGTH_SHORT).show();
        getActivity().finish();
    }

    protected class HashResponseListener implements SXAuth.SXAuthHashFunctionResponse {
        @Override
        public void onFailed(String message) {
            // Unlocks the screen so the user can correct the input and retry, then shows the
            // server message in an alert dialog that the OK button dismisses.
            AccountEditEmailFragment.this.updateUserInteraction(true);
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(AccountEditEmailFragment.this.getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setMessage(message);
            dialog.setTitle(AccountEditEmailFragment.this.getResources().getString(R.string.la_general_alert_title));
            dialog.show(AccountEditEmailFragment.this.getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onCompleted(int hashFunctionId, int delay) {
            // Hashes the password with the typed email under the server-chosen function id; the
            // result is passed to the delayed update rather than sent immediately.
            String hashed = AccountEditEmailFragment.this.mSXAuth.hashPassword(AccountEditEmailFragment.this.mPasswordLayout.getEditText().getText().toString(), AccountEditEmailFragment.this.mEmailLayout.getEditText().getText().toString(), hashFunctionId);
            AccountEditEmailFragment.this.updateUsername(hashed, delay);
        }
    }

    protected class UpdateUserNameListener implements SXAuth.SXAuthUpdateUserResponse {
        @Override
        public void onFailed(String message) {
            // This is handled the same way as a failed hash lookup: the screen is unlocked and the
            // message is shown in a titled alert dialog.
            AccountEditEmailFragment.this.updateUserInteraction(true);
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(AccountEditEmailFragment.this.getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setTitle(AccountEditEmailFragment.this.getResources().getString(R.string.la_general_alert_title));
            dialog.setMessage(message);
            dialog.show(AccountEditEmailFragment.this.getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onCompleted() {
            // The screen is unlocked before the toast and finish, which happen on every successful
            // completion.
            AccountEditEmailFragment.this.updateUserInteraction(true);
            AccountEditEmailFragment.this.usernameUndatedSuccessfully();
        }
    }
}
