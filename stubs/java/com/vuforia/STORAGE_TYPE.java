// Stand-in for the Vuforia AR engine (not served by any registry; the real engine is native code
// driving the camera). Where a data set file lies: STORAGE_APP is the app's private files directory.
package com.vuforia;

public class STORAGE_TYPE {

    public static final int STORAGE_APP = 0;
}
