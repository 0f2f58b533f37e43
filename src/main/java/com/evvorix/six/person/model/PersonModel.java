/*
 * Holds one person's profile data and formats parts of it for display. Three small constructors
 * build partial people for a birth date, a name with gender, or an address, while the full
 * constructor turns every missing text into "" through nonNull. Plain setters write single fields,
 * and setName, setAddress and setPhoneNumber change related fields together. getFullName,
 * getFullAddress and getFullZipCode join the stored parts with spaces for display.
 */
package com.evvorix.six.person.model;

import android.text.TextUtils;

import java.util.Date;
import java.util.Map;

/**
 * A person of the loyalty back end: name, date of birth, gender (0 male, 1 female, 2 unknown),
 * home address, phone number, e-mail, avatar and the free "misc" data (public and private maps).
 * A person built for an update holds only the fields that change; the others stay null, so
 * PersonController leaves them out of the request.
 */
public class PersonModel {

    private String mId;
    private String mAccountId;
    private String mAvatarUrl;
    private String mFirstName;
    private String mInfix;
    private String mLastName;
    private Date mDateOfBirth;
    /**
     * Starts at 2, so a person built without a gender reads as unknown rather than 0, which would
     * mean male.
     */
    private int mGender = 2;
    private String mEmail;
    private String mAddressId;
    private String mStreet;
    /**
     * A primitive, so it is 0 when never set and cannot be left null the way the texts can.
     */
    private int mHouseNumber;
    private String mHouseNumberAddition;
    private String mPostalCode;
    private String mCity;
    private String mCountryISO;
    private String mPhoneNumberId;
    private String mPhoneNumber;
    private boolean mAddressOverruled;
    private boolean mHasFacebook;
    /**
     * Outer keys name the misc groups (the public and private maps), each inner map holding named
     * values; the map is stored as given, not copied.
     */
    private Map<String, Map<String, Object>> mMisc;

    public PersonModel() {
    }

    /**
     * Only id and birth date are set; every text stays null and gender stays 2.
     */
    public PersonModel(String id, Date dateOfBirth) {
        mId = id;
        mDateOfBirth = dateOfBirth;
    }

    /**
     * Name parts and gender are set; address, phone, e-mail and birth date stay null.
     */
    public PersonModel(String id, String firstName, String infix, String lastName, int gender) {
        mId = id;
        setName(firstName, infix, lastName);
        mGender = gender;
    }

    public PersonModel(String id, String addressId, String street, int houseNumber, String houseNumberAddition,
                       String postalCode, String city, boolean addressOverruled) {
        mId = id;
        // Sets the address id and overruled flag as well; everything outside the address stays
        // null.
        setAddress(addressId, street, houseNumber, houseNumberAddition, postalCode, city, addressOverruled);
    }

    /**
     * A whole person as loaded from the server. Missing texts become "", so the person can be
     * stored as it is.
     */
    public PersonModel(String id, String accountId, String avatarUrl, String firstName, String infix, String lastName,
                       Date dateOfBirth, int gender, String email, String addressId, String street, int houseNumber,
                       String houseNumberAddition, String postalCode, String city, String countryISO,
                       String phoneNumberId, String phoneNumber, boolean addressOverruled, boolean hasFacebook,
                       Map<String, Map<String, Object>> misc) {
        // Only the texts go through nonNull; a null date of birth or misc map stays null.
        mId = nonNull(id);
        mAccountId = nonNull(accountId);
        mAvatarUrl = nonNull(avatarUrl);
        setName(nonNull(firstName), nonNull(infix), nonNull(lastName));
        mDateOfBirth = dateOfBirth;
        mGender = gender;
        mEmail = nonNull(email);
        setAddress(nonNull(addressId), nonNull(street), houseNumber, nonNull(houseNumberAddition),
                nonNull(postalCode), nonNull(city), addressOverruled);
        mCountryISO = nonNull(countryISO);
        setPhoneNumber(nonNull(phoneNumberId), nonNull(phoneNumber));
        mHasFacebook = hasFacebook;
        mMisc = misc;
    }

    private static String nonNull(String value) {
        // Null becomes ""; any other string, blank ones included, is kept unchanged.
        return value == null ? "" : value;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public void setAccountId(String accountId) {
        mAccountId = accountId;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        mAvatarUrl = avatarUrl;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getInfix() {
        return mInfix;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setName(String firstName, String infix, String lastName) {
        mFirstName = firstName;
        mInfix = infix;
        mLastName = lastName;
    }

    /**
     * First name, infix and last name, each left out when empty, e.g. "Jan van Dijk".
     */
    public String getFullName() {
        StringBuilder name = new StringBuilder();
        for (String part : new String[]{mFirstName, mInfix, mLastName}) {
            if (!TextUtils.isEmpty(part)) {
                // A space is added only between parts that are kept, so a missing infix gives "Jan
                // Dijk" with a single space.
                if (name.length() > 0) name.append(' ');
                name.append(part.trim());
            }
        }
        return name.toString();
    }

    public Date getDateOfBirth() {
        return mDateOfBirth;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        mDateOfBirth = dateOfBirth;
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        mGender = gender;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getAddressId() {
        return mAddressId;
    }

    public String getStreet() {
        return mStreet;
    }

    public int getHouseNumber() {
        return mHouseNumber;
    }

    public String getHouseNumberAddition() {
        return mHouseNumberAddition;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public String getCity() {
        return mCity;
    }

    public String getCountryISO() {
        return mCountryISO;
    }

    public void setCountryISO(String countryISO) {
        mCountryISO = countryISO;
    }

    public boolean isAddressOverruled() {
        return mAddressOverruled;
    }

    public void setOverruledAddress(boolean addressOverruled) {
        mAddressOverruled = addressOverruled;
    }

    /**
     * Leaves the address id and the overruled flag as they are; the seven-argument form sets those
     * too.
     */
    public void setAddress(String street, int houseNumber, String houseNumberAddition, String postalCode, String city) {
        mStreet = street;
        mHouseNumber = houseNumber;
        mHouseNumberAddition = houseNumberAddition;
        mPostalCode = postalCode;
        mCity = city;
    }

    public void setAddress(String addressId, String street, int houseNumber, String houseNumberAddition,
                           String postalCode, String city, boolean addressOverruled) {
        mAddressId = addressId;
        setAddress(street, houseNumber, houseNumberAddition, postalCode, city);
        mAddressOverruled = addressOverruled;
    }

    public boolean hasNoAdress() {
        // True only when both street and postal code are empty, so a person with just a city
        // counts as having no address.
        return TextUtils.isEmpty(mStreet) && TextUtils.isEmpty(mPostalCode);
    }

    /**
     * Street, house number and addition, e.g. "Dorpsstraat 12 a".
     */
    public String getFullAddress() {
        // The house number is always written, so with no street and number 0 the result is "0";
        // trim removes the leading space a missing street leaves.
        String address = (mStreet == null ? "" : mStreet) + " " + mHouseNumber;
        if (!TextUtils.isEmpty(mHouseNumberAddition)) {
            address += " " + mHouseNumberAddition;
        }
        return address.trim();
    }

    /**
     * Postal code and city, e.g. "1234 AB Utrecht".
     */
    public String getFullZipCode() {
        // With a null postal code and city "Utrecht", trim drops the leading space and gives
        // "Utrecht"; with both missing the result is "".
        return ((mPostalCode == null ? "" : mPostalCode) + " " + (mCity == null ? "" : mCity)).trim();
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getPhoneNumberId() {
        return mPhoneNumberId;
    }

    /**
     * Changes only the number and keeps the stored phone number id.
     */
    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public void setPhoneNumber(String phoneNumberId, String phoneNumber) {
        mPhoneNumberId = phoneNumberId;
        mPhoneNumber = phoneNumber;
    }

    public void setPhoneNumberId(String phoneNumberId) {
        mPhoneNumberId = phoneNumberId;
    }

    public boolean isConnectedToFacebook() {
        return mHasFacebook;
    }

    public void setHasFacebook(boolean hasFacebook) {
        mHasFacebook = hasFacebook;
    }

    public Map<String, Map<String, Object>> getMisc() {
        // Returns the stored map itself, so changes made to it change this person.
        return mMisc;
    }

    public void setMisc(Map<String, Map<String, Object>> misc) {
        mMisc = misc;
    }
}
