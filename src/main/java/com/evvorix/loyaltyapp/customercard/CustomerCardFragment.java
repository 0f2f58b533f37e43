/*
 * Shows the loyalty customer card: a barcode image with its number, and either the logged-in
 * member's first name and points or prompts to log in or sign up. Each resume hides the content
 * behind a progress bar and picks a card source. A logged-in user's card is fetched through
 * CustomerCardController. A logged-out user gets the cached card if one exists, and otherwise an
 * anonymous card is fetched. Every successful path ends in setupFields, which draws the barcode
 * and the login-dependent section, and onStop stops whichever controllers have been created.
 */
package com.evvorix.loyaltyapp.customercard;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvorix.barcode.ZXing;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.coupons.controller.CouponController;
import com.evvorix.loyaltyapp.person.controller.SavingsAccountController;
import com.evvorix.loyaltyapp.person.model.SavingsAccountModel;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.six.person.model.PersonModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.Utils;

public class CustomerCardFragment extends BaseFragment {
    private static final String TAG = "CustomerCardFragment";
    /**
     * Card number to encode and display; it must be set, from a controller callback or the cache,
     * before setupFields runs.
     */
    protected String mBarcode;
    /**
     * Barcode format string handed to ZXing together with mBarcode.
     */
    protected String mBarcodeType;
    protected CustomerCardController mCustomerCardController;
    protected LinearLayout mContentView;
    protected ProgressBar mProgressBar;
    protected ImageView mBarcodeImageView;
    protected TextView mBarcodeTextView;
    protected LinearLayout mNoAccountView;
    protected PersonController mPersonController;
    protected TextView mHeaderTextView;
    protected TextView mHeaderInfoTextView;
    protected TextView mActivationHeaderTextView;
    protected TextView mActivationInfoTextView;
    protected Button mActivationButton;
    protected Button mLoginButton;
    protected LinearLayout mAccountView;
    protected TextView mNameTextView;
    protected TextView mPointsTextView;
    protected TextView mPointsSuffixTextView;
    protected PersonModel mPerson;
    protected SavingsAccountController mSavingsController;
    protected CouponController mCouponController;
    protected ZXing mZXing;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.customercard_fragment, container, false);
        this.mContentView = (LinearLayout) view.findViewById(R.id.la_customercard_contentview);
        this.mProgressBar = (ProgressBar) view.findViewById(R.id.la_customercard_progressbar);
        this.mBarcodeImageView = (ImageView) view.findViewById(R.id.la_customercard_barcode_image);
        this.mBarcodeTextView = (TextView) view.findViewById(R.id.la_customercard_barcode_text);
        this.mNoAccountView = (LinearLayout) view.findViewById(R.id.la_customercard_no_account_view);
        this.mHeaderTextView = (TextView) view.findViewById(R.id.la_customercard_header);
        this.mHeaderInfoTextView = (TextView) view.findViewById(R.id.la_customercard_info);
        this.mActivationHeaderTextView = (TextView) view.findViewById(R.id.la_customercard_activation_header);
        this.mActivationInfoTextView = (TextView) view.findViewById(R.id.la_customercard_activation_info);
        this.mActivationButton = (Button) view.findViewById(R.id.la_customercard_activation_button);
        this.mLoginButton = (Button) view.findViewById(R.id.la_customercard_login_button);
        this.mAccountView = (LinearLayout) view.findViewById(R.id.la_customercard_account_view);
        this.mNameTextView = (TextView) view.findViewById(R.id.la_customercard_name);
        this.mPointsTextView = (TextView) view.findViewById(R.id.la_customercard_points);
        this.mPointsSuffixTextView = (TextView) view.findViewById(R.id.la_customercard_points_suffix);
        // Both buttons open RegisterActivity; only the activation button also asks it to show
        // sign-up.
        this.mActivationButton.setOnClickListener(new OnActivateClickListener());
        this.mLoginButton.setOnClickListener(new OnLoginClickListener());

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Controllers are only created on some paths (the person controller only when logged in,
        // the savings controller only after a logged-in load), so each is null-checked before
        // stopping.
        if (mPersonController != null) {
            mPersonController.stop();
        }

        if (mCustomerCardController != null) {
            mCustomerCardController.stop();
        }

        if (mSavingsController != null) {
            mSavingsController.stop();
        }

        if (mCouponController != null) {
            mCouponController.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Content stays hidden until setupFields runs; if no card can be shown, only the spinner's
        // state changes.
        mContentView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        //  Get Loyalty Customer Card Number
        mCustomerCardController = new CustomerCardController(getActivity());
        // Logged-in users always fetch the card from the server; for them the cache is only a
        // fallback, used in CustomerCardListener.onLoadingFailed.
        if (Account.isLoggedIn(getActivity())) {
            mCustomerCardController.getCustomerCard(new CustomerCardListener());
        } else {
            // Logged-out with a cached card: no request is made and the fields are filled
            // synchronously.
            if (CustomerCardController.hasCustomerCard(getActivity())) {
                mBarcode = CustomerCardController.getCustomerCard(getActivity());
                mBarcodeType = CustomerCardController.getCustomerCardType(getActivity());
                setupFields();
            } else {
                // Logged-out with no cache: an anonymous card is requested, with no cache fallback
                // on failure.
                mCustomerCardController.getAnonymousCustomerCard(new AnonymousCustomerCardListener());
            }
        }
    }

    @Override
    protected void onScreenViewEvent() {
        // Reports the screen view to analytics under the customer-card screen name.
        MeasureFactory.screenView(getContext(), R.string.ga_customer_card);
    }

    /**
     * Renders the card from mBarcode and mBarcodeType and switches the content from the spinner to
     * the card; it is called from onResume and from both listeners.
     */
    protected void setupFields() {
        mProgressBar.setVisibility(View.GONE);
        mContentView.setVisibility(View.VISIBLE);

        //  Barcode
        mZXing = new ZXing();
        // Barcode drawable is requested at 400 by 200 and then used as the image view's
        // background.
        Drawable drawable = mZXing.generateBarcode(getActivity(), mBarcode, mBarcodeType, 400, 200);
        // setBackground exists only from API 16; older devices use setBackgroundDrawable instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mBarcodeImageView.setBackground(drawable);
        } else {
            mBarcodeImageView.setBackgroundDrawable(drawable);
        }
        mBarcodeTextView.setText(mBarcode);

        //  Check login
        if (Account.isLoggedIn(getActivity()) == true) {
            //  Person Data
            mAccountView.setVisibility(View.VISIBLE);
            mNoAccountView.setVisibility(View.GONE);

            // Person data is read from what the controller already holds; no request is started
            // here.
            mPersonController = new PersonController(getActivity(), new ErrorLocalization());
            mPerson = mPersonController.getLoadedPerson();

            //  Count stored under menu item type 3
            int balance = MenuCountItemHelper.getCount(getActivity(), MenuCountItemHelper.POINTS);
            // The stored count is scaled by 0.01 before formatting, e.g. 12345 becomes 123.45.
            String points = Utils.getPointsFormatter().format((float) balance * 0.01F);

            // Only the first name is shown; the points suffix view is left as laid out.
            mNameTextView.setText(mPerson.getFirstName());
            mPointsTextView.setText(points);
        } else {
            mAccountView.setVisibility(View.GONE);
            mNoAccountView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Requests the savings account; here only the module-not-active case has an effect, and its
     * message is logged under TAG.
     */
    protected void loadSavingsAccount() {
        // Kept in a field so onStop can cancel the request.
        mSavingsController = new SavingsAccountController(getContext());
        mSavingsController.getSavingsAccount(new SavingsAccountController.SavingsAccountListener() {
            @Override
            public void onModuleNotActive(String msg) {
                Log.e(TAG, msg);
            }

            @Override
            public void onCompleted(SavingsAccountModel savingsAccount) {
            }

            @Override
            public void onFailed(String msg) {
            }
        });
    }

    /**
     * Callback for the logged-in fetch; both outcomes end by requesting the savings account.
     */
    protected class CustomerCardListener implements CustomerCardController.CustomerCardControllerListener {
        @Override
        public void onLoadingCompleted(String barcode, String barcodeType) {
            mProgressBar.setVisibility(View.GONE);
            mBarcode = barcode;
            mBarcodeType = barcodeType;
            setupFields();

            //  Load savings account
            loadSavingsAccount();
        }

        @Override
        public void onLoadingFailed(final String message) {
            mProgressBar.setVisibility(View.GONE);

            // Errors are shown in a CustomDialog whose OK button only dismisses it.
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setMessage(message);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");

            //  If a customer card number is cached, show it
            if (CustomerCardController.hasCustomerCard(getActivity()) == true) {
                mBarcode = CustomerCardController.getCustomerCard(getActivity());
                mBarcodeType = CustomerCardController.getCustomerCardType(getActivity());
                setupFields();
            }

            //  Load savings account
            loadSavingsAccount();
        }
    }

    /**
     * Callback for the anonymous fetch; unlike CustomerCardListener, it has no cache fallback and
     * does not load savings.
     */
    protected class AnonymousCustomerCardListener implements CustomerCardController.AnonymousCustomerCardControllerListener {
        @Override
        public void onLoadingCompleted(String barcode, String barcodeType) {
            mProgressBar.setVisibility(View.GONE);
            mBarcode = barcode;
            mBarcodeType = barcodeType;
            setupFields();
        }

        @Override
        public void onLoadingFailed(final String message) {
            mProgressBar.setVisibility(View.GONE);

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setMessage(message);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }

    protected class OnLoginClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // LinkingFactory may adjust the intent before RegisterActivity is started.
            Intent intent = LinkingFactory.getIntent(getActivity(), new Intent(getActivity(), RegisterActivity.class));
            startActivity(intent);
        }
    }

    protected class OnActivateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = LinkingFactory.getIntent(getActivity(), new Intent(getActivity(), RegisterActivity.class));
            // Extra read by RegisterActivity to open on sign-up rather than login.
            intent.putExtra("showSignUp", true);
            startActivity(intent);
        }
    }
}
