/*
 * Holds an IBAN and an account holder name and lets them travel between Android components as a
 * Parcelable, with CREATOR rebuilding instances through the package-private Parcel constructor.
 */
package com.evvorix.loyaltyapp.person.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvorix.stdlib.Utils;

public class IbanModel implements Parcelable {
    private String mIBAN;
    private String mName;

    public static final Parcelable.Creator<IbanModel> CREATOR = new Parcelable.Creator<IbanModel>() {
        public IbanModel createFromParcel(Parcel in) {
            return new IbanModel(in);
        }

        public IbanModel[] newArray(int size) {
            return new IbanModel[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor, which reads the IBAN first and the
     * name second; swapping either side would mix up the two values.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mIBAN);
        out.writeString(mName);
    }

    public IbanModel(String IBAN, String name) {
        mIBAN = IBAN;
        mName = name;
    }

    IbanModel(Parcel in) {
        mIBAN = in.readString();
        mName = in.readString();
    }

    public String getIBAN() {
        return mIBAN;
    }

    /**
     * Delegates display formatting to Utils.formatIbanNl; the stored mIBAN itself is left
     * unchanged.
     */
    public String getFormatedIBAN() {
        return Utils.formatIbanNl(mIBAN);
    }

    public void setIBAN(String IBAN) {
        mIBAN = IBAN;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
