// Stand-in for Google Play services GCM's GcmNetworkManager (play-services-gcm is not served by any
// registry): the results a GcmTaskService task answers with.
package com.google.android.gms.gcm;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 2;
}
