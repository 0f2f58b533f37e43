/*
 * Describes one question: its id, text, type string, image URL, optional flag and list of
 * AnswerModel choices. It is Parcelable so it can travel in an Intent or Bundle. The type is meant
 * to hold one of the string constants in the nested QuestionType annotation, but nothing here
 * checks it. writeToParcel writes the four strings, then the optional flag as a byte, then the
 * answers as a typed list. The private Parcel constructor reads them back in that same order and
 * uses AnswerModel.CREATOR to rebuild each answer.
 */
package com.evvorix.loyaltyapp.cashback.model.question;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class QuestionModel implements Parcelable
{

    private String mId;
    private String mQuestion;
    private String mType;
    private String mImageUrl;
    private boolean mOptional;
    private ArrayList<AnswerModel> mAnswers;

    /**
     * @param id       Id of the question
     * @param question Question asked
     * @param type     type of the question, stored in the {@link QuestionType}
     * @param optional flag if the question is optional
     */
    public QuestionModel(final String id, final String question, final String type, final String imageUrl,
                         final boolean optional, final ArrayList<AnswerModel> answerModels)
    {
        setId(id);
        setQuestion(question);
        setType(type);
        setImageUrl(imageUrl);
        setOptional(optional);
        setAnswerList(answerModels);
    }

    /**
     * Reached only through CREATOR; the read order must stay in step with writeToParcel.
     */
    private QuestionModel(Parcel in)
    {
        setId((String) in.readValue(String.class.getClassLoader()));
        setQuestion((String) in.readValue(String.class.getClassLoader()));
        setType((String) in.readValue(String.class.getClassLoader()));
        setImageUrl((String) in.readValue(String.class.getClassLoader()));
        setOptional((in.readByte() != 0));
        // Pairs with writeTypedList: each element is rebuilt through AnswerModel.CREATOR, so the
        // list comes back as new AnswerModel objects, not the ones that were written.
        setAnswerList(in.createTypedArrayList(AnswerModel.CREATOR));
    }

    public String getId()
    {
        return mId;
    }

    private void setId(String id)
    {
        this.mId = id;
    }

    public String getQuestion()
    {
        return mQuestion;
    }

    private void setQuestion(String question)
    {
        this.mQuestion = question;
    }

    public String getType()
    {
        return mType;
    }

    public void setType(String type)
    {
        this.mType = type;
    }

    public String getImageUrl()
    {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.mImageUrl = imageUrl;
    }

    public boolean isOptional()
    {
        return mOptional;
    }

    public void setOptional(boolean optional)
    {
        this.mOptional = optional;
    }

    /**
     * An empty string means there is no image: an image URL of "" gives false, and any other text
     * gives true.
     */
    public boolean hasImage()
    {
        return !mImageUrl.equals("");
    }

    /**
     * True when the answer list holds at least one entry.
     */
    public boolean hasAnswers()
    {
        return !getAnswers().isEmpty();
    }

    /**
     * Returns the stored list itself, so adding or removing items through it changes this
     * question's answers.
     */
    public ArrayList<AnswerModel> getAnswers()
    {
        return mAnswers;
    }

    private void setAnswerList(ArrayList<AnswerModel> answerList)
    {
        this.mAnswers = answerList;
    }

    /**
     * With SOURCE retention the annotation is dropped from the compiled classes, but its fields
     * are ordinary String constants and stay usable at runtime as values to compare with
     * getType().
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface QuestionType
    {
        /**
         * Whether the question allows the answer to be yes or no
         */
        String QUESTION_TYPE_YES_NO = "yesNo";

        /**
         * Open question without additional answers
         */
        String QUESTION_TYPE_INPUT_AMOUNT = "inputAmount";

        String QUESTION_TYPE_ANSWER_AMOUNT = "answerAmount";

        /**
         * A question with specific number of predefined answers
         */
        String QUESTION_TYPE_DROP_DOWN = "dropDown";

        /**
         * A question with specific number of predefined multi-choice answers
         */
        String QUESTION_TYPE_MULTIPLE_CHOICE = "multipleChoice";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeValue(getId());
        dest.writeValue(getQuestion());
        dest.writeValue(getType());
        dest.writeValue(getImageUrl());
        // The optional flag travels as a byte, 1 for true and 0 for false.
        dest.writeByte((byte) (isOptional() ? 1 : 0));
        dest.writeTypedList(getAnswers());
    }

    public static final Creator<QuestionModel> CREATOR = new Creator<QuestionModel>()
    {
        @Override
        public QuestionModel createFromParcel(Parcel in)
        {
            return new QuestionModel(in);
        }

        @Override
        public QuestionModel[] newArray(int size)
        {
            return new QuestionModel[size];
        }
    };
}
