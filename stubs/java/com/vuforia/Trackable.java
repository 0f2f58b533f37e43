// Stand-in for the Vuforia AR engine (not served by any registry; the real engine is native code
// driving the camera). A target the engine can recognise, by name.
package com.vuforia;

public class Trackable {

    private String name;

    public String getName() {
        return name;
    }
}
