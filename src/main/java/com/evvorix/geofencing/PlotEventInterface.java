package com.evvorix.geofencing;

import android.content.Context;

import java.util.HashMap;

/**
 * notificationSent and  notificationOpened function called onReceive by Geofence notification receiver
 * */
public interface PlotEventInterface {

    /**
     * Both methods receive the map built by NotificationEventReceiver, holding identifier and
     * matchIdentifier.
     */
    void notificationSent(Context ctx,HashMap<String, String> info);

    void notificationOpened(Context ctx,HashMap<String, String> info);
}
