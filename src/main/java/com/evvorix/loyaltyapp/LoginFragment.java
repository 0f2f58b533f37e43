/*
 * Drives the email-and-password sign-in screen hosted by RegisterActivity, with an optional
 * Facebook path. Text watchers and focus listeners run the validators, so the login button is
 * enabled only for a well-formed email and a password of at least two characters. login() then
 * locks the form and hands the credentials to Account, whose callback lands in userLoggedInSucceed
 * or userLoggedInFailed. When Facebook finds no matching account, the user can switch the screen
 * into a connect mode, so the next password login also links the Facebook profile. A successful
 * login starts follow-up controllers for enabled modules and finishes the activity; onPause and
 * onStop stop Account and those controllers.
 */
package com.evvorix.loyaltyapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.facebook.CallbackManager;
import com.google.android.material.textfield.TextInputLayout;
import com.evvorix.lastdlib.Modules;
import com.evvorix.lastdlib.fcm.FcmHelper;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.cashback.controller.CashbackController;
import com.evvorix.loyaltyapp.cashback.model.cashback.CashbackModel;
import com.evvorix.loyaltyapp.coupons.controller.CouponController;
import com.evvorix.loyaltyapp.customercard.CustomerCardController;
import com.evvorix.loyaltyapp.facebook.FacebookController;
import com.evvorix.six.SXAuth;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.Validate;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The host must be a RegisterActivity, and onCreateView finishes any other host. Subclasses reach
 * the views and controllers through the protected fields.
 */
public class LoginFragment extends BaseFragment{

    public static final String TAG = "LoginFragment";

    protected TextInputLayout mUserNameLayout;
    protected TextInputLayout mPasswordLayout;
    protected Button mLoginButton;
    protected Button mForgetPasswordButton;
    protected ProgressBar mProgressBar;
    protected TextView mLoginLabel;
    protected View mFacebookView;
    /**
     * Set by notifyFacebookConnect. While true, a successful login first links the Facebook
     * profile through addConnect, and only then does continueLogin run.
     */
    protected boolean mFacebookConnectLogin = false;

    /**
     * Used to open the sign-up page and to pass Facebook profile data for sign-up. It stays null
     * when the host is not a RegisterActivity.
     */
    protected RegisterActivity mParentActivity;

    /**
     * Created anew in each onCreateView and stopped in onPause; it performs the email and password
     * login.
     */
    protected Account mAuth;

    /**
     * These controllers are created only by continueLogin or setupFacebookButton, and onStop stops
     * each one only when it is non-null.
     */
    protected CashbackController mCashbackController;
    protected CustomerCardController mCustomerCardController;
    protected CouponController mCouponController;
    protected FacebookController mFacebookController;

    // Facebook login
    private CallbackManager mFacebookCallbackManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mAuth = new Account(getActivity());

        View view = inflater.inflate(R.layout.login_fragment, container, false);
        mLoginLabel = view.findViewById(R.id.la_login_label);
        mFacebookView = view.findViewById(R.id.la_login_facebook_view);
        mLoginButton = view.findViewById(R.id.la_login_button);
        mLoginButton.setOnClickListener(new LoginButtonHandler ());
        // Login starts disabled because both fields are empty; the text watcher enables it once
        // validateAll passes.
        mLoginButton.setEnabled(false);
        mForgetPasswordButton = view.findViewById(R.id.la_login_forgot_password_button);
        mForgetPasswordButton.setOnClickListener(new ForgotPasswordHandler());
        mUserNameLayout = view.findViewById(R.id.la_login_user_name_layout);
        mPasswordLayout = view.findViewById(R.id.la_login_password_layout);
        // Pressing done or Enter in the password field submits the form, just as the button does.
        mPasswordLayout.getEditText().setOnEditorActionListener( new OnActionDoneListner());

        mProgressBar = view.findViewById(R.id.la_login_progress_bar);

        FragmentActivity parentActivity = getActivity();
        if (  parentActivity instanceof RegisterActivity) {
            mParentActivity = (RegisterActivity)parentActivity;
        } else {
            Log.e(TAG, "parent activity not found");
            // The rest of the setup still runs and the view is still returned, with
            // mParentActivity left null.
            getActivity().finish();
        }

        // This hides the progress bar and enables every control, the login button included. The
        // next line turns login off again, so the order of the two calls matters.
        updateUserInteraction(true);
        mLoginButton.setEnabled(false);

        // One listener instance serves both fields; it shows a field's error when that field loses
        // focus.
        ValidatingOnFocusChangeListener fListener = new ValidatingOnFocusChangeListener();
        mUserNameLayout.getEditText().setOnFocusChangeListener(fListener);
        mPasswordLayout.getEditText().setOnFocusChangeListener(fListener);

        // The shared watcher re-checks both fields on every keystroke to toggle the login button.
        ValidatingTextWatcher watcher = new ValidatingTextWatcher();
        mUserNameLayout.getEditText().addTextChangedListener(watcher);
        mPasswordLayout.getEditText().addTextChangedListener(watcher);

        // Facebook controls are shown only when the Facebook module is on; otherwise
        // mFacebookController and mFacebookCallbackManager stay null.
        if (Modules.getInstance(getActivity()).FACEBOOK()){
            setupFacebookButton();
        }else{
            mFacebookView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    protected void onScreenViewEvent() {
        HashMap<String, String> customDimensions = new HashMap<String, String>();

        customDimensions.put("screenCategory1", "Home");
        customDimensions.put("screenCategory2", "Login");

        MeasureFactory.screenView(getContext(), R.string.ga_login, customDimensions);
    }

    @Override
    public void setUserVisibleHint( boolean visible ) {
        // This can be called before onCreateView, while the layouts are still null, hence the
        // checks. On becoming visible, old errors are cleared and the keyboard is opened for the
        // user name.
        super.setUserVisibleHint( visible);
        if( visible ){
            if(mUserNameLayout != null) {
                mUserNameLayout.setError(null);
                Utils.showKeyboard(getActivity(), mUserNameLayout);
            }
            if(mPasswordLayout != null) {
                mPasswordLayout.setError(null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Coming back to the screen always unlocks the form and hides the progress bar.
        updateUserInteraction(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Account.stop runs on every pause; onCreateView has always created mAuth by then.
        mAuth.stop();
    }

    @Override
    public void onStop() {
        super.onStop();

        if( mCashbackController != null ) {
            mCashbackController.stop(getContext());
        }
        if( mCustomerCardController != null ) {
            mCustomerCardController.stop();
        }
        if( mCouponController != null ) {
            mCouponController.stop();
        }
        if (mFacebookController != null){
            mFacebookController.stop();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to Facebook's callback manager only when the Facebook module set it up and
        // this fragment is the visible page.
        if (mFacebookCallbackManager != null && getUserVisibleHint()) {
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void setupFacebookButton() {
        mFacebookController = new FacebookController(getActivity());
        mFacebookView.setVisibility(View.VISIBLE);
        Button facebookButton = mFacebookView.findViewById(R.id.la_login_facebook_button);
        // A single callback manager is passed to connect and is later fed by onActivityResult.
        mFacebookCallbackManager = CallbackManager.Factory.create();
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MeasureFactory.uiInteraction(getActivity(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_label_facebook_login,
                        getString(R.string.ga_category_login), getString(R.string.ga_action_cta_click),
                        getString(R.string.ga_label_facebook_login));
                // The form is locked and the progress bar shown until a callback or a dialog
                // button unlocks it again.
                updateUserInteraction(false);
                mFacebookController.connect(LoginFragment.this, mFacebookCallbackManager,
                        new FacebookController.OnFacebookConnect() {
                            @Override
                            public void onCompleted() {
                                userLoggedInSucceed();
                            }

                            @Override
                            public void onFailed(String error) {
                                userLoggedInFailed(error);
                            }

                            @Override
                            public void onNoLoginFound(JSONObject profileData) {
                                // The dialog is shown only while the fragment is attached to a
                                // live activity, because the callback can arrive after the user
                                // has left.
                                if (LoginFragment.this.getActivity() != null && !LoginFragment.this.getActivity().isFinishing()  && isAdded() ) {
                                    final CustomDialog dialog = (CustomDialog)LinkingFactory.getDialog(getActivity(), new CustomDialog() );
                                    dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                                        @Override
                                        public void onClick() {
                                            // Connect: the user stays on this screen in connect
                                            // mode and logs in with an existing password account,
                                            // which then gets linked.
                                            notifyFacebookConnect(profileData);
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.setOnCancelClickListener(new CustomDialog.OnCancelClickListener() {
                                        @Override
                                        public void onClick() {
                                            // Create: the Facebook profile is handed to the host
                                            // for sign-up instead.
                                            updateUserInteraction(true);
                                            mParentActivity.notifyFacebookSignUp(profileData);
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.setTitle(getResources().getString(R.string.la_login_facebook_connect_dialog_title));
                                    dialog.setMessage(getResources().getString(R.string.la_login_facebook_connect_dialog_message));
                                    dialog.setOkButton(getResources().getString(R.string.la_login_facebook_connect_dialog_connect_button));
                                    dialog.setCancelButton(getResources().getString(R.string.la_login_facebook_connect_dialog_create_button));
                                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                                }
                            }
                        });
            }
        });
    }

    protected void notifyFacebookConnect(JSONObject profileData) {
        updateUserInteraction(true);
        mFacebookView.setVisibility(View.GONE);
        // userLoggedInSucceed reads this flag after the next successful login.
        mFacebookConnectLogin = true;
        mLoginLabel.setText( getResources().getString(R.string.la_login_message_facebook));

        // The email is prefilled only when the profile has one; a null profile leaves the field as
        // typed.
        if( profileData != null && profileData.has("email")) {
            String email = profileData.optString("email");
            // setText fires the text watcher, so the login button state follows the new email.
            mUserNameLayout.getEditText().setText(email);
        }
    }

    /**
     * Re-enables the input after a dialog is closed.
     */
    protected void onDialogCompleted() {
        mLoginButton.setEnabled(true);
        mUserNameLayout.getEditText().setEnabled(true);
        mPasswordLayout.getEditText().setEnabled(true);
    }

    /**
     * Opens the password reset screen and passes the current user name text, which may be empty or
     * not an email, under "emailaddressTag".
     */
    protected class ForgotPasswordHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_login_forgot_password_button,
                    getString(R.string.ga_category_forgot_password), getString(R.string.ga_action_cta_click),
                    getString(R.string.ga_label_send));

            Intent i =  new  Intent (getActivity(), PasswordResetActivity. class );
            i.putExtra("emailaddressTag", mUserNameLayout.getEditText().getText().toString());
            startActivity(LinkingFactory.getIntent(getActivity(), i));
        }
    }

    protected class LoginButtonHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            login();
        }
    }

    protected class OnActionDoneListner implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            // Either the Enter key or the IME done action triggers login. login() validates first,
            // so invalid input only shows errors.
            if(
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                            (actionId == EditorInfo.IME_ACTION_DONE)
                    ) {
                login();
            }
            // Returning false leaves the event unconsumed, so the editor's default handling still
            // runs.
            return false;
        }
    }

    protected class ValidatingTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged( CharSequence s, int start,
                                       int count, int after ) {
        }

        @Override
        public void onTextChanged( CharSequence s, int start, int before,
                                   int count ) {
            // With displayError false, typing never shows or clears errors; those change only on
            // focus loss or submit.
            if( validateAll(false) ) {
                mLoginButton.setEnabled(true);
            } else {
                mLoginButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged( Editable s ) {
        }
    }

    protected class ValidatingOnFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if( ! hasFocus ) {
                ViewParent p = v.getParent().getParent();
                // The edit text sits in the layout's inner frame. Views whose grandparent is not a
                // TextInputLayout are ignored.
                if( p instanceof TextInputLayout) {
                    validateInputField((TextInputLayout)p);
                }
            }
        }
    }

    /**
     * Routes Account's result to the shared success and failure paths.
     */
    protected class AuthLoginHandler implements SXAuth.SXAuthResponse {
        @Override
        public void onUserLoggedIn() {
            userLoggedInSucceed();
        }

        @Override
        public void onLoginFailed(String error ) {
            userLoggedInFailed(error);
        }
    }

    /**
     * Maps the edit text's id to its validator and shows errors; a view with any other id is
     * reported invalid.
     */
    protected boolean validateInputField(TextInputLayout inputLayout) {
        boolean pass = false;
        int id = inputLayout.getEditText().getId();
        if( id == R.id.la_login_user_name_edit_text ) {
            pass = validateUserName(true);
        } else if( id == R.id.la_login_password_edit_text ) {
            pass = validatePassword(true);
        }

        return pass;
    }

    /**
     * Emptiness is checked before the email format, so an empty field gets the required message.
     * With displayError true a pass clears any earlier error; with false the error text is never
     * touched.
     */
    protected boolean validateUserName( boolean displayError ) {
        String userName = mUserNameLayout.getEditText().getText().toString();
        if( userName.length() == 0 ) {
            if( displayError ) {
                mUserNameLayout.setError(getString(R.string.la_login_username_required));
            }
            return false;
        } else if( ! Validate.isEmail(userName) ) {
            if( displayError ) {
                mUserNameLayout.setError(getString(R.string.la_login_username_not_valid));
            }
            return false;
        }
        if( displayError ) {
            mUserNameLayout.setError(null);
        }
        return true;
    }

    protected boolean validatePassword( boolean displayError ) {
        String pwd = mPasswordLayout.getEditText().getText().toString();
        if( pwd.length() == 0 ) {
            if( displayError ) {
                mPasswordLayout.setError(getString(R.string.la_login_password_required));
            }
            return false;
        } else if( pwd.length() < 2 ) {
            if( displayError ) {
                mPasswordLayout.setError(getString(R.string.la_login_password_not_valid));
            }
            return false;
        }
        if( displayError ) {
            mPasswordLayout.setError(null);
        }
        return true;
    }

    /**
     * Validates the user name and the password.
     *
     * return boolean valid or not
     */
    protected boolean validateAll(boolean displayError) {
        // The && short-circuits: when the user name fails, the password is not checked, so its
        // error is not updated in that call.
        if( validateUserName(displayError) && validatePassword(displayError) ) {
            return true;
        }
        return false;
    }

    protected void updateUserInteraction(boolean enable) {
        // false shows the progress bar and disables every input. true hides the bar with
        // INVISIBLE, which keeps its space, and enables everything, the login button included.
        mProgressBar.setVisibility(!enable ? View.VISIBLE : View.INVISIBLE);
        mUserNameLayout.getEditText().setEnabled(enable);
        mPasswordLayout.getEditText().setEnabled(enable);
        mForgetPasswordButton.setEnabled(enable);
        mLoginButton.setEnabled(enable);
    }

    /**
     * In connect mode the Facebook link must succeed before continueLogin runs. A link failure
     * goes through the same failure dialog as a rejected password.
     */
    protected void userLoggedInSucceed() {
        updateUserInteraction(true);
        if (mFacebookConnectLogin){
            mFacebookController.addConnect(new FacebookController.OnAddConnect() {
                @Override
                public void onCompleted() {
                    continueLogin();
                }

                @Override
                public void onFailed(String error) {
                    userLoggedInFailed(error);
                }
            });
        }else {
            continueLogin();
        }
    }

    /**
     * Starts background work for the enabled modules and finishes the activity without waiting.
     * Every result callback is empty, and onStop stops whichever controllers were created.
     */
    protected void continueLogin() {

        // The null check stops a second call on this fragment from starting another cashback
        // request.
        if( Modules.getInstance(getContext()).CASHBACK() && mCashbackController == null) {
            mCashbackController = new CashbackController();
            mCashbackController.getCashBackList(
                    new CashbackController.CashBackListListener() {
                        @Override
                        public void onCompleted(ArrayList<CashbackModel> list) {
                        }

                        @Override
                        public void onFailed(String errorMessage) {
                        }
                    }, getContext());
        }

        // Push messages are registered again for the new login only when the user had enabled
        // them.
        if( FcmHelper.getInstance(getActivity()).getUserEnabledPushMessages()) {
            FcmHelper.getInstance(getActivity()).userEnablePushMessages(new PersonController.AddPushMessageControllerListener() {
                @Override
                public void onCompleted() {}

                @Override
                public void onFailed(String errorMessage) {}
            });
        }
        if( Modules.getInstance(getActivity()).CUSTOMERCARD()) {
            mCustomerCardController = new CustomerCardController(getActivity());
            mCustomerCardController.bindCustomerCard(
                new CustomerCardController.BindCustomerCardControllerListener() {
                    @Override
                    public void onLoadingCompleted(String cardNumer, String lastUpdated) {

                    }

                    @Override
                    public void onLoadingFailed(String errorMessage) {

                    }
                },
                CustomerCardController.getCustomerCard(getActivity()));
        }
        // The coupon controller is only constructed here; no request is made on it in this method.
        if( Modules.getInstance(getActivity()).COUPONS()) {
            mCouponController = new CouponController(getActivity());
        }
        // return to the calling screen
        getActivity().finish();
    }

    /**
     * Picks the dialog by comparing the error with the invalid-credentials string, so only that
     * exact text offers the sign-up option.
     */
    protected void userLoggedInFailed(String errorMessage) {
        CustomDialog dialog = (CustomDialog)LinkingFactory.getDialog(getActivity(), new CustomDialog() );
        // Direct user to register in case login is invalid
        if( errorMessage.equals(getString(R.string.la_error_invalid_credentials_message))) {
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    onDialogCompleted();
                }
            });
            dialog.setOnCancelClickListener(new CustomDialog.OnCancelClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    onDialogCompleted();
                    mParentActivity.setPage(RegisterActivity.SIGN_UP);
                }
            });
            dialog.setTitle(getResources().getString(R.string.la_error_invalid_credentials_title));
            dialog.setMessage(errorMessage);
            // In this dialog the OK slot carries the cancel label and the cancel slot opens
            // sign-up; both re-enable input through onDialogCompleted.
            dialog.setOkButton(getString(R.string.la_general_cancel));
            dialog.setCancelButton(getString(R.string.la_login_new_account_button));
        } else {
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    onDialogCompleted();
                }
            });
            dialog.setMessage(errorMessage);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
        }
        dialog.show( getActivity().getSupportFragmentManager(), "dialog");
        // The form is unlocked as soon as the dialog shows, and onDialogCompleted re-enables the
        // inputs again on dismissal.
        updateUserInteraction(true);
    }

    /**
     * Records the tap, then runs validateAll with errors shown. Only when both fields pass is the
     * form locked and Account.loginUser called, with AuthLoginHandler routing the result.
     */
    protected void login() {
        MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_login_button);

        if( validateAll(true) ) {

            // Locking the form stops a second tap from sending another request while one is
            // pending.
            updateUserInteraction(false);

            String email = mUserNameLayout.getEditText().getText().toString();
            String password = mPasswordLayout.getEditText().getText().toString();
            mAuth.loginUser( email, password,
                    new AuthLoginHandler());
        }
    }

}
