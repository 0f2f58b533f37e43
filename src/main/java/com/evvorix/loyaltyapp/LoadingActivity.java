/*
 * Splash screen that runs the app's startup checks in a fixed chain and then opens the next
 * screen. onStart clears stored person and category data and runs an offline check. If no
 * maintenance is active, a version check follows, then the person is loaded when logged in, then
 * PlotProject is initialised, and finally Play Services are checked and push registration is
 * started. The "RegistrationComplete" local broadcast ends the chain by calling loadNextActivity,
 * which opens the intent's URI or else HomeActivity. Connection failures show non-cancelable
 * retry/exit dialogs that rerun the step that failed.
 */
package com.evvorix.loyaltyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.evvorix.lastdlib.OfflineCheck;
import com.evvorix.lastdlib.VersionCheck;
import com.evvorix.lastdlib.fcm.RegistrationIntentService;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.geofencing.PlotProjectController;
import com.evvorix.loyaltyapp.shop.CategoryController;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MaintenanceActivity;
import com.evvorix.stdlib.MeasureFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract, so it is only used through a subclass, which may override any of the protected steps
 * of the chain.
 */
public abstract class LoadingActivity extends BaseActivity {
    private static final String TAG = "LoadingActivity";

    /**
     * Request code for the Play Services error dialog; onActivityResult matches it to tell that
     * dialog's result apart from others.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9001;

    /**
     * Receives the "RegistrationComplete" broadcast and moves on to the next screen.
     */
    protected BroadcastReceiver mRegistrationBroadcastReceiver;

    protected ImageView mLogo;
    protected ProgressBar mProgressBar;
    protected TextView mText;

    /**
     * mVersionCheck is created only once the offline check reports no maintenance, so onPause
     * null-checks it.
     */
    protected OfflineCheck mOfflineCheck = null;
    protected VersionCheck mVersionCheck = null;

    /**
     * Created in onCreate and reused by loadPerson; stopped in onPause.
     */
    protected PersonController mPersonController = null;

    /**
     * Set by loadPlotProject and null until then, which onPause and onRequestPermissionsResult
     * both check.
     */
    protected PlotProjectController mPlotProject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_activity);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        mText = (TextView) findViewById(R.id.la_loading_text);
        mLogo = (ImageView) findViewById(R.id.la_loading_logo);
        mProgressBar = (ProgressBar) findViewById(R.id.la_loading_progress_bar);
        // The logo grows from zero to full size over 500 ms, overshooting slightly before it
        // settles.
        Animation logoAnim = new ScaleAnimation(0, 1, 0, 1);
        logoAnim.setDuration(500);
        logoAnim.setInterpolator(new OvershootInterpolator());
        mLogo.setAnimation(logoAnim);

        // Initialize the PersonController
        mPersonController = new PersonController(this, new ErrorLocalization());
        // Initalize Broadcast Receiver for registration to GCM
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadNextActivity();
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();

        // A "quit" extra makes the splash close itself at once, without running any checks.
        if (getIntent().getBooleanExtra("quit", false)) {
            finish();
        } else {
            // Cleared on each start so later screens load fresh data. This throwaway controller is
            // separate from mPersonController.
            new PersonController(this, new ErrorLocalization()).clearData(); // clears the stored person data
            new CategoryController(this).clearData();

            mOfflineCheck = new OfflineCheck(this, new OfflineCheck.OfflineCheckComplete() {

                // Maintenance is active: opens MaintenanceActivity with the title and message,
                // clearing the task so the back stack does not lead back here.
                public void onOfflineCheckActive(String maintenanceTitle, String maintenanceMessage) {
                    Intent intent = new Intent(LoadingActivity.this, MaintenanceActivity.class);
                    intent.putExtra("maintenance_title", maintenanceTitle);
                    intent.putExtra("maintenance_text", maintenanceMessage);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(LinkingFactory.getIntent(LoadingActivity.this, intent));
                }

                // No maintenance: the next step is the version check, whose results arrive in
                // VersionCheckResponse.
                public void onOfflineCheckInactive() {
                    mVersionCheck = new VersionCheck(LoadingActivity.this, new VersionCheckResponse());
                    mVersionCheck.checkVersion();
                }

                @Override
                public void onNoConnection() {
                    // Non-cancelable, so the user must pick either retry, which reruns the same
                    // offline check, or exit, which finishes the activity.
                    final AlertDialog dialog = new AlertDialog.Builder(LoadingActivity.this)
                            .setMessage(R.string.la_loading_no_connection)
                            .setPositiveButton(R.string.la_loading_no_connection_positive, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mOfflineCheck.checkOffline();
                                }
                            })
                            .setNegativeButton(R.string.la_loading_no_connection_negative, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Exit application
                                    finish();
                                }
                            }).create();
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.show();
                }
            });
            // Starts the chain. The receiver registration just below happens on both the quit path
            // and the normal path, so onStop always has a registration to undo.
            mOfflineCheck.checkOffline();
        }
        // Listen for the completed push registration
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("RegistrationComplete"));
    }

    /**
     * Reports the screen under ga_loading with the categories "Home" and "Laadscherm"; it is
     * called on every resume.
     */
    protected void sendScreenView() {
        Map<String, String> properties = new HashMap<>();

        String screenCategory1 = "Home";
        properties.put("screenCategory1", screenCategory1);

        String screenCategory2 = "Laadscherm";
        properties.put("screenCategory2", screenCategory2);

        MeasureFactory.screenView(this, R.string.ga_loading, properties);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendScreenView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // mVersionCheck and mPlotProject may still be null here if the chain has not reached them.
        if (mPersonController != null) {
            mPersonController.stop();
        }

        if (mVersionCheck != null) {
            mVersionCheck.stop();
        }

        if (mPlotProject != null) {
            mPlotProject.stop();
        }
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop to pair with the registration in onStart, so a
        // registration that completes while the activity is stopped does not reach
        // loadNextActivity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onStop();
    }

    /*
     * Responds to the results provided by the VersionCheck class.
     * */
    protected class VersionCheckResponse implements VersionCheck.VersionCheckComplete {

        /**
         * Same retry/exit choice as the offline dialog, but retry reruns only the version check.
         */
        @Override
        public void onNoConnection() {
            final AlertDialog dialog = new AlertDialog.Builder(LoadingActivity.this)
                    .setMessage(R.string.la_loading_no_connection)
                    .setPositiveButton(R.string.la_loading_no_connection_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mVersionCheck.checkVersion();
                        }
                    })
                    .setNegativeButton(R.string.la_loading_no_connection_negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Exit application
                            finish();
                        }
                    }).create();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.show();
        }

        /**
         * Optional update: a null or empty explanation falls back to la_loading_update_message.
         * Download opens the store and finishes the activity; the button labelled la_general_no
         * continues startup as if the version were current.
         */
        @Override
        public void onUpdateAvailable(String explanation) {
            String message = explanation;
            if ( message == null || message.length() == 0) {
                message = getString(R.string.la_loading_update_message);
            }

            final AlertDialog dialog = new AlertDialog.Builder(LoadingActivity.this)
                    .setMessage(message)
                    .setNeutralButton(R.string.la_general_download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Open playstore
                            openPlayStoreMarketPlace(R.string.la_loading_market_url);
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.la_general_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            versionCheckCompletedPositive();
                        }
                    }).create();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.show();
        }

        /**
         * Informational message; its single continue button resumes the chain.
         */
        @Override
        public void onShowMessage(String message) {
            final AlertDialog dialog = new AlertDialog.Builder(LoadingActivity.this)
                    .setMessage(message)
                    .setNeutralButton(R.string.la_general_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            versionCheckCompletedPositive();
                        }
                    }).create();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.show();
        }

        /**
         * Mandatory update: unlike onUpdateAvailable there is no way to continue, because both
         * buttons finish the activity, one of them after opening the store.
         */
        @Override
        public void onMandatoryUpdate(String explanation) {
            String explain = explanation;
            if ( explain == null || explain.length() == 0) {
                explain = getString(R.string.la_loading_message_required);
            }

            final AlertDialog dialog = new AlertDialog.Builder(LoadingActivity.this)
                    .setMessage(explain)
                    .setPositiveButton(R.string.la_general_download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            openPlayStoreMarketPlace(R.string.la_loading_market_url);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.la_general_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Exit application
                            finish();
                        }
                    }).create();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.show();
        }

        /**
         * The URL resource is a format string that gets the package name as its argument. When no
         * app can handle the view intent, a snackbar on la_splash_frame reports the error instead.
         */
        private void openPlayStoreMarketPlace(int urlResId) {
            try {
                LoadingActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(getString(urlResId),
                        LoadingActivity.this.getPackageName()))));
            } catch (ActivityNotFoundException anf) {
                Snackbar.make(LoadingActivity.this.findViewById(R.id.la_splash_frame),
                        R.string.la_loading_update_error, Snackbar.LENGTH_LONG).show();
            }
        }

        /**
         * The version is current, so startup continues directly.
         */
        @Override
        public void onResponseOk() {
            versionCheckCompletedPositive();
        }
    }

    /**
     * The single point where every positive version result rejoins the chain.
     */
    protected void versionCheckCompletedPositive() {
        loadPerson();
    }

    /**
     * Every outcome of the person load, including failure and no connection, moves on to
     * PlotProject, so a failed load never blocks startup. Logged-out users skip the load entirely.
     */
    protected void loadPerson() {
        if (Account.isLoggedIn(this)) {
            mPersonController.loadPerson(new PersonController.PersonControllerListener() {
                @Override
                public void onNoConnection() {
                    loadPlotProject();
                }

                @Override
                public void onLoadingFailed(String s) {
                    loadPlotProject();
                }

                @Override
                public void onLoadingCompleted() {
                    loadPlotProject();
                }
            });
        } else {
            loadPlotProject();
        }
    }

    /**
     * Creates a new controller on each call and continues to the Play Services check only from
     * onReady.
     */
    protected void loadPlotProject() {
        mPlotProject = new PlotProjectController();
        mPlotProject.init(new PlotProjectController.InitialiseCallback() {
            @Override
            public void onReady() {
                checkGcmRegistration();
            }
        }, this);
    }

    /**
     * Forwards permission results to PlotProject once it exists; results that arrive before
     * loadPlotProject has run are dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(mPlotProject != null) {
            mPlotProject.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * When Play Services are unavailable, nothing starts here, and the chain continues only
     * through onActivityResult after the user resolves the error dialog.
     */
    protected void checkGcmRegistration() {
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
            // Next, the registration broadcast receiver calls loadNextActivity
        }
    }

    /**
     * Returns true only for SUCCESS. A user-resolvable error shows Google's dialog under
     * PLAY_SERVICES_RESOLUTION_REQUEST; any other error shows a toast and finishes the activity.
     */
    protected boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the Play Services dialog ends startup, and RESULT_OK retries the registration
        // check. Any other result code for this request does nothing, which leaves the splash on
        // screen.
        if (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
                finish();
            } else if (resultCode == Activity.RESULT_OK) {
                checkGcmRegistration();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs when push registration completes. A data URI on the launching intent is tried first
     * through NavigationHelper. HomeActivity opens, and this activity finishes, only when there is
     * no URI or openUri returns false.
     */
    protected void loadNextActivity() {
        // Start the next activity...
        Uri navigationUrl = getIntent().getData();
        boolean navigateSuccess = false;
        if (navigationUrl != null) {
            navigateSuccess = NavigationHelper.openUri(this, navigationUrl);
            if (navigateSuccess) {
                Log.d(TAG, "Intent Uri: " + navigationUrl.toString());
            }
        }

        if (!navigateSuccess) {
            startActivity(LinkingFactory.getIntent(this, new Intent(LoadingActivity.this, HomeActivity.class)));
            finish();
        }
    }

}
