/*
 * Holds one answer option for a question, with a flag for whether it takes free-text input and the
 * text the user typed, and lets it be passed between Android components through a Parcel. The
 * constructor sets the id, the answer text and the flag; the custom input has no constructor
 * argument and stays null until setCustomInput is called. writeToParcel and the Parcel constructor
 * must handle the fields in the same order: id, answer, flag, custom input.
 */
package com.evvorix.loyaltyapp.cashback.model.question;

import android.os.Parcel;
import android.os.Parcelable;

public class AnswerModel implements Parcelable
{
    private String mId;
    private String mAnswer;
    private boolean mHasCustomInput;
    private String mCustomInput;

    /**
     * @param id             Id of the answer
     * @param answer         answer to the question
     * @param hasCustomInput whether or not the answer has custom input field
     */
    public AnswerModel(final String id,
                       final String answer,
                       final boolean hasCustomInput)
    {
        setId(id);
        setAnswer(answer);
        setHasCustomInput(hasCustomInput);
    }

    /**
     * Reached only through CREATOR; it reads the fields in exactly the order writeToParcel writes
     * them, so any change to one method must be mirrored in the other or values land in the wrong
     * fields.
     */
    private AnswerModel(Parcel in)
    {
        setId((String) in.readValue(String.class.getClassLoader()));
        setAnswer((String) in.readValue(String.class.getClassLoader()));
        // The flag travels as a single byte, 1 for true and 0 for false, and any non-zero byte
        // reads back as true.
        setHasCustomInput((in.readByte() != 0));
        setCustomInput((String) in.readValue(String.class.getClassLoader()));
    }

    public String getId()
    {
        return mId;
    }

    private void setId(String id)
    {
        this.mId = id;
    }

    public String getAnswer()
    {
        return mAnswer;
    }

    private void setAnswer(String answer)
    {
        this.mAnswer = answer;
    }

    public String getCustomInput()
    {
        return mCustomInput;
    }

    /**
     * The only public setter, so the custom input is the one field that can change after
     * construction.
     */
    public void setCustomInput(String customInput)
    {
        this.mCustomInput = customInput;
    }

    public boolean hasCustomInput()
    {
        return mHasCustomInput;
    }

    private void setHasCustomInput(boolean hasCustomInput)
    {
        this.mHasCustomInput = hasCustomInput;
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
        dest.writeValue(getAnswer());
        dest.writeByte((byte) (hasCustomInput() ? 1 : 0));
        dest.writeValue(getCustomInput());
    }

    /**
     * Android looks up this public static field by name to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Creator<AnswerModel> CREATOR = new Creator<AnswerModel>()
    {
        @Override
        public AnswerModel createFromParcel(Parcel in)
        {
            return new AnswerModel(in);
        }

        @Override
        public AnswerModel[] newArray(int size)
        {
            return new AnswerModel[size];
        }
    };
}
