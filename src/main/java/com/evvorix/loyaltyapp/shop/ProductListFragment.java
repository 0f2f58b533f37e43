/*
 * Shows one category's shop products as a paged list and opens a product's detail screen on tap.
 * onCreateView restores the category, builds the RecyclerView and asks ProductController for the
 * first page. ProductControllerListener receives each page into mProductList, which ProductAdapter
 * reads directly. Scrolling to the last row while a next-page id is pending appends a null loading
 * row and requests that page; the null is removed when the page arrives or fails. The category
 * must be set through setCategory or saved state before onCreateView, because the first request
 * uses mCategoryId.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.lastdlib.PlaceholderUtils;
import com.evvorix.lastdlib.Utils;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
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

public class ProductListFragment extends BaseFragment {
    private static final String INSTANCE_CATEGORY_ID = "categoryId";
    private static final String INSTANCE_CATEGORY_NAME = "categoryName";
    /**
     * Values returned by getItemViewType; the loader type stands for a null entry in mProductList
     * rather than a product.
     */
    protected static final int VIEW_TYPES_PRODUCT_VIEW = 0;
    protected static final int VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW = 1;
    protected static final int VIEW_TYPES_LOADER_VIEW = 2;
    static final String TAG = "ProductListFragment";
    protected RecyclerView mRecyclerView;
    protected ProductController mProductController;
    protected ProductAdapter mProductAdapter;
    protected LinearLayoutManager mLayoutManager;
    protected ProgressBar mProgressBar;
    /**
     * Stays null until the first page arrives, then holds every loaded product plus a null entry
     * while a next page is being fetched.
     */
    protected ArrayList<ProductModel> mProductList;
    /**
     * Id of the next page to request; null means there is no further page or a request is already
     * in flight, so the scroll listener cannot request twice.
     */
    protected String mNextId;
    protected String mCategoryId, mCategoryName;
    protected NumberFormat mEuroFormatter, mPointsFormatter;
    /**
     * Created lazily in setProductViewHolder the first time a special-deal row is bound.
     */
    protected Handler mCountDownHandler;
    /**
     * Set in onStop so onStart can repeat a first-page load that was stopped before any list
     * arrived.
     */
    private boolean mLoadStopped;
    /**
     * Page id of the latest scroll-triggered request, put back into mNextId on failure so a later
     * scroll retries that page.
     */
    private String mRequestedNextId;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.shop_product_list_fragment, container, false);

        // Saved state overrides setCategory, but only when both keys are present.
        if (savedInstanceState != null && savedInstanceState.containsKey(INSTANCE_CATEGORY_ID)
                && savedInstanceState.containsKey(INSTANCE_CATEGORY_NAME)) {
            mCategoryId = savedInstanceState.getString(INSTANCE_CATEGORY_ID);
            mCategoryName = savedInstanceState.getString(INSTANCE_CATEGORY_NAME);
        }

        mEuroFormatter = Utils.getEuroFormatter();
        mPointsFormatter = Utils.getPointsFormatter();

        mProgressBar = (ProgressBar) v.findViewById(R.id.la_product_list_progress_bar);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView = (RecyclerView) v.findViewById(R.id.la_product_list_recycler_view);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int visibleItemCount = mLayoutManager.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();
                int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                // The last row is on screen when visible rows plus the first visible position
                // reach the item count, e.g. 4 visible from position 6 of 10 gives 10 >= 10.
                if (mNextId != null && (visibleItemCount + firstVisibleItem) >= totalItemCount) {
                    final String nextId = mNextId;
                    // Clearing the id before posting keeps further scroll events from queuing the
                    // same request again.
                    mNextId = null;

                    // Posting moves the adapter insert out of the scroll callback, where
                    // RecyclerView rejects adapter change notifications.
                    mRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            ProductListFragment.this.addLoader();
                            mRequestedNextId = nextId;
                            mProductController.loadProductList(new ProductControllerListener(), mCategoryId, nextId);
                        }
                    });
                }
            }
        });

        mProductController = new ProductController(this.getActivity());
        mLoadStopped = false;
        // The first request is sent before the adapter is attached; getItemCount reports 0 until
        // mProductList is assigned.
        mProductController.loadProductList(new ProductControllerListener(), mCategoryId);
        mProductAdapter = new ProductAdapter();
        mRecyclerView.setAdapter(mProductAdapter);

        return v;
    }

    public void setCategory(CategoryModel category) {
        mCategoryId = category.getId();
        mCategoryName = category.getName();
    }

    @Override
    protected void onScreenViewEvent() {
        // The last three entries are the current category name, which is null if no category was
        // ever set.
        HashMap<String, String> dimensions = new HashMap<>();
        dimensions.put("screenCategory1", "Eurosparen");
        dimensions.put("screenCategory2", "Spaarshop");
        dimensions.put("screenCategory3", mCategoryName);

        dimensions.put("contentValue1", "Spaarshop");
        dimensions.put("contentValue2", "Categorie");
        dimensions.put("contentValue3", mCategoryName);

        dimensions.put("contentTitle", mCategoryName);

        MeasureFactory.screenView(getContext(), R.string.ga_shop_category__, dimensions);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(INSTANCE_CATEGORY_ID, mCategoryId);
        outState.putString(INSTANCE_CATEGORY_NAME, mCategoryName);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only restarts the first-page load when a stop interrupted it and no list has arrived
        // since; later pages recover through mNextId instead.
        if (mLoadStopped && mProductController != null && mProductList == null) {
            mProductController.loadProductList(new ProductControllerListener(), mCategoryId);
        }
        mLoadStopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mProductController != null) {
            // Records the stop so onStart knows a pending first load may need to be sent again.
            mProductController.stop();
        }
        mLoadStopped = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mCountDownHandler != null) {
            mCountDownHandler.removeCallbacksAndMessages(null);  // remove any running callbacks
        }
    }

    protected void addLoader() {
        // mProductList is non-null here, because mNextId is only set in onLoadingCompleted after
        // the list exists.
        mProductList.add(null);
        mProductAdapter.notifyItemInserted(mProductList.size() - 1);
    }

    protected void removeLoader() {
        // Removes only the first null entry and stops; with no loader present the list is left
        // unchanged.
        for (int i = 0; i < mProductList.size(); i++) {
            if (mProductList.get(i) == null) {
                mProductList.remove(i);
                mProductAdapter.notifyItemRemoved(i);
                break;
            }
        }
    }

    protected class ProductAdapter extends RecyclerView.Adapter<ViewHolder> {
        private static final String TAG = "ProductAdapter";
        /**
         * Defaults to 0, so the first row binds as selected until a click moves the selection.
         */
        protected int selectedPosition;

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Returns null for any type other than the three that getItemViewType produces.
            switch (viewType) {
                case VIEW_TYPES_PRODUCT_VIEW:
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.shop_product_list_item, parent, false);
                    return new ProductViewHolder(v);
                case VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW:
                    View v1 = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.shop_product_list_special_deal_item, parent, false);
                    return new ProductViewHolder(v1);
                case VIEW_TYPES_LOADER_VIEW:
                    View v2 = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.shop_product_list_loader, parent, false);
                    return new LoaderViewHolder(v2);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // Set on every bind so a recycled view does not keep another row's selected state.
            viewHolder.itemView.setSelected(selectedPosition == position);

            switch (viewHolder.getItemViewType()) {
                case VIEW_TYPES_PRODUCT_VIEW:
                    setProductViewHolder(viewHolder, position);
                    break;
                case VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW:
                    setProductViewHolder(viewHolder, position);
                    break;
                case VIEW_TYPES_LOADER_VIEW:
                    setLoadingViewHolder(viewHolder, position);
                    break;
            }
        }

        @Override
        public void onViewDetachedFromWindow(final ViewHolder holder) {
            // Only special-deal holders have countdown work; the holder's runnable is used as the
            // token for the handler cleanup.
            if (holder.getItemViewType() == VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW) {
                if (mCountDownHandler != null) {
                    mCountDownHandler.removeCallbacksAndMessages(((ProductViewHolder)holder).runnable);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Reports 0 while the first page has not arrived, which also keeps getItemViewType
            // from touching a null list.
            return mProductList == null ? 0 : mProductList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry is the loading row; products carrying the specialDealOffline label get
            // the special-deal layout.
            ProductModel item = mProductList.get(position);
            if (null != item) {
                if (item.hasLabelByKey("specialDealOffline")) {
                    return VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW;
                }
                return VIEW_TYPES_PRODUCT_VIEW;
            } else {
                return VIEW_TYPES_LOADER_VIEW;
            }
        }

        @Override
        public long getItemId(int position) {
            return mProductList.get(position).hashCode();
        }
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Set the ViewHolder.
     * @param viewHolder to set the data on
     * @param position of the viewHolder in the collection
     */
    public void setProductViewHolder(ViewHolder viewHolder, int position) {
        // The cast holds because both product view types create a ProductViewHolder.
        final ProductViewHolder holder = (ProductViewHolder) viewHolder;
        final ProductModel item = mProductList.get(position);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Combines category and product ids, e.g. category 12 and product 34 give image_12_34;
            // onItemClick builds the same names so the detail screen can match shared elements.
            String transitionName = String.format("%s_%s", mCategoryId, item.getId());
            holder.getImageView().setTransitionName(String.format("image_%s", transitionName));
            holder.getBrandName().setTransitionName(String.format("brand_%s", transitionName));
            holder.getProductName().setTransitionName(String.format("name_%s", transitionName));
        }

        // The placeholder is set first so a recycled row never shows the previous product's image
        // while the new one loads.
        holder.getImageView().setImageDrawable(PlaceholderUtils.getPlaceholderDrawable(getContext()));

        if (item.hasImages()) {
            // Only the first image of the product is shown in the list.
            holder.getImageView().setImageUrl(item.getImageByIndex(0), RequestManager.getImageLoader(getActivity()));

        } else {
            Log.e(TAG, "no images available");
        }

        if (item.hasLabelByKey("specialDealOffline")) {
            // Reads the label as a UTC timestamp; if parsing fails the date stays null and is
            // still passed to setSpecialDealLabel.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("GMT"));   // Z is in GMT

            Date date = null;
            try {
                date = format.parse(item.getLabelByKey("specialDealOffline"));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // One handler is shared by all special-deal rows and is created on the thread that
            // binds them.
            if (mCountDownHandler == null) {
                mCountDownHandler = new Handler();  // create the handler
            }

            setSpecialDealLabel(holder, date);
        }

        // Labels are handed to an overridable hook; the base version only logs.
        setLabels(item.getLabels(), holder);

        if (item.hasBrand()) {
            holder.getBrandName().setText(item.getBrandsName());
        } else {
            // Cleared explicitly because the view may be recycled from a product that had a brand.
            holder.getBrandName().setText("");
        }

        holder.getProductName().setText(item.getName());

        bindProductPrice(holder, item);
    }

    public void bindProductPrice(ProductViewHolder holder, ProductModel item) {
        // set the prices
        TextView msrp = holder.getPriceLayout().findViewById(R.id.la_shop_product_list_msrp);
        TextView price = holder.getPriceLayout().findViewById(R.id.la_shop_product_list_price);
        TextView spaarpunten = holder.getPriceLayout().findViewById(R.id.la_shop_product_list_price_points);

        // Prices are in cents: equal min and max of 1999 gives 19.99 to the euro formatter, and
        // only then is the MSRP shown beside the price.
        if (item.getMaxPriceEuro() == item.getMinPriceEuro()) { // only 1 price
            msrp.setText(mEuroFormatter.format(item.getMsrp() * 0.01f));
            msrp.setVisibility(View.VISIBLE);

            price.setText(mEuroFormatter.format(item.getMinPriceEuro() * 0.01f));
        } else {
            // For a price range the minimum is shown inside the "from" string and the MSRP is
            // hidden.
            price.setText(getActivity().getString(R.string.la_shop_from, mEuroFormatter.format(item.getMinPriceEuro() * 0.01f)));
            msrp.setVisibility(View.GONE);
        }

        // Points are divided by 100 as well, e.g. 25000 is formatted as 250 before going into the
        // points string.
        String sp = mPointsFormatter.format(item.getMinPricePoints() / 100f);
        spaarpunten.setText(getString(R.string.la_shop___spaarpunten, sp));
    }

    /**
     * Set the ViewHolder with loader data.
     * @param viewHolder to set the data on
     * @param position of the viewHolder in the collection
     */
    public void setLoadingViewHolder(ViewHolder viewHolder, int position) {

    }

    /**
     * Set the ViewHolder for the special deal view.
     * @param viewHolder to set the data on
     * @param date to countdown to
     */
    public void setSpecialDealLabel(ProductViewHolder viewHolder, Date date) {
        // The base class draws no countdown; a subclass must override this for special-deal rows
        // to show one.
        Log.d(TAG, "implement setSpecialDealLabel in your subclass");
    }

    /**
     * Add a label view to the item.
     * @param labels of the product item
     * @param holder of the label view
     */
    public void setLabels(Map<String, String> labels, ProductViewHolder holder) {
        // The base class adds no label views; subclasses decide how each label entry is rendered.
        Log.d(TAG, "implement setLabels in your subclass");
    }

    /**
     * Open the detail screen when the user clicks a item.
     * @param holder of the view
     * @param view that is clicked
     * @param position in the adapter
     */
    protected void onItemClick(final ProductViewHolder holder, @SuppressWarnings("unused") View view, int position) {
        // Reports the click with the product name currently shown in the row.
        MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_CLICK, R.string.ga_shop_category_banner___button, holder.getProductName().getText().toString());

        // Rebinding the old selection and then the new one leaves exactly the clicked row drawn as
        // selected.
        mProductAdapter.notifyItemChanged(mProductAdapter.selectedPosition);
        mProductAdapter.setSelectedPosition(position);
        mProductAdapter.notifyItemChanged(position);

        ProductModel item = mProductList.get(position);
        Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
        // The whole product model and category name travel to the detail screen as extras.
        intent.putExtra(ProductDetailActivity.PRODUCT_TAG, item);
        intent.putExtra(ProductDetailActivity.PRODUCT_CATEGORY_TAG, mCategoryName);

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            String transitionName = String.format("%s_%s", mCategoryId, item.getId());
            // The shared transition suffix is passed under the "position" key so the detail screen
            // can rebuild the same names.
            intent.putExtra("position", transitionName);

            TextView brandName = holder.getBrandName();
            TextView productName = holder.getProductName();

            // The brand only becomes a shared element when it is visible, so a hidden brand is not
            // animated.
            boolean hasBrandName = brandName.getVisibility() == View.VISIBLE;

            Pair brandPair = null;
            if (hasBrandName) {
                brandPair = Pair.create(brandName, String.format("brand_%s", transitionName));
            }
            Pair productPair = Pair.create(productName, String.format("name_%s", transitionName));

            ActivityOptionsCompat options = null;
            if (hasBrandName) {
                options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), brandPair, productPair);
            } else {
                options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), productPair);
            }

            // Both branches pass the intent through LinkingFactory.getIntent; only this branch
            // adds the transition options.
            getActivity().startActivity(LinkingFactory.getIntent(getActivity(), intent), options.toBundle());


        } else {
            startActivity(LinkingFactory.getIntent(getActivity(), intent));
        }
    }

    /**
     * Serves both the normal and the special-deal layouts, so both layouts must provide these view
     * ids.
     */
    public class ProductViewHolder extends ViewHolder implements View.OnClickListener {
        private final RelativeLayout mItemView;
        private final RelativeLayout mImageViewHolderView;
        private final NetworkImageView mImageView;
        private final RelativeLayout mLabelView;
        private final TextView mBrandName, mProductName;
        private final View mPricelayout;

        /**
         * Countdown task of a special-deal row, used as the token when the row leaves the window.
         */
        public Runnable runnable;

        ProductViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            mItemView = view.findViewById(R.id.la_shop_product_list_item);
            mImageViewHolderView = view.findViewById(R.id.la_shop_product_list_image_view);
            mImageView = view.findViewById(R.id.la_shop_product_list_image);
            mLabelView = view.findViewById(R.id.la_shop_product_list_label_view);
            mBrandName = view.findViewById(R.id.la_shop_product_list_brand);
            mProductName = view.findViewById(R.id.la_shop_product_list_name);
            mPricelayout = view.findViewById(R.id.la_shop_product_list_price_layout);
        }

        @SuppressWarnings("unused")
        public RelativeLayout getItemView() {
            return mItemView;
        }

        public RelativeLayout getImageViewHolderView() {
            return mImageViewHolderView;
        }

        public NetworkImageView getImageView() {
            return mImageView;
        }

        @SuppressWarnings("unused")
        public RelativeLayout getLabelView() {
            return mLabelView;
        }

        public TextView getBrandName() {
            return mBrandName;
        }

        public TextView getProductName() {
            return mProductName;
        }

        public View getPriceLayout() {
            return mPricelayout;
        }

        @Override
        public void onClick(View v) {
            // Forwards the current adapter position so selection and the opened product follow the
            // row's present place in the list.
            onItemClick(this, v, getAdapterPosition());
        }

    }

    protected class LoaderViewHolder extends ViewHolder {
        LoaderViewHolder(View view) {
            super(view);
        }
    }

    protected class ProductControllerListener implements ProductController.ProductControllerListener {
        @Override
        public void onNoConnection() {
            // A lost connection only hides the progress bar and shows a timeout message.
            mProgressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), R.string.la_error_the_request_timed_out, Toast.LENGTH_LONG).show();

        }

        @Override
        public void onLoadingFailed(String errorMessage) {
            // The response can arrive after the fragment is gone; without an attached activity the
            // toast below has no context.
            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            // A non-null list means a next page failed, so the loading row is removed and its page
            // id restored for a retry on the next scroll.
            if (mProductList != null) {
                removeLoader();
                mNextId = mRequestedNextId;
            }

            mProgressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onLoadingCompleted(ArrayList<ProductModel> list, String nextId) {
            mProgressBar.setVisibility(View.INVISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);

            // The first page uses the controller's list object itself; later pages drop the
            // loading row and append.
            if (mProductList == null) {
                mProductList = list;
            } else {
                removeLoader();
                mProductList.addAll(list);
            }

            mNextId = nextId;
            // A next id is kept only if Validate.isTokenAlnum accepts it; otherwise paging ends
            // here.
            if (!Validate.isTokenAlnum(mNextId)) mNextId = null;

            // Notifies the appended range: 20 rows plus 10 new ones gives a size of 30 and an
            // insert of 10 at position 20, while the first page inserts from 0.
            mProductAdapter.notifyItemRangeInserted(mProductList.size() - list.size(), list.size());
        }
    }
}
