// Stand-in for the Vuforia AR engine (not served by any registry; the real engine is native code
// driving the camera). Engine set-up: the licence key cannot be checked here, so init() refuses every
// key (no key is made and none passes); the rest of the engine is never started.
package com.vuforia;

import android.app.Activity;
import android.content.Context;

public class Vuforia {

    public static final int INIT_SUCCESS = 100;
    public static final int INIT_LICENSE_ERROR_MISSING_KEY = -4;
    public static final int INIT_LICENSE_ERROR_INVALID_KEY = -5;

    private static Context context;
    private static String licenseKey;
    private static boolean initialized;

    /**
     * Called by the engine with the state of each camera frame.
     */
    public interface UpdateCallback {
        void onUpdate(State state);
    }

    public static void setInitParameters(Activity activity, String key) {
        context = activity.getApplicationContext();
        licenseKey = key;
    }

    /**
     * Initialises the engine: INIT_SUCCESS, or a negative error. The licence check refuses the
     * key: a missing key gives INIT_LICENSE_ERROR_MISSING_KEY, any other INIT_LICENSE_ERROR_INVALID_KEY.
     */
    public static int init() {
        int result = licenseKey == null || licenseKey.isEmpty() ? INIT_LICENSE_ERROR_MISSING_KEY : INIT_LICENSE_ERROR_INVALID_KEY;
        initialized = result == INIT_SUCCESS;
        return result;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void deinit() {
        initialized = false;
    }

    static Context getContext() {
        return context;
    }

    /**
     * The callback would get the state of each frame the camera delivers while it runs; the engine
     * never runs here (see init), so no frame comes.
     */
    public static void registerCallback(UpdateCallback callback) {
    }

    public static boolean requiresAlpha() {
        return false;
    }
}
