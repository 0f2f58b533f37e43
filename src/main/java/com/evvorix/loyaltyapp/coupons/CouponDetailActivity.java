/*
 * Shows one coupon's details and lets a signed-in user reveal its code, either as a barcode or by
 * swiping a page-turn view that redeems the coupon and starts a countdown. The coupon comes from
 * saved state, a parcelled intent extra or an id, and a server fetch replaces it through
 * CouponListener, which rebinds the views. onCreate binds the views once, and onResume applies the
 * visibility rules again through reloadSetup, whose branch depends on the code visibility type,
 * the login state and mOpenTime. mOpenTime stays -1 until the coupon is used, is kept in the saved
 * state, and drives a 300 ms countdown that closes the screen when the code's time runs out.
 */
package com.evvorix.loyaltyapp.coupons;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.barcode.ZXing;
import com.evvorix.lastdlib.CustomProgressBar;
import com.evvorix.lastdlib.PageTurnLayout;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.coupons.controller.CouponController;
import com.evvorix.loyaltyapp.coupons.model.CouponModel;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.StylingUtils;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CouponDetailActivity extends BaseActivity {

    /**
     * Intent extra key for a coupon id string; the coupon is then fetched by that id.
     */
    public static final String COUPON_TAG_ID = "couponId";
    /**
     * Key for a parcelable coupon, used both as an intent extra and as the saved instance state
     * key.
     */
    public static final String COUPON_TAG = "coupon";
    /**
     * Saved-state key for mOpenTime; it is written only while the coupon is open.
     */
    protected static final String OPEN_TIME_TAG = "OpenTimeTag";
    protected static final String TAG = "CouponDetailActivity";
    protected ProgressBar mProgressBar;
    protected TextView mTitleTextView;
    protected TextView mLabelTextView;
    protected NetworkImageView mImageView;
    protected CustomProgressBar mCustomProgressBar;
    protected ImageView mBarcodeImageView;
    protected TextView mBarcodeTextView;
    protected TextView mExpirationTextView;
    protected TextView mDescriptionTextView;
    // login 1
    protected TextView mLoginText;
    protected Button mLoginButton;
    // login 2
    protected ViewGroup mLogin2Layout;
    protected TextView mLogin2Text;
    protected Button mLogin2Button;
    // curl layout
    protected ViewGroup mCurlLayout;
    protected PageTurnLayout mCurlView;
    protected TextView mCurlViewPageOpenLine1;
    protected TextView mCurlViewPageOpenLine2;
    protected TextView mCurlViewPageOpenLine3;

    protected ZXing mZXing;
    /**
     * Current coupon, null until it arrives from saved state, the intent or a fetch. Most bind
     * methods use it without a null check, so they must only run once it is set.
     */
    protected CouponModel mCoupon;
    /**
     * Set to null when no coupon is given, which is why onStop checks it before stopping.
     */
    protected CouponController mCouponController;

    /**
     * Created by startCountdownUpdate and null until the first countdown, which onPause checks.
     */
    private Handler mCountdownHandler;
    private Runnable mCountdownRunnable;
    /**
     * Wall-clock milliseconds at which the coupon was used, or -1 while it is not opened; the
     * branches compare against -1 to choose between the closed and opened states.
     */
    protected long mOpenTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViewToActivity looks up views.
        setContentView(R.layout.coupon_detail_activity);
        mCouponController = new CouponController(this);

        // On recreation the saved coupon is reused and no fetch is made.
        if (savedInstanceState != null) {
            mCoupon = savedInstanceState.getParcelable(COUPON_TAG);
            mOpenTime = savedInstanceState.getLong(OPEN_TIME_TAG, -1); // only saved once the coupon was opened
        } else if (getIntent().hasExtra(COUPON_TAG)) {
            mCoupon = getIntent().getParcelableExtra(COUPON_TAG);
            // The parcelled coupon is shown at once and also refreshed; CouponListener replaces it
            // when the fetch completes.
            mCouponController.getCoupon(mCoupon.getId(), new CouponListener());
            mOpenTime = -1;
        } else if (getIntent().hasExtra(COUPON_TAG_ID)) {
            final String couponId = getIntent().getStringExtra(COUPON_TAG_ID);
            // With only an id, mCoupon stays null until CouponListener receives the fetched
            // coupon, so the views are filled only then.
            mCouponController.getCoupon(couponId, new CouponListener());
            mOpenTime = -1;
        } else {
            // Nothing to show: the activity finishes, but the view lookup below still runs, and
            // bindCouponToView skips filling because the coupon is null.
            mOpenTime = -1;
            mCouponController = null;
            Log.d(TAG, "No Coupon found");
            finish();
        }
        // Only a coupon already present here is marked read; an id-only launch reaches this point
        // with mCoupon null.
        if (mCoupon != null) {
            CouponController.setCouponRead(this, mCoupon.getId());
        }
        // Action bar first, then the views; bindViewToActivity also fills them when a coupon is
        // already present.
        setActionBar();
        bindViewToActivity();
    }

    protected void bindViewToActivity() {
        mProgressBar = (ProgressBar) findViewById(R.id.la_coupon_detail_progress_bar);
        mProgressBar.setVisibility(View.INVISIBLE);

        mTitleTextView = (TextView) findViewById(R.id.la_coupon_detail_title);

        mLabelTextView = (TextView) findViewById(R.id.la_coupon_detail_label);
        mLabelTextView.setVisibility(View.GONE);

        mImageView = (NetworkImageView) findViewById(R.id.la_coupon_detail_image);

        mCustomProgressBar = (CustomProgressBar) findViewById(R.id.la_coupon_detail_animated_background);

        mBarcodeImageView = (ImageView) findViewById(R.id.la_coupon_detail_barcode_image);
        mBarcodeTextView = (TextView) findViewById(R.id.la_coupon_detail_barcode_text);

        mExpirationTextView = (TextView) findViewById(R.id.la_coupon_detail_expiration_date);
        mDescriptionTextView = (TextView) findViewById(R.id.la_coupon_detail_description);

        // info
        mLoginText = (TextView) findViewById(R.id.la_coupon_detail_login_text);
        mLoginButton = (Button) findViewById(R.id.la_coupon_detail_login_button);
        mLogin2Layout = (ViewGroup) findViewById(R.id.la_coupon_detail_login2_layout);
        mLogin2Text = (TextView) findViewById(R.id.la_coupon_detail_login2_text);
        mLogin2Button = (Button) findViewById(R.id.la_coupon_detail_login2_button);
        // curl
        mCurlLayout = (ViewGroup) findViewById(R.id.la_coupon_detail_curl_layout);
        mCurlView = (PageTurnLayout) findViewById(R.id.la_coupon_detail_curl_page_turn_layout);
        mCurlViewPageOpenLine1 = (TextView) findViewById(R.id.la_coupon_detail_curl_page_2_line_1);
        mCurlViewPageOpenLine2 = (TextView) findViewById(R.id.la_coupon_detail_curl_page_2_line_2);
        mCurlViewPageOpenLine3 = (TextView) findViewById(R.id.la_coupon_detail_curl_page_2_line_3);

        // setting remaining values
        bindCouponToView();
    }

    /**
     * Guarded entry for filling the views, used from onCreate and after a fetch; with no coupon
     * the views stay as laid out.
     */
    private void bindCouponToView() {
        if (mCoupon == null)
            return;
        bindLoginStatus();
        bindCoupon();
    }

    protected void setActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar bar = getSupportActionBar();
        if (bar != null) {

            // The up arrow is handled in onOptionsItemSelected as android.R.id.home.
            bar.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(bar, this);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the visibility rules again each time the screen returns, so a login made in
        // RegisterActivity shows the code on return, and the countdown removed in onPause is
        // restarted.
        reloadSetup();

        if (mCoupon != null) {
            // Screen-view analytics are sent only when a coupon is known at resume time.
            final HashMap<String, String> gaParams = new HashMap<>();
            gaParams.put("screenCategory1", "Acties");
            gaParams.put("screenCategory2", "Coupons");
            gaParams.put("screenCategory3", mCoupon.getName());
            gaParams.put("contentValue1", "Coupons");
            gaParams.put("contentValue2", getString(R.string.app_tagging_appName));
            gaParams.put("contentValue3", "");
            gaParams.put("contentTitle", mCoupon.getName());
            MeasureFactory.screenView(this, R.string.ga_coupon_detail_, gaParams);
        }

    }

    /**
     * Chooses what the code area shows from the code visibility type. Because the countdown
     * measures from mOpenTime, time spent paused still counts when it restarts here.
     */
    protected void reloadSetup() {
        if (mCoupon != null) {

            // 0 shows a barcode, 1 and any other value a swipe page that reopens on its opened
            // side while mOpenTime is set.
            switch (mCoupon.getCodeVisibilityType()) {

                // Barcode type: the code stays hidden unless the user is logged in, and an empty
                // code is fetched before it is drawn.
                case 0:
                    bindLoginStatus();
                    if (Account.isLoggedIn(this)) {
                        mBarcodeTextView.setVisibility(View.VISIBLE);
                        mBarcodeImageView.setVisibility(View.VISIBLE);
                        mCustomProgressBar.setVisibility(View.VISIBLE);
                        if (mCoupon.getCode().isEmpty()) {
                            loadBarcode();
                        } else {
                            bindBarcode();
                        }
                    }
                    break;

                case 1:
                    bindLoginStatus();
                    bindCurlView();
                    // Restored open state, for example after rotation, with mOpenTime taken from
                    // the saved bundle.
                    if (mOpenTime != -1) {
                        // coupon already opened: show the opened page and its code again
                        mCurlView.setCurrentPage(1);
                        mCurlView.disableTurning();
                        bindBarcode();
                        startCountdownUpdate();
                    }
                    break;

                // Other types: an opened coupon goes straight to page 1 with turning locked;
                // otherwise bindCurlView only hides the page when the user is signed out.
                default:
                    if (mOpenTime != -1) {
                        // coupon already opened: show the opened page again
                        mCurlView.setCurrentPage(1);
                        mCurlView.disableTurning();
                        startCountdownUpdate();
                    } else {
                        bindLoginStatus();
                        bindCurlView();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the repeating countdown while the screen is not visible.
        if (mCountdownHandler != null) {
            mCountdownHandler.removeCallbacks(mCountdownRunnable);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mCouponController != null) {
            // It is null when onCreate found no coupon.
            mCouponController.stop();
        }
    }

    /**
     * Type 0 uses the inline login prompt and hides the barcode views when signed out. Other types
     * use the second login layout and show the curl layout when signed in. The click listeners are
     * set again on every call and replace the previous ones.
     */
    protected void bindLoginStatus() {
        if (mCoupon.getCodeVisibilityType() == 0) {
            if (Account.isLoggedIn(this)) {
                mLoginText.setVisibility(View.GONE);
                mLoginButton.setVisibility(View.GONE);
            } else {
                // make barcode invisible
                mBarcodeTextView.setVisibility(View.GONE);
                mBarcodeImageView.setVisibility(View.GONE);
                mCustomProgressBar.setVisibility(View.GONE);
                // show login text
                mLoginText.setVisibility(View.VISIBLE);
                mLoginButton.setVisibility(View.VISIBLE);
                mLoginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View pView) {
                        final Intent registerIntent = new Intent(CouponDetailActivity.this, RegisterActivity.class);
                        startActivity(LinkingFactory.getIntent(CouponDetailActivity.this, registerIntent));
                    }
                });
            }
            mLogin2Layout.setVisibility(View.GONE);
        } else {
            mLoginText.setVisibility(View.GONE);
            mLoginButton.setVisibility(View.GONE);
            if (Account.isLoggedIn(this)) {
                mLogin2Layout.setVisibility(View.GONE);
                // bindCurlView, called after this in reloadSetup, may hide it again.
                mCurlLayout.setVisibility(View.VISIBLE);
            } else {
                mLogin2Layout.setVisibility(View.VISIBLE);
                mLogin2Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View pView) {
                        final Intent registerIntent = new Intent(CouponDetailActivity.this, RegisterActivity.class);
                        startActivity(LinkingFactory.getIntent(CouponDetailActivity.this, registerIntent));
                    }
                });
            }
        }
    }

    /**
     * Disables the curl view if the user is not logged in
     */
    public void bindCurlView() {
        if (!Account.isLoggedIn(this)) {
            mCurlLayout.setVisibility(View.GONE);
        } else {
            switch (mCoupon.getCodeVisibilityType()) {
                case 0:
                    mCurlLayout.setVisibility(View.GONE);
                    break;

                case 1:

                    // The swipe listener is attached only while the coupon is unopened, so a
                    // restored open coupon is not redeemed twice.
                    if (mOpenTime == -1) {
                        // hide other lines.
                        mCurlViewPageOpenLine1.setVisibility(View.INVISIBLE);
                        mCurlViewPageOpenLine2.setVisibility(View.INVISIBLE);
                        mCurlViewPageOpenLine3.setVisibility(View.INVISIBLE);

                        // set listener for interaction to leaf coupon page
                        mCurlView.setOnPageTurnedListener(new PageTurnLayout.OnPageTurnedListener() {
                            @Override
                            public void onPageTurned(int pNewPageId) {
                                if (pNewPageId == 1) {
                                    MeasureFactory.uiInteraction(CouponDetailActivity.this,
                                            MeasureFactory.UI_INTERACTION_TYPE_EVENT, R.string.ga_coupon_detail_swipe_open);
                                    // Turning is locked before the request so the page stays open
                                    // while useCoupon runs; the failure paths unlock it.
                                    mCurlView.disableTurning(); // after swiped, nothing is changing again
                                    if (Account.isLoggedIn(CouponDetailActivity.this)) {
                                        useCoupon();
                                    } else {
                                        // Signed out: the page flips back and unlocks so the user
                                        // can swipe again after registering.
                                        mCurlView.setCurrentPage(0);
                                        mCurlView.enableTurning();
                                        final Intent registerIntent = new Intent(CouponDetailActivity.this, RegisterActivity.class);
                                        startActivity(LinkingFactory.getIntent(CouponDetailActivity.this, registerIntent));
                                    }
                                }
                            }
                        });
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Fetches the coupon again only to fill in the code and code type, keeping the other fields of
     * the current coupon.
     */
    protected void loadBarcode() {
        final CouponController.GetCouponListener listener = new CouponController.GetCouponListener() {
            @Override
            public void onFailed(String pMessage) {
                Toast.makeText(CouponDetailActivity.this, pMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompleted(CouponModel pCoupon) {
                mCoupon.setCode(pCoupon.getCode());
                mCoupon.setCodeType(pCoupon.getCodeType());
                bindBarcode();
            }
        };
        mCouponController.getCoupon(mCoupon.getId(), listener);
    }

    @Override
    protected void onSaveInstanceState(Bundle args) {
        super.onSaveInstanceState(args);
        if (mCoupon != null) {
            args.putParcelable(COUPON_TAG, mCoupon);
        }
        // Storing only a real open time lets the -1 default in onCreate mean not opened.
        if (mOpenTime != -1) {
            args.putLong(OPEN_TIME_TAG, mOpenTime);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Fills the title, image, expiry and description, with the image loaded through the shared
     * Volley image loader. The expiry uses dd-MM-yyyy; with no expiry the line is made invisible
     * but keeps its space.
     */
    protected void bindCoupon() {
        mTitleTextView.setText(mCoupon.getName());
        mImageView.setImageUrl(mCoupon.getImage(), RequestManager.getImageLoader(this));
        final SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        if (mCoupon.getExpirationDate() != null) {
            mExpirationTextView.setText(getString(R.string.la_coupon_valid_till, formatter.format(mCoupon.getExpirationDate())));
        } else {
            mExpirationTextView.setVisibility(View.INVISIBLE);
        }
        mDescriptionTextView.setText(mCoupon.getDescription());
    }

    /**
     * Puts the code where the visibility type shows it: a 600 by 200 barcode plus the code text
     * for type 0, or the middle page 2 line for type 1. Other types only log.
     */
    protected void bindBarcode() {
        switch (mCoupon.getCodeVisibilityType()) {
            case 0: // barcode
                mZXing = new ZXing();
                Drawable barcode = mZXing.generateBarcode(this, mCoupon.getCode(), mCoupon.getCodeType(), 600, 200);
                // A null barcode leaves the image unchanged, while the text still shows the code.
                if (barcode != null) {
                    mBarcodeImageView.setImageDrawable(barcode);
                }
                mBarcodeTextView.setText(mCoupon.getCode());
                break;
            case 1: // static
                mCurlViewPageOpenLine2.setText(mCoupon.getCode());
                break;
            default:
                Log.e(TAG, "unknown type" + mCoupon.getCodeVisibilityType());
                break;
        }
    }

    /**
     * Redeems the coupon; on failure the page flips back and turning is unlocked so the user can
     * retry.
     */
    protected void useCoupon() {
        mCouponController.useCoupon(mCoupon.getId(), new CouponController.UseCouponListener() {
            @Override
            public void onFailed(String pMessage) {
                Toast.makeText(CouponDetailActivity.this, pMessage, Toast.LENGTH_LONG).show();
                mCurlView.setCurrentPage(0);
                mCurlView.enableTurning();
            }

            @Override
            public void onCompleted(CouponModel pCoupon) {
                onCouponUsed(pCoupon);
            }
        });
    }

    /**
     * Copies the server's code, code type and remaining seconds before the countdown starts.
     * mOpenTime must be set before startCountdownUpdate, because with -1 the elapsed time would be
     * huge and the screen would close at once.
     */
    protected void onCouponUsed(CouponModel pCoupon) {
        mCoupon.setCode(pCoupon.getCode());
        mCoupon.setCodeType(pCoupon.getCodeType());
        mCoupon.setCodeRemainingTime(pCoupon.getCodeRemainingTime());
        // show hidden textViews
        mCurlViewPageOpenLine1.setVisibility(View.VISIBLE);
        mCurlViewPageOpenLine2.setVisibility(View.VISIBLE);
        mCurlViewPageOpenLine3.setVisibility(View.VISIBLE);
        mOpenTime = System.currentTimeMillis();
        bindBarcode();
        startCountdownUpdate();
    }


    /**
     * Runs updateRemainingTime now and then every 300 ms, through a Handler bound to the calling
     * thread's looper. Each call creates a new handler and runnable, and onPause removes only the
     * latest.
     */
    protected void startCountdownUpdate() {
        mCountdownHandler = new Handler();
        mCountdownRunnable = new Runnable() {
            @Override
            public void run() {
                updateRemainingTime();
                mCountdownHandler.postDelayed(mCountdownRunnable, 300);
            }
        };
        mCountdownHandler.post(mCountdownRunnable);
    }

    /**
     * The elapsed seconds since mOpenTime are truncated and subtracted from the coupon's remaining
     * seconds, clamped at zero. Example: 120 remaining and 45.7 s elapsed give 45, then 75, shown
     * as 1 minute 15 seconds.
     */
    private void updateRemainingTime() {
        long currentTime = System.currentTimeMillis();
        long timeSpan = currentTime - mOpenTime;
        timeSpan = TimeUnit.MILLISECONDS.toSeconds(timeSpan);
        int remaining = Math.max(0, mCoupon.codeRemainingTime - ((int) timeSpan));
        int minutes = remaining / 60;
        int seconds = remaining % 60;
        mCurlViewPageOpenLine1.setText(getString(R.string.la_coupon_detail_curl_page_2_line_1, minutes, seconds));
        // At zero the open state is cleared, so it is not saved, and the screen closes.
        if (remaining <= 0) {
            mOpenTime = -1;
            finish();
        }
    }

    /**
     * Handles the fetch started in onCreate; a result replaces mCoupon entirely.
     */
    private class CouponListener implements CouponController.GetCouponListener {

        @Override
        public void onFailed(String pMessage) {
            // On failure the coupon is left as it was, which is null for an id-only launch.
            Log.e(TAG, pMessage);
            Toast.makeText(CouponDetailActivity.this, pMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCompleted(CouponModel pCoupon) {
            mCoupon = pCoupon;
            // Fills the base views, then applies the code-area rules the same way onResume does.
            bindCouponToView();
            reloadSetup();
        }
    }
}
