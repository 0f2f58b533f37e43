package com.evvorix.host;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

/**
 * The host's part: the instance-ID service answers only on a device that reaches Google's
 * servers. Here it hands out one push token per device (process), as that service would.
 */
@Implements(FirebaseInstanceId.class)
public class ShadowInstanceId {

    public static final String DEVICE_ID = UUID.randomUUID().toString();
    public static final String TOKEN = "host-token-" + DEVICE_ID;

    @Implementation
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return DEVICE_ID;
            }

            @Override
            public String getToken() {
                return TOKEN;
            }
        });
    }
}
