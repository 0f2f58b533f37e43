/*
 * Configures the shared image carousel for the home screen by setting its layout and the top-crop
 * image option before calling the parent init, so those fields are already set when it runs.
 */
package com.evvorix.loyaltyapp;

import android.content.Context;
import android.util.AttributeSet;

import com.evvorix.lastdlib.ImageCarousel;

public class HomeImageCarousel extends ImageCarousel {
    @Override
    protected void init() {
        mImageCarouselLayout = R.layout.image_carousel_home;
        mUseTopCropImageView = true;

        super.init();
    }

    public HomeImageCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
