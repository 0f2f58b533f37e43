package com.evvorix.host;

import android.content.pm.PackageManager;

import com.evvorix.eurosparen.EurosparenApplication;
import com.google.firebase.FirebaseApp;

import org.robolectric.Shadows;

/**
 * The host's part that Robolectric does not run: on a device FirebaseInitProvider initialises
 * FirebaseApp before the Application's onCreate, and the device declares Bluetooth LE.
 * Everything else is the app's own EurosparenApplication.
 */
public class HostApplication extends EurosparenApplication {

    @Override
    public void onCreate() {
        Shadows.shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        super.onCreate();
    }
}
