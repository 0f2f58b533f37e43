/*
 * Creates typefaces from the app's asset fonts by name and caches them in a map, so each name is
 * loaded once per loader. A null name means Roboto-Regular. A name outside the switch is logged
 * and rethrown as IllegalStateException, and nothing is cached for it.
 */
package com.evvorix.fcframework;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.collection.SimpleArrayMap;

import com.evvorix.stdlib.typeface.TypefaceLoader;

/**
 * Implementation of {@link TypefaceLoader}
 */
public class TypeFaceLoaderImpl implements TypefaceLoader {

    private final SimpleArrayMap<String, Typeface> mFontsCache = new SimpleArrayMap<>();
    private final Context mContext;

    @SuppressWarnings("unused")
    public TypeFaceLoaderImpl(Context applicationContext) {
        // Keeps the application context rather than the context passed in, so the loader holds no
        // reference to an Activity.
        mContext = applicationContext.getApplicationContext();
    }

    @Override
    public Typeface loadFont(@Nullable String fontName) {
        if (fontName == null) {
            fontName = "Roboto-Regular";
        }
        // Looks in the cache first; the switch runs only when the cache has no entry for this
        // name.
        Typeface font = mFontsCache.get(fontName);
        if (font == null) {
            switch (fontName) {
                case "Roboto-Regular":
                    font = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf");
                    break;
                case "Roboto-Bold":
                    font = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Bold.ttf");
                    break;
                case "Roboto-Medium":
                    font = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Medium.ttf");
                    break;
                case "Roboto-Light":
                    font = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Light.ttf");
                    break;
                case "Roboto-Thin":
                    font = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Thin.ttf");
                    break;

                case "Cubano-regular":
                    // The lookup key differs in letter case from the file name, so
                    // "Cubano-regular" must be passed exactly as written.
                    font = Typeface.createFromAsset(mContext.getAssets(), "fonts/cubano-regular.ttf");
                    break;
                default:
                    IllegalStateException e = new IllegalStateException("Font: " + fontName + " not mapped");
                    Log.e("TypefaceLoader", "error loading font", e);
                    throw e;
            }
            // Only a non-null typeface is cached, so a later call can try to load the font again.
            if (font != null) {
                mFontsCache.put(fontName, font);
            }
        }

        return font;
    }
}
