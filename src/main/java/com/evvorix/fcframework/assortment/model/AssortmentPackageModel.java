/*
 * A package size entry that adds a second URL to the base fields. That URL is parcelled after the
 * base fields.
 */
package com.evvorix.fcframework.assortment.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AssortmentPackageModel extends AssortmentModel {
    private String mAppieUrl;

    public static final Parcelable.Creator<AssortmentPackageModel> CREATOR = new Parcelable.Creator<AssortmentPackageModel>() {
        public AssortmentPackageModel createFromParcel(Parcel in) {
            return new AssortmentPackageModel(in);
        }

        public AssortmentPackageModel[] newArray(int size) {
            return new AssortmentPackageModel[size];
        }
    };

    public AssortmentPackageModel(String id, String name, String url, String appieUrl) {
        super(id, name, url);
        setAppieUrl(appieUrl);
    }

    /**
     * Unlike the base fields, appieUrl is read with readString, which must stay paired with the
     * writeString call in writeToParcel.
     */
    public AssortmentPackageModel(Parcel in) {
        super(in);
        setAppieUrl(in.readString());
    }

    public String getAppieUrl() {
        return mAppieUrl;
    }

    private void setAppieUrl(String appieUrl) {
        this.mAppieUrl = appieUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(getAppieUrl());
    }

}
