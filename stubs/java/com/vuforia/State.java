// Stand-in for the Vuforia AR engine (not served by any registry; the real engine is native code
// driving the camera). The engine's state for one camera frame: the targets recognised in it.
package com.vuforia;

public class State {

    private TrackableResultList trackableResults;

    public TrackableResultList getTrackableResults() {
        return trackableResults;
    }
}
