// Stand-in for the Vuforia AR engine (not served by any registry; the real engine is native code
// driving the camera). A tracker, running or not; it only runs once the engine is initialised.
package com.vuforia;

public class Tracker {

    private boolean running;

    public boolean start() {
        running = Vuforia.isInitialized();
        return running;
    }

    public void stop() {
        running = false;
    }
}
