// Stand-in for the Vuforia AR engine (not served by any registry; the real engine is native code
// driving the camera). The tracker of the device's own position.
package com.vuforia;

public class PositionalDeviceTracker extends Tracker {

    private static final Type TYPE = new Type();

    public static Type getClassType() {
        return TYPE;
    }
}
