/*
 * Pairs an optional id with an integer percentage for a review's rating; the one-argument
 * constructor leaves the id null, and neither value is range-checked.
 */
package com.evvorix.loyaltyapp.shop;

public class ReviewRating {

    private String mId;
    private int mPercentage;

    public ReviewRating(String id, int percentage) {
        setId(id);
        setPercentage(percentage);
    }

    public ReviewRating( int percentage) {
        setPercentage(percentage);
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public int getPercentage() {
        return mPercentage;
    }

    public void setPercentage(int percentage) {
        mPercentage = percentage;
    }
}
