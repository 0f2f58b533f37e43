package com.evvorix.geofencing;

import android.content.Context;

/**
 * custom plot notification interface used in getNotificationIcon() to call in geofence notification receiver
 * */
public interface PlotNotificationInterface {

    int getNotificationIcon();

    /**
     * conditions is the notification's data string. Return true to keep the notification.
     */
    boolean filter(String conditions, Context context);
}
