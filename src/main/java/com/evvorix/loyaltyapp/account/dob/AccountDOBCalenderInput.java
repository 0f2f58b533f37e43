/*
 * Handles date of birth entry through one text field that opens a date picker when tapped, because
 * the base constructor attaches its click listener to the edit text of the given layout. A picked
 * or set date is kept in mDob and written into the field as readable text. A picked date is then
 * checked at once through isValidDate, with this object as the handler that sets or clears the
 * layout's error. getDate returns the stored date, not the field text.
 */
package com.evvorix.loyaltyapp.account.dob;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.evvorix.loyaltyapp.CreateAccountFragment;
import com.evvorix.loyaltyapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AccountDOBCalenderInput extends AAccountDOBHelper implements AAccountDOBHelper.IValidDOBHandler {
    /**
     * Last picked or set date, null until then and again after clean; validateDate reports the
     * date as required while it is null.
     */
    private Date mDob;
    private TextInputLayout mInputLayout;

    protected AccountDOBCalenderInput(TextInputLayout input, Activity c, CreateAccountFragment.FocusChangeListener lis) {
        super(input.getEditText(), c, lis);
        getCalenderView().setOnFocusChangeListener(getChangeListener());
        mInputLayout = input;
    }

    @Override
    public View getFocusChangedView() {
        return getCalenderView();
    }

    @Override
    public void clearFeedBack() {
        if (mInputLayout != null) {
            mInputLayout.setError(null);
        }
    }

    @Override
    public Date getDate() throws ParseException {
        return mDob;
    }

    @Override
    public void clean() {
        mInputLayout.getEditText().setText("");
        mInputLayout.setError(null);
        mDob = null;
    }

    @Override
    public boolean validateDate() {
        if (mDob != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(mDob);
            // Calendar months are zero-based, so one is added to hand isValidDate a month from 1
            // to 12.
            return isValidDate(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR), getActivity(), this);
        }
        dateIsInvalid(R.string.la_create_account_date_of_birth_required);
        return false;
    }

    @Override
    public void setFocusChangeLister(View.OnFocusChangeListener lis) {
        getCalenderView().setOnFocusChangeListener(lis);

    }

    @Override
    protected void onDatPickerDateSet(DatePicker view, int year, int month, int day) {
        // The picker gives a zero-based month: picking 7 May 1990 arrives as year 1990, month 4,
        // day 7, which becomes "1990-5-7" and parses to that date.
        int mSetMonth = month + 1;
        String isoFormat = "%s-%s-%s";
        String isoDate = String.format(isoFormat, year, mSetMonth, day);
        SimpleDateFormat sqLiteFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            mDob = sqLiteFormat.parse(isoDate);
        } catch (ParseException e) {
            dateIsInvalid(R.string.la_account_edit_date_of_birth_wrong_date_value);
        }
        setDOBField(mDob);
        // Validation runs after the field is filled, so an out-of-range pick is still shown, but
        // with the error set on the layout.
        isValidDate(day, mSetMonth, year, getActivity(), this);
    }

    @Override
    protected Calendar showDatePickerSetExtras(Calendar c) {
        if (mDob != null) {
            // Opens the picker on the stored date when there is one, otherwise on today.
            c.setTime(mDob);
        }
        return c;
    }

    @Override
    public void setDOBField(Date date) {
        mDob = date;
        // Shows the day, the full month name and the year in the device locale, e.g. "7 May 1990"
        // in an English locale.
        SimpleDateFormat df = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
        ((EditText) getCalenderView()).setText(df.format(date));
    }

    @Override
    public void setDOBFieldWithValidation(Date d, Context context) {
        Calendar checkDate = Calendar.getInstance();
        if (d != null) {
            checkDate.setTime(d);
            // A null date or a year of 1900 or earlier leaves both the field and mDob unchanged.
            if (checkDate.get(Calendar.YEAR) > 1900) {
                setDOBField(d);
            }
        }
    }

    @Override
    public void dateIsInvalid(int msg) {
        mInputLayout.setError(getActivity().getString(msg));
    }

    @Override
    public void dateIsValid(Date d) {
        mInputLayout.setError(null);
    }
}
