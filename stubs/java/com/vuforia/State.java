// Stand-in for the Vuforia AR engine (not served by any registry; the real engine is native code
// driving the camera). The engine's state for one camera frame: the targets recognised in it.
package com.vuforia;

import java.util.List;

public class State {

    private final TrackableResultList trackableResults;

    State(List<TrackableResult> results) {
        trackableResults = new TrackableResultList(results);
    }

    public TrackableResultList getTrackableResults() {
        return trackableResults;
    }
}
