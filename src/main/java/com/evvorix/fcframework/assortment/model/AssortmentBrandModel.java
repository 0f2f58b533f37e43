/*
 * A brand entry that adds a brand URL to the base fields. The brand URL is parcelled after the
 * base fields.
 */
package com.evvorix.fcframework.assortment.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AssortmentBrandModel extends AssortmentModel {
    private String mBrandUrl;

    public static final Parcelable.Creator<AssortmentBrandModel> CREATOR = new Parcelable.Creator<AssortmentBrandModel>() {
        public AssortmentBrandModel createFromParcel(Parcel in) {
            return new AssortmentBrandModel(in);
        }

        public AssortmentBrandModel[] newArray(int size) {
            return new AssortmentBrandModel[size];
        }
    };

    public AssortmentBrandModel(String id, String name, String brandImageUrl, String brandUrl) {
        super(id, name, brandImageUrl);
        setBrandUrl(brandUrl);
    }

    /**
     * The brand URL must be read after super(in) has consumed the base fields, matching the write
     * order in writeToParcel. readValue lets a null brand URL survive the round trip.
     */
    public AssortmentBrandModel(Parcel in) {
        super(in);
        setBrandUrl((String) in.readValue(String.class.getClassLoader()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(getBrandUrl());
    }

    public String getBrandUrl() {
        return mBrandUrl;
    }

    private void setBrandUrl(String mBrandUrl) {
        this.mBrandUrl = mBrandUrl;
    }
}
