/*
 * Author details attached to a review: display name, avatar URL and gender.
 */
package com.evvorix.loyaltyapp.shop;

public class ReviewPerson {
    public String name;
    public String avatar;
    public String gender;
}
