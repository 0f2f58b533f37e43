/*
 * The shared base for brands, categories, flavors and packages, holding an id, name, image URL and
 * friendly URL. These fields are parcelled with writeValue in a fixed order. Subclasses call
 * super.writeToParcel and super(in) first, then write and read their own fields after them.
 */
package com.evvorix.fcframework.assortment.model;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class AssortmentModel implements Parcelable {
    private String mName;
    private String mId;
    private String mImageUrl;
    private String mFriendlyUrl;

    /**
     * Leaves all four fields null. Subclass no-argument constructors fill only their own lists.
     */
    AssortmentModel() {

    }

    /**
     * The read order of id, name, image URL and friendly URL must match writeToParcel; a different
     * order would swap values between fields.
     */
    AssortmentModel(Parcel in) {
        setId((String) in.readValue(String.class.getClassLoader()));
        setName((String) in.readValue(String.class.getClassLoader()));
        setmImageUrl((String)in.readValue(String.class.getClassLoader()));
        setFriendlyUrl((String)in.readValue(String.class.getClassLoader()));
    }

    /**
     * The friendly URL stays null here.
     */
    AssortmentModel(String id, String name, String url) {
        setId(id);
        setName(name);
        setmImageUrl(url);
    }

    AssortmentModel(String id, String name, String url, String friendlyUrl) {
        setId(id);
        setName(name);
        setmImageUrl(url);
        setFriendlyUrl(friendlyUrl);
    }

    /**
     * Copies id, name and image URL; the friendly URL of the copy stays null.
     */
    public AssortmentModel(AssortmentModel orig) {
        setId(orig.getId());
        setName(orig.getName());
        setmImageUrl(orig.getmImageUrl());
    }

    public String getId() {
        return mId;
    }

    private void setId(String mId) {
        this.mId = mId;
    }

    public String getName() {
        return mName;
    }

    private void setName(String mName) {
        this.mName = mName;
    }

    public String getmImageUrl() {
        return mImageUrl;
    }

    private void setmImageUrl(String url) {
        this.mImageUrl = url;
    }

    public String getFriendlyUrl() {
        return mFriendlyUrl;
    }
    /**
     * The only public setter, so the friendly URL is the one base field that can change after
     * construction.
     */
    public void setFriendlyUrl(String mFriendlyUrl) {
        this.mFriendlyUrl = mFriendlyUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(getId());
        dest.writeValue(getName());
        dest.writeValue(getmImageUrl());
        dest.writeValue(getFriendlyUrl());

    }
}
