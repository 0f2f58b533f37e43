/*
 * Re-declares the geofencing library's abstract notification event receiver in this package,
 * adding no behavior.
 */
package com.evvorix.loyaltyapp.geofencing;

public abstract class NotificationEventReceiver extends com.evvorix.geofencing.NotificationEventReceiver  {

    private static final String TAG = "NotificationEventReceiver";
}
