// Stand-in for the Vuforia AR engine (not served by any registry; the real engine is native code
// driving the camera). The targets recognised in one camera frame.
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

public class TrackableResultList {

    private final List<TrackableResult> results = new ArrayList<>();

    public boolean empty() {
        return results.isEmpty();
    }

    public TrackableResult at(int index) {
        return results.get(index);
    }
}
