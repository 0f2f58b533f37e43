/*
 * Turns geofence notification events from the parent receiver into in-store measurements. Each
 * callback builds a GeofenceMeasurementModel with a fixed event name, the caller's meta map and
 * the current time in milliseconds. It then hands the model to a new GeofenceMeasurementController
 * built on the given context. Completion and failure are both ignored. The class is abstract, so
 * only a concrete subclass can be instantiated.
 */
package com.evvorix.fcframework.plot;

import android.content.Context;

import com.evvorix.fcframework.geofencemeasurement.GeofenceMeasurementController;
import com.evvorix.fcframework.geofencemeasurement.GeofenceMeasurementModel;

import java.util.HashMap;

public abstract class NotificationEventReceiver extends com.evvorix.loyaltyapp.geofencing.NotificationEventReceiver {

    private static String TAG = "NotificationEventReceiver";

    @Override
    public void notificationSent(Context context, HashMap<String, String> meta) {

        GeofenceMeasurementModel model = new GeofenceMeasurementModel();
        model.event = "geoNotificationSent";
        // The caller's map is assigned, not copied, so the same map object travels with the model.
        model.meta = meta;
        model.timestamp = System.currentTimeMillis();

        // A new controller is created for each event, and no controller is kept between calls.
        GeofenceMeasurementController controller = new GeofenceMeasurementController(context);
                controller.instoreMeasurement(model,
                    new GeofenceMeasurementController.InstoreMeasurementListener

                            () {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onFailed(String error) {

                        }
                    });

    }

    @Override
    public void notificationOpened(Context context, HashMap<String, String> meta) {

        GeofenceMeasurementModel model = new GeofenceMeasurementModel();
        // Only the event name differs from notificationSent, and the two methods otherwise build
        // the same measurement.
        model.event = "geoNotificationOpened";
        model.meta = meta;
        model.timestamp = System.currentTimeMillis();

        GeofenceMeasurementController controller = new GeofenceMeasurementController(context);
                controller.instoreMeasurement(model,
                    new GeofenceMeasurementController.InstoreMeasurementListener

                            () {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onFailed(String error) {

                        }
                    });
    }
}
