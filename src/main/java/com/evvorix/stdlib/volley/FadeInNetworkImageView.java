/*
 * A NetworkImageView that fades each bitmap in over 500 ms, but only when the image is not already
 * in the loader's cache. setImageUrl makes that decision beforehand, by asking the ImageLoader
 * whether the URL is cached at the view's size, and stores it in a flag that setImageBitmap reads.
 * Cached images and a null URL appear without animation.
 */
package com.evvorix.stdlib.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class FadeInNetworkImageView extends NetworkImageView {

    private static final int ANIM_DURATION = 500;
    /**
     * Set before super.setImageUrl so it is ready for any bitmap the superclass sets during or
     * after that call.
     */
    private boolean mShouldAnimate;

    public FadeInNetworkImageView(Context context) {
        super(context);
        init();
    }

    public FadeInNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FadeInNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // It starts true, so bitmaps set directly rather than through setImageUrl fade in.
        mShouldAnimate = true;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if(mShouldAnimate) {
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(ANIM_DURATION);
            fadeIn.setInterpolator(new DecelerateInterpolator());
            startAnimation(fadeIn);
        }
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        mShouldAnimate = url != null && determineIfAnimationIsNecessary(url, imageLoader);
        super.setImageUrl(url, imageLoader);
    }

    /**
     * Looks up the same size key the loader uses: a fixed 200x150 view checks 200x150, and with
     * wrap_content width it checks 0x150. Before layout, getWidth and getHeight return 0. A true
     * result means the image is not cached, so it should animate.
     */
    public boolean determineIfAnimationIsNecessary(String url, ImageLoader imageLoader) {
        int width = getWidth();
        int height = getHeight();
        ImageView.ScaleType scaleType = getScaleType();
        boolean wrapWidth = false, wrapHeight = false;
        if (getLayoutParams() != null) {
            wrapWidth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
            wrapHeight = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // wrap-content dimensions are looked up in the cache as 0
        if (wrapWidth) {
            width = 0;
        }
        if (wrapHeight) {
            height = 0;
        }

        return !imageLoader.isCached(url, width, height, scaleType);
    }

}
