/*
 * Drives a three-step checkout screen. Step one shows where the order goes: an email for vouchers,
 * a postal address otherwise, and optionally a phone field. Step two fetches payment options and
 * opens the payment page, or polls a pending order. Step three shows completion buttons after
 * reloading cart and savings data. changeState is the single switch between steps: it sets stepper
 * icons and detail panes, sends analytics and calls the matching bind method, while paying chains
 * controller callbacks (phone update, pending-order cancel, order creation) before entering step
 * two. State comes from the intent or saved bundle in onCreate, is written back in
 * onSaveInstanceState, and onStart re-applies the stored step on every return to the foreground.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.google.android.material.textfield.TextInputLayout;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.person.controller.SavingsAccountController;
import com.evvorix.loyaltyapp.person.model.SavingsAccountModel;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.six.person.model.PersonModel;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.StylingUtils;
import com.evvorix.stdlib.Validate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Subclasses can reach all state and the bind and step methods because they are protected. The
 * launching intent supplies the extras read in onCreate, and the alternative address screen
 * returns a replacement address through onActivityResult.
 */
public class OrderActivity extends BaseActivity
{
    /**
     * Request code passed to startActivityForResult by AlternativeAddressListener.
     * onActivityResult only accepts a returned address when the code equals this value and the
     * result is RESULT_OK.
     */
    public static final int ALTERNATIVE_ADDRESS_REQUEST = 1;

    /**
     * Source-retained marker for ints that hold a step. It is discarded at compile time and adds
     * no checking, so mCurrentStep can still receive any int, for example from the currentStep
     * intent extra.
     */
    @Retention(RetentionPolicy.SOURCE)
    protected @interface Step {}

    /**
     * The step values 0, 1 and 2 are saved and restored as plain ints and switched on in
     * changeState. Any other value matches no case there, so no pane or icon changes.
     */
    public static final int STEP_1 = 0;
    public static final int STEP_2 = 1;
    public static final int STEP_3 = 2;

    /**
     * changeState updates this, onSaveInstanceState stores it, and onStart re-applies it unless a
     * continue or restart flag forces step two.
     */
    protected @Step int mCurrentStep = STEP_1;

    protected String mPartnerId;
    protected String mOrderId;
    /**
     * formatAppTaggingPrice treats this total as cents, and bindStep1 uses zero versus positive to
     * choose the layout.
     */
    protected int mTotalOrderPrice;
    /**
     * True when the cart holds only vouchers. It selects the email layout in step one and the
     * name-and-email delivery address built in onPay.
     */
    protected boolean mAllAreVouchers;
    /**
     * Either chosen on the alternative address screen or built from the person in onPay. When set,
     * it replaces the person's address text, and it is the address sent with createOrder.
     */
    protected OrderDeliveryAddressModel mDeliveryAddress;
    /**
     * When set from the intent or bundle, onStart goes straight to step two, and bindStep2 polls
     * the pending order instead of fetching payments.
     */
    protected boolean mContinuePayment;
    /**
     * Forces step two in onStart like mContinuePayment. bindStep2 does not read it, so step two
     * then fetches payments when an order id exists and the payment page has not been shown.
     */
    protected boolean mRestartPayment;
    /**
     * Set once the payment page has been opened. When step two is bound again without
     * mContinuePayment, this makes bindStep2 finish the screen rather than reopen payment. It is
     * restored only from the saved bundle, never from the intent.
     */
    protected boolean mPaymentShown;
    protected String mCartId;
    /**
     * Taken from PersonController's cache. It may still be null when step one first binds, because
     * onCreate loads it asynchronously and only assigns it in the completion callback.
     */
    protected PersonModel mPerson;

    protected PersonController mPersonController;
    protected OrderController mOrderController;
    protected PaymentController mPaymentController;
    protected CartController mCartController;
    protected SavingsAccountController mSavingsAccountController;

    protected ProgressBar mProgressBar;

    /**
     * Remaining poll attempts for checkPendingOrder. Each pending answer decrements it, and
     * another poll is scheduled only while the result stays above zero.
     */
    protected int mNrPendingOrderCheckRetriesLeft;
    /**
     * Posts delayed polls. onStop clears all its callbacks so no poll runs while the screen is
     * stopped.
     */
    private final Handler mRetryHandler = new Handler();

    // step 1
    protected TextView mInfoText;
    protected TextView mEmailText;
    protected TextInputLayout mTextInputPhone;
    protected LinearLayout mAddressView;
    protected TextView mAddressText;
    protected Button mAddressButton;
    /**
     * Whether step one shows and requires the phone input. It is read from the intent or bundle
     * and persisted across recreation.
     */
    protected boolean mAddPhoneNumberShown;

    protected Button mPayButton;

    /**
     * Drawable ids for each step's open, active and finished stepper icons, read from the theme in
     * onCreate. An attribute missing from the theme leaves -1.
     */
    protected int mStep1InActiveResource;
    protected int mStep1ActiveResource;
    protected int mStep1CompletedResource;
    protected int mStep2InActiveResource;
    protected int mStep2ActiveResource;
    protected int mStep2CompletedResource;
    protected int mStep3InActiveResource;
    protected int mStep3ActiveResource;
    protected int mStep3CompletedResource;

    protected View mStep1Layout;
    protected View mStep1DetailLayout;
    protected ImageView mStep1ImageView;
    protected View mStep2Layout;
    protected View mStep2DetailLayout;
    protected ImageView mStep2ImageView;
    protected View mStep3Layout;
    protected View mStep3DetailLayout;
    protected ImageView mStep3ImageView;
    protected Button mCartButton;
    protected Button mContinueButton;
    protected Button mContinueSingleButton;

    private static final String TAG = "OrderActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // get layout stepper res ids from style

        TypedArray styledAttributes = obtainStyledAttributes(R.styleable.la_shop_order_step);

        mStep1InActiveResource = styledAttributes.getResourceId(R.styleable.la_shop_order_step_la_shop_order_step_1_icon_open, -1);
        mStep1ActiveResource = styledAttributes.getResourceId(R.styleable.la_shop_order_step_la_shop_order_step_1_icon_active, -1);
        mStep1CompletedResource = styledAttributes.getResourceId(R.styleable.la_shop_order_step_la_shop_order_step_1_icon_finished, -1);
        mStep2InActiveResource = styledAttributes.getResourceId(R.styleable.la_shop_order_step_la_shop_order_step_2_icon_open, -1);
        mStep2ActiveResource = styledAttributes.getResourceId(R.styleable.la_shop_order_step_la_shop_order_step_2_icon_active, -1);
        mStep2CompletedResource = styledAttributes.getResourceId(R.styleable.la_shop_order_step_la_shop_order_step_2_icon_finished, -1);
        mStep3InActiveResource = styledAttributes.getResourceId(R.styleable.la_shop_order_step_la_shop_order_step_3_icon_open, -1);
        mStep3ActiveResource = styledAttributes.getResourceId(R.styleable.la_shop_order_step_la_shop_order_step_3_icon_active, -1);
        mStep3CompletedResource = styledAttributes.getResourceId(R.styleable.la_shop_order_step_la_shop_order_step_3_icon_finished, -1);

        styledAttributes.recycle();

        setContentView(R.layout.shop_order_activity);

        Toolbar toolbar = findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(actionBar, this);
            actionBar.setTitle(getString(R.string.la_shop_order_label));
        }

        // A partinerless bundle is not expected: the presence of partnerId marks a bundle written
        // by onSaveInstanceState, and otherwise state comes from the launching intent. Both
        // sources use the same keys and defaults, except that paymentShown is only taken from a
        // bundle.
        if (savedInstanceState != null && savedInstanceState.containsKey("partnerId"))
        {
            mPartnerId = savedInstanceState.getString("partnerId");
            mCartId = savedInstanceState.getString("cartId");
            mTotalOrderPrice = savedInstanceState.getInt("totalOrderPrice", 0);
            mAllAreVouchers = savedInstanceState.getBoolean("allAreVouchers", false);
            mDeliveryAddress = savedInstanceState.getParcelable("deliveryAddress");
            mCurrentStep = savedInstanceState.getInt("currentStep", STEP_1);
            mContinuePayment = savedInstanceState.getBoolean("continuePayment", false);
            mRestartPayment = savedInstanceState.getBoolean("restartPayment", false);
            mPaymentShown = savedInstanceState.getBoolean("paymentShown", false);
            mOrderId = savedInstanceState.getString("orderId", null);
            mAddPhoneNumberShown = savedInstanceState.getBoolean("AddPhoneNumberShown", false);
        }
        else
        {
            mPartnerId = getIntent().getStringExtra("partnerId");
            mCartId = getIntent().getStringExtra("cartId");
            mTotalOrderPrice = getIntent().getIntExtra("totalOrderPrice", 0);
            mAllAreVouchers = getIntent().getBooleanExtra("allAreVouchers", false);
            mDeliveryAddress = getIntent().getParcelableExtra("deliveryAddress");
            mCurrentStep = getIntent().getIntExtra("currentStep", STEP_1);
            mContinuePayment = getIntent().getBooleanExtra("continuePayment", false);
            mRestartPayment = getIntent().getBooleanExtra("restartPayment", false);
            mOrderId = getIntent().getStringExtra("orderId");
            mAddPhoneNumberShown = getIntent().getBooleanExtra("AddPhoneNumberShown", false);
        }

        // Without a logged-in account the screen is finished. finish only schedules closing, so
        // the controllers and views below are still set up.
        if (!Account.isLoggedIn(this))
        {
            Log.e(TAG, "User is not logged in, cannot continue");
            finish();
        }

        // Controllers are created on every onCreate and stopped in onStop. The person is taken
        // from the controller's cache first and loaded only when the cache is empty.
        mOrderController = new OrderController(this);
        mPaymentController = new PaymentController(this);
        mCartController = new CartController(this);
        mPersonController = new PersonController(this, new ErrorLocalization());
        mPerson = mPersonController.getLoadedPerson();

        if (mPerson == null)
        {
            // The load result only refreshes mPerson. Failures and a missing connection are
            // ignored, and step one is not rebound here, so it may already have been bound with a
            // null person.
            mPersonController.loadPerson(new PersonController.PersonControllerListener()
            {
                @Override
                public void onLoadingFailed(String message)
                {
                }

                @Override
                public void onLoadingCompleted()
                {
                    mPerson = mPersonController.getLoadedPerson();
                }

                @Override
                public void onNoConnection()
                {
                }
            }, true);
        }

        // Views are looked up once here and reused each time changeState re-binds a step.
        mInfoText = findViewById(R.id.la_shop_order_step_1_line_1);
        mEmailText = findViewById(R.id.la_shop_order_step_1_email);
        mTextInputPhone = findViewById(R.id.la_shop_order_step_1_phone_text_input);
        mAddressView = findViewById(R.id.la_shop_order_step_1_address);
        mAddressText = findViewById(R.id.la_shop_order_step_1_address_naw);
        mAddressButton = findViewById(R.id.la_shop_order_step_1_address_button);
        mPayButton = findViewById(R.id.la_shop_order_step_1_pay_button);

        mStep1Layout = findViewById(R.id.la_shop_order_step_1_layout);
        mStep1DetailLayout = findViewById(R.id.la_shop_order_step_1_detail_layout);
        mStep1ImageView = findViewById(R.id.la_shop_order_step_1_stepper_icon);
        mStep2Layout = findViewById(R.id.la_shop_order_step_2_layout);
        mStep2DetailLayout = findViewById(R.id.la_shop_order_step_2_detail_layout);
        mStep2ImageView = findViewById(R.id.la_shop_order_step_2_stepper_icon);
        mStep3Layout = findViewById(R.id.la_shop_order_step_3_layout);
        mStep3DetailLayout = findViewById(R.id.la_shop_order_step_3_detail_layout);
        mStep3ImageView = findViewById(R.id.la_shop_order_step_3_stepper_icon);
        mCartButton = findViewById(R.id.la_shop_order_step_3_cart_button);
        mContinueButton = findViewById(R.id.la_shop_order_step_3_shop_button);
        mContinueSingleButton = findViewById(R.id.la_shop_order_step_3_shop_single_button);
        mProgressBar = findViewById(R.id.la_shop_order_progress_bar);
    }

    /**
     * Sends one screen view with fixed category dimensions; the third category depends on which of
     * the three screen-name strings is passed, and any other id gets none. It then adds a commerce
     * event for that step. Shipping begins checkout with order id and total, payment reports
     * checkout progress, and completed sends a generic event plus a purchase event.
     */
    protected void sendScreenView(int screenView)
    {
        HashMap<String, String> customDimensions = new HashMap<>();

        customDimensions.put("screenCategory1", "Eurosparen");
        customDimensions.put("screenCategory2", "Winkelwagen");

        if (screenView == R.string.ga_shop_order_shipping)
        {
            customDimensions.put("screenCategory3", "Bezorgen");
        }
        else if (screenView == R.string.ga_shop_order_payment)
        {
            customDimensions.put("screenCategory3", "Betaling");
        }
        else if (screenView == R.string.ga_shop_order_completed)
        {
            customDimensions.put("screenCategory3", "Afgerond");
        }

        customDimensions.put("contentValue1", "Spaarshop");

        MeasureFactory.screenView(this, screenView, customDimensions);

        if (screenView == R.string.ga_shop_order_shipping)
        {
            HashMap<String, String> checkout = new HashMap<>();

            // At step one the id comes from the intent or bundle, because createOrder only sets it
            // after paying.
            checkout.put("transaction_id", mOrderId);
            checkout.put("currency", "EUR");
            // Value and price both carry the formatted total, for example 1250 becomes 12.5.
            checkout.put("value", formatAppTaggingPrice(mTotalOrderPrice));
            checkout.put("price", formatAppTaggingPrice(mTotalOrderPrice));
            checkout.put("coupon", "");

            MeasureFactory.uiInteraction(this, MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.app_tagging_begin_checkout, checkout);
        }

        if (screenView == R.string.ga_shop_order_payment)
        {
            HashMap<String, String> checkoutProgress = new HashMap<>();

            checkoutProgress.put("checkout_step", "naar betalen");

            MeasureFactory.uiInteraction(this, MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.app_tagging_checkout_progress, checkoutProgress);
        }

        if (screenView == R.string.ga_shop_order_completed)
        {
            HashMap<String, String> gaEvent = new HashMap<>();

            gaEvent.put("eventCategory", "Spaarshop");
            gaEvent.put("eventAction", "Purchase");

            MeasureFactory.uiInteraction(this, MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.app_tagging_ga_event, gaEvent);

            HashMap<String, String> ecommercePurchase = new HashMap<>();
            ecommercePurchase.put("transaction_id", mOrderId);
            ecommercePurchase.put("shipping", "");
            ecommercePurchase.put("currency", "EUR");
            ecommercePurchase.put("value", formatAppTaggingPrice(mTotalOrderPrice));
            ecommercePurchase.put("price", formatAppTaggingPrice(mTotalOrderPrice));
            ecommercePurchase.put("coupon", "");
            ecommercePurchase.put("Tax", "");

            MeasureFactory.uiInteraction(this, MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.app_tagging_ecommerce_purchase, ecommercePurchase);
        }
    }

    /**
     * Converts an int of cents to a decimal string with at most two fraction digits and no
     * trailing zeros, using float multiplication and the #.## pattern. For example, 1999 gives
     * 19.99, 1250 gives 12.5 and 0 gives 0. DecimalFormat takes its symbols from the default
     * locale, so the separator can be a comma.
     */
    private String formatAppTaggingPrice(int aPrice)
    {
        DecimalFormat df = new DecimalFormat("#.##");
        float mAOFloatCents = aPrice * 0.01f;
        return df.format(mAOFloatCents);
    }

    /**
     * Records the step and shows only that step's detail pane. Earlier steps' icons become
     * finished, the current one active and later ones open, and in step three all three show
     * finished. It then sends the step's analytics and binds the step. Because the bind methods
     * start network calls, every call here, including the one in each onStart, repeats them.
     */
    protected void changeState(int state)
    {
        mCurrentStep = state;

        switch (state)
        {
            case STEP_1:
                mStep1DetailLayout.setVisibility(View.VISIBLE);
                mStep2DetailLayout.setVisibility(View.GONE);
                mStep3DetailLayout.setVisibility(View.GONE);
                mStep1ImageView.setImageResource(mStep1ActiveResource);
                mStep2ImageView.setImageResource(mStep2InActiveResource);
                mStep3ImageView.setImageResource(mStep3InActiveResource);

                sendScreenView(R.string.ga_shop_order_shipping);
                bindStep1();

                break;

            case STEP_2:
                mStep1DetailLayout.setVisibility(View.GONE);
                mStep2DetailLayout.setVisibility(View.VISIBLE);
                mStep3DetailLayout.setVisibility(View.GONE);
                mStep1ImageView.setImageResource(mStep1CompletedResource);
                mStep2ImageView.setImageResource(mStep2ActiveResource);
                mStep3ImageView.setImageResource(mStep3InActiveResource);

                sendScreenView(R.string.ga_shop_order_payment);
                bindStep2();

                break;

            case STEP_3:
                mStep1DetailLayout.setVisibility(View.GONE);
                mStep2DetailLayout.setVisibility(View.GONE);
                mStep3DetailLayout.setVisibility(View.VISIBLE);
                mStep1ImageView.setImageResource(mStep1CompletedResource);
                mStep2ImageView.setImageResource(mStep2CompletedResource);
                mStep3ImageView.setImageResource(mStep3CompletedResource);

                sendScreenView(R.string.ga_shop_order_completed);
                bindStep3();

                break;
        }
    }

    /**
     * Keys here must match those read in onCreate. partnerId is also the marker onCreate uses to
     * tell a bundle from a fresh start.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString("partnerId", mPartnerId);
        outState.putString("cartId", mCartId);
        outState.putInt("totalOrderPrice", mTotalOrderPrice);
        outState.putBoolean("allAreVouchers", mAllAreVouchers);
        outState.putParcelable("deliveryAddress", mDeliveryAddress);
        outState.putInt("currentStep", mCurrentStep);
        outState.putBoolean("continuePayment", mContinuePayment);
        outState.putBoolean("restartPayment", mRestartPayment);
        outState.putString("orderId", mOrderId);
        outState.putBoolean("paymentShown", mPaymentShown);
        outState.putBoolean("AddPhoneNumberShown", mAddPhoneNumberShown);
    }

    /**
     * Runs on every return to the foreground, such as coming back from the external payment page,
     * so the current step is re-bound each time. A continue or restart flag overrides the stored
     * step with step two.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (mContinuePayment || mRestartPayment)
        {
            changeState(STEP_2);
        }
        else
        {
            changeState(mCurrentStep);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Stops all four controllers and drops scheduled polls. onStart later re-binds the step, which
     * restarts the work that step needs.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (mOrderController != null)
        {
            mOrderController.stop();
        }

        if (mPaymentController != null)
        {
            mPaymentController.stop();
        }

        if (mCartController != null)
        {
            mCartController.stop();
        }

        if (mPersonController != null)
        {
            mPersonController.stop();
        }

        if (mRetryHandler != null)
        {
            mRetryHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Fills step one from the cart: voucher-only carts show the email and physical products show
     * the address. A negative total reaches the final branch, which shows both. A chosen delivery
     * address then replaces the address text, and phone mode, if set, switches to the email layout
     * with an editable phone number.
     */
    protected void bindStep1()
    {
        // The phone label is hidden first and shown again only in phone mode below.
        TextView phoneNumberText = findViewById(R.id.la_shop_order_step_1_phone);
        phoneNumberText.setVisibility(View.GONE);

        if (mAllAreVouchers && mTotalOrderPrice == 0)
        {
            bindEmailFields(mPerson);
        }
        else if (mAllAreVouchers && mTotalOrderPrice > 0)
        {
            mInfoText.setText(getString(R.string.la_shop_order_step_1_line_1_send_voucher_to_mail));
            String personEmail = (mPerson == null || TextUtils.isEmpty(mPerson.getEmail()) ? "" : mPerson.getEmail());
            mEmailText.setText(personEmail);
            mAddressView.setVisibility(View.GONE);
        }
        else if (!mAllAreVouchers && mTotalOrderPrice > 0)
        {
            mInfoText.setText(getString(R.string.la_shop_order_step_1_line_1_send_product_to_address));
            setAddressText(mPerson);
            mEmailText.setVisibility(View.GONE);
        }
        else if (!mAllAreVouchers && mTotalOrderPrice == 0)
        {
            mInfoText.setText(getString(R.string.la_shop_order_step_1_line_1_send_product_to_address));
            setAddressText(mPerson);
            mEmailText.setVisibility(View.GONE);
        }
        else
        {
            mInfoText.setText(getString(R.string.la_shop_order_step_1_line_1_send_voucher_to_mail));
            String personEmail = (mPerson == null || TextUtils.isEmpty(mPerson.getEmail()) ? "" : mPerson.getEmail());
            mEmailText.setText(personEmail);
            setAddressText(mPerson);
        }

        // Runs after the person-based text so that a previously chosen address, for example one
        // restored after recreation, overrides it and enables paying.
        if (mDeliveryAddress != null)
        {
            updateDeliveryAddress(mDeliveryAddress);
        }

        mAddressButton.setOnClickListener(new AlternativeAddressListener());
        mPayButton.setOnClickListener(new OnPayClickHandler());

        // Phone mode overrides the layout chosen above. It shows the email, hides the address
        // block, and pre-fills the input with the person's number or leaves it empty.
        if (mAddPhoneNumberShown)
        {
            bindEmailFields(mPerson);
            setAddressText(mPerson);
            mAddressView.setVisibility(View.GONE);
            phoneNumberText.setVisibility(View.VISIBLE);
            mTextInputPhone.setVisibility(View.VISIBLE);

            String phoneNumber = "";

            if (mPerson != null && !TextUtils.isEmpty(mPerson.getPhoneNumber()))
            {
                phoneNumber = mPerson.getPhoneNumber();
            }

            mTextInputPhone.getEditText().setText(phoneNumber);
        }
        else
        {
            mTextInputPhone.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the voucher email line and hides the address block. The email view is left unchanged
     * when no person is loaded.
     */
    private void bindEmailFields(PersonModel aPerson)
    {
        mInfoText.setText(getString(R.string.la_shop_order_step_1_line_1_send_voucher_to_mail));

        if (mPerson != null)
        {
            String personEmail = (TextUtils.isEmpty(aPerson.getEmail()) ? "" : aPerson.getEmail());
            mEmailText.setText(personEmail);
            mEmailText.setVisibility(View.VISIBLE);
        }

        mAddressView.setVisibility(View.GONE);
    }

    /**
     * Builds a three-line text of name, street and zip code. A person without an address gets
     * blank address lines, a button labelled to fill one in, and a disabled pay button. An
     * existing address sets the normal button label and enables paying. A null person only clears
     * the text and leaves both buttons as they are.
     */
    private void setAddressText(PersonModel aPerson)
    {
        String text;
        String personName;

        if (aPerson == null)
        {
            mAddressText.setText("");
        }
        else
        {
            String address = "";
            String zipCode = "";

            personName = aPerson.getFullName();

            if (aPerson.hasNoAdress())
            {
                mAddressButton.setText(getString(R.string.la_shop_order_step_1_fill_in_address));
                mPayButton.setEnabled(false);
            }
            else
            {
                address = aPerson.getFullAddress();
                zipCode = aPerson.getFullZipCode();
                mAddressButton.setText(getString(R.string.la_shop_order_step_1_address_button));
                mPayButton.setEnabled(true);
            }

            text = String.format("%s\n%s\n%s", personName, address, zipCode);

            mAddressText.setText(text);
        }
    }

    /**
     * Makes the given address the order address and shows it as name, street with number, and
     * postal code with city. Pay is enabled because an explicit address is now present. The model
     * is changed in place: its title is cleared and its phone number is set to a fixed value.
     */
    public void updateDeliveryAddress(OrderDeliveryAddressModel deliveryAddress)
    {
        mPayButton.setEnabled(true);

        mDeliveryAddress = deliveryAddress;
        mDeliveryAddress.title = "";
        mDeliveryAddress.phoneNumber = "0000000000";

        String name;

        // The infix joins the name only when non-empty, separated by spaces. Below, a house number
        // addition is appended directly after the number with no space.
        if (mDeliveryAddress.infix != null && mDeliveryAddress.infix.length() > 0)
        {
            name = mDeliveryAddress.firstName + " " + mDeliveryAddress.infix + " " + mDeliveryAddress.lastName;
        }
        else
        {
            name = mDeliveryAddress.firstName + " " + mDeliveryAddress.lastName;
        }

        String address;

        if (mDeliveryAddress.houseNumberAddition != null && mDeliveryAddress.houseNumberAddition.length() > 0)
        {
            address = mDeliveryAddress.street + " " + mDeliveryAddress.houseNumber + mDeliveryAddress.houseNumberAddition;
        }
        else
        {
            address = mDeliveryAddress.street + " " + mDeliveryAddress.houseNumber;
        }

        String zipCode = mDeliveryAddress.postalCode + " " + mDeliveryAddress.city;

        String printAddress = String.format("%s\n%s\n%s\n", name, address, zipCode);

        if (mAddressText != null)
        {
            mAddressText.setText(printAddress);
        }
    }

    /**
     * Accepts only a successful result from the alternative address request that carries a
     * deliveryAddress extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ALTERNATIVE_ADDRESS_REQUEST && resultCode == RESULT_OK && data.hasExtra("deliveryAddress"))
        {
            updateDeliveryAddress((OrderDeliveryAddressModel) data.getParcelableExtra("deliveryAddress"));
        }
    }

    /**
     * Shows progress and picks the payment action. With mContinuePayment it polls the pending
     * order. With a known order id whose payment page has not been opened, it fetches payment
     * options. Otherwise it finishes the screen, which happens when returning from the payment
     * page without the continue flag.
     */
    public void bindStep2()
    {
        mProgressBar.setVisibility(View.VISIBLE);

        if (mContinuePayment)
        {
            checkPendingOrder();
        }
        else if (mOrderId != null && !mPaymentShown)
        {
            getPaymentMethod();
        }
        else
        {
            finish();
        }
    }

    /**
     * Updates the cached person, then sends a model carrying only the id, the new number and, when
     * known, the existing phone number id. UpdatePersonListener continues to onPay on success.
     */
    protected void updatePersonPhoneNumber(String phoneNumber)
    {
        mPerson.setPhoneNumber(phoneNumber);

        PersonModel person = new PersonModel();

        person.setId(mPerson.getId());
        person.setPhoneNumber(phoneNumber);

        if (!TextUtils.isEmpty(mPerson.getPhoneNumberId()))
        {
            person.setPhoneNumberId(mPerson.getPhoneNumberId());
        }

        mPersonController.updatePerson(new UpdatePersonListener(), person);
    }

    /**
     * Without a chosen delivery address, one is built from the person: name and email for
     * voucher-only carts, full postal data otherwise. A null person here aborts with a toast and
     * re-enables pay. PendingOrderListner then handles any existing pending order before a new one
     * is created.
     */
    private void onPay(PersonModel aPerson)
    {
        if (mDeliveryAddress == null)
        {
            if (aPerson == null)
            {
                Toast.makeText(OrderActivity.this, ErrorLocalization.localize(OrderActivity.this, "An unknown error occured"), Toast.LENGTH_SHORT).show();
                mPayButton.setEnabled(true);
                return;
            }

            if (mAllAreVouchers)
            {
                mDeliveryAddress = new OrderDeliveryAddressModel(aPerson.getFirstName(), aPerson.getInfix(), aPerson.getLastName(), aPerson.getEmail());
            }
            else
            {
                mDeliveryAddress = new OrderDeliveryAddressModel(aPerson.getFirstName(), aPerson.getInfix(), aPerson.getLastName(), aPerson.getStreet(), aPerson.getHouseNumber(), aPerson.getHouseNumberAddition(), aPerson.getPostalCode(), aPerson.getCity(),
                        aPerson.getCountryISO(), aPerson.getPhoneNumber(), aPerson.isAddressOverruled());
            }
        }

        mOrderController.getPendingOrders(new PendingOrderListner());
    }

    /**
     * Disables pay and shows progress while the order is created. OnCreateOrderHandler either
     * records the new id and moves to step two, or re-enables pay.
     */
    public void createOrder(OrderDeliveryAddressModel orderDeliveryAddress)
    {
        mPayButton.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);
        mOrderController.createNewOrder(mCartId, mPartnerId, orderDeliveryAddress, false, new OnCreateOrderHandler());
    }

    /**
     * Requests the order's payment state and options. GetAvailablePaymentsListener then either
     * completes the order or asks for the first option's method.
     */
    protected void getPaymentMethod()
    {
        mPaymentController.getPayments(mOrderId, new GetAvailablePaymentsListener());
    }

    /**
     * A null order, a missing state or any state other than pending counts as finished payment and
     * moves to step three. A pending order decrements the retry count and polls again after 500 ms
     * while the count stays positive. Once it reaches zero or below, the pending-order screen
     * opens and this one finishes. With a count of 3, three pending answers lead to two delayed
     * retries and then the pending screen. A failed request only hides the progress bar.
     */
    protected void checkPendingOrder()
    {
        mOrderController.getPendingOrders(new OrderController.GetPendingOrdersListener()
        {
            @Override
            public void onFailed(String message)
            {
                mProgressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onCompleted(OrderModel order)
            {
                if (order == null || order.getState() == null || !order.getState().equals("pending"))
                {
                    paymentCompleted();
                }
                else
                {
                    mNrPendingOrderCheckRetriesLeft--;

                    if (mNrPendingOrderCheckRetriesLeft > 0)
                    {
                        mRetryHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                checkPendingOrder();
                            }
                        }, 500);
                    }
                    else
                    {
                        // no retries left, show the pending order screen
                        Intent intent = new Intent(OrderActivity.this, PendingOrderActivity.class);

                        startActivity(LinkingFactory.getIntent(OrderActivity.this, intent));
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Hides progress and shows step three, which also sends the purchase analytics.
     */
    protected void paymentCompleted()
    {
        mProgressBar.setVisibility(View.INVISIBLE);
        changeState(STEP_3);
    }

    /**
     * Hides the cart and continue buttons until the cart load decides which ones appear. The cart
     * button clears activities above the cart screen, and both actions finish this one.
     */
    protected void bindStep3()
    {
        mCartButton.setVisibility(View.INVISIBLE);
        mContinueButton.setVisibility(View.INVISIBLE);

        mCartButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MeasureFactory.uiInteraction(OrderActivity.this, MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_shop_order_completed_cart_button);
                Intent intent = new Intent(OrderActivity.this, CartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(LinkingFactory.getIntent(OrderActivity.this, intent));
                finish();
            }
        });

        ContinueClickListener continueClickListener = new ContinueClickListener();
        mContinueButton.setOnClickListener(continueClickListener);
        mContinueSingleButton.setOnClickListener(continueClickListener);

        // CartControllerHandler passes reloadDataStep3 whether any partner has items, treating a
        // failed load as empty.
        mCartController.loadShoppingCart(new OrderActivity.CartControllerHandler());
    }

    /**
     * Loads the savings account and then the cart again, and reloads the person. Every outcome
     * shows either the cart and continue pair or the single continue button, chosen only by
     * hasItemsInCart from the first cart load. The person cache is cleared before reloading, and
     * the reload results are not used.
     */
    protected void reloadDataStep3(final boolean hasItemsInCart)
    {
        // A new savings controller is created on each call, and it is not among the controllers
        // stopped in onStop.
        mSavingsAccountController = new SavingsAccountController(this);

        // load savings account
        mSavingsAccountController.getSavingsAccount(new SavingsAccountController.SavingsAccountListener()
        {
            @Override
            public void onModuleNotActive(String message)
            {
                Log.e(TAG, message);
                onFailedToGetSavingsAccount();
            }

            @Override
            public void onFailed(String message)
            {
                onFailedToGetSavingsAccount();
            }

            private void onFailedToGetSavingsAccount()
            {
                if (hasItemsInCart)
                {
                    mCartButton.setVisibility(View.VISIBLE);
                    mContinueButton.setVisibility(View.VISIBLE);
                    mContinueSingleButton.setVisibility(View.GONE);
                }
                else
                {
                    mCartButton.setVisibility(View.GONE);
                    mContinueButton.setVisibility(View.GONE);
                    mContinueSingleButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCompleted(SavingsAccountModel pwAccount)
            {
                // load cart
                mCartController.loadShoppingCart(new CartController.GetCartControllerListener()
                {
                    @Override
                    public void onFailed(String message)
                    {
                        if (hasItemsInCart)
                        {
                            mCartButton.setVisibility(View.VISIBLE);
                            mContinueButton.setVisibility(View.VISIBLE);
                            mContinueSingleButton.setVisibility(View.GONE);
                        }
                        else
                        {
                            mCartButton.setVisibility(View.GONE);
                            mContinueButton.setVisibility(View.GONE);
                            mContinueSingleButton.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onCompleted(CartModel loadedCart)
                    {
                        if (hasItemsInCart)
                        {
                            mCartButton.setVisibility(View.VISIBLE);
                            mContinueButton.setVisibility(View.VISIBLE);
                            mContinueSingleButton.setVisibility(View.GONE);
                        }
                        else
                        {
                            mCartButton.setVisibility(View.GONE);
                            mContinueButton.setVisibility(View.GONE);
                            mContinueSingleButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });

        mPersonController.clearData();
        mPersonController.loadPerson(new PersonController.PersonControllerListener()
        {
            @Override
            public void onLoadingFailed(String message)
            {
            }

            @Override
            public void onLoadingCompleted()
            {
            }

            @Override
            public void onNoConnection()
            {
            }
        });
    }

    /**
     * Up navigation resolves the parent declared for this activity and passes it through
     * LinkingFactory. It then rebuilds the task stack when the parent belongs to another task, or
     * navigates up within the current one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                upIntent = LinkingFactory.getIntent(getApplicationContext(), upIntent);

                if (NavUtils.shouldUpRecreateTask(this, upIntent))
                {
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
                }
                else
                {
                    NavUtils.navigateUpTo(this, upIntent);
                }

                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * An interactive method with GET redirection opens a URL of the base URL, a question mark and
     * the parameter string, in whichever app handles it, and marks the payment page as shown.
     * Other redirect methods are only logged and leave the progress bar visible. A non-interactive
     * method restarts the payment options request.
     */
    protected class GetCurrentPaymentMethodListener implements PaymentController.GetPaymentMethodListener
    {
        @Override
        public void onFailed(String message)
        {
            Toast.makeText(OrderActivity.this, message, Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        public void onCompleted(PaymentMethodModel paymentMethod)
        {
            if (paymentMethod.paymentIsInteractive)
            {
                // The redirect method is compared without regard to case, so GET and get are
                // treated alike.
                if (paymentMethod.paymentRedirectMethod.equalsIgnoreCase("get"))
                {
                    String redirectUrl = paymentMethod.paymentRedirectUrl + "?" + paymentMethod.paymentRedirectParams;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                    startActivity(intent);

                    mPaymentShown = true; // keep track if we already went to the payment page
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                else
                {
                    Log.e(TAG, "unsupported method");
                }
            }
            else
            {
                getPaymentMethod(); // not interactive, request the payments again
            }
        }
    }

    /**
     * A paid state, compared without case, completes the order. Otherwise the first listed option
     * is requested, so the options list needs at least one entry. Failure shows the message and
     * closes the screen.
     */
    protected class GetAvailablePaymentsListener implements PaymentController.GetPaymentsListener
    {
        @Override
        public void onFailed(String message)
        {
            Toast.makeText(OrderActivity.this, message, Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        public void onCompleted(PaymentMethodModel paymentMethod)
        {
            if (paymentMethod.state.equalsIgnoreCase("paid"))
            {
                paymentCompleted();
            }
            else
            {
                // just get the first method instead of showing a selection
                mPaymentController.getPaymentMethod(paymentMethod.options.get(0), mOrderId, new GetCurrentPaymentMethodListener());
            }
        }
    }

    /**
     * Reduces the first cart load to a yes or no. A non-null cart with a positive partner count
     * means items remain, while a null cart or a failed load means none.
     */
    protected class CartControllerHandler implements CartController.GetCartControllerListener
    {
        @Override
        public void onFailed(String message)
        {
            reloadDataStep3(false);
        }

        @Override
        public void onCompleted(CartModel loadedCart)
        {
            if (loadedCart != null && loadedCart.getPartnerCount() > 0)
            {
                reloadDataStep3(true);
            }
            else
            {
                reloadDataStep3(false);
            }
        }
    }

    /**
     * Disables pay at once to block repeat taps, and each path that does not continue toward an
     * order re-enables it. In phone mode with a loaded person, the number must pass
     * Validate.isPhoneNumber before the person is updated; otherwise the field shows an error.
     * Without phone mode or without a person, payment proceeds directly.
     */
    protected class OnPayClickHandler implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            mPayButton.setEnabled(false);

            String phoneNumber = mTextInputPhone.getEditText().getText().toString();

            if (mAddPhoneNumberShown && mPerson != null)
            {
                if (Validate.isPhoneNumber(phoneNumber))
                {
                    updatePersonPhoneNumber(phoneNumber);
                }
                else
                {
                    mTextInputPhone.setError(getString(R.string.la_create_account_phonenumber_required));
                    mTextInputPhone.setFocusable(true);
                    mPayButton.setEnabled(true);
                }
            }
            else
            {
                onPay(mPerson);
            }
        }
    }

    /**
     * Continues to onPay after the phone update unless the screen is finishing or the person is
     * null, in which case a generic error is shown. A failed update shows the localized message
     * and re-enables pay.
     */
    protected class UpdatePersonListener implements PersonController.EditPersonControllerListener
    {
        @Override
        public void onLoadingFailed(String message)
        {
            Toast.makeText(OrderActivity.this, ErrorLocalization.localize(OrderActivity.this, message), Toast.LENGTH_LONG).show();
            mPayButton.setEnabled(true);
        }

        @Override
        public void onLoadingCompleted()
        {
            if (!isFinishing() && mPerson != null)
            {
                onPay(mPerson);
            }
            else
            {
                Toast.makeText(OrderActivity.this, ErrorLocalization.localize(OrderActivity.this, "An unknown error occured"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /* Listener to handle creating of order
     *
     */
    protected class OnCreateOrderHandler implements OrderController.CreateListener
    {
        @Override
        public void onFailed(String message)
        {
            Toast.makeText(OrderActivity.this, message, Toast.LENGTH_SHORT).show();
            mPayButton.setEnabled(true);
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * The id is stored before changeState because bindStep2 needs a non-null mOrderId to fetch
         * payments instead of finishing.
         */
        @Override
        public void onCompleted(String orderId)
        {
            mOrderId = orderId;
            changeState(STEP_2);
        }
    }

    /**
     * Clears any existing pending order before creating a new one. With none, the order is created
     * directly; with one, it is cancelled first, and the order is created only after the cancel
     * succeeds. Both failure paths re-enable pay and show the message.
     */
    protected class PendingOrderListner implements OrderController.GetPendingOrdersListener
    {
        @Override
        public void onFailed(String message)
        {
            mPayButton.setEnabled(true);
            Toast.makeText(OrderActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCompleted(OrderModel model)
        {
            if (model == null)
            {
                createOrder(mDeliveryAddress);
            }
            else
            {
                // cancel the pending order before creating a new one

                mOrderController.cancelOrder(model.getId(), new OrderController.CancelOrderListener()
                {
                    @Override
                    public void onFailed(String message)
                    {
                        mPayButton.setEnabled(true);
                        Toast.makeText(OrderActivity.this, message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCompleted()
                    {
                        createOrder(mDeliveryAddress);
                    }
                });
            }
        }
    }

    /**
     * Logs the tap, opens the shop screen and finishes this one. It is shared by the paired and
     * the single continue buttons.
     */
    protected class ContinueClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            MeasureFactory.uiInteraction(OrderActivity.this, MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_shop_order_completed_shop_button);
            Intent intent = new Intent(OrderActivity.this, ShopActivity.class);
            startActivity(LinkingFactory.getIntent(OrderActivity.this, intent));
            finish();
        }
    }

    /**
     * Opens the alternative address screen with the cart and partner ids. Its result arrives in
     * onActivityResult under ALTERNATIVE_ADDRESS_REQUEST.
     */
    public class AlternativeAddressListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            Intent intent = new Intent(OrderActivity.this, AlternativeAddressActivity.class);
            intent.putExtra("cartId", mCartId);
            intent.putExtra("partnerId", mPartnerId);
            startActivityForResult(LinkingFactory.getIntent(OrderActivity.this, intent), ALTERNATIVE_ADDRESS_REQUEST);
        }
    }
}
