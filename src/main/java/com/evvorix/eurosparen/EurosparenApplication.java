/*
 * App entry point that turns on Crashlytics reporting, tags reports with the build flavor and the
 * user id, and hands build constants and the tagging listener to the framework application.
 */
package com.evvorix.eurosparen;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvorix.fcframework.FcApplication;
import com.evvorix.fcframework.utils.FcAppTaggingMeasure;
import com.evvorix.stdlib.MeasureFactory;

public class EurosparenApplication extends FcApplication {

    @Override
    public void onCreate() {
        // Crashlytics is configured before super.onCreate so that reports raised during framework
        // start-up already carry the environment key.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        FirebaseCrashlytics.getInstance().setCustomKey("environment", BuildConfig.FLAVOR);
        super.onCreate();
    }

    @Override
    public void setUserIdentifier(String userId) {
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }

    @Override
    protected boolean isDebugBuild() {
        return BuildConfig.DEBUG;
    }

    @Override
    public String buildFlavor() {
        return BuildConfig.FLAVOR;
    }

    @Override
    public MeasureFactory.MeasureListener createMeasureListener() {
        return new FcAppTaggingMeasure(this);
    }

    public String[] getOverridablePackageNames() {
        // Repeats the parent's three packages and appends this app's own package.
        return new String[]{
                "com.evvorix.stdlib",
                "com.evvorix.loyaltyapp",
                "com.evvorix.fcframework",
                "com.evvorix.eurosparen",
        };
    }
}
