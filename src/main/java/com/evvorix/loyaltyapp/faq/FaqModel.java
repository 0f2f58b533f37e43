package com.evvorix.loyaltyapp.faq;

import java.util.ArrayList;

/**
 * One FAQ entry: a question with either an answer (a leaf) or a list of child entries.
 */
public class FaqModel {
    private final String mId;
    private final String mQuestion;
    private final String mAnswer;
    private ArrayList<FaqModel> mChilds;

    public FaqModel(String id, String question, String answer) {
        mId = id;
        mQuestion = question;
        mAnswer = answer;
    }

    public String getId() {
        return mId;
    }

    public String getQuestion() {
        return mQuestion;
    }

    public String getAnswer() {
        return mAnswer;
    }

    /**
     * @return the child entries, or null for a leaf entry
     */
    public ArrayList<FaqModel> getChilds() {
        return mChilds;
    }

    public void setChilds(ArrayList<FaqModel> childs) {
        mChilds = childs;
    }
}
