/*
 * A category that holds a list of flavors on top of the base fields. The list is parcelled after
 * those fields with writeList.
 */
package com.evvorix.fcframework.assortment.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AssortmentCategoryModel extends AssortmentModel {
    private ArrayList<AssortmentFlavorModel> mFlavors;

    /**
     * Leaves id, name, image URL and friendly URL null; only the flavor list starts empty.
     */
    public AssortmentCategoryModel() {
        mFlavors = new ArrayList<>();
    }

    public static final Parcelable.Creator<AssortmentCategoryModel> CREATOR = new Parcelable.Creator<AssortmentCategoryModel>() {
        public AssortmentCategoryModel createFromParcel(Parcel in) {
            return new AssortmentCategoryModel(in);
        }

        public AssortmentCategoryModel[] newArray(int size) {
            return new AssortmentCategoryModel[size];
        }
    };

    /**
     * writeList stores each flavor with its class name, so readArrayList rebuilds the flavors
     * through AssortmentFlavorModel.CREATOR using the given class loader.
     */
    private AssortmentCategoryModel(Parcel in) {
        super(in);
        mFlavors = in.readArrayList(AssortmentFlavorModel.class.getClassLoader());
    }

	/**
	 * Same as the five-argument constructor with a null friendly URL.
	 */
	public AssortmentCategoryModel(String id, String title, String imageUrl, ArrayList<AssortmentFlavorModel> flavor) {
        this(id, title, imageUrl, (String)null, flavor);
	}

    /**
     * The flavor list is stored by reference, so later changes to the caller's list show in this
     * model. A null list stays null.
     */
    public AssortmentCategoryModel(String id, String title, String imageUrl, String friendlyUrl, ArrayList<AssortmentFlavorModel> flavor) {
        super(id, title, imageUrl, friendlyUrl);
        setFlavors(flavor);
    }

    public ArrayList<AssortmentFlavorModel> getFlavors() {
        return mFlavors;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(mFlavors);
    }

    private void setFlavors(ArrayList<AssortmentFlavorModel> flavors) {
        this.mFlavors = flavors;
    }

}
