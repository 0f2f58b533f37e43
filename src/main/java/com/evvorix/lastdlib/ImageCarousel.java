/*
 * Shows a list of image URLs as ViewPager pages that load through Volley, with a dot indicator
 * bound to the same pager. The constructor inflates the layout through init(). setImageList
 * replaces the URLs and rebuilds every page, starting from the first. A tap on a page reports its
 * position to the listener, if one is set. The dots can be hidden or moved to another indicator.
 */
package com.evvorix.lastdlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.ImageViewTopCrop;
import com.evvorix.stdlib.volley.RequestManager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipeable images loaded from their URLs, with page dots. The views come from the layout
 * mImageCarouselLayout (a ViewPager image_carousel_pager and a CirclePageIndicator
 * image_carousel_indicator inside a LinearLayout); subclasses may set it, and mUseTopCropImageView
 * (crop from the top instead of the centre), in init() before calling super.init().
 */
public class ImageCarousel extends FrameLayout {

    public interface onImageClickListener {
        void onClick(int pos);
    }

    protected int mImageCarouselLayout = R.layout.image_carousel;
    protected boolean mUseTopCropImageView;
    protected View mCarousel;
    protected CirclePageIndicator mCirclePageIndicator;

    private ViewPager mViewPager;
    private final List<String> mImageList = new ArrayList<>();
    private final ImagePagerAdapter mAdapter = new ImagePagerAdapter();
    private onImageClickListener mImageClickListener;

    public ImageCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        LayoutInflater.from(getContext()).inflate(mImageCarouselLayout, this, true);
        mViewPager = findViewById(R.id.image_carousel_pager);
        // Gives subclasses the pager as a plain View.
        mCarousel = mViewPager;
        mCirclePageIndicator = findViewById(R.id.image_carousel_indicator);
        mViewPager.setAdapter(mAdapter);
        mCirclePageIndicator.setViewPager(mViewPager);
    }

    public void setImageList(List<String> imageUrls) {
        mImageList.clear();
        if (imageUrls != null) {
            // The URLs are copied, so later changes to the caller's list show only after another
            // setImageList. Passing null leaves the carousel empty.
            mImageList.addAll(imageUrls);
        }
        mAdapter.notifyDataSetChanged();
        // Jumps back to the first page without scrolling, since the old page may not exist in the
        // new list.
        mViewPager.setCurrentItem(0, false);
    }

    public void hideIndicator(boolean hide) {
        mCirclePageIndicator.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the page dots in the given indicator (placed elsewhere in the screen) instead of the
     * carousel's own.
     */
    public void setCirclePageIndicator(CirclePageIndicator indicator) {
        // Passing null or the indicator already in use changes nothing.
        if (indicator == null || indicator == mCirclePageIndicator) return;
        // The old indicator is hidden; from now on hideIndicator acts on the new one.
        mCirclePageIndicator.setVisibility(View.GONE);
        mCirclePageIndicator = indicator;
        mCirclePageIndicator.setViewPager(mViewPager);
    }

    public void setImageClickListener(onImageClickListener listener) {
        mImageClickListener = listener;
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImageList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // ImageViewTopCrop is used as a NetworkImageView, so both kinds load the same way.
            // Centre crop is set only on the plain view.
            NetworkImageView image = mUseTopCropImageView
                    ? new ImageViewTopCrop(getContext()) : new NetworkImageView(getContext());
            if (!mUseTopCropImageView) {
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            image.setImageUrl(mImageList.get(position), RequestManager.getImageLoader(getContext()));
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mImageClickListener != null) {
                        // The position is fixed when the page is made. It stays right because
                        // getItemPosition makes the pager rebuild every page after the list
                        // changes.
                        mImageClickListener.onClick(position);
                    }
                }
            });
            container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object handed to the pager is the view itself.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // the list may have been replaced: build every page again
            return POSITION_NONE;
        }
    }
}
