/*
 * Shows a user's past orders as a flat list with one row per ordered product, filtered by the
 * "type" argument into vouchers, products or everything. onCreateView wires the RecyclerView,
 * picks the empty-state text and asks OrderController for the overview. OrderOverviewListener then
 * flattens each OrderModel's products into OrderProduct rows in mOrderProductList, which the
 * adapter reads through setListItemViewHolder. Voucher rows get a checkbox whose state is kept per
 * order and product in private SharedPreferences, and a button that opens the voucher PDF in the
 * in-app browser with the account token. onStop calls the controller's stop.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.lastdlib.PlaceholderUtils;
import com.evvorix.lastdlib.Utils;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.AppBrowser;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OrderOverviewListFragment extends BaseFragment
{
    /**
     * Preferences file holding the voucher checkbox marks; each key is orderId + "_" + productId
     * and is present only while its box is checked.
     */
    private static final String PREFS_NAME = "OrderOverviewFragmentPrefs";
    protected static final String TAG = "OrderOverviewListFragment";

    protected OrderController mOrderController;
    /**
     * Flattened rows, one per product per order; recreated empty on each loadData and filled in
     * OrderOverviewListener.onCompleted, so the adapter shows nothing until a response arrives.
     */
    protected ArrayList<OrderProduct> mOrderProductList;
    protected OrderOverviewListAdapter mAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected RecyclerView mRecyclerView;

    protected RelativeLayout mFeedbackView;
    protected TextView mFeedbackTextView;

    protected ProgressBar mProgressBar;

    /**
     * Value of the "type" argument; compared against OrderOverviewFragment.VOUCHER_TAG and
     * PRODUCT_TAG to choose the request filter, the empty-state text and the screen-view event.
     */
    protected String mOrderListType;

    public OrderOverviewListFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.shop_order_overview_list_fragment, container, false);

        mRecyclerView = view.findViewById(R.id.la_shop_order_overview_list_recycler_view);
        mFeedbackView = view.findViewById(R.id.la_shop_order_overview_list_feedback_view);
        mFeedbackTextView = view.findViewById(R.id.la_shop_order_overview_list_feedback);
        ImageView feedbackImageView = view.findViewById(R.id.la_shop_order_overview_list_feedback_image);
        mProgressBar = view.findViewById(R.id.la_shop_order_overview_list_progressbar);
        // The empty-state view starts hidden and is made visible only by onCompleted when no rows
        // came back.
        mFeedbackView.setVisibility(View.INVISIBLE);

        mAdapter = new OrderOverviewListAdapter();

        mLayoutManager = new LinearLayoutManager(getActivity());

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The fragment needs arguments holding a "type" entry, because loadData calls equals on
        // this value without a null check.
        mOrderListType = this.getArguments().getString("type");

        this.bindFeedBack(mOrderListType, mFeedbackTextView, feedbackImageView, view);

        // Created before loadData, which uses it straight away.
        mOrderController = new OrderController(getActivity());

        this.loadData();

        return view;
    }

    /**
     * Picks the empty-state text, deciding on mOrderListType, which is set just before the call.
     * The two protected hooks receive the image and root view so a subclass can change more than
     * the text. Any type other than the two tags falls back to the generic message.
     */
    private void bindFeedBack(String type, TextView feedbackTextView, ImageView feedbackView, View view)
    {
        if (mOrderListType != null && mOrderListType.equals(OrderOverviewFragment.VOUCHER_TAG))
        {
            this.bindVoucherFeedback(feedbackTextView, feedbackView, view);
        }
        else if (mOrderListType != null && mOrderListType.equals(OrderOverviewFragment.PRODUCT_TAG))
        {
            this.bindProductFeedbaack(feedbackTextView, feedbackView, view);
        }
        else
        {
            mFeedbackTextView.setText(R.string.la_shop_order_overview_list_feedback);
        }
    }

    protected void bindVoucherFeedback(TextView feedbackTextView, ImageView feedbackImageView, View view)
    {
        feedbackTextView.setText(R.string.la_shop_order_overview_list_voucher_feedback);
    }

    protected void bindProductFeedbaack(TextView feedbackTextView, ImageView feedbackImageView, View view)
    {
        feedbackTextView.setText(R.string.la_shop_order_overview_list_product_feedback);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // mOrderController is null if the view was never created, so stop is called only when it
        // exists.
        if (mOrderController != null)
        {
            mOrderController.stop();
        }
    }

    @Override
    protected void onScreenViewEvent()
    {
        // Voucher and product lists send a screen view with three category dimensions; any other
        // type sends the plain overview screen with no dimensions.
        if(mOrderListType != null && mOrderListType.equals(OrderOverviewFragment.VOUCHER_TAG))
        {
            HashMap<String, String> dim = new HashMap<>();
            dim.put("screenCategory1", "Mijn Account");
            dim.put("screenCategory2", "Bestellingen");
            dim.put("screenCategory3", "Vouchers");

            MeasureFactory.screenView(getContext(), R.string.ga_shop_order_overview_vouchers, dim);
        }
        else if(mOrderListType != null && mOrderListType.equals(OrderOverviewFragment.PRODUCT_TAG))
        {
            HashMap<String, String> dim = new HashMap<>();
            dim.put("screenCategory1", "Mijn Account");
            dim.put("screenCategory2", "Bestellingen");
            dim.put("screenCategory3", "Producten");

            MeasureFactory.screenView(getContext(), R.string.ga_shop_order_overview_products, dim);
        }
        else
        {
            MeasureFactory.screenView(getContext(), R.string.ga_shop_order_overview);
        }
    }

    protected void loadData()
    {
        // The spinner shows and the list hides until a callback arrives. onFailed only hides the
        // spinner, so after an error the list stays hidden.
        mProgressBar.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.INVISIBLE);
        mOrderProductList = new ArrayList<>();

        // The third argument is true for the voucher list, false for the product list and null for
        // any other type.
        if (mOrderListType.equals(OrderOverviewFragment.VOUCHER_TAG))
        {
            mOrderController.getOrderOverview(new OrderOverviewListener(), true);
        }
        else if (mOrderListType.equals(OrderOverviewFragment.PRODUCT_TAG))
        {
            mOrderController.getOrderOverview(new OrderOverviewListener(), false);
        }
        else
        {
            mOrderController.getOrderOverview(new OrderOverviewListener(), null);
        }
    }

    /**
     * Binds one row from mOrderProductList at the adapter position. Because ViewHolders are
     * recycled, every view one product may change is reset first: the voucher panel is hidden
     * before bindVoucher may show it, the image gets the placeholder before any URL, the brand is
     * cleared, and the delivery line is hidden before either branch may show it.
     */
    protected void setListItemViewHolder(ViewHolder holder, int position)
    {
        OrderProduct orderProduct = mOrderProductList.get(position);

        holder.voucherView.setVisibility(View.GONE);

        holder.image.setImageDrawable(PlaceholderUtils.getPlaceholderDrawable(getContext()));
        if (orderProduct.product.getImagesCount() > 0)
        {
            // Only the first image is used; NetworkImageView loads it through the shared image
            // loader.
            holder.image.setImageUrl(orderProduct.product.getImageByIndex(0), RequestManager.getImageLoader(getActivity()));
        }
        if (orderProduct.product.hasBrand())
        {
            holder.brandTextView.setText(orderProduct.product.getBrandsName());
        }
        else
        {
            holder.brandTextView.setText("");
        }
        holder.nameTextView.setText(orderProduct.product.getName());
        this.bindPriceLayout(holder, orderProduct);

        if (orderProduct.product.isVoucher())
        {
            this.bindVoucher(holder, orderProduct);
        }

        holder.deliveryTextView.setVisibility(View.GONE);
        if (orderProduct.product.hasPartner())
        {
            holder.partnerTextView.setText(getResources().getString(R.string.la_shop_order_overview_partner, orderProduct.product.getPartner().getName()));
            holder.partnerTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.partnerTextView.setVisibility(View.GONE);
        }

        // Vouchers name the partner in the delivery line instead, so their partner line is hidden
        // even when a partner exists. Other products look in their specs for a delivery time.
        if (orderProduct.product.isVoucher())
        {
            if (orderProduct.product.hasPartner())
            {
                holder.deliveryTextView.setText(getResources().getString(R.string.la_shop_order_overview_voucher_delivery, orderProduct.product.getPartner().getName()));
                holder.deliveryTextView.setVisibility(View.VISIBLE);
            }

            holder.partnerTextView.setVisibility(View.GONE);
        }
        else
        {
            for (HashMap<String, String> spec : orderProduct.product.getSpecs())
            {
                for (Map.Entry<String, String> e : spec.entrySet())
                {
                    // A spec is a map with a "property" key and a "value" key; the value of the
                    // spec whose property is deliveryTime goes into the delivery text. The break
                    // leaves only the inner loop, so if several specs match, the last one's text
                    // remains.
                    if (e.getKey().equals("property"))
                    {
                        if (e.getValue().equals("deliveryTime"))
                        {
                            holder.deliveryTextView.setText(getResources().getString(R.string.la_shop_order_overview_deliverytime, spec.get("value")));
                            holder.deliveryTextView.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
            }
        }

        // The order date is formatted as day, short month name and four-digit year in the device
        // locale.
        String dateText = new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(orderProduct.orderDate);
        holder.orderDateTextView.setText(getResources().getString(R.string.la_shop_order_overview_delivery_date, dateText));
    }

    /**
     * Fills the included price layout. Amounts arrive in hundredths and are multiplied by 0.01f
     * before formatting, so an MSRP of 1999 shows as 19.99 through the euro formatter. The maximum
     * points value is scaled the same way and inserted into the points string.
     */
    protected void bindPriceLayout(ViewHolder holder, OrderProduct orderProduct)
    {
        NumberFormat euroFormat = Utils.getEuroFormatter();
        NumberFormat pointsFormat = Utils.getPointsFormatter();


        TextView msrp = holder.priceLayoutView.findViewById(R.id.la_shop_order_overview_item_msrp_price_euro);
        TextView eur = holder.priceLayoutView.findViewById(R.id.la_shop_order_overview_item_price_euro);
        TextView points = holder.priceLayoutView.findViewById(R.id.la_shop_order_overview_item_price_points);

        msrp.setText(euroFormat.format(orderProduct.product.getMsrp() * 0.01f));
        eur.setText(euroFormat.format(orderProduct.product.getMinPriceEuro() * 0.01f));
        String eurMaxPrice = pointsFormat.format(orderProduct.product.getMaxPricePoints() * 0.01f);
        points.setText(String.format(getResources().getString(R.string.la_shop_order_overview_item_points), eurMaxPrice));
    }

    /**
     * Shows the voucher panel and restores the checkbox from preferences, checked exactly when the
     * key for this order and product exists.
     */
    protected void bindVoucher(ViewHolder holder, OrderProduct orderProduct)
    {
        holder.voucherView.setVisibility(View.VISIBLE);

        SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        holder.voucherCheckBox.setChecked(prefs.contains(orderProduct.orderId + "_" + orderProduct.product.getId()));

        // Each bind sets a new listener, replacing the one from the holder's previous row, so
        // clicks act on the product now shown. Checking stores true under the key and unchecking
        // removes it; commit writes synchronously.
        holder.voucherCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked())
                {
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
                    editor.putBoolean(orderProduct.orderId + "_" + orderProduct.product.getId(), true);
                    editor.commit();
                }
                else
                {
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
                    editor.remove(orderProduct.orderId + "_" + orderProduct.product.getId());
                    editor.commit();
                }
            }
        });

        holder.voucherButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_shop_order_overview_voucher_button);
                // Opens the order's voucher PDF URL in the in-app browser and passes the account
                // auth token.
                AppBrowser.launchAppBrowser(orderProduct.voucherPDF, getContext(), Account.getAuthToken(getContext()));
            }
        });
    }

    /**
     * One list row: a single product together with the id, date and voucher PDF of the order it
     * came from. An order with three products therefore yields three rows that share those order
     * values.
     */
    public class OrderProduct
    {
        public ProductModel product;
        public String orderId;
        public Date orderDate;
        public String voucherPDF;

        protected OrderProduct() {}
    }

    /**
     * Holds the row views, looked up once when the holder is created; setListItemViewHolder writes
     * into them on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public NetworkImageView image;
        public TextView brandTextView;
        public TextView nameTextView;
        public View priceLayoutView;
        public TextView deliveryTextView;
        public RelativeLayout voucherView;
        public CheckBox voucherCheckBox;
        public Button voucherButton;
        public TextView partnerTextView;
        public TextView orderDateTextView;

        public ViewHolder(View view)
        {
            super(view);
            image = view.findViewById(R.id.la_shop_order_overview_item_image);
            brandTextView = view.findViewById(R.id.la_shop_order_overview_item_brand);
            nameTextView = view.findViewById(R.id.la_shop_order_overview_item_name);
            priceLayoutView = view.findViewById(R.id.la_shop_order_overview_item_price_include);
            voucherView = view.findViewById(R.id.la_shop_order_overview_item_voucher_view);
            voucherCheckBox = view.findViewById(R.id.la_shop_order_overview_item_voucher_checkbox);
            voucherButton = view.findViewById(R.id.la_shop_order_overview_item_voucher_button);
            partnerTextView = view.findViewById(R.id.la_shop_order_overview_item_partner);
            deliveryTextView = view.findViewById(R.id.la_shop_order_overview_item_delivery);
            orderDateTextView = view.findViewById(R.id.la_shop_order_overview_item_order_date);
        }
    }


    protected class OrderOverviewListAdapter extends RecyclerView.Adapter<ViewHolder>
    {
        public OrderOverviewListAdapter()
        {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_order_overview_list_item, parent, false);

            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            setListItemViewHolder(holder, position);
        }

        @Override
        public int getItemCount()
        {
            // Returns zero before the first loadData, and the current row count afterwards.
            return mOrderProductList == null ? 0 : mOrderProductList.size();
        }
    }

    /**
     * Turns the controller's order list into rows and switches between the list, the empty state
     * and an error dialog.
     */
    protected class OrderOverviewListener implements OrderController.GetOverviewListener
    {
        @Override
        public void onCompleted(List<OrderModel> orders)
        {
            mProgressBar.setVisibility(View.INVISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);

            // Rows are appended in the order the orders and their products arrive. For example,
            // order A with two products and order B with one produce A1, A2, B1.
            for (OrderModel order : orders)
            {
                for (ProductModel product : order.getProducts())
                {
                    OrderProduct orderProduct = new OrderProduct();
                    orderProduct.orderId = order.getId();
                    orderProduct.voucherPDF = order.getVoucherPDF();
                    orderProduct.product = product;
                    orderProduct.orderDate = order.getDate();
                    mOrderProductList.add(orderProduct);
                }
            }

            // On an empty result, the feedback view chosen in bindFeedBack is shown over the
            // visible but empty list.
            if (mOrderProductList.size() == 0)
            {
                mFeedbackView.setVisibility(View.VISIBLE);
            }
            else
            {
                mFeedbackView.setVisibility(View.INVISIBLE);
            }

            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFailed(String errorMessage)
        {
            mProgressBar.setVisibility(View.INVISIBLE);

            // Builds the error dialog through LinkingFactory; its OK button only dismisses it.
            CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener()
            {
                @Override
                public void onClick()
                {
                    dialog.dismiss();
                }
            });
            dialog.setMessage(errorMessage);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }
}
