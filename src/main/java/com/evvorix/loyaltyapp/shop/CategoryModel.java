/*
 * Parcelable value object for a category's id, name and image reference, so categories can pass
 * through Android bundles. The Creator rebuilds each one with the private Parcel constructor.
 */
package com.evvorix.loyaltyapp.shop;

import android.os.Parcel;
import android.os.Parcelable;

public class CategoryModel implements Parcelable {

    public static final Parcelable.Creator<CategoryModel> CREATOR = new Parcelable.Creator<CategoryModel>() {

        @Override
        public CategoryModel createFromParcel(Parcel source) {
            return new CategoryModel(source);
        }

        @Override
        public CategoryModel[] newArray(int size) {
            return new CategoryModel[size];
        }
    };

    private String    mId;
    private String    mName;
    private String    mImage;

    public CategoryModel(String id, String name, String image) {
        setId(id);
        setName(name);
        setImage(image);
    }

    /**
     * Fields are read in the same order that writeToParcel writes them. readValue and writeValue
     * also carry nulls, which the cache can return for the nullable name and image columns.
     */
    private CategoryModel(Parcel in) {
        setId((String) in.readValue(String.class.getClassLoader()));
        setName((String) in.readValue(String.class.getClassLoader()));
        setImage((String) in.readValue(String.class.getClassLoader()));
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getImage() { return mImage; }

    private void setId(String ID) {
        this.mId = ID;
    }

    private void setName(String name) {
        this.mName = name;
    }

    private void setImage(String image) { this.mImage = image; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(getId());
        dest.writeValue(getName());
        dest.writeValue(getImage());
    }
}
