package com.evvorix.host;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.evvorix.eurosparen.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The start command (README): starts the replacement server and launches the app from its
 * launcher under Robolectric, printing each screen it reaches with what it shows.
 * Run with `mvn -B test -Dtest=StartApp`; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Device.server();
        // This device's user has allowed location before (the geofence gate asks otherwise).
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();
        for (int i = 0; i < 5 && screen != null; i++) {
            Device.settle(1500);
            print(screen);
            screen = Device.waitForNext();
        }
    }

    private static void print(Activity screen) {
        System.out.println("SCREEN " + screen.getClass().getName());
        for (String text : Device.texts(screen)) {
            System.out.println("  " + text);
        }
    }
}
