/*
 * Robolectric shadow for GoogleApiAvailability: both availability checks report
 * ConnectionResult.SUCCESS whatever context is given, so code that tests for Play services goes
 * on.
 */
package com.evvorix.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part: this device has Google Play services. */
@Implements(GoogleApiAvailability.class)
public class ShadowPlayServices {

    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * This overload ignores the minimum APK version it is asked for.
     */
    @Implementation
    public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
