/*
 * A flavor that holds its list of package sizes, parcelled after the base fields with writeList.
 * Instances come from JSON parsing or from a Parcel.
 */
package com.evvorix.fcframework.assortment.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AssortmentFlavorModel extends AssortmentModel {
    private ArrayList<AssortmentPackageModel> mPackages;

    /**
     * Base fields stay null and the package list starts empty.
     */
    public AssortmentFlavorModel() {
        mPackages = new ArrayList<>();
    }

    public static final Parcelable.Creator<AssortmentFlavorModel> CREATOR = new Parcelable.Creator<AssortmentFlavorModel>() {
        public AssortmentFlavorModel createFromParcel(Parcel in) {
            return new AssortmentFlavorModel(in);
        }

        public AssortmentFlavorModel[] newArray(int size) {
            return new AssortmentFlavorModel[size];
        }
    };

    public AssortmentFlavorModel(Parcel in) {
        super(in);
        // Packages are rebuilt through AssortmentPackageModel.CREATOR, because writeList recorded
        // their class names.
        mPackages = in.readArrayList(AssortmentPackageModel.class.getClassLoader());
    }

    public AssortmentFlavorModel(String id, String name, String url, ArrayList<AssortmentPackageModel> packages) {
        super(id, name, url);
        setPackages(packages);
    }

    /**
     * The friendly URL is set after the chained call, because the three-argument base constructor
     * leaves it null.
     */
    public AssortmentFlavorModel(String id, String name, String url, String friendlyUrl, ArrayList<AssortmentPackageModel> packages) {
        this(id, name, url, packages);
        setFriendlyUrl(friendlyUrl);
    }


    private void setPackages(ArrayList<AssortmentPackageModel> packages) {
        this.mPackages = packages;
    }

    /**
     * Returns the stored list itself, so callers that modify it change this model.
     */
    public List<AssortmentPackageModel> getPackages() {
        return mPackages;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(mPackages);
    }
}
