/*
 * Handles date of birth entry as three separate text fields for day, month and year, with one
 * shared text view for messages and a button whose click, through the base class, opens a date
 * picker. Dates move both ways as plain numbers: setDOBField and picker results write day,
 * one-based month and year into the fields, while validateDob and generateDateFormat read them
 * back. Validation goes through isValidDate with this object as handler, so dateIsInvalid marks
 * all three fields and shows the message, and dateIsValid hides it.
 */
package com.evvorix.loyaltyapp.account.dob;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.evvorix.loyaltyapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AccountDOBTextInput extends AAccountDOBHelper implements AAccountDOBHelper.IValidDOBHandler {
    protected TextInputLayout mDobDay;
    protected TextInputLayout mDobMonth;
    protected TextInputLayout mDobYear;
    /**
     * Shared message line under the three fields, hidden with GONE when there is nothing to show.
     */
    protected TextView mErrorText;

    protected AccountDOBTextInput(TextInputLayout dayLayout, TextInputLayout monthLayout, TextInputLayout yearLayout, TextView feedBack, View calenderView, View previousField, Activity activity, View.OnFocusChangeListener focusChangeListener) {
        super(calenderView, activity, focusChangeListener);
        mDobDay = dayLayout;
        // setNextFocusDOB reads mDobDay, so this call must come after that field is assigned.
        if (previousField != null) {
            setNextFocusDOB(previousField);
        }
        mDobMonth = monthLayout;
        mDobYear = yearLayout;
        if (focusChangeListener != null) {
            // Only the year edit text gets the listener here. setFocusChangeLister attaches one to
            // all three edit texts.
            mDobYear.getEditText().setOnFocusChangeListener(focusChangeListener);
        }
        // Chains keyboard focus from day to month to year, following the optional previous field
        // that points at the day input.
        mDobDay.getEditText().setNextFocusDownId(mDobMonth.getEditText().getId());
        mDobMonth.getEditText().setNextFocusDownId(mDobYear.getEditText().getId());
        mErrorText = feedBack;
    }

    @Override
    public View getFocusChangedView() {
        return mDobDay.getEditText();
    }

    @Override
    public void setDOBField(Date dob) {


        Calendar cal = Calendar.getInstance();
        cal.setTime(dob);

        // Calendar months are zero-based while the month field holds 1 to 12. Values are written
        // unpadded, so 5 January 1990 becomes 5, 1 and 1990.
        int dobMonth = cal.get(Calendar.MONTH) + 1;

        mDobDay.getEditText().setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
        mDobMonth.getEditText().setText(String.valueOf(dobMonth));
        mDobYear.getEditText().setText(String.valueOf(cal.get(Calendar.YEAR)));
    }

    @Override
    public void setDOBFieldWithValidation(Date d, Context context) {
        Calendar checkDate = Calendar.getInstance();
        if (d != null) {
            checkDate.setTime(d);
            // A null date or a year of 1900 or earlier leaves the fields as they are.
            if (checkDate.get(Calendar.YEAR) > 1900) {
                setDOBField(d);
            }
        }
    }

    @Override
    public void clearFeedBack() {
        mErrorText.setText("");
        mDobDay.setError(null);
        mDobMonth.setError(null);
        mDobYear.setError(null);
        // Layout errors set by dateIsInvalid are cleared here and in clean; dateIsValid only hides
        // the message line.
        mErrorText.setVisibility(View.GONE);
    }

    @Override
    public Date getDate() throws ParseException {
        return generateDateFormat();
    }

    @Override
    public void clean() {
        // Empties the fields and their layout errors but leaves mErrorText as it is.
        mDobDay.getEditText().setText("");
        mDobDay.setError(null);
        mDobYear.getEditText().setText("");
        mDobYear.setError(null);
        mDobMonth.getEditText().setText("");
        mDobMonth.setError(null);
    }

    @Override
    protected void onDatPickerDateSet(DatePicker view, int year, int month, int day) {
        // Picker months are zero-based, so 0 for January becomes 1 here.
        int mSetMonth = month + 1;
        if (mDobDay.getEditText() != null && mDobMonth.getEditText() != null && mDobYear.getEditText() != null) {
            mDobDay.getEditText().setText(String.valueOf(day));
            mDobMonth.getEditText().setText(String.valueOf(mSetMonth));
            mDobYear.getEditText().setText(String.valueOf(year));
        }
        // Validating right away shows feedback for the picked date, e.g. the minimum sign-up age
        // message for a date that is too recent.
        validateDob();
    }

    @Override
    protected Calendar showDatePickerSetExtras(Calendar c) {
        // The picker is prefilled only when all three fields have text. If that text fails to
        // parse, the wrong-date message is shown and the picker opens on today.
        if (mDobDay.getEditText().length() > 0 && mDobMonth.getEditText().length() > 0 && mDobYear.getEditText().length() > 0) {
            try {
                c.setTime(generateDateFormat());
            } catch (ParseException e) {
                dateIsInvalid(R.string.la_account_edit_date_of_birth_wrong_date_value);
            }
        }
        return c;
    }

    @Override
    public boolean validateDate() {
        return validateDob();
    }

    @Override
    public void dateIsInvalid(int msg) {
        // No feedback is shown once the activity is finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mErrorText.setVisibility(View.VISIBLE);
            // A single space puts each layout into its error state so all three are marked, while
            // the message itself goes only to mErrorText.
            mDobDay.setError(" ");
            mDobMonth.setError(" ");
            mDobYear.setError(" ");
            mErrorText.setText(getActivity().getString(msg));
        }
    }

    @Override
    public void dateIsValid(Date d) {
        mErrorText.setVisibility(View.GONE);
    }


    private Date generateDateFormat() throws ParseException {
        String isoFormat = "%s-%s-%s";
        // Fields are joined as year-month-day. SimpleDateFormat is lenient by default, so
        // out-of-range parts roll over: day 31, month 2, year 2001 gives 3 March 2001. isValidDate
        // parses strictly and rejects such input.
        String isoDate = String.format(isoFormat, mDobYear.getEditText().getText().toString(), mDobMonth.getEditText().getText().toString(), mDobDay.getEditText().getText().toString());
        SimpleDateFormat sqLiteFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sqLiteFormat.parse(isoDate);
    }

    @Override
    public void setFocusChangeLister(View.OnFocusChangeListener focusChangeLister) {
        mDobDay.getEditText().setOnFocusChangeListener(focusChangeLister);
        mDobMonth.getEditText().setOnFocusChangeListener(focusChangeLister);
        mDobYear.getEditText().setOnFocusChangeListener(focusChangeLister);
    }

    /**
     * Makes the given view pass focus down to the day input; nothing changes if the day layout has
     * no edit text.
     */
    public void setNextFocusDOB(View previousField) {
        if (mDobDay.getEditText() != null) {
            previousField.setNextFocusDownId(mDobDay.getEditText().getId());
        }
    }

    public void setTextInputLayoutErrorOn() {
        // Turns on the error area of each of the three layouts.
        mDobDay.setErrorEnabled(true);
        mDobMonth.setErrorEnabled(true);
        mDobYear.setErrorEnabled(true);
    }

    /**
     * Writes the fields the same way as setDOBField, but skips the write when any layout has no
     * edit text.
     */
    public void setInputFields(Date dob) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dob);
        if (mDobDay.getEditText() != null && mDobMonth.getEditText() != null && mDobYear.getEditText() != null) {
            mDobDay.getEditText().setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
            mDobMonth.getEditText().setText(String.valueOf((cal.get(Calendar.MONTH) + 1)));
            mDobYear.getEditText().setText(String.valueOf(cal.get(Calendar.YEAR)));
        }
    }

    private boolean validateDob() {
        // Missing edit texts report a generic error and empty fields report the required message.
        // Both cases return false, as does any date that isValidDate rejects.
        if (mDobDay.getEditText() != null && mDobMonth.getEditText() != null && mDobYear.getEditText() != null) {
            if (mDobDay.getEditText().length() > 0 && mDobMonth.getEditText().length() > 0 && mDobYear.getEditText().length() > 0) {
                return isValidDate(Integer.valueOf(mDobDay.getEditText().getText().toString()), Integer.valueOf(mDobMonth.getEditText().getText().toString()), Integer.valueOf(mDobYear.getEditText().getText().toString()), getActivity(), this);
            } else {
                dateIsInvalid(R.string.la_create_account_date_of_birth_required);
            }
        } else {
            dateIsInvalid(R.string.la_error_an_unknown_error_occured);
        }
        return false;
    }
}
