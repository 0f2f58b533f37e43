/*
 * Lets the user change the phone number of the person loaded by PersonController and saves it
 * back. The screen starts with the stored number, checks the field whenever it loses focus, and on
 * done validates again and sends an update holding only the person id and the new number. Input is
 * disabled while the update runs; failure re-enables it and shows a dialog with the error, success
 * shows a toast and closes the activity. setCustomActionBar must be called before onCreateView,
 * because the view setup enables the cancel and done views through updateUserInteraction.
 */
package com.evvorix.loyaltyapp.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

/**
 * Fragment for editing phone.
 *
 */
public class AccountEditPhoneFragment extends BaseFragment {
    
    /**
     * Progress bar.
     */
    protected ProgressBar mProgressBar;
    
    /**
     * The content view.
     */
    protected LinearLayout mContentView;
    
    /**
     * The phone field.
     */
    protected TextInputLayout mPhone;

    /**
     * The person controller.
     */
    protected PersonController mPersonController;
    
    /**
     * The user data.
     */
    protected PersonModel mPerson;
    
    /**
     * Cancel action item.
     */
    protected View mCancelActionView;
    
    /**
     * Done action item.
     */
    protected View mDoneActionView;
    
    /**
     * {@inheritDoc}
     */
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflates the view
        final View view = inflater.inflate(R.layout.account_edit_phone_fragment, container, false);
        // Required views
        this.mProgressBar = (ProgressBar)view.findViewById(R.id.la_account_edit_progressbar);
        // Starts hidden since no request is running when the screen opens.
        this.mProgressBar.setVisibility(View.INVISIBLE);
        this.mContentView = (LinearLayout)view.findViewById(R.id.la_account_edit_contentview);
        this.mPhone = (TextInputLayout)view.findViewById(R.id.la_account_edit_phone_layout);
        // A new controller is made each time the view is built and is stopped in onStop.
        this.mPersonController = new PersonController(getActivity(), new ErrorLocalization());
        // May be null; setInputFields and saveEdit both skip their work in that case.
        this.mPerson = this.mPersonController.getLoadedPerson();
        this.setInputFields();
        // Relies on the action views from setCustomActionBar already being set.
        this.updateUserInteraction(true);
        // Set listeners for view controls
        
        final FocusChangeListener focusListener = new FocusChangeListener();
        // Only the phone field gets the listener, so it is checked when the user moves focus away
        // from it.
        this.mPhone.getEditText().setOnFocusChangeListener(focusListener);
        
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();
        
        // Guards the case where onStop runs without onCreateView having created the controller.
        if (this.mPersonController != null) {
            this.mPersonController.stop();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void onResume() {
        super.onResume();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onScreenViewEvent() {
        // Three category labels sent with the screen-view event for this screen.
        HashMap<String, String> customMap = new HashMap<String, String>();
        customMap.put("screenCategory1", "Mijn Account");
        customMap.put("screenCategory2", "Mijn Gegevens");
        customMap.put("screenCategory3", "Telefoonnummer aanpassen");
        MeasureFactory.screenView(this.getContext(), R.string.ga_account_edit_phone, customMap);
    }

    /**
     * Set the custom action bar.
     * @param cancelAction The cancel action item.
     * @param doneAction The done action item.
     */
    public void setCustomActionBar(final View cancelAction, final View doneAction) {
        // Both views are kept so updateUserInteraction can enable and disable them later.
        this.mCancelActionView = cancelAction;
        this.mDoneActionView = doneAction;
        
        // One listener serves both views and tells them apart by view id.
        final ActionBarListener listener = new ActionBarListener();
        this.mCancelActionView.setOnClickListener(listener);
        this.mDoneActionView.setOnClickListener(listener);
    }

    /**
     * Validate the input field.
     * @param field The field to validate.
     * @return True if the field is the phone field and valid, false otherwise.
     */
    protected boolean validateInputField(final TextInputLayout field) {
        boolean valid = false;
        
        // Only the phone field is recognised; any other field returns false without showing an
        // error.
        if (field.getEditText().getId() == R.id.la_account_edit_phone) {
            valid = this.validatePhone();
        }
        
        return valid;
    }

    /**
     * Validate all fields.
     * @return True if all fields are valid, false otherwise.
     */
    protected boolean validateAll() {
        // Starts true and each failed check can only turn it false, so more fields can be added as
        // further checks.
        boolean valid = true;
        
        if (this.validatePhone() == false) {
            valid = false;
        }
        
        return valid;
    }
    
    
    /**
     * Validate the phone field.
     * @return True if the phone is valid, false otherwise.
     */
    protected boolean validatePhone() {
        String phone = this.mPhone.getEditText().getText().toString();
        
        // An empty field gets the required message, for example "" returns false without calling
        // the format check.
        if (phone.length() ==  0) {
            this.mPhone.setError(this.getString(R.string.la_account_edit_phonenumber_required));
            return false;
        }
        else if (Validate.isPhoneNumberNL(phone) == false) {
            this.mPhone.setError(this.getString(R.string.la_account_edit_phonenumber_not_valid));
            return false;
        }
        else {
            // Passing null removes any error left from an earlier failed check.
            this.mPhone.setError(null);
            return true;
        }
    }
    
    /**
     * Update user interaction.
     * @param enabled True to enable controls, false to disable.
     */
    protected void updateUserInteraction(final boolean enabled) {
        // true hides the progress bar and enables the buttons and content; false shows the
        // progress bar and locks them all, blocking a second tap on done while a save runs.
        this.mProgressBar.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
        this.mCancelActionView.setEnabled(enabled);
        this.mDoneActionView.setEnabled(enabled);
        // The helper takes a disable flag, so the enable flag is negated.
        Utils.disableUserInteraction(this.mContentView, !enabled);
    }
    
    
    /**
     * Save phone.
     */
    protected void saveEdit() {
        // Input is locked before validating so the screen stays locked from here until the update
        // listener answers.
        this.updateUserInteraction(false);
        
        if (this.validateAll() &&
            this.mPerson != null) {            
            // A fresh model carries only the id and the new number, not the rest of the loaded
            // person.
            final PersonModel update = new PersonModel();
            update.setId(this.mPerson.getId());
            update.setPhoneNumber(this.mPhone.getEditText().getText().toString());
            
            // Interaction stays disabled here; UpdatePersonListener re-enables it on failure or
            // closes the screen on success.
            this.mPersonController.updatePerson(new UpdatePersonListener(), update);
        }
        else {
            // Validation failed or no person was loaded, so nothing is sent and the screen is
            // unlocked at once.
            this.updateUserInteraction(true);
        }
    }
    
    /**
     * Setup input fields.
     */
    protected void setInputFields() {
        // Without a loaded person the field is left empty.
        if (this.mPerson != null) {
            if (this.mPhone.getEditText() != null) {
                this.mPhone.getEditText().setText(this.mPerson.getPhoneNumber());
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Listener
    ////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Listener for loading updated person.
     */
    protected class UpdatePersonListener implements PersonController.EditPersonControllerListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onLoadingFailed(final String errorMessage) {
            // Unlocks the screen so the user can correct the number and try again.
            AccountEditPhoneFragment.this.updateUserInteraction(true);
            
            //#Dialog: Creating the alert dialog.
            final CustomDialog customDialog = (CustomDialog)LinkingFactory.getDialog(AccountEditPhoneFragment.this.getActivity(), new CustomDialog());
            customDialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                                                                                        //#Dialog: Listener for 'Done' click.
                                                                                        @Override
                                                                                        public void onClick() {
                                                                                            // The OK button only closes the dialog; the user
                                                                                            // stays on the edit screen.
                                                                                            customDialog.dismiss();
                                                                                        }
                                                                                    });
            customDialog.setTitle(AccountEditPhoneFragment.this.getResources().getString(R.string.la_general_alert_title));
            // Shows the controller's error message text as given.
            customDialog.setMessage(errorMessage);
            customDialog.show(AccountEditPhoneFragment.this.getActivity().getSupportFragmentManager(), "dialog");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onLoadingCompleted() {
            // Interaction is not re-enabled here because the activity is closed right after the
            // toast.
            Toast.makeText(AccountEditPhoneFragment.this.getActivity(), R.string.la_account_edit_saved_toast, Toast.LENGTH_SHORT).show();
            AccountEditPhoneFragment.this.getActivity().finish();
        }
        
    }
    
    /**
     * Validates an input field when it loses focus.
     */
    protected class FocusChangeListener implements View.OnFocusChangeListener {
        
        /**
         * {@inheritDoc}
         */
        public void onFocusChange(final View v, final boolean hasFocus) {
            // Only focus loss triggers a check, so the field is not marked while the user is still
            // typing.
            if (hasFocus == false) {
                // The nearest TextInputLayout ancestor is validated; without one the field is left
                // unchecked.
                ViewParent textInputLayout = v.getParent();
                // Climbs several levels because the EditText may sit inside inner containers of
                // the TextInputLayout rather than directly under it.
                while (textInputLayout != null && !(textInputLayout instanceof TextInputLayout)) {
                    textInputLayout = textInputLayout.getParent();
                }
                
                if (textInputLayout instanceof TextInputLayout) {
                    AccountEditPhoneFragment.this.validateInputField((TextInputLayout)textInputLayout);
                }
            }
        }
    }

    /**
     * Listener for action bar items.
     * 
     */
    protected class ActionBarListener implements View.OnClickListener {
        
        /**
         * {@inheritDoc}
         */
        public void onClick(final View v) {
            final int id = v.getId();
            // Done records a button tap and a separate tagged event, then starts the save.
            if (id == R.id.action_done) {
                MeasureFactory.uiInteraction(AccountEditPhoneFragment.this.getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_account_edit_phone_save_phone_button);
                HashMap<String, String> customMap = new HashMap<String, String>();
                customMap.put("eventCategory", "Account");
                customMap.put("eventAction", "Modify");
                customMap.put("eventLabel", "Telefoonnummer aanpassen");
                MeasureFactory.uiInteraction(AccountEditPhoneFragment.this.getContext(), MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.app_tagging_ga_event, customMap);
                AccountEditPhoneFragment.this.saveEdit();
            }
            else if (id == R.id.action_cancel) {
                MeasureFactory.uiInteraction(AccountEditPhoneFragment.this.getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_account_edit_phone_cancel_phone_button);
                AccountEditPhoneFragment.this.getActivity().finish();
            }
        }
        
    }
    
}
