/*
 * Carries a product brand's name through a Parcel: writeToParcel writes the name as a single
 * value, and the private constructor, reached through CREATOR, reads it back in the same order.
 */
package com.evvorix.loyaltyapp.shop;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The brand of a product ("brand" object of a product). Parcelable, since ProductModel writes it
 * into its own parcel.
 */
public class BrandModel implements Parcelable {

    public static final Parcelable.Creator<BrandModel> CREATOR = new Parcelable.Creator<BrandModel>() {

        @Override
        public BrandModel createFromParcel(Parcel source) {
            return new BrandModel(source);
        }

        @Override
        public BrandModel[] newArray(int size) {
            return new BrandModel[size];
        }
    };

    private String mName;

    public BrandModel(String id, String name, String description) {
        mName = name;
    }

    private BrandModel(Parcel in) {
        // readValue matches writeValue, which stores a type tag first, so a null name comes back
        // as null.
        mName = (String) in.readValue(String.class.getClassLoader());
    }

    public String getName() {
        return mName;
    }

    public boolean isNameEmpty() {
        // Null, "" and whitespace-only names such as "  " all count as empty.
        return mName == null || mName.trim().isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mName);
    }
}
