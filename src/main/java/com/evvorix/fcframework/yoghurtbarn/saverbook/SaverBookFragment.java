/*
 * Shows the user's stamp card (saver book) as a grid of stamp views and keeps it in step with
 * loads and earn results. On each start the controller loads the enabled books, and the first one
 * is bound unless stamp animations are still pending. A result from the earn activity sets the
 * count of new stamps, and bindSaverBook(true) redraws the grid and animates them. When the last
 * new-stamp animation ends, each pending completed book shows a dialog. Its OK button animates all
 * stamps out and rebinds without rewarded stamps. mSaverBook is the book on screen, and
 * mUpdateSaverBook is the newest loaded book waiting to be swapped in.
 */
package com.evvorix.fcframework.yoghurtbarn.saverbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.fcframework.HomeActivity;
import com.evvorix.fcframework.R;
import com.evvorix.fcframework.yoghurtbarn.venue.VenueListActivity;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.NavigationHelper;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.banners.BannerModel;
import com.evvorix.loyaltyapp.saverbook.controller.SaverBookController;
import com.evvorix.loyaltyapp.saverbook.model.SaverBookModel;
import com.evvorix.stdlib.AppBrowser;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.i18n.i18nFactory;
import com.evvorix.stdlib.volley.RequestManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SaverBookFragment extends BaseFragment implements View.OnClickListener {

    // stamp state constants
    public static final int COMPLETED = 0;
    /**
     * The stamp states decide which bind method builds each grid cell; EMPTY cells only fill a row
     * past the stamps the book needs.
     */
    public static final int ACTIVE = 1;
    public static final int OPEN = 2;
    public static final int EMPTY = 3;

    /**
     * Extras keys read in onActivityResult; the result is used only when both the new-stamp and
     * completed-book keys are present.
     */
    public static final String SHTL_EARN_REQUEST_NEW_STAMPS_TAG = "EarnRequestNewStampsTag";
    public static final String SHTL_EARN_NR_COMPLETED_SAVER_BOOKS_TAG = "EarnNrCompletedSaverBooksTag";
    public static final String SHTL_EARN_REQUEST_EXTRA_MESSAGE_TAG = "EarnRequestExtraMessageTag";

    protected static String PREF_BANNER = "FcCurrentBanner";

    private static final String TAG = "SaverBookFragment";
    private static final String BANNERS_TAG = "BannersTag";
    private static final String SAVER_BOOK_TAG = "SaverBookTag";
    /**
     * Passed to startActivityForResult in onClick and matched again in onActivityResult.
     */
    public static final int SHTL_EARN_REQUEST_CODE = 1;

    protected NetworkImageView mBannerImage;
    protected TextView mHeaderTextView;
    protected NestedScrollView mNestedScrollView;
    protected TextView mDisclaimerTextView;
    protected LinearLayout mStampsLayout;

    protected SaverBookController mSaverBookController;
    protected ArrayList<BannerModel> mBanners;

    /**
     * The book currently drawn; bindSaverBook, bindDisclaimer and onClick all read it, so they
     * need it non-null.
     */
    protected SaverBookModel mSaverBook;
    /**
     * Set by updateBanner whenever a book exists; nothing shown sets it back to false, so later
     * binds keep scrolling to the stamps.
     */
    protected boolean mShouldScrollToStamps;
    protected ArrayList<StampLayout> mStampLayoutList;
    /**
     * New stamps still to animate, taken from the earn result and lowered by one for each
     * animation animatedNewStamps starts.
     */
    protected int mNewStampsToAnimate;
    /**
     * Completed books still waiting for their dialog; the end of each new-stamp animation run uses
     * up one.
     */
    protected int mNrCompletedSaverBooks;
    protected boolean mNoSaverBookActive;
    /**
     * Newest book from the controller, kept here while animations are pending and copied into
     * mSaverBook once they settle.
     */
    protected SaverBookModel mUpdateSaverBook;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.yoghurtbarn_saverbook_fragment, container, false);
        mBannerImage = view.findViewById(R.id.saver_book_home_banner_image);
        mHeaderTextView = view.findViewById(R.id.saver_book_home_header);
        mNestedScrollView = view.findViewById(R.id.saver_book_home_nested_scrollview);
        mStampsLayout = view.findViewById(R.id.saver_book_home_stamps_layout);
        mDisclaimerTextView = view.findViewById(R.id.saver_book_home_disclaimer);
        // Each new view gets its own controller and empty lists, so state from an earlier view is
        // dropped before any restore.
        mSaverBookController = new SaverBookController(getContext());
        mBanners = new ArrayList<>();
        mStampLayoutList = new ArrayList<>();
        mNewStampsToAnimate = 0;
        mNrCompletedSaverBooks = 0;
        mNoSaverBookActive = false;
        // Restored book is bound straight away with rewarded stamps; mNewStampsToAnimate was just
        // reset to 0, so no animation runs.
        if ( savedInstanceState != null ) {
            if ( savedInstanceState.containsKey(BANNERS_TAG) ) {
                mBanners = savedInstanceState.getParcelableArrayList(BANNERS_TAG);
            }
            if ( savedInstanceState.containsKey(SAVER_BOOK_TAG) ) {
                mSaverBook = savedInstanceState.getParcelable(SAVER_BOOK_TAG);
                bindSaverBook(true);
            }
        }

        // if the first run screen was not shown yet, show first run activity
        if (!SaverBookFirstRunActivity.isShown(getActivity(), "saver_book_first_run", 1)) {
            Intent intent = new Intent(getActivity(), SaverBookFirstRunActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Banners are saved only when there are some. The book is saved only while logged in, so a
        // logged-out restore shows no book until the next load.
        if ( mBanners != null && mBanners.size() != 0 ) {
            outState.putParcelableArrayList(BANNERS_TAG, mBanners);
        }
        if ( mSaverBook != null && Account.isLoggedIn(getContext()) ) {
            outState.putParcelable(SAVER_BOOK_TAG, mSaverBook);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // updateBanner runs before the load so the default drawable is set; a fresh listener and
        // load run on every start.
        updateBanner();
        SaverBookControllerListener listener = new SaverBookControllerListener();
        mSaverBookController.getEnabledSaverBooks(listener);
        FragmentActivity activity = getActivity();
        if ( activity instanceof HomeActivity ) {
            ((HomeActivity) activity).initActionBarIcon();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header uses whatever state the last load or bind left, so it is refreshed each time
        // the fragment resumes.
        updateHeader();
    }

    @Override
    public void onStop() {
        super.onStop();
        if ( mSaverBookController != null ) {
            mSaverBookController.stop();
        }
        FragmentActivity activity = getActivity();
        if ( activity instanceof HomeActivity ) {
            // revert back activity action bar to default if needed
            ((HomeActivity) activity).initActionBarDefault();
        }
    }

    @Override
    protected void onScreenViewEvent() {
        // Screen-view tagging parameters; the last content value comes from the app name resource.
        HashMap<String, String> params = new HashMap<>();
        params.put("screenCategory1", "Acties");
        params.put("screenCategory2", "Stempelkaarten");
        params.put("screenCategory3", "Yoghurt Barn");
        params.put("contentValue1", "Stempelkaarten");
        params.put("contentValue2", getContext().getString(R.string.app_tagging_appName));
        MeasureFactory.screenView(getContext(), com.evvorix.loyaltyapp.R.string.ga_saver_book_overview, params);
    }

    protected void updateHeader() {
        // The "no book active" text wins only when no completed books are pending, so the
        // completed-book flow keeps the stamps and disclaimer visible.
        if (mNoSaverBookActive && mNrCompletedSaverBooks == 0) {
            mHeaderTextView.setText(getString(R.string.saver_book_home_header_no_saver_book_active));
            mStampsLayout.setVisibility(View.INVISIBLE);
            mDisclaimerTextView.setVisibility(View.INVISIBLE);
        } else if ( mSaverBook != null ) {
            mHeaderTextView.setText(mSaverBook.getDescription());
            mStampsLayout.setVisibility(View.VISIBLE);
            mDisclaimerTextView.setVisibility(View.VISIBLE);
        } else {
            mHeaderTextView.setText(null);
            mStampsLayout.setVisibility(View.INVISIBLE);
            mDisclaimerTextView.setVisibility(View.INVISIBLE);
        }
    }

    protected void updateBanner() {
        // The default image shows whenever no book is set or its image URL has not loaded yet.
        mBannerImage.setDefaultImageResId(R.drawable.no_saverbook);
        if ( mSaverBook!= null ) {
            // Use this flag to know we have to scroll to show the current progress to the user.
            mShouldScrollToStamps = true;
            mBannerImage.setImageUrl(mSaverBook.getImageUrl(), RequestManager.getImageLoader(getContext()));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Open and active stamps both start the earn activity with the current book; the result
        // comes back through onActivityResult.
        if (id == R.id.saver_book_home_stamp_open_stamp_layout || id == R.id.saver_book_home_stamp_active_stamp_layout) {
            Intent intent = new Intent(getContext(), SaverBookEarnActivity.class);
            intent.putExtra(SAVER_BOOK_TAG, mSaverBook);
            startActivityForResult(LinkingFactory.getIntent(getContext(), intent), SHTL_EARN_REQUEST_CODE);
        }
    }

    /**
     * Get last completed stamp index. Return the index as LinearLayout index.
     */
    protected int getLastCompletedStampIndex() {
        // Returns the last index in the unbroken run of completed stamps from the start. It
        // returns 0 both when none are completed and when only the first is; for example, states
        // C,C,A,O give 1.
        int lastCompletedStamp = 0;
        for ( int i = 0; i < mStampLayoutList.size(); ++i ) {
            StampLayout stamp = mStampLayoutList.get(i);
            if (stamp.mStampState == COMPLETED) {
                lastCompletedStamp = i;
            } else {
                break;
            }
        }
        return lastCompletedStamp;
    }

    /**
     * Inflates the saver book including the stamps into the Fragment layout. Will animate any new stamps as well if exist.
     */
    protected void bindSaverBook(boolean includeRewardedStamps) {
        // List and views are cleared together so list positions match stamp indexes; EMPTY cells
        // never enter the list, so this holds for every index below stampsNeeded.
        mStampLayoutList.clear();
        mStampsLayout.removeAllViews();

        int nrStampColumns = getNrStampColumns(); // number of horizontal stamps, default is 3
        // Rows are stampsNeeded divided by columns, rounded up. For example, 10 stamps with 3
        // columns gives 1 + 3 = 4 rows, or 12 cells, and indexes 10 and 11 become EMPTY.
        int nrRows = (mSaverBook.getStampsNeeded() % nrStampColumns != 0) ? 1 : 0;
        nrRows += (mSaverBook.getStampsNeeded() / nrStampColumns);

        for (int rowIndex = 0 ; rowIndex < nrRows ; ++rowIndex) {
            LinearLayout row = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.yoghurtbarn_saverbook_stamps_row, mStampsLayout, false);
            row.setClipChildren(false);
            row.setClipToPadding(false);
            for ( int columnIndex = 0 ; columnIndex < nrStampColumns ; ++columnIndex ) {
                int stampIndex = (rowIndex * nrStampColumns) + columnIndex;
                int stampState; // stamp state is based on the rewarded stamps (completed) and new stamps (completed when they get animated)
                // New stamps count as completed so they are drawn filled before they animate. With
                // rewarded 4 and new 2, indexes 0–5 are completed, 6 is active and the rest are
                // open. Without rewarded stamps, only the new ones count.
                int completedStamps = (includeRewardedStamps ? mSaverBook.getRewardedStamps() : 0) + mNewStampsToAnimate;
                if ( completedStamps > stampIndex ) { // stamps below the completed count are completed
                    stampState = COMPLETED;
                } else if ( completedStamps == stampIndex ) { // active stamp is the next one to complete
                    stampState = ACTIVE;
                } else {
                    stampState = OPEN; // otherwise the stamp is open
                }
                // Cells past the stamps needed are EMPTY whatever the count gives.
                if ( stampIndex >= mSaverBook.getStampsNeeded() ) {
                    stampState = EMPTY;
                }
                bindStamp(row, stampState, stampIndex);
            }
            mStampsLayout.addView(row);
        }
        // Animations run only after every row is added, because they look up views in
        // mStampLayoutList by stamp index.
        if ( mNewStampsToAnimate > 0 ) {
            animatedNewStamps(mNewStampsToAnimate, includeRewardedStamps);
        }
        if ( mShouldScrollToStamps ) {
            showLatestStamp();
        }
        bindDisclaimer();
    }

    protected void emptySaverBookAnimation() {
        // Stamps fade out from last to first, each 150 ms apart. With 9 stamps, index 8 starts at
        // 150 ms and index 0 at 1350 ms. Every stamp uses the same animation resource, so index 0
        // ends last and gets the rebind listener.
        for (int i = mStampLayoutList.size() - 1; i >= 0; i--) {

            StampLayout stampLayout = mStampLayoutList.get(i);
            // reverse delay start time
            long startDelay = (mStampLayoutList.size() - i) * 150L;

            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.yogurtbarn_saverbook_remove_stamp);
            animation.setStartOffset(startDelay);
            animation.setFillAfter(true); // when we clear the saver book to show the new one don't flash the old one again
            if (i == 0) {
                animation.setAnimationListener(mRemoveStampsAnimatorListener); // when all stamps are animated bind the new saver book
            }
            stampLayout.mStampLayout.startAnimation(animation);
        }
    }

    /**
     * Column count shared by bindSaverBook and showLatestStamp; a subclass can override it to
     * change the grid width.
     */
    protected int getNrStampColumns() {
        return 3;
    }

    /**
     * The dialog cannot be cancelled, so only OK closes it. OK empties the card with the
     * animation, opens the internal "coupons" link, then dismisses.
     */
    protected void showSaverBookFullDialog() {

        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
        dialog.setOkButton(getString(R.string.saver_book_full_button));
        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
            @Override
            public void onClick() {
                emptySaverBookAnimation();
                NavigationHelper.openInternalLink(getActivity(), "coupons");
                dialog.dismiss(); //dismiss the dialog
            }
        });
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.saver_book_home_saver_book_completed_message));
        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Attached only to the last new-stamp animation, which has the largest start offset.
     */
    protected Animation.AnimationListener mShowStampAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Each end of a new-stamp run shows one completed-book dialog and lowers the pending
            // count by one.
            if ( mNrCompletedSaverBooks > 0 ) {
                --mNrCompletedSaverBooks;
                showSaverBookFullDialog();
            }
            // The stored book is swapped in without a rebind; the count is usually already 0 here,
            // since animatedNewStamps lowers it as each animation starts.
            if ( mNewStampsToAnimate == 0 && mUpdateSaverBook != null ) {
                mSaverBook = mUpdateSaverBook;
            }
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Rebinds the saver book once the stamps have been animated out.
     */
    protected Animation.AnimationListener mRemoveStampsAnimatorListener  = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // The rebind uses whatever mSaverBook holds at this point, before the swap below.
            // Without rewarded stamps, only pending new stamps are drawn completed.
            bindSaverBook(false); // rebind without the rewarded stamps
            if ( mNewStampsToAnimate == 0 && mUpdateSaverBook != null ) {
                mSaverBook = mUpdateSaverBook;
            }
            updateHeader();
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    protected void showLatestStamp() {
        // The fling velocity is the row after the last completed stamp times 300. For example,
        // last completed index 4 gives (5 / 3) * 300 = 300. The smooth scroll then moves toward
        // the view's bottom edge.
        int lastCompletedStamp = getLastCompletedStampIndex() + 1;
        lastCompletedStamp = (lastCompletedStamp / getNrStampColumns()) * 300;

        mNestedScrollView.startNestedScroll(View.SCROLL_AXIS_VERTICAL);
        mNestedScrollView.dispatchNestedFling(0, lastCompletedStamp, true);
        mNestedScrollView.smoothScrollTo(0, mNestedScrollView.getBottom());
    }

    protected void bindStamp(LinearLayout row, @StampState int stampState, int stampIndex) {
        // Maps each state to its bind method; any other value only logs an error and adds no cell
        // to the row.
        switch ( stampState ) {
            case COMPLETED:
                bindCompletedStamp(row, stampIndex);
                break;
            case ACTIVE:
                bindActiveStamp(row, stampIndex);
                break;
            case OPEN:
                bindOpenStamp(row, stampIndex);
                break;
            case EMPTY:
                bindEmptyStamp(row, stampIndex);
                break;
            default:
                Log.e(TAG, "unknown stamp state type: " + stampState);
                break;
        }
    }

    /**
     * Animate all newly added stamps to the layout with a short delay
     * @param includeRewardedStamps boolean whether the rewarded stamps precede the new stamps in the layout
     */
    protected void animatedNewStamps(int nrStamps, boolean includeRewardedStamps) {
        Animation animation = null;
        // New stamps come right after the rewarded ones in the grid, or at index 0 after the card
        // was emptied.
        int rewardedStamps = includeRewardedStamps ? mSaverBook.getRewardedStamps() : 0;
        for ( int i = 0 ; i < nrStamps ; ++i ) {
            int stampIndex = i + rewardedStamps;
            // Looping stops at the first index past the list, which can leave mNewStampsToAnimate
            // above zero.
            if ( stampIndex < mStampLayoutList.size() ) { // only animate layouts we have, 1 new stamp layout creates 1 animation
                --mNewStampsToAnimate;
                StampLayout stampLayout = mStampLayoutList.get(stampIndex);
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.yogurtbarn_saverbook_new_stamp);
                // Start offsets grow by 150 ms from 200 ms, so 3 stamps start at 200, 350 and 500
                // ms.
                animation.setStartOffset(200L + (i * 150L)); // delay per stamp
                stampLayout.mStampLayout.startAnimation(animation);
            } else {
                break; // stop animating for out of range stamp indexes
            }
        }
        // Only the last started animation gets the listener, so dialogs and the book swap happen
        // once per run.
        if ( animation != null ) {
            animation.setAnimationListener(mShowStampAnimationListener);
        }
    }

    /**
     * Bind a stamp that is completed
     */
    protected void bindCompletedStamp(LinearLayout row, int stampIndex) {
        // The StampLayout wraps the overlay view, not the whole container, so the new-stamp and
        // remove animations move only the overlay.
        ViewGroup stampContainer = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.yoghurtbarn_saverbook_completed, row, false);
        TextView stampIndexText = stampContainer.findViewById(R.id.saver_book_home_stamp_completed_index_text);
        stampIndexText.setText(String.format("%d", stampIndex + 1)); // stamp count starts at one, index at zero
        stampContainer.setClipChildren(false);
        stampContainer.setClipToPadding(false);
        View layout = stampContainer.findViewById(R.id.saver_book_home_stamp_completed_stamp_overlay_layout);
        StampLayout stampLayout = new StampLayout(layout, COMPLETED);

        String stampImageUrl = mSaverBook.getStampImageUrl();
        // The stamp image is shown only when the book has a stamp image URL; otherwise the
        // layout's own look stays.
        if ( stampImageUrl != null ) {
            NetworkImageView stampImageView = stampLayout.mStampLayout.findViewById(R.id.saver_book_home_stamp_completed_stamp_imageview);
            stampImageView.setImageUrl(stampImageUrl, RequestManager.getImageLoader(getActivity()));
            stampImageView.setVisibility(View.VISIBLE);
        }
        mStampLayoutList.add(stampLayout);
        row.addView(stampContainer);
    }

    /**
     * Bind a stamp that is currently being earned
     */
    protected void bindActiveStamp(LinearLayout row, int stampIndex) {
        // The list entry is the clickable inner view, whose id onClick matches to start the earn
        // activity.
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.yoghurtbarn_saverbook_stamp_active, row, false);
        TextView stampIndexText = layout.findViewById(R.id.saver_book_home_stamp_active_index_text);
        stampIndexText.setText(String.format("%d", stampIndex + 1)); // stamp count starts at one, index at 0
        View stampLayoutView = layout.findViewById(R.id.saver_book_home_stamp_active_stamp_layout);
        mStampLayoutList.add(new StampLayout(stampLayoutView, ACTIVE));
        stampLayoutView.setOnClickListener(this);
        row.addView(layout);
    }

    /**
     * Bind a stamp that is open to scan
     */
    protected void bindOpenStamp(LinearLayout row, int stampIndex) {
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.yoghurtbarn_saverbook_stamp_open, row, false);
        TextView stampIndexText = layout.findViewById(R.id.saver_book_home_stamp_open_index_text);
        stampIndexText.setText(String.format("%d", stampIndex + 1)); // stamp count starts at one, index at zero
        View stampLayoutView = layout.findViewById(R.id.saver_book_home_stamp_open_stamp_layout);
        mStampLayoutList.add(new StampLayout(stampLayoutView, OPEN));
        stampLayoutView.setOnClickListener(this);
        row.addView(layout);
    }

    /**
     * Bind an empty stamp as a filler so all stamps in the saver book can be aligned in their rows
     */
    protected void bindEmptyStamp(LinearLayout row, int stampIndex) {
        // Filler cells are not added to mStampLayoutList and get no click listener, so they are
        // never animated or tapped.
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.yoghurtbarn_saverbook_stamp_empty, row, false);
        row.addView(layout);
    }

    protected void bindDisclaimer() {
        // Tapping the terms link opens the terms URL with the current locale as the "_locale"
        // query, in the in-app browser with the user's auth token.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                String queryParameters = String.format("?_locale=%s", i18nFactory.getCurrentStringLocale(getContext()));
                String baseURL = String.format("%s%s", getString(R.string.YOGHURTBARN_ACTION_TERMS_URL), queryParameters);
                AppBrowser.launchAppBrowser(baseURL, getContext(), Account.getAuthToken(getContext()));
            }
        };

        // Dates are formatted in the device locale; a missing expiration or claim date is shown as
        // "?".
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
        String formattedEndDate = (mSaverBook.getExpiration() != null ? dateFormat.format(mSaverBook.getExpiration()) : "?");
        String formattedClaimDate = (mSaverBook.getClaimExpiration() != null ? dateFormat.format(mSaverBook.getClaimExpiration()) : "?");
        String clickableText = getString(R.string.saver_book_home_disclaimer_terms);
        String text = getString(R.string.saver_book_home_disclaimer, formattedEndDate, formattedClaimDate, clickableText);
        // The link covers the first place the terms text appears in the formatted disclaimer.
        int startSpan = text.indexOf(clickableText);
        int endSpan = startSpan + clickableText.length();
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(text);
        spannable.setSpan(clickableSpan, startSpan, endSpan, 0); // turn terms into a link
        mDisclaimerTextView.setText(spannable);
        mDisclaimerTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( requestCode == SHTL_EARN_REQUEST_CODE ) {
            // Both counts must come back with RESULT_OK; the rebind then draws the new stamps as
            // completed and animates them in.
            if ( resultCode == Activity.RESULT_OK && data != null ) {
                Bundle bundle = data.getExtras();
                if ( bundle != null && bundle.containsKey(SHTL_EARN_REQUEST_NEW_STAMPS_TAG) && bundle.containsKey(SHTL_EARN_NR_COMPLETED_SAVER_BOOKS_TAG) ) {
                    mNewStampsToAnimate = data.getExtras().getInt(SHTL_EARN_REQUEST_NEW_STAMPS_TAG);
                    mNrCompletedSaverBooks = data.getExtras().getInt(SHTL_EARN_NR_COMPLETED_SAVER_BOOKS_TAG);
                    bindSaverBook(true); // rebind and animate the new stamps
                }
            }
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface StampState {
    }

    /**
     * Pairs a stamp's animatable view with its state, so getLastCompletedStampIndex and
     * isStampAnimationRunning can read them by stamp index.
     */
    protected static class StampLayout {

        public View mStampLayout;
        public int mStampState; // state used in code to check for state

        public StampLayout(View stampLayout, int stampState) {
            mStampLayout = stampLayout;
            mStampState = stampState;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the locations action to the options menu that onCreate enabled.
        inflater.inflate(R.menu.yoghurtbarn_saverbook_locations, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The locations action opens the venue list; other items go to the superclass.
        if (item.getItemId() == R.id.fc_yoghurtbarn_action_locations) {
            Intent saverBookListIntent = new Intent(getActivity(), VenueListActivity.class);
            getActivity().startActivity(saverBookListIntent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True while any stamp view has an attached animation that has not ended; the load callback
     * uses it to defer binding.
     */
    private boolean isStampAnimationRunning() {
        for ( StampLayout stamp : mStampLayoutList ) {
            Animation animation = stamp.mStampLayout.getAnimation();
            if ( animation != null && !animation.hasEnded() ) {
                return true;
            }
        }
        return false;
    }

    protected class SaverBookControllerListener implements SaverBookController.SaverBookControllerListener {

        @Override
        public void onLoadingFailed(String error) {
            // A load failure only shows the error text; the book already on screen stays.
            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLoadingCompleted(ArrayList<SaverBookModel> saverBooks) {
            // With no books, only the header changes; mSaverBook keeps any earlier book.
            if ( saverBooks.size() == 0 ) {
                mNoSaverBookActive = true;
                updateHeader();
            } else {
                mNoSaverBookActive = false;
                // Only the first book in the list is used.
                mUpdateSaverBook = saverBooks.get(0);
                // The loaded book is bound unless stamps are still being animated or completed
                // books are pending. Then it is only stored in mUpdateSaverBook, which is swapped
                // in by the animation listeners, so a reload during animations does not rebuild
                // the stamps.
                if ( mSaverBook == null || ( mNewStampsToAnimate == 0 && mNrCompletedSaverBooks == 0 && !isStampAnimationRunning() ) ) {
                    mSaverBook = mUpdateSaverBook;
                    updateHeader();
                    bindSaverBook(true);
                }
                // The banner follows mSaverBook, which is still the previous book when the bind
                // above was deferred.
                updateBanner();
            }
        }

    }
}
