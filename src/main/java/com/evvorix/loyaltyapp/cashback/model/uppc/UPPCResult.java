/*
 * Holds a code, a state string, an integer value and a units string, and makes them Parcelable so
 * they can be passed between components. All setters are private, so an instance does not change
 * after it is built. Fields are written and read in the same order: code, state, value, units.
 */
package com.evvorix.loyaltyapp.cashback.model.uppc;

import android.os.Parcel;
import android.os.Parcelable;

public class UPPCResult implements Parcelable {

    private String uppcCode;
    private String uppcState;
    private int value;
    private String units;

    public UPPCResult(String uppcCode, String uppcState, int value, String units) {
        setUppcCode(uppcCode);
        setUppcState(uppcState);
        setValue(value);
        setUnits(units);
    }

    /**
     * Protected, so subclasses can use it as well as CREATOR; its read order must match
     * writeToParcel.
     */
    protected UPPCResult(Parcel in) {
        setUppcCode((String) in.readValue(String.class.getClassLoader()));
        setUppcState((String) in.readValue(String.class.getClassLoader()));
        // The value is stored with writeInt and readInt rather than writeValue, so it always comes
        // back as a plain int; an amount of 250, for example, returns as 250.
        setValue(in.readInt());
        setUnits((String) in.readValue(String.class.getClassLoader()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(getUppcCode());
        dest.writeValue(getUppcState());
        dest.writeInt(getValue());
        dest.writeValue(getUnits());
    }

    private void setUppcCode(String uppcCode) {
        this.uppcCode = uppcCode;
    }

    public String getUppcCode() {
        return uppcCode;
    }

    private void setUppcState(String uppcState) {
        this.uppcState = uppcState;
    }

    public String getUppcState() {
        return uppcState;
    }

    private void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    private void setUnits(String units) {
        this.units = units;
    }

    public String getUnits() {
        return units;
    }

    /**
     * Android looks up this field by name to recreate instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<UPPCResult> CREATOR = new Parcelable.Creator<UPPCResult>() {
        @Override
        public UPPCResult createFromParcel(Parcel in) {
            return new UPPCResult(in);
        }

        @Override
        public UPPCResult[] newArray(int size) {
            return new UPPCResult[size];
        }
    };
}
