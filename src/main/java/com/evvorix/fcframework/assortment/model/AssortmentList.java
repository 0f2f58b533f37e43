/*
 * A parcelable list of AssortmentModel subclasses returned to listeners. Before the items, it
 * writes the simple class name of the first item, so the reader can pick the matching creator.
 */
package com.evvorix.fcframework.assortment.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AssortmentList<T extends AssortmentModel> implements Parcelable {

    private ArrayList<T> mCategories;

    public AssortmentList() {
        mCategories = new ArrayList<>();
    }

    public static final Parcelable.Creator<AssortmentList> CREATOR
            = new Parcelable.Creator<AssortmentList>() {
        public AssortmentList createFromParcel(Parcel in) {
            return new AssortmentList(in);
        }

        public AssortmentList[] newArray(int size) {
            return new AssortmentList[size];
        }
    };

    /**
     * "AssortmentBrandModel" selects the brand creator. Any other name, including "" from an empty
     * list, selects the category creator. Lists of other model types or of mixed types are
     * therefore not read back as written.
     */
    @SuppressWarnings("unchecked")
    private AssortmentList(Parcel in) {
        String assortmentType = (String) in.readValue(String.class.getClassLoader());
        if (assortmentType.equals(AssortmentBrandModel.class.getSimpleName())) {
            mCategories = (ArrayList<T>) in.createTypedArrayList(AssortmentBrandModel.CREATOR);
        } else {
            mCategories = (ArrayList<T>) in.createTypedArrayList(AssortmentCategoryModel.CREATOR);
        }
    }

    /**
     * Reports the class of the first item only, or "" when the list is empty.
     */
    public String getAssortmentType() {
        if (mCategories.size() > 0) {
            return mCategories.get(0).getClass().getSimpleName();
        } else {
            return "";
        }
    }

    public void add(T category) {
        mCategories.add(category);
    }

    /**
     * The argument is used as a list position, not compared with model ids. An out-of-range value
     * throws IndexOutOfBoundsException.
     */
    public T getCategoryById(int id) {
        return mCategories.get(id);
    }

    public int getSize() {
        return mCategories.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList stores no per-item class names, so the type name written here is the only
        // thing the reader uses to choose a creator.
        if (mCategories.size() > 0) {
            dest.writeValue(mCategories.get(0).getClass().getSimpleName());
        } else {
            dest.writeValue("");
        }
        dest.writeTypedList(mCategories);
    }

}
