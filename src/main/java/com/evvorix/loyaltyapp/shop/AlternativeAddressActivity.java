/*
 * Collects an alternative delivery address for a shop order and returns it to the calling activity
 * as a "deliveryAddress" result extra. The name fields are pre-filled from the loaded person, and
 * a spinner is filled asynchronously from the order history; picking an entry copies its postal
 * code and house numbers into the form. Postal code plus house number are resolved to street and
 * city by OrderController.lookupAddress. A successful lookup keeps the street and city fields
 * hidden and shows the resolved address in the label. A failed lookup reveals them for manual
 * entry and marks the address as overruled. Saving runs every validator, builds an
 * OrderDeliveryAddressModel and finishes with RESULT_OK, while the screen stays blocked with a
 * progress bar shown.
 */
package com.evvorix.loyaltyapp.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.R;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.six.person.model.PersonModel;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.Validate;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements OnClickListener itself so that one onClick handles both the cancel and the done
 * action views.
 */
public class AlternativeAddressActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "AlternativeAddressAct";

    /**
     * Performs both the order-history request and every address lookup; it is stopped in onStop.
     */
    protected OrderController mOrderController;
    protected ProgressBar mProgressBar;
    protected PersonController mPersonController;
    /**
     * Only read in onCreate to pre-fill the name fields; stays null when no person is loaded.
     */
    protected PersonModel mPerson;
    protected ScrollView mScrollView;
    protected View mCancelActionView;
    protected View mDoneActionView;
    /**
     * Addresses from the order history. Spinner position p maps to element p - 1 because position
     * 0 is the placeholder. It is null until the history request completes.
     */
    protected ArrayList<OrderDeliveryAddressModel> mAddressList;
    /**
     * Cart and partner ids are only carried across activity recreation via onSaveInstanceState;
     * nothing else in this class reads them.
     */
    protected String mCartId;
    protected String mPartnerId;
    protected Spinner mAddressesSpinner;
    protected TextView mAddressAddressLabel;
    protected TextInputLayout mZipcodeTextInputLayout;
    protected TextInputLayout mHouseNumberTextInputLayout;
    protected TextInputLayout mHouseNumberAdditionTextInputLayout;
    protected TextInputLayout mStreetTextInputLayout;
    protected TextInputLayout mCityTextInputLayout;
    protected TextInputLayout mFirstNameTextInputLayout;
    protected TextInputLayout mInfixTextInputLayout;
    protected TextInputLayout mLastNameTextInputLayout;
    /**
     * True once a lookup has failed and street and city are typed by hand. It is copied into the
     * result model, and a later successful lookup resets it to false.
     */
    protected boolean mOverRuledAddress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presence of "cartId" decides the source: a recreated activity reads both ids from
        // its saved state, and a fresh start reads both from the launching intent.
        if (savedInstanceState != null && savedInstanceState.containsKey("cartId")) {
            mCartId = savedInstanceState.getString("cartId");
            mPartnerId = savedInstanceState.getString("partnerId");
        } else {
            mCartId = getIntent().getStringExtra("cartId");
            mPartnerId = getIntent().getStringExtra("partnerId");
        }
        // Missing ids are only logged; the screen is still built and used normally.
        if (mCartId == null || mPartnerId == null) {
            Log.e(TAG, "no cartId or partnerID set");
        }
        setContentView(R.layout.alternative_address_activity);

        mScrollView = findViewById(R.id.la_shop_alternative_address_scrollview);
        mAddressesSpinner = findViewById(R.id.la_shop_alternative_address_address_spinner);
        mZipcodeTextInputLayout = findViewById(R.id.la_shop_alternative_address_zip_code_text_input_layout);
        mHouseNumberTextInputLayout = findViewById(R.id.la_shop_alternative_address_address_house_number_text_input_layout);
        mHouseNumberAdditionTextInputLayout = findViewById(R.id.la_shop_alternative_address_house_number_addition_text_input_layout);
        mStreetTextInputLayout = findViewById(R.id.la_shop_alternative_address_street_text_input_layout);
        mCityTextInputLayout = findViewById(R.id.la_shop_alternative_address_city_text_input_layout);
        mFirstNameTextInputLayout = findViewById(R.id.la_shop_alternative_address_first_name_text_input_layout);
        mInfixTextInputLayout = findViewById(R.id.la_shop_alternative_address_infix_text_input_layout);
        mLastNameTextInputLayout = findViewById(R.id.la_shop_alternative_address_last_name_text_input_layout);
        mAddressAddressLabel = findViewById(R.id.la_shop_alternative_address_address_label);

        mProgressBar = findViewById(R.id.la_shop_alternative_address_progress_bar);
        // INVISIBLE rather than GONE keeps the bar's space reserved. updateUserInteraction toggles
        // it between INVISIBLE and VISIBLE.
        mProgressBar.setVisibility(View.INVISIBLE);

        mPersonController = new PersonController(this, new ErrorLocalization());
        mPerson = mPersonController.getLoadedPerson();
        if (mPerson != null) {
            mFirstNameTextInputLayout.getEditText().setText(mPerson.getFirstName());
            mInfixTextInputLayout.getEditText().setText(mPerson.getInfix());
            mLastNameTextInputLayout.getEditText().setText(mPerson.getLastName());
        }

        mOrderController = new OrderController(this);
        // Asynchronous. Until AddressHistoryListener.onCompleted replaces the adapter, the spinner
        // holds only the placeholder built below.
        mOrderController.orderHistory(new AddressHistoryListener());

        mCancelActionView = findViewById(R.id.action_cancel);
        mCancelActionView.setOnClickListener(this);
        mDoneActionView = findViewById(R.id.action_done);
        mDoneActionView.setOnClickListener(this);

        // The placeholder must be at index 0, because AddressSpinnerHandler treats position 0 as
        // "no address chosen" and offsets all other positions by one.
        ArrayList<String> addresses = new ArrayList<>();
        addresses.add(getResources().getString(R.string.la_shop_alternative_address_choose_address));
        ArrayAdapter<String> customSpinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.alt_spinner_item, addresses);
        customSpinnerArrayAdapter.setDropDownViewResource(R.layout.alt_spinner_drop_down_item);
        mAddressesSpinner.setAdapter(customSpinnerArrayAdapter);
        mAddressesSpinner.setOnItemSelectedListener(new AddressSpinnerHandler());

        // One shared listener serves all eight fields; it tells them apart by the focused view's
        // id.
        FocusChangeListener focusChangeListener = new FocusChangeListener();
        mZipcodeTextInputLayout.getEditText().setOnFocusChangeListener(focusChangeListener);
        mHouseNumberTextInputLayout.getEditText().setOnFocusChangeListener(focusChangeListener);
        mHouseNumberAdditionTextInputLayout.getEditText().setOnFocusChangeListener(focusChangeListener);
        mStreetTextInputLayout.getEditText().setOnFocusChangeListener(focusChangeListener);
        mCityTextInputLayout.getEditText().setOnFocusChangeListener(focusChangeListener);
        mFirstNameTextInputLayout.getEditText().setOnFocusChangeListener(focusChangeListener);
        mInfixTextInputLayout.getEditText().setOnFocusChangeListener(focusChangeListener);
        mLastNameTextInputLayout.getEditText().setOnFocusChangeListener(focusChangeListener);
        // Street and city start hidden and are only shown by LookupListener.onFailed. While hidden
        // they are filled by a successful lookup instead of by the user.
        mStreetTextInputLayout.setVisibility(View.GONE);
        mCityTextInputLayout.setVisibility(View.GONE);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written under the same keys that onCreate checks first, so a recreated activity keeps
        // its ids even if the intent would differ.
        savedInstanceState.putString("cartId", mCartId);
        savedInstanceState.putString("partnerId", mPartnerId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen view with fixed category values on every resume, including a return
        // from another activity, not only on first display.
        HashMap<String, String> map = new HashMap<>();
        map.put("screenCategory1", "Eurosparen");
        map.put("screenCategory2", "Winkelwagen");
        map.put("screenCategory3", "Ander adres");
        map.put("contentValue1", "Spaarshop");
        MeasureFactory.screenView(this, R.string.ga_shop_order_alternative_address, map);
    }

    @Override
    public void onStop() {
        super.onStop();
        mOrderController.stop();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Done does not save directly; checkAdresOnSave may first have to resolve the address.
        if (id == R.id.action_done) {
            MeasureFactory.uiInteraction(this, MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_shop_order_alternative_address_done);
            checkAdresOnSave();

        } else if (id == R.id.action_cancel) {
            MeasureFactory.uiInteraction(this, MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_shop_order_alternative_address_cancel);
            // No result is set, so the caller receives the default canceled result and no address.
            finish();
        }
    }

    /**
     * Without both postal code and house number, pressing done does nothing and shows no error
     * message. If street and city are visible, the user is in manual-entry mode and the form is
     * saved as typed. Otherwise a lookup runs with onSave set, and a successful lookup saves. A
     * failed lookup only reveals the fields, so the user has to press done again.
     */
    protected void checkAdresOnSave() {
        String postalCode = mZipcodeTextInputLayout.getEditText().getText().toString();
        String houseNumber = mHouseNumberTextInputLayout.getEditText().getText().toString();
        if (postalCode.length() > 0 && houseNumber.length() > 0) {
            if (mStreetTextInputLayout.getVisibility() == View.VISIBLE && mCityTextInputLayout.getVisibility() == View.VISIBLE) {
                saveEdit();
            } else {
                mOrderController.lookupAddress(postalCode, houseNumber, new LookupListener(true));
            }
        }
    }

    /**
     * Blocks the screen before validating. On success the activity finishes and interaction is
     * never re-enabled; on failure it is re-enabled so the user can correct the errors shown.
     */
    protected void saveEdit() {
        updateUserInteraction(false);
        // Street and city are validated even while hidden. After a successful lookup they hold the
        // resolved values. If they are still empty, the error is set on layouts the user cannot
        // see.
        boolean valid = validateAll(true);
        if (valid) {
            OrderDeliveryAddressModel orderDeliveryAddressModel = new OrderDeliveryAddressModel();
            orderDeliveryAddressModel.firstName = mFirstNameTextInputLayout.getEditText().getText().toString();
            orderDeliveryAddressModel.infix = mInfixTextInputLayout.getEditText().getText().toString();
            orderDeliveryAddressModel.lastName = mLastNameTextInputLayout.getEditText().getText().toString();
            orderDeliveryAddressModel.street = mStreetTextInputLayout.getEditText().getText().toString();
            // All non-digit characters are stripped before parsing, so for example "12" becomes
            // 12. This relies on validateHouseNumber having accepted the text in the call above.
            orderDeliveryAddressModel.houseNumber = Integer.parseInt(mHouseNumberTextInputLayout.getEditText().getText().toString().replaceAll("[\\D]", ""));
            orderDeliveryAddressModel.houseNumberAddition = mHouseNumberAdditionTextInputLayout.getEditText().getText().toString();
            orderDeliveryAddressModel.postalCode = mZipcodeTextInputLayout.getEditText().getText().toString();
            orderDeliveryAddressModel.city = mCityTextInputLayout.getEditText().getText().toString();
            // Lets the receiver tell a lookup-confirmed street and city from hand-typed ones.
            orderDeliveryAddressModel.overRuledAddress = mOverRuledAddress;
            Intent result = new Intent();
            result.putExtra("deliveryAddress", orderDeliveryAddressModel);
            setResult(Activity.RESULT_OK, result);
            finish();
        } else {
            updateUserInteraction(true);
        }
    }

    /**
     * Uses &= instead of && so that every validator runs and shows its own message, even after an
     * earlier field has failed. For example, an empty postal code and an empty last name both get
     * an error in one pass.
     */
    protected boolean validateAll(boolean showMessage) {
        boolean validated = true;

        validated &= validatePostalCode(showMessage);
        validated &= validateHouseNumber(showMessage);
        validated &= validateHouseNumberAddition(showMessage);
        validated &= validateStreet(showMessage);
        validated &= validateCity(showMessage);
        validated &= validateFirstName(showMessage);
        validated &= validateInfix(showMessage);
        validated &= validateLastName(showMessage);

        return validated;
    }

    protected class FocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int id = v.getId();
            // A lookup only starts when the user leaves the postal code or house number field and
            // both hold text. This listener has no onSave flag, so a successful lookup does not
            // save.
            if (id == R.id.la_shop_alternative_address_zip_code_edit_text || id == R.id.la_shop_alternative_address_address_house_number_edit_text) {
                String postalCode = mZipcodeTextInputLayout.getEditText().getText().toString();
                String houseNumber = mHouseNumberTextInputLayout.getEditText().getText().toString();
                if (!hasFocus && postalCode.length() > 0 && houseNumber.length() > 0) {
                    mOrderController.lookupAddress(postalCode, houseNumber, new LookupListener());
                }
            }
            // The edit text sits in the layout's inner frame. A field is validated on blur only
            // when its grandparent is a TextInputLayout.
            if (!hasFocus) {
                ViewParent viewParent = v.getParent().getParent();
                if (viewParent instanceof TextInputLayout) {
                    validateInputField((TextInputLayout) viewParent);
                }
            }
        }
    }

    /**
     * Rebuilds the spinner once the order history arrives.
     */
    protected class AddressHistoryListener implements OrderController.OrderAddressHistoryListener {

        @Override
        public void onCompleted(ArrayList<OrderDeliveryAddressModel> deliveryAddressModelArrayList) {
            mAddressList = deliveryAddressModelArrayList;
            ArrayList<String> addresses = new ArrayList<>();
            addresses.add(getResources().getString(R.string.la_shop_alternative_address_choose_address));
            // Each address becomes one line after the placeholder. For example, street "Main",
            // number 5 and city "X" give "Main 5, X"; with addition "a" they give "Main 5a, X".
            // The addition is only omitted when it is null, not when it is empty.
            for (OrderDeliveryAddressModel address : mAddressList) {
                String str;
                if (address.houseNumberAddition == null) {
                    str = String.format("%s %d, %s", address.street, address.houseNumber, address.city);
                } else {
                    str = String.format("%s %d%s, %s", address.street, address.houseNumber, address.houseNumberAddition, address.city);
                }
                addresses.add(str);
            }
            ArrayAdapter<String> customSpinnerArrayAdapter = new ArrayAdapter<>(AlternativeAddressActivity.this, R.layout.alt_spinner_item, addresses);
            customSpinnerArrayAdapter.setDropDownViewResource(R.layout.alt_spinner_drop_down_item);
            mAddressesSpinner.setAdapter(customSpinnerArrayAdapter);
            // A fresh handler starts with mLastPosition 0, matching the new adapter's placeholder
            // selection.
            mAddressesSpinner.setOnItemSelectedListener(new AddressSpinnerHandler());
        }

        @Override
        public void onFailed(String reason) {

        }
    }

    /**
     * Receives the result of every address lookup. The constructor decides the follow-up: the
     * plain one only updates the form; the street and city one supplies history values to pre-fill
     * manual entry if the lookup fails; the Boolean one saves after a successful lookup.
     */
    protected class LookupListener implements OrderController.LookUpAddressListener {
        /**
         * Only the Boolean constructor sets this, and only checkAdresOnSave uses that constructor,
         * with true.
         */
        protected boolean mOnSave = false;
        protected String mOverRuledStreetname;
        protected String mOverRuledCity;

        public LookupListener() {
        }

        public LookupListener(String overRuledStreetname, String overRuledCity) {
            mOverRuledStreetname = overRuledStreetname;
            mOverRuledCity = overRuledCity;
        }

        public LookupListener(Boolean onSave) {
            mOnSave = onSave;
        }

        @Override
        public void onFailed(String reason) {
            // Fields are emptied unless the spinner supplied history values. This way a failed
            // lookup for a history address still pre-fills street and city from the earlier order.
            mStreetTextInputLayout.getEditText().setText((mOverRuledStreetname == null)? "" : mOverRuledStreetname );
            mCityTextInputLayout.getEditText().setText((mOverRuledCity == null)? "" : mOverRuledCity );
            mStreetTextInputLayout.setVisibility(View.VISIBLE);
            mCityTextInputLayout.setVisibility(View.VISIBLE);
            // From here on checkAdresOnSave saves directly instead of looking up again, because
            // both fields are now visible.
            mOverRuledAddress = true;
            mAddressAddressLabel.setText(getResources().getString(R.string.la_shop_alternative_address_we_hebben_je_adres_niet_kunnen_vinden_voer_onderstaand_je_adres_handmatig_in));
        }

        /**
         * Writes the resolved values into the hidden fields so that validateAll and saveEdit find
         * them there. It also hides the fields again in case an earlier failure had revealed them.
         */
        @Override
        public void onCompleted(String street, String city) {
            mStreetTextInputLayout.getEditText().setText(street);
            mCityTextInputLayout.getEditText().setText(city);
            mStreetTextInputLayout.setVisibility(View.GONE);
            mCityTextInputLayout.setVisibility(View.GONE);
            mOverRuledAddress = false;
            // The label repeats the values as they stand in the fields. For example, street
            // "Main", house number "5", postal code "1234AB" and city "X" give "Main 5, 1234AB X".
            // A non-empty addition "a" is appended to the number, giving "Main 5a, 1234AB X".
            String amendedAddress = String.format("%s %s, %s %s", mStreetTextInputLayout.getEditText().getText().toString(), mHouseNumberTextInputLayout.getEditText().getText().toString(), mZipcodeTextInputLayout.getEditText().getText().toString(),  mCityTextInputLayout.getEditText().getText().toString());
            if ( mHouseNumberAdditionTextInputLayout.getEditText().getText().toString().length() > 0) {
                amendedAddress = String.format("%s %s%s, %s %s", mStreetTextInputLayout.getEditText().getText().toString(), mHouseNumberTextInputLayout.getEditText().getText().toString(), mHouseNumberAdditionTextInputLayout.getEditText().getText().toString(), mZipcodeTextInputLayout.getEditText().getText().toString(),  mCityTextInputLayout.getEditText().getText().toString());
            }
            mAddressAddressLabel.setText(amendedAddress);
            // A failed lookup never reaches this point, so a save started from done only completes
            // when the address resolves. Otherwise the user must press done again with the fields
            // now visible.
            if (mOnSave) {
                saveEdit();
            }
        }
    }

    protected class AddressSpinnerHandler implements AdapterView.OnItemSelectedListener {
        /**
         * Holds the previously selected position, so that returning to the placeholder can be told
         * apart from a first report of position 0.
         */
        protected int mLastPosition = 0;

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // Returning to the placeholder from an address clears the address fields and restores
            // the default label. The name fields are left as they are.
            int lastPosition = mLastPosition;
            mLastPosition = position;
            if (position == 0) {
                // An unchanged placeholder selection, such as the spinner's initial report, leaves
                // whatever the user has typed untouched.
                if (lastPosition != 0) {
                    mZipcodeTextInputLayout.getEditText().setText("");
                    mHouseNumberTextInputLayout.getEditText().setText("");
                    mHouseNumberAdditionTextInputLayout.getEditText().setText("");
                    mStreetTextInputLayout.getEditText().setText("");
                    mCityTextInputLayout.getEditText().setText("");
                    mAddressAddressLabel.setText(getResources().getString(R.string.la_shop_alternative_address_address_postal_code_line));
                }

            } else {
                // Position p selects history entry p - 1, because the adapter put the placeholder
                // before all history addresses.
                OrderDeliveryAddressModel address = mAddressList.get(position - 1);
                mZipcodeTextInputLayout.getEditText().setText(address.postalCode);
                // The house number is stored as a number and turned back into text for the field.
                mHouseNumberTextInputLayout.getEditText().setText(String.valueOf(address.houseNumber));
                mHouseNumberAdditionTextInputLayout.getEditText().setText(address.houseNumberAddition);
                // The lookup reads the postal code and house number back from the fields just set.
                // It passes the history street and city so that a failed lookup still offers them
                // for manual editing.
                mOrderController.lookupAddress(mZipcodeTextInputLayout.getEditText().getText().toString(), mHouseNumberTextInputLayout.getEditText().getText().toString(), new LookupListener(address.street, address.city));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * Maps the edit text inside the given layout to its validator, always with messages shown. An
     * id matching none of the eight fields returns false without validating.
     */
    protected boolean validateInputField(TextInputLayout inputLayout) {
        boolean validate = false;
        int id = inputLayout.getEditText().getId();
        if (id == R.id.la_shop_alternative_address_zip_code_edit_text) {
            validate = validatePostalCode(true);
        } else if (id == R.id.la_shop_alternative_address_address_house_number_edit_text) {
            validate = validateHouseNumber(true);
        } else if (id == R.id.la_shop_alternative_address_house_number_addition_edit_text) {
            validate = validateHouseNumberAddition(true);
        } else if (id == R.id.la_shop_alternative_address_street_edit_text) {
            validate = validateStreet(true);
        } else if (id == R.id.la_shop_alternative_address_city_edit_text) {
            validate = validateCity(true);
        } else if (id == R.id.la_shop_alternative_address_first_name_edit_text) {
            validate = validateFirstName(true);
        } else if (id == R.id.la_shop_alternative_address_infix_edit_text) {
            validate = validateInfix(true);
        } else if (id == R.id.la_shop_alternative_address_last_name_edit_text) {
            validate = validateLastName(true);
        }

        return validate;
    }

    protected boolean validateFirstName(boolean showMessage) {
        String firstName = mFirstNameTextInputLayout.getEditText().getText().toString();
        // An empty first name fails first with its own message; the Validate check only runs on
        // non-empty text.
        if (firstName.length() == 0) {
            if (showMessage) {
                mFirstNameTextInputLayout.setError(getResources().getString(R.string.la_shop_alternative_address_er_is_geen_voornaam_ingevuld));
            }
            return false;
        }
        if (!Validate.isFirstName(firstName)) {
            if (showMessage) {
                mFirstNameTextInputLayout.setError(getResources().getString(R.string.la_shop_alternative_address_er_is_geen_geldige_voornaam_ingevuld));
            }
            return false;
        }

        if (showMessage) {
            // Only clears the error when messages are wanted, so a silent call leaves an earlier
            // error in place.
            mFirstNameTextInputLayout.setError(null);
        }

        return true;
    }

    protected boolean validateInfix(boolean showMessage) {
        String infix = mInfixTextInputLayout.getEditText().getText().toString();
        // The infix is optional: empty text passes no matter what Validate.isInfix returns.
        if (!Validate.isInfix(infix) && infix.length() != 0) {
            if (showMessage) {
                mInfixTextInputLayout.setError(getResources().getString(R.string.la_shop_alternative_address_er_is_geen_geldige_infix_ingevuld));
            }
            return false;
        }
        // Unlike the other validators, this clears the error even when showMessage is false.
        mInfixTextInputLayout.setError(null);
        return true;
    }

    protected boolean validateLastName(boolean showMessage) {
        String lastName = mLastNameTextInputLayout.getEditText().getText().toString();
        if (lastName.length() == 0) {
            if (showMessage) {
                mLastNameTextInputLayout.setError(getResources().getString(R.string.la_shop_alternative_address_er_is_geen_achternaam_ingevuld));
            }
            return false;
        }
        if (!Validate.isLastName(lastName)) {
            if (showMessage) {
                mLastNameTextInputLayout.setError(getResources().getString(R.string.la_shop_alternative_address_er_is_geen_geldige_achternaam_ingevuld));
            }
            return false;
        }

        if (showMessage) {
            mLastNameTextInputLayout.setError(null);
        }

        return true;
    }

    protected boolean validatePostalCode(boolean showMessage) {
        String zipCode = mZipcodeTextInputLayout.getEditText().getText().toString();
        // The same two-step pattern as the name fields: an empty check with its own message, then
        // a format check through Validate.isPostalCodeNL.
        if (zipCode.length() == 0) {
            if (showMessage) {
                mZipcodeTextInputLayout.setError(getResources().getString(R.string.la_shop_alternative_address_er_is_geen_postcode_ingevuld));
            }
            return false;
        }
        if (!Validate.isPostalCodeNL(zipCode)) {
            if (showMessage) {
                mZipcodeTextInputLayout.setError(getResources().getString(R.string.la_shop_alternative_address_er_is_geen_geldige_postcode_ingevuld));
            }
            return false;
        }

        if (showMessage) {
            mZipcodeTextInputLayout.setError(null);
        }

        return true;
    }

    protected boolean validateHouseNumber(boolean showMessage) {
        String houseNumber = mHouseNumberTextInputLayout.getEditText().getText().toString();
        if (houseNumber.length() == 0) {
            if (showMessage) {
                mHouseNumberTextInputLayout.setError(getResources().getString(R.string.la_shop_alternative_address_er_is_geen_huisnummer_ingevuld));
            }
            return false;
        }
        // The house number must pass Validate.isHouseNumberOnly; any addition belongs in its own
        // field.
        if (!Validate.isHouseNumberOnly(houseNumber)) {
            if (showMessage) {
                mHouseNumberTextInputLayout.setError(getResources().getString(R.string.la_shop_alternative_address_er_is_geen_geldig_huisnummer_ingevuld));
            }
            return false;
        }

        if (showMessage) {
            mHouseNumberTextInputLayout.setError(null);
        }

        return true;
    }

    protected boolean validateHouseNumberAddition(boolean showMessage) {
        String houseNumberAddition = mHouseNumberAdditionTextInputLayout.getEditText().getText().toString();
        // Optional like the infix: only non-empty text is checked by
        // Validate.isHouseNumberAddition.
        if (houseNumberAddition.length() != 0 && !Validate.isHouseNumberAddition(houseNumberAddition)) {
            if (showMessage) {
                mHouseNumberAdditionTextInputLayout.setError(getResources().getString(R.string.la_shop_alternative_address_er_is_geen_geldig_huisnummer_toevoeging_ingevuld));
            }
            return false;
        }

        if (showMessage) {
            mHouseNumberAdditionTextInputLayout.setError(null);
        }

        return true;
    }

    protected boolean validateStreet(boolean showMessage) {
        String street = mStreetTextInputLayout.getEditText().getText().toString();
        // Fails while the field is hidden and empty, which happens when no lookup has filled it
        // yet.
        if (street.length() == 0) {
            if (showMessage) {
                mStreetTextInputLayout.setError(getResources().getString(R.string.la_shop_alternative_address_er_is_geen_straat_ingevuld));
            }
            return false;
        }
        if (!Validate.isStreet(street)) {
            if (showMessage) {
                mStreetTextInputLayout.setError(getResources().getString(R.string.la_shop_alternative_address_er_is_geen_geldige_straat_ingevuld));
            }
            return false;
        }

        if (showMessage) {
            mStreetTextInputLayout.setError(null);
        }

        return true;
    }

    protected boolean validateCity(boolean showMessage) {
        String city = mCityTextInputLayout.getEditText().getText().toString();
        // Same handling as the street: empty or invalid city text fails, with the message
        // depending on which check failed.
        if (city.length() == 0) {
            if (showMessage) {
                mCityTextInputLayout.setError(getResources().getString(R.string.la_shop_alternative_address_er_is_geen_stad_ingevuld));
            }
            return false;
        }
        if (!Validate.isCity(city)) {
            if (showMessage) {
                mCityTextInputLayout.setError(getResources().getString(R.string.la_shop_alternative_address_er_is_geen_geldige_stad_ingevuld));
            }
            return false;
        }

        if (showMessage) {
            mCityTextInputLayout.setError(null);
        }
        return true;
    }

    /**
     * enabled false shows the progress bar and disables both action views and the scroll view's
     * content. Utils.disableUserInteraction takes the inverted flag, meaning "disable".
     */
    protected void updateUserInteraction(boolean enabled) {
        mProgressBar.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
        mCancelActionView.setEnabled(enabled);
        mDoneActionView.setEnabled(enabled);
        Utils.disableUserInteraction(mScrollView, !enabled);
    }

}
