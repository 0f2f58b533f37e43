/*
 * Drives Vuforia image recognition for a host Activity. init stores the dataset path, the optional
 * container and the result listener, then starts a VuforiaSession with this object as its
 * VuforiaControl. The do*Trackers methods create, load, start, stop, unload and deinit the object
 * tracker and its dataset, and onInitARDone builds the GL view and renderer before calling
 * startAR. onQCARUpdate reports the name of the first tracked target to the listener. The Activity
 * must call init before forwarding onResume, onPause, onDestroy or onConfigurationChanged, because
 * those dereference the session created there.
 */
package com.evvorix.imagerecognition;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.vuforia.CameraDevice;
import com.vuforia.DataSet;
import com.vuforia.ObjectTracker;
import com.vuforia.PositionalDeviceTracker;
import com.vuforia.STORAGE_TYPE;
import com.vuforia.State;
import com.vuforia.TrackableResult;
import com.vuforia.TrackableResultList;
import com.vuforia.Tracker;
import com.vuforia.TrackerManager;
import com.vuforia.Vuforia;

/**
 * A class for handle VuforiaSession related Activity callbacks
 * as well as initialisation steps.
 *
 */

public class VuforiaActivityControl implements VuforiaControl, VuforiaActivityInterface {
    
    private static final String TAG = VuforiaActivityControl.class.getSimpleName();
    
    private VuforiaSession mVuforiaSession;
    private Activity mActivity;
    private String mDatPath;
    /**
     * Path handed to DataSet.load with STORAGE_APP, so it is resolved as an app-storage location.
     */
    private String mXmlPath;
    /**
     * Created lazily by doLoadTrackersData and cleared by doUnloadTrackersData. It is reused
     * across reloads while it is non-null.
     */
    private DataSet mCurrentDataset;

    /**
     * Created only in initRenderer after a successful init. onVuforiaResumed skips its GL work
     * while mGlView is still null.
     */
    private VuforiaRenderer mRenderer;
    private VuforiaGLView mGlView;
    /**
     * Optional container for the GL view. When it is null, the view is added on top of the
     * Activity's content instead.
     */
    private FrameLayout mCameraView;
    private GestureDetector mGestureDetector;
    private VuforiaResultInterface mResultListener;

    public VuforiaActivityControl(Activity activity){
        mActivity = activity;
    }

    /**
     * Portrait orientation is fixed here. Until this runs, mVuforiaSession is null and the
     * lifecycle methods would throw.
     */
    public void init(String datPath, String xmlPath, String licenseKey, FrameLayout cameraView, VuforiaResultInterface listener) {
        mDatPath = datPath;
        mXmlPath = xmlPath;
        mCameraView = cameraView;
        mResultListener = listener;

        mVuforiaSession = new VuforiaSession(this);
        mVuforiaSession.initAR(mActivity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,licenseKey);
        mGestureDetector = new GestureDetector(mActivity, new GestureListener());
    }

    @Override
    public void onResume() {
        // Failures are logged, not rethrown, so the Activity lifecycle keeps going even if Vuforia
        // cannot resume.
        try {
            mVuforiaSession.resumeAR();
        } catch (VuforiaException e) {
            Log.e(TAG, e.getString());
        }

    }

    @Override
    public void onConfigurationChanged(){
        mVuforiaSession.onConfigurationChanged();
    }

    @Override
    public void onPause() {
        try {
            mVuforiaSession.pauseAR();
        } catch (VuforiaException e) {
            Log.e(TAG, e.getString());
        }
    }

    @Override
    public void onDestroy() {
        try {
            mVuforiaSession.stopAR();
        } catch (VuforiaException e) {
            Log.e(TAG, e.getString());
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent e){
        // Before init the detector is null, so touches are reported as unhandled instead of
        // throwing.
        return mGestureDetector != null && mGestureDetector.onTouchEvent(e);
    }

    // Methods to load and destroy tracking data.
    @Override
    public boolean doInitTrackers() {
        TrackerManager tManager = TrackerManager.getInstance();
        // Only the object tracker decides the result. A failed positional device tracker is logged
        // but still lets the method return true.
        boolean result = true;

        Tracker tracker = tManager.initTracker(ObjectTracker.getClassType());
        if (tracker == null)
        {
            Log.e(
                TAG,
                    "Tracker not initialized. Tracker already initialized or the camera is already started");
            result = false;
        } else
            Log.i(TAG, "Tracker successfully initialized");

        tracker = tManager.initTracker(PositionalDeviceTracker.getClassType());
        if (tracker != null)
            Log.i(TAG, "Successfully initialized Device Tracker");
        else
            Log.e(TAG, "Failed to initialize Device Tracker");

        return result;
    }
    
    @Override
    public boolean doLoadTrackersData() {
        TrackerManager tManager = TrackerManager.getInstance();
        ObjectTracker objectTracker = (ObjectTracker) tManager
            .getTracker(ObjectTracker.getClassType());
        if (objectTracker == null)
            return false;

        // An existing dataset is reused, so a second load call reloads into the same object
        // instead of creating another one.
        if (mCurrentDataset == null)
            mCurrentDataset = objectTracker.createDataSet();

        if (mCurrentDataset == null)
            return false;

        if (!mCurrentDataset.load(mXmlPath,
            STORAGE_TYPE.STORAGE_APP)) {
            return false;
        }

        // The dataset must load before it can be activated. Either failure returns false and
        // leaves mCurrentDataset set.
        if (!objectTracker.activateDataSet(mCurrentDataset)) {
            return false;
        }

        return true;
    }
    
    @Override
    public boolean doStartTrackers() {
        Tracker objectTracker = TrackerManager.getInstance().getTracker(
            ObjectTracker.getClassType());
        // Returns true even when no object tracker exists, so callers cannot detect a missing
        // tracker from this result.
        if (objectTracker != null)
            objectTracker.start();

        return true;
    }
    
    @Override
    public boolean doStopTrackers() {
        Tracker objectTracker = TrackerManager.getInstance().getTracker(
            ObjectTracker.getClassType());
        if (objectTracker != null)
            objectTracker.stop();

        return true;
    }
    
    @Override
    public boolean doUnloadTrackersData() {
        // Indicate if the trackers were unloaded correctly
        boolean result = true;
        
        TrackerManager tManager = TrackerManager.getInstance();
        ObjectTracker objectTracker = (ObjectTracker) tManager
            .getTracker(ObjectTracker.getClassType());
        if (objectTracker == null)
            return false;

        // Deactivation is tried only when this dataset is first in the active list. If another
        // dataset is first, result stays true and destruction is still attempted.
        if (mCurrentDataset != null && mCurrentDataset.isActive()) {
            if (objectTracker.getActiveDataSets().at(0).equals(mCurrentDataset))
                if (!objectTracker.deactivateDataSet(mCurrentDataset))
                    result = false;
            
            // The data set is only destroyed once it was deactivated
            if (result && !objectTracker.destroyDataSet(mCurrentDataset)) {
                result = false;
            }
            
            // The field is cleared even when deactivate or destroy failed, so the next load
            // creates a fresh dataset.
            mCurrentDataset = null;
        }
        
        return result;
    }
    
    @Override
    public boolean doDeinitTrackers() {
        TrackerManager tManager = TrackerManager.getInstance();
        // Trackers are deinitialized in the same order they were initialized. Both outcomes are
        // ignored and the method always returns true.
        tManager.deinitTracker(ObjectTracker.getClassType());
        tManager.deinitTracker(PositionalDeviceTracker.getClassType());

        return true;
    }

    @Override
    public void onInitARDone(VuforiaException exception) {
        // The renderer is built and activated before startAR, and onVuforiaStarted later
        // dereferences mRenderer.
        if (exception == null) {
            initRenderer();
            mRenderer.setActive(true);
            try {
                mVuforiaSession.startAR();
            } catch (VuforiaException e1) {
                Log.e(TAG, e1.getString());
            }
        } else {
            Log.e(TAG, exception.getString());
        }
    }

    @Override
    public void onQCARUpdate(State state) {
        TrackableResultList trackableResults = state.getTrackableResults();

        // Only index 0 is reported when several targets are tracked. Every update with a non-empty
        // result list calls the listener again, so the same id can be reported repeatedly.
        if (!trackableResults.empty()) {
            // Report the first found target
            TrackableResult firstTrackableResult = trackableResults.at(0);
            String uniqueTargetId = firstTrackableResult.getTrackable().getName();
            mResultListener.onScanResult(uniqueTargetId);
        }
    }

    @Override
    public void onVuforiaResumed() {
        if (mGlView != null)
        {
            mGlView.setVisibility(View.VISIBLE);
            mGlView.onResume();
        }
    }

    // Called once Vuforia has started
    @Override
    public void onVuforiaStarted() {
        mRenderer.updateRenderingPrimitives();

        // Set camera focus mode
        if(!CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO))
        {
            // If continuous autofocus mode fails, attempt to set to a different mode
            if(!CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_TRIGGERAUTO))
            {
                // This is the last fallback, after continuous autofocus and then trigger
                // autofocus, and its result is not checked.
                CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_NORMAL);
            }
        }
    }

    private void initRenderer()
    {
        // whether the GL surface needs an alpha channel
        boolean translucent = Vuforia.requiresAlpha();

        // Creates the GLView and sets it as the its content's parent
        mGlView = new VuforiaGLView(mActivity);
        mGlView.init(translucent, 16 /* depth bits */, 0 /* stencil bit */);
        // The renderer shares the session created in init, so init must have run before
        // onInitARDone reaches this point.
        mRenderer = new VuforiaRenderer(mVuforiaSession);
        mGlView.setRenderer(mRenderer);

        // keep the EGL context when the Activity is paused
        mGlView.setPreserveEGLContextOnPause(true);
        if (mCameraView != null){
            mCameraView.addView(mGlView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }else {
            mActivity.addContentView(mGlView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    private class GestureListener extends
            GestureDetector.SimpleOnGestureListener
    {
        /**
         * A no-argument Handler binds to the Looper of the thread that built the listener, which
         * is the thread that called init, so the focus Runnable runs there.
         */
        private final Handler mAutofocusHandler = new Handler();

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // Queue the autofocus command to be executed in 1s:
            mAutofocusHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Each tap posts its own delayed trigger. Taps are not coalesced, so several
                    // quick taps queue several focus requests.
                    boolean result = CameraDevice.getInstance().setFocusMode(
                        CameraDevice.FOCUS_MODE.FOCUS_MODE_TRIGGERAUTO);
                    if (!result)
                        Log.e("SingleTapUp", "Unable to trigger focus");
                }
            }, 1000L);
            
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e)
        {
            // Returning true makes mGestureDetector.onTouchEvent report ACTION_DOWN as handled,
            // which the controller's onTouchEvent passes back to the Activity.
            return true;
        }
    }
}
