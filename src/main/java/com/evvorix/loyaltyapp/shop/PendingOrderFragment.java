package com.evvorix.loyaltyapp.shop;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Fragment that shows the pending order.    <br/>
 * To inform the user about the pending order a request to the webservice is being sent.<br/>
 * This fragment lists the products of that order
 *
 * @see BaseFragment
 */
public class PendingOrderFragment extends BaseFragment {

    protected static final String TAG = PendingOrderFragment.class.getSimpleName();

    /**
     * Controller to manage the connect to the shop-server
     */
    protected OrderController mOrderController;
    /**
     * {@link TextView} to show the title in the header listView
     */
    protected TextView mHeaderTitleTextView;
    /**
     * {@link TextView} to show the description in the header listView
     */
    protected TextView mHeaderDescriptiontextView;
    /**
     * {@link Button} to navigate to the payment of the order in the header listView
     */
    protected Button mHeaderPayButton;
    /**
     * {@link Button} to cancel of the order in the header listView
     */
    protected Button mHeaderCancelButton;
    /**
     * {@link TextView} to show the annotation in the header listView
     */
    protected TextView mHeaderProductsInfoTextView;
    /**
     * {@link ProgressBar} to show the loading progress
     */
    protected ProgressBar mProgressBar;
    /**
     * {@link ListView} to show all products of the order
     */
    protected ListView mListView;
    /**
     * {@link BaseAdapter} to fill the {@link ListView}
     * @see BaseAdapter
     */
    protected PendingOrderAdapter mAdapter;
    /**
     * ArrayList with all products of the order
     */
    protected ArrayList<ProductModel> mProducts;
    /**
     * The modell of order
     * @see OrderModel
     */
    protected OrderModel mOrder;
    /**
     * to manage the header of the {@link PendingOrderFragment}
     * @see View
     */
    protected View mHeaderView;
    /**
     * Whether the pending order request was stopped before it answered
     */
    private boolean mLoadStopped;

    /**
     * <p/>
     * This method makes the set. Which inflate the view, connect to all .xml file objects, creates the listView and its header<br/>
     * It call the {@link OrderController} for the connection to the shop-server<br/>
     * And creates the {@link PendingOrderAdapter}
     * <p/>
     *
     * @return {@link View}
     * @see {@link LayoutInflater}
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The fragment manager attaches the returned view itself, so it must not be attached to
        // the container here.
        View view = inflater.inflate(R.layout.pending_order_fragment, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.la_shop_order_pending_progressbar);
        mListView = (ListView) view.findViewById(R.id.la_shop_order_pending_listview);
        mAdapter = new PendingOrderAdapter();

        // initialize Header
        mHeaderView = inflater.inflate(R.layout.pending_order_header, null);
        // The header was inflated without a parent, so layout params on its root element are not
        // applied against the list.
        mHeaderTitleTextView = (TextView) mHeaderView.findViewById(R.id.la_shop_order_pending_header_title);
        mHeaderDescriptiontextView = (TextView) mHeaderView.findViewById(R.id.la_shop_order_pending_header_description);
        mHeaderPayButton = (Button) mHeaderView.findViewById(R.id.la_shop_order_pending_header_pay_button);
        mHeaderCancelButton = (Button) mHeaderView.findViewById(R.id.la_shop_order_pending_header_cancel_button);
        mHeaderProductsInfoTextView = (TextView) mHeaderView.findViewById(R.id.la_shop_order_pending_header_products_info);

        // add the click listeners
        mHeaderPayButton.setOnClickListener(new PayClickListener());
        mHeaderCancelButton.setOnClickListener(new CancelClickListener());

        // prepare the listview
        mListView.addHeaderView(mHeaderView);
        // The header is added before the adapter is set, because older platform versions throw
        // when addHeaderView is called after setAdapter.
        mListView.setAdapter(mAdapter);

        // initialize the shop controller
        mOrderController = new OrderController(getActivity());
        // The request runs asynchronously. The list stays disabled until PendingOrderListener
        // re-enables it in onCompleted or onFailed.
        mOrderController.getPendingOrders(new PendingOrderListener());
        Utils.disableUserInteraction(mListView, true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mLoadStopped && mOrderController != null) {
            mLoadStopped = false;
            mOrderController.getPendingOrders(new PendingOrderListener());
        }
    }

    @Override
    protected void onScreenViewEvent() {
        MeasureFactory.screenView(getActivity(), R.string.ga_shop_order_pending);
    }

    /**
     * stops all current requests to the server
     */
    @Override
    public void onStop() {
        super.onStop();

        // The controller is null if the fragment stops before onCreateView has run.
        if (mOrderController != null) {
            // A request cancelled here never reaches PendingOrderListener.
            if (mOrder == null && mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
                mLoadStopped = true;
            }
            mOrderController.stop();
        }
    }

    /**
     * Fills the {@link ListView} with the data of the product model {@link ProductModel} for each position
     *
     * @param holder   {@link ViewHolder}
     * @param product  {@link ProductModel}
     */
    protected void bindItem(ViewHolder holder, ProductModel product) {

        // A missing brand is shown as empty text.
        String brandName = product.getBrandsName() != null ? product.getBrandsName() : "";
        holder.setName(product.getName());
        holder.setBrandname(brandName);
        bindPriceLayout(holder, product);

        // load image content
        if (product.hasImages()) {
            // Only the first image of the product is shown in the row.
            holder.setImage(product.getImageByIndex(0));
        } else {
            Log.e(TAG, "no images available");
        }



    }

    /**
     * Set the text to the price according to the holder and modell
     *
     * @param holder  {@link ViewHolder}
     * @param product {@link ProductModel}
     */
    protected void bindPriceLayout(ViewHolder holder, ProductModel product) {

        holder.bindPriceLayoutValues(product);

    }

    /**
     * to manage the connect between the Views of the {@link PendingOrderFragment} and the ProductModel
     *
     * @see ProductModel
     */

    public class ViewHolder {
        /**
         * {@link ViewGroup}
         */
        private ViewGroup mView;
        /**
         * {@link TextView} to show the brandslabel
         */
        private TextView mBrandnameLabel;
        /**
         * {@link TextView} to show the label name
         */
        private TextView mNameLabel;
        /**
         * {@link RoundedImageView} to show the image of the product
         */
        private RoundedImageView mImageView;
        /**
         * {@link View} to get the PriceLayout as include in the .xml file of the order
         */
        private View mPriceLayout;

        public ViewHolder(View view) {
            mView = (ViewGroup) view.findViewById(R.id.la_shop_order_item_view);
            mBrandnameLabel = (TextView) view.findViewById(R.id.la_shop_order_pending_item_brand);
            mNameLabel = (TextView) view.findViewById(R.id.la_shop_order_pending_item_name);
            mImageView = (RoundedImageView) view.findViewById(R.id.la_shop_order_pending_item_image);
            mPriceLayout = view.findViewById(R.id.la_shop_pending_item_price_include);
        }

        public ViewGroup getView() {
            return mView;
        }

        public void setBrandname(String brandname) {
            mBrandnameLabel.setText(brandname);
        }

        public void setName(String name) {
            mNameLabel.setText(name);
        }

        public void setImage(String imageUrl) {
            mImageView.setImageUrl(imageUrl, RequestManager.getImageLoader(getActivity()));
        }

        public View getPriceLayout() {
            return mPriceLayout;
        }

        public void bindPriceLayoutValues(ProductModel product) {
            NumberFormat euroFormatter = com.evvorix.lastdlib.Utils.getEuroFormatter();
            // The prices arrive as whole cents and are divided as floats. For example, 1999
            // becomes 19.99 before euro formatting, where integer division would have dropped the
            // cents.
            bindPriceLayoutValues(euroFormatter.format(product.getMsrp() / 100.0f), euroFormatter.format(product.getMinPriceEuro() / 100.0f), product);
        }

        public void bindPriceLayoutValues(String msrp, String price, ProductModel product) {

            NumberFormat pointsFormatter = com.evvorix.lastdlib.Utils.getPointsFormatter();

            // These views sit inside the included price layout and are looked up again on every
            // bind.
            TextView priceEuroTextView = (TextView) getPriceLayout().findViewById(R.id.la_shop_order_pending_item_price_euro);
            TextView msrpPriceTextView = (TextView) getPriceLayout().findViewById(R.id.la_shop_order_pending_item_msrp_price_euro);
            TextView pricePointsTextView = (TextView) getPriceLayout().findViewById(R.id.la_shop_order_pending_item_price_points);

            priceEuroTextView.setText(price);
            msrpPriceTextView.setText(msrp);

            // show the loyalty points of the product
            String pricePoints = pointsFormatter.format(product.getMinPricePoints() / 100.0f);
            // Points are also stored in hundredths, so 25000 is shown as 250. The string resource
            // takes the formatted points as its single argument.
            pricePointsTextView.setText(String.format(getResources().getString(R.string.la_shop___spaarpunten), pricePoints));
        }
    }

    /**
     * to manage the control of the positions in the listView
     *
     * @see BaseAdapter
     * @see ViewHolder
     */
    protected class PendingOrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // mProducts is null until the first response arrives, so the list reports no rows
            // instead of failing.
            return mProducts == null ? 0 : mProducts.size();
        }

        @Override
        public Object getItem(int i) {
            return mProducts.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids come from hashCode. This adapter does not declare stable ids, so the list does
            // not rely on them.
            return mProducts.get(i).hashCode();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Positions here exclude the header row, because ListView offsets them when a header
            // view is present.
            ProductModel product = mProducts.get(i);
            ViewHolder holder = null;
            // A recycled row already carries its ViewHolder in its tag, so only new rows are
            // inflated.
            if (view == null) {
                // inflate the layout
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                view = inflater.inflate(R.layout.shop_order_pending_list_item,
                        viewGroup, false);

                // well set up the ViewHolder
                holder = new ViewHolder(view);

                // store the holder with the view.
                view.setTag(holder);
            } else {
                // we've just avoided calling findViewById() on resource every time
                // just use the viewHolder
                holder = (ViewHolder) view.getTag();
            }

            bindItem(holder, product);

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // Product rows are display only. This does not affect the header, so its pay and
            // cancel buttons still work.
            return false;
        }

    }

    /**
     * Listener for the pending order
     * <p/>
     * to save the pending order and its products
     * Makes the return for the request and hides the loading progress
     */
    protected class PendingOrderListener implements OrderController.GetPendingOrdersListener {

        @Override
        public void onCompleted(OrderModel order) {

            // The response can arrive after the fragment is detached, when getActivity() and the
            // resources are no longer available.
            if (isAdded()) {

                // set loading progress
                mProgressBar.setVisibility(View.INVISIBLE);
                if (mListView != null) {
                    Utils.disableUserInteraction(mListView, false);
                }
                // set order model
                mOrder = order;

                // This keeps the adapter from seeing a null list while the screen is closing.
                if (mProducts == null) {
                    mProducts = new ArrayList<>();
                }

                if (mOrder == null) {
                    // With no pending order there is nothing to show, so the screen closes.
                    getActivity().finish();
                } else {
                    if (mOrder.getProducts() == null) {
                        getActivity().finish();
                        // The return skips the header text and the adapter refresh for an order
                        // without a product list.
                        return;
                    }

                    // The adapter reads the order's own list from here on.
                    mProducts = mOrder.getProducts();

                    // Exactly one product gets the singular text. Every other count, including
                    // zero, gets the plural text.
                    if (mProducts.size() == 1) {
                        mHeaderProductsInfoTextView.setText(getResources().getString(R.string.la_shop_pending_orders_single_product));
                    } else {
                        mHeaderProductsInfoTextView.setText(getResources().getString(R.string.la_shop_pending_orders_multiple_products));
                    }

                    // This must run after mProducts is replaced, or the list keeps showing the old
                    // row count.
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onFailed(String error) {
            // This has the same detached-fragment guard as onCompleted.
            if (isAdded()) {
                // set loading progress
                mProgressBar.setVisibility(View.INVISIBLE);
                Utils.disableUserInteraction(mListView, false);

                // handle error
                final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
                // OK only closes the dialog. The screen stays open with whatever rows it already
                // had.
                dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                    }
                });
                dialog.setMessage(error);
                dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
                dialog.show(getActivity().getSupportFragmentManager(), "dialog");
            }
        }
    }

    /**
     * Listener for the cancel order
     * <p/>
     * Handles the cancel process over the user
     * Makes the return for the request and shows the loading screen
     */
    protected class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // Clicks are ignored until an order has been loaded, because the cancel request needs
            // its id.
            if (isAdded() && mOrder != null) {

                // set loading progress
                mProgressBar.setVisibility(View.VISIBLE);
                // The list stays disabled and the progress bar visible until either cancel
                // callback undoes both.
                Utils.disableUserInteraction(mListView, true);
                mOrderController.cancelOrder(mOrder.getId(), new OrderController.CancelOrderListener() {
                    @Override
                    public void onCompleted() {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        Utils.disableUserInteraction(mListView, false);
                        // Once the order is cancelled, this screen has nothing left to show and
                        // closes.
                        getActivity().finish();
                    }

                    @Override
                    public void onFailed(String error) {
                        // set loading progress
                        mProgressBar.setVisibility(View.INVISIBLE);
                        Utils.disableUserInteraction(mListView, false);

                        // handle error
                        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
                        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                            @Override
                            public void onClick() {
                                dialog.dismiss();
                            }
                        });
                        dialog.setMessage(error);
                        dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
                        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                    }
                });
            }

        }
    }

    /**
     * Listener for the pay order
     * <p/>
     * Calls the OrderActivity and create there the Payprocess
     */
    protected class PayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (mOrder == null) {
                return;
            }
            Intent intent = new Intent(getActivity(), OrderActivity.class);
            // OrderActivity receives the flag and the order id under these extra keys.
            intent.putExtra("restartPayment", true);
            intent.putExtra("orderId", mOrder.getId());
            startActivity(LinkingFactory.getIntent(getActivity(), intent));
            // This screen is closed so that Back from the payment does not return to the pending
            // order.
            getActivity().finish();
        }
    }
}
