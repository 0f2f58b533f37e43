// Stand-in for the Vuforia AR engine (not served by any registry; the real engine is native code
// driving the camera). A target recognised in a camera frame.
package com.vuforia;

public class TrackableResult {

    private Trackable trackable;

    public Trackable getTrackable() {
        return trackable;
    }
}
