// Stand-in for the Vuforia AR engine (not served by any registry; the real engine is native code
// driving the camera). Keeps the initialised trackers by type; trackers are only made once the engine is
// initialised.
package com.vuforia;

import java.util.HashMap;
import java.util.Map;

public class TrackerManager {

    private static final TrackerManager INSTANCE = new TrackerManager();

    private final Map<Type, Tracker> trackers = new HashMap<>();

    public static TrackerManager getInstance() {
        return INSTANCE;
    }

    /**
     * The new tracker, or null when the engine is not initialised or the tracker already is.
     */
    public Tracker initTracker(Type type) {
        if (!Vuforia.isInitialized() || trackers.containsKey(type)) {
            return null;
        }
        Tracker tracker = type == ObjectTracker.getClassType() ? new ObjectTracker() : new PositionalDeviceTracker();
        trackers.put(type, tracker);
        return tracker;
    }

    public Tracker getTracker(Type type) {
        return trackers.get(type);
    }

    public boolean deinitTracker(Type type) {
        Tracker tracker = trackers.remove(type);
        if (tracker != null) {
            tracker.stop();
        }
        return tracker != null;
    }
}
