/*
 * Returns one process-wide TypefaceLoader, created lazily by the application object, which must be
 * a BaseApplication. If the cast fails, the error is logged and null is returned, and since the
 * field stays null the next call tries again.
 */
package com.evvorix.stdlib.typeface;

import android.content.Context;
import android.util.Log;

import com.evvorix.stdlib.BaseApplication;

public class TypeFaceLoaderFactory {
    private static TypefaceLoader sTypefaceLoader;

    public static TypefaceLoader getInstance(Context context) {
        if(sTypefaceLoader == null) {
            try {
                BaseApplication application = (BaseApplication)context.getApplicationContext();
                sTypefaceLoader = application.createTypefaceLoader();
            }
            catch(ClassCastException e) {
                try {
                    // ignore a missing Log implementation
                    Log.e("TypefaceLoader", "Error casting to application class.", e);
                }catch (NoSuchMethodError nse) {}
            }
        }
        return sTypefaceLoader;
    }
}
