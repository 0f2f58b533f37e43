package com.evvorix.loyaltyapp.notifications;

import android.os.Parcel;

import com.evvorix.loyaltyapp.NavigationHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * The fields a message shows in a list and on its detail page: news items and notifications.
 */
public abstract class MessageModel {
    private String mId;
    private String mTitle;
    private String mThumbUrl;
    private String mMessage;
    private String mInternalLinkType;
    private String mInternalLink;
    private Date mDateTime;
    private ArrayList<String> mMediaUrlList;
    private int mClaimsLeft;
    private String mLabelValue;

    public MessageModel(String id, String title, String thumbUrl, String message, String internalLinkType, String internalLink, Date dateTime, ArrayList<String> mediaUrls, int claimsLeft) {
        mId = id;
        mTitle = title;
        mThumbUrl = thumbUrl;
        mMessage = message;
        mInternalLinkType = internalLinkType;
        mInternalLink = internalLink;
        mDateTime = dateTime;
        mMediaUrlList = mediaUrls;
        mClaimsLeft = claimsLeft;
    }

    /**
     * Reads the leading values in the order the subclasses write them: id, title, thumb URL, date
     * in milliseconds, internal link, internal link type and message.
     */
    protected MessageModel(Parcel in) {
        mId = (String) in.readValue(String.class.getClassLoader());
        mTitle = (String) in.readValue(String.class.getClassLoader());
        mThumbUrl = (String) in.readValue(String.class.getClassLoader());
        mDateTime = new Date(in.readLong());
        mInternalLink = (String) in.readValue(String.class.getClassLoader());
        mInternalLinkType = (String) in.readValue(String.class.getClassLoader());
        mMessage = (String) in.readValue(String.class.getClassLoader());
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getThumbUrl() {
        return mThumbUrl;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getInternalLinkType() {
        return mInternalLinkType;
    }

    public String getInternalLink() {
        return mInternalLink;
    }

    public Date getDateTime() {
        return mDateTime;
    }

    public ArrayList<String> getMediaUrlList() {
        return mMediaUrlList;
    }

    public void setMediaUrlList(ArrayList<String> mediaUrlList) {
        mMediaUrlList = mediaUrlList;
    }

    public int getClaimsLeft() {
        return mClaimsLeft;
    }

    public void setClaimsLeft(int claimsLeft) {
        mClaimsLeft = claimsLeft;
    }

    public String getLabelValue() {
        return mLabelValue;
    }

    public void setLabelValue(String labelValue) {
        mLabelValue = labelValue;
    }

    /**
     * A message whose link points at its own detail page opens that page with its own id.
     */
    public boolean hasDetailPage() {
        return NavigationHelper.LINK_NOTIFICATION_DETAIL.equals(mInternalLinkType);
    }
}
