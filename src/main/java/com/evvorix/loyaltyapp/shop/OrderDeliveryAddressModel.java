/*
 * Holds the recipient and address of an order's delivery and lets Android pass it between
 * components as a Parcelable. Every constructor starts from the no-argument one, so title is never
 * null after construction. The two argument constructors send names through setName, which turns
 * null into "". The full constructor also gives a missing phone number a placeholder and a missing
 * country the value "NL". writeToParcel and the Parcel constructor must handle the fields in the
 * same order, because a Parcel is read back in the order it was written.
 */
package com.evvorix.loyaltyapp.shop;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderDeliveryAddressModel implements Parcelable {
    String title;
    String firstName;
    String infix;
    String lastName;

    String street;
    int houseNumber;
    String houseNumberAddition;

    String postalCode;
    String city;
    String state;
    String countryISO;
    String phoneNumber;
    String email;
    boolean overRuledAddress;

    /**
     * Only title is set here; the other strings stay null, houseNumber is 0 and overRuledAddress
     * is false until a longer constructor or the Parcel constructor fills them.
     */
    public OrderDeliveryAddressModel() {
        title = "";
    }

    /**
     * Sets only the name and email; the street, city, postal code, phone, country and state fields
     * stay null.
     */
    public OrderDeliveryAddressModel(String firstName, String infix, String lastName, String email) {
        this();

        this.setName(firstName, infix, lastName);

        this.email = email;
    }

    public OrderDeliveryAddressModel(String firstName, String infix, String lastName,
                                     String street, int houseNumber, String houseNumberAddition,
                                     String postalCode, String city, String countryISO,
                                     String phoneNumber, boolean overRuledAddress) {
        this();

        this.setName(firstName, infix, lastName);

        this.street = (street == null) ? "" : street;
        // A house number of 0 stays 0, so this keeps the argument unchanged in every case.
        this.houseNumber = (houseNumber == 0) ? 0 : houseNumber;
        this.houseNumberAddition = (houseNumberAddition == null) ? "" : houseNumberAddition;
        this.postalCode = (postalCode == null) ? "" : postalCode;
        this.city = (city == null) ? "" : city;
        this.overRuledAddress = overRuledAddress;
        // An empty phone number is replaced as well as a null one, so "" becomes "0000000000".
        this.phoneNumber = (phoneNumber == null || phoneNumber.length() == 0) ? "0000000000" : phoneNumber;
        this.countryISO = (countryISO == null) ? "NL" : countryISO;
    }

    private void setName(String firstName, String infix, String lastName) {
        this.firstName = (firstName == null) ? "" : firstName;
        this.infix = (infix == null) ? "" : infix;

        this.lastName = (lastName == null) ? "" : lastName;
    }

    /**
     * Parcel.writeValue writes a type tag before the value, so a null string can be written and
     * read back as null, which writeString would not mark the same way.
     */
    private static void writeStringToParcel(Parcel dest, String value) {
        dest.writeValue(value);
    }

    /**
     * Must be paired with writeStringToParcel for every string field; readValue reads the tag that
     * writeValue wrote and returns null for a null entry.
     */
    private static String readStringFromParcel(Parcel source) {
        return (String) source.readValue(null);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering one read shifts
     * every later field, for example street would receive houseNumberAddition's data.
     */
    public OrderDeliveryAddressModel(Parcel in) {
        this.title = readStringFromParcel(in);
        this.firstName = readStringFromParcel(in);
        this.infix = readStringFromParcel(in);
        this.lastName = readStringFromParcel(in);
        this.street = readStringFromParcel(in);
        this.houseNumber = in.readInt();
        this.houseNumberAddition = readStringFromParcel(in);
        this.postalCode = readStringFromParcel(in);
        this.city = readStringFromParcel(in);
        this.state = readStringFromParcel(in);
        this.countryISO = readStringFromParcel(in);
        this.phoneNumber = readStringFromParcel(in);
        this.email = readStringFromParcel(in);
        // Reverses the byte written for overRuledAddress: 1 reads back as true and 0 as false.
        this.overRuledAddress = in.readByte() != 0;
    }

    public static final Creator<OrderDeliveryAddressModel> CREATOR = new Creator<OrderDeliveryAddressModel>() {
        @Override
        public OrderDeliveryAddressModel createFromParcel(Parcel in) {
            return new OrderDeliveryAddressModel(in);
        }

        @Override
        public OrderDeliveryAddressModel[] newArray(int size) {
            return new OrderDeliveryAddressModel[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the Parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeStringToParcel(dest, this.title);
        writeStringToParcel(dest, this.firstName);
        writeStringToParcel(dest, this.infix);
        writeStringToParcel(dest, this.lastName);
        writeStringToParcel(dest, this.street);
        dest.writeInt(this.houseNumber);
        writeStringToParcel(dest, this.houseNumberAddition);
        writeStringToParcel(dest, this.postalCode);
        writeStringToParcel(dest, this.city);
        writeStringToParcel(dest, this.state);
        writeStringToParcel(dest, this.countryISO);
        writeStringToParcel(dest, this.phoneNumber);
        writeStringToParcel(dest, this.email);
        dest.writeByte((byte) (this.overRuledAddress ? 1 : 0));
    }
}
