/*
 * Shows shop categories in a grid whose single header row holds a banner carousel. onCreateView
 * builds the views and controllers, onResume starts both the category load and the "shop" banner
 * load, and onStop cancels them. The listener callbacks hide the progress bar and feed the adapter
 * and the carousel. Subclasses can restyle items and the background through the protected setters,
 * which fill nullable fields that are applied only when set. Tapping a grid cell moves the parent
 * ShopFragment's pager to that category.
 */
package com.evvorix.loyaltyapp.shop;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evvorix.lastdlib.GridSquareImageView;
import com.evvorix.lastdlib.HeaderGridView;
import com.evvorix.lastdlib.ImageCarousel;
import com.evvorix.loyaltyapp.NavigationHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.banners.BannerController;
import com.evvorix.loyaltyapp.banners.BannerModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.volley.RequestManager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class CategoryOverviewFragment extends BaseFragment {

    private static final String TAG = "CategoryOverviewFragment";
    protected ArrayList<CategoryModel> mCategoryList;
    protected HeaderGridView mGridView;
    protected ViewGroup mHeaderView;
    protected ProgressBar mProgressBar;
    protected CategoryGridAdapter mCategoryGridAdapter;
    protected BannerController mBannerController;
    protected CategoryController mCategoryController;
    protected ImageCarousel mCarousel;

    // custom styling
    protected Typeface mItemTypeface;
    /**
     * Null means the layout's default is kept, and these fields stay null unless setItemStyle
     * runs.
     */
    protected Integer mItemTextColor;
    protected Integer mItemFontSize;
    protected Integer mItemBackground;
    protected Integer mBackgroundResource;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View output = inflater.inflate(R.layout.category_overview_fragment, container, false);

        mGridView = (HeaderGridView) output.findViewById(R.id.la_category_overview_gridview);
        mProgressBar = (ProgressBar) output.findViewById(R.id.la_category_overview_progressbar);
        mHeaderView = (ViewGroup) inflater.inflate(R.layout.category_overview_header, container, false);
        mCarousel = (ImageCarousel) mHeaderView.findViewById(R.id.la_category_overview_header_image_carousel);
        mCarousel.setCirclePageIndicator((CirclePageIndicator) mHeaderView.findViewById(R.id.la_category_overview_header_image_carousel_page_indicator));
        // Passing false for isSelectable keeps the header out of item clicks, but it still takes
        // adapter position 0, which the click listener has to account for.
        mGridView.addHeaderView(mHeaderView, null, false);

        mBannerController = new BannerController(getActivity());
        mCategoryGridAdapter = new CategoryGridAdapter();
        mGridView.setAdapter(mCategoryGridAdapter);
        mGridView.setOnItemClickListener(new OnCategoryClickListener());
        mCategoryController = new CategoryController(getActivity());

        // mCategoryList is a fragment field that outlives view recreation, so the grid is
        // refreshed at once with any list already held, before the new load reports.
        mCategoryGridAdapter.notifyDataSetChanged();

        // This applies only if setBackgroundResource ran before the view was created; later calls
        // leave the current view unchanged.
        if (mBackgroundResource != null) {
            output.setBackgroundResource(mBackgroundResource);
        }

        return output;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume. loadData answers immediately from memory or the cache when it can
        // and otherwise goes to the network, while onStop cancels whatever is still pending.
        mCategoryController.loadData(getActivity(), new CategoryControllerListener());
        mBannerController.getBanners(new BannerControllerHandler(), "shop");
    }

    @Override
    protected void onScreenViewEvent() {
        MeasureFactory.screenView(getContext(), R.string.ga_shop_category_overview);
    }

    @Override
    public void onStop() {
        super.onStop();
        mCategoryController.stop();
        mBannerController.stop();
    }

    protected void setBackgroundResource(int backgroundResource) {
        mBackgroundResource = backgroundResource;
    }

    /**
     * textColor is a color resource id resolved here, which needs an attached context. fontSize
     * goes to TextView.setTextSize in scaled pixels, and background is a resource id. Only cells
     * inflated after this call pick up the style.
     */
    protected void setItemStyle(int textColor, Typeface typeface, int fontSize, int background) {
        mItemTextColor = ContextCompat.getColor(getContext(), textColor);
        mItemTypeface = typeface;
        mItemFontSize = fontSize;
        mItemBackground = background;
    }

    protected class BannerControllerHandler implements BannerController.BannerControllerListener {

        @Override
        public void onFailed(String message) {
            // Both controllers' callbacks hide the same progress bar, so it disappears when the
            // first of the two loads finishes, whether it succeeds or fails.
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onCompleted(final ArrayList<BannerModel> bannerList) {

            mProgressBar.setVisibility(View.INVISIBLE);

            // The URLs keep bannerList's order, so a carousel position maps straight back to the
            // matching banner in the click handler.
            ArrayList<String> imgUrlList = new ArrayList<>();
            for (BannerModel b : bannerList) {
                imgUrlList.add(b.imageUrl);
            }

            mCarousel.setImageList(imgUrlList);
            mCarousel.setImageClickListener(new ImageCarousel.onImageClickListener() {
                @Override
                public void onClick(int pos) {
                    BannerModel b = bannerList.get(pos);
                    MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_shop_category_banner___button, b.id);
                    NavigationHelper.openInternalLink(getActivity(), b.internalLinkType, b.internalLink);
                }
            });

        }
    }

    protected class CategoryControllerListener implements CategoryController.CategoryControllerListener {

        @Override
        public void onLoadingFailed(String message) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onLoadingCompleted(ArrayList<CategoryModel> categoryList) {
            mProgressBar.setVisibility(View.INVISIBLE);
            // The fragment takes the controller's list only once. Because the controller refills
            // that same list in place, later loads still show through the held reference.
            if (mCategoryList == null) {
                mCategoryList = new ArrayList<>();
                mCategoryList = categoryList;
            }
            mCategoryGridAdapter.notifyDataSetChanged();
        }
    }

    protected class CategoryGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mCategoryList == null ? 0 : mCategoryList.size();
        }

        @Override
        public Object getItem(int position) {
            return mCategoryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids come from the model's hashCode, which CategoryModel does not override, so
            // they identify the object instance rather than its data.
            return mCategoryList.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder vh;

            final CategoryModel p = mCategoryList.get(position);

            // Styling is applied only when a cell is first inflated. Recycled cells reuse their
            // ViewHolder and keep the style they were created with.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.category_overview_list_item, parent, false);
                vh = new ViewHolder();
                vh.image = (GridSquareImageView) convertView.findViewById(R.id.la_category_overview_list_item_image);
                vh.title = (TextView) convertView.findViewById(R.id.la_category_overview_list_item_title);

                if (mItemTextColor != null) {
                    vh.title.setTextColor(mItemTextColor);
                }

                if (mItemTypeface != null) {
                    vh.title.setTypeface(mItemTypeface);
                }

                if (mItemFontSize != null) {
                    vh.title.setTextSize(mItemFontSize);
                }

                if (mItemBackground != null) {
                    vh.title.setBackgroundResource(mItemBackground);
                }

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Text and image are rebound on every call because recycled cells still show their
            // previous category.
            vh.title.setText(p.getName());
            vh.image.setImageUrl(p.getImage(), RequestManager.getImageLoader(getActivity()));

            return convertView;
        }

        protected class ViewHolder {
            public TextView title;
            public GridSquareImageView image;
        }
    }

    protected class OnCategoryClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Requires this fragment to be nested inside a ShopFragment; with any other parent the
            // cast throws.
            ShopFragment mShopFragment = (ShopFragment) getParentFragment();
            // the grid has one header row, so shift the position back by one
            mShopFragment.mViewPager.setCurrentItem(position - 1);
        }
    }
}
