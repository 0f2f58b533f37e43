// Stand-in for the Vuforia AR engine (not served by any registry; the real engine is native code
// driving the camera). The camera: it only opens once the engine is initialised; a focus mode needs it started.
package com.vuforia;

public class CameraDevice {

    public static final class FOCUS_MODE {
        public static final int FOCUS_MODE_NORMAL = 0;
        public static final int FOCUS_MODE_TRIGGERAUTO = 1;
        public static final int FOCUS_MODE_CONTINUOUSAUTO = 2;
    }

    private static final CameraDevice INSTANCE = new CameraDevice();

    private boolean open;
    private boolean started;

    public static CameraDevice getInstance() {
        return INSTANCE;
    }

    public boolean init() {
        open = Vuforia.isInitialized();
        return open;
    }

    public boolean start() {
        started = open;
        return started;
    }

    public boolean stop() {
        boolean wasStarted = started;
        started = false;
        return wasStarted;
    }

    public boolean deinit() {
        boolean wasOpen = open;
        open = false;
        started = false;
        return wasOpen;
    }

    /**
     * Sets the focus mode of the started camera.
     */
    public boolean setFocusMode(int mode) {
        if (!started) {
            return false;
        }
        return true;
    }
}
