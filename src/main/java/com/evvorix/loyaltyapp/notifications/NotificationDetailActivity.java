/*
 * Shows one notification and lets the user claim its reward. onCreate reads the two extras,
 * creates the three controllers and hides the optional views and the scroll view. onStart shows
 * the passed model at once and, when an id is present, asks NotificationController for the current
 * version, which NotificationListener hands to bindNotification. bindNotification fills the screen
 * and chooses which of the image carousel, video, link and claim buttons appear. A claim goes to
 * ClaimController or GeofenceController, ClaimResultListener binds the notification the server
 * answers with, and onStop stops all three controllers.
 */
package com.evvorix.loyaltyapp.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.widget.NestedScrollView;

import com.evvorix.lastdlib.ImageCarousel;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.IDefaultListener;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.NavigationHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.geofencing.GeofenceController;
import com.evvorix.loyaltyapp.imagerecognition.ClaimController;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.FullScreenVideoActivity;
import com.evvorix.stdlib.HtmlTextView;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.StylingUtils;

/**
 * Shows one notification: its detail title and message (or the list texts when it has none), its
 * images or video, and a button for its detail link. A notification with claims left that stands
 * for an unclaimed geofence visit or image recognition reward offers a claim button; the claim
 * answers the updated notification, which is then shown.
 *
 * Extras: "notificationId" (loaded from the server when not empty) and, optionally,
 * "notificationModel", shown at once while the notification loads.
 */
public class NotificationDetailActivity extends BaseActivity implements IMessagesDetailActivity {
    public static final String NOTIFICATION_ID_TAG = "notificationId";
    public static final String NOTIFICATION_MODEL_TAG = "notificationModel";

    /**
     * Id from the intent; when it is not empty, onStart reloads the notification from the server
     * on every start, not only the first.
     */
    protected String mNotificationId;
    /**
     * The notification on screen: first the one from the intent, then replaced by each bind, so a
     * later onStart shows the newest one before reloading.
     */
    protected NotificationModel mNotification;
    protected ProgressBar mProgressBar;
    protected NestedScrollView mScrollView;
    protected TextView mTitleTextView;
    protected TextView mDateTextView;
    protected HtmlTextView mMessageHtmlTextView;
    protected ViewGroup mImageLayout;
    protected ImageCarousel mImageCarousel;
    protected Button mVideoButton;
    protected Button mLinkButton;
    protected Button mClaimButton;

    /**
     * Created once in onCreate and stopped in onStop; a start after a stop reuses the same
     * instances.
     */
    protected NotificationController mNotificationController;
    protected GeofenceController mGeofenceController;
    protected ClaimController mClaimController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_detail_activity);

        Toolbar toolbar = findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(actionBar, this);
            actionBar.setTitle(getString(R.string.la_notification_label));
        }

        mNotificationId = getIntent().getStringExtra(NOTIFICATION_ID_TAG);
        mNotification = getIntent().getParcelableExtra(NOTIFICATION_MODEL_TAG);

        mNotificationController = new NotificationController(this);
        mGeofenceController = new GeofenceController(this);
        mClaimController = new ClaimController(this);

        // Views must be bound before setFieldsVisibilityForLoading, which touches them; hiding
        // everything here keeps the screen empty until onStart binds a notification.
        bindFields();
        setFieldsVisibilityForLoading(View.GONE);
    }

    @Override
    public void bindFields() {
        mProgressBar = findViewById(R.id.la_notification_detail_progress_bar);
        mTitleTextView = findViewById(R.id.la_notification_detail_title);
        mDateTextView = findViewById(R.id.la_notification_detail_date_time);
        mMessageHtmlTextView = findViewById(R.id.la_notification_detail_message);
        mLinkButton = findViewById(R.id.la_notification_detail_link_button);
        mClaimButton = findViewById(R.id.la_notification_detail_claim_button);
        bindScrollView();
    }

    @Override
    public void bindScrollView() {
        mScrollView = findViewById(R.id.la_notification_detail_scroll_view);
        mImageLayout = findViewById(R.id.la_notification_detail_image_layout);
        mImageCarousel = findViewById(R.id.la_notification_detail_image_carousel);
        mVideoButton = findViewById(R.id.la_notification_detail_video_button);
    }

    @Override
    public void setFieldsVisibilityForLoading(int visibility) {
        // The four optional views follow the argument, but the scroll view always becomes
        // invisible, so setVisibleAfterLoading has to follow before any content shows.
        mImageLayout.setVisibility(visibility);
        mVideoButton.setVisibility(visibility);
        mLinkButton.setVisibility(visibility);
        mClaimButton.setVisibility(visibility);
        mScrollView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void bindDateMessageValue(Object object) {
        // The argument must be a NotificationModel with a date, as the cast and getTime() require;
        // the text is relative to now, such as "5 minutes ago".
        NotificationModel notification = (NotificationModel) object;
        mDateTextView.setText(DateUtils.getRelativeTimeSpanString(notification.getDateTime().getTime()));
    }

    @Override
    public void setVisibleAfterLoading() {
        mProgressBar.setVisibility(View.INVISIBLE);
        mScrollView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With both extras the passed model is shown first and replaced when the server answers;
        // with only the model nothing is loaded.
        if (mNotification != null) {
            bindNotification(mNotification);
        }
        if (!TextUtils.isEmpty(mNotificationId)) {
            mProgressBar.setVisibility(View.VISIBLE);
            mNotificationController.getNotification(mNotificationId, new NotificationListener());
        } else if (mNotification == null) {
            mProgressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(this, ErrorLocalization.localize(this, "Notification not found"), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with onStart, which issues a new load on each start; the claim controllers are
        // stopped along with the notification controller.
        mNotificationController.stop();
        mGeofenceController.stop();
        mClaimController.stop();
    }

    protected void bindNotification(final NotificationModel notification) {
        mNotification = notification;
        // All optional views go back to gone first, because this runs again for a reloaded or
        // claimed notification and must not leave buttons from the earlier model;
        // setVisibleAfterLoading then shows the scroll view and hides the progress bar.
        setFieldsVisibilityForLoading(View.GONE);
        setVisibleAfterLoading();
        MenuCountItemHelper.addReadItem(this, MenuCountItemHelper.NOTIFICATION, notification.getId());
        MeasureFactory.screenView(this, R.string.ga_notification_detail_, notification.getTitle());

        // Detail texts win; a null or empty detail text falls back to the list text, e.g. detail
        // title "" and title "Bonus" shows "Bonus".
        String title = TextUtils.isEmpty(notification.getDetailTitle()) ? notification.getTitle() : notification.getDetailTitle();
        String message = TextUtils.isEmpty(notification.getDetailMessage()) ? notification.getMessage() : notification.getDetailMessage();
        mTitleTextView.setText(title);
        bindDateMessageValue(notification);
        mMessageHtmlTextView.setHtmlFromString(message);

        // Media appears only for the IMAGE and VIDEO types with a non-empty list; any other type
        // leaves the list unused.
        if (notification.getMediaUrlList() != null && !notification.getMediaUrlList().isEmpty()) {
            if (notification.getType() == NotificationModel.IMAGE) {
                mImageLayout.setVisibility(View.VISIBLE);
                mImageCarousel.setImageList(notification.getMediaUrlList());
            } else if (notification.getType() == NotificationModel.VIDEO) {
                mVideoButton.setVisibility(View.VISIBLE);
                mVideoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(NotificationDetailActivity.this, FullScreenVideoActivity.class);
                        // Only the first URL is played; further entries are not offered.
                        intent.putExtra("url", notification.getMediaUrlList().get(0));
                        startActivity(LinkingFactory.getIntent(NotificationDetailActivity.this, intent));
                    }
                });
            }
        }

        // The button depends on the link type alone; the link value is passed on as it stands.
        if (!TextUtils.isEmpty(notification.getDetailInternalLinkType())) {
            mLinkButton.setVisibility(View.VISIBLE);
            mLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationHelper.openInternalLink(NotificationDetailActivity.this,
                            notification.getDetailInternalLinkType(), notification.getDetailInternalLink());
                }
            });
        }

        // Needs both a positive count and a claimable kind, e.g. claimsLeft 1 on a geofence reward
        // with no visited unclaimed campaign shows no button. After a claim the answered
        // notification is bound again, so with claimsLeft 0 the button stays gone.
        if (notification.getClaimsLeft() > 0 && (isGeofenceClaim(notification) || isImageRecognitionReward(notification))) {
            mClaimButton.setVisibility(View.VISIBLE);
            // Re-enables a button that claim disabled, since the same view serves every bind.
            mClaimButton.setEnabled(true);
            mClaimButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    claim(notification);
                }
            });
        }
    }

    /**
     * An unclaimed geofence notification is claimed for the campaign whose area was visited last.
     */
    protected boolean isGeofenceClaim(NotificationModel notification) {
        boolean geofence = NotificationModel.GEOFENCE_UNCLAIMED.equals(notification.getLabelValue())
                && notification.getType() == NotificationModel.REWARD;
        return geofence && !TextUtils.isEmpty(GeofenceController.getVisitedUnclaimedCampaignId(this));
    }

    /**
     * An unclaimed image recognition notification names its campaign in its internal link.
     */
    protected boolean isImageRecognitionReward(NotificationModel notification) {
        return NotificationModel.IMAGERECOGNITION_UNCLAIMED.equals(notification.getLabelValue())
                && !TextUtils.isEmpty(notification.getInternalLink());
    }

    protected void claim(NotificationModel notification) {
        // Disabled until the answer arrives so a second tap cannot start another claim; the
        // failure path enables it again.
        mClaimButton.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);
        MeasureFactory.uiInteraction(this, MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_notification_detail___claim_button, notification.getTitle());
        // Image recognition is checked first, so a notification passing both checks is claimed
        // through ClaimController; the geofence campaign id is read again at tap time, not taken
        // from the bind.
        if (isImageRecognitionReward(notification)) {
            mClaimController.reward(new ClaimResultListener(), notification.getInternalLink());
        } else {
            mGeofenceController.claimGeoAward(new ClaimResultListener(),
                    GeofenceController.getVisitedUnclaimedCampaignId(this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // When this activity runs outside its app's task, shouldUpRecreateTask is true and a
            // new task with the parent's back stack is started; otherwise the existing parent is
            // returned to.
            Intent upIntent = LinkingFactory.getIntent(this, NavUtils.getParentActivityIntent(this));
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
            } else {
                NavUtils.navigateUpTo(this, upIntent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected class NotificationListener implements IDefaultListener<NotificationModel> {
        @Override
        public void onCompleted(NotificationModel notification) {
            bindNotification(notification);
        }

        @Override
        public void onFailed(String message) {
            // A model already on screen stays; only the spinner is hidden.
            mProgressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(NotificationDetailActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }

    protected class ClaimResultListener implements IDefaultListener<NotificationModel> {
        @Override
        public void onCompleted(NotificationModel notification) {
            // Binding the answered notification hides the spinner and decides again whether the
            // claim button shows.
            Toast.makeText(NotificationDetailActivity.this, getString(R.string.la_notification_detail_claimed), Toast.LENGTH_LONG).show();
            bindNotification(notification);
        }

        @Override
        public void onFailed(String message) {
            // Restores the button so the user can try the claim again.
            mProgressBar.setVisibility(View.INVISIBLE);
            mClaimButton.setEnabled(true);
            Toast.makeText(NotificationDetailActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }
}
