/*
 * Holds one review or reply: its author, date, title, rating, text and nested replies in childs.
 */
package com.evvorix.loyaltyapp.shop;

import java.util.ArrayList;
import java.util.Date;

public class ReviewModel {
    public String id;
    public Date date;
    public String title;
    public ReviewRating rating;
    public String content;
    public ReviewPerson person;
    public ArrayList<ReviewModel> childs;
}
