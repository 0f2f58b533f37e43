/*
 * Handles Notificare push lifecycle callbacks. When the library is ready, it enables notifications
 * and turns location updates on again if Notificare reports them enabled. On device registration
 * it takes one of two paths. For a logged-in user it first loads the person record, registers the
 * device under that account id, and then turns location updates on again. Otherwise it registers
 * the device anonymously. Every success and error is only printed to standard output.
 */
package com.evvorix.fcframework.notificare;

import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.six.SXAuth;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.six.person.model.PersonModel;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.push.gcm.DefaultIntentReceiver;

public class IntentReceiver extends DefaultIntentReceiver {

    @Override
    public void onReady() {
        // Notifications are enabled on each ready callback. Location updates are enabled only when
        // the library already reports them enabled, so a user who never enabled them is not opted
        // in.
        Notificare.shared().enableNotifications();

        if (Notificare.shared().isLocationUpdatesEnabled()) {
            Notificare.shared().enableLocationUpdates();
        }
    }

    @Override
    public void onRegistrationFinished(final String deviceId) {

        // The controller uses the application context held by Notificare. It is created on both
        // paths but used only when the user is logged in.
        final PersonController controller = new PersonController(Notificare.shared().getApplicationContext(), new ErrorLocalization());

        // is logged in
        if (SXAuth.isLoggedIn(Notificare.shared().getApplicationContext())) {

            controller.loadPerson(new PersonController.PersonControllerListener() {
                @Override
                public void onNoConnection() {
                    // A failed or offline load is only printed, and the device stays unregistered
                    // for this registration callback.
                    System.out.println("No Connection");
                }

                @Override
                public void onLoadingFailed(String e) {
                    System.out.println(e);
                }

                @Override
                public void onLoadingCompleted() {

                    // The person is read only after loading completes. A null person means no
                    // registration happens at all, not even an anonymous one.
                    PersonModel model = controller.getLoadedPerson();

                    // The account id is passed for both identity arguments of the account-bound
                    // registerDevice call.
                    if (model != null) {
                        // register device first.
                        Notificare.shared().registerDevice(deviceId, model.getAccountId(),
                                model.getAccountId(), new NotificareCallback<String>() {
                                    @Override
                                    public void onSuccess(String s) {

                                        System.out.println(s);

                                        // now that we're set with the backend and with Notificare, we can enable location updates.
                                        if (Notificare.shared().isLocationUpdatesEnabled()) {
                                            Notificare.shared().enableLocationUpdates();
                                        }
                                    }

                                    @Override
                                    public void onError(NotificareError notificareError) {
                                        System.out.println(notificareError.getMessage());
                                    }
                                });
                    }
                }
            });
        } else {
            // not logged in, so register the device anonymously
            Notificare.shared().registerDevice(deviceId, new NotificareCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    // Unlike the logged-in path, anonymous registration does not turn location
                    // updates back on.
                    System.out.println("Anonymous Notificare registration");
                    System.out.println(s);
                }

                @Override
                public void onError(NotificareError notificareError) {
                    System.out.println(notificareError.getMessage());
                }
            });
        }
    }
}
