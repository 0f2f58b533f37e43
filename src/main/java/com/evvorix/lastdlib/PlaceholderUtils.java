/*
 * Picks a random color from the theme's la_product_placeholder_colors text array, returned either
 * as an int or wrapped in a ColorDrawable. Both methods repeat the same lookup and fall back to
 * white when the attribute yields no array.
 */
package com.evvorix.lastdlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.evvorix.loyaltyapp.R;

import java.util.Random;

public class PlaceholderUtils {
    
    public static int getPlaceholderColor(Context context) {
        int color = Color.WHITE;        
        lookup: {            
            // Resolves the attribute against the context's current theme. The names are copied out
            // before recycle, since the TypedArray must not be used after that call.
            TypedArray typedArray = context.obtainStyledAttributes(new int[]{R.attr.la_product_placeholder_colors});
            CharSequence[] colorNames = typedArray.getTextArray(0);
            typedArray.recycle();
            
            // Leaving the labeled block keeps the white default.
            if (colorNames == null) {
                break lookup;
            }
            Random random = new Random();
            // nextInt(length) gives an index from 0 to length-1, so the array must be non-empty,
            // because nextInt(0) throws. Each entry must be a string Color.parseColor accepts,
            // such as "#RRGGBB", or it throws IllegalArgumentException.
            color = Color.parseColor((String) colorNames[random.nextInt(colorNames.length)]);
        }                    
        return color;
    }
    
    
    public static ColorDrawable getPlaceholderDrawable(Context context) {
        ColorDrawable drawable = new ColorDrawable(Color.WHITE);        
        lookup: {            
            TypedArray typedArray = context.obtainStyledAttributes(new int[]{R.attr.la_product_placeholder_colors});
            CharSequence[] colorNames = typedArray.getTextArray(0);
            typedArray.recycle();
            
            if (colorNames == null) {
                break lookup;
            }
            Random random = new Random();
            // The same rules apply as in getPlaceholderColor: the array must be non-empty, and the
            // chosen entry must parse as a color.
            int index = random.nextInt(colorNames.length);
            drawable = new ColorDrawable(Color.parseColor((String) colorNames[index]));
        }                    
        return drawable;
    }
}
