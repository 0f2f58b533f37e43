/*
 * Adds action image and URL, terms, terms URL and FAQ text to the base cashback model, all as
 * strings that may be null. Parceling appends these five strings after the base fields, and the
 * Parcel constructor reads them back in the same order right after super(in). That constructor is
 * protected so the amount subclass can chain on it and then read its own trailing field.
 */
package com.evvorix.loyaltyapp.cashback.model.cashback;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class CashBackFullModel extends CashbackModel {

    private String mActionImage;
    private String mActionUrl;
    private String mTerms;
    private String mTermsUrl;
    private String mFaq;

    public CashBackFullModel(String id, String cashbackId, String title, String description, Boolean isPersonal, String platform, String thumbImage, int numberRequiredCodes, String state, Date goesOfflineDate, Date goesOnlineDate, String amountOption, String actionImage, String actionUrl, String terms, String termsUrl, String faq) {
        super(id, cashbackId, title, description, isPersonal, platform, thumbImage, numberRequiredCodes, state, goesOfflineDate, goesOnlineDate, amountOption);

        setActionImage(actionImage);
        setActionUrl(actionUrl);

        setTerms(terms);
        setTermsUrl(termsUrl);
        setFaq(faq);
    }

    /**
     * Each field uses readValue, which restores a written null as null, so missing strings survive
     * a round trip.
     */
    protected CashBackFullModel(Parcel in) {
        super(in);
        setActionImage((String) in.readValue(String.class.getClassLoader()));
        setActionUrl((String) in.readValue(String.class.getClassLoader()));
        setTerms((String) in.readValue(String.class.getClassLoader()));
        setTermsUrl((String) in.readValue(String.class.getClassLoader()));
        setFaq((String) in.readValue(String.class.getClassLoader()));
    }

    public String getActionImage() {
        return mActionImage;
    }

    private void setActionImage(String actionImage) {
        mActionImage = actionImage;
    }

    public String getTerms() {
        return mTerms;
    }

    private void setTerms(String terms) {
        mTerms = terms;
    }

    public String getTermsUrl() {
        return mTermsUrl;
    }

    private void setTermsUrl(String termsUrl) {
        mTermsUrl = termsUrl;
    }

    public String getActionUrl() {
        return mActionUrl;
    }

    /**
     * False for both a null URL and an empty one, so "" counts as having no action.
     */
    public Boolean hasActionUrl() {
        return getActionUrl() != null && !getActionUrl().isEmpty();
    }

    public void setActionUrl(String actionUrl) {
        this.mActionUrl = actionUrl;
    }

    public String getFaq() {
        return mFaq;
    }

    public void setFaq(String faq) {
        this.mFaq = faq;
    }

    /**
     * Each subclass declares its own CREATOR, since Parcel looks it up on the concrete class being
     * read.
     */
    public static final Parcelable.Creator<CashBackFullModel> CREATOR = new Parcelable.Creator<CashBackFullModel>() {
        @Override
        public CashBackFullModel createFromParcel(Parcel in) {
            return new CashBackFullModel(in);
        }

        @Override
        public CashBackFullModel[] newArray(int size) {
            return new CashBackFullModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);


        // Order must match the Parcel constructor: action image, action URL, terms, terms URL,
        // FAQ.
        dest.writeValue(getActionImage());
        dest.writeValue(getActionUrl());
        dest.writeValue(getTerms());
        dest.writeValue(getTermsUrl());
        dest.writeValue(getFaq());
    }
}
