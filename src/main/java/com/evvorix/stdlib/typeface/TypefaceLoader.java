/*
 * Loads a Typeface from a font file name supplied by the caller.
 */
package com.evvorix.stdlib.typeface;

import android.graphics.Typeface;

public interface TypefaceLoader {
    Typeface loadFont(String typefaceFile);
}
