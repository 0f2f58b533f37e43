/*
 * Runs the home screen: a header that shows either a sign-up pitch or a member dashboard, and a
 * RecyclerView of banners below it. onCreateView wires the views and restores a saved banner list.
 * onStart refreshes the header and either fetches banners through BannerController or rebinds the
 * list it already has. BannerControllerListener filters each result into mBannerList, and
 * BannerAdapter reads that same list for every row. Product banners run per-row countdowns on the
 * shared mCountDownHandler, which onStop clears. While the fragment is resumed, a local broadcast
 * also refreshes the header.
 */
package com.evvorix.fcframework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evvorix.fcframework.utils.PriceLayout;
import com.evvorix.fcframework.utils.SplashHelper;
import com.evvorix.loyaltyapp.EarnActivity;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.NavigationHelper;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.account.AccountActivity;
import com.evvorix.loyaltyapp.banners.BannerController;
import com.evvorix.loyaltyapp.banners.BannerModel;
import com.evvorix.loyaltyapp.notifications.NotificationActivity;
import com.evvorix.loyaltyapp.shop.ProductController;
import com.evvorix.loyaltyapp.shop.ProductModel;
import com.evvorix.loyaltyapp.shop.ShopActivity;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.six.person.model.PersonModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.DateUtils;
import com.evvorix.stdlib.LearnPager;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.ToolTip;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the click listener for the three header buttons; banner rows and the FAB
 * use their own listeners.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Bundle key for a non-empty banner list, so a recreated fragment can rebind without fetching
     * again.
     */
    protected static final String BANNER_LIST_TAG = "BannerListTag";
    /**
     * Milliseconds between countdown ticks. It is also the delay before the first tick, so a
     * product row shows its loader for about one second before any digits appear.
     */
    protected static final int COUNTDOWN_UPDATE_TIME = 1000;
    protected RecyclerView mRecyclerView;
    protected ProgressBar mProgressBar;
    protected BannerAdapter mAdapter;
    protected BannerController mBannerController;
    /**
     * Shared data source for BannerAdapter: every adapter method indexes this list, and
     * BannerControllerListener refills it in place before bindBanners notifies the adapter.
     */
    protected ArrayList<BannerModel> mBannerList;
    protected ViewGroup mPitchView;
    protected Button mPitchButton;
    protected ViewGroup mDashboardView;
    protected TextView mDashboardWelcomeTextView;
    protected TextView mDashboardPointsTextView;
    protected RoundedImageView mDashboardAvatar;
    protected Button mDashboardNotificationButton;
    protected Button mDashboardShopButton;
    protected FloatingActionButton mFabEan;
    /**
     * Kept after the first show so showToolTip creates at most one tooltip per fragment instance;
     * the FAB listener removes it.
     */
    protected ToolTip mToolTip;
    /**
     * One handler for all product countdowns, bound to the looper of the thread that constructs
     * the fragment. onStop clears every runnable posted to it at once.
     */
    protected Handler mCountDownHandler = new Handler();
    /**
     * Refreshes the header when a local broadcast with action HomeActivity:ContentUpdated arrives;
     * it is registered only between onResume and onPause.
     */
    private BroadcastReceiver mContentUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Skips the update when the fragment is detached, because updateHeader touches its
            // views and resources.
            if (isAdded()) {
                updateHeader(context);
            }
        }
    };

    /**
     * Inflates the layout, looks up the list and header views, attaches listeners and restores any
     * saved banner list; fetching and binding wait until onStart.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.home_fragment, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.home_recycler_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.home_progress_bar);

        // header views
        mPitchView = (ViewGroup) view.findViewById(R.id.home_pitch_layout);
        mPitchButton = (Button) view.findViewById(R.id.home_pitch_join_button);
        mDashboardView = (ViewGroup) view.findViewById(R.id.home_dashboard_layout);
        mDashboardWelcomeTextView = (TextView) view.findViewById(R.id.home_dashboard_welcome_text_view);
        mDashboardPointsTextView = (TextView) view.findViewById(R.id.home_dashboard_points_text_view);
        mDashboardAvatar = (RoundedImageView) view.findViewById(R.id.home_dashboard_avatar);
        mDashboardNotificationButton = (Button) view.findViewById(R.id.home_dashboard_notifications_button);
        mDashboardShopButton = (Button) view.findViewById(R.id.home_dashboard_shop_button);

        // fab
        mFabEan = (FloatingActionButton) view.findViewById(R.id.home_fab);
        // The FAB gets its own listener, which also removes the tooltip; the header buttons below
        // route to this fragment's onClick.
        mFabEan.setOnClickListener(new OnFABClickListener());

        mPitchButton.setOnClickListener(this);
        mDashboardNotificationButton.setOnClickListener(this);
        mDashboardShopButton.setOnClickListener(this);

        mBannerController = new BannerController(getContext());
        // The adapter holds no data of its own and reads mBannerList on every call, so the list
        // must be non-null before the RecyclerView lays out.
        mAdapter = new BannerAdapter();

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(layoutManager);

        // A restored list lets onStart rebind at once; otherwise the empty list makes onStart call
        // loadBanners.
        if (savedInstanceState != null && savedInstanceState.containsKey(BANNER_LIST_TAG))
            mBannerList = savedInstanceState.getParcelableArrayList(BANNER_LIST_TAG);
        else
            mBannerList = new ArrayList<>();

		// Starts OnboardingActivity on top of the home screen whenever LearnPager.isShown returns
		// false for the key onboarding with 1.
		if (!LearnPager.isShown(getActivity(), "onboarding", 1)) {
			Intent prefetchActivity = new Intent(getActivity(), OnboardingActivity.class);
			startActivity(LinkingFactory.getIntent(getContext(), prefetchActivity));
		}

        return view;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Empty lists are not saved, so after recreation the key is absent and a fresh list is
        // fetched.
        if (mBannerList != null && mBannerList.size() != 0)
            outState.putParcelableArrayList(BANNER_LIST_TAG, mBannerList);
    }

    /**
     * Refreshes the header and switches a hosting HomeActivity to its icon action bar. An empty
     * banner list triggers a network load. A non-empty one, restored or kept from before onStop,
     * is rebound, which restarts the product countdowns that onStop cancelled.
     */
    @Override
    public void onStart() {
        super.onStart();

        updateHeader();

        FragmentActivity activity = getActivity();
        if (activity instanceof HomeActivity) {
            ((HomeActivity) activity).initActionBarIcon();
        }

        if (mBannerList.size() == 0)
            loadBanners();
        else
            bindBanners();

        // Called on every start, but showToolTip does nothing once ToolTip records the earn tip as
        // shown or a tooltip already exists.
        if (mFabEan != null)
            showToolTip(getContext(), mFabEan, getString(R.string.fc_home_dashboard_fab_tooltip));
    }

    /**
     * Handles the three header buttons by view id. Each logs a button interaction with its own
     * analytics string, then starts its target activity through LinkingFactory.getIntent. Clicks
     * from any other view fall through without effect.
     */
    @Override
    public void onClick(final View view) {
        int viewId = view.getId();
        if (viewId == R.id.home_pitch_join_button) {
            MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_home_sign_up_button);
            Intent signUpIntent = new Intent(getContext(), RegisterActivity.class);
            signUpIntent.putExtra("showSignUp", true);
			startActivity(LinkingFactory.getIntent(getContext(), signUpIntent));
        } else if (viewId == R.id.home_dashboard_shop_button) {
            MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_home_shop_button);
            Intent shopIntent = new Intent(getContext(), ShopActivity.class);
            startActivity(LinkingFactory.getIntent(getContext(), shopIntent));
        } else if (viewId == R.id.home_dashboard_notifications_button) {
            MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_home_notification_button);
            Intent notificationIntent = new Intent(getContext(), NotificationActivity.class);
			startActivity(LinkingFactory.getIntent(getContext(), notificationIntent));
        }
    }

    /**
     * Reports the home screen view with the custom dimension screenCategory1 set to Home.
     */
    @Override
    protected void onScreenViewEvent() {
        HashMap<String, String> customDimensions = new HashMap<>();
        customDimensions.put("screenCategory1", "Home");

        MeasureFactory.screenView(getContext(), com.evvorix.loyaltyapp.R.string.ga_home, customDimensions);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so broadcast refreshes happen only while the
        // fragment is resumed; onStart covers the refresh on return.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mContentUpdatedReceiver, new IntentFilter("HomeActivity:ContentUpdated"));
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mContentUpdatedReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the banner controller and drops every pending countdown tick; a null token removes
        // all callbacks and messages, so no runnable updates views or reloads banners while
        // stopped.
        if (mBannerController != null)
            mBannerController.stop();

        if (mCountDownHandler != null)
            mCountDownHandler.removeCallbacksAndMessages(null);

        // Restores the default action bar that onStart replaced with the icon form.
        FragmentActivity activity = getActivity();
        if (activity instanceof HomeActivity) {
            ((HomeActivity) activity).initActionBarDefault();
        }
    }

    /**
     * Overload that uses the hosting activity as context; the broadcast receiver passes its own
     * context instead.
     */
    protected void updateHeader() {
        updateHeader(getActivity());
    }

    /**
     * Shows and fills the dashboard for a logged-in account, or shows the sign-up pitch otherwise;
     * exactly one of the two header views is visible afterwards.
     */
    protected void updateHeader(final Context context) {
        if (Account.isLoggedIn(context)) {
            mDashboardView.setVisibility(View.VISIBLE);
            mPitchView.setVisibility(View.GONE);
            updateDashboard();
        } else {
            mPitchView.setVisibility(View.VISIBLE);
            mDashboardView.setVisibility(View.GONE);
        }
    }

    protected void updateDashboard() {
        // Returns early when detached or while the activity finishes, since this can be reached
        // from the broadcast receiver and reads context and resources.
        if (!isAdded() || getActivity().isFinishing())
            return;

        PersonController personCtrl = new PersonController(getContext(), new ErrorLocalization());
        // Uses the person PersonController has already loaded. When that is null, the name and
        // avatar keep their previous content while points and notifications still update.
        PersonModel personModel = personCtrl.getLoadedPerson();

        if (personModel != null) {
            if (!TextUtils.isEmpty(personModel.getFirstName())) {
                // Writes the first name to shared preferences through SplashHelper each time it is
                // shown here.
                SplashHelper.writePersonFirstNameToSharedPref(personModel.getFirstName(), getContext());
                mDashboardWelcomeTextView.setText(getString(R.string.fc_home_dashboard_welcome_text, personModel.getFirstName()));
            }

            if (!TextUtils.isEmpty(personModel.getAvatarUrl())) {
                mDashboardAvatar.setImageUrl(personModel.getAvatarUrl(), RequestManager.getImageLoader(getContext()));
                // The listener is attached only when an avatar URL exists. It rechecks login at
                // tap time and opens AccountActivity or RegisterActivity, both with finishOnLogout
                // set to true.
                mDashboardAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_home_account_button);

                        if (Account.isLoggedIn(getActivity())) {
                            Intent intentAccount = new Intent(getActivity(), AccountActivity.class);
                            intentAccount.putExtra("finishOnLogout", true);
                            startActivity(LinkingFactory.getIntent(getActivity(), intentAccount));
                        } else {
                            Intent intentLogin = new Intent(getActivity(), RegisterActivity.class);
                            intentLogin.putExtra("finishOnLogout", true);
                            startActivity(LinkingFactory.getIntent(getActivity(), intentLogin));
                        }
                    }
                });
            }
        }

        // The stored POINTS count is divided by 100 before formatting; for example 1250 becomes
        // 12.5, which Utils.getPointsFormatter then renders.
        int pointsDrinks = MenuCountItemHelper.getCount(getActivity(), MenuCountItemHelper.POINTS);
        double points = pointsDrinks / 100d;

        NumberFormat formatter = Utils.getPointsFormatter();
        String text = getString(R.string.fc_home_dashboard_points_text, formatter.format(points));

        // The first slash in the formatted string is drawn as the euro icon; see
        // insertImageToText.
        mDashboardPointsTextView.setText(insertImageToText(R.drawable.ic_euro_sparen, text, "/", getContext()));

        int notificationCount = MenuCountItemHelper.getCount(getContext(), MenuCountItemHelper.NOTIFICATION);
        // Only a non-zero count changes the button text; at zero the button keeps whatever text it
        // already shows.
        if (notificationCount != 0)
            mDashboardNotificationButton.setText(getString(R.string.fc_home_dashboard_notification_count_button, notificationCount));
    }

    /**
     * Shows the earn tooltip above the given view with Gravity.TOP. It does so only when ToolTip
     * has not recorded the earn key with 1 as shown and no tooltip exists in this fragment yet.
     */
    public void showToolTip(Context activityContext, View view, String message) {
        if (isNotShowed(activityContext) && mToolTip == null) {
            mToolTip = new ToolTip(activityContext, "earn", view, null, Gravity.TOP, message);
            mToolTip.show();
        }
    }

    private boolean isNotShowed(Context activityContext) {
        return !ToolTip.isShown(activityContext, "earn", 1);
    }

    /**
     * Removes the tooltip only if one was created and ToolTip still reports it as not shown;
     * otherwise it does nothing.
     */
    public void removeToolTip(Context activityContext) {
        if (mToolTip != null && isNotShowed(activityContext))
            mToolTip.remove();
    }

    /**
     * Returns a spannable copy of text in which the first match of source is drawn as the
     * drawable. The bitmap's bounds are set to its intrinsic size so ImageSpan has a width and
     * height. source is compiled as a regular expression, so a dot would match any character,
     * while a slash matches itself. With text 12,5 / points and source /, the slash at index 5 is
     * spanned; with no match the text comes back without spans.
     */
    public SpannableStringBuilder insertImageToText(int drawable, String text, String source, Context context) {
        Bitmap imageBitmap = BitmapFactory.decodeResource(context.getResources(), drawable);
        BitmapDrawable imageBitmapDrawable = new BitmapDrawable(context.getResources(), imageBitmap);
        imageBitmapDrawable.setBounds(0, 0, imageBitmapDrawable.getIntrinsicWidth(), imageBitmapDrawable.getIntrinsicHeight());

        Pattern pattern = Pattern.compile(source);
        Matcher matcher = pattern.matcher(text);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        if (matcher.find()) {
            builder.setSpan(new ImageSpan(imageBitmapDrawable), matcher.start(), matcher.end(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }

    /**
     * Shows the progress bar and hides the list, then asks the controller to fetch;
     * BannerControllerListener fills mBannerList and calls bindBanners. An expired countdown tick
     * also calls this.
     */
    protected void loadBanners() {
        mProgressBar.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.INVISIBLE);

        mBannerController.getBanners(new BannerControllerListener());
    }

    /**
     * Swaps the spinner for the list and marks the whole data set changed, so every visible row
     * rebinds and product rows restart their countdowns.
     */
    private void bindBanners() {
        mProgressBar.setVisibility(View.INVISIBLE);
        mRecyclerView.setVisibility(View.VISIBLE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Handles a tap on any banner row. getAdapterPosition returns NO_POSITION while a row is being
     * removed or an adapter update is pending, so such taps are dropped. It logs a click with the
     * banner id, then an event with Bannerclick, Click and the id (empty when missing), and
     * finally opens the banner's internal link by its link type.
     */
    protected void onBannerClicked(int buttonIndex) {
        if (buttonIndex == RecyclerView.NO_POSITION)
            return;
        BannerModel banner = mBannerList.get(buttonIndex);

        MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_CLICK, R.string.ga_home_banner__button, banner.id);

        HashMap<String, String> customDimensions = new HashMap<>();
        customDimensions.put("eventCategory", "Bannerclick");
        customDimensions.put("eventAction", "Click");
        customDimensions.put("eventLabel", !TextUtils.isEmpty(banner.id) ? banner.id : "");

        MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_EVENT, com.evvorix.loyaltyapp.R.string.app_tagging_ga_event,
                customDimensions);

        NavigationHelper.openInternalLink(getActivity(), banner.internalLinkType, banner.internalLink);
    }

    /**
     * Row for banners with no type, an unknown type or AppBanner: only an image, and a tap
     * anywhere on the row opens the banner.
     */
    protected class LegacyBannerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected NetworkImageView mImageView;

        public LegacyBannerViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            mImageView = (NetworkImageView) itemView.findViewById(R.id.home_banner_legacy_image);
        }

        @Override
        public void onClick(View view) {
            final int position = getAdapterPosition();
            onBannerClicked(position);
        }
    }

    /**
     * Row for cta banners: an image plus a button whose text and listener are set again on every
     * bind.
     */
    public class CTASmartBannerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public NetworkImageView imageView;
        public Button ctaButton;

        public CTASmartBannerViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            imageView = itemView.findViewById(R.id.home_banner_cta_image);
            ctaButton = itemView.findViewById(R.id.home_banner_cta_button);
        }

        @Override
        public void onClick(View view) {
            final int position = getAdapterPosition();
            onBannerClicked(position);
        }
    }

    /**
     * Row for SmartBannerProduct banners: product name and prices, two images and a days, hours,
     * minutes and seconds countdown with two digit views per unit.
     */
    protected class ProductSmartBannerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected ViewGroup productLayout;
        protected TextView bannerTitleTextView;
        protected TextView titleTextView;
        protected PriceLayout priceLayout;
        protected NetworkImageView imageView;
        protected NetworkImageView discountImageView;
        protected ProgressBar loader;
        protected TextView daysLeft1TextView;
        protected TextView daysLeft2TextView;
        protected TextView hoursLeft1TextView;
        protected TextView hoursLeft2TextView;
        protected TextView separator1TextView;
        protected TextView minutesLeft1TextView;
        protected TextView minutesLeft2TextView;
        protected TextView separator2TextView;
        protected TextView secondsLeft1TextView;
        protected TextView secondsLeft2TextView;
        protected ViewGroup countDownView;

        /**
         * Last countdown runnable posted for this holder; it is removed from mCountDownHandler
         * before the holder is bound again.
         */
        protected Runnable runnable;

        public ProductSmartBannerViewHolder(final View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            productLayout = (ViewGroup) itemView.findViewById(R.id.home_banner_product_layout);
            bannerTitleTextView = (TextView) itemView.findViewById(R.id.home_banner_product_banner_title);
            titleTextView = (TextView) itemView.findViewById(R.id.home_banner_product_title);
            priceLayout = (PriceLayout) itemView.findViewById(R.id.home_banner_product_pricelayout);
            imageView = (NetworkImageView) itemView.findViewById(R.id.home_banner_product_image);
            discountImageView = (NetworkImageView) itemView.findViewById(R.id.home_banner_product_discount_image);
            loader = (ProgressBar) itemView.findViewById(R.id.home_banner_product_loader);
            countDownView = (ViewGroup) itemView.findViewById(R.id.home_banner_product_countdown_view);
            daysLeft1TextView = (TextView) itemView.findViewById(R.id.home_banner_product_countdown_days_1);
            daysLeft2TextView = (TextView) itemView.findViewById(R.id.home_banner_product_countdown_days_2);
            hoursLeft1TextView = (TextView) itemView.findViewById(R.id.home_banner_product_countdown_hours_1);
            hoursLeft2TextView = (TextView) itemView.findViewById(R.id.home_banner_product_countdown_hours_2);
            separator1TextView = (TextView) itemView.findViewById(R.id.home_banner_product_countdown_separator_1);
            minutesLeft1TextView = (TextView) itemView.findViewById(R.id.home_banner_product_countdown_minutes_1);
            minutesLeft2TextView = (TextView) itemView.findViewById(R.id.home_banner_product_countdown_minutes_2);
            separator2TextView = (TextView) itemView.findViewById(R.id.home_banner_product_countdown_separator_2);
            secondsLeft1TextView = (TextView) itemView.findViewById(R.id.home_banner_product_countdown_seconds_1);
            secondsLeft2TextView = (TextView) itemView.findViewById(R.id.home_banner_product_countdown_seconds_2);
        }

        @Override
        public void onClick(View view) {
            final int position = getAdapterPosition();
            onBannerClicked(position);
        }
    }

    /**
     * Maps each banner's type string to one of four view types and binds rows from mBannerList;
     * AppBanner shares the legacy layout and binder.
     */
    protected class BannerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int VIEW_TYPE_LEGACY = 0;
        private static final int VIEW_TYPE_DEFAULT = 1;
        private static final int VIEW_TYPE_SMART_PRODUCT = 2;
        private static final int VIEW_TYPE_SMART_CTA = 3;

        /**
         * A null or empty type and any unrecognised type map to VIEW_TYPE_LEGACY, so every banner
         * gets a row; for example, type cta gives 3 and type Other gives 0.
         */
        @Override
        public int getItemViewType(int position) {
            BannerModel bannerModel = mBannerList.get(position);

            if (TextUtils.isEmpty(bannerModel.type))
                return VIEW_TYPE_LEGACY;

            switch (bannerModel.type) {
                case "AppBanner":
                    return VIEW_TYPE_DEFAULT;
                case "SmartBannerProduct":
                    return VIEW_TYPE_SMART_PRODUCT;
                case "cta":
                    return VIEW_TYPE_SMART_CTA;
            }

            return VIEW_TYPE_LEGACY;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stays null only for a view type outside the four constants, which getItemViewType
            // never returns.
            RecyclerView.ViewHolder viewHolder = null;

            switch (viewType) {
                case VIEW_TYPE_LEGACY:
                case VIEW_TYPE_DEFAULT:
                    final View legacyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_banner_legacy, parent, false);
                    viewHolder = new LegacyBannerViewHolder(legacyView);
                    break;
                case VIEW_TYPE_SMART_PRODUCT:
                    final View productView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_smartbanner_product, parent, false);
                    viewHolder = new ProductSmartBannerViewHolder(productView);
                    break;
                case VIEW_TYPE_SMART_CTA:
                    final View ctaView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_banner_cta, parent, false);
                    viewHolder = new CTASmartBannerViewHolder(ctaView);
                    break;
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Recomputes the view type from the banner, so each cast matches the holder that
            // onCreateViewHolder built for the same type.
            switch (getItemViewType(position)) {
                case VIEW_TYPE_LEGACY:
                case VIEW_TYPE_DEFAULT:
                    bindLegacyBannerViewHolder((LegacyBannerViewHolder) holder, position);
                    break;
                case VIEW_TYPE_SMART_PRODUCT:
                    bindProductSmartBannerViewHolder((ProductSmartBannerViewHolder) holder, position);
                    break;
                case VIEW_TYPE_SMART_CTA:
                    bindCTASmartBannerViewHolder((CTASmartBannerViewHolder) holder, position);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mBannerList.size();
        }

        protected void bindLegacyBannerViewHolder(LegacyBannerViewHolder holder, int position) {
            BannerModel bannerModel = mBannerList.get(position);

            holder.mImageView.setImageUrl(bannerModel.imageUrl, RequestManager.getImageLoader(getActivity()));
        }

        /**
         * Both branches below set the button text and listener because a recycled holder may still
         * carry the previous cta banner's values.
         */
        protected void bindCTASmartBannerViewHolder(CTASmartBannerViewHolder ctaSmartBannerViewHolder, int position) {
            BannerModel bannerModel = mBannerList.get(position);

            ctaSmartBannerViewHolder.imageView.setImageUrl(bannerModel.imageUrl, RequestManager.getImageLoader(getActivity()));

            // The CTA button forwards to the holder's click, so tapping the button or the card
            // opens the same banner. Without "callToAction" the button shows its default text and
            // has no listener.
            if (bannerModel.misc.containsKey("callToAction")) {
                ctaSmartBannerViewHolder.ctaButton.setText(bannerModel.misc.get("callToAction"));
                ctaSmartBannerViewHolder.ctaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ctaSmartBannerViewHolder.onClick(view);
                    }
                });
            } else {
                ctaSmartBannerViewHolder.ctaButton.setText(R.string.fc_home_banner_cta_button);
                ctaSmartBannerViewHolder.ctaButton.setOnClickListener(null);
            }
        }

        /**
         * Binds a product row in a fixed order. It cancels any countdown still posted for this
         * recycled holder, resets loader, titles and prices to a blank state, then fills whatever
         * the banner's misc map provides. Without a parseable specialDealOffline time the loader
         * stays visible and the countdown stays hidden.
         */
        protected void bindProductSmartBannerViewHolder(ProductSmartBannerViewHolder productSmartBannerViewHolder, int position) {
            BannerModel bannerModel = mBannerList.get(position);

            // The holder may be reused for another banner; without this removal its old runnable
            // would keep ticking and write the previous deal's time into these views.
            if (productSmartBannerViewHolder.runnable != null)
                mCountDownHandler.removeCallbacks(productSmartBannerViewHolder.runnable);

            productSmartBannerViewHolder.loader.setVisibility(View.VISIBLE);
            productSmartBannerViewHolder.countDownView.setVisibility(View.INVISIBLE);

            if (bannerModel.misc.containsKey("title"))
                productSmartBannerViewHolder.bannerTitleTextView.setText(bannerModel.misc.get("title"));
            else
                productSmartBannerViewHolder.bannerTitleTextView.setText(null);

            // Cleared first so a missing or unparseable product leaves no title from an earlier
            // binding.
            productSmartBannerViewHolder.titleTextView.setText(null);
            productSmartBannerViewHolder.priceLayout.init();

            if (bannerModel.misc.containsKey("product")) {
                ProductModel productModel = null;
                try {
                    // The product arrives as a JSON string in misc; a JSONException leaves
                    // productModel null, and the row then shows no name or prices.
                    final JSONObject jProduct = new JSONObject(bannerModel.misc.get("product"));
                    productModel = ProductController.parseProduct(jProduct, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (productModel != null) {
                    productSmartBannerViewHolder.titleTextView.setText(productModel.getName());

                    // When equalsMaxEuroPriceToMinEuroPrice holds, the MSRP becomes the from price
                    // and the minimum euro price the actual price. Otherwise only the minimum euro
                    // price is set, with the extra true flag. The points price is the maximum in
                    // both cases.
                    if (productModel.equalsMaxEuroPriceToMinEuroPrice()) {
                        productSmartBannerViewHolder.priceLayout.setFromPrice(productModel.getMsrp());
                        productSmartBannerViewHolder.priceLayout.setActualPrice(productModel.getMinPriceEuro());
                    } else {
                        productSmartBannerViewHolder.priceLayout.setActualPrice(productModel.getMinPriceEuro(), true);
                    }
                    productSmartBannerViewHolder.priceLayout.setPointsPrice(productModel.getMaxPricePoints());
                }
            }

            productSmartBannerViewHolder.imageView.setImageUrl(bannerModel.imageUrl, RequestManager.getImageLoader(getActivity()));

            if (bannerModel.misc.containsKey("discount"))
                productSmartBannerViewHolder.discountImageView.setImageUrl(bannerModel.misc.get("discount"), RequestManager.getImageLoader(getActivity()));
            else
                productSmartBannerViewHolder.discountImageView.setImageUrl(null, RequestManager.getImageLoader(getActivity()));

            if (bannerModel.misc.containsKey("specialDealOffline")) {
                Date date = null;
                // The trailing Z is a quoted literal, not a zone pattern, so the text is read as
                // GMT only because the next line sets the formatter's zone to GMT. A
                // ParseException leaves date null and no countdown is posted.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                try {
                    date = simpleDateFormat.parse(bannerModel.misc.get("specialDealOffline"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                final Date finalDate = date;

                if (date != null) {
                    // Each tick redraws the countdown and posts itself again until the end time
                    // passes, then triggers a full banner reload. The runnable is stored on the
                    // holder so a rebind cancels it, and onStop cancels all of them through
                    // mCountDownHandler.
                    productSmartBannerViewHolder.runnable = new Runnable() {
                        @Override
                        public void run() {
                            // %02d pads to at least two digits, for example 7 becomes 07, and only
                            // the first two characters of each string reach the two digit views.
                            String daysLeft = String.format("%02d", DateUtils.daysFromNow(finalDate));
                            String hoursLeft = String.format("%02d", DateUtils.hoursFromNow(finalDate));
                            String minutesLeft = String.format("%02d", DateUtils.minutesFromNow(finalDate));
                            String secondsLeft = String.format("%02d", DateUtils.secondsFromNow(finalDate));

                            // The first tick replaces the loader with the countdown.
                            productSmartBannerViewHolder.loader.setVisibility(View.GONE);
                            productSmartBannerViewHolder.countDownView.setVisibility(View.VISIBLE);

                            productSmartBannerViewHolder.daysLeft1TextView.setText(String.valueOf(daysLeft.charAt(0)));
                            productSmartBannerViewHolder.daysLeft2TextView.setText(String.valueOf(daysLeft.charAt(1)));
                            productSmartBannerViewHolder.hoursLeft1TextView.setText(String.valueOf(hoursLeft.charAt(0)));
                            productSmartBannerViewHolder.hoursLeft2TextView.setText(String.valueOf(hoursLeft.charAt(1)));
                            productSmartBannerViewHolder.minutesLeft1TextView.setText(String.valueOf(minutesLeft.charAt(0)));
                            productSmartBannerViewHolder.minutesLeft2TextView.setText(String.valueOf(minutesLeft.charAt(1)));
                            productSmartBannerViewHolder.secondsLeft1TextView.setText(String.valueOf(secondsLeft.charAt(0)));
                            productSmartBannerViewHolder.secondsLeft2TextView.setText(String.valueOf(secondsLeft.charAt(1)));

                            // reload the banners once the deal has expired
                            if (finalDate.getTime() <= System.currentTimeMillis()) {
                                // loadBanners hides the list and refetches, and the refreshed
                                // result drops this banner once its end time is no longer ahead;
                                // this tick does not post itself again.
                                loadBanners();
                            } else
                                mCountDownHandler.postDelayed(this, COUNTDOWN_UPDATE_TIME);
                        }
                    };
                    // The first tick runs one COUNTDOWN_UPDATE_TIME after binding, not
                    // immediately.
                    mCountDownHandler.postDelayed(productSmartBannerViewHolder.runnable, COUNTDOWN_UPDATE_TIME);
                }
            }
        }
    }

    /**
     * Receives the result of BannerController.getBanners started by loadBanners.
     */
    protected class BannerControllerListener implements BannerController.BannerControllerListener {
        @Override
        public void onFailed(String errorMessage) {
            // On failure only the progress bar is hidden; mBannerList and the list's visibility
            // stay as they were.
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onCompleted(ArrayList<BannerModel> banners) {
            // Clears in place because the adapter reads this same field; the null branch creates a
            // list when none exists.
            if (mBannerList != null)
                mBannerList.clear();
            else
                mBannerList = new ArrayList<>();

            for (BannerModel bannerModel : banners) {
                // product banners are only kept while their deal is still running
                if ("SmartBannerProduct".equals(bannerModel.type)) {
                    // A product banner without specialDealOffline, or with one that fails to
                    // parse, is dropped.
                    if (bannerModel.misc.containsKey("specialDealOffline")) {
                        Date date = null;
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        try {
                            date = simpleDateFormat.parse(bannerModel.misc.get("specialDealOffline"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // Times are epoch milliseconds, so a banner is kept only when its end lies
                        // more than 60 ms after now; an end already one second past is dropped
                        // here rather than shown at zero.
                        if (date != null && date.getTime() > (System.currentTimeMillis() + 60L)) {
                            mBannerList.add(bannerModel);
                        }
                    }
                } else {
                    mBannerList.add(bannerModel);
                }
            }
            // Rebinds even when every banner was filtered out, which leaves an empty but visible
            // list.
            bindBanners();
        }
    }

    /**
     * FAB listener: logs the earn button, opens EarnActivity through LinkingFactory.getIntent,
     * then removes the tooltip if it is still pending.
     */
    protected class OnFABClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_home_earn_button);
            Intent earnIntent = new Intent(getContext(), EarnActivity.class);
            startActivity(LinkingFactory.getIntent(getContext(), earnIntent));
            removeToolTip(getContext());
        }
    }
}
