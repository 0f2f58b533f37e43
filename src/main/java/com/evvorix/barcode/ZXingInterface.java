/*
 * Declares drawing a barcode text of a named type, at a requested pixel size, as a drawable.
 */
package com.evvorix.barcode;

import android.content.Context;
import android.graphics.drawable.Drawable;

public interface ZXingInterface {

    public Drawable generateBarcode(Context context, String barcodeText, String barcodeType, int inWith, int inHeight);
}
