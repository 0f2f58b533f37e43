// Stand-in for the Vuforia AR engine (not served by any registry; the real engine is native code
// driving the camera). Where a data set file lies: STORAGE_APP is the app's private files directory,
// STORAGE_ABSOLUTE a full path.
package com.vuforia;

public class STORAGE_TYPE {

    public static final int STORAGE_APP = 0;
    public static final int STORAGE_ABSOLUTE = 1;
}
