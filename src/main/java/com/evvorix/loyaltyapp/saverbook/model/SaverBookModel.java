package com.evvorix.loyaltyapp.saverbook.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * This class represents a saverbook
 *
 */
public class SaverBookModel implements Parcelable {

    private String mId;
    private String mTitle;
    private String mDescription;
    private Date   mExpiration;
    private Date   mClaimExpiration;
    private Date   mCompletedDate;
    private int    mStampsNeeded;
    private int    mRewardedStamps;
    private String mThumbImageUrl;
    private String mImageUrl;
    private String mStampImageUrl;
    private String mFinalStampImageUrl;

    /*
     * Parcelable interface
     */
    public static final Parcelable.Creator<SaverBookModel> CREATOR = new Parcelable.Creator<SaverBookModel>() {
        // Android looks up this static field by the name CREATOR to rebuild instances from a
        // Parcel. It must stay public static with that name.
        public SaverBookModel createFromParcel(Parcel in) {
            return new SaverBookModel(in);
        }

        public SaverBookModel[] newArray(int size) {
            return new SaverBookModel[size];
        }
    };

    /**
     * Create an saverbook
     *
     * @param id saverbook id
     * @param title saverbook title
     * @param description saverbook description
     * @param expiration saverbook expiration date
     * @param claimExpiration saverbook claim expiration date
     * @param completedDate completed date of the saverbook
     * @param stampsNeeded stamps needed for the saverbook
     * @param rewardedStamps stamps rewarded by the user for the saverbook
     * @param thumbImageUrl thumbnail image url
     * @param imageUrl saverbook background image url
     * @param stampImageUrl custom stamp image
     * @param finalStampImageUrl custome final stamp image
     */
    public SaverBookModel(String id, String title, String description,
                          Date expiration, Date claimExpiration, Date completedDate,
                          int stampsNeeded, int rewardedStamps, String thumbImageUrl,
                          String imageUrl, String stampImageUrl, String finalStampImageUrl) {

        // Every field goes through its setter, and null is accepted for all strings and dates.
        // StampAdapter calls length() on the stamp image URLs, though, so those two must be
        // non-null there.
        setId(id);
        setTitle(title);
        setDescription(description);
        setExpiration(expiration);
        setClaimExpiration(claimExpiration);
        setCompletedDate(completedDate);
        setStampsNeeded(stampsNeeded);
        setRewardedStamps(rewardedStamps);
        setThumbImageUrl(thumbImageUrl);
        setImageUrl(imageUrl);
        setStampImageUrl(stampImageUrl);
        setFinalStampImageUrl(finalStampImageUrl);
    }

    /*
     * Parcelable part start here
     */
    private SaverBookModel(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them. Adding, removing or
        // reordering a field has to be done in both places, or every later value is misread.
        setId((String) in.readValue(String.class.getClassLoader()));
        setTitle((String) in.readValue(String.class.getClassLoader()));
        setDescription((String) in.readValue(String.class.getClassLoader()));
        // readDate turns the stored 0 back into null.
        setExpiration(readDate(in));
        setClaimExpiration(readDate(in));
        setCompletedDate(readDate(in));
        setStampsNeeded(in.readInt());
        setRewardedStamps(in.readInt());
        setThumbImageUrl((String) in.readValue(String.class.getClassLoader()));
        setImageUrl((String) in.readValue(String.class.getClassLoader()));
        setStampImageUrl((String) in.readValue(String.class.getClassLoader()));
        setFinalStampImageUrl((String) in.readValue(String.class.getClassLoader()));
    }

    /**
     * Write a date object to a parcel
     *
     * @param parcel parcel which se send
     * @param date date object to add to a parcel
     */
    private void writeDate(Parcel parcel, Date date) {
        // Null is stored as 0 because writeLong cannot hold null. A date of exactly 0 ms since the
        // epoch therefore reads back as null.
        if (date == null) {
            parcel.writeLong(0);
        }
        else {
            parcel.writeLong(date.getTime());
        }
    }

    /**
     * Read a date object from parcel and return it
     *
     * @param parcel the parcel with contents expected to be a date
     * @return the date, or null when 0 was written
     */
    private Date readDate(Parcel parcel) {
        long temp = parcel.readLong();

        if (temp == 0) {
            return null;
        }
        else {
            return new Date(temp);
        }
    }

    /**
     * Describe the kinds of special objects contained in the Parcelable
     * instance's marshaled representation. For example, if the object will
     * include a file descriptor in the output of {@link #writeToParcel(Parcel, int)},
     * the return value of this method must include the
     * {@link #CONTENTS_FILE_DESCRIPTOR} bit.
     *
     * @return a bitmask indicating the set of special object types marshalled
     * by the Parcelable.
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no flag bits are set.
        return 0;
    }

    /**
     * Write fields to a parcel
     *
     * @param parcel parcel where we write to
     * @param flags flags for this parcel write operation
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // writeValue tags each value with its type, so null strings come back as null.
        parcel.writeValue(getId());
        parcel.writeValue(getTitle());
        parcel.writeValue(getDescription());
        writeDate(parcel, getExpiration());
        writeDate(parcel, getClaimExpiration());
        writeDate(parcel, getCompletedDate());
        // The stamp counts are primitives and are written with writeInt. The reader must use
        // readInt at the same positions.
        parcel.writeInt(getStampsNeeded());
        parcel.writeInt(getRewardedStamps());
        parcel.writeValue(getThumbImageUrl());
        parcel.writeValue(getImageUrl());
        parcel.writeValue(getStampImageUrl());
        parcel.writeValue(getFinalStampImageUrl());
    }

    /*
     * Parcelable part end
     */


    /*
     * Helper methods
     */

    /**
     * Check if this has enough rewarded stamps to be completed
     *
     * @return true when this saverbook is completed
     */
    public boolean isClaimable() {
        // Exact equality: with 10 needed, 10 rewarded is claimable but 11 is not.
        return (getRewardedStamps() == getStampsNeeded());
    }

    /**
     * Check if this saverbook is expired or not.
     *
     * @return true when this saver is expired
     */
    public boolean isExpired() {
        // A book with no expiration date never expires. One whose expiration equals the current
        // time already counts as expired.
        return ((getExpiration() != null) && (!getExpiration().after(new Date())));
    }

    public String getId() {
        return mId;
    }

    private void setId(String id) {
        this.mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    private void setTitle(String title) {
        this.mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    private void setDescription(String description) {
        this.mDescription = description;
    }

    public Date getExpiration() {
        return mExpiration;
    }

    private void setExpiration(Date expiration) {
        this.mExpiration = expiration;
    }

    public Date getClaimExpiration() {
        return mClaimExpiration;
    }

    private void setClaimExpiration(Date claimExpiration) {
        this.mClaimExpiration = claimExpiration;
    }

    public Date getCompletedDate() {
        return mCompletedDate;
    }

    private void setCompletedDate(Date completedDate) {
        this.mCompletedDate = completedDate;
    }

    public int getStampsNeeded() {
        return mStampsNeeded;
    }

    private void setStampsNeeded(int stampsNeeded) {
        this.mStampsNeeded = stampsNeeded;
    }

    public int getRewardedStamps() {
        return mRewardedStamps;
    }

    /**
     * The only public setter, so the rewarded count is the only field that can change after
     * construction.
     */
    public void setRewardedStamps(int rewardedStamps) {
        this.mRewardedStamps = rewardedStamps;
    }

    public String getThumbImageUrl() {
        return mThumbImageUrl;
    }

    private void setThumbImageUrl(String thumbImageUrl) {
        this.mThumbImageUrl = thumbImageUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    private void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    public String getStampImageUrl() {
        return mStampImageUrl;
    }

    private void setStampImageUrl(String stampImageUrl) {
        this.mStampImageUrl = stampImageUrl;
    }

    public String getFinalStampImageUrl() {
        return mFinalStampImageUrl;
    }

    private void setFinalStampImageUrl(String finalStampImageUrl) {
        this.mFinalStampImageUrl = finalStampImageUrl;
    }
}
