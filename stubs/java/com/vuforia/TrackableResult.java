// Stand-in for the Vuforia AR engine (not served by any registry; the real engine is native code
// driving the camera). A target recognised in a camera frame.
package com.vuforia;

public class TrackableResult {

    private final Trackable trackable;

    TrackableResult(Trackable trackable) {
        this.trackable = trackable;
    }

    public Trackable getTrackable() {
        return trackable;
    }
}
