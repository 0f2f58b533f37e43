package com.evvorix.stdlib;

import java.math.BigInteger;
import java.util.regex.Pattern;

/**
 * Checks the form input of the app (Dutch addresses and phone numbers, names, e-mail, IBAN). Each
 * check answers false for null.
 */
public final class Validate {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}$");
    // Letters of any alphabet, with spaces, dots, apostrophes and hyphens between them.
    private static final Pattern NAME = Pattern.compile("^\\p{L}[\\p{L} .'\\-]*$");
    // "van", "van der", "'t", "d'"
    private static final Pattern INFIX = Pattern.compile("^[\\p{L}'][\\p{L} .']*$");
    private static final Pattern STREET = Pattern.compile("^[\\p{L}0-9'][\\p{L}0-9 .'\\-/]*$");
    // "'s-Hertogenbosch", "Den Haag"
    private static final Pattern CITY = Pattern.compile("^[\\p{L}'][\\p{L} .'\\-]*$");
    private static final Pattern HOUSE_NUMBER = Pattern.compile("^[1-9][0-9]{0,5}$");
    private static final Pattern HOUSE_NUMBER_ADDITION = Pattern.compile("^[\\p{L}0-9][\\p{L}0-9 \\-/]{0,9}$");
    // "1234 AB" or "1234AB"
    private static final Pattern POSTAL_CODE_NL = Pattern.compile("^[1-9][0-9]{3} ?[A-Za-z]{2}$");
    // 10 digits from 0, or +31 / 0031 and 9 digits; spaces and hyphens are ignored
    private static final Pattern PHONE_NUMBER_NL = Pattern.compile("^(0|\\+31|0031)[1-9][0-9]{8}$");
    private static final Pattern PHONE_NUMBER = Pattern.compile("^\\+?[0-9]{6,15}$");
    private static final Pattern IBAN = Pattern.compile("^[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}$");
    private static final Pattern TOKEN_ALNUM = Pattern.compile("^[A-Za-z0-9]+$");

    private Validate() {
    }

    private static boolean matches(Pattern pattern, String value) {
        return value != null && pattern.matcher(value).matches();
    }

    public static boolean isEmail(String email) {
        return matches(EMAIL, email == null ? null : email.trim());
    }

    public static boolean isName(String name) {
        return matches(NAME, name == null ? null : name.trim());
    }

    public static boolean isFirstName(String firstName) {
        return isName(firstName);
    }

    public static boolean isLastName(String lastName) {
        return isName(lastName);
    }

    public static boolean isInfix(String infix) {
        return matches(INFIX, infix == null ? null : infix.trim());
    }

    public static boolean isStreet(String street) {
        return matches(STREET, street == null ? null : street.trim());
    }

    public static boolean isCity(String city) {
        return matches(CITY, city == null ? null : city.trim());
    }

    public static boolean isHouseNumberOnly(String houseNumber) {
        return matches(HOUSE_NUMBER, houseNumber == null ? null : houseNumber.trim());
    }

    public static boolean isHouseNumberAddition(String addition) {
        return matches(HOUSE_NUMBER_ADDITION, addition == null ? null : addition.trim());
    }

    public static boolean isPostalCodeNL(String postalCode) {
        return matches(POSTAL_CODE_NL, postalCode == null ? null : postalCode.trim());
    }

    public static boolean isPhoneNumberNL(String phoneNumber) {
        return matches(PHONE_NUMBER_NL, phoneNumber == null ? null : phoneNumber.replaceAll("[\\s\\-]", ""));
    }

    public static boolean isPhoneNumber(String phoneNumber) {
        return matches(PHONE_NUMBER, phoneNumber == null ? null : phoneNumber.replaceAll("[\\s\\-()]", ""));
    }

    /**
     * An IBAN without spaces whose check digits are right (ISO 13616: the number with the first
     * four characters moved to the end, letters as 10..35, gives 1 modulo 97).
     */
    public static boolean isIBAN(String iban) {
        if (iban == null) return false;
        String value = iban.toUpperCase();
        if (!IBAN.matcher(value).matches()) return false;
        String rearranged = value.substring(4) + value.substring(0, 4);
        StringBuilder digits = new StringBuilder();
        for (char c : rearranged.toCharArray()) {
            digits.append(Character.getNumericValue(c));
        }
        return new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue() == 1;
    }

    /**
     * A paging token of letters and digits only.
     */
    public static boolean isTokenAlnum(String token) {
        return matches(TOKEN_ALNUM, token);
    }
}
