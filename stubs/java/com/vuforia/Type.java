// Stand-in for the Vuforia AR engine (not served by any registry; the real engine is native code
// driving the camera). The kind of a tracker, as TrackerManager keys them.
package com.vuforia;

public class Type {
}
