/*
 * Holds one cashback's identifiers, texts, personal flag, platform, thumbnail URL, required code
 * count, state, online and offline dates and amount option, and moves them through an Android
 * Parcel. Values are set by the public constructor or rebuilt by the protected Parcel constructor;
 * every setter except setGoesOnlineDate is private. writeToParcel and the Parcel constructor must
 * visit fields in the same order, and subclasses extend that format by appending their own fields.
 * StateType and AmountType name the expected string values as lint-checked constants.
 */
package com.evvorix.loyaltyapp.cashback.model.cashback;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

/**
 * Cashback item model
 *
 */
public class CashbackModel implements Parcelable {

    private String mId;
    private String mCashbackId;
    private String mTitle;
    private String mDescription;
    private Boolean mIsPersonal;
    private String mPlatform;
    private String mThumbImage;
    private int mNumberRequiredCodes;
    /**
     * One of the StateType strings is expected; the adapter compares it with equals to decide
     * clickability and styling.
     */
    private String mState;
    /**
     * The offline date is shown in the adapter's list row; both dates must be non-null to be
     * parceled, since writeToParcel calls getTime on them.
     */
    private Date mOffline;
    private Date mOnline;
    private String mAmountOption;

    public CashbackModel(String id, String cashbackId, String title, String description, Boolean isPersonal, String platform, String thumbImage, int numberRequiredCodes, String state, Date goesOfflineDate, Date goesOnlineDate, String mAmountOption) {

        setId(id);
        setCashbackId(cashbackId);
        setTitle(title);
        setDescription(description);
        setIsPersonal(isPersonal);
        setPlatform(platform);
        setThumbImage(thumbImage);
        setNumberRequiredCodes(numberRequiredCodes);
        setState(state);
        setGoesOfflineDate(goesOfflineDate);
        setGoesOnlineDate(goesOnlineDate);
        setAmountOption(mAmountOption);
    }

    protected CashbackModel(Parcel in) {
        setId((String) in.readValue(String.class.getClassLoader()));
        setCashbackId((String) in.readValue(String.class.getClassLoader()));
        setTitle((String) in.readValue(String.class.getClassLoader()));
        setDescription((String) in.readValue(String.class.getClassLoader()));
        // The flag travels as an int, so 1 reads back as true and 0 as false; reading always
        // yields a non-null Boolean.
        setIsPersonal(in.readInt() != 0);
        setPlatform((String) in.readValue(String.class.getClassLoader()));
        setThumbImage((String) in.readValue(String.class.getClassLoader()));
        setNumberRequiredCodes(in.readInt());
        setState((String) in.readValue(String.class.getClassLoader()));
        // Dates are rebuilt from the milliseconds since the epoch that writeToParcel wrote.
        setGoesOfflineDate(new Date(in.readLong()));
        setGoesOnlineDate(new Date(in.readLong()));
        setAmountOption((String) in.readValue(String.class.getClassLoader()));

    }

    public String getId() {
        return mId;
    }

    private void setId(String id) {
        mId = id;
    }

    public String getCashbackId() {
        return mCashbackId;
    }

    private void setCashbackId(String cashbackId) {
        this.mCashbackId = cashbackId;
    }

    public String getTitle() {
        // Null and empty titles both come back as "", so a null title also unparcels as "" because
        // writeToParcel goes through this getter.
        return (mTitle != null && mTitle.length() != 0) ? mTitle : "";
    }

    private void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    private void setDescription(String description) {
        mDescription = description;
    }

    public Boolean isPersonal() {
        return mIsPersonal;
    }

    private void setIsPersonal(Boolean isPersonal) {
        mIsPersonal = isPersonal;
    }

    public String getPlatform() {
        return mPlatform;
    }

    private void setPlatform(String platform) {
        mPlatform = platform;
    }

    public String getThumbImage() {
        return mThumbImage;
    }

    private void setThumbImage(String thumbImage) {
        mThumbImage = thumbImage;
    }

    public int getNumberRequiredCodes() {
        return mNumberRequiredCodes;
    }

    private void setNumberRequiredCodes(int numberRequiredCodes) {
        mNumberRequiredCodes = numberRequiredCodes;
    }

    public String getState() {
        return mState;
    }

    private void setState(String state) {
        mState = state;
    }

    public String getAmountOption() {
        return mAmountOption;
    }

    private void setAmountOption(String amountOption) {
        mAmountOption = amountOption;
    }

    public Date getGoesOfflineDate() {
        return mOffline;
    }

    private void setGoesOfflineDate(Date offline) {
        mOffline = offline;
    }

    public Date getGoesOnlineDate() {
        return mOnline;
    }

    public void setGoesOnlineDate(Date online) {
        mOnline = online;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // writeValue tags each string with its type, which lets readValue restore nulls; only the
        // title is normalized to "" via getTitle.
        dest.writeValue(getId());
        dest.writeValue(getCashbackId());
        dest.writeValue(getTitle());
        dest.writeValue(getDescription());
        // The Boolean is unboxed here, so isPersonal must be non-null when parceling; true becomes
        // 1.
        dest.writeInt(isPersonal() ? 1 : 0);
        dest.writeValue(getPlatform());
        dest.writeValue(getThumbImage());
        dest.writeInt(getNumberRequiredCodes());
        dest.writeValue(getState());
        dest.writeLong(getGoesOfflineDate().getTime());
        dest.writeLong(getGoesOnlineDate().getTime());
        dest.writeValue(getAmountOption());

    }

    public static final Parcelable.Creator<CashbackModel> CREATOR = new Parcelable.Creator<CashbackModel>() {
        @Override
        public CashbackModel createFromParcel(Parcel in) {
            return new CashbackModel(in);
        }

        @Override
        public CashbackModel[] newArray(int size) {
            return new CashbackModel[size];
        }
    };


    /**
     * Source-retention StringDef: lint checks annotated uses, but at runtime the state is a plain
     * String and any value can be stored.
     */
    @StringDef(
            {
                    StateType.STATE_AVAILABLE,
                    StateType.STATE_PARTICIPATED,
                    StateType.STATE_EXPIRED,
                    StateType.STATE_OUT_OF_STOCK
            }
    )
    @Retention(RetentionPolicy.SOURCE)

    public @interface StateType {
        String STATE_AVAILABLE = "available";
        String STATE_PARTICIPATED = "participated";
        String STATE_EXPIRED = "expired";
        String STATE_OUT_OF_STOCK = "outOfStock";
    }

    /**
     * Same lint-only mechanism as StateType; nothing in this class checks stored strings against
     * it.
     */
    @StringDef(
            {
                    AmountType.AMOUNT_STATE_ANSWER,
                    AmountType.AMOUNT_STATE_INPUT,
                    AmountType.AMOUNT_STATE_MAX,
                    AmountType.AMOUNT_STATE_MAX_SKU
            }
    )
    @Retention(RetentionPolicy.SOURCE)

    public @interface AmountType {
        String AMOUNT_STATE_ANSWER = "answerAmount";
        String AMOUNT_STATE_INPUT = "inputAmount";
        String AMOUNT_STATE_MAX = "maximumAmount";
        String AMOUNT_STATE_MAX_SKU = "maximumAmountSku";
    }
}
