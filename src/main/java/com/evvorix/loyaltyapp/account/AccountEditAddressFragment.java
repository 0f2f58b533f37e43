/*
 * Lets the user edit a postal address in which street and city normally come from a postcode and
 * house-number lookup instead of being typed. When the postcode or house-number field loses focus,
 * OrderController looks the address up. On success street and city are filled and locked; on
 * failure streetAndCityIncorrect remembers the failed pair in mOldPostcode and mOldHouseNumber and
 * may unlock street and city for manual entry by setting mOverRuledAddress. Saving runs the lookup
 * again, and OnSaveZipCodeCheckResponder then either saves the validated fields through
 * PersonController or falls back to the manual-entry handling.
 */
package com.evvorix.loyaltyapp.account;

import android.os.Bundle;
import android.text.TextUtils;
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
import com.evvorix.loyaltyapp.shop.OrderController;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.six.person.model.PersonModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.Validate;

import java.util.HashMap;

public class AccountEditAddressFragment extends BaseFragment {

    protected TextInputLayout mPostalCodeLayout;
    protected TextInputLayout mHouseNumberLayout;
    protected TextInputLayout mHouseNumberAdditionLayout;
    protected TextInputLayout mStreetLayout;
    protected TextInputLayout mCityLayout;

    protected PersonController mPersonController;
    protected PersonModel mPerson;
    /**
     * Last postcode and house number passed through streetAndCityIncorrect; null until the first
     * failed lookup, with the postcode stored upper-cased.
     */
    protected String mOldHouseNumber;
    protected String mOldPostcode;
    protected OrderController mOrderController;

    /**
     * True once street and city were unlocked for manual entry. It is loaded from the stored
     * person, cleared by every successful lookup or a newly entered failing pair, and passed into
     * the saved PersonModel.
     */
    protected boolean mOverRuledAddress = false;

    protected ProgressBar mProgressBar;
    protected LinearLayout mContentView;

    /**
     * Set by the host activity through setCustomActionBar. updateUserInteraction dereferences
     * these views, so that call must come before onCreateView.
     */
    protected View mCancelActionView;
    protected View mDoneActionView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_edit_address_fragment, container, false);


        mProgressBar = (ProgressBar) view.findViewById(R.id.la_account_edit_progressbar);
        mContentView = (LinearLayout) view.findViewById(R.id.la_account_edit_contentview);


            mPostalCodeLayout = (TextInputLayout) view.findViewById(R.id.la_account_edit_postalcode_layout);
            mPostalCodeLayout.getEditText().setOnFocusChangeListener(new FocusChangeListener());

            mHouseNumberLayout = (TextInputLayout) view.findViewById(R.id.la_account_edit_housenumber_layout);
            mHouseNumberLayout.getEditText().setOnFocusChangeListener(new FocusChangeListener());

            mHouseNumberAdditionLayout = (TextInputLayout) view.findViewById(R.id.la_account_edit_housenumber_addition_layout);
            mStreetLayout = (TextInputLayout) view.findViewById(R.id.la_account_edit_street_layout);
            mCityLayout = (TextInputLayout) view.findViewById(R.id.la_account_edit_city_layout);

        mPersonController = new PersonController(getActivity(), new ErrorLocalization());
        // May be null when no person is loaded; setInputFields then leaves the fields empty, and
        // saving never sends an update.
        mPerson = mPersonController.getLoadedPerson();

        mOrderController = new OrderController(getActivity());


        setInputFields();
        // With enable true, the progress bar is hidden and the form and the action views are
        // unlocked.
        updateUserInteraction(true);



        // One shared listener replaces the per-field ones set above. All five fields run
        // validateInputField on focus loss, but only the postcode and house-number fields trigger
        // a lookup.
        FocusChangeListener listener = new FocusChangeListener();
        mPostalCodeLayout.getEditText().setOnFocusChangeListener(listener);
        mHouseNumberLayout.getEditText().setOnFocusChangeListener(listener);
        mHouseNumberAdditionLayout.getEditText().setOnFocusChangeListener(listener);
        mStreetLayout.getEditText().setOnFocusChangeListener(listener);
        mCityLayout.getEditText().setOnFocusChangeListener(listener);

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Null checks cover onStop running when onCreateView never created the controllers.
        if (mPersonController != null) {
            mPersonController.stop();
        }

        if (mOrderController != null) {
            mOrderController.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onScreenViewEvent() {

        // Three nested screen-category labels sent with the screen-name resource.
        HashMap<String, String> params = new HashMap<>();
        params.put("screenCategory1", "Mijn Account");
        params.put("screenCategory2", "Mijn Gegevens");
        params.put("screenCategory3", "Adresgegevens aanpassen");

        MeasureFactory.screenView(getContext(), R.string.ga_account_edit_address, params);

    }

    /**
     * One ActionBarListener handles both views and tells them apart by view id.
     */
    public void setCustomActionBar(View cancel, View done) {
        mCancelActionView = cancel;
        mDoneActionView = done;
        ActionBarListener listener = new ActionBarListener();
        cancel.setOnClickListener(listener);
        done.setOnClickListener(listener);
    }

    protected String getOldPostcode() {
        return mOldPostcode;
    }

    protected String getOldHouseNumber() {
        return mOldHouseNumber;
    }

    protected boolean validateInputField(TextInputLayout layoutField) {

        // Any field other than the postcode returns false and keeps its error as it is; the only
        // caller shown ignores the result.
        boolean valid = false;

        // Only the postal code is validated on focus loss
        switch (layoutField.getEditText().getId()) {
            case R.id.la_account_edit_postalcode:
                valid = validatePostalCode();
                break;
        }

        return valid;
    }

    protected boolean validateAll() {
        // The &= operator does not short-circuit, so all five validators run and each field shows
        // or clears its own error even after an earlier field has failed.
        boolean valid = true;

        valid &= validatePostalCode();
        valid &= validateHouseNumber();
        valid &= validateHouseNumberAddition();
        valid &= validateStreet();
        valid &= validateCity();

        return valid;

    }

    protected boolean validatePostalCode() {
        boolean valid = true;

        // Empty input gets the required message; otherwise Validate.isPostalCodeNL decides. A pass
        // clears any earlier error, and the house number, street and city validators below follow
        // the same pattern.
        String postalCode = mPostalCodeLayout.getEditText().getText().toString();

        if (postalCode.length() == 0) {
            mPostalCodeLayout.setError(getResources().getString(R.string.la_account_edit_postal_code_required));
            valid = false;
        } else {
            if (!Validate.isPostalCodeNL(postalCode)) {
                mPostalCodeLayout.setError(getResources().getString(R.string.la_account_edit_postal_code_not_valid));
                valid = false;
            } else {
                mPostalCodeLayout.setError(null);
            }
        }

        return valid;
    }

    protected boolean validateHouseNumber() {
        boolean valid = true;
        String houseNumber = mHouseNumberLayout.getEditText().getText().toString();
        if (houseNumber.length() == 0) {
            mHouseNumberLayout.setError(getResources().getString(R.string.la_account_edit_housenumber_required));
            valid = false;
        } else {
            if (!Validate.isHouseNumberOnly(houseNumber)) {
                mHouseNumberLayout.setError(getResources().getString(R.string.la_account_edit_housenumber_not_valid));
                valid = false;
            } else {
                mHouseNumberLayout.setError(null);
            }
        }

        return valid;
    }

    protected boolean validateHouseNumberAddition() {
        boolean valid = true;

        // The addition is optional: empty text counts as valid and clears the error, and only
        // non-empty text goes to Validate.isHouseNumberAddition.
        String houseNumberAddition = mHouseNumberAdditionLayout.getEditText().getText().toString();
        if (houseNumberAddition.length() != 0 && !Validate.isHouseNumberAddition(houseNumberAddition)) {
            mHouseNumberAdditionLayout.setError(getResources().getString(R.string.la_account_edit_housenumber_addition_not_valid));
            valid = false;

        } else {
            mHouseNumberAdditionLayout.setError(null);
        }
        return valid;
    }

    protected boolean validateStreet() {
        boolean valid = true;


        String street = mStreetLayout.getEditText().getText().toString();
        if (street.length() == 0) {
            mStreetLayout.setError(getResources().getString(R.string.la_account_edit_street_required));
            valid = false;
        } else {
            if (!Validate.isStreet(street)) {
                mStreetLayout.setError(getResources().getString(R.string.la_account_edit_street_not_valid));
                valid = false;
            } else {
                mStreetLayout.setError(null);
            }
        }


        return valid;
    }

    protected boolean validateCity() {
        boolean valid = true;

        String city = mCityLayout.getEditText().getText().toString();
        if (city.length() == 0) {
            mCityLayout.setError(getResources().getString(R.string.la_account_edit_city_required));
            valid = false;
        } else {
            if (!Validate.isCity(city)) {
                mCityLayout.setError(getResources().getString(R.string.la_account_edit_city_not_valid));
                valid = false;
            } else {
                mCityLayout.setError(null);
            }
        }

        return valid;
    }

    protected void updateUserInteraction(boolean enable) {

        // INVISIBLE rather than GONE keeps the bar's space in the layout, so the form does not
        // shift while a request runs.
        mProgressBar.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
        mCancelActionView.setEnabled(enable);
        mDoneActionView.setEnabled(enable);
        Utils.disableUserInteraction(mContentView, !enable);
    }

    protected void saveEdit() {
        // The form stays locked until a lookup responder re-enables it. Only the postcode, house
        // number and addition are validated here; street and city are checked by validateAll after
        // the lookup has filled or unlocked them.
        updateUserInteraction(false);

        // Validate input


        validatePostalCode();
        validateHouseNumber();
        validateHouseNumberAddition();


        String enteredZip = mPostalCodeLayout.getEditText().getText().toString();
        String enteredHouseNum = mHouseNumberLayout.getEditText().getText().toString();

        // A lookup needs both values. Without them the form is unlocked again and nothing is
        // saved, and the errors set above show what is missing.
        if (enteredZip.length() > 0 && enteredHouseNum.length() > 0) {
            mOrderController.lookupAddress(enteredZip, enteredHouseNum, new OnSaveZipCodeCheckResponder());
        } else {
            updateUserInteraction(true);
        }

    }

    /**
     * Reached only from OnSaveZipCodeCheckResponder, after street and city were filled by a lookup
     * or unlocked for manual entry.
     */
    private void validateAndSavePerson() {
        if (validateAll() && mPerson != null) {
            // The house number is sent as an int made from its digits only, so "12" gives 12 and
            // "12a" becomes "12" and then 12. The addition travels as its own field.
            PersonModel updateModel = new PersonModel(
                    mPerson.getId(),
                    mPerson.getAddressId(),
                    mStreetLayout.getEditText().getText().toString(),
                    Integer.parseInt(mHouseNumberLayout.getEditText().getText().toString().replaceAll("[\\D]","")),
                    mHouseNumberAdditionLayout.getEditText().getText().toString(),
                    mPostalCodeLayout.getEditText().getText().toString(),
                    mCityLayout.getEditText().getText().toString(),
                    mOverRuledAddress);

            mPersonController.updatePerson(new UpdatePersonListener(), updateModel);
        } else {
            updateUserInteraction(true);
        }
    }

    protected void setInputFields() {
        if (mPerson != null) {
            // Without a stored postcode the house number is left blank, and street and city stay
            // hidden until a lookup or an override shows them. With a postcode, validateAll marks
            // any stored value that breaks the rules.
            boolean hasPostalCode = !TextUtils.isEmpty(mPerson.getPostalCode());

            mStreetLayout.getEditText().setText(mPerson.getStreet());
            mHouseNumberLayout.getEditText().setText(hasPostalCode ? String.valueOf(mPerson.getHouseNumber()) : "");
            mHouseNumberAdditionLayout.getEditText().setText(mPerson.getHouseNumberAddition());
            mPostalCodeLayout.getEditText().setText(mPerson.getPostalCode());
            mCityLayout.getEditText().setText(mPerson.getCity());
            mOverRuledAddress = mPerson.isAddressOverruled();

            if (hasPostalCode) {
                validateAll();
            } else {
                mStreetLayout.setVisibility(View.GONE);
                mCityLayout.setVisibility(View.GONE);
            }
        }

        // Street and city start read-only in every case; only clearAndOverRuleAddress makes them
        // editable.
        mStreetLayout.getEditText().setEnabled(false);
        mCityLayout.getEditText().setEnabled(false);
    }

    protected void streetAndCityIncorrect() {

        // A lookup reply can arrive after the fragment is detached, when getResources and
        // getActivity are no longer usable.
        if(!isAdded()) return;

        // The postcode is upper-cased, so the same code typed in lower or upper case counts as the
        // same pair.
        String enteredZip = mPostalCodeLayout.getEditText().getText().toString().toUpperCase();
        String enteredHouseNum = mHouseNumberLayout.getEditText().getText().toString();

        if (mOldHouseNumber != null && mOldPostcode != null) {
            // The failed pair was entered again. If it is not already overruled and it differs
            // from the stored address, street and city are unlocked straight away without a second
            // dialog.
            if ((mOldHouseNumber.equals(enteredHouseNum) && mOldPostcode.equals(enteredZip))) {
                // Same details keyed in again
                if (!mOverRuledAddress) {
                    if (mPerson == null || !mOldHouseNumber.equals(String.valueOf(mPerson.getHouseNumber())) || !mOldPostcode.equals(mPerson.getPostalCode())) {
                        clearAndOverRuleAddress();
                    }
                }
            } else {
                // New details keyed in, reset over ruled back to false
                mOverRuledAddress = false;
                // A different failing pair becomes the remembered one, and the dialog is offered
                // again.
                mOldHouseNumber = enteredHouseNum;
                mOldPostcode = enteredZip;
                noZipCodeDetailsFound();
            }
        } else {
            // On the first failure the pair is only remembered; the dialog appears only if both
            // values are non-empty.
            mOldHouseNumber = enteredHouseNum;
            mOldPostcode = enteredZip;

            if (!mOldHouseNumber.equals("") && !mOldPostcode.equals("")) {
                noZipCodeDetailsFound();
            }
        }
    }

    protected void noZipCodeDetailsFound() {
        // The dialog appears only when the remembered pair differs from the stored person's
        // address, comparing the upper-cased postcode with the stored one. Pressing OK unlocks
        // street and city for manual entry.
        if (mPerson == null || !getOldHouseNumber().equals(String.valueOf(mPerson.getHouseNumber())) || !getOldPostcode().equals(mPerson.getPostalCode())) {
            // Not found and this is different from existing
            final CustomDialog d = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            d.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    clearAndOverRuleAddress();
                    d.dismiss();
                }
            });
            d.setTitle(getResources().getString(R.string.la_account_edit_adress_incorrect_title));
            d.setMessage(getResources().getString(R.string.la_account_edit_adress_incorrect_message));
            d.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Empties and unlocks street and city. The flag makes a later failed save lookup go straight
     * to validateAndSavePerson with the typed values.
     */
    protected void clearAndOverRuleAddress() {
        mStreetLayout.getEditText().setText("");
        mCityLayout.getEditText().setText("");

        mStreetLayout.setVisibility(View.VISIBLE);
        mCityLayout.setVisibility(View.VISIBLE);
        mStreetLayout.getEditText().setEnabled(true);
        mCityLayout.getEditText().setEnabled(true);
        mOverRuledAddress = true;
    }

    /**
     * The caller resets mOverRuledAddress; this method only shows the looked-up values and keeps
     * them read-only.
     */
    private void streetAndCityCorrect(String street, String city) {
        mStreetLayout.getEditText().setText(street);
        mCityLayout.getEditText().setText(city);

        mStreetLayout.setVisibility(View.VISIBLE);
        mCityLayout.setVisibility(View.VISIBLE);
        mStreetLayout.getEditText().setEnabled(false);
        mCityLayout.getEditText().setEnabled(false);
    }

    /**
     * Save result. A failure unlocks the form and shows the error text in a dialog; a success
     * shows a toast and closes the host activity.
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

    /**
     * Handles lookups started on focus loss. Unlike the save responder, it neither changes the
     * lock state nor saves.
     */
    protected class LookupListener implements OrderController.LookUpAddressListener {
        @Override
        public void onFailed(String errormsg) {
            streetAndCityIncorrect();
        }

        @Override
        public void onCompleted(String street, String city) {
            streetAndCityCorrect(street, city);
            mOverRuledAddress = false;
        }
    }

    protected class FocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The postcode and house-number cases share one body. A lookup starts only on focus
            // loss with both fields filled, so leaving the postcode while the house number is
            // empty does nothing.
            switch (v.getId()) {
                case R.id.la_account_edit_postalcode:
                case R.id.la_account_edit_housenumber:
                    String zipCode = mPostalCodeLayout.getEditText().getText().toString();
                    String houseNum = mHouseNumberLayout.getEditText().getText().toString();

                    if (!hasFocus) {
                        if (zipCode.length() > 0 && houseNum.length() > 0) {
                            mOrderController.lookupAddress(zipCode, houseNum, new LookupListener());
                        }
                    }
            }
            if (!hasFocus) {

                // Walks up the parent chain because the edit text may sit inside intermediate
                // containers rather than directly in its TextInputLayout.
                ViewParent vp = v.getParent();
                while (vp != null && !(vp instanceof TextInputLayout)) {
                    vp = vp.getParent();
                }
                // Validation runs only when the edit text sits inside a TextInputLayout.
                if (vp instanceof TextInputLayout) {
                    TextInputLayout layout = (TextInputLayout) vp;
                    validateInputField(layout);
                }
            }
        }
    }

    /**
     * Handles the save-path lookup; both branches unlock the form first. On failure without an
     * override, the incorrect-address handling runs and nothing is saved; with an override, the
     * typed street and city are validated and saved. On success the found values are shown, the
     * override is cleared and the person is saved.
     */
    protected class OnSaveZipCodeCheckResponder implements OrderController.LookUpAddressListener {

        @Override
        public void onFailed(String errormsg) {
            updateUserInteraction(true);
            if (!mOverRuledAddress) {
                streetAndCityIncorrect();
            } else {
                validateAndSavePerson();
            }
        }

        @Override
        public void onCompleted(String street, String city) {

            updateUserInteraction(true);

            streetAndCityCorrect(street, city);
            mOverRuledAddress = false;
            validateAndSavePerson();
        }
    }

    protected class ActionBarListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Cancel closes without saving. Done logs an event and a button tap, then starts
            // saveEdit.
            switch (v.getId()) {
                case R.id.action_cancel:
                    MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_account_edit_address_cancel_address_button);
                    getActivity().finish();
                    break;
                case R.id.action_done:

                    HashMap<String, String> screenInteractionTags = new HashMap<>();
                    screenInteractionTags.put("eventCategory", "Account");
                    screenInteractionTags.put("eventAction", "Modify");
                    screenInteractionTags.put("eventLabel", "Adresgegevens aanpassen");
                    MeasureFactory.uiInteraction(
                            getContext(),
                            MeasureFactory.UI_INTERACTION_TYPE_EVENT,
                            R.string.app_tagging_ga_event,
                            screenInteractionTags
                    );
                    MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_account_edit_address_save_address_button);
                    saveEdit();
                    break;
            }
        }
    }
}
