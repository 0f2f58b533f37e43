package com.evvorix.imagerecognition;

/**
 * A failed step of the Vuforia session, with a readable description.
 */
public class VuforiaException extends Exception {

    private final String mString;

    public VuforiaException(String description) {
        super(description);
        mString = description;
    }

    public String getString() {
        return mString;
    }
}
