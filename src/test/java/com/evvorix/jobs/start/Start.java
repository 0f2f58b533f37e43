package com.evvorix.jobs.start;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.evvorix.eurosparen.LoadingActivity;
import com.evvorix.host.Device;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the start tests share: the launcher opened as the device opens it, and its dialogs. */
final class Start {

    /** The dialog shown before the last launch, so that a new one can be told apart. */
    private static Dialog before;

    private Start() {
    }

    /** Opens the launcher (with a deep link when given) and lets its first requests run. */
    static LoadingActivity launch(String deepLink) {
        // This device's user has allowed location before (the geofence gate asks otherwise).
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = deepLink == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        before = ShadowDialog.getLatestDialog();
        return Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
    }

    /** Waits for the dialog the launched screen shows; null when it shows none. */
    static AlertDialog dialog() {
        Device.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        return d != before ? (AlertDialog) d : null;
    }

    /** Presses a button of the dialog, as the user does. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static CharSequence message(AlertDialog dialog) {
        return Shadows.shadowOf(dialog).getMessage();
    }

    /** The next screen the app starts, brought up, that is of the given class. */
    static <T extends Activity> T next(Class<T> type) {
        Activity[] a = new Activity[1];
        Device.waitFor(() -> type.isInstance(a[0] = Device.next()));
        return type.cast(a[0]);
    }
}
