/*
 * Shows one saver book in detail, with its images, title, description, a horizontal row of stamps,
 * a stamps count, an expiry line, and claim or remove buttons. The model comes from saved state,
 * then from the launching intent, or, if only an id is known, is fetched by SaverBookController in
 * onResume; once it is present, bindSaverBook fills every view. Claiming goes through the
 * controller's reward call, after which a dialog offers to open the reward; for coupons this loads
 * the coupon and opens its detail screen. Controllers are kept in fields so that onStop can stop
 * whichever requests are running.
 */
package com.evvorix.loyaltyapp.saverbook;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.coupons.CouponDetailActivity;
import com.evvorix.loyaltyapp.coupons.controller.CouponController;
import com.evvorix.loyaltyapp.coupons.model.CouponModel;
import com.evvorix.loyaltyapp.saverbook.controller.SaverBookController;
import com.evvorix.loyaltyapp.saverbook.controller.StampAdapter;
import com.evvorix.loyaltyapp.saverbook.model.SaverBookModel;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.DateUtils;
import com.evvorix.stdlib.HtmlTextView;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.StylingUtils;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SaverBookDetailActivity extends BaseActivity {

    private static final String TAG = "SaverBookDetailActivity";
    public final static String SAVER_BOOK_TAG = "SaverBookTag";
    public final static String SAVER_BOOK_ID_TAG = "SaverBookIdTag";

    // The attributes that we use from the theme.
    static final int[] ATTRS = {
            R.attr.la_saver_book_detail_stamp_image_blank,
            R.attr.la_saver_book_detail_stamp_image_rewarded,
            R.attr.la_saver_book_detail_stamp_image_claimable,
            R.attr.la_saver_book_detail_expired_alpha
    };

    protected String mSaverBookId;
    protected SaverBookModel mSaverBook;
    protected TextView mTitleTextView;
    protected HtmlTextView mDescriptionTextView;
    protected RoundedImageView mThumbImageView;
    protected NetworkImageView mHeaderImage;
    protected ProgressBar mProgressBar;

    // stamp drawables
    protected int mStampBlankResource;
    protected int mStampRewardedResource;
    protected int mStampClaimableResource;
    protected float mExpiredAlpha;

    protected SaverBookController mSaverBookController;
    protected CouponController mCouponController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Indexes 0 to 3 below follow the order of ATTRS, so adding or reordering an attribute
        // means changing both places; a theme that lacks an attribute falls back to debug_red or
        // to an alpha of 0.3.
        final TypedArray a = obtainStyledAttributes(ATTRS);
        mStampBlankResource = a.getResourceId(0, R.color.debug_red);
        mStampRewardedResource = a.getResourceId(1, R.color.debug_red);
        mStampClaimableResource = a.getResourceId(2, R.color.debug_red);
        mExpiredAlpha = a.getFloat(3, 0.3f);
        // The values are copied into fields before the TypedArray is returned to the system, and
        // nothing reads it afterwards.
        a.recycle();

        // Saved state wins over the intent, so after a rotation or a process restore the last
        // known id and model are reused.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVER_BOOK_ID_TAG)) {
            mSaverBookId = savedInstanceState.getString(SAVER_BOOK_ID_TAG);
        } else if (getIntent().hasExtra(SAVER_BOOK_ID_TAG)) {
            mSaverBookId = getIntent().getStringExtra(SAVER_BOOK_ID_TAG);
        }

        // A model saved while loading was still running is null, so mSaverBook stays null here and
        // onResume fetches again by id.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVER_BOOK_TAG)) {
            mSaverBook = savedInstanceState.getParcelable(SAVER_BOOK_TAG);
        } else {
            mSaverBook = getIntent().getParcelableExtra(SAVER_BOOK_TAG);
        }

        // With neither an id nor a model there is nothing to show or fetch, so the activity is
        // closed.
        if (mSaverBookId == null && mSaverBook == null) {
            Log.e(TAG, "no saverbook set");
            finish();
        }

        setContentView(R.layout.saverbook_detail_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(ab, this);
        }

        // The progress bar stays as the layout shows it until either a model is bound or loading
        // fails; both paths make it INVISIBLE.
        mProgressBar = findViewById(R.id.la_saver_book_detail_progress_bar);

        // init activity GUI elements
        mHeaderImage = findViewById(R.id.la_saver_book_detail_header_image);
        // header image stays hidden until the saver book is bound
        mHeaderImage.setVisibility(View.GONE);
        mThumbImageView = findViewById(R.id.la_saver_book_detail_thumb_image);
        mTitleTextView = findViewById(R.id.la_saver_book_detail_title);
        mDescriptionTextView = findViewById(R.id.la_saver_book_detail_description);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each click or fetch replaces these fields, so only the most recent controller of each
        // kind is stopped, and only if one has been created.
        if (mSaverBookController != null) {
            mSaverBookController.stop();
        }
        if (mCouponController != null) {
            mCouponController.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Once a model is held, every later resume rebinds from memory instead of fetching.
        // Otherwise a fresh controller is created for each fetch, and onStop stops it if the
        // screen leaves before the answer arrives.
        if (mSaverBook != null) {
            bindSaverBook();
        } else {
            mSaverBookController = new SaverBookController(this);
            mSaverBookController.getSaverBook(new GetSaverBookListener(), mSaverBookId);
        }
    }

    /**
     * Prefers the explicit id and falls back to the model's own id.
     */
    protected String getSaverBookId() {
        return (mSaverBookId == null) ? mSaverBook.getId() : mSaverBookId;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Either value may be null; onCreate restores both under the same keys.
        savedInstanceState.putParcelable(SAVER_BOOK_TAG, mSaverBook);
        savedInstanceState.putString(SAVER_BOOK_ID_TAG, mSaverBookId);
    }

    /**
     * Requires mSaverBook to be set. It hides the spinner, fills the images and text, and fades
     * the text and thumbnail for an expired book. It then hands the expired and claimable flags to
     * four bind methods, each of which handles one part of the screen.
     */
    protected void bindSaverBook() {
        MeasureFactory.screenView(this, R.string.ga_saver_book_detail_, mSaverBook.getTitle());
        mProgressBar.setVisibility(View.INVISIBLE);

        mHeaderImage.setImageUrl(mSaverBook.getImageUrl(), RequestManager.getImageLoader(this));
        // show header image
        mHeaderImage.setVisibility(View.VISIBLE);
        mThumbImageView.setImageUrl(mSaverBook.getThumbImageUrl(), RequestManager.getImageLoader(this));
        mTitleTextView.setText(mSaverBook.getTitle());
        mDescriptionTextView.setHtmlFromString(mSaverBook.getDescription());

        boolean expired = mSaverBook.isExpired();
        boolean claimable = mSaverBook.isClaimable();
        if (expired) {
            // set alpha
            mTitleTextView.setAlpha(mExpiredAlpha);
            mDescriptionTextView.setAlpha(mExpiredAlpha);
            mThumbImageView.setAlpha(mExpiredAlpha);
        }
        bindStamps(expired, claimable);
        bindStampsCountTextView(expired);
        bindExpiration(expired, claimable);
        bindButtons(expired, claimable);
    }

    /**
     * Bind the drawable stamps to the GUI.
     */
    protected void bindStamps(boolean expired, boolean claimable) {
        // bind stamps - which scrolls right to last rewarded one
        RecyclerView rv = findViewById(R.id.saverbook_detail_scrollview);
        // Stamps run horizontally; StampAdapter receives the whole model and the rewarded-stamp
        // drawable.
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        RecyclerView.Adapter mAdapter = new StampAdapter(mSaverBook, mStampRewardedResource);
        rv.setAdapter(mAdapter);
        // Scrolls so the last rewarded stamp is in view: with 3 rewarded stamps it goes to
        // position 2, and with none the scroll is skipped because position -1 does not exist.
        if (mSaverBook.getRewardedStamps() >= 1) {
            rv.scrollToPosition(mSaverBook.getRewardedStamps() - 1);
        }
    }

    /**
     * Decides which button appears: expired and claimable shows claim, expired and not claimable
     * shows remove, and claimable but not expired shows claim. A book that is neither gets no
     * button and leaves the button layout untouched.
     */
    protected void bindButtons(boolean expired, boolean claimable) {
        View buttonsLayout = findViewById(R.id.la_saver_book_detail_button_layout);
        // hide both buttons by default
        Button claimButton = findViewById(R.id.la_saver_book_detail_claim);
        // Both buttons start hidden, so a rebind after a state change never leaves a stale button
        // visible.
        claimButton.setVisibility(View.GONE);
        Button removeButton = findViewById(R.id.la_saver_book_detail_remove);
        removeButton.setVisibility(View.GONE);
        if (expired) {
            buttonsLayout.setVisibility(View.VISIBLE);
            if (claimable) {
                claimButton.setVisibility(View.VISIBLE);
                claimButton.setOnClickListener(new OnClickClaimListener());
            } else {
                removeButton.setVisibility(View.VISIBLE);
                removeButton.setOnClickListener(new OnClickRemoveListener());
            }
        } else if (claimable) {
            buttonsLayout.setVisibility(View.VISIBLE);
            claimButton.setVisibility(View.VISIBLE);
            claimButton.setOnClickListener(new OnClickClaimListener());
        }
    }

    /**
     * Binds and formats the stamps count view.
     * E.g.: 5/7 stamps collected
     */
    protected void bindStampsCountTextView(boolean expired) {
        TextView stampsCountTextView = findViewById(R.id.la_saver_book_detail_stamps_count);
        stampsCountTextView.setText(String.format(new Locale("NL-nl"), "%d/%d", mSaverBook.getRewardedStamps(), mSaverBook.getStampsNeeded()));
        // Only the count text fades for an expired book; this method does not touch the stamp row.
        if (expired) {
            stampsCountTextView.setAlpha(mExpiredAlpha);
        }
    }

    /**
     * determine which expiration text to show
     * ie: is the expiration date set
     */
    protected void bindExpiration(boolean expired, boolean claimable) {
        TextView expirationTextView = findViewById(R.id.la_saver_book_detail_expiration_text);
        // Order matters here. A claimable book shows no expiry text even if it has expired, and an
        // expired book shows its expired-on date before the null-date case is checked. INVISIBLE
        // keeps the text's space in the layout, while GONE for a missing date removes it.
        if (claimable) {
            expirationTextView.setVisibility(View.INVISIBLE);
        } else if (expired) {
            bindExperationExpired(expirationTextView);
        } else if (mSaverBook.getExpiration() == null) {
            expirationTextView.setVisibility(View.GONE);
        } else {
            // A non-empty result from expirationDateDays selects the warning text, which carries
            // both that result and the formatted date; an empty result selects the plain
            // valid-till text.
            String expirationDays = DateUtils.expirationDateDays(mSaverBook.getExpiration(), this);
            SimpleDateFormat dateFormat = getDateFormat();
            String expirationDate = dateFormat.format(mSaverBook.getExpiration());
            if (expirationDays.length() != 0) {
                // bind expiration warning text
                String warningExpirationDate = getString(R.string.la_saver_book_detail_valid_till_warning, expirationDays, expirationDate);
                expirationTextView.setText(warningExpirationDate);
            } else {
                // bind expiration text
                expirationTextView.setVisibility(View.VISIBLE);
                String expirationText = getString(R.string.la_saver_book_detail_valid_till, expirationDate);
                expirationTextView.setText(expirationText);
            }
        }
    }

    /**
     * Besides setting the expired-on text, this also fades the header image, which bindSaverBook
     * does not fade by itself.
     */
    protected void bindExperationExpired(TextView expirationTextView) {
        mHeaderImage.setAlpha(mExpiredAlpha);
        SimpleDateFormat dateFormat = getDateFormat();
        expirationTextView.setText(String.format(getString(R.string.la_saver_book_expired_on), dateFormat.format(mSaverBook.getExpiration())));
    }

    /**
     * A new formatter is made on each call, giving a two-digit day, the full month name and a
     * four-digit year in the device language.
     */
    protected SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
    }

    /**
     * Only the coupon reward type is handled: the coupon is loaded, its detail screen is opened
     * with the model under the coupon extra, and this screen closes. A failed load shows the error
     * and closes as well, and any other type is logged and closes straight away.
     */
    protected void openReward(String rewardType, String rewardId) {
        if (rewardType.equals("coupon")) {
            // Kept in a field so that onStop can stop the coupon request if the screen leaves
            // first.
            mCouponController = new CouponController(this);
            mCouponController.getCoupon(rewardId, new CouponController.GetCouponListener() {
                @Override
                public void onFailed(String e) {
                    Toast.makeText(SaverBookDetailActivity.this, e, Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                public void onCompleted(CouponModel coupon) {
                    final Intent intent = new Intent(SaverBookDetailActivity.this, CouponDetailActivity.class);
                    intent.putExtra("coupon", coupon);
                    startActivity(LinkingFactory.getIntent(SaverBookDetailActivity.this, intent));
                    finish();
                }
            });
        } else {
            Log.d(TAG, "unknown reward type: " + rewardType);
            finish();
        }
    }


    protected class OnClickClaimListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // A user who is not logged in is sent to registration and nothing is claimed; the
            // claim button must be tapped again afterwards.
            if (!Account.isLoggedIn(SaverBookDetailActivity.this)) {
                final Intent i = new Intent(SaverBookDetailActivity.this, RegisterActivity.class);
                startActivity(LinkingFactory.getIntent(SaverBookDetailActivity.this, i));
                return;
            }

            // Replacing the field lets onStop stop this reward request.
            mSaverBookController = new SaverBookController(SaverBookDetailActivity.this);
            mSaverBookController.reward(new OnRewardListener(), mSaverBook.getId());
        }
    }

    protected class OnClickRemoveListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // After a successful delete the screen closes; on failure it stays open and shows the
            // error.
            mSaverBookController = new SaverBookController(SaverBookDetailActivity.this);
            SaverBookController.DeleteListener listener = new SaverBookController.DeleteListener() {
                @Override
                public void onSuccess() {
                    finish();
                }

                @Override
                public void onFailed(String error) {
                    Toast.makeText(SaverBookDetailActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            };
            mSaverBookController.deleteSaverBook(listener, mSaverBook.getId());
        }
    }

    /**
     * Receives the result of the fetch started in onResume.
     */
    protected class GetSaverBookListener implements SaverBookController.IGetSaverBookControllerListener {


        @Override
        public void onLoadingFailed(String error) {
            // On failure the spinner hides and the error is shown. The views stay empty and the header stays GONE.
            mProgressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(SaverBookDetailActivity.this, error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLoadingCompleted(SaverBookModel saverBook) {
            // Keeping the model means later resumes and saved state reuse it without another
            // fetch.
            mSaverBook = saverBook;
            bindSaverBook();
        }
    }

    /**
     * Runs after the controller's reward call; the reward type and id it receives are passed on to
     * openReward if the user confirms.
     */
    protected class OnRewardListener implements SaverBookController.RewardListener {

        @Override
        public void onSuccess(String rewardType, String rewardId) {
            // Both dialog buttons finish the activity: cancel at once, OK once the reward lookup
            // via openReward has answered (onStop would cancel it).
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(SaverBookDetailActivity.this, new CustomDialog());
            dialog.setCancelButton(getString(R.string.la_saver_book_dialog_goto_reward_cancel));
            dialog.setOkButton(getString(R.string.la_saver_book_dialog_goto_reward_ok));
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    openReward(rewardType, rewardId);
                    dialog.dismiss();
                }
            });
            dialog.setOnCancelClickListener(new CustomDialog.OnCancelClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.setMessage(getString(R.string.la_saver_book_dialog_goto_reward_message));
            dialog.setTitle(getString(R.string.la_saver_book_dialog_goto_reward_title));
            dialog.show(getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onFailed(String error) {
            // A failed claim leaves the screen and its buttons as they are, so the user can try
            // again.
            Toast.makeText(SaverBookDetailActivity.this, error, Toast.LENGTH_SHORT).show();
        }
    }
}
