/*
 * Lets the user edit the loaded person's first name, infix, last name and gender, then sends the
 * change through PersonController. onCreateView binds the views and fills them from the cached
 * person through setInputFields. It then validates each text field when that field loses focus.
 * The hosting activity must call setCustomActionBar before the view is created, because
 * updateUserInteraction enables or disables those action views. The done view runs saveEdit, which
 * locks the form, validates it, builds a new PersonModel and hands it to updatePerson;
 * UpdatePersonListener then either unlocks the form and shows an error dialog, or shows a toast
 * and finishes the activity.
 */
package com.evvorix.loyaltyapp.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.R;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.six.person.model.PersonModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.Validate;

import java.util.HashMap;

public class AccountEditNameFragment extends BaseFragment {

    protected View mDoneActionView, mCancelActionView;
    protected TextInputLayout mFirstNameLayout, mInfixLayout, mLastNameLayout;
    protected RadioGroup mGenderRadioGroup;
    protected RadioButton mMaleRadioButton, mFemaleRadioButton;
    protected PersonController mPersonController;
    /**
     * View id of the gender button that was checked before the current click, or -1 when none is
     * checked; GenderOnClickListener compares the clicked id against it so that a second tap on
     * the same button clears the choice.
     */
    private int mSelectedGenderViewId = -1;
    protected PersonModel mPerson;
    protected LinearLayout mContentView;
    protected ProgressBar mProgressBar;
    protected ScrollView mScrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentRoot = inflater.inflate(R.layout.account_edit_name_fragment, container, false);
        mProgressBar = fragmentRoot.findViewById(R.id.la_account_edit_progressbar);
        mContentView = fragmentRoot.findViewById(R.id.la_account_edit_contentview);
        mScrollView = fragmentRoot.findViewById(R.id.la_account_edit_scrollview);
        mFirstNameLayout = fragmentRoot.findViewById(R.id.la_account_edit_firstname_layout);
        mInfixLayout = fragmentRoot.findViewById(R.id.la_account_edit_infix_layout);
        mLastNameLayout = fragmentRoot.findViewById(R.id.la_account_edit_lastname_layout);
        mGenderRadioGroup = fragmentRoot.findViewById(R.id.la_account_edit_gender_group);
        mMaleRadioButton = fragmentRoot.findViewById(R.id.la_account_edit_gender_male);
        mFemaleRadioButton = fragmentRoot.findViewById(R.id.la_account_edit_gender_female);
        // One listener serves both buttons and tells them apart by view id.
        GenderOnClickListener genderOnClickListener = new GenderOnClickListener();
        mMaleRadioButton.setOnClickListener(genderOnClickListener);
        mFemaleRadioButton.setOnClickListener(genderOnClickListener);
        mPersonController = new PersonController(getActivity(), new ErrorLocalization());
        // mPerson may be null. setInputFields then leaves the fields empty, and saveEdit does not
        // save.
        mPerson = mPersonController.getLoadedPerson();
        // Fills the fields from the stored person and shows any validation errors for those values
        // right away.
        setInputFields();
        // Starts unlocked, which hides the spinner and enables the action views; this throws a
        // NullPointerException if setCustomActionBar has not supplied those views yet.
        updateUserInteraction(true);
        // Keep track of focus changes, only validate when field loses focus
        ValidatingOnFocusChangeListener onFocusChangeListener = new ValidatingOnFocusChangeListener();
        // Only the three text fields get this listener; gender is tracked by the click listener
        // instead.
        mFirstNameLayout.getEditText().setOnFocusChangeListener(onFocusChangeListener);
        mInfixLayout.getEditText().setOnFocusChangeListener(onFocusChangeListener);
        mLastNameLayout.getEditText().setOnFocusChangeListener(onFocusChangeListener);
        return fragmentRoot;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Takes the host activity's cancel and done views, which share one ActionBarListener that
     * dispatches on their ids; must run before onCreateView.
     */
    public void setCustomActionBar(View cancelActionView, View doneActionView) {
        mCancelActionView = cancelActionView;
        mDoneActionView = doneActionView;
        ActionBarListener actionBarListener = new ActionBarListener();
        cancelActionView.setOnClickListener(actionBarListener);
        doneActionView.setOnClickListener(actionBarListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The controller is created in onCreateView, so it is null if the view was never created.
        if (mPersonController != null) {
            mPersonController.stop();
        }
    }

    /**
     * Picks the validator by the edit text's id; a field with any other id is reported invalid and
     * gets no error message.
     */
    protected boolean validateInputField(TextInputLayout inputLayout) {
        Boolean validInput = false;
        int inputId = inputLayout.getEditText().getId();
        if (inputId == R.id.la_account_edit_firstname) {
            validInput = validateFirstName();
        } else if (inputId == R.id.la_account_edit_infix) {
            validInput = validateInfix();
        } else if (inputId == R.id.la_account_edit_lastname) {
            validInput = validateLastName();
        }
        return validInput;
    }

    /**
     * Empty text gets the 'required' error and text rejected by Validate.isFirstName gets the 'not
     * valid' error; only text that passes both clears the error and returns true.
     */
    protected boolean validateFirstName() {
        String firstName = mFirstNameLayout.getEditText().getText().toString();
        if (firstName.length() == 0) {
            mFirstNameLayout.setError(getResources().getString(R.string.la_account_edit_firstname_required));
            return false;
        } else if (! Validate.isFirstName(firstName)) {
            mFirstNameLayout.setError(getResources().getString(R.string.la_account_edit_firstname_not_valid));
            return false;
        } else {
            mFirstNameLayout.setError(null);
            return true;
        }
    }

    protected boolean validateInfix() {
        String infix = mInfixLayout.getEditText().getText().toString();
        // The infix is optional: an empty string passes even if Validate.isInfix rejects it, so
        // only non-empty rejected text is flagged.
        if (! Validate.isInfix(infix) && (infix.length() != 0)) {
            mInfixLayout.setError(getResources().getString(R.string.la_account_edit_infix_not_valid));
            return false;
        }
        mInfixLayout.setError(null);
        return true;
    }

    /**
     * Same required and format checks as the first name; when the layout has no edit text it
     * returns false without showing any error.
     */
    protected boolean validateLastName() {
        if (mLastNameLayout.getEditText() != null) {
            String lastName = mLastNameLayout.getEditText().getText().toString();
            if (lastName.length() == 0) {
                mLastNameLayout.setError(getResources().getString(R.string.la_account_edit_lastname_required));
                return false;
            } else if (!Validate.isLastName(lastName)) {
                mLastNameLayout.setError(getResources().getString(R.string.la_account_edit_lastname_not_valid));
                return false;
            } else {
                mLastNameLayout.setError(null);
                return true;
            }
        }
        return false;
    }

    /**
     * Short-circuits, so once a field fails the later fields are not checked and keep their old
     * error state; for example, an empty first name stops before the infix and last name are
     * looked at.
     */
    protected boolean validateAll() {
        return validateFirstName() && validateInfix() && validateLastName();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onScreenViewEvent() {
        // Reports the screen view with three nested category dimensions.
        HashMap<String, String> dimensions = new HashMap<>();
        dimensions.put("screenCategory1", "Mijn Account");
        dimensions.put("screenCategory2", "Mijn Gegevens");
        dimensions.put("screenCategory3", "Naam aanpassen");
        MeasureFactory.screenView(getContext(), R.string.ga_account_edit_name, dimensions);
    }

    /**
     * Copies the stored person into the form; when no person is loaded the fields stay empty.
     */
    protected void setInputFields() {
        if (mPerson != null) {
            // Gender: 0 = male, 1 = female, 2 = unspecified
            switch (mPerson.getGender()) {
                case 0:
                    mMaleRadioButton.setChecked(true);
                    mSelectedGenderViewId = R.id.la_account_edit_gender_male;
                    break;
                case 1:
                    mFemaleRadioButton.setChecked(true);
                    mSelectedGenderViewId = R.id.la_account_edit_gender_female;
                    break;
                // Unspecified leaves both buttons unchecked; a code that matches no case leaves
                // the stored id as it was.
                case 2:
                    mSelectedGenderViewId = -1;
                    break;
            }
            mFirstNameLayout.getEditText().setText(mPerson.getFirstName());
            mInfixLayout.getEditText().setText(mPerson.getInfix());
            mLastNameLayout.getEditText().setText(mPerson.getLastName());
            // Validates the prefilled values, so stored data that does not pass shows its error at
            // once (only the first failing field, because validateAll short-circuits).
            validateAll();
        }
    }

    /**
     * true unlocks the form and hides the spinner; false shows the spinner and disables the action
     * views and the content, so another tap on done cannot start a second save while one is
     * pending.
     */
    protected void updateUserInteraction(boolean userInteraction) {
        // INVISIBLE rather than GONE keeps the spinner's space in the layout.
        mProgressBar.setVisibility(userInteraction ? View.INVISIBLE : View.VISIBLE);
        mCancelActionView.setEnabled(userInteraction);
        mDoneActionView.setEnabled(userInteraction);
        Utils.disableUserInteraction(mContentView, !userInteraction);
    }

    protected void saveEdit() {
        // Locks the form first; each path below either starts the request or unlocks the form
        // again.
        updateUserInteraction(false);
        if (validateAll() && mPerson != null) {
            // Maps the radio state back to the stored codes: male checked gives 0, female checked
            // gives 1, and neither gives 2.
            int gender = 2;
            if (mMaleRadioButton.isChecked()) {
                gender = 0;
            } else if (mFemaleRadioButton.isChecked()) {
                gender = 1;
            }
            // Keeps the existing id and takes the names from the fields exactly as typed.
            PersonModel editPerson = new PersonModel(mPerson.getId(),
                    mFirstNameLayout.getEditText().getText().toString(),
                    mInfixLayout.getEditText().getText().toString(),
                    mLastNameLayout.getEditText().getText().toString(),
                    gender);
            // The form stays locked until UpdatePersonListener reports back.
            mPersonController.updatePerson(new UpdatePersonListener(), editPerson);
        } else {
            // Either validation failed or no person was loaded; any errors are already shown on
            // the fields, so this only unlocks the form.
            updateUserInteraction(true);
        }
    }

    /**
     * Makes the radio buttons toggle, so tapping the selected button clears the group. Example:
     * male is selected and its id stored; tapping male again matches the stored id, so the group
     * is cleared and the id becomes -1, and the isChecked test that follows is now false, so it
     * stays -1. Tapping female instead does not match, female is checked, and its id is stored.
     */
    private class GenderOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            if (viewId == R.id.la_account_edit_gender_male) {
                if (viewId == mSelectedGenderViewId) {
                    mSelectedGenderViewId = -1;
                    mGenderRadioGroup.clearCheck();
                }
                // Remember checked item if active
                if (mMaleRadioButton.isChecked()) {
                    mSelectedGenderViewId = viewId;
                }
            } else if (viewId == R.id.la_account_edit_gender_female) {
                if (viewId == mSelectedGenderViewId) {
                    mSelectedGenderViewId = -1;
                    mGenderRadioGroup.clearCheck();
                }
                // Remember checked item if active
                if (mFemaleRadioButton.isChecked()) {
                    mSelectedGenderViewId = viewId;
                }
            }
        }
    }

    /**
     * Done logs two analytics events and then saves; cancel logs one event and finishes the
     * activity without saving.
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
                eventData.put("eventLabel", "Naam aanpassen");
                MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.app_tagging_ga_event, eventData);

                // GA UI interaction: opslaan persoonsgegevens pagina
                MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_account_edit_name_save_name_button);

                saveEdit();
            } else if (buttonId == R.id.action_cancel) {
                // GA UI interaction: annuleren pagina
                MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_account_edit_name_cancel_name_button);

                getActivity().finish();
            }
        }
    }

    /**
     * Receives the outcome of updatePerson.
     */
    protected class UpdatePersonListener implements PersonController.EditPersonControllerListener {
        @Override
        public void onLoadingFailed(String reason) {
            // Unlocks the form so the user can try again, and shows the reason in a dialog with a
            // single OK button.
            updateUserInteraction(true);
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.setMessage(reason);
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onLoadingCompleted() {
            // The form is not unlocked here because the activity is closed right after the toast.
            Toast.makeText(getActivity(), R.string.la_account_edit_saved_toast, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * Validates a text field as soon as it loses focus, so errors appear while the user moves
     * between fields rather than only on save.
     */
    protected class ValidatingOnFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (! hasFocus) {
                ViewParent parent = view.getParent().getParent();
                // The edit text sits in the layout's inner frame. Views whose grandparent is not a
                // TextInputLayout are ignored.
                if (parent instanceof TextInputLayout) {
                    TextInputLayout textInputLayout = (TextInputLayout) parent;
                    validateInputField(textInputLayout);
                }
            }
        }
    }
}
