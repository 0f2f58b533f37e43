/*
 * Turns a text and a server type name into a black-on-white barcode drawable using zxing core.
 * formatFor maps the type name to a zxing format, generateBarcode encodes the text with it and
 * copies the resulting bit matrix into a bitmap. An unknown type, a null or empty text, or a text
 * the encoder rejects yields null instead of an exception.
 */
package com.evvorix.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Implements the barcode interface with zxing core: the barcode types the server names
 * ("barcode13", "barcode39", "barcode128") are drawn black on white; any other type, or a text
 * the type cannot encode, produces no drawable.
 */
public class ZXing implements ZXingInterface {

    @Override
    public Drawable generateBarcode(Context context, String barcodeText, String barcodeType, int inWith, int inHeight) {
        BarcodeFormat format = formatFor(barcodeType);
        if (format == null || barcodeText == null || barcodeText.isEmpty()) {
            return null;
        }
        BitMatrix matrix;
        try {
            // zxing rejects text the format cannot carry, such as letters for EAN-13, by throwing
            // one of these two exceptions, and both map to null.
            matrix = new MultiFormatWriter().encode(barcodeText, format, inWith, inHeight);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        // The matrix's own size is used because the writer may return a size other than the one
        // requested.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Fills row by row: in a 3-wide matrix, cell (x=1, y=1) lands at index 1*3+1 = 4.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Matches are case-sensitive, and null or any other name returns null.
     */
    static BarcodeFormat formatFor(String barcodeType) {
        if ("barcode13".equals(barcodeType)) {
            return BarcodeFormat.EAN_13;
        }
        if ("barcode39".equals(barcodeType)) {
            return BarcodeFormat.CODE_39;
        }
        if ("barcode128".equals(barcodeType)) {
            return BarcodeFormat.CODE_128;
        }
        return null;
    }
}
