/*
 * Opens the screen named by a tapped push notification. It reads the link type "ilt" and link "il"
 * extras, hands them to NavigationHelper, and closes itself without showing any UI.
 */
package com.evvorix.lastdlib.fcm;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.evvorix.loyaltyapp.NavigationHelper;

/**
 * Handles incoming push notifications from FCM (Firebase Cloud Messaging).
 */
public class FcmActivity extends Activity {

    private static final String TAG = "FcmActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        String internalLinkType = getIntent().getStringExtra("ilt");
        String internalLink = getIntent().getStringExtra("il");

        Log.d(TAG, "Received FCM for internalLinkType: " + internalLinkType + " internalLink: " + internalLink);

        // A missing or empty link type ignores "il" and opens "home".
        if(!TextUtils.isEmpty(internalLinkType)) {
            NavigationHelper.openInternalLink(this, internalLinkType, internalLink);
        } else {
            NavigationHelper.openInternalLink(this, "home");
        }

        // Finishing right away keeps this activity out of the back stack.
        finish();
    }
}
