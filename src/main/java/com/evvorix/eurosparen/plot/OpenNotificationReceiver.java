/*
 * Uses the geofencing open-notification receiver unchanged under this app's package.
 */
package com.evvorix.eurosparen.plot;

public class OpenNotificationReceiver extends com.evvorix.loyaltyapp.geofencing.OpenNotificationReceiver {
}
