/*
 * Shows one shop product and its variants, and lets the user add a variant to the cart. The
 * product id and category come from saved state or intent extras, and a preloaded product from the
 * intent fills name, brand and images at once for the shared-element transition. The full list is
 * loaded through ProductController, after the enter transition when there is one. Its first entry
 * stands for the product as a whole and the rest are variants; the selected entry drives
 * description, prices, special-deal countdown and an availability state that either shows the
 * add-to-cart button or a warning. Controllers and the countdown are stopped in onStop.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.transition.Transition;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evvorix.lastdlib.ImageCarousel;
import com.evvorix.lastdlib.Modules;
import com.evvorix.lastdlib.Utils;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.six.person.model.PersonModel;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.DateUtils;
import com.evvorix.stdlib.HtmlTextView;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.StylingUtils;
import com.evvorix.stdlib.volley.RequestManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ProductDetailActivity extends BaseActivity {
	
	private static String TAG = "ProductDetailActivity";
	
	protected static final int AVAILABLE = 0x00;
	protected static final int NOT_AVAILABLE = AVAILABLE + 0x01;
	protected static final int MAX_ORDER_COUNT_EXCEEDED = NOT_AVAILABLE + 0x01;
	protected static final int INSUFFICIENT_FUNDS = MAX_ORDER_COUNT_EXCEEDED + 0x01;

	/**
	 * Marks int parameters meant to hold one of the four state constants; with source retention it
	 * is dropped at compile time and checks nothing by itself.
	 */
	@Retention(RetentionPolicy.SOURCE)
	protected @interface State {}
	
	/**
	 * The id of the product
	 */
	public static String PRODUCT_ID_TAG = "productId";
	
	/**
	 * The selected category
	 */
	public static String PRODUCT_CATEGORY_TAG = "category";
	
	/**
	 * If product has been selected on the main list
	 * Load it from intent extra
	 */
	public static String PRODUCT_TAG = "product";
	
	protected FloatingActionButton mAddToCartFAB;
	protected TextView mNameTextView;
	protected TextView mPartnerNameTextView;
	protected TextView mBrandTextView;
	protected TextView mWarning;
	protected TextView mDeliveryTimeTextView;
	protected Button mPartnerTermsButton;
	protected ImageCarousel mCarousel;
	protected HtmlTextView mDescription;
	protected Spinner mVariantSpinner;
	protected View mSpecialDealLayout;
	protected ViewGroup mContentLayout;
	/**
	 * Delays showing the add-to-cart button; its pending runnable is removed at every state
	 * change.
	 */
	protected Handler mShowHandler = new Handler();
	/**
	 * Created only once a selected variant carries a special-deal label, so it stays null for
	 * products without one.
	 */
	protected Handler mCountDownHandler;
	protected Runnable mCountDownRunnable;
	protected ProgressBar mProgressBar;
	protected ProductController mProductController;
	protected PersonController mPersonController;
	protected CartController mCartController;
	protected String mProductId;
	protected String mCategory;
	/**
	 * Built from the controller result: index 0 is the whole product, used for its name in tagging
	 * and reviews, and indexes 1 and up are the variants.
	 */
	protected ArrayList<ProductModel> mProductList;
	protected ProductModel mSelectedProduct;
	/**
	 * Index into mProductList; 0 means no variant has been chosen yet when there is more than one.
	 */
	protected int mVariantIndex;
	/**
	 * True only while a shared-element enter transition is still pending, which defers the product
	 * load.
	 */
	protected boolean mHasTransition;
	
	/**
	 * Posted 600 ms after the AVAILABLE state is set, so the button appears with a short delay.
	 */
	protected Runnable mShowRunnable = new Runnable() {
		@Override
		public void run() {
			mAddToCartFAB.show();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.shop_product_detail_activity);
		mProductController = new ProductController(this);
		mCartController = new CartController(this);
		
		// product id
		if(savedInstanceState != null && savedInstanceState.containsKey(PRODUCT_ID_TAG)) {
			// Saved state is checked before the intent, so a recreated activity keeps the id it
			// saved in onSaveInstanceState.
			mProductId = savedInstanceState.getString(PRODUCT_ID_TAG);
		} else if(getIntent().hasExtra(PRODUCT_ID_TAG)) {
			mProductId = getIntent().getStringExtra(PRODUCT_ID_TAG);
		}
		
		// category
		if(savedInstanceState != null && savedInstanceState.containsKey(PRODUCT_CATEGORY_TAG)) {
			mCategory = savedInstanceState.getString(PRODUCT_CATEGORY_TAG);
		} else if(getIntent().hasExtra(PRODUCT_CATEGORY_TAG)) {
			mCategory = getIntent().getStringExtra(PRODUCT_CATEGORY_TAG);
		}
				
		// preloaded product
		ProductModel product = null;
		// Read after the saved state and the intent extra, so a preloaded product's id overrides
		// both.
		if(getIntent().hasExtra(PRODUCT_TAG)) {
			product = (ProductModel) getIntent().getParcelableExtra(PRODUCT_TAG);
			if(product != null) { mProductId = product.getId(); }
		}
		
		// find views
		mProgressBar = (ProgressBar) findViewById(R.id.la_shop_product_detail_progress_bar);
		// Stays visible until updateUserInteraction(true) runs after a successful load.
		mProgressBar.setVisibility(View.VISIBLE);
		mContentLayout = (ViewGroup) findViewById(R.id.la_shop_product_detail_content_layout);
		// carousel
		mCarousel = (ImageCarousel) findViewById(R.id.la_shop_product_detail_carousel);
		mCarousel.hideIndicator(true);
		mAddToCartFAB = (FloatingActionButton) findViewById(R.id.la_shop_product_detail_fab);
		
		// heading
		mBrandTextView = (TextView) findViewById(R.id.la_shop_product_detail_brand);
		mNameTextView = (TextView) findViewById(R.id.la_shop_product_detail_name);
		mPartnerNameTextView = (TextView) findViewById(R.id.la_shop_product_detail_partner_name);
		mWarning = (TextView) findViewById(R.id.la_shop_product_detail_warning);
		
		// special deals
		mSpecialDealLayout = findViewById(R.id.la_shop_product_detail_special_deal_include);
		// The special-deal block is shown again only by bindSpecialDealLayout with a parsed
		// closing time.
		mSpecialDealLayout.setVisibility(View.GONE); // default
		
		// spinner with names
		mVariantSpinner = (Spinner) findViewById(R.id.la_shop_product_detail_variant_spinner);
		
		// delivery time
		mDeliveryTimeTextView = (TextView) findViewById(R.id.la_shop_product_detail_deliverytime);
		
		// description
		mDescription = (HtmlTextView) findViewById(R.id.la_shop_product_detail_description);
		
		// partner terms button
		mPartnerTermsButton = (Button) findViewById(R.id.la_shop_product_detail_partner_terms_button);
		
		// The button stays hidden until updateProductState reaches AVAILABLE.
		mAddToCartFAB.hide();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();

		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			StylingUtils.styleHomeAsUpIndicator(ab, this);
		}
		
		if(product != null) {
			// Binds name, brand and images before any network load, so the shared elements have
			// content while the transition runs.
			bindMinimalTransitionView(product);
		}
		
		mHasTransition = false;
		// Transition names are built as "brand_<position>" and "name_<position>" from the
		// "position" extra, and only set from API 21, where shared-element transitions exist.
		if(Build.VERSION.SDK_INT >= 21) {
			// check for card set name and brand
			if(getIntent().hasExtra("position")) {
				String position = getIntent().getStringExtra("position");
				mBrandTextView.setTransitionName(String.format("brand_%s", position));
				mNameTextView.setTransitionName(String.format("name_%s", position));
				// A recreated activity gets no enter transition, so it loads at once.
				mHasTransition = savedInstanceState == null;
			}
		}
	}

	/**
	 * Loading starts here rather than in onCreate, so it runs again whenever the activity returns
	 * to the foreground.
	 */
	@Override
	protected void onStart() {		
		super.onStart();
		if(Build.VERSION.SDK_INT < 21) {		
			mProductController.loadProductDetail(new ProductControllerListener(), mProductId);
		} else {
			// When a listener was attached, the load waits for the transition to end or be
			// cancelled; otherwise it starts at once.
			if(!addTransitionListener()) {
				mProductController.loadProductDetail(new ProductControllerListener(), mProductId);
			}
		}
	}
	
	/**
	 * Disabling shows the progress bar and locks the spinner, button and terms link, so no second
	 * request starts while one is pending.
	 */
	protected void updateUserInteraction(boolean enabled) {
		mProgressBar.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
		mVariantSpinner.setEnabled(enabled);
		mAddToCartFAB.setEnabled(enabled);
		mPartnerTermsButton.setEnabled(enabled);
	}
    
    /**
     * Called only on API 21 and above. It returns false when there is no transition name, no
     * enter transition, or the enter transition has already ended.
     */
    private boolean addTransitionListener() {
    	Transition trans = getWindow().getSharedElementEnterTransition();
    	if(mHasTransition && trans != null) {
        	trans.addListener(new Transition.TransitionListener() {
				@Override
				public void onTransitionStart(Transition transition) {
				}

				@Override
				public void onTransitionEnd(Transition transition) {
					// Both end and cancel clear the flag, load and remove this listener, so the
					// load runs once and later onStart calls take the direct path.
					mHasTransition = false;
					mProductController.loadProductDetail(new ProductControllerListener(), mProductId);
					transition.removeListener(this);
				}

				@Override
				public void onTransitionCancel(Transition transition) {
					mHasTransition = false;
					mProductController.loadProductDetail(new ProductControllerListener(), mProductId);
					transition.removeListener(this);
				}

				@Override
				public void onTransitionPause(Transition transition) {
				}

				@Override
				public void onTransitionResume(Transition transition) {
				}
        	});
        	return true;
    	}
    	return false;
    }

	@Override
	protected void onStop() {
		super.onStop();
		
		// Each controller is stopped, and pending countdown ticks are dropped, so no callback
		// touches the views after the activity stops.
		if(mProductController != null) {
			mProductController.stop();
		}
		if(mPersonController != null) {
			mPersonController.stop();
		}
		if(mCartController != null) {
			mCartController.stop();
		}
		
		if(mCountDownHandler != null) {
			mCountDownHandler.removeCallbacksAndMessages(null);
		}
	}
	
	/**
	 * Binds only what the shared elements need; images are set only when the product has any.
	 */
	public void bindMinimalTransitionView(ProductModel product) {
		setNameValue(product);
		setBrandValue(product);
		if(mCarousel != null && product.getImagesCount() > 0) {
			mCarousel.setImageList(product.getImages());
		}
	}
	
	protected void setBrandValue(ProductModel product) {
		if(mBrandTextView != null) {
			if(product.hasBrand() && !TextUtils.isEmpty(product.getBrandsName())) {
				// The text is replaced only when it differs, so rebinding the same product leaves
				// the text untouched.
				if(!mBrandTextView.getText().equals(product.getBrandsName())) {
					mBrandTextView.setText(product.getBrandsName());
				}
				mBrandTextView.setVisibility(View.VISIBLE);
			} else {
				mBrandTextView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Compares against the current text before setting it, as setBrandValue does.
	 */
	protected void setNameValue(ProductModel product) {
		if(mNameTextView != null) {
			if(!mNameTextView.getText().equals(product.getName())) {
				mNameTextView.setText(product.getName());				
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    // Only id and category are saved; the product list itself is loaded again after
	    // recreation.
	    savedInstanceState.putString(PRODUCT_ID_TAG, mProductId);
	    savedInstanceState.putString(PRODUCT_CATEGORY_TAG, mCategory);
	}
	
	/**
	 * Turns a cent amount into euros with at most two decimals, using the default locale's
	 * separator: 1250 becomes 12.5 and 1999 becomes 19.99.
	 */
	private String formatAppTaggingPrice(int price){
		DecimalFormat df = new DecimalFormat("#.##");
		float result = price * 0.01f;
		return df.format(result);
	}
	
	/**
	 * Needs mSelectedProduct and mProductList to be set, so it is called only from the load
	 * callback after updateSelectedProduct.
	 */
	protected void sendScreenView() {
		HashMap<String, String> params = new HashMap<>();
		
		// eventCategory eventAction eventLabel eventValue
		params = new HashMap<>();
		params.put("eventCategory", "Spaarshop");
		params.put("eventAction", "DetailView");
		params.put("eventLabel", mSelectedProduct.getName());
		params.put("eventValue", formatAppTaggingPrice(mSelectedProduct.getMinPriceEuro()));
		params.put("productCategory1", "Other Products");
		// Category labels are lowercased with spaces replaced by underscores, so "Garden Set"
		// becomes "garden_set".
		params.put("productCategory2", mProductList.get(0).getName().replaceAll(" ", "_").toLowerCase());
		params.put("productCategory3", mProductList.get(mVariantIndex).getName().replaceAll(" ", "_").toLowerCase());
		MeasureFactory.uiInteraction(this, MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.app_tagging_ga_event, params);
		
		//Tagging event
		HashMap<String, String> params4NewEvent = new HashMap<String,String>();
		params4NewEvent.put("item_id", mSelectedProduct.getId());
		params4NewEvent.put("item_name", mSelectedProduct.getName());
		// The variant field takes the name of entry 0 here, while sendAddToCartEvent takes the
		// selected entry's name.
		params4NewEvent.put("item_variant", mProductList.get(0).getName());
		params4NewEvent.put("item_category", "");
		// "value" is the suggested retail price and "price" the lowest euro price, both converted
		// from cents.
		params4NewEvent.put("value", formatAppTaggingPrice(mSelectedProduct.getMsrp()));
		params4NewEvent.put("price", formatAppTaggingPrice(mSelectedProduct.getMinPriceEuro()));
		params4NewEvent.put("currency", "EUR");		
		MeasureFactory.uiInteraction(this, MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.app_tagging_view_item, params4NewEvent);
		
	}
	
	protected void sendVariantScreenView() {
		HashMap<String, String> params = new HashMap<>();
		// screenCategory1 screenCategory2 screenCategory3 contentValue1 contentValue2 contentValue3 contentTitle
		params.put("screenCategory1", "Eurosparen");
		params.put("screenCategory2", "Spaarshop");
		params.put("screenCategory3", mProductList.get(mVariantIndex).getName());
		params.put("contentValue1", "Spaarshop");
		params.put("contentValue2", mProductList.get(mVariantIndex).getBrandsName());
		// contentValue3 is put only when the variant has a partner, so the map may lack that key.
		if(mProductList.get(mVariantIndex).getPartner() != null) {
			params.put("contentValue3", mProductList.get(mVariantIndex).getPartner().getName());
		}
		params.put("productCategory1", "Other products");
		params.put("productCategory2", mProductList.get(0).getName().replaceAll(" ", "_").toLowerCase());
		params.put("productCategory3", mProductList.get(mVariantIndex).getName().replaceAll(" ", "_").toLowerCase());
		params.put("contentTitle", mProductList.get(mVariantIndex).getName());
		MeasureFactory.screenView(this, R.string.ga_shop_product__, params);
	}
	
	/**
	 * Rebinds every part of the screen from the entry at mVariantIndex and then decides its
	 * availability state.
	 */
	protected void updateSelectedProduct() {
		// update selected member variable
		if(mProductList != null) {
			 // If the list is not loaded yet, the previous mSelectedProduct is kept.
			 mSelectedProduct = mProductList.get(mVariantIndex);
		}
		// description
		if(mDescription != null) {
			// Short and full description are joined with two HTML line breaks.
			mDescription.setHtmlFromString(mSelectedProduct.getShortDescription() + "<br /><br />" + mSelectedProduct.getDescription());
		}
		// carousel
		if(mSelectedProduct.hasImages()) {
			// Images are replaced only when the variant has some, so otherwise the previous images
			// stay.
			mCarousel.setImageList(mSelectedProduct.getImages());
		}
		// brand
		setBrandValue(mSelectedProduct);
		// name
		setNameValue(mSelectedProduct);
		// partner name
		if(mSelectedProduct.hasPartner() && !TextUtils.isEmpty(mSelectedProduct.getPartner().getName())) {
			mPartnerNameTextView.setVisibility(View.VISIBLE);
			mPartnerNameTextView.setText(getString(R.string.la_shop_product_partner_name, mSelectedProduct.getPartner().getName()));
		} else {
			mPartnerNameTextView.setVisibility(View.GONE);
		}
		// price
		bindPriceLayout(mSelectedProduct);
		// special deal
		if(mCountDownHandler != null) {
			// The previous variant's countdown is cancelled before the layout is hidden, so a
			// stale tick cannot show the block again.
			mCountDownHandler.removeCallbacksAndMessages(null);
		}
		mSpecialDealLayout.setVisibility(View.GONE);
		if(mSelectedProduct.hasLabelByKey("specialDealOffline")) {
		    Date closingTime = null;

			// The label is parsed as a timestamp with a literal Z, interpreted in GMT; on a parse
			// error closingTime stays null and the deal block stays hidden.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				closingTime = sdf.parse(mSelectedProduct.getLabelByKey("specialDealOffline"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// bind special deal
			if(mCountDownHandler == null) {
				mCountDownHandler = new Handler();
			}
			bindSpecialDealLayout(closingTime);
		}
		// delivery time
		if(mSelectedProduct.isVoucher()) {
			mDeliveryTimeTextView.setText(getResources().getString(R.string.la_shop_product_detail_voucher_delivery, mSelectedProduct.getPartner().getName()));
		} else {
			// Specs are maps with "property" and "value" keys. The break only leaves the inner
			// loop, so when two specs are deliveryTime the later one wins; when none match, the
			// earlier text stays.
			for(HashMap<String, String> entry : mSelectedProduct.getSpecs()) {
				for(Map.Entry<String, String> e : entry.entrySet()) {
					if(e.getKey().equals("property")) {
						if(e.getValue().equals("deliveryTime")) {
							mDeliveryTimeTextView.setText(getResources().getString( R.string.la_shop_product_detail_deliverytime, entry.get("value")));
							break;
						}
					}
				}
			}
		}
		
		// price too low or order count exceeded
		if(Account.isLoggedIn(this)) {
			if (MenuCountItemHelper.getCount(this, MenuCountItemHelper.POINTS) < mSelectedProduct.getMinPricePoints()) {
				updateProductState(ProductDetailActivity.INSUFFICIENT_FUNDS);
			} else if(mSelectedProduct.getMaxOrders() != 0) {
				// With an order limit, the state is set later by OrderCountHandler when the count
				// arrives.
				mProductController.getOrderCount(new OrderCountHandler(), mSelectedProduct.getId());
			} else { // default
				updateProductState(mSelectedProduct.isAvailable() ? ProductDetailActivity.AVAILABLE : ProductDetailActivity.NOT_AVAILABLE);
			}
		} else { // default
			updateProductState(mSelectedProduct.isAvailable() ? ProductDetailActivity.AVAILABLE : ProductDetailActivity.NOT_AVAILABLE);
		}
	}
	
	/**
	 * Prices are in cents. Equal minimum and maximum euro prices show the retail price and the
	 * single price; otherwise the retail price is hidden and the minimum price is shown as a
	 * "from" price, e.g. 1999 to 2499 gives a from-price of 19.99.
	 */
	protected void bindPriceLayout(ProductModel product) {
		TextView originPriceEuro = (TextView) findViewById(R.id.la_shop_product_detail_msrp_price_euro);
		TextView priceEuro = (TextView) findViewById(R.id.la_shop_product_detail_price_euro);
		TextView pricePoints = (TextView) findViewById(R.id.la_shop_product_detail_price_points);
		RoundedImageView discount = (RoundedImageView) findViewById(R.id.la_shop_product_detail_discount_image);
		
		final NumberFormat euroFormatter = Utils.getEuroFormatter();
		NumberFormat pointsFormatter = Utils.getPointsFormatter();
		
		if(product.getMaxPriceEuro() == product.getMinPriceEuro()) {
			originPriceEuro.setText(euroFormatter.format(product.getMsrp() * .01f));
			originPriceEuro.setVisibility(View.VISIBLE);
			priceEuro.setText(euroFormatter.format(product.getMinPriceEuro() * .01f));
		} else {
			originPriceEuro.setVisibility(View.GONE);
			priceEuro.setText(getString(R.string.la_shop_product_detail_euro_from, euroFormatter.format(product.getMinPriceEuro() * .01f)));
		}
		
		// Points are taken from the maximum point price divided by 100, so 150000 is formatted as
		// 1500.
		String pointsOutput = pointsFormatter.format(product.getMaxPricePoints() * .01f);
		pricePoints.setText(String.format(getResources().getString(R.string.la_shop___spaarpunten), pointsOutput));		
		
		if(discount != null) {
			// The discount badge image is loaded from the URL in the "discount" label.
			discount.setImageUrl(product.getLabelByKey("discount"), RequestManager.getImageLoader(this));
		}
		
	}
	
	/**
	 * Needs mCountDownHandler to exist; updateSelectedProduct creates it before calling here.
	 */
	protected void bindSpecialDealLayout(Date closingTime) {
		if(closingTime != null) {
			mSpecialDealLayout.setVisibility(View.VISIBLE);
			 
			final TextView tv = (TextView) mSpecialDealLayout.findViewById(R.id.shop_product_special_deal_label);
			final Date date = closingTime;
			mCountDownRunnable = new Runnable() {
				@Override
				public void run() {
					// Ticks once a second, starting one second after binding. Once the closing
					// time has passed it shows zero days and "00:00:00" and stops reposting.
					tv.setText(getResources().getString( R.string.la_shop_product_detail_special_deal_time_left, DateUtils.daysFromNow(date), DateUtils.timeFromNow(date)));
					if(date.getTime() <= System.currentTimeMillis()) {
						tv.setText(getResources().getString( R.string.la_shop_product_detail_special_deal_time_left, "0", "00:00:00"));						
					} else {
						mCountDownHandler.postDelayed(this, 1000);
					}
				}
			};
			
			mCountDownHandler.postDelayed(mCountDownRunnable, 1000);
		}
	}
	
	protected void bindWarningMaxOrderCountExeeded(String firstName, String product, int value) {
		mWarning.setText(getString(R.string.la_shop_product_detail_max_order_count_warning, firstName, product, value));
		mWarning.setVisibility(View.VISIBLE);
	}
	
	protected void bindWarningInsufficientFunds(int points, int minimum) {
		// The shortfall is in cents of points: 500 points against a minimum of 1200 gives 700 /
		// 100 = 7.0 before formatting.
		double pointsRequired = minimum - points;
		pointsRequired = pointsRequired / 100.0;
		NumberFormat pointsFormatter = Utils.getPointsFormatter();
		mWarning.setText(getString(R.string.la_shop_product_detail_insufficient_funds, pointsFormatter.format(pointsRequired)));
		mWarning.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Implements click listener for spinner
	 */
	protected class NameSpinnerHandler implements AdapterView.OnItemSelectedListener  {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Selecting index 0 selects the whole-product entry, which leaves the add-to-cart
			// button asking for a variant.
			mVariantIndex = position;
			updateSelectedProduct();
			sendVariantScreenView();
			
			MeasureFactory.uiInteraction(ProductDetailActivity.this, MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_shop_product_variant_button);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			// nothing for now
			
		}
		
	}
	
	/**
	 * Implements click listener for fab
	 */
	protected class OnFabClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			MeasureFactory.uiInteraction(ProductDetailActivity.this, MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_shop_product_add_to_cart_fab_button);

			// send app tagging event
			sendAddToCartEvent();
			
			// Controls stay disabled until the cart callback re-enables them, or until the variant
			// screen is opened.
			updateUserInteraction(false);
			
			// check for variant selection
			if(mProductList.size() == 2) {
				mCartController.addProduct(mSelectedProduct.getId(), 1, new CartControllerHandler());
			} else {
		    	// With several variants and none chosen, the whole list is handed to
		    	// SelectVariantActivity instead of adding anything.
		    	if(mVariantIndex == 0) {
					Intent intent = new Intent(ProductDetailActivity.this, SelectVariantActivity.class);
					intent.putParcelableArrayListExtra("ProductListTag", mProductList);
					startActivity(LinkingFactory.getIntent(ProductDetailActivity.this, intent));
					updateUserInteraction(true);
					return;	
		    	}
		    	mCartController.addProduct(mSelectedProduct.getId(), 1, new CartControllerHandler());
			}
		}		
	}
	
	protected void sendAddToCartEvent() {
		// send app tagging event
		HashMap<String, String> params = new HashMap<>();
		// eventCategory  eventAction  eventLabel  eventValue
		params = new HashMap<>();
		params.put("eventCategory", "Spaarshop");
		params.put("eventAction", "AddtoCart");
		params.put("eventLabel", mSelectedProduct.getName());
		params.put("eventValue", formatAppTaggingPrice(mSelectedProduct.getMinPriceEuro()));
		MeasureFactory.uiInteraction(ProductDetailActivity.this, MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.app_tagging_ga_event, params);
		
		//Tagging event
		HashMap<String, String> params4NewEvent = new HashMap<String,String>();
		
		params4NewEvent.put("item_id", mSelectedProduct.getId());
		params4NewEvent.put("item_name", mSelectedProduct.getName());
		// Unlike the screen-view event, the variant field here is the selected entry's name.
		params4NewEvent.put("item_variant", mProductList.get(mVariantIndex).getName());
		params4NewEvent.put("item_category", "");
		params4NewEvent.put("value", formatAppTaggingPrice(mSelectedProduct.getMsrp()));
		params4NewEvent.put("price", formatAppTaggingPrice(mSelectedProduct.getMinPriceEuro()));
		params4NewEvent.put("currency", "EUR");
		params4NewEvent.put("quantity", "1");
		
		MeasureFactory.uiInteraction(this, MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.app_tagging_add_to_cart, params4NewEvent);
		
	}
	
	protected class OnPartnerTermsClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			MeasureFactory.uiInteraction(ProductDetailActivity.this, MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_shop_product_terms_button);
			
			Intent intent = new Intent(ProductDetailActivity.this, PartnerTermsActivity.class);
			// Uses the selected entry's partner id.
			intent.putExtra("partnerId", mSelectedProduct.getPartner().getId());
			startActivity(LinkingFactory.getIntent(ProductDetailActivity.this, intent));
		}
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Hides the description as the screen leaves; up navigation does the same before
		// finishing.
		mDescription.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * With reviews on (SHOP_REVIEW), the menu opens the product's reviews (ReviewActivity, whose
	 * parent is this screen).
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (Modules.getInstance(this).SHOP_REVIEW()) {
			getMenuInflater().inflate(R.menu.shop_product_detail, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The reviews item acts only once the list is loaded, and passes the product id and the
		// name of entry 0.
		if (item.getItemId() == R.id.la_shop_product_detail_reviews && mProductList != null && !mProductList.isEmpty()) {
			Intent intent = new Intent(ProductDetailActivity.this, ReviewActivity.class);
			intent.putExtra("productId", mProductId);
			intent.putExtra("productName", mProductList.get(0).getName());
			startActivity(LinkingFactory.getIntent(ProductDetailActivity.this, intent));
			return true;
		}
		if (item.getItemId() == android.R.id.home) {		
			
			Intent parentIntent = LinkingFactory.getIntent(getApplicationContext(), NavUtils.getParentActivityIntent(this));
			// When up navigation must recreate the task, the parent is started with its parent
			// stack; otherwise this screen finishes after its return transition.
			if (NavUtils.shouldUpRecreateTask(this, parentIntent)) {

				TaskStackBuilder.create(this).addNextIntentWithParentStack(parentIntent).startActivities();
			} else {
				mDescription.setVisibility(View.INVISIBLE);
				ActivityCompat.finishAfterTransition(this);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Implements a listener for product controller
	 */
	protected class ProductControllerListener implements ProductController.ProductControllerListener {

		/**
		 * Replaces the list, builds spinner labels, selects a default variant, attaches the click
		 * listeners, sends the screen view and reveals the content.
		 */
		@Override
		public void onLoadingCompleted(ArrayList<ProductModel> productList, String message) {
			// clear old items
			mProductList = new ArrayList<>();
			
			ArrayList<String> nameList = new ArrayList<>();
			
			// iterate over items and change name
			for(int i = 0; i < productList.size(); i++) {
				ProductModel item = productList.get(i);

				if(i == 0) {
					// The first label counts the variants: with four entries it offers a choice
					// among 3.
					nameList.add(getString(R.string.la_shop_product_detail_select_from_x_variant, (productList.size() - 1)));
				} else {
					nameList.add(item.getShortName());
				}
				mProductList.add(item);
			}
			
			// decide wether to show spinner
			if(mProductList.size() == 2) {
				mVariantSpinner.setVisibility(View.GONE);
				mVariantIndex = 1;
				updateSelectedProduct();
			} else {
				mVariantSpinner.setVisibility(View.VISIBLE);
				mVariantIndex = 0;
				updateSelectedProduct();
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<>(
					ProductDetailActivity.this, R.layout.shop_product_detail_spinner_item, nameList);
			adapter.setDropDownViewResource(R.layout.shop_product_detail_spinner_drop_down_item);
			mVariantSpinner.setAdapter(adapter);
			mVariantSpinner.setOnItemSelectedListener(new NameSpinnerHandler());
			// Click listeners are attached only here, so the button and terms link do nothing
			// before a successful load.
			mAddToCartFAB.setOnClickListener(new OnFabClickListener());
			mPartnerTermsButton.setOnClickListener(new OnPartnerTermsClickListener());
			
			// send app_tagging event
			sendScreenView();
			
			mContentLayout.setVisibility(View.VISIBLE);
			updateUserInteraction(true);
		}

		@Override
		public void onLoadingFailed(String message) {
			Toast.makeText(ProductDetailActivity.this, message, Toast.LENGTH_LONG).show();
			Log.e(TAG, message);
			updateUserInteraction(false);
			// A failed load closes the screen after showing the message.
			finish();
		}

		@Override
		public void onNoConnection() {
			Toast.makeText(ProductDetailActivity.this, R.string.la_error_the_request_timed_out, Toast.LENGTH_LONG).show();
			Log.e(TAG, "no connection");
			// Without a connection the screen stays open with controls disabled and the progress
			// bar visible; the next onStart loads again.
			updateUserInteraction(false);
		}

	}

	protected void updateProductState(@State int state) {
		// Removing the pending show first ensures a delayed show from an earlier AVAILABLE state
		// cannot reappear after a hide.
		mShowHandler.removeCallbacks(mShowRunnable);
		switch (state) {
			case AVAILABLE:
				mWarning.setVisibility(View.GONE);
				mShowHandler.postDelayed(mShowRunnable, 600);
				break;
			case NOT_AVAILABLE:
				mWarning.setVisibility(View.VISIBLE);
				mWarning.setText(R.string.la_shop_product_detail_sold_out);
				mAddToCartFAB.hide();
				break;
			case MAX_ORDER_COUNT_EXCEEDED:
				mAddToCartFAB.hide();
				// The controller is kept in the field so onStop can stop it; the first name is
				// empty when no person is loaded.
				mPersonController = new PersonController(this, new ErrorLocalization());
				PersonModel person = mPersonController.getLoadedPerson();
				// get values
				String firstName = person != null ? person.getFirstName() : "";
				String productName = mSelectedProduct.getName();
				int maxOrders = mSelectedProduct.getMaxOrders();
				// output warning
				bindWarningMaxOrderCountExeeded(firstName, productName, maxOrders);
				break;
			case INSUFFICIENT_FUNDS:
				mAddToCartFAB.hide();
				bindWarningInsufficientFunds(MenuCountItemHelper.getCount(this, MenuCountItemHelper.POINTS), mSelectedProduct.getMinPricePoints());
				break;
			default:
				Log.e(TAG, "unknown state");
				break;
		}
		
	}
	
	/**
	 * Handles cart controller listener
	 */
	protected class CartControllerHandler implements CartController.CartControllerListener {
		
		@Override
		public void onCompleted() {
			// On success the cart screen opens; on failure the message is shown. Either way
			// controls are enabled again.
			startActivity(LinkingFactory.getIntent(ProductDetailActivity.this, new Intent(ProductDetailActivity.this, CartActivity.class)));
			updateUserInteraction(true);
		}

		@Override
		public void onFailed(String message) {
			Toast.makeText(ProductDetailActivity.this, message, Toast.LENGTH_SHORT)
					.show();
			updateUserInteraction(true);
		}
		
	}

	/**
	 * Handles response for max order count
	 */
	protected class OrderCountHandler implements ProductController.OrderCountListener {

		@Override
		public void onFailed(String message) {
			// When the count cannot be fetched, the plain availability decides the state.
			updateProductState(mSelectedProduct.isAvailable() ? AVAILABLE : NOT_AVAILABLE);
		}

		@Override
		public void onCompleted(int currentCount) {
			// Reaching the limit counts as exceeded: with a limit of 2, a count of 2 blocks
			// ordering while a count of 1 falls back to availability.
			if(currentCount >= mSelectedProduct.getMaxOrders()) {
				updateProductState(MAX_ORDER_COUNT_EXCEEDED);
			} else { // default
				updateProductState(mSelectedProduct.isAvailable() ? AVAILABLE : NOT_AVAILABLE);
			}
		}
	}

}
