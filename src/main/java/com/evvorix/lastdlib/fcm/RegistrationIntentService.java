/*
 * Gets the current FCM token and passes it to FcmHelper.enablePushMessages. Afterwards it sends
 * the local REGISTRATION_COMPLETE broadcast. Registration success, registration failure, token
 * failure and a thrown exception all end in complete(), so a listener for the broadcast is told
 * once the attempt ends. The token task's listeners run after onHandleIntent has returned.
 */
package com.evvorix.lastdlib.fcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.evvorix.six.person.controller.PersonController;

/**
 * Callback to register the device on the Server
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Action of the local broadcast sent when a registration attempt ends, whatever its outcome.
     */
    public static final String REGISTRATION_COMPLETE = "RegistrationComplete";

    public RegistrationIntentService() {
        super(TAG);
    }

    protected Context mContext;

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            synchronized (TAG) {

                // Set before the task starts, because the success listener reads it later.
                mContext = getApplicationContext();

                FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                // If the token task fails, complete() is called from the failure listener so the
                // broadcast is still sent.
                instanceId.getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {

                        String token = instanceIdResult.getToken();

                        // Log without exposing the token
                        String msg = "GCM Registration Token received";
                        // Only a fixed message is logged, never the token value.
                        Log.i(TAG, msg);

                        FcmHelper.getInstance(mContext).enablePushMessages(token, new PersonController.AddPushMessageControllerListener() {
                            @Override
                            public void onFailed(String text) {
                                complete();
                            }

                            @Override
                            public void onCompleted() {
                                complete();
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "Failed to get token", e);
                        complete();
                    }
                });
            }

        } catch (Exception e) {
            // Covers exceptions thrown while starting the token task; the broadcast is still sent.
            Log.d(TAG, "Failed to complete token refresh", e);
            complete();
        }
    }

    /**
     * Sent only within this app's process through LocalBroadcastManager.
     */
    private void complete() {
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

}
