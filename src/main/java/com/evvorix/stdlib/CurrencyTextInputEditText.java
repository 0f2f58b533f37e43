package com.evvorix.stdlib;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

import java.text.DecimalFormatSymbols;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An Extended TextInputEditText that constains a currency delimiter.
 */
public class CurrencyTextInputEditText extends TextInputEditText
{
    /**
     * Both separators stay typable so either keyboard works. afterTextChanged swaps the foreign
     * one for the locale separator.
     */
    protected final static String INPUT_ALLOWED_WITH_DECIMAL_SEPERATOR = "0123456789.,";
    protected final static String INPUT_ALLOWED_WITHOUT_DECIMAL_SEPERATOR = "0123456789";

    protected String mDecimalSeperator;                     // Seperator as set in locale (eg "." or ",")
    protected String mForbiddenDecimalSeperator;            // Seperator that is NOT set (eg "." or ",")

    /**
     * Constructor of CurrencyTextInputEditText().
     * @param context Context.
     */
    public CurrencyTextInputEditText(Context context)
    {
        super(context);
        // init runs after super, so its input type, key listener and filters replace any set
        // through XML attributes.
        init();
    }

    /**
     * Constructor of CurrencyTextInputEditText().
     * @param context Context.
     * @param attrs AttributeSet.
     */
    public CurrencyTextInputEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    /**
     * Constructor of CurrencyTextInputEditText().
     * @param context Context.
     * @param attrs AttributeSet.
     * @param defStyleAttr int defStyleAttr.
     */
    public CurrencyTextInputEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Initialises the decimal seperator and sets a listener that sends input updates about the text in the field.
     */
    protected void init()
    {
        // Listens to editing of the input field so restrictions can be set:
        // the forbidden seperator is replaced by the locale seperator and only one seperator is allowed
        addTextChangedListener(new InputChangedListener());
        // Input field characteristics to allow a decimal seperator
        setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Initialise key listener to include the decimal seperators
        setKeyListener(DigitsKeyListener.getInstance(INPUT_ALLOWED_WITH_DECIMAL_SEPERATOR));
        // Add a filter that restricts the number of digits before and after the decimal seperator
        setFilters(new InputFilter[] { new DecimalDigitsInputFilter() });

        // Decimal seperator of the default locale
        mDecimalSeperator = String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
        // Set the forbidden seperator (the other, so if decimal seperator is "," then forbidden becomes ".")
        if (mDecimalSeperator.equals(","))
            mForbiddenDecimalSeperator = ".";
        else
            mForbiddenDecimalSeperator = ",";
    }

    /**
     * Getter fot the amount of cents from the external base of the CurrencyTextInputEditText.
     * @return The amount current (rounded) as an integer of cents.
     */
    public int getCents() {
        try {
            // Example: "12,3" parses to 12.3, and 12.3 × 100 rounds to 1230 cents.
            return (int) Math.round(100 * Double.parseDouble(getText().toString().replace(",", ".")));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Get the float defined of the text of the CurrencyTextInputEditText.
     * @return The amount current as a float.
     */
    public float getFloat() {
        try {
            // Both separators become "." because parseFloat accepts only a dot. Empty text or a
            // lone separator throws and yields 0.
            return Float.parseFloat(getText().toString().replace(",","."));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * A filter that restricts the number of digits around the decimal seperator in the field.
     */
    private class DecimalDigitsInputFilter implements InputFilter
    {
        /**
         * Rejects the input when the resulting text would not match the allowed pattern.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // Regex for digital decimal delimited input, checked against the text after the edit
            final String regex = "[0-9]{0,6}+(((,|\\.)[0-9]{0,1})?)||(,|\\.)?";
            // Allows up to 6 digits, optionally followed by one separator and at most one decimal
            // digit, or a lone separator, or empty text. Example: an edit giving "12,3"
            // passes; an edit that would give "12,34" is replaced by "".
            Pattern pattern = Pattern.compile(regex);
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
            Matcher matcher = pattern.matcher(result);
            // Check if the resulting text matches the pattern
            if(!matcher.matches()) return "";
            // If matches nothing needs to be changed: return null
            return null;
        }
    }

    /**
     * A listener that retrieves updates made to the CurrencyTextInputEditText.
     */
    private class InputChangedListener implements TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        /**
         * Replaces the forbidden seperator and updates the allowed keys.
         */
        @Override
        public void afterTextChanged(Editable text)
        {
            // Empty text has no separator, so the separators become typable again.
            if (text == null) return;

            // Checks if the opposite seperator is being used?
            if (text.toString().contains(mForbiddenDecimalSeperator))
            {
                // Opposite seperator is being used: so replace all opposite seperators with the decimal seperator
                SpannableStringBuilder builder = new SpannableStringBuilder(text.toString().replace(mForbiddenDecimalSeperator, mDecimalSeperator));
                // Replacing the Editable here fires this listener again. The second pass finds no
                // forbidden separator, so the calls stop there.
                text.replace(0, text.length(), builder);
            }

            // Once a decimal seperator is present no further seperators can be typed
            if (text.toString().contains(mDecimalSeperator))
                setKeyListener(DigitsKeyListener.getInstance(INPUT_ALLOWED_WITHOUT_DECIMAL_SEPERATOR));
            else
                setKeyListener(DigitsKeyListener.getInstance(INPUT_ALLOWED_WITH_DECIMAL_SEPERATOR));
        }
    }
}
