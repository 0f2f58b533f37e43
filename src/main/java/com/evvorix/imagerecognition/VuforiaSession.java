package com.evvorix.imagerecognition;

import android.app.Activity;
import android.util.Log;

import com.vuforia.CameraDevice;
import com.vuforia.State;
import com.vuforia.Vuforia;

/**
 * Runs a Vuforia session for an Activity: initialises the engine with the licence key, then has
 * the control set up and load its trackers, starts the camera and trackers, and pauses, resumes
 * and stops them with the Activity. Each camera frame's state goes to the control.
 */
public class VuforiaSession implements Vuforia.UpdateCallback {

    private final VuforiaControl mControl;
    private Activity mActivity;
    private boolean mInitialized;
    private boolean mStarted;
    private boolean mCameraRunning;

    public VuforiaSession(VuforiaControl control) {
        mControl = control;
    }

    /**
     * Initialises the engine and the trackers and reports the outcome to onInitARDone: null on
     * success, else the failed step.
     */
    public void initAR(Activity activity, int screenOrientation, String licenseKey) {
        mActivity = activity;
        mActivity.setRequestedOrientation(screenOrientation);
        Vuforia.setInitParameters(activity, licenseKey);

        VuforiaException exception = null;
        int progress = Vuforia.init();
        if (progress < 0) {
            exception = new VuforiaException(initErrorString(progress));
        } else if (!mControl.doInitTrackers()) {
            exception = new VuforiaException("Failed to initialize trackers");
        } else if (!mControl.doLoadTrackersData()) {
            exception = new VuforiaException("Failed to load tracker data");
        } else {
            mInitialized = true;
            Vuforia.registerCallback(this);
        }
        mControl.onInitARDone(exception);
    }

    private static String initErrorString(int code) {
        switch (code) {
            case Vuforia.INIT_LICENSE_ERROR_MISSING_KEY:
                return "Vuforia licence key missing";
            case Vuforia.INIT_LICENSE_ERROR_INVALID_KEY:
                return "Vuforia licence key invalid";
            default:
                return "Vuforia initialisation failed (" + code + ")";
        }
    }

    /**
     * Starts the camera and the trackers.
     */
    public void startAR() throws VuforiaException {
        startCamera();
        mControl.doStartTrackers();
        mStarted = true;
        mControl.onVuforiaStarted();
    }

    private void startCamera() throws VuforiaException {
        if (mCameraRunning) {
            return;
        }
        if (!CameraDevice.getInstance().init() || !CameraDevice.getInstance().start()) {
            CameraDevice.getInstance().deinit();
            throw new VuforiaException("Unable to open or start the camera");
        }
        mCameraRunning = true;
    }

    private void stopCamera() {
        if (mCameraRunning) {
            mControl.doStopTrackers();
            CameraDevice.getInstance().stop();
            CameraDevice.getInstance().deinit();
            mCameraRunning = false;
        }
    }

    /**
     * Restarts the camera and trackers of a started session; the control hears of it either way.
     */
    public void resumeAR() throws VuforiaException {
        if (mStarted) {
            startCamera();
            mControl.doStartTrackers();
        }
        mControl.onVuforiaResumed();
    }

    boolean isStarted() {
        return mStarted;
    }

    public void pauseAR() throws VuforiaException {
        stopCamera();
    }

    /**
     * Stops the camera, unloads and removes the trackers and ends the engine.
     */
    public void stopAR() throws VuforiaException {
        stopCamera();
        mStarted = false;
        if (!mInitialized) {
            return;
        }
        mInitialized = false;
        boolean unloaded = mControl.doUnloadTrackersData();
        boolean deinitialized = mControl.doDeinitTrackers();
        Vuforia.deinit();
        if (!unloaded || !deinitialized) {
            throw new VuforiaException("Failed to unload trackers' data");
        }
    }

    /**
     * The screen turned: the camera restarts with the new orientation.
     */
    public void onConfigurationChanged() {
        if (mStarted && mCameraRunning) {
            stopCamera();
            try {
                startCamera();
                mControl.doStartTrackers();
            } catch (VuforiaException e) {
                // The session stays started so that a later resumeAR opens the camera again.
                Log.e("VuforiaSession", "Camera restart after configuration change failed", e);
            }
        }
    }

    @Override
    public void onUpdate(State state) {
        mControl.onQCARUpdate(state);
    }
}
