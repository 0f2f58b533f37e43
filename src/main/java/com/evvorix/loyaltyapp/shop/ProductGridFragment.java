/*
 * Shows a paged two-column grid of shop products for one category, loading pages through a
 * ProductController and appending each result as it arrives. onCreateView builds the grid and the
 * scroll listener, then requests the first page; ProductControllerListener merges each result into
 * mProductList, which the adapter reads directly. A null entry at the end of mProductList stands
 * for the loading row, so addLoader, removeLoader, getItemViewType and the span lookup all rely on
 * that convention. mNextId holds the token for the next page and is cleared while a request is in
 * flight; if a page request fails while its loader row is present, it is restored from
 * mRequestedNextId. Labels, special-deal countdowns and loader rows are bound through hook methods
 * that do little or nothing here and are meant for subclasses.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvorix.lastdlib.PlaceholderUtils;
import com.evvorix.lastdlib.Utils;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.AspectFrameLayout;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.Validate;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ProductGridFragment
        extends BaseFragment {

    /**
     * Passed as the span count to GridLayoutManager, so the grid has two columns; the loader row's
     * span of 2 fills a whole row.
     */
    protected static final int ROW_COUNT = 2;
    /**
     * View type codes returned by getItemViewType and matched by the span lookup,
     * onCreateViewHolder, onBindViewHolder and the attach/detach callbacks.
     */
    protected static final int VIEW_TYPES_PRODUCT_VIEW = 0;
    protected static final int VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW = 1;
    protected static final int VIEW_TYPES_LOADER_VIEW = 2;
    protected String mCategoryId;
    protected String mCategoryName;
    protected NumberFormat mEuroFormatter;
    protected NumberFormat mPointsFormatter;
    protected ProgressBar mLoadingIndicator;
    /**
     * Token for the next page; null means there is no further page or a request is already
     * running, and the scroll listener only fires while it is non-null.
     */
    protected String mNextId;
    protected RecyclerView mRecyclerView;
    protected GridLayoutManager mLayoutManager;
    /**
     * Null until the first page arrives, so the adapter reports zero items; later pages are
     * appended, with a trailing null while a page is loading.
     */
    protected ArrayList<ProductModel> mProductList;
    protected ProductAdapter mProductAdapter;
    protected ProductController mProductController;
    protected ShopFragment mShopFragment;
    /**
     * Created when the first special-deal item is bound and cleared of all callbacks in onDetach.
     */
    protected Handler mCountDownHandler;
    /**
     * Token sent with the latest page request, kept so a failed request can be retried from the
     * same place.
     */
    private String mRequestedNextId;
    /**
     * Set in onStop so onStart knows the controller was stopped and a first page may still be
     * missing.
     */
    private boolean mLoadStopped;

    private static String TAG = "ProductGridFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.shop_product_grid_fragment, container, false);

        // The category is restored only when both keys exist; otherwise the values from
        // setCategory stay in place.
        if (savedInstanceState != null && savedInstanceState.containsKey("categoryId") && savedInstanceState.containsKey("categoryName")) {
            mCategoryId = savedInstanceState.getString("categoryId");
            mCategoryName = savedInstanceState.getString("categoryName");
        }

        mEuroFormatter = Utils.getEuroFormatter();
        mPointsFormatter = Utils.getPointsFormatter();

        mLoadingIndicator = view.findViewById(R.id.progressBar);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // The cast requires the fragment with this id in the host activity to be a ShopFragment.
        mShopFragment = (ShopFragment) fragmentManager.findFragmentById(R.id.la_shop_fragment);

        //Recycler
        mLayoutManager = new GridLayoutManager(getActivity(), ROW_COUNT);
        // Product cells take one of the two spans and the loader takes both, so the loader always
        // sits alone on a full-width row. With three products and a loader, the rows are [p0, p1],
        // [p2], [loader].
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = mProductAdapter.getItemViewType(position);
                int spanSize;
                switch (viewType) {
                    case VIEW_TYPES_PRODUCT_VIEW:
                    case VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW:
                        spanSize = 1;
                        break;
                    case VIEW_TYPES_LOADER_VIEW:
                        spanSize = 2;
                        break;
                    default:
                        spanSize = -1;
                }
                return spanSize;
            }
        });

        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // load the next page when the end of the list becomes visible
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {

                int visibleItemCount = mLayoutManager.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();
                int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

                // Fires once the last item is in view. For example, with first visible position 8,
                // four visible children and 12 items, 8 + 4 >= 12 starts a load. mProductList is
                // non-null here, because mNextId is only set after a page has been stored.
                if (mNextId != null && (visibleItemCount + firstVisibleItemPosition) >= totalItemCount) {
                    addLoader();
                    mProductController.loadProductList(new ProductControllerListener(), mCategoryId, mNextId);
                    // The token is saved for retries and then cleared, so further scroll events
                    // cannot start a duplicate request until the result sets a new token.
                    mRequestedNextId = mNextId;
                    mNextId = null;
                }
            }
        });

        mProductController = new ProductController(getActivity());
        mLoadStopped = false;
        // The first page is requested without a token.
        mProductController.loadProductList(new ProductControllerListener(), mCategoryId);

        mProductAdapter = new ProductAdapter();
        mRecyclerView.setAdapter(mProductAdapter);

        return view;
    }

    /**
     * category setter
     *
     * @param category, CategoryModel
     */
    public void setCategory(CategoryModel category) {
        // Must be called before the view is created for the first request to use this category;
        // saved state read in onCreateView takes precedence.
        mCategoryId = category.getId();
        mCategoryName = category.getName();
    }

    /**
     * following method is called when screenView event occurs
     * put screen name into following screenView parameters:
     * screenCategory1
     * screenCategory2
     * screenCategory3
     * contentTitle
     * <p>
     * if a content is on screen, fill following:
     * contentId
     * contentValue1
     */
    @Override
    protected void onScreenViewEvent() {
        HashMap<String, String> params = new HashMap<>();
        // The first two screen categories are fixed, and the category name fills both the third
        // category and the content title.
        params.put("screenCategory1", "Eurosparen");
        params.put("screenCategory2", "Spaarshop");
        params.put("screenCategory3", mCategoryName);
        params.put("contentValue1", "Spaarshop");
        params.put("contentTitle", mCategoryName);
        MeasureFactory.screenView(getContext(), R.string.ga_shop_category__, params);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Lets onCreateView restore the category when the fragment is recreated without a new
        // setCategory call.
        savedInstanceState.putString("categoryId", mCategoryId);
        savedInstanceState.putString("categoryName", mCategoryName);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A first page stopped in onStop is requested again.
        if (mLoadStopped && mProductController != null && mProductList == null)
            mProductController.loadProductList(new ProductControllerListener(), mCategoryId);
        // Cleared whether or not a reload was issued, so only the next onStop sets it again.
        mLoadStopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The controller is stopped on every onStop; onStart then reissues the first page if no
        // list had arrived.
        if (mProductController != null)
            mProductController.stop();
        mLoadStopped = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A null token removes every pending callback and message, so no countdown update runs
        // after detach.
        if (mCountDownHandler != null)
            mCountDownHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Appends a null entry, which getItemViewType maps to the loader row. Requires mProductList to
     * be non-null.
     */
    protected void addLoader() {
        mProductList.add(null);
        mProductAdapter.notifyItemInserted(mProductList.size() - 1);
    }

    /**
     * Assumes the last entry is the loader. After removal the size equals the removed index: with
     * 11 entries the loader at 10 is removed, the size becomes 10, and 10 is notified.
     */
    protected void removeLoader() {
        mProductList.remove(mProductList.size() - 1);
        mProductAdapter.notifyItemRemoved(mProductList.size());
    }

    private void removeLoaderAfterFailure() {
        // Acts only when a loader row ends the list, then restores the token so the next scroll
        // retries the same page. A failed first page leaves the list null, so nothing is changed.
        if (mProductList != null && !mProductList.isEmpty() && mProductList.get(mProductList.size() - 1) == null) {
            removeLoader();
            mNextId = mRequestedNextId;
        }
    }

    /**
     * Binds one product cell; used for both the plain and the special-deal view types.
     */
    public void setProductViewHolder(ViewHolder viewHolder, int position) {

        ProductViewHolder holder = (ProductViewHolder) viewHolder;
        ProductModel product = mProductList.get(position);

        // SetTransitionName because of shared element animation
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Built from the same parts as in onItemClick, so the shared element names match
            // between grid and detail. With category "c1" and product "p9", the image gets
            // "image_c1_p9".
            String transitionName = String.format("%s_%s", mCategoryId, product.getId());
            holder.getImageView().setTransitionName(String.format("image_%s", transitionName));
            holder.getBrandName().setTransitionName(String.format("brand_%s", transitionName));
            holder.getProductName().setTransitionName(String.format("name_%s", transitionName));
        }

        // placeholder must precede the async loading, (in case the image view is recycled)
        holder.getImageView().setImageDrawable(PlaceholderUtils.getPlaceholderDrawable(getActivity()));

        // load first image (async), when the viewholder will be displayed
        if (product.hasImages()) {
            // Only the URL is stored here; the image itself is loaded when the holder is attached
            // to the window.
            holder.setImageUrl(product.getImageByIndex(0));
        } else
            Log.e(TAG, "no images available");

        // determine if special deal
        if (product.hasLabelByKey("specialDealOffline")) {

            Date endDate = null;

            // Parses the label as a timestamp with a literal Z, read in GMT. On a parse error,
            // endDate stays null and is still passed to setSpecialDealLabel.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("GMT"));

            try {
                endDate = format.parse(product.getLabelByKey("specialDealOffline"));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // init handler, it's used for scheduling and cancelling the timer runnable
            if (mCountDownHandler == null)
                mCountDownHandler = new Handler();

            setSpecialDealLabel(holder, endDate);
        }

        // set labels; handled by subclass
        setLabels(product.getLabels(), holder);

        // The brand is cleared explicitly because a recycled holder may still show the previous
        // product's brand.
        if (product.hasBrand())
            holder.getBrandName().setText(product.getBrandsName());
        else
            holder.getBrandName().setText("");
        holder.getProductName().setText(product.getName());

        bindProductPrice(holder, product);
    }

    public void loadProductViewHolderImage(ViewHolder viewHolder) {
        ProductViewHolder holder = (ProductViewHolder) viewHolder;
        holder.loadImage();
    }

    /**
     * Fills the three price text views in the holder's price layout from cent values.
     */
    public void bindProductPrice(ProductViewHolder holder, ProductModel product) {

        TextView msrpView = holder.getPriceLayout().findViewById(R.id.la_shop_product_grid_msrp);
        TextView priceView = holder.getPriceLayout().findViewById(R.id.la_shop_product_grid_price);
        TextView pointsView = holder.getPriceLayout().findViewById(R.id.la_shop_product_grid_price_points);

        // prices are in cents
        if (product.getMaxPriceEuro() == product.getMinPriceEuro()) {
            msrpView.setText(mEuroFormatter.format(product.getMsrp() * 0.01f));
            // Made visible again because a recycled holder may have had it hidden by the range
            // branch.
            msrpView.setVisibility(View.VISIBLE);
            priceView.setText(mEuroFormatter.format(product.getMinPriceEuro() * 0.01f));
        } else {
            priceView.setText(getString(R.string.la_shop_product_detail_euro_from, mEuroFormatter.format(product.getMinPriceEuro() * 0.01f)));
            msrpView.setVisibility(View.GONE);
        }

        // The minimum points value is divided by 100 before formatting, so 2500 is formatted as
        // 25.0.
        String spPrice = mPointsFormatter.format(product.getMinPricePoints() / 100.0f);
        pointsView.setText(getString(R.string.la_shop___spaarpunten, spPrice));
    }

    /**
     * Hook for subclasses; the loader row needs no binding here.
     */
    public void setLoadingViewHolder(ViewHolder viewHolder, int position) {
        // Do nothing.
    }

    /**
     * Hook for subclasses to show labels; this version only logs.
     */
    public void setLabels(Map<String, String> labels, ProductViewHolder holder) {
        Log.d(TAG, "implement setLabels in your subclass");
    }

    /**
     * Hook for subclasses to show a special-deal countdown; the date may be null when parsing
     * failed.
     */
    public void setSpecialDealLabel(ProductViewHolder holder, Date date) {
    }

    protected void onItemClick(ProductViewHolder holder, View view, int position) {

        // Both the old and the new position are refreshed so onBindViewHolder updates their
        // selected state.
        mProductAdapter.notifyItemChanged(mProductAdapter.selectedPosition);
        mProductAdapter.setSelectedPosition(position);
        mProductAdapter.notifyItemChanged(position);

        ProductModel product = mProductList.get(position);
        Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
        intent.putExtra(ProductDetailActivity.PRODUCT_TAG, product);

        // Stays null below Lollipop, where it is not used.
        String transitionName = null;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            transitionName = String.format("%s_%s", mCategoryId, product.getId());
            intent.putExtra("position", transitionName);
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            View brandName = holder.getBrandName();
            View productName = holder.getProductName();

            // Only the brand and product name views are passed as shared elements to the detail
            // activity.
            Pair<View, String> p1 = Pair.create(brandName, String.format("brand_%s", transitionName));
            Pair<View, String> p2 = Pair.create(productName, String.format("name_%s", transitionName));

            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(getActivity(), p1, p2);

            getActivity().startActivity(LinkingFactory.getIntent(getActivity(), intent), options.toBundle());

        } else {

            startActivity(LinkingFactory.getIntent(getActivity(), intent));
        }
    }

    /**
     * Every callback hides the progress bar; the failure callbacks also remove a pending loader
     * row and show a toast.
     */
    protected class ProductControllerListener implements ProductController.ProductControllerListener {

        @Override
        public void onNoConnection() {

            mLoadingIndicator.setVisibility(View.INVISIBLE);
            removeLoaderAfterFailure();
            Toast.makeText(getActivity(), R.string.la_error_the_request_timed_out, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onLoadingFailed(String message) {
            mLoadingIndicator.setVisibility(View.INVISIBLE);
            removeLoaderAfterFailure();
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onLoadingCompleted(ArrayList<ProductModel> productList, String next) {

            mLoadingIndicator.setVisibility(View.INVISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);

            // The first page's list becomes mProductList itself. Later pages first drop the loader
            // row and then append.
            if (mProductList == null) {
                mProductList = productList;
            } else {
                removeLoader();
                mProductList.addAll(productList);
            }

            mNextId = next;
            // A token that Validate.isTokenAlnum rejects is discarded, which stops further paging.
            if (!Validate.isTokenAlnum(mNextId))
                mNextId = null;

            // oldSize is the index where the new items start. For example, 10 items, loader
            // removed, 8 added gives 18 items, so positions 10 to 17 are notified; for the first
            // page it is 0.
            int oldSize = mProductList.size() - productList.size();
            int newSize = productList.size();
            mProductAdapter.notifyItemRangeInserted(oldSize, newSize);
        }
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Used for both product layouts, so each layout must contain all the ids looked up below.
     * runnable is the token used to cancel this holder's countdown on detach.
     */
    protected class ProductViewHolder extends ViewHolder implements View.OnClickListener {
        private final RelativeLayout mItemView;
        private final AspectFrameLayout mImageViewHolderView;
        private final RoundedImageView mImageView;
        private final RelativeLayout mLabelView;
        private final TextView mBrandName;
        private final TextView mProductName;
        private final View mPricelayout;
        /**
         * Set at bind time and read only when the holder is attached.
         */
        private String mImageUrl;
        public Runnable runnable;

        ProductViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            mItemView = itemView.findViewById(R.id.la_shop_product_grid_item);
            mImageViewHolderView = itemView.findViewById(R.id.la_shop_product_grid_image_view);
            mImageView = itemView.findViewById(R.id.la_shop_product_grid_image);
            mLabelView = itemView.findViewById(R.id.la_shop_product_grid_label_view);
            mBrandName = itemView.findViewById(R.id.la_shop_product_grid_brand);
            mProductName = itemView.findViewById(R.id.la_shop_product_grid_name);
            mPricelayout = itemView.findViewById(R.id.la_shop_product_grid_price_layout);
        }

        void loadImage() {
            // A null or empty URL leaves the placeholder set during binding.
            if (mImageUrl != null && !mImageUrl.equals("")) {
                getImageView().setImageUrl(mImageUrl, RequestManager.getImageLoader(getActivity()));
            }
        }

        public void setImageUrl(String url) {
            mImageUrl = url;
        }

        public RelativeLayout getItemView() {
            return mItemView;
        }

        public AspectFrameLayout getImageViewHolderView() {
            return mImageViewHolderView;
        }

        RoundedImageView getImageView() {
            return mImageView;
        }

        public RelativeLayout getLabelView() {
            return mLabelView;
        }

        TextView getBrandName() {
            return mBrandName;
        }

        TextView getProductName() {
            return mProductName;
        }

        public View getPriceLayout() {
            return mPricelayout;
        }

        @Override
        public void onClick(View v) {
            // Passes the holder's current adapter position to onItemClick.
            onItemClick(this, v, getAdapterPosition());
        }
    }

    protected class LoaderViewHolder extends ViewHolder {
        LoaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    protected class ProductAdapter extends RecyclerView.Adapter<ViewHolder> {

        private static final String TAG = "ProductAdapter";
        /**
         * Defaults to 0, so the first item is shown as selected before any click.
         */
        int selectedPosition;

        void setSelectedPosition(int positon) {
            selectedPosition = positon;
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Returns null for any code other than the three view types; getItemViewType returns
            // only those three.
            switch (viewType) {
                case VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW: {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_product_grid_special_deal_item, parent, false);
                    return new ProductViewHolder(v);
                }
                case VIEW_TYPES_PRODUCT_VIEW: {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_product_grid_item, parent, false);
                    return new ProductViewHolder(v);
                }
                case VIEW_TYPES_LOADER_VIEW: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_product_grid_loader, parent, false);
                    return new LoaderViewHolder(view);
                }
            }

            return null;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The selected state is set on every row, loader rows included.
            holder.itemView.setSelected(selectedPosition == position);

            switch (holder.getItemViewType()) {
                case VIEW_TYPES_PRODUCT_VIEW:
                    setProductViewHolder(holder, position);
                    break;
                case VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW:
                    setProductViewHolder(holder, position);
                    break;
                case VIEW_TYPES_LOADER_VIEW:
                    setLoadingViewHolder(holder, position);
                    break;
            }
        }

        @Override
        public void onViewAttachedToWindow(ViewHolder holder) {

            super.onViewAttachedToWindow(holder);
            // Image requests start only when a product cell is attached to the window, not when it
            // is bound.
            switch (holder.getItemViewType()) {
                case VIEW_TYPES_PRODUCT_VIEW:
                    loadProductViewHolderImage(holder);
                    break;
                case VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW:
                    loadProductViewHolderImage(holder);
                    break;
            }
        }

        @Override
        public void onViewDetachedFromWindow(ViewHolder holder) {

                // When a special-deal cell leaves the window, pending messages for its runnable
                // are removed.
                if (holder.getItemViewType() == VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW && mCountDownHandler != null)
                    mCountDownHandler.removeCallbacksAndMessages(((ProductViewHolder) holder).runnable);
        }


        @Override
        public int getItemCount() {
            // Zero until the first page has been stored.
            return mProductList == null ? 0 : mProductList.size();
        }


        @Override
        public int getItemViewType(int position) {

            // A null entry is the trailing loader placeholder.
            ProductModel product = mProductList.get(position);

            if (product != null) {
                return product.hasLabelByKey("specialDealOffline") ? VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW : VIEW_TYPES_PRODUCT_VIEW;
            } else {
                return VIEW_TYPES_LOADER_VIEW;
            }
        }


        @Override
        public long getItemId(int position) {
            // The id is the hash code of the product at that position.
            return mProductList.get(position).hashCode();
        }
    }
}
