/*
 * Scores a password against rules read from app resources. The constructor loads the minimum
 * length, the strong length and four flags for required character classes. calculateStrength then
 * counts the rules the password meets: 0 when it is too short, one point per required class
 * present, and one more point for reaching the strong length.
 */
package com.evvorix.loyaltyapp.account;

import android.content.Context;

import com.evvorix.loyaltyapp.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PasswordStrengthUtils {

    private int REQUIRED_LENGTH;
    private int REQUIRED_STRONG_LENGTH;
    private boolean REQUIRE_SPECIAL_CHARACTERS;
    private boolean REQUIRE_DIGITS;
    private boolean REQUIRE_LOWER_CASE;
    private boolean REQUIRE_UPPER_CASE;

    /**
     * Labels for the score range: 0 means too short, and 5 needs all four classes required and
     * present plus the strong length.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface StrengthType {
        int TOO_SHORT = 0;
        int WEAK = 1;
        int FAIR = 2;
        int GOOD = 3;
        int VERYGOOD = 4;
        int STRONG = 5;
    }

    private Context mContext;

    public PasswordStrengthUtils(Context context) {
        this.mContext = context;
        REQUIRED_LENGTH = mContext.getResources().getInteger(R.integer.PASSWORD_STRENGTH_REQUIRED_LENGTH);
        REQUIRED_STRONG_LENGTH = mContext.getResources().getInteger(R.integer.PASSWORD_STRENGTH_STRONG_LENGTH);
        REQUIRE_SPECIAL_CHARACTERS = mContext.getResources().getBoolean(R.bool.PASSWORD_STRENGTH_REQUIRE_SPECIAL_CHARACTERS);
        REQUIRE_DIGITS = mContext.getResources().getBoolean(R.bool.PASSWORD_STRENGTH_REQUIRE_DIGITS);
        REQUIRE_LOWER_CASE = mContext.getResources().getBoolean(R.bool.PASSWORD_STRENGTH_REQUIRE_LOWER_CASE);
        REQUIRE_UPPER_CASE = mContext.getResources().getBoolean(R.bool.PASSWORD_STRENGTH_REQUIRE_UPPER_CASE);
    }

    public int calculateStrength(String password) {
        int counter = 0;

        boolean hasUpper = false;
        boolean hasLower = false;
        boolean hasNumber = false;
        boolean hasSpecial = false;

        // A flag already set is skipped, so each character lands on the first test still open. A
        // letter passes the special test, the digit test and so on, and each flag still ends up
        // true exactly when some character matches.
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (!hasSpecial && !Character.isLetterOrDigit(c)) {
                hasSpecial = true;
            } else if (!hasNumber && Character.isDigit(c)) {
                hasNumber = true;
            } else if (!hasLower && Character.isLowerCase(c)) {
                hasLower = true;
            } else if (!hasUpper && Character.isUpperCase(c)) {
                hasUpper = true;
            }
        }

        // Below REQUIRED_LENGTH the score is 0 whatever characters the password contains.
        if (password.length() >= REQUIRED_LENGTH ){

            // A class counts only if it is required by configuration and present. For example,
            // with lower, upper and digits required, special not required, length 8 and strong
            // length 12, "abcDEF12" scores 3 and "abcDEF12!xyz" scores 4.
            if ((REQUIRE_LOWER_CASE && hasLower)){
                counter++;
            }
            if ((REQUIRE_UPPER_CASE && hasUpper)){
                counter++;
            }
            if ((REQUIRE_DIGITS && hasNumber)){
                counter++;
            }
            if ((REQUIRE_SPECIAL_CHARACTERS && hasSpecial)){
                counter++;
            }

            if (password.length() >= REQUIRED_STRONG_LENGTH){
               counter++;
            }
        }

        return counter;
    }
}
