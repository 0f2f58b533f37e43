/*
 * Holds a shop partner's id, name and optional description and terms, and can travel between
 * Android components as a Parcelable. Fields are set only through private setters called from the
 * constructors, so an instance does not change after creation. writeToParcel and the Parcel
 * constructor use the same field order (id, name, description, terms), and the two must stay in
 * step.
 */
package com.evvorix.loyaltyapp.shop;

import android.os.Parcel;
import android.os.Parcelable;

public class PartnerModel implements Parcelable
{
    private String mId;
    private String mName;
    private String mDescription;
    private String mTerms;

    /**
     * Short form for when only id and name are known. Description and terms stay null, which
     * hasDescription and hasTerms treat as absent.
     */
    public PartnerModel(String id, String name)
    {
        setId(id);
        setName(name);
    }

    public PartnerModel(String id, String name, String description, String terms)
    {
        setId(id);
        setName(name);
        setDescription(description);
        setTerms(terms);
    }

    private PartnerModel(Parcel in)
    {
        // readValue restores nulls as well, so a partner built with the short constructor comes
        // back with null description and terms.
        setId((String) in.readValue(String.class.getClassLoader()));
        setName((String) in.readValue(String.class.getClassLoader()));
        setDescription((String) in.readValue(String.class.getClassLoader()));
        setTerms((String) in.readValue(String.class.getClassLoader()));
    }

    public String getId()
    {
        return mId;
    }

    private void setId(String id)
    {
        mId = id;
    }

    public String getName()
    {
        return mName;
    }

    private void setName(String name)
    {
        mName = name;
    }

    public String getDescription()
    {
        return mDescription;
    }

    private void setDescription(String description)
    {
        mDescription = description;
    }

    /**
     * True only for a non-null, non-empty description; both null and "" count as none.
     */
    public boolean hasDescription()
    {
        return (mDescription != null && mDescription.length() > 0);
    }

    public String getTerms()
    {
        return mTerms;
    }

    /**
     * Same rule as hasDescription, applied to the terms.
     */
    public boolean hasTerms()
    {
        return (mTerms != null && mTerms.length() > 0);
    }

    private void setTerms(String terms)
    {
        mTerms = terms;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeValue(getId());
        parcel.writeValue(getName());
        parcel.writeValue(getDescription());
        parcel.writeValue(getTerms());
    }

    public static final Creator<PartnerModel> CREATOR = new Creator<PartnerModel>()
    {
        @Override
        public PartnerModel createFromParcel(Parcel in)
        {
            return new PartnerModel(in);
        }

        @Override
        public PartnerModel[] newArray(int size)
        {
            return new PartnerModel[size];
        }
    };
}
