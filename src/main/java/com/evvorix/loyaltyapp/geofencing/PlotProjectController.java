/*
 * Decides at startup whether the PlotProject geofencing SDK runs, and signals the caller through
 * InitialiseCallback when done. init() must come first: it stores the activity and callback, then
 * either honours a stored user opt-out or asks the server whether geofencing is active. An active
 * answer leads to the fine-location permission check, an explaining dialog and the system request,
 * whose result the activity has to forward to onRequestPermissionsResult. Refusing at the dialog
 * or in the system prompt stores the opt-out, so later init calls skip the server check.
 */
package com.evvorix.loyaltyapp.geofencing;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.evvorix.geofencing.PlotProject;
import com.evvorix.loyaltyapp.R;

public class PlotProjectController {

    public interface InitialiseCallback {
        void onReady();
    }

    private static final String TAG = "PlotProjectController";
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;

    protected PlotProject mPlotProject = new PlotProject();
    protected GeofenceController mGeofenceController;
    protected InitialiseCallback mInitialiseCallback;
    protected Activity mActivity;


    // --- MAIN FUNCTIONS --- //

    public void init(InitialiseCallback initialiseCallback, Activity activity) {
        mInitialiseCallback = initialiseCallback;
        mActivity = activity;
        mPlotProject.init(activity);

        boolean userDisabled = GeofenceController.getUserDisabled(activity);
        // With the opt-out stored, the SDK is turned off and onReady fires at once, with no
        // request sent and no GeofenceController created.
        if (userDisabled) {
            if (mPlotProject.isEnabled()) {
                mPlotProject.disable();
            }
            mInitialiseCallback.onReady();
        } else {
            mGeofenceController = new GeofenceController(mActivity);
            mGeofenceController.checkIsActive( new isActiveListener());
        }
    }

    public void stop() {
        // Null when init took the opt-out path or was never called.
        if (mGeofenceController != null) {
            mGeofenceController.stop();
        }
    }

    // --- CALLBACKS --- //

    protected class isActiveListener implements GeofenceController.ActiveListener {
        @Override
        public void onCompleted(boolean isActive) {
            // A server answer of inactive disables the SDK but stores no opt-out, so the next init
            // asks again.
            if (isActive) {
                checkPermission();
            } else {
                mPlotProject.disable();
                mInitialiseCallback.onReady();
            }
        }

        @Override
        public void onFailed(String errorMessage) {
            // A failed check leaves the SDK state unchanged and still releases the caller.
            Log.d(TAG, "failed to check plotproject status");
            mInitialiseCallback.onReady();
        }
    }


    // --- HELPER FUNCTIONS --- //

    protected void checkPermission() {
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            initWithPermission();
        } else {
            requestLocationPermission();
        }
    }

    protected void initWithPermission() {
        mPlotProject.enable();
        if (mInitialiseCallback != null) {
            mInitialiseCallback.onReady();
        }
    }

    protected void requestLocationPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(R.string.la_plot_project_controller_dialog_message);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(
                R.string.la_plot_project_controller_dialog_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The answer arrives in the activity's onRequestPermissionsResult, which
                        // has to pass it here with request code PERMISSION_REQUEST_FINE_LOCATION.
                        ActivityCompat.requestPermissions(
                                mActivity,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                PERMISSION_REQUEST_FINE_LOCATION
                        );
                    }
                });
        builder.setNegativeButton(
                R.string.la_plot_project_controller_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        onPermissionDenied();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Any other request code is ignored, so the activity can forward every permission result
        // here.
        switch (requestCode) {
            case PERMISSION_REQUEST_FINE_LOCATION: {
                // Only a single result that is granted enables the SDK; an empty result array
                // counts as denial and stores the opt-out.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initWithPermission();
                } else {
                    onPermissionDenied();
                }
            }
        }
    }

    // --- LOCAL CALLBACKS --- //

    protected void onPermissionDenied() {
        // Persisted, so later init calls disable the SDK at once until the flag is set back to
        // false.
        GeofenceController.setUserDisabled(mActivity, true);
        if (mInitialiseCallback != null) {
            mInitialiseCallback.onReady();
        }
    }
}
