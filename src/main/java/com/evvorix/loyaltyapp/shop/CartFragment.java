/*
 * Shows a shopping cart grouped by partner, one list row per partner with its products, a cost
 * summary and an order button. Each onResume loads the cart. For a logged-in user it then fetches
 * the savings account and, whatever that returns, asks for the order count of every product that
 * has an order limit, one request at a time. Only then does it attach the adapter and reveal the
 * list. The limit check leaves the exceeded product ids in a shared list that the adapter reads
 * while binding rows, and the savings balance gates the order button. Removing a product or
 * changing its quantity calls the cart controller and reloads the whole cart through the same
 * chain.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.evvorix.lastdlib.PlaceholderUtils;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.person.controller.SavingsAccountController;
import com.evvorix.loyaltyapp.person.model.SavingsAccountModel;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.six.person.model.PersonModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CartFragment extends BaseFragment {

    private static final String TAG = "CartFragment";
    /**
     * Name of the private SharedPreferences file in which the order button removes a key made of
     * the cart id and partner id before an order starts.
     */
    private static final String PREFS_NAME = "Cart";
    protected ProgressBar mProgressBar;
    /**
     * Optional view: findViewById gives null when the layout lacks it, so every use checks for
     * null. Once set as the list's empty view, the ListView shows it when the adapter has no rows.
     */
    protected View mEmptyView;
    protected ListView mListView;
    
    protected CartController mCartController;
    protected CartAdapter mCartAdapter;
    /**
     * Last cart delivered by CartControllerHandler. The adapter, the order-limit check and the
     * order button's click handler all read it, and it is replaced on each reload.
     */
    protected CartModel mCart;
    protected ProductController mProductController;
    protected PersonController mPersonController;

    protected SavingsAccountController mSavingsAccountController;
    /**
     * Set only when the savings account request succeeds; while it is null the order button skips
     * the points-balance check.
     */
    protected SavingsAccountModel mSavingsAccount;

    protected NumberFormat mEuroFormat = Utils.getEuroFormatter();
    protected NumberFormat mPointFormat = Utils.getPointsFormatter();

    /**
     * Created only in onResume for a logged-in user, which is why onPause checks it for null.
     */
    protected OrderController mOrderController;

    /**
     * Work queue for the order-limit check: filled by checkMaxOrders and drained from the front by
     * checkMaxOrdersCompleted, one product per request.
     */
    protected ArrayList<ProductModel> mProductsToCheckForMaxOrderCount;
    /**
     * Ids of products whose order count has reached their limit; rebuilt only by checkMaxOrders
     * and read by bindMaxOrderCheck when rows are bound.
     */
    protected ArrayList<String> mProductsExceededMaxOrderCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.shop_cart_fragment, container, false);

        // Initialize UI
        mProgressBar = v.findViewById(R.id.la_shop_cart_progressbar);
        mListView = v.findViewById(R.id.la_shop_cart_list_listview);
        mEmptyView = v.findViewById(R.id.la_shop_cart_empty_layout);

        if(mEmptyView != null) {
            mListView.setEmptyView(mEmptyView);
        }

        // Initialize controllers
        mSavingsAccountController = new SavingsAccountController(getActivity());
        mProductController = new ProductController(getActivity());
        mPersonController = new PersonController(getActivity(), new ErrorLocalization());
        mCartController = new CartController(getActivity());
        // Initialize adapter
        mCartAdapter = new CartAdapter();
        // Both lists are created once per view and only cleared afterwards, so their contents
        // carry over between reloads until checkMaxOrders clears them.
        mProductsToCheckForMaxOrderCount = new ArrayList<>();
        mProductsExceededMaxOrderCount = new ArrayList<>();

        return v;
    }

    @Override
    public void onResume() {

        super.onResume();

        if(Account.isLoggedIn(getActivity())){
            mOrderController = new OrderController(getActivity());
            // If the server reports a pending order, the user is sent to PendingOrderActivity
            // instead of staying on the cart.
            mOrderController.checkPendingOrders(new OrderController.CheckPendingOrdersListener() {
                @Override
                public void hasPendingOrder(OrderModel order) {
                    Intent intent = new Intent(getActivity(), PendingOrderActivity.class);
                    startActivity(LinkingFactory.getIntent(getActivity(), intent));
                }
            });
        }

        // Show progressbar, hide list
        if(mEmptyView != null) {
            // The progress bar stays visible and the list hidden until the load chain ends in
            // CartControllerHandler or checkMaxOrdersCompleted.
            mEmptyView.setVisibility(View.INVISIBLE);
        }
        mProgressBar.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.INVISIBLE);

        // Load cart
        mCartController.loadShoppingCart(new CartControllerHandler());
    }

    @Override
    protected void onScreenViewEvent() {
        // Screen-view analytics event with fixed category values for this screen.
        HashMap<String, String> customValues = new HashMap<>();
        customValues.put("screenCategory1", "Eurosparen");
        customValues.put("screenCategory2", "Winkelwagen");
        customValues.put("screenCategory3", "Overview");
        customValues.put("contentValue1", "Spaarshop");
        MeasureFactory.screenView(getContext(), R.string.ga_shop_cart, customValues);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop callbacks
        mCartController.stop();
        mProductController.stop();
        mPersonController.stop();
        if(mOrderController != null) {
            mOrderController.stop();
        }
    }

    // Called every time the cart is loaded
    protected class CartControllerHandler implements CartController.GetCartControllerListener {

        @Override
        public void onFailed(String error) {
            // Hide progressbar
            mProgressBar.setVisibility(View.INVISIBLE);
            // On failure only the progress bar is hidden; the list stays invisible until a later
            // load succeeds.
            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCompleted(CartModel cart) {
            mCart = cart;
            // A logged-in user continues to the savings account and the order-limit check, which
            // reveal the list when done. A guest sees the cart at once, with no limit check,
            // because no savings account is fetched on this path.
            if(Account.isLoggedIn(getActivity())) {
                mSavingsAccountController.getSavingsAccount(new SavingsAccountControllerListener());
            } else {
                if(mEmptyView != null) {
                    mEmptyView.setVisibility(View.VISIBLE);
                }
                // Setting the adapter here rebinds all rows from the new mCart.
                mListView.setAdapter(mCartAdapter);
                mListView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
                mListView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Last step before the order-limit check. It stores the savings account that the order buttons
     * use for their points check.
     */
    protected class SavingsAccountControllerListener implements SavingsAccountController.SavingsAccountListener {

        @Override
        public void onModuleNotActive(String message) {
            // Every outcome, including failure and an inactive module, goes on to checkMaxOrders
            // so the list is still revealed. On failure mSavingsAccount keeps its previous value.
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            checkMaxOrders();
        }

        @Override
        public void onFailed(String error) {
            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            checkMaxOrders();
        }

        @Override
        public void onCompleted(final SavingsAccountModel model) {
            mSavingsAccount = model;
            checkMaxOrders();
        }
    }

    /**
     * Handles the result of a product's remove button: errors appear as a toast, success reloads
     * the cart.
     */
    protected class ProductRemovedListener implements CartController.CartControllerListener {

        @Override
        public void onFailed(String error) {
            // Skips the callback if it arrives after the fragment was detached, when getActivity()
            // is null.
            if(!isAdded() || getActivity() == null) {
                return;
            }
            // Hide progressbar
            mProgressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCompleted() {
            if(!isAdded()){
                return;
            }

            // Hides the progress bar shown by the remove button, then reloads the cart so rows and
            // totals are rebuilt from the server's state.
            mProgressBar.setVisibility(View.INVISIBLE);
            mCartController.loadShoppingCart(new CartControllerHandler());
        }
    }

    protected class ProductEditListener implements CartController.CartControllerListener {

        @Override
        public void onFailed(String error) {
            // A failed quantity change shows an alert dialog. The cart is not reloaded, so the row
            // keeps showing the chosen quantity.
            final CustomDialog dialog = (CustomDialog)LinkingFactory.getDialog(getActivity(), new CustomDialog());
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

        @Override
        public void onCompleted() {
            // Update UI
            mCartController.loadShoppingCart(new CartControllerHandler());
        }
    }

    /**
     * One row per partner in mCart; while mCart is null the adapter reports no rows.
     */
    protected class CartAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mCart == null ? 0 : mCart.getPartnerCount();
        }

        @Override
        public Object getItem(int i) {
            if(mCart == null || mCart.getPartnerCount() <= i) {
                return null;
            }
            return mCart.getPartnerByIndex(i);
        }

        @Override
        public long getItemId(int i) {
            if(mCart == null || mCart.getPartnerCount() <= i) {
                return 0;
            }
            // The partner entry's hashCode serves as the row id, and 0 is returned for
            // out-of-range positions.
            return mCart.getPartnerByIndex(i).hashCode();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Rows are not selectable; the buttons, spinners and links inside each row handle
            // their own clicks.
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
            return false;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // getView is only reached for positions below getCount, so mCart is set here.
            final CartPartnerModel cartPartner = mCart.getPartnerByIndex(i);
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            // A fresh row is inflated every time instead of reusing the recycled view.
            // bindProductsOverview appends product views to the inner list, so a reused row would
            // keep the products of its previous partner.
            view = layoutInflater.inflate(R.layout.shop_cart_item, viewGroup, false);

            // Set title
            TextView titleTextView = view.findViewById(R.id.la_shop_cart_item_title);
            titleTextView.setText(String.format(getActivity().getString(R.string.la_shop_cart_je_bestelt_bij__), cartPartner.partner.getName()));

            // Set product list
            LinearLayout productListLayout = view.findViewById(R.id.la_shop_cart_item_product_list);
            for(int j = 0; j < cartPartner.products.size(); j++) {
                CartProductModel cartProduct = cartPartner.products.get(j);
                boolean last = j == cartPartner.products.size() - 1;
                bindProductsOverview(cartPartner, cartProduct, layoutInflater, productListLayout, last);
            }

            // Filled in by bindSummary and then read for the button, so bindSummary must run
            // before bindButtonInteraction.
            CartPartnerPrice cartPrice = new CartPartnerPrice();

            // Set summary
            bindSummary(view, cartPartner, cartPrice);

            // Check if max orders
            boolean hasExeededMaxOrders = bindMaxOrderCheck(view, cartPartner);

            // Set order button
            bindButtonInteraction(view, cartPartner, hasExeededMaxOrders,
                    cartPrice.totalPriceEuros, cartPrice.areAllVoucher, cartPrice.totalPricePoints);

            return view;
        }

        /**
         * Inflates one product view and binds its image, brand, name, delivery text, remove
         * button, quantity spinner and prices, then appends it to the partner's product list.
         */
        protected void bindProductsOverview(CartPartnerModel cartPartner, CartProductModel cartProduct, LayoutInflater layoutInflater, LinearLayout layout, boolean last) {
            // inflate the view
            View v = layoutInflater.inflate(R.layout.shop_cart_item_product, layout, false);

            // Set image
            RoundedImageView thumbnailImageView = v.findViewById(R.id.la_shop_cart_item_product_image);

            // Set placeholder image
            Drawable placeholderDrawable = PlaceholderUtils.getPlaceholderDrawable(getContext());
            // The placeholder stays when the product has no images; otherwise only the first image
            // URL is loaded.
            thumbnailImageView.setImageDrawable(placeholderDrawable);

            // Load real image
            if(cartProduct.getProduct().getImagesCount() > 0) {
                ImageLoader imageLoader = RequestManager.getImageLoader(getActivity());
                thumbnailImageView.setImageUrl(cartProduct.getProduct().getImages().get(0), imageLoader);
            }

            // Set brand
            if (cartProduct.getProduct().hasBrand() && cartProduct.getProduct().getBrand().getName() != null && !cartProduct.getProduct().getBrand().isNameEmpty()) {
                TextView brandTextView = v.findViewById(R.id.la_shop_cart_item_product_brand);
                brandTextView.setText(cartProduct.getProduct().getBrandsName());
            }

            // Set product name
            TextView nameTextView = v.findViewById(R.id.la_shop_cart_item_product_name);
            nameTextView.setText(cartProduct.getProduct().getName());

            // Set product delivery time
            TextView deliveryTimeTextView = v.findViewById(R.id.la_shop_cart_item_product_deliverytime);
            if (cartProduct.getProduct().isVoucher()) {

                deliveryTimeTextView.setText(getResources().getString(R.string.la_shop_cart_product_voucher_delivery, cartPartner.partner.getName()));
            } else {
                // Specs are a list of maps, and the map whose "property" entry is "deliveryTime"
                // holds the text in its "value" entry. The break ends only the inner loop, so a
                // later matching spec overwrites the text; with no match the view keeps its layout
                // default.
                for (HashMap<String, String> prop : cartProduct.getProduct().getSpecs()) {
                    for (Map.Entry<String, String> stringStringEntry : prop.entrySet()) {

                        if (stringStringEntry.getKey().equals("property") && stringStringEntry.getValue().equals("deliveryTime")) {
                            deliveryTimeTextView.setText(getResources().getString(R.string.la_shop_cart_product_deliverytime, prop.get("value")));
                            break;
                        }
                    }
                }
            }

            // Set remove button
            Button removeButton = v.findViewById(R.id.la_shop_cart_item_product_remove_button);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress bar stays visible until ProductRemovedListener hides it.
                    mProgressBar.setVisibility(View.VISIBLE);
                    MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_shop_cart_remove_product_button);

                    // App tagging event
                    HashMap<String, String> customValues = new HashMap<>();
                    customValues.put("eventCategory", "Spaarshop");
                    customValues.put("eventAction", "RemovefromCart");
                    customValues.put("eventLabel", cartProduct.getProduct().getName());
                    // The event value is the product's minimum euro price, converted from cents to
                    // a decimal string.
                    customValues.put("eventValue", formatAppTaggingPrice(cartProduct.getProduct().getMinPriceEuro()));
                    MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.app_tagging_ga_event, customValues);

                    mCartController.removeProduct(cartProduct.getId(), cartPartner.partner.getId(), new ProductRemovedListener());
                }
            });

            // quantity, euro, points
            bindProductsOverviewQuantity(cartPartner, cartProduct, v);
            bindProductsOverviewPoints(cartProduct, v);
            bindProductsOverviewEuros(cartProduct, v);

            // bind separator visibility
            View productSeparator = v.findViewById(R.id.la_shop_cart_item_product_separator);
            // The last product of a partner gets no separator.
            productSeparator.setVisibility(last ? View.GONE : View.VISIBLE);

            // add view
            layout.addView(v);
        }

        /**
         * Converts cents to a euro string with up to two decimals and no trailing zeros: 1250
         * becomes 12.5 and 1200 becomes 12. The decimal separator follows the default locale.
         */
        private String formatAppTaggingPrice(int cents) {
            DecimalFormat df = new DecimalFormat("#.##");
            return df.format(cents * 0.01f);
        }

        protected void bindProductsOverviewQuantity(CartPartnerModel cartPartner, CartProductModel cartProduct, View v) {
            Spinner quantitySpinner = v.findViewById(R.id.la_shop_cart_item_product_quantity_quantity_spinner);

            final ArrayList<String> quantityList = new ArrayList<>();
            // The options run from 1 to the value of generateMaxNumbers, stored as strings.
            int maxQuantity = generateMaxNumbers(cartProduct);

            for(int i = 1; i <= maxQuantity; i++) {
                quantityList.add("" + i);
            }
            // The item layout comes from a theme attribute, falling back to R.layout.spinner_item
            // when the theme does not set it. The TypedArray is recycled right after use.
            TypedArray a = getActivity().obtainStyledAttributes(new int[]{R.attr.la_shop_cart_item_product_quantity_quantity_spinner_item_layout});
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), a.getResourceId(0, R.layout.spinner_item), android.R.id.text1, quantityList);
            a.recycle();
            adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
            quantitySpinner.setAdapter(adapter);
            // The position is the quantity minus one because the options start at 1;
            // generateMaxNumbers keeps the current quantity inside the list.
            quantitySpinner.setSelection(cartProduct.getQuantity() - 1, true);

            final CartPartnerModel cartPartnerCached = cartPartner;
            final CartProductModel productModel = cartProduct;

            quantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    int currentQuantity = Integer.parseInt(quantityList.get(position));

                    // The listener can fire for the selection set above without any user change.
                    // Comparing with the stored quantity keeps that callback from sending an edit.
                    if (currentQuantity != productModel.getQuantity()) {

                        MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_shop_cart_modify_amount_button);

                        // Disables the selected item view while the edit is in flight; the reload
                        // after a successful edit rebuilds the row.
                        view.setEnabled(false);

                        mCartController.editProduct(productModel.getId(), cartPartnerCached.partner.getId(), currentQuantity, new ProductEditListener());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        /**
         * Upper bound for the quantity spinner: the product's maximum quantity, capped by stock
         * when stock is non-zero, but never below the quantity already in the cart. For max 10,
         * stock 3 and quantity 5, the cap gives 3 and the result is max(3, 5) = 5, so options 1 to
         * 5 are offered.
         */
        private int generateMaxNumbers(CartProductModel cartProduct) {

            ProductModel product = cartProduct.getProduct();

            int maxQuantity = product.getMaxQuantity();

            // A stock of 0 is treated as no stock limit rather than as nothing available.
            if (maxQuantity > product.getStock() && product.getStock() != 0) {
                maxQuantity = product.getStock();
            }

            return Math.max(maxQuantity, cartProduct.getQuantity());
        }

        /**
         * All amounts are integer cents. Product totals use the maximum euro and point prices
         * times quantity. External prices and MSRP are summed the same way, and areAllVoucher
         * stays true only if every product is a voucher.
         */
        protected void bindSummary(View v, CartPartnerModel cartPartner, CartPartnerPrice cartPrice) {

            cartPrice.totalPriceEuros = 0;
            cartPrice.productPriceEuros = 0;
            cartPrice.totalPricePoints = 0;
            cartPrice.areAllVoucher = true;

            // Set product costs
            int totalExternalPayment = 0;
            int totalMsrpCosts = 0;

            for(CartProductModel cartProduct : cartPartner.products) {

                cartPrice.productPriceEuros += cartProduct.getProduct().getMaxPriceEuro() * cartProduct.getQuantity();
                cartPrice.totalPricePoints += cartProduct.getProduct().getMaxPricePoints() * cartProduct.getQuantity();
                totalExternalPayment += cartProduct.getProduct().getExternalPriceEuro() * cartProduct.getQuantity();
                totalMsrpCosts += cartProduct.getProduct().getMsrp() * cartProduct.getQuantity();
                cartPrice.areAllVoucher &= cartProduct.getProduct().isVoucher();
            }

            String productCostsText = mEuroFormat.format(formatToTwoDigits(cartPrice.productPriceEuros));

            TextView subTotalPriceView = v.findViewById(R.id.la_shop_cart_item_summary_sub_total_price);
            subTotalPriceView.setText(productCostsText);

            // Shipping
            int shippingCosts;
            // Shipping, administration and reservation costs are each added to the total only when
            // non-zero and not paid externally. Otherwise their price goes to the external total,
            // where a zero price adds nothing.
            if (cartPartner.shippingCosts.priceIsNotZero() && !cartPartner.shippingCosts.hasExternalPayment()) {
                shippingCosts = cartPartner.shippingCosts.getPrice();
            } else {
                shippingCosts = 0;
                totalExternalPayment += cartPartner.shippingCosts.getPrice();
            }

            // Administrator
            int administratorCosts;
            if (cartPartner.administrationCosts.priceIsNotZero() && !cartPartner.administrationCosts.hasExternalPayment()) {
                administratorCosts = cartPartner.administrationCosts.getPrice();
            } else {
                administratorCosts = 0;
                totalExternalPayment += cartPartner.administrationCosts.getPrice();
            }

            // reservation
            int reservationCosts;
            if (cartPartner.reservationCosts.priceIsNotZero() && !cartPartner.reservationCosts.hasExternalPayment()) {
                reservationCosts = cartPartner.reservationCosts.getPrice();
            } else {
                reservationCosts = 0;
                totalExternalPayment += cartPartner.reservationCosts.getPrice();
            }

            // Set total
            cartPrice.totalPriceEuros = cartPrice.productPriceEuros + shippingCosts + administratorCosts + reservationCosts;

            // Show administrator row if costs
            View administrationRow = v.findViewById(R.id.la_shop_cart_item_summary_administration_row);
            // A row is shown for any non-zero cost, including externally paid ones that are not
            // part of the total.
            if(cartPartner.administrationCosts.priceIsNotZero()) {
                String formattedPrice = mEuroFormat.format(formatToTwoDigits(cartPartner.administrationCosts.getPrice()));
                administrationRow.setVisibility(View.VISIBLE);
                TextView administrationPriceTextView = v.findViewById(R.id.la_shop_cart_item_summary_administration_price);
                administrationPriceTextView.setText(formattedPrice);
            } else {
                administrationRow.setVisibility(View.GONE);
            }

            // Show reservation row if costs
            View reservationRow = v.findViewById(R.id.la_shop_cart_item_summary_reservation_row);
            if(cartPartner.reservationCosts.priceIsNotZero()) {

                reservationRow.setVisibility(View.VISIBLE);
                String formattedPrice = mEuroFormat.format(formatToTwoDigits(cartPartner.reservationCosts.getPrice()));
                TextView reservationPriceTextView = v.findViewById(R.id.la_shop_cart_item_summary_reservation_price);
                reservationPriceTextView.setText(formattedPrice);
            } else {
                reservationRow.setVisibility(View.GONE);
            }

            // Show shipping row if costs
            View shippingRow = v.findViewById(R.id.la_shop_cart_item_summary_shipping_row);
            if(cartPartner.shippingCosts.priceIsNotZero()) {
                shippingRow.setVisibility(View.VISIBLE);

                TextView shippingPriceTextView = v.findViewById(R.id.la_shop_cart_item_summary_shipping_price);
                shippingPriceTextView.setText(mEuroFormat.format(formatToTwoDigits(cartPartner.shippingCosts.getPrice())));
            } else {
                shippingRow.setVisibility(View.GONE);
            }

            // Set total points
            bindSummaryOverviewPoints(cartPrice.totalPricePoints, v);

            // Set partner terms link
            bindSummaryTerms(cartPartner, v);

            // Set remaining euros
            String remainingText = mEuroFormat.format(formatToTwoDigits(cartPrice.totalPriceEuros));
            TextView remainingPriceTextView = v.findViewById(R.id.la_shop_cart_item_summary_remaining_price);
            remainingPriceTextView.setText(remainingText);

            // Set external payment price
            View externalRow = v.findViewById(R.id.la_shop_cart_item_summary_external_row);
            // The external row and its info icon appear only for a positive external amount.
            if(totalExternalPayment > 0) {
                String externalPriceText = mEuroFormat.format(formatToTwoDigits(totalExternalPayment));
                TextView externalPriceTextView = v.findViewById(R.id.la_shop_cart_item_summary_external_price);
                externalPriceTextView.setText(externalPriceText);

                // Show info icon
                bindExternalPaymentsInfo(v);
            } else {
                externalRow.setVisibility(View.GONE);
            }

            // Set price description
            TextView priceDescriptionTextView = v.findViewById(R.id.la_shop_cart_item_price_description);
            // When both amounts are zero, or both are non-zero, the combined points-and-euro
            // description is chosen.
            if(cartPrice.totalPriceEuros == 0 && cartPrice.totalPricePoints != 0) {
                priceDescriptionTextView.setText(R.string.la_shop_cart_item_summary_payment_points);
            } else if(cartPrice.totalPriceEuros != 0 && cartPrice.totalPricePoints == 0) {
                priceDescriptionTextView.setText(R.string.la_shop_cart_item_summary_payment_ideal);
            } else {
                priceDescriptionTextView.setText(R.string.la_shop_cart_item_summary_payment_points_ideal);
            }

            // Savings are MSRP minus what is paid in euros for products, in the app and
            // externally; external costs are included, but in-app shipping, administration and
            // reservation costs and points are not. For an MSRP of 1500 times 2 and products of
            // 1000 with nothing external, the savings are 3000 - 1000 = 2000 cents. A lower MSRP
            // gives a negative value.
            int totalSavings = totalMsrpCosts - (cartPrice.productPriceEuros + totalExternalPayment);

            bindTotalSavingsLabel(v, totalSavings);
        }

        /**
         * Marks a partner row when any of its products is in mProductsExceededMaxOrderCount: it
         * shows the warning text and returns true, which disables the order button. It returns
         * false otherwise.
         */
        protected boolean bindMaxOrderCheck(View v, CartPartnerModel cartPartner) {

            ArrayList<ProductModel> productsExceedingMaxOrderCount = new ArrayList<>();
            for (int i = 0; i < cartPartner.products.size(); i++) {
                ProductModel model = cartPartner.products.get(i).getProduct();
                if (mProductsExceededMaxOrderCount.contains(model.getId())) {
                    productsExceedingMaxOrderCount.add(model);
                }
            }

            if (productsExceedingMaxOrderCount.size() != 0) {

                TextView maxOrdersWarningView = v.findViewById(R.id.la_shop_cart_item_warning);
                maxOrdersWarningView.setVisibility(View.VISIBLE);

                // The warning uses the first name from the person already loaded by
                // mPersonController.
                PersonModel person = mPersonController.getLoadedPerson();

                // A single product gets a sentence with its name and order limit; several products
                // get one line per name, combined into a single message.
                if (productsExceedingMaxOrderCount.size() == 1) {

                    ProductModel product = productsExceedingMaxOrderCount.get(0);
                    String text = getString(R.string.la_shop_cart_item_max_orders_warning, person.getFirstName(), product.getName(), product.getMaxOrders());
                    maxOrdersWarningView.setText(text);
                } else {
                    String text = "";

                    for (int i = 0; i < productsExceedingMaxOrderCount.size(); i++) {
                        ProductModel product = productsExceedingMaxOrderCount.get(i);
                        if (mProductsExceededMaxOrderCount.contains(product.getId())) {
                            text += getString(R.string.la_shop_cart_item_max_orders_warning_multiple_line, product.getName());
                        }
                    }
                    text = getString(R.string.la_shop_cart_item_max_orders_warning_multiple, person.getFirstName(), text);

                    maxOrdersWarningView.setText(text);
                }

                return true;
            }
            return false;
        }

        protected void bindExternalPaymentsInfo(View v) {
            final View infoIcon = v.findViewById(R.id.la_shop_cart_item_summary_external_icon);
            infoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final CustomDialog dialog = (CustomDialog)LinkingFactory.getDialog(getActivity(), new CustomDialog());
                    dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                        @Override
                        public void onClick() {
                            dialog.dismiss();
                        }
                    });
                    dialog.setMessage(getString(R.string.la_shop_cart_item_external_info));
                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                }
            });

            final View infoIconRelativeLayout = (View) infoIcon.getParent();

            // The small icon's hit area is widened by 30 dp on every side through a TouchDelegate
            // on its parent. Posting waits for layout so getHitRect has real bounds, and since a
            // parent holds one TouchDelegate this replaces any set before.
            infoIconRelativeLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Post in the parent's message queue to make sure the parent
                    // lays out its children before we call getHitRect():
                    Rect delegateArea = new Rect();
                    infoIcon.getHitRect(delegateArea);
                    delegateArea.top -= Utils.dpToPixels(getContext(), 30);
                    delegateArea.left -= Utils.dpToPixels(getContext(), 30);
                    delegateArea.right += Utils.dpToPixels(getContext(), 30);
                    delegateArea.bottom += Utils.dpToPixels(getContext(), 30);
                    infoIconRelativeLayout.setTouchDelegate( new TouchDelegate( delegateArea, infoIcon));
                }
            });
        }

        /**
         * Binds the order button: it is disabled and given no listener when a limit is exceeded,
         * and otherwise starts the order or registration flow. The prices are captured at bind
         * time, while mCart is read at click time.
         */
        protected void bindButtonInteraction(View v, final CartPartnerModel cartPartner, boolean hasExceededMaxOrders, final int totalOrderPrice, final boolean allAreVouchers, int totalRequiredPoints) {
            final SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            Button orderButton = v.findViewById(R.id.la_shop_cart_item_order_button);
            TextView maxOrdersWarningView = v.findViewById(R.id.la_shop_cart_item_warning);

            if (hasExceededMaxOrders) {
                orderButton.setEnabled(false);
                return;
            } else {
                orderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_shop_cart_order);

                        // commit writes synchronously, so the key is gone before the next activity
                        // starts.
                        settings.edit().remove(mCart.getId() + "_" + cartPartner.partner.getId()).commit();

                        // Guests are sent to registration instead. OrderActivity receives the
                        // partner id, cart id, total in cents, the voucher flag and the partner's
                        // phone-number flag.
                        if(Account.isLoggedIn(getActivity())) {
                            // Start OrderActivity
                            Intent intent = new Intent(getActivity(), OrderActivity.class);
                            intent.putExtra("partnerId", cartPartner.partner.getId());
                            intent.putExtra("cartId", mCart.getId());
                            intent.putExtra("totalOrderPrice", totalOrderPrice);
                            intent.putExtra("allAreVouchers", allAreVouchers);
                            intent.putExtra("AddPhoneNumberShown", cartPartner.phoneNumberRequired);
                            startActivity(LinkingFactory.getIntent(getActivity(), intent));
                        } else {
                            // Start RegisterActivity
                            Intent intent = new Intent(getActivity(), RegisterActivity.class);
                            startActivity(LinkingFactory.getIntent(getActivity(), intent));
                        }
                    }
                });

                orderButton.setEnabled(true);
                // Points are checked only for a logged-in user with a loaded savings account. A
                // balance below the partner's total points disables the button and shows the
                // points warning in the limit-warning view.
                if(mSavingsAccount != null && mSavingsAccount.getBalance() < totalRequiredPoints && Account.isLoggedIn(getActivity())){
                    orderButton.setEnabled(false);
                    maxOrdersWarningView.setVisibility(View.VISIBLE);
                    maxOrdersWarningView.setText(getResources().getString(R.string.la_shop_cart_item_not_enought_points_warning));
                }
            }
        }
    }

    /**
     * Mutable holder that lets bindSummary hand several totals back to getView; amounts are in
     * cents or points.
     */
    protected class CartPartnerPrice {
        int totalPriceEuros;
        int totalPricePoints;
        int productPriceEuros;

        boolean areAllVoucher;
    }

    /**
     * Rebuilds the order-limit state from mCart, which must already be set. Products with
     * getMaxOrders() equal to 0 are not queued, and a product is queued once for each time it
     * appears in the cart.
     */
    protected void checkMaxOrders() {
        mProductsToCheckForMaxOrderCount.clear();
        mProductsExceededMaxOrderCount.clear();

        for(int i = 0; i < mCart.getPartnerCount(); i++) {
            CartPartnerModel cartPartner = mCart.getPartnerByIndex(i);
            for(int j = 0; j < cartPartner.products.size(); j++) {

                CartProductModel cartProduct = cartPartner.products.get(j);
                if(cartProduct.getProduct().getMaxOrders() != 0){
                    mProductsToCheckForMaxOrderCount.add(cartProduct.getProduct());
                }
            }
        }

        checkMaxOrdersCompleted();
    }

    /**
     * Works through the queue one request at a time: each callback, success or failure, calls this
     * method again. The list is shown and the adapter attached only once the queue is empty.
     */
    protected void checkMaxOrdersCompleted() {

        if (mProductsToCheckForMaxOrderCount.size() != 0) {
            final ProductModel product = mProductsToCheckForMaxOrderCount.remove(0);

            mProductController.getOrderCount(new ProductController.OrderCountListener() {
                @Override
                public void onFailed(String message) {
                    // A failed count is reported and the product is left unmarked, so its order
                    // button stays enabled.
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    checkMaxOrdersCompleted();
                }

                @Override
                public void onCompleted(int orderCount) {

                    // A product counts as exceeded once its order count reaches the limit; with a
                    // limit of 2, an order count of 2 already marks it.
                    if (orderCount >= product.getMaxOrders()) {
                        mProductsExceededMaxOrderCount.add(product.getId());
                    }

                    checkMaxOrdersCompleted();
                }
            }, product.getId());
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
            mListView.setVisibility(View.VISIBLE);
            if(mEmptyView != null) {
                mEmptyView.setVisibility(View.VISIBLE);
            }
            // Attaching the adapter here is what first binds the rows after a logged-in load.
            mListView.setAdapter(mCartAdapter);
        }
    }

    protected void bindProductsOverviewPoints(CartProductModel cartProduct, View v) {
        // Points go through the same 0.01 scaling as cents, so 2500 reaches the points formatter
        // as 25.0.
        String pointsText = mPointFormat.format(formatToTwoDigits(cartProduct.getProduct().getMaxPricePoints()));
        TextView pointsTextView = v.findViewById(R.id.la_shop_cart_item_product_quantity_points_text);
        pointsTextView.setText(pointsText);
    }

    protected void bindProductsOverviewEuros(CartProductModel cartProduct, View v) {
        // Shows the unit price, not the price multiplied by quantity.
        String euroText = mEuroFormat.format(formatToTwoDigits(cartProduct.getProduct().getMaxPriceEuro()));

        TextView euroTextView = v.findViewById(R.id.la_shop_cart_item_product_quantity_euro_text);
        euroTextView.setText(euroText);
    }

    /**
     * Receives the partner's summed points and applies the same 0.01 scaling as the per-product
     * points.
     */
    protected void bindSummaryOverviewPoints(int cartMaxPricePoints, View v) {
        String pointsText = mPointFormat.format(formatToTwoDigits(cartMaxPricePoints));
        TextView pointsTextView = v.findViewById(R.id.la_shop_cart_item_summary_points_price);
        pointsTextView.setText(pointsText);
    }

    /**
     * The link covers the first occurrence of the placeholder inside the formatted sentence, so
     * the sentence format must contain it. LinkMovementMethod is needed for the ClickableSpan to
     * react to taps.
     */
    protected void bindSummaryTerms(CartPartnerModel cartPartner, View v) {
        TextView termsTextView = v.findViewById(R.id.la_shop_cart_item_summary_terms_text);

        // Create a link to the Partner Terms page
        final CartPartnerModel cartPartnerModel = cartPartner;
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PartnerTermsActivity.class);
                intent.putExtra("partnerId", cartPartnerModel.partner.getId());
                startActivity(LinkingFactory.getIntent(getActivity(), intent));
            }
        };

        String linkPlaceHolder = getString(R.string.la_shop_cart_item_summary_agreements_partner);
        String baseText = getString(R.string.la_shop_cart_item_summary_agreements, linkPlaceHolder);
        int linkStart = baseText.indexOf(linkPlaceHolder);
        int linkEnd = linkStart + linkPlaceHolder.length();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(baseText);
        spannableStringBuilder.setSpan(clickableSpan, linkStart, linkEnd, 0);
        termsTextView.setText(spannableStringBuilder);
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The formatted savings amount is found in the sentence with indexOf and made bold, so it must
     * appear word for word in the formatted string.
     */
    protected void bindTotalSavingsLabel(View v, int totalSavings) {
        TextView savingsTextView = v.findViewById(R.id.la_shop_cart_item_total_savings_label);
        String savingsText = mEuroFormat.format(formatToTwoDigits(totalSavings));
        String fullText = getString(R.string.la_shop_cart_total_savings, savingsText);

        int startIndex = fullText.indexOf(savingsText);
        int stopIndex = startIndex + savingsText.length();


        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(fullText);
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), startIndex, stopIndex, 0);
        savingsTextView.setText(spannableStringBuilder);
    }

    /**
     * Converts integer cents to a float in euros for the formatters: 1395 becomes 13.95.
     */
    private float formatToTwoDigits(int cents) {
        return cents * 0.01f;
    }
}
