/*
 * Extends the full cashback model with an integer amount that travels through a Parcel after all
 * the parent fields. The Parcel constructor calls the parent one first and then reads the amount,
 * matching writeToParcel, which writes the parent fields before the amount; changing either order
 * breaks the other.
 */
package com.evvorix.loyaltyapp.cashback.model.cashback;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class CashBackFullAmountModel extends CashBackFullModel {

    private int mAmount;

    public CashBackFullAmountModel(String id, String cashbackId, String title, String description, Boolean isPersonal, String platform, String thumbImage, int numberRequiredCodes, String state, Date goesOfflineDate, Date goesOnlineDate, String amountOption, String actionImage, String actionUrl, String terms, String termsUrl, String faq,  int amount) {
        super(id, cashbackId, title, description, isPersonal, platform, thumbImage, numberRequiredCodes, state, goesOfflineDate, goesOnlineDate, amountOption, actionImage, actionUrl, terms, termsUrl, faq);
        setAmount(amount);
    }

    private CashBackFullAmountModel(Parcel in) {
        super(in);

        setAmount(in.readInt());
    }

    public int getAmount() {
        return mAmount;
    }

    private void setAmount(int amount) {
        mAmount = amount;
    }

    /**
     * Its own CREATOR is needed so that unparceling yields this subclass with its amount, not the
     * parent type.
     */
    public static final Parcelable.Creator<CashBackFullAmountModel> CREATOR = new Parcelable.Creator<CashBackFullAmountModel>() {
        @Override
        public CashBackFullAmountModel createFromParcel(Parcel in) {
            return new CashBackFullAmountModel(in);
        }

        @Override
        public CashBackFullAmountModel[] newArray(int size) {
            return new CashBackFullAmountModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Written last, so any further subclass field has to be appended after it and read after
        // it.
        dest.writeInt(getAmount());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
