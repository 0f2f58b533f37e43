/*
 * Framework application that, after the parent set-up, starts Notificare push handling with its
 * settings, supplies the typeface loader, routes the saver-book internal links and lists the
 * framework packages. Project subclasses must supply buildFlavor.
 */
package com.evvorix.fcframework;

import com.evvorix.fcframework.notificare.IntentReceiver;
import com.evvorix.fcframework.yoghurtbarn.saverbook.YoghurtBarnSaverBookActivity;
import com.evvorix.loyaltyapp.LoyaltyAppApplication;
import com.evvorix.loyaltyapp.NavigationHelper;
import com.evvorix.stdlib.typeface.TypefaceLoader;

import re.notifica.Notificare;

public class FcApplication extends LoyaltyAppApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        Notificare.shared().launch(this);
        Notificare.shared().createDefaultChannel();
        Notificare.shared().setIntentReceiver(IntentReceiver.class);
        Notificare.shared().setAllowJavaScript(true);
        Notificare.shared().setAllowOrientationChange(false);
        Notificare.shared().setPassbookRelevanceOngoing(false);
    }

    @Override
    public TypefaceLoader createTypefaceLoader() {
        return new TypeFaceLoaderImpl(this);
    }

    @Override
    public NavigationHelper.OpenInternalLinkHandler getInternalLinkHandler(String link) {
        // The match ignores case, so "SaverBook" also matches; both the list link and the detail
        // link open the same saver-book activity, and any other link gets null.
        if(link.equalsIgnoreCase("saverbook") || link.equalsIgnoreCase("saverbook.detail")) {
            return new NavigationHelper.SimpleOpenHandler(YoghurtBarnSaverBookActivity.class);
        }
        return null;
    }

    public String buildFlavor() {
        // Without a subclass override, any call throws.
        throw new RuntimeException("Override buildFlavor in your project subclass");
    }

    @Override
    public String[] getOverridablePackageNames() {
        return new String[]{
                "com.evvorix.stdlib",
                "com.evvorix.loyaltyapp",
                "com.evvorix.fcframework",
        };
    }

}
