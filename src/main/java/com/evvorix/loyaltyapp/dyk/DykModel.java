package com.evvorix.loyaltyapp.dyk;

/**
 * A "did you know" item: a title, a description and an image.
 */
public class DykModel {
    private final String mTitle;
    private final String mDescription;
    private final String mImageUrl;

    public DykModel(String id, String title, String description, String imageUrl) {
        mTitle = title;
        mDescription = description;
        mImageUrl = imageUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getImageUrl() {
        return mImageUrl;
    }
}
