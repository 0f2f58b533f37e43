package com.evvorix.loyaltyapp.news;

import com.evvorix.loyaltyapp.notifications.MessageModel;

import java.util.ArrayList;
import java.util.Date;

/**
 * One news item: the message fields plus its media type ("image", "video" or none)
 * and the label of its link button.
 */
public class NewsModel extends MessageModel {
    private String mType;
    private String mInternalLinkTitle;

    public NewsModel(String id, String title, String thumb, String message, String internalLinkType, String internalLink, Date timestamp, ArrayList<String> mediaUrlList, int claimsLeft, String subject, String type, String internalLinkTitle) {
        super(id, title, thumb, message, internalLinkType, internalLink, timestamp, mediaUrlList, claimsLeft);
        mType = type;
        mInternalLinkTitle = internalLinkTitle;
    }

    public String getType() {
        return mType;
    }

    public String getInternalLinkTitle() {
        return mInternalLinkTitle;
    }
}
