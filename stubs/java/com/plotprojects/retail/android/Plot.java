// Stand-in for the Plot Projects geofencing SDK's entry point (not served by any registry): keeps
// whether geofence notifications are enabled, saved in the app's preferences. The geofencing
// service that finds the nearby campaigns is the device side of Plot and is not rebuilt; what it
// finds is handed to the app's NotificationFilterReceiver service.
package com.plotprojects.retail.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Plot {

    private static Context context;
    private static boolean enabled;

    public static void init(Activity activity) {
        context = activity.getApplicationContext();
        enabled = prefs().getBoolean("enabled", false);
    }

    public static void enable() {
        setEnabled(true);
    }

    public static void disable() {
        setEnabled(false);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private static void setEnabled(boolean value) {
        enabled = value;
        if (context != null) {
            prefs().edit().putBoolean("enabled", value).apply();
        }
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("com.plotprojects.retail.android", Context.MODE_PRIVATE);
    }
}
