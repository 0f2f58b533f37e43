package com.evvorix.loyaltyapp.account.dob;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This abstract class is for controlling account date of birth input. There are two possible implementations,
 * one with three input fields in text input layouts and one with a calender onClick. See sub-classes for details of
 * how they work. <br/>
 * Obtaining an instance of this class is performed once via the factory method, thereafter all methods here
 * for performing any operation must be though this interface.
 */
public abstract class AAccountDOBHelper {
    /**
     * Execution context provided at initialisation.
     */
    private Activity mActivity;
    /**
     * For styling and rendering purposes.
     */
    private View mCalenderView;
    /**
     * For focus change
     */
    private View.OnFocusChangeListener mListener;

    /**
     * Package private constructor used by factory method in this class.
     *
     * @param calenderView view representing input.
     * @param c            execution context.
     * @param listener     (optional) focus change listener.
     */
    AAccountDOBHelper(View calenderView, Activity c, View.OnFocusChangeListener listener) {
        setCalanderView(calenderView);
        setActivity(c);
        setChangeListener(listener);
    }

    /**
     * Get the context that this instance of this class was initialised with.
     *
     * @return context
     */
    protected Activity getActivity() {
        // Returns null until the factory's constructor has run setActivity; callers in this file
        // check for null and for a finishing activity before using it.
        return mActivity;
    }

    private void setChangeListener(View.OnFocusChangeListener listener) {
        mListener = listener;
    }

    /**
     * Will be null if a on focus change listener was not provided at construction of this instance.
     *
     * @return listener or null
     */
    protected View.OnFocusChangeListener getChangeListener() {
        return mListener;
    }

    /**
     * Set the activity context that this instance of this class was initialised with.
     *
     * @param context execution context
     */
    private void setActivity(Activity context) {
        mActivity = context;
    }

    /**
     * Get the main view that this instance of this class is working on.
     *
     * @return A view.
     */
    protected View getCalenderView() {
        return mCalenderView;
    }

    /**
     * Set the main view instance will be working on.
     *
     * @param calenderView main view.
     */
    private void setCalanderView(View calenderView) {
        // The calender view must be non-null: it is dereferenced at once to attach the click
        // listener that opens the date picker.
        mCalenderView = calenderView;
        // Each click opens a picker through showDatePicker, so the subclass hooks
        // showDatePickerSetExtras and onDatPickerDateSet run on every click.
        mCalenderView.setOnClickListener(new OnCalenderClicked());
    }

    /**
     * Returns a view with a focus change listener attached, within an implementation .i.e the first input, for rendering
     * purposes.
     *
     * @return view with a focus change listener attached.
     */
    public abstract View getFocusChangedView();

    /**
     * Used by caller to dismiss feedback. Useful for Dob inputs in two or more states.
     */
    public abstract void clearFeedBack();

    /**
     * Set the data of birth, by populating input here from supplied date. Will not perform any checks on supplied date.
     *
     * @param date date of birth as a date objects.
     */
    public abstract void setDOBField(Date date);

    /**
     * Basically perform the operation of {@link #setDOBField(Date)} after performing validation for some boundary conditions.
     *
     * @param date    date to be applied. Validation will be performed on this.
     * @param context application execution context.
     */
    public abstract void setDOBFieldWithValidation(Date date, Context context);

    /**
     * Attach a focus change listener to the inputs of this implementation.
     *
     * @param listener focus change listener.
     */
    public abstract void setFocusChangeLister(View.OnFocusChangeListener listener);

    /**
     * Get the date of birth represented by a date object.
     *
     * @return date of birth.
     * @throws ParseException if the entered date cannot be parsed.
     */
    public abstract Date getDate() throws ParseException;

    /**
     * Clear the DOB inputs of this implementation, using by caller to dismiss data. Useful for Dob inputs in two or more states.
     */
    public abstract void clean();

    /**
     * Allow clients of this class to assert if their data is valid.
     *
     * @return true if date is valid, false if data is invalid.
     */
    public abstract boolean validateDate();

    /**
     * Perform validation.
     *
     * @param day     day of month
     * @param month   month of year
     * @param year    year
     * @param context application execution context.
     * @param handler interface for handling validation feedback.
     * @return true if valid and false otherwise.
     */
    protected boolean isValidDate(int day, int month, int year, Context context, IValidDOBHandler handler) {
        boolean isValid = false;

        int ageRestriction = getMinimalSignupAge(context);

        // Day and month must be non-zero and the year must print as exactly four characters, so
        // 999 or 10000 fail here. The handler is then not called, so no feedback changes and the
        // method returns false.
        if (day != 0 && month != 0 && Integer.toString(year).length() == 4) {
            Calendar today = Calendar.getInstance();
            Date curr_date = today.getTime();


            // Set age restriction
            today.add(Calendar.YEAR, -ageRestriction);
            Date years_ago_date = today.getTime();

            // The order is day-month-year to match the "dd-MM-yyyy" pattern below. Day 5, month 3,
            // year 1990 gives "5-3-1990".
            String isoDateFormat = "%s-%s-%s";
            String enteredDate = String.format(isoDateFormat, day, month, year);

            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            // Non-lenient parsing makes impossible dates such as "31-2-1990" or month 13 throw
            // ParseException instead of rolling over into the next month.
            sdf.setLenient(false);

            Date dob;
            try {
                dob = sdf.parse(enteredDate);
                Calendar cal = Calendar.getInstance();
                cal.setTime(dob);
                // The string is built from ints, so this check fails only when a component is
                // negative.
                if (!matchesDatePattern(enteredDate)) {
                    handler.dateIsInvalid(R.string.la_account_edit_date_of_birth_wrong_date_value);
                } else if (dob == null) {
                    handler.dateIsInvalid(R.string.la_account_edit_date_of_birth_wrong_date_value);
                } else if (dob.after(curr_date)) {
                    // dob in the future
                    handler.dateIsInvalid(R.string.la_account_edit_date_of_birth_wrong_date_value);
                } else if (dob.after(years_ago_date)) {
                    // dob too recent
                    handler.dateIsInvalid(R.string.la_create_account_date_of_birth_min_signup_feedback);
                } else if (year > 1900) {
                    // OK
                    handler.dateIsValid(dob);
                    isValid = true;
                } else if (year < 1900) {
                    // too old
                    handler.dateIsInvalid(R.string.la_create_account_date_of_birth_max_signup_feedback);
                } else {
                    // catch all general
                    handler.dateIsInvalid(R.string.la_account_edit_date_of_birth_wrong_date_value);
                }
            } catch (ParseException e) {
                // Reached for calendar-impossible dates that strict parsing rejects.
                handler.dateIsInvalid(R.string.la_account_edit_date_of_birth_wrong_date_value);
            }
        }
        return isValid;
    }

    private boolean matchesDatePattern(String date) {
        return date.matches("^\\d+\\-\\d+\\-\\d+");
    }

    /**
     * Get the minimum age.
     *
     * @param context application context
     * @return The minimum age needed to sign up.
     */
    protected int getMinimalSignupAge(Context context) {
        // Protected so a subclass can supply the age limit from somewhere other than Config.
        return Config.getInstance(context).MIN_SIGN_UP_AGE();
    }

    public void showDatePicker() throws ParseException {
        Calendar c;
        c = Calendar.getInstance();
        c = showDatePickerSetExtras(c);
        int mYear = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, and DatePickerDialog also takes a zero-based month, so no
        // conversion is needed here.
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        // Showing a dialog on a finishing activity fails in Android, so the picker is skipped
        // then.
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Launch Date Picker Dialog
            DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialogListener(), mYear, mMonth, mDay);
            dpd.show();
        }
    }

    /**
     * Using data stored in  Calendar c if any pre-populate DOB field.
     *
     * @param c calender instance which may have stored data.
     * @return c calender instance, updated or left unchanged.
     */
    protected abstract Calendar showDatePickerSetExtras(Calendar c);

    /**
     * Called when a date was picked in the date picker dialog.
     *
     * @param view  calender view
     * @param year  year selected
     * @param month month selected
     * @param day   day selected
     */
    protected abstract void onDatPickerDateSet(DatePicker view, int year, int month, int day);

    /**
     * Factory for creating AAccountDOBHelper instances.
     *
     * @param calenderView for the current configuration.
     * @param activity     for callbacks
     * @return AAccountDOBHelper instance for managing input data.
     */
    public static AAccountDOBHelper factory(View calenderView, Activity activity) {
        return AAccountDOBHelper.factory(calenderView, activity, null, null);
    }

    /**
     * Factory for creating AAccountDOBHelper instances.
     *
     * @param calenderView        for the current configuration.
     * @param activity            for callbacks
     * @param previousField       (optional) view whose next focus down will be the day input.
     * @param focusChangeListener (optional) focus change listener for the inputs.
     * @return AAccountDOBHelper instance for managing input data.
     */
    public static AAccountDOBHelper factory(View calenderView, Activity activity, View previousField, View.OnFocusChangeListener focusChangeListener) {
        // The boolean resource picks the layout variant. Only the matching section of calenderView
        // is made visible.
        if (activity.getResources().getBoolean(R.bool.ACCOUNT_DOB_OLD)) {
            calenderView.findViewById(R.id.la_create_account_dob_layout_calender).setVisibility(View.VISIBLE);
            TextInputLayout t_input = (TextInputLayout) calenderView.findViewById(R.id.la_create_account_dob_text_input_layout);
            // This variant ignores previousField and focusChangeListener and receives no listener
            // at all.
            return new AccountDOBCalenderInput(t_input, activity, null);
        } else {
            calenderView.findViewById(R.id.la_create_account_dob_layout_text_input).setVisibility(View.VISIBLE);

            TextInputLayout dobDay = (TextInputLayout) calenderView.findViewById(R.id.la_create_account_dob_day_input_layout);
            TextInputLayout dobMonth = (TextInputLayout) calenderView.findViewById(R.id.la_create_account_dob_month_input_layout);
            TextInputLayout dobYear = (TextInputLayout) calenderView.findViewById(R.id.la_create_account_dob_year_input_layout);
            TextView errorText = (TextView) calenderView.findViewById(R.id.la_create_account_dob_loose_error);
            ImageButton imageButton = (ImageButton) calenderView.findViewById(R.id.la_create_account_dob_calender_button);
            // Here the calendar image button becomes the click view that opens the picker, while
            // typing goes into the three fields.
            AccountDOBTextInput dob = new AccountDOBTextInput(dobDay, dobMonth, dobYear, errorText, imageButton, previousField, activity, focusChangeListener);
            return dob;
        }
    }

    /**
     * Calender onClick inner class.
     */
    private class OnCalenderClicked implements View.OnClickListener {
        /**
         * onClick handler.
         *
         * @param v view with initiated the onclick event.
         */
        @Override
        public void onClick(View v) {
            try {
                showDatePicker();
            } catch (ParseException e) {
                // A failure to open the picker is only logged, and the click otherwise does
                // nothing.
                e.printStackTrace();
            }
        }
    }

    /**
     * Extension of a @see DatePickerDialog.OnDateSetListener.
     */
    private class DatePickerDialogListener implements DatePickerDialog.OnDateSetListener {
        /**
         * Called on date selected and initialised with {@link #showDatePicker()}
         *
         * @param view  calender view for date picking
         * @param year  year selected
         * @param month month selected
         * @param day   day selected
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // month is zero-based as delivered by the dialog. Implementations add 1 before
            // validating.
            AAccountDOBHelper.this.onDatPickerDateSet(view, year, month, day);
        }
    }

    /**
     * Implement this interface to handle the validation output within {@link #isValidDate(int, int, int, Context, IValidDOBHandler)}.
     * The idea here is that UI effects of entering an invalid date are handled by {@link #isValidDate(int, int, int, Context, IValidDOBHandler)}.
     * @see AccountDOBCalenderInput its implementation of this interface for reference.
     */
    interface IValidDOBHandler {
        /**
         * Called when a date entered to {@link #isValidDate(int, int, int, Context, IValidDOBHandler)} is invalid.
         * @param localizedMessage string resource of the error message to display.
         */
        void dateIsInvalid(int localizedMessage);

        /**
         * Called when a date entered to {@link #isValidDate(int, int, int, Context, IValidDOBHandler)} is valid.
         * @param d the date.
         */
        void dateIsValid(Date d);
    }
}
