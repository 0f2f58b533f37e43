/*
 * Runs a sign-up form for a new account: it collects login, name, gender, date of birth, phone and
 * address, checks each field, and sends the result to the account backend. Focus changes check
 * single fields, and leaving the postal code or house number fields starts an address lookup that
 * fills in or unlocks street and city. The create button checks the address first, then
 * validateAll, then createUser builds the person model and credentials that go to
 * Account.createAccount. CreateAccountHandler turns the backend reply into dialogs, field errors
 * or a hand-off to the activation screen. A Facebook path can prefill the form and add Facebook
 * credentials. Subclasses change which sections are required or hidden by overriding
 * updateRequiredFields and updateHiddenFields.
 */
package com.evvorix.loyaltyapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.facebook.CallbackManager;
import com.google.android.material.textfield.TextInputLayout;
import com.evvorix.lastdlib.Config;
import com.evvorix.lastdlib.Modules;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.account.PasswordStrengthUtils;
import com.evvorix.loyaltyapp.account.dob.AAccountDOBHelper;
import com.evvorix.loyaltyapp.facebook.FacebookController;
import com.evvorix.loyaltyapp.shop.OrderController;
import com.evvorix.six.Credentials;
import com.evvorix.six.CredentialsFacebook;
import com.evvorix.six.CredentialsPassword;
import com.evvorix.six.SXAuth;
import com.evvorix.six.person.model.PersonModel;
import com.evvorix.stdlib.AppBrowser;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.Validate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds all form state in fields that onCreateView assigns. Any validator or listener here assumes
 * those fields are set, so none of them may run before the view is created.
 */
public class CreateAccountFragment extends BaseFragment {

    /**
     * Container whose interaction updateUserInteraction switches off while a request is busy, at
     * the same time as it shows mProgressBar.
     */
    protected LinearLayout mContentView;
    protected ProgressBar mProgressBar;

    protected View mFacebookView;
    /**
     * Created only in setupFacebookButton, so it stays null when the Facebook module is off.
     * onActivityResult checks for null before forwarding results to it.
     */
    private CallbackManager mFacebookCallbackManager;
    protected TextView mInfoView;

    protected TextInputLayout mUserNameLayout;
    protected TextInputLayout mPasswordLayout;
    protected View mPasswordView;
    protected TextView mPasswordReqsTextView;
    protected TextInputLayout mFirstNameLayout;
    protected TextInputLayout mInfixLayout;
    protected TextInputLayout mLastNameLayout;
    protected RadioGroup mGenderRadioGroup;
    protected RadioButton mMaleRadioButton;
    protected RadioButton mFemaleRadioButton;
    /**
     * Owns the date-of-birth inputs and their error display. validateDOB, removeFeedback and
     * createUser reach the date only through this helper.
     */
    protected AAccountDOBHelper mDOBHelper;

    protected TextInputLayout mPhoneNumberLayout;

    protected TextInputLayout mPostalCodeLayout;
    protected TextInputLayout mHouseNumberLayout;
    protected TextInputLayout mHouseNumberAdditionLayout;
    protected TextView mStreetCityTextView;
    protected TextInputLayout mStreetLayout;
    protected TextInputLayout mCityLayout;
    protected TextView mTermsTextView;

    protected Button mCreateAccountButton;

    /**
     * Filled by createUser just before the createAccount call; the success handler later uses the
     * person returned by the backend, not this one.
     */
    protected PersonModel mPerson;
    protected Credentials mCredentials;
    /**
     * Set only when mFacebookConnectSignup is true; otherwise it stays null and createAccount
     * receives null for the Facebook credentials.
     */
    protected Credentials mFacebookCredentials;
    protected Account mAuth;
    protected FacebookController mFacebookController;

    /**
     * Section codes (NAME, DOB, ADDRESS) that validateAll checks. Phone is not listed, but
     * validateAll checks it anyway, and an empty phone number passes.
     */
    protected ArrayList<Integer> mRequiredFields;
    /**
     * Section codes whose layouts onCreateView hides. This list is separate from mRequiredFields,
     * so a subclass that hides a section also has to drop it from the required list, or validation
     * will still demand it.
     */
    protected ArrayList<Integer> mHiddenFields;
    /**
     * True once the lookup failed and the user was given free street and city fields; a successful
     * lookup sets it back to false, and createUser copies it into the person.
     */
    protected boolean mOverruledAddress;

    protected FocusChangeListener mFocusChangeListener;
    /**
     * First field that failed during the current validation pass; validateAll resets it, and
     * submitAccount and removeFeedback move focus or the keyboard to it.
     */
    protected View mErrorFocusView;

    /**
     * View id of the gender button that was last left checked, or -1 for none;
     * GenderOnClickListener uses it to let a second tap uncheck the button.
     */
    protected int mSelectedGenderViewId = -1;
    /**
     * Set by notifyFacebookSignUp; it makes createUser build Facebook credentials next to the
     * password ones.
     */
    protected boolean mFacebookConnectSignup = false;
    protected PasswordStrengthUtils mPasswordStrength;

    protected OrderController mOrderController;

    /**
     * Section codes shared by mRequiredFields and mHiddenFields; each value must stay distinct,
     * because the lists are checked with contains.
     */
    protected static final int NAME = 0;
    protected static final int DOB = 1;
    protected static final int ADDRESS = 2;
    protected static final int PHONE = 3;

    /**
     * Request code for the activation screen started by toAccountActivePing and matched again in
     * onActivityResult.
     */
    protected static final int ACCOUNT_ACTIVE_REQUEST_CODE = 1;

    @Retention(RetentionPolicy.SOURCE)
    protected @interface RequiredField {}


    private static final String TAG = "CreateAccountFragment";

    /**
     * Inflates the form, resolves every view, hides the sections that subclasses asked to hide,
     * and wires the click and focus listeners. The required and hidden lists are filled first,
     * because the hide checks below read mHiddenFields.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_account_fragment, container, false);

        // The Account instance later hashes the password and sends the create request.
        mAuth = new Account(getActivity());
        mRequiredFields = new ArrayList<>();
        // Subclass overrides run here, while the views are not yet resolved, so an override may
        // only change the list.
        updateRequiredFields();

        mHiddenFields = new ArrayList<>();
        updateHiddenFields();

        mContentView = rootView.findViewById(R.id.la_create_account_layout);
        mProgressBar = rootView.findViewById(R.id.la_create_account_progress_bar);

        mInfoView = rootView.findViewById(R.id.la_create_account_label);
        mFacebookView = rootView.findViewById(R.id.la_create_account_facebook_view);
        mUserNameLayout = rootView.findViewById(R.id.la_create_account_user_name_layout);
        mPasswordLayout = rootView.findViewById(R.id.la_create_account_password_layout);
        mPasswordView = rootView.findViewById(R.id.la_create_account_password_view);
        mPasswordReqsTextView = rootView.findViewById(R.id.la_create_account_password_reqs);

        mFirstNameLayout = rootView.findViewById(R.id.la_create_account_first_name_layout);
        mInfixLayout = rootView.findViewById(R.id.la_create_account_infix_layout);
        mLastNameLayout = rootView.findViewById(R.id.la_create_account_last_name_layout);

        // Only the outer name section is hidden; its input fields are still resolved and given
        // focus listeners further down.
        if (mHiddenFields.contains(NAME)) {
            rootView.findViewById(R.id.la_create_account_name_layout).setVisibility(View.GONE);
        }

        mGenderRadioGroup =rootView.findViewById(R.id.la_create_account_gender_radio_group);
        mMaleRadioButton = rootView.findViewById(R.id.la_create_account_gender_radio_button_male);
        mFemaleRadioButton = rootView.findViewById(R.id.la_create_account_gender_radio_button_female);
        GenderOnClickListener genderOnClickListener = new GenderOnClickListener();
        mMaleRadioButton.setOnClickListener(genderOnClickListener);
        mFemaleRadioButton.setOnClickListener(genderOnClickListener);

        mDOBHelper = AAccountDOBHelper.factory(rootView, getActivity(), mLastNameLayout, mFocusChangeListener);

        mPhoneNumberLayout = rootView.findViewById(R.id.la_create_account_phone_text_input_layout);

        if (mHiddenFields.contains(PHONE)) {
            rootView.findViewById(R.id.la_create_account_phone_layout).setVisibility(View.GONE);
        }

        mPostalCodeLayout = rootView.findViewById(R.id.la_create_account_postal_code_text_input_layout);
        mHouseNumberLayout = rootView.findViewById(R.id.la_create_account_house_number_text_input_layout);
        mHouseNumberAdditionLayout = rootView.findViewById(R.id.la_create_account_house_number_addition_text_input_layout);
        mStreetCityTextView = rootView.findViewById(R.id.la_create_account_city_street_text);
        mStreetLayout = rootView.findViewById(R.id.la_create_account_street_text_input_layout);
        mCityLayout = rootView.findViewById(R.id.la_create_account_city_text_input_layout);
        if (mHiddenFields.contains(ADDRESS)) {
            rootView.findViewById(R.id.la_create_account_address_layout).setVisibility(View.GONE);
        }

        // With the Facebook module off, the button view is hidden and mFacebookController stays
        // null, which stopAllRequests and onActivityResult account for.
        if (Modules.getInstance(getContext()).FACEBOOK()) {
            setupFacebookButton();
        } else {
            mFacebookView.setVisibility(View.GONE);
        }

        mTermsTextView = rootView.findViewById(R.id.la_create_account_terms_text);
        mCreateAccountButton = rootView.findViewById(R.id.la_create_account_create_button);
        mCreateAccountButton.setOnClickListener(new CreateAccountButtonHandler());

        // A new form starts with the looked-up address path; showOverrulledAddressInput sets this
        // to true when the lookup fails.
        mOverruledAddress = false;
        mOrderController = new OrderController(getActivity());

        // One shared listener serves every input; it tells them apart by view id in onFocusChange.
        mFocusChangeListener = new FocusChangeListener();
        mUserNameLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);

        mPasswordLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);
        // The requirements hint shows by default; validatePassword hides it while a password error
        // is shown, so the two never show at once.
        mPasswordReqsTextView.setVisibility(View.VISIBLE);

        mFirstNameLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);

        mInfixLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);
        mLastNameLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);

        // A hidden phone section gets no focus listener, so it is never checked on focus loss.
        if (!mHiddenFields.contains(PHONE)) {
            mPhoneNumberLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);
        }

        mPostalCodeLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);
        mHouseNumberLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);
        mHouseNumberAdditionLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);
        mStreetLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);
        mCityLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);

        // Hands the now-created focus listener to the DOB helper, so date inputs also trigger
        // validateInputField when they lose focus.
        mDOBHelper.setFocusChangeLister(mFocusChangeListener);

        return rootView;
    }

    protected AAccountDOBHelper getDateOfBirthHelper() {
        return mDOBHelper;
    }



    /**
     * Builds the terms sentence by placing the two link words into a format string, then finds
     * them again with indexOf to mark their spans. For example, if the text is "Accept A and B"
     * with links "A" and "B", the first span covers 7 to 8 and the second 13 to 14. The movement
     * method makes the spans react to taps.
     */
    protected void setTerms(ClickableSpan userAgreementSpan, ClickableSpan privacySpan) {
        String link1 = getString(R.string.la_create_account_terms_clickable_1);
        String link2 = getString(R.string.la_create_account_terms_clickable_2);
        String terms = getString(R.string.la_create_account_terms, link1, link2);

        int start1 = terms.indexOf(link1);
        int end1 = start1 + link1.length();

        int start2 = terms.indexOf(link2);
        int end2 = start2 + link2.length();

        // A SpannableStringBuilder is used so the spans can be set on the text after it has been
        // built.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(terms);
        sb.setSpan(userAgreementSpan, start1, end1, 0);

        // link 2 may not be present in the terms text
        if (start2 >= 0) {
            sb.setSpan(privacySpan, start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        mTermsTextView.setText(sb);
        mTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The spans are rebuilt on each start, so they always point at the current activity
        // through getActivity and getContext.
        setTerms(getUserAgreementSpan(), getPrivacySpan());
    }

    /**
     * Each tap opens the configured user agreement URL in the in-app browser and passes the stored
     * auth token along.
     */
    protected ClickableSpan getUserAgreementSpan() {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AppBrowser.launchAppBrowser(Config.getInstance(getActivity()).USER_AGREEMENTS_URL(),
                            getContext(), Account.getAuthToken(getContext()));

            }
        };
    }

    /**
     * Same as getUserAgreementSpan, but for the configured privacy policy URL.
     */
    protected ClickableSpan getPrivacySpan() {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                AppBrowser.launchAppBrowser(Config.getInstance(getActivity()).PRIVACY_POLICY_URL(),
                        getContext(), Account.getAuthToken(getContext()));

            }
        };
    }

    /**
     * This method is called in order to update and or add any REQUIRED fields
     * to the dynamic creation of account
     *
     * Overload this and be sure to call super
     */
    protected void updateRequiredFields() {
        // Name, date of birth and address are required by default; validateAll skips any section
        // left out of this list.
        mRequiredFields.add(NAME);
        mRequiredFields.add(DOB);
        mRequiredFields.add(ADDRESS);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops pending address lookups and Facebook requests, so their callbacks do not touch a
        // form that is no longer shown.
        stopAllRequests();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created on attach, which comes before onCreateView, so validatePassword always finds a
        // strength checker once the form exists.
        mPasswordStrength = new PasswordStrengthUtils(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        stopAllRequests();
    }

    /**
     * Both controllers may be null: Facebook is off, or the view was never created.
     */
    private void stopAllRequests() {
        if (mOrderController!=null)
            mOrderController.stop();
        if (mFacebookController!=null)
            mFacebookController.stop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // May be called before onCreateView, which is why removeFeedback checks each field for
        // null. Each time the page becomes visible, old errors are cleared and the keyboard is
        // shown.
        if (isVisibleToUser) {
            removeFeedback();
        }
    }

    @Override
    protected void onScreenViewEvent() {
        // Logs the screen view under three category levels, then a Registration/Start event;
        // onSuccessComplete logs the matching Registration/Complete event.
        HashMap<String, String> dimension = new HashMap<>();
        dimension.put("screenCategory1", "Home");
        dimension.put("screenCategory2", "Login");
        dimension.put("screenCategory3", "Account aanmaken");
        MeasureFactory.screenView(getActivity(), R.string.ga_create_account, dimension);

        HashMap<String, String> event = new HashMap<>();
        event.put("eventCategory", "Registration");
        event.put("eventAction", "Start");

        MeasureFactory.uiInteraction(getActivity(), MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.app_tagging_ga_event, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Undoes any disabled state left over from a request that was still busy when the fragment
        // was paused.
        updateUserInteraction(true);
    }

    /**
     * Sets up the Facebook controller, the callback manager that onActivityResult forwards to, and
     * the button click handler.
     */
    protected void setupFacebookButton() {
        mFacebookController = new FacebookController(getActivity());
        mFacebookView.setVisibility(View.VISIBLE);
        Button facebookButton = mFacebookView.findViewById(R.id.la_create_account_facebook_button);
        mFacebookCallbackManager = CallbackManager.Factory.create();
        facebookButton.setOnClickListener(new OnFacebookButtonClick());
    }

    public View getFacebookView() {
        return mFacebookView;
    }

    /**
     * Draws 32 characters from the allowed set with SecureRandom, then appends a fixed tail of one
     * symbol, one upper-case letter, one lower-case letter and one digit. Every character class is
     * therefore present whatever the random draw gives, and the result is 36 characters long.
     */
    protected String randomFacebookPassword() {
        final SecureRandom SR = new SecureRandom();
        String sMyPossibleChars =
                "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@#$%^&*()_-+=*\\/?><.,+";
        int nPossibleLen = sMyPossibleChars.length();
        StringBuilder sb = new StringBuilder(32);
        for (int nChar = 0; nChar < 32; ++nChar) {
            sb.append(sMyPossibleChars.charAt(SR.nextInt(nPossibleLen)));
        }
        //special requirements fields then append
        sb.append("#aA1");
        return sb.toString();
    }

    /**
     * Prepares the form for a Facebook sign up, filled with the given profile data
     */
    protected void notifyFacebookSignUp(JSONObject fbData) {
        // Prepares the form for a Facebook sign-up. It re-enables input that the Facebook button
        // had disabled, hides the password and Facebook sections, and puts a random password into
        // the hidden field, so validatePassword and createUser handle it like a typed one.
        this.updateUserInteraction(true);
        // From now on createUser also builds Facebook credentials.
        mFacebookConnectSignup = true;
        mFacebookView.setVisibility(View.GONE);
        mPasswordView.setVisibility(View.GONE);
        mInfoView.setText(getResources().getString(R.string.la_create_account_label_facebook_info));

        //when user uses Facebook sign up ...Password is randomly generated
        String rndPwd = randomFacebookPassword();
        mPasswordLayout.getEditText().setText(rndPwd);

        // Only keys present in the profile are copied; the other fields keep whatever the user
        // already typed.
        if (fbData!=null) {
            if (fbData.has("email"))
                mUserNameLayout.getEditText().setText(fbData.optString("email"));
            if (fbData.has("first_name"))
                mFirstNameLayout.getEditText().setText(fbData.optString("first_name"));
            if (fbData.has("middle_name"))
                mInfixLayout.getEditText().setText(fbData.optString("middle_name"));
            if (fbData.has("last_name"))
                mLastNameLayout.getEditText().setText(fbData.optString("last_name"));
            // Only the exact values "male" and "female" check a button. setChecked does not go
            // through GenderOnClickListener, so mSelectedGenderViewId stays unchanged.
            if (fbData.has("gender")) {
                if (fbData.optString("gender").equals("male"))
                    mMaleRadioButton.setChecked(true);
                else if (fbData.optString("gender").equals("female"))
                    mFemaleRadioButton.setChecked(true);
            }
        }
    }

    /**
     * Starts a lookup only when a postal code or house number field loses focus and both fields
     * hold text. The LookupListener is passed false, so a successful lookup only fills the address
     * and does not submit.
     */
    protected void validateAdres(boolean hasDataFocus) {
        String postalCode = mPostalCodeLayout.getEditText().getText().toString().trim();
        String housenumber = mHouseNumberLayout.getEditText().getText().toString();

        if (!hasDataFocus && postalCode.length() > 0 && housenumber.length() > 0) {
            mOrderController.lookupAddress(postalCode, housenumber, new LookupListener(false));
        }
    }

    /**
     * Clears every field error and shows the keyboard. Null checks allow calls before the views
     * exist.
     */
    protected void removeFeedback() {
        if (mUserNameLayout!=null) {
            mUserNameLayout.setError(null);
        }

        if (mPasswordLayout!=null) {
            mPasswordLayout.setError(null);
            // Brings back the password hint that validatePassword hides while an error is shown.
            mPasswordReqsTextView.setVisibility(View.VISIBLE);
        }

        if (mFirstNameLayout!=null) {
            mFirstNameLayout.setError(null);
        }

        if (mInfixLayout!=null) {
            mInfixLayout.setError(null);
        }

        if (mLastNameLayout!=null) {
            mLastNameLayout.setError(null);
        }

        if (mDOBHelper!=null) {
            mDOBHelper.clearFeedBack();
        }

        if (mPostalCodeLayout!=null) {
            mPostalCodeLayout.setError(null);
        }

        if (mHouseNumberLayout!=null) {
            mHouseNumberLayout.setError(null);
        }

        if (mHouseNumberAdditionLayout!=null) {
            mHouseNumberAdditionLayout.setError(null);
        }

        if (mStreetLayout!=null) {
            mStreetLayout.setError(null);
        }

        if (mCityLayout!=null) {
            mCityLayout.setError(null);
        }

        // The keyboard goes to the first failed field from the last validation pass, or to the
        // username field if none is recorded.
        if (mErrorFocusView != null) {
            Utils.showKeyboard(getActivity(), mErrorFocusView);
        }
        else {
            Utils.showKeyboard(getActivity(), mUserNameLayout);
        }
    }

    /**
     * Maps an input's view id to its validator, with feedback on, and returns its result. Any
     * date-of-birth input, its layout or the calendar button runs validateDOB; an unknown id
     * returns false and changes nothing.
     */
    protected boolean validateInputField(int id) {
        if (id == R.id.la_create_account_user_name_edit_text) {
            return validateUserName(true);
        } else if (id == R.id.la_create_account_password_edit_text) {
            return validatePassword(true);
        } else if (id == R.id.la_create_account_first_name_edit_text) {
            return validateFirstName(true);
        } else if (id == R.id.la_create_account_infix_edit_text) {
            return validateInfix(true);
        } else if (id == R.id.la_create_account_last_name_edit_text) {
            return validateLastName(true);
        } else if (id == R.id.la_create_account_phone_edit_text) {
            return validatePhoneNumber(true);
        } else if (id == R.id.la_create_account_postal_code_edit_text) {
            return validatePostalCode(true);
        } else if (id == R.id.la_create_account_house_number_edit_text) {
            return validateHouseNumber(true);
        } else if (id == R.id.la_create_account_house_number_addition_edit_text) {
            return validateHouseNumberAddition(true);
        } else if (id == R.id.la_create_account_street_edit_text) {
            return validateStreet(true);
        } else if (id == R.id.la_create_account_city_edit_text) {
            return validateCity(true);
        } else if (id == R.id.la_create_account_dob_edit_text
                || id == R.id.la_create_account_dob_year_input
                || id == R.id.la_create_account_dob_day_input
                || id == R.id.la_create_account_dob_month_input
                || id == R.id.la_create_account_dob_year_input_layout
                || id == R.id.la_create_account_dob_calender_button
                || id == R.id.la_create_account_phone_edit_text
                || id == R.id.la_create_account_phone_text_input_layout) {
            // Runs validateDOB, which shows its feedback through the DOB helper.
            return validateDOB(true);
        } return false;
    }


    /**
     * Keeps only the first failing view of a validation pass, so focus goes to the topmost error
     * in validateAll's order; validateAll resets the field at the start of each pass.
     */
    protected void setErrorFocusEditText(View errorFocus) {
        if (mErrorFocusView == null) {
            mErrorFocusView =errorFocus;
        }
    }

    /**
     * An empty username fails with a "required" message, a non-email fails with a "not valid"
     * message, and a valid email clears the error. With doFeedback false, only the result is
     * returned.
     */
    protected boolean validateUserName(boolean doFeedback) {
        String outputString;
        outputString = mUserNameLayout.getEditText().getText().toString();
        if (outputString.length() == 0) {
            if (doFeedback) {
                mUserNameLayout.setError(getString(R.string.la_create_account_username_required));
                setErrorFocusEditText(mUserNameLayout.getEditText());
            }
            return false;
        } else {
            if (!com.evvorix.stdlib.Validate.isEmail(outputString)) {
                if (doFeedback) {
                    mUserNameLayout.setError(getString(R.string.la_create_account_username_not_valid));
                    setErrorFocusEditText(mUserNameLayout.getEditText());
                }
                return false;
            } else {
                if (doFeedback) {
                    mUserNameLayout.setError(null);
                }
            }
        }
        return true;
    }

    /**
     * Fails when calculateStrength scores below 4. For example, a score of 3 shows the error and
     * hides the hint, while 4 clears the error and shows the hint again.
     */
    protected boolean validatePassword(boolean doFeedback) {
        String password = mPasswordLayout.getEditText().getText().toString();
        if (mPasswordStrength.calculateStrength(password) < 4) {
            if (doFeedback) {
                mPasswordLayout.setError(getString(R.string.la_create_account_password_feedback));
                mPasswordReqsTextView.setVisibility(View.GONE);
                setErrorFocusEditText(mPasswordLayout.getEditText());
            }
            return false;
        } else {
            if (doFeedback) {
                mPasswordLayout.setError(null);
                mPasswordReqsTextView.setVisibility(View.VISIBLE);
            }
        }
        return true;
    }

    /**
     * Same pattern as validateUserName: an empty first name shows "required", a value that
     * Validate.isFirstName rejects shows "not valid", and anything else clears the error.
     */
    protected boolean validateFirstName(boolean doFeedback) {
        String outputString;
        outputString = mFirstNameLayout.getEditText().getText().toString();
        if (outputString.length() == 0) {
            if (doFeedback) {
                mFirstNameLayout.setError(getResources().getString(R.string.la_create_account_firstname_required));
                setErrorFocusEditText(mFirstNameLayout.getEditText());
            }
            return false;
        } else {
            if (!com.evvorix.stdlib.Validate.isFirstName(outputString)) {
                if (doFeedback) {
                    mFirstNameLayout.setError(getResources().getString(R.string.la_create_account_firstname_not_valid));
                    setErrorFocusEditText(mFirstNameLayout.getEditText());
                }
                return false;
            } else {
                if (doFeedback) {
                    mFirstNameLayout.setError(null);
                }
            }
        }

        return true;
    }

    /**
     * Phone is optional: an empty field clears the error and passes, and a filled field must match
     * the Dutch phone format checked by Validate.isPhoneNumberNL.
     */
    protected boolean validatePhoneNumber(boolean doFeedback) {
        String outputString;
        outputString = mPhoneNumberLayout.getEditText().getText().toString();
        if (outputString.length() > 0) {
            if (com.evvorix.stdlib.Validate.isPhoneNumberNL(outputString)) {
                mPhoneNumberLayout.setError(null);
                return true;
            } else {
                mPhoneNumberLayout.setErrorEnabled(true);
                mPhoneNumberLayout.setError(getResources().getString(com.evvorix.loyaltyapp.R.string.la_account_edit_phonenumber_not_valid));
                setErrorFocusEditText(mPhoneNumberLayout.getEditText());
                return false;
            }
        } else {
            mPhoneNumberLayout.setError(null);
            return true;
        }
    }

    /**
     * Infix is optional: an empty value passes, and a non-empty value must pass Validate.isInfix.
     */
    protected boolean validateInfix(boolean doFeedback) {
        String outputString;
        outputString = mInfixLayout.getEditText().getText().toString();
        if (!com.evvorix.stdlib.Validate.isInfix(outputString) && outputString.length() != 0) {
            if (doFeedback) {
                mInfixLayout.setError(getResources().getString(R.string.la_create_account_infix_not_valid));
                setErrorFocusEditText(mInfixLayout.getEditText());
            }
            return false;
        } else {
            mInfixLayout.setError(null);
        }
        return true;
    }

    /**
     * Same pattern as validateFirstName, using Validate.isLastName.
     */
    protected boolean validateLastName(boolean doFeedback) {
        String outputString;
        outputString = mLastNameLayout.getEditText().getText().toString();
        if (outputString.length() == 0) {
            if (doFeedback) {
                mLastNameLayout.setError(getResources().getString(R.string.la_create_account_lastname_required));
                setErrorFocusEditText(mLastNameLayout.getEditText());
            }
            return false;
        } else {
            if (!com.evvorix.stdlib.Validate.isLastName(outputString)) {
                if (doFeedback) {
                    mLastNameLayout.setError(getResources().getString(R.string.la_create_account_lastname_not_valid));
                    setErrorFocusEditText(mLastNameLayout.getEditText());
                }
                return false;
            } else {
                if (doFeedback) {
                    mLastNameLayout.setError(null);
                }
            }
        }
        return true;
    }

    /**
     * Trims spaces before checking, so a postal code with spaces around it counts as filled; the
     * value must pass Validate.isPostalCodeNL.
     */
    protected boolean validatePostalCode(boolean doFeedback) {
        String outputString;
        outputString = mPostalCodeLayout.getEditText().getText().toString().trim();
        if (outputString.length() == 0) {
            if (doFeedback) {
                mPostalCodeLayout.setError(getResources().getString(R.string.la_create_account_postal_code_required));
                setErrorFocusEditText(mPostalCodeLayout.getEditText());
            }
            return false;
        }
        else {
            if (!com.evvorix.stdlib.Validate.isPostalCodeNL(outputString)) {
                if (doFeedback) {
                    mPostalCodeLayout.setError(getResources().getString(R.string.la_create_account_postal_code_not_valid));
                    setErrorFocusEditText(mPostalCodeLayout.getEditText());
                }
                return false;
            } else {
                if (doFeedback) {
                    mPostalCodeLayout.setError(null);
                }
            }
        }
        return true;
    }

    /**
     * Required, and it must pass Validate.isHouseNumberOnly; letters that follow the number belong
     * in the addition field.
     */
    protected boolean validateHouseNumber(boolean doFeedback) {
        String outputString;
        outputString = mHouseNumberLayout.getEditText().getText().toString();
        if (outputString.length() == 0) {
            if (doFeedback) {
                mHouseNumberLayout.setError(getResources().getString(R.string.la_create_account_housenumber_required));
                setErrorFocusEditText(mHouseNumberLayout.getEditText());
            }
            return false;
        }
        else {
            if (!com.evvorix.stdlib.Validate.isHouseNumberOnly(outputString)) {
                if (doFeedback) {
                    mHouseNumberLayout.setError(getResources().getString(R.string.la_create_account_housenumber_not_valid));
                    setErrorFocusEditText(mHouseNumberLayout.getEditText());
                }
                return false;
            } else {
                if (doFeedback) {
                    mHouseNumberLayout.setError(null);
                }
            }
        }
        return true;
    }

    /**
     * The addition is optional and only checked when it has text.
     */
    protected boolean validateHouseNumberAddition(boolean doFeedback) {
        String outputString;
        outputString = mHouseNumberAdditionLayout.getEditText().getText().toString();
        if (outputString.length() != 0 && !com.evvorix.stdlib.Validate.isHouseNumberAddition(outputString)) {
            if (doFeedback) {
                mHouseNumberAdditionLayout.setError(getResources().getString(R.string.la_create_account_housenumber_addition_not_valid));
                setErrorFocusEditText(mHouseNumberAdditionLayout.getEditText());
            }
            return false;
        } else {
            if (doFeedback) {
                mHouseNumberAdditionLayout.setError(null);
            }
        }
        return true;
    }

    /**
     * Required. After a successful lookup this field holds the returned street, even though the
     * field is hidden.
     */
    protected boolean validateStreet(boolean doFeedback) {
        String outputString;
        outputString = mStreetLayout.getEditText().getText().toString();
        if (outputString.length() == 0) {
            if (doFeedback) {
                mStreetLayout.setError(getResources().getString(R.string.la_create_account_street_required));
                setErrorFocusEditText(mStreetLayout.getEditText());
            }
            return false;
        }
        else {
            if (!com.evvorix.stdlib.Validate.isStreet(outputString)) {
                if (doFeedback) {
                    mStreetLayout.setError(getResources().getString(R.string.la_create_account_street_not_valid));
                    setErrorFocusEditText(mStreetLayout.getEditText());
                }
                return false;
            } else {
                if (doFeedback) {
                    mStreetLayout.setError(null);
                }
            }
        }
        return true;
    }

    /**
     * Same pattern as validateStreet, using Validate.isCity.
     */
    protected boolean validateCity(boolean doFeedback) {
        String outputString;
        outputString = mCityLayout.getEditText().getText().toString();
        if (outputString.length() == 0) {
            if (doFeedback) {
                mCityLayout.setError(getResources().getString(R.string.la_create_account_city_required));
                setErrorFocusEditText(mCityLayout.getEditText());
            }
            return false;
        } else {
            if (!com.evvorix.stdlib.Validate.isCity(outputString)) {
                if (doFeedback) {
                    mCityLayout.setError(getResources().getString(R.string.la_create_account_city_not_valid));
                    setErrorFocusEditText(mCityLayout.getEditText());
                }
                return false;
            } else {
                if (doFeedback) {
                    mCityLayout.setError(null);
                }
            }
        }
        return true;
    }

    /**
     * The DOB helper shows its own error messages; here only the first-error view is recorded.
     * Without a helper, the date counts as valid.
     */
    protected boolean validateDOB(boolean doFeedback) {
        if (mDOBHelper != null) {
            if (!mDOBHelper.validateDate()) {
                if (doFeedback) {
                    setErrorFocusEditText(mDOBHelper.getFocusChangedView());
                }
                return false;
            } else {
                if (doFeedback) {
                    mDOBHelper.clearFeedBack();
                }
            }
        }

        return true;
    }

    /**
     * Runs every section's checks and ANDs the results. Non-short-circuit & is used so each
     * validator runs and shows its own error even after an earlier one failed. For example, with
     * an empty username and a bad last name, both fields show errors, and the username becomes
     * mErrorFocusView because it is checked first.
     */
    protected boolean validateAll(boolean doFeedback) {
        boolean allValidatesOk = true;
        // Resetting this field lets setErrorFocusEditText record the first failure of this pass,
        // not a leftover from an earlier one.
        mErrorFocusView = null;

        allValidatesOk = allValidatesOk & validateUserName(doFeedback);
        allValidatesOk = allValidatesOk & validatePassword(doFeedback);
        if (mRequiredFields.contains(NAME)) {
            allValidatesOk = allValidatesOk & validateFirstName(doFeedback) & validateInfix(doFeedback)
                    & validateLastName(doFeedback);
        }

        if (mRequiredFields.contains(DOB)) {
            allValidatesOk = allValidatesOk & validateDOB(doFeedback);
        }

        if (mRequiredFields.contains(ADDRESS)) {
            allValidatesOk = allValidatesOk & validatePostalCode(doFeedback)
                    & validateHouseNumber(doFeedback) & validateHouseNumberAddition(doFeedback)
                    & validateStreet(doFeedback) & validateCity(doFeedback);
        }

        // Phone is checked whatever the required list says; an empty value passes.
        allValidatesOk = allValidatesOk & validatePhoneNumber(doFeedback);

        return allValidatesOk;
    }

    /**
     * Used when the lookup fails or returns "null". It clears and unlocks the street and city
     * fields so the user can type them, shows the "address not found" line, and validates both at
     * once, so the empty fields show "required" right away.
     */
    protected void showOverrulledAddressInput() {
        mStreetLayout.getEditText().setText("");
        mCityLayout.getEditText().setText("");
        mStreetLayout.getEditText().setEnabled(true);
        mCityLayout.getEditText().setEnabled(true);
        mStreetLayout.setVisibility(View.VISIBLE);
        mCityLayout.setVisibility(View.VISIBLE);
        mStreetCityTextView.setText(getString(R.string.la_create_account_address_not_found));
        mStreetCityTextView.setVisibility(View.VISIBLE);
        mOverruledAddress = true;

        validateStreet(true);
        validateCity(true);
    }

    /**
     * Passing true hides the progress bar and turns input back on; passing false shows the
     * progress bar and blocks the content while a request runs.
     */
    protected void updateUserInteraction(boolean enable) {
        mProgressBar.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
        Utils.disableUserInteraction(mContentView, !enable);
    }

    /**
     * Copies the form into a new PersonModel and builds the password credentials, plus the
     * Facebook credentials when this is a Facebook sign-up. It is called only after validateAll
     * has passed.
     */
    protected void createUser() {
        mPerson = new PersonModel();
        //update person model
        mPerson.setName(mFirstNameLayout.getEditText().getText().toString(),
                mInfixLayout.getEditText().getText().toString(),
                mLastNameLayout.getEditText().getText().toString());

        // A hidden or empty phone field leaves the phone number unset on the person.
        if (!mHiddenFields.contains(PHONE) && mPhoneNumberLayout.getEditText().length() > 0) {
            mPerson.setPhoneNumber(mPhoneNumberLayout.getEditText().getText().toString());
        }

        // The gender code defaults to 2 when no button is checked; male becomes 0 and female
        // becomes 1.
        mPerson.setGender(2);

        if (mMaleRadioButton.isChecked()) {
            mPerson.setGender(0);
        } else if (mFemaleRadioButton.isChecked()) {
            mPerson.setGender(1);
        }

        // The address is set only when a postal code was entered. The house number is stripped of
        // all non-digits before parsing, so "12a" becomes 12, and the addition is sent separately.
        if (!mPostalCodeLayout.getEditText().getText().toString().isEmpty()) {
            mPerson.setAddress(mStreetLayout.getEditText().getText().toString(),
                    Integer.parseInt(mHouseNumberLayout.getEditText().getText().toString().replaceAll("[\\D]", "")),
                    mHouseNumberAdditionLayout.getEditText().getText().toString(),
                    mPostalCodeLayout.getEditText().getText().toString(),
                    mCityLayout.getEditText().getText().toString());
        }

        // If the DOB helper cannot parse the date, the error is printed and the person keeps no
        // date of birth.
        try {
            if (mDOBHelper.getDate() != null) {
                mPerson.setDateOfBirth(mDOBHelper.getDate());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        mPerson.setEmail(mUserNameLayout.getEditText().getText().toString());
        // Tells the backend whether street and city were typed by the user instead of coming from
        // the lookup.
        mPerson.setOverruledAddress(mOverruledAddress);

        //update credentials
        mCredentials = new Credentials();
        List misc = new ArrayList<>();
        CredentialsPassword credentialsPassword = new CredentialsPassword();
        credentialsPassword.username = mUserNameLayout.getEditText().getText().toString();
        // The password is hashed with the username and hash function id 1 before it leaves the
        // fragment; the id must match the hashFunctionId set on the next line.
        credentialsPassword.passwordHash = mAuth.hashPassword(mPasswordLayout.getEditText().getText().toString(), mUserNameLayout.getEditText().getText().toString(), 1);
        credentialsPassword.hashFunctionId = 1;
        misc.add(credentialsPassword);
        mCredentials.type = "password";
        mCredentials.misc = misc;

        // The Facebook id and tokens are read from FacebookController's stored values for this
        // context.
        if (mFacebookConnectSignup) {
            //create credentials for facebook
            mFacebookCredentials = new Credentials();
            List miscFacebook = new ArrayList<>();
            CredentialsFacebook credentialsFacebook = new CredentialsFacebook(FacebookController.getFBId(getContext()),
                    FacebookController.getFBAuthToken(getContext()),
                    FacebookController.getFBTokenForBusiness(getContext()));
            miscFacebook.add(credentialsFacebook);
            mFacebookCredentials.type = "facebook";
            mFacebookCredentials.misc = miscFacebook;
        }
    }

    /**
     * Decides whether the address still needs a lookup before submitting. If postal code and house
     * number are filled and the street and city fields are visible and filled, it submits at once.
     * If one of the two inputs is empty, it submits so validation can report it.
     */
    protected void checkAddressOnSubmit() {
        String postalCode = mPostalCodeLayout.getEditText().getText().toString();
        String houseNumber = mHouseNumberLayout.getEditText().getText().toString();

        if (postalCode.length() > 0 && houseNumber.length() > 0) {
            if (mStreetLayout.getVisibility() == View.VISIBLE && mStreetLayout.getEditText().getText().toString().length() > 0
                    && mCityLayout.getVisibility() == View.VISIBLE && mCityLayout.getEditText().getText().toString().length() > 0) {
                submitAccount();
            } else {
                // The lookup runs with onSave true, so a successful reply submits the form. A
                // failed lookup only opens the manual street and city fields, and the user has to
                // press create again.
                mOrderController.lookupAddress(postalCode, houseNumber, new LookupListener(true));
            }
        }
        else {
            submitAccount();
        }
    }

    /**
     * On success, account creation starts; otherwise focus moves to the first field that
     * validateAll recorded as failing.
     */
    protected void submitAccount() {
        if (validateAll(true)) {
            createAccountValidationSuccess();
        } else {
            mErrorFocusView.requestFocus();
        }
    }

    protected void createAccountValidationSuccess() {
        // Input stays disabled until one of CreateAccountHandler's callbacks turns it back on.
        updateUserInteraction(false);
        createUser();
        mAuth.createAccount(mPerson, mCredentials, mFacebookCredentials, new CreateAccountHandler());
    }

    /**
     * Starts the activation screen with the new account id, username and password as extras. The
     * intent goes through LinkingFactory, and the result comes back under
     * ACCOUNT_ACTIVE_REQUEST_CODE.
     */
    public void toAccountActivePing(PersonModel person, String username, String password) {
        Intent intent = new Intent(getContext(), AccountActiveActivity.class);
        intent.putExtra("AccountIdTag", person.getAccountId());
        intent.putExtra("UserNameTag", username);
        intent.putExtra("PasswordTag", password);
        // The request is started on the host activity rather than on this fragment.
        getActivity().startActivityForResult(LinkingFactory.getIntent(getContext(), intent), ACCOUNT_ACTIVE_REQUEST_CODE);
    }

    /**
     * Handles the activation screen's result and forwards any other result to the Facebook
     * callback manager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACCOUNT_ACTIVE_REQUEST_CODE) {
            // A successful activation closes the host activity; any other result switches the
            // register pager to its login page, if that pager exists in the host layout.
            if (resultCode == Activity.RESULT_OK) {
                getActivity().finish();
            } else {
                ViewPager loginViewPager = (ViewPager) getActivity().findViewById(R.id.la_register_view_pager);
                if (loginViewPager != null) {
                    loginViewPager.setCurrentItem(RegisterActivity.LOGIN);
                }
            }
        }
        // The result is forwarded only while this page is visible, so the Facebook login result
        // reaches this fragment's callback manager and not some other page.
        if (mFacebookCallbackManager!=null && this.getUserVisibleHint())
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The backend sends back a person whose non-empty name, infix, last name or postal code values
     * mark fields it rejected. Each such field gets a "not valid" error; if none of the four is
     * set, a general error toast is shown instead.
     */
    protected void validateWithPersonErrors(PersonModel person) {
        boolean unknownErrorOccurred = true;

        if (person.getFirstName() != null && person.getFirstName().length() != 0) {
            mFirstNameLayout.setError(getString(R.string.la_create_account_firstname_not_valid));
            unknownErrorOccurred = false;
        }

        if (person.getInfix() != null && person.getInfix().length() != 0) {
            mInfixLayout.setError(getString(R.string.la_create_account_infix_not_valid));
            unknownErrorOccurred = false;
        }

        if (person.getLastName() != null && person.getLastName().length() != 0) {
            mLastNameLayout.setError(getString(R.string.la_create_account_lastname_not_valid));
            unknownErrorOccurred = false;
        }

        if (person.getPostalCode() != null && person.getPostalCode().length() != 0) {
            mPostalCodeLayout.setError(getString(R.string.la_create_account_postal_code_not_valid));
            unknownErrorOccurred = false;
        }

        if (unknownErrorOccurred) {
            Toast.makeText(getActivity(), R.string.la_error_an_unknown_error_occured, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This method is called in order to update and or add any HIDDEN fields
     * to the dynamic creation of account
     */
    protected void updateHiddenFields() {
    }

    // --------------------------------------------------------------------------------
    // On Click Listeners
    // --------------------------------------------------------------------------------

    protected class CreateAccountButtonHandler implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Logs the button tap and hides the keyboard before the address check, which may lead
            // to a lookup request or to submitAccount.
            MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_create_account_create_button);
            Utils.hideKeyboard(getActivity(), view);
            checkAddressOnSubmit();
        }
    }

    /**
     * Starts Facebook login. Input is disabled during the connect attempt; this handler turns it
     * back on only through notifyFacebookSignUp.
     */
    public class OnFacebookButtonClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            //first look if there a FBLogin if so show view and ask to connect
            MeasureFactory.uiInteraction(getActivity(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_label_facebook_login,
                    getString(R.string.ga_category_create_account), getString(R.string.ga_action_cta_click),
                    getString(R.string.ga_label_facebook_login));

            Utils.hideKeyboard(getActivity(), mFacebookView);
            updateUserInteraction(false);
            // connect reports one of three outcomes. Completed means an account is linked and the
            // screen can close, failed shows the message, and no login found falls through to
            // checkConnect to decide between a "linked already" notice and a Facebook-prefilled
            // sign-up.
            mFacebookController.connect(CreateAccountFragment.this, mFacebookCallbackManager, new FacebookController.OnFacebookConnect() {
                @Override
                public void onCompleted() {
                    // The attachment check keeps a late callback from calling finish on an
                    // activity this fragment no longer belongs to.
                    if (isAdded() && getActivity() != null)
                        getActivity().finish();
                }

                @Override
                public void onFailed(String message) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNoLoginFound(final JSONObject fbData) {
                    //"already connected to six account"
                    mFacebookController.checkConnect(new FacebookController.OnCheckConnect() {
                                                 // The Facebook account is already linked to an
                                                 // account, so only a notice dialog is shown and the
                                                 // form is not prefilled.
                                                 @Override
                                                 public void onCompleted() {
                                                     //show dialog to let it know that this account is already connected to six account

                                                     final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
                                                     // OK only closes the dialog.
                                                     dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                                                         @Override
                                                         public void onClick() {
                                                             dialog.dismiss();
                                                         }
                                                     });
                                                     dialog.setTitle("Facebook");
                                                     dialog.setMessage("Facebook account is al gekoppeld aan een account");
                                                     dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                                                 }

                                                                @Override
                                                                public void onFailed() {
                                                                    // Not linked yet, so the form switches to Facebook
                                                                    // sign-up with the profile data from the connect
                                                                    // step, provided the fragment is still attached.
                                                                    if (isAdded())
                                                                        notifyFacebookSignUp(fbData);
                                                                }
                                                            }

                    );

                }

            });
        }
    };



    /**
     * Lets a second tap on the checked gender button uncheck it. Tapping an unchecked male button
     * records its id; tapping it again matches the stored id, so the id is reset to -1 and
     * clearCheck unchecks the group. Because the button is then no longer checked, the id stays
     * -1.
     */
    private class GenderOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.la_create_account_gender_radio_button_male) {
                // The button's own tap has already checked it, so clearCheck is needed to undo
                // that check.
                if (id == mSelectedGenderViewId) {
                    mSelectedGenderViewId = -1;
                    mGenderRadioGroup.clearCheck();
                }
                // Recorded only when the button ends up checked, so after a deselect the stored id
                // stays at -1.
                if (mMaleRadioButton.isChecked()) {
                    mSelectedGenderViewId = id;
                }
            } else if (id == R.id.la_create_account_gender_radio_button_female) {
                if (id == mSelectedGenderViewId) {
                    mSelectedGenderViewId = -1;
                    mGenderRadioGroup.clearCheck();
                }
                if (mFemaleRadioButton.isChecked()) {
                    mSelectedGenderViewId = id;
                }
            }

        }
    }

    // --------------------------------------------------------------------------------
    // Callbacks
    // --------------------------------------------------------------------------------

    public class FocusChangeListener implements View.OnFocusChangeListener {

        /**
         * Postal code and house number changes go to validateAdres on both focus gain and focus
         * loss, and validateAdres itself ignores the gain. On focus loss, the field that left
         * focus is then validated through validateInputField.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int viewId = v.getId();
            if (viewId == R.id.la_create_account_postal_code_edit_text
                    || viewId == R.id.la_create_account_house_number_edit_text) {
                validateAdres(hasFocus);
            }

            if (!hasFocus) {
                ViewParent viewParent = v.getParent();
                // When the view sits directly in a TextInputLayout, the id is taken from that
                // layout's EditText, so validateInputField gets the id it knows.
                if (viewParent != null && viewParent instanceof TextInputLayout) {
                    viewId = ((TextInputLayout) viewParent).getEditText().getId();
                }
                validateInputField(viewId);
            }
        }
    }

    /**
     * Receives address lookup results. Focus-triggered lookups are created with mOnSave false;
     * checkAddressOnSubmit creates them with true, so a good result goes on to submit.
     */
    protected class LookupListener implements OrderController.LookUpAddressListener {
        protected boolean mOnSave = false;

        public LookupListener(Boolean onSave) {
            mOnSave = onSave;
        }

        @Override
        public void onFailed(String error) {
            // A failed lookup lets the user type street and city by hand; it does not submit.
            showOverrulledAddressInput();
        }

        @Override
        public void onCompleted(String street, String city) {
            // Results that arrive after the fragment was removed are ignored.
            if (isAdded()) {
                // The literal text "null" for street or city is treated as address not found.
                if (street.equals("null") || city.equals("null")) {
                    showOverrulledAddressInput();
                } else {
                    // A found address is stored in the hidden and locked street and city fields,
                    // so validateStreet and validateCity still pass, and createUser still reads
                    // them.
                    mStreetLayout.getEditText().setText(street);
                    mCityLayout.getEditText().setText(city);
                    mStreetLayout.getEditText().setEnabled(false);
                    mCityLayout.getEditText().setEnabled(false);
                    mStreetLayout.setVisibility(View.GONE);
                    mCityLayout.setVisibility(View.GONE);

                    String houseNumber = mHouseNumberLayout.getEditText().getText().toString();
                    String houseNumberAddition = mHouseNumberAdditionLayout.getEditText().getText().toString();
                    // Builds the summary line, with the addition glued to the number. For example,
                    // street "Kerkstraat", number "12", addition "b" and city "Utrecht" give
                    // "Kerkstraat 12b, Utrecht"; without an addition the line reads "Kerkstraat
                    // 12, Utrecht".
                    if (houseNumberAddition.length() == 0) {
                        mStreetCityTextView.setText(String.format("%s %s, %s", street, houseNumber, city));
                    } else {
                        mStreetCityTextView.setText(String.format("%s %s%s, %s", street, houseNumber, houseNumberAddition, city));
                    }
                    mStreetCityTextView.setVisibility(View.VISIBLE);
                    // Resets any earlier manual-entry state, so the person is sent as using the
                    // looked-up address.
                    mOverruledAddress = false;

                    // Only a lookup started by the create button continues into submitAccount.
                    if (mOnSave) {
                        submitAccount();
                    }
                }
            }
        }
    }

    /**
     * Maps the four createAccount outcomes to UI. A request failure shows an alert with the error
     * text, rejected fields get inline errors, success shows a confirmation that leads to
     * activation, and rate limiting briefly locks the create button.
     */
    public class CreateAccountHandler implements SXAuth.SXAuthCreateAccountResponse {

        @Override
        public void onFailed(String error) {
            // Each outcome turns input back on first, because createAccountValidationSuccess
            // turned it off.
            updateUserInteraction(true);

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            // The backend's error text is shown as is in the dialog body.
            dialog.setMessage(error);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onErrorComplete(PersonModel person) {
            // A null person means no field detail came back, so only a general error toast is
            // shown.
            updateUserInteraction(true);
            if (person != null) {
                validateWithPersonErrors(person);
            } else {
                Toast.makeText(getActivity(), R.string.la_error_an_unknown_error_occured, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onSuccessComplete(final PersonModel person) {
            // After the completion events are logged, a confirmation dialog is shown; its OK
            // button leads on to the activation screen.
            updateUserInteraction(true);

            MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.ga_create_account_completed);
            HashMap<String, String> event = new HashMap<>();
            event.put("eventCategory", "Registration");
            event.put("eventAction", "Complete");
            // The label tells Facebook sign-ups apart from password sign-ups, based on the person
            // the backend returned.
            event.put("eventLabel", person.isConnectedToFacebook() ? "Facebook" : "Own");

            MeasureFactory.uiInteraction(getActivity(), MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.app_tagging_ga_event, event);

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());

            // Username and password are read from the form when OK is tapped, not when the reply
            // arrived.
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    String username = mUserNameLayout.getEditText().getText().toString();
                    String password = mPasswordLayout.getEditText().getText().toString();
                    toAccountActivePing(person, username, password);
                }
            });

            dialog.setTitle(getResources().getString(R.string.la_create_account_dialog_created_title));
            dialog.setMessage(getResources().getString(R.string.la_create_account_dialog_created_message));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onServerRateLimited() {
            // The create button is disabled for 30000 ms, or 30 seconds, while the rest of the
            // form is usable again.
            Toast.makeText(getContext(), R.string.la_create_account_error_server_busy, Toast.LENGTH_LONG).show();
            updateUserInteraction(true);
            mCreateAccountButton.setEnabled(false);

            // Re-enable the button after 30 seconds
            Handler handler = new Handler();
            // The delayed task runs on the Handler's thread looper and only enables the button
            // again if the view field is still set.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mCreateAccountButton != null)
                        mCreateAccountButton.setEnabled(true);
                }
            }, 30000);
        }
    }
}
