package com.evvorix.barcode;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Implements the barcode interface, but every call produces no drawable.
 */
public class ZXing implements ZXingInterface {

    @Override
    public Drawable generateBarcode(Context context, String barcodeText, String barcodeType, int inWith, int inHeight) {
        // Always null, so callers must handle a missing drawable.
        return null;
    }
}
