package com.evvorix.stdlib;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.text.style.URLSpan;

import com.android.volley.VolleyLog;
import com.evvorix.stdlib.typeface.TypefaceLoader;

/**
 * Base of the app's Application. The library classes reach the app through these hooks: which
 * packages may override library classes, what logout and a tapped HTML link do, which fonts and
 * which measurement are used.
 */
public abstract class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        VolleyLog.DEBUG = isDebugBuild();
        MeasureFactory.onApplicationCreate(this);
    }

    /**
     * Packages whose classes of the same name replace library classes (see LinkingFactory), the
     * most specific last.
     */
    public abstract String[] getOverridablePackageNames();

    /**
     * Called when the server no longer accepts the session (HTTP 401).
     */
    public abstract void logout();

    /**
     * Called when the user taps a link in an HtmlTextView.
     */
    public abstract void HtmlTextViewLinkClicked(Context context, URLSpan urlSpan);

    /**
     * By default a font name is taken as a system font family; null gives the default font.
     */
    public TypefaceLoader createTypefaceLoader() {
        return new TypefaceLoader() {
            @Override
            public Typeface loadFont(String typefaceFile) {
                return Typeface.create(typefaceFile, Typeface.NORMAL);
            }
        };
    }

    /**
     * Receives the screen views and interactions of MeasureFactory; null measures nothing.
     */
    public MeasureFactory.MeasureListener createMeasureListener() {
        return null;
    }

    /**
     * Tells crash reporting which user is logged in (null when logged out).
     */
    public void setUserIdentifier(String userId) {
    }

    protected boolean isDebugBuild() {
        return false;
    }
}
