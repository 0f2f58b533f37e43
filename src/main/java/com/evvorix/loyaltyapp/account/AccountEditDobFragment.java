/*
 * Edits the user's date of birth. AAccountDOBHelper owns the date input, validation and parsing,
 * while the fragment loads the stored person, fills the helper and, on done, sends an update
 * holding only the person id and the date through PersonController. Success shows a toast and
 * closes the activity; failure unlocks the form and shows the message in a dialog.
 */
package com.evvorix.loyaltyapp.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.account.dob.AAccountDOBHelper;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.six.person.model.PersonModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.Utils;

import java.text.ParseException;
import java.util.HashMap;

public class AccountEditDobFragment extends BaseFragment {

    protected PersonController mPersonController;
    protected PersonModel mPerson;

    protected ProgressBar mProgressBar;
    protected LinearLayout mContentView;

    protected View mCancelActionView;
    protected View mDoneActionView;
    /**
     * Built from the inflated view in onCreateView; every later call goes through it.
     */
    private AAccountDOBHelper mDOBHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_edit_dob_fragment, container, false);


        mProgressBar = (ProgressBar) view.findViewById(R.id.la_account_edit_progressbar);
        mContentView = (LinearLayout) view.findViewById(R.id.la_account_edit_contentview);

        mDOBHelper = AAccountDOBHelper.factory(view, getActivity());

        mPersonController = new PersonController(getActivity(), new ErrorLocalization());
        mPerson = mPersonController.getLoadedPerson();

        // The helper is filled before the form is unlocked. updateUserInteraction uses the action
        // views, so setCustomActionBar must have run before this.
        setInputFields();
        updateUserInteraction(true);


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mPersonController != null) {
            mPersonController.stop();
        }
    }

    @Override
    protected void onScreenViewEvent() {

        HashMap<String, String> params = new HashMap<>();
        params.put("screenCategory1", "Mijn Account");
        params.put("screenCategory2", "Mijn Gegevens");
        params.put("screenCategory3", "Geboortedatum aanpassen");

        MeasureFactory.screenView(getContext(), R.string.ga_account_edit_dob, params);
    }

    public void setCustomActionBar(View cancel, View done) {
        mCancelActionView = cancel;
        mDoneActionView = done;
        ActionBarListener listener = new ActionBarListener();
        cancel.setOnClickListener(listener);
        done.setOnClickListener(listener);
    }

    protected void updateUserInteraction(boolean enable) {
        mProgressBar.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
        mCancelActionView.setEnabled(enable);
        mDoneActionView.setEnabled(enable);

        Utils.disableUserInteraction(mContentView, !enable);
    }


    protected void setInputFields() {
        // Without a loaded person the date field stays as the helper set it up.
        if (mPerson != null) {
            mDOBHelper.setDOBField(mPerson.getDateOfBirth());
        }

    }

    protected void saveEdit() {
        PersonController.EditPersonControllerListener listener = new UpdatePersonListener();
        // The form is locked before validation, and every branch that sends no request unlocks it
        // again.
        updateUserInteraction(false);

        // Validate input
        if (validateAll() && mPerson != null) {
            try {
                // getDate may throw ParseException; the catch then only unlocks the form, with no
                // message and no request.
                PersonModel updateModel = new PersonModel(
                        mPerson.getId(),
                        mDOBHelper.getDate());
                mPersonController.updatePerson(listener, updateModel);
            }catch(ParseException p){
                updateUserInteraction(true);
            }
        } else {
            updateUserInteraction(true);
        }
    }

    protected boolean validateAll() {
        // Validity depends on the helper alone, which is the only field on this screen.
        boolean valid = mDOBHelper.validateDate();

        return valid;
    }

    /**
     * A failure unlocks the form and shows the error text in a dialog; a success shows a toast and
     * closes the host activity.
     */
    protected class UpdatePersonListener implements PersonController.EditPersonControllerListener {


        @Override
        public void onLoadingFailed(String errormsg) {
            updateUserInteraction(true);
            final CustomDialog d = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            d.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    d.dismiss();
                }
            });
            d.setTitle(getResources().getString(R.string.la_general_alert_title));
            d.setMessage(errormsg);
            d.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onLoadingCompleted() {
            Toast.makeText(getActivity(), R.string.la_account_edit_saved_toast, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    protected class ActionBarListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Cancel closes without saving. Done logs an event and a button tap, then calls
            // saveEdit.
            switch (v.getId()) {
                case R.id.action_cancel:
                    MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_account_edit_dob_cancel_dob_button);
                    getActivity().finish();
                    break;
                case R.id.action_done:
                    HashMap<String, String> screenInteractionTags = new HashMap<>();
                    screenInteractionTags.put("eventCategory", "Account");
                    screenInteractionTags.put("eventAction", "Modify");
                    screenInteractionTags.put("eventLabel", "Geboortedatum aanpassen");
                    MeasureFactory.uiInteraction(
                            getContext(),
                            MeasureFactory.UI_INTERACTION_TYPE_EVENT,
                            R.string.app_tagging_ga_event,
                            screenInteractionTags
                    );
                    MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_account_edit_dob_save_dob_button);
                    saveEdit();
                    break;
            }
        }
    }
}
