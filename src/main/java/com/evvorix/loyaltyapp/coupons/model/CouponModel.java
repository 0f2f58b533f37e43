/*
 * Holds one coupon as an Android Parcelable value so it can be passed between components.
 * Instances come either from the public constructor or from CREATOR, which rebuilds one from a
 * Parcel written by writeToParcel. Both paths go through the setters, most of which are private,
 * so only code type, code, images, category, type and remaining time can change after
 * construction. The nested constants and annotations give the values that state and visibility are
 * compared against. isAvailable and isExpired derive status from the state string and the
 * expiration date.
 */
package com.evvorix.loyaltyapp.coupons.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

public class CouponModel implements Parcelable {

    /**
     * Source-only marker for string values limited to the listed states; lint can check it, but
     * nothing of it reaches the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({CouponState.AVAILABLE, CouponState.USED, CouponState.DELETED})
    public @interface ICouponState
    {
    }

    public class CouponState {

        public static final String AVAILABLE = "available";
        public static final String USED = "used";
        public static final String DELETED = "deleted";
        public static final String EXPIRED = "expired";
    }

    public class CouponType {

        public static final String GENERIC = "generic";
        public static final String UNIQUE = "unique";

    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CodeVisibilityType.DIRECT, CodeVisibilityType.SWIPE})
    public @interface CodeVisibilityType
    {
        int DIRECT = 0;
        int SWIPE = 1;
    }

    public class CouponCodeType {

        public static final String CODE = "code";
        public static final String BARCODE39 = "barcode39";
        public static final String BARCODE128 = "barcode128";
        public static final String BARCODE13 = "barcode13";
    }

    private String id;
    private String accountId;
    private String name;
    private String description;
    private String state;
    private String codeType;
    private String code;
    private String codeImage;
    private String image;
    private String thumb;
    private String batchId;
    private Date expirationDate;
    private String category;
    private String type;
    private boolean multiUsage;
    /**
     * Holds a CodeVisibilityType value; when unparcelling, any number other than DIRECT or SWIPE
     * is coerced to SWIPE.
     */
    private int codeVisibilityType;
    private int fromPrice;
    private int actualPrice;
    private String priceDescription;
    /**
     * Preset to -1, but both constructors overwrite it, one from its argument and the other from
     * the parcel.
     */
    public int codeRemainingTime = -1;



    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so adding, moving or removing one read without the matching write shifts every later
     * value into the wrong field.
     */
    private CouponModel(Parcel in) {
        setId(in.readString());
        setAccountId(in.readString());
        setName(in.readString());
        setDescription(in.readString());
        setState(in.readString());
        setCodeType(in.readString());
        setCode(in.readString());
        setImage(in.readString());
        setThumb(in.readString());
        setCodeImage(in.readString());
        setCodeRemainingTime(in.readInt());
        setBatchId(in.readString());
        // 0 marks an absent expiration date, matching writeToParcel, so a Date whose time is
        // exactly 0 also reads back as null.
        long expirationMillis = in.readLong();
        if (expirationMillis != 0) {
            setExpirationDate(new Date(expirationMillis));
        } else {
            setExpirationDate(null);
        }
        setCategory(in.readString());
        setType(in.readString());
        // The boolean travels as an int, and any nonzero value reads back as true.
        setMultiUsage(in.readInt() != 0);
        // Only 0 and 1 are kept as they are; for example 7 falls to the default branch and becomes
        // SWIPE.
        final int codeVisType = in.readInt();
        switch (codeVisType) {
            case CodeVisibilityType.DIRECT: {
                setCodeVisibilityType(CodeVisibilityType.DIRECT);
                break;
            }
            case CodeVisibilityType.SWIPE: {
                setCodeVisibilityType(CodeVisibilityType.SWIPE);
                break;
            }
            default: {
                setCodeVisibilityType(CodeVisibilityType.SWIPE);
            }
        }
        setFromPrice(in.readInt());
        setActualPrice(in.readInt());
        // Must use readValue because the writer uses writeValue, which puts a type tag before the
        // string; readString here would misread the stream.
        setPriceDescription((String) in.readValue(String.class.getClassLoader()));
    }

    /**
     * Sets every field from its arguments except accountId, which stays null. codeVisibilityType
     * is stored as given, without the coercion done when unparcelling.
     */
    public CouponModel(String id, String name, String description, String state, String codeType, String code, String image, String thumb, String codeImage, String batchId, Date expirationDate,
                       String category, String type, boolean multiUsage, int codeVisibilityType, int fromPrice, int actualPrice, String priceDescription, int codeRemainingTime) {
        setId(id);
        setDescription(description);
        setName(name);
        setState(state);
        setCodeType(codeType);
        setCode(code);
        setImage(image);
        setThumb(thumb);
        setCodeImage(codeImage);
        setBatchId(batchId);
        setExpirationDate(expirationDate);
        setCategory(category);
        setType(type);
        setMultiUsage(multiUsage);
        setCodeVisibilityType(codeVisibilityType);
        setFromPrice(fromPrice);
        setActualPrice(actualPrice);
        setPriceDescription(priceDescription);
        setCodeRemainingTime(codeRemainingTime);
    }

    /**
     * 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getAccountId());
        dest.writeString(getName());
        dest.writeString(getDescription());
        dest.writeString(getState());
        dest.writeString(getCodeType());
        dest.writeString(getCode());
        dest.writeString(getImage());
        dest.writeString(getThumb());
        dest.writeString(getCodeImage());
        dest.writeInt(getCodeRemainingTime());
        dest.writeString(getBatchId());
        if (getExpirationDate() != null) {
            dest.writeLong(getExpirationDate().getTime());
        } else {
            dest.writeLong(0);
        }

        dest.writeString(getCategory());
        dest.writeString(getType());
        dest.writeInt(isMultiUsage() ? 1 : 0);
        dest.writeInt(getCodeVisibilityType());
        dest.writeInt(getFromPrice());
        dest.writeInt(getActualPrice());
        dest.writeValue(getPriceDescription());
    }

    /**
     * Android uses this to rebuild coupons; createFromParcel delegates to the private Parcel
     * constructor, and newArray returns an array of null slots.
     */
    public static final Parcelable.Creator<CouponModel> CREATOR = new Parcelable.Creator<CouponModel>() {
        @Override
        public CouponModel createFromParcel(Parcel in) {
            return new CouponModel(in);
        }

        @Override
        public CouponModel[] newArray(int size) {
            return new CouponModel[size];
        }
    };

    /*
    Id
    */
    public String getId() {
        return id;
    }

    private void setId(String id) {
        this.id = id;
    }

    /*
    AccountId
     */
    public String getAccountId() {
        return accountId;
    }

    private void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /*
    Name
     */
    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    /*
    Description
    */
    public String getDescription() {
        return description;
    }

    private void setDescription(String description) {
        this.description = description;
    }

    /*
    State
    */
    public String getState() {
        return state;
    }

    /**
     * Calls equals on the state, so state must be non-null here; for example "used" gives false.
     */
    public boolean isAvailable() {
        return getState().equals(CouponState.AVAILABLE);
    }

    private void setState(String state) {
        this.state = state;
    }

    /*
    CodeType
     */
    public String getCodeType() {
        return codeType;
    }

    public void setCodeType(String codeType) {
        this.codeType = codeType;
    }

    /*
    Code
     */
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /*
    Image
     */
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Falls back to the full image when thumb is null or empty: thumb "" with image "a.png"
     * returns "a.png". writeToParcel calls this getter, so the fallback value is what gets written
     * as the thumb.
     */
    public String getThumb() {

        if ((thumb != null) && (!thumb.isEmpty()))
            return thumb;

        return getImage();
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    /*
    CodeImage
     */
    public String getCodeImage() {
        return codeImage;
    }

    private void setCodeImage(String codeImage) {
        this.codeImage = codeImage;
    }


    /*
    BatchId
     */
    public String getBatchId() {
        return batchId;
    }

    private void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    private void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    /*
    Category
     */
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /*
    Type
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /*
    MultiUsage
     */
    public boolean isMultiUsage() {
        return multiUsage;
    }

    private void setMultiUsage(boolean multiUsage) {
        this.multiUsage = multiUsage;
    }

    public int getCodeVisibilityType() {
        return codeVisibilityType;
    }

    private void setCodeVisibilityType(int codeVisibilityType) {
        this.codeVisibilityType = codeVisibilityType;
    }

    public int getFromPrice() {
        return fromPrice;
    }

    private void setFromPrice(int fromPrice) {
        this.fromPrice = fromPrice;
    }

    public int getActualPrice() {
        return actualPrice;
    }

    private void setActualPrice(int actualPrice) {
        this.actualPrice = actualPrice;
    }

    public String getPriceDescription() {
        return priceDescription;
    }

    private void setPriceDescription(String priceDescription) {
        this.priceDescription = priceDescription;
    }

    public int getCodeRemainingTime() {
        return codeRemainingTime;
    }

    public void setCodeRemainingTime(int codeRemainingTime) {
        this.codeRemainingTime = codeRemainingTime;
    }

    /**
     * An EXPIRED state wins whatever the date is. With another state and no date, the coupon never
     * expires by time. State must be non-null because equals is called on it.
     */
    public boolean isExpired() {
        if (getState().equals(CouponState.EXPIRED))
            return true;

        Date expiration = getExpirationDate();
        if (expiration == null)
            return false;

        Date now = new Date();
        // "Not after now" includes the exact current instant: an expiration of 5000 ms checked
        // when now is 5000 ms returns true.
        if (!expiration.after(now))
            return true;

        return false;
    }
}
