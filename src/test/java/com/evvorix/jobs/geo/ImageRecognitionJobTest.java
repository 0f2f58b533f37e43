package com.evvorix.jobs.geo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.FrameLayout;


import com.evvorix.fcframework.imagerecognition.ImageRecognitionFirstRun;
import com.evvorix.fcframework.utils.SplashHelper;
import com.evvorix.fcframework.HomeActivity;
import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.imagerecognition.ImageRecognitionFragment;
import com.vuforia.Vuforia;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

/**
 * Image recognition, from the scan screen through the engine's licence refusal, then a
 * recognised target onwards.
 */
public class ImageRecognitionJobTest extends JobTest {

    @Test
    public void scanScreenThenRecognisedTargetEarnsPoints() throws Exception {
        login(JAN, JAN_PASSWORD);
        int before = server.balance(server.account("A1"));
        HomeActivity activity = open(HomeActivity.class, null);
        ImageRecognitionFragment scan = (ImageRecognitionFragment) drawer(activity, R.id.nav_image_recognition_fragment);

        // First run: the intro shows; back marks it seen.
        Activity intro = Screens.bringUp(ImageRecognitionFirstRun.class);
        intro.onBackPressed();
        assertTrue(SplashHelper.imageFirstRunDone(app));

        // The campaign's data set is downloaded, then the camera permission is asked.
        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertTrue(Device.waitFor(() -> shadow.getLastRequestedPermission() != null));
        assertArrayEquals(server.file("imagerecognition/spaaractie.dat"), Files.readAllBytes(new File(app.getFilesDir(), "vuforia.dat").toPath()));
        assertArrayEquals(server.file("imagerecognition/spaaractie.xml"), Files.readAllBytes(new File(app.getFilesDir(), "vuforia.xml").toPath()));
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // The engine is set up (portrait) and refuses the licence: no camera view.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(Vuforia.isInitialized());
        FrameLayout camera = activity.findViewById(R.id.la_image_recognition_camera_view);
        assertEquals(0, camera.getChildCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.la_image_recognition_progress_bar).getVisibility());

        // From behind the refusal: a recognised target reaches the fragment and is claimed.
        scan.onScanResult("pak_aardbei");
        assertTrue(Device.waitFor(() -> Screens.dialog(scan) != null));
        assertTrue(Screens.texts(Screens.dialog(scan).getDialog()).toString().contains("5,00"));
        assertEquals(before + 500, server.balance(server.account("A1")));
    }
}
