/*
 * Shows one news item. onCreate takes the item id from saved state or the launching intent and
 * binds the views; onStart asks NewsController for the item while content stays hidden, and onStop
 * cancels the request. When the item arrives, LoadNewsItemListener reveals the scroll view and
 * bindNewsItem fills in the title, relative date and HTML message. It also adds an image carousel
 * or video player depending on the item type, plus an optional internal link button. Screen views
 * and button presses go to MeasureFactory, and the public binding hooks and protected helpers let
 * subclasses replace parts of the layout handling.
 */
package com.evvorix.loyaltyapp.news;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.widget.NestedScrollView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.lastdlib.ImageCarousel;
import com.evvorix.lastdlib.PlaceholderUtils;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.NavigationHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.notifications.IMessagesDetailActivity;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.FullScreenVideoActivity;
import com.evvorix.stdlib.HtmlTextView;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.MediaController;
import com.evvorix.stdlib.StylingUtils;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.HashMap;

public class NewsDetailActivity extends BaseActivity implements IMessagesDetailActivity {
    /**
     * Key for the item id, used both as the intent extra naming the item and in the saved instance
     * state.
     */
    public static final String NEWS_ITEM_ID_TAG = "newsItemIdTag";
    /**
     * Saved-state key that carries mRequestedFullscreen across recreation.
     */
    public static final String REQUEST_FULL_SCREEN_TAG = "requestFullScreenTag";

    protected String mNewsItemId;
    protected ProgressBar mProgressBar;
    protected NestedScrollView mScrollView;
    protected TextView mTitleTextView;
    protected TextView mDateTextView;
    protected HtmlTextView mMessageHtmlTextView;
    protected ViewGroup mImageLayout;
    protected ImageCarousel mImageCarousel;
    protected ViewGroup mVideoLayout;
    protected NetworkImageView mVideoThumbImageView;
    protected ImageView mVideoPlayImageView;
    protected VideoView mVideoView;
    protected Button mLinkButton;

    /**
     * Set once the user asks for full-screen playback. While true, the inline video is not
     * autostarted and its thumbnail and play button stay visible.
     */
    protected boolean mRequestedFullscreen;

    protected NewsController mNewsController;

    /**
     * Title of the bound item, kept for the play-button analytics event; null until an item has
     * loaded.
     */
    private String mNewsTitle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.news_detail_activity);
        setStatusBar();
        // A saved id takes precedence over the intent extra, so a recreated screen reloads the
        // same item.
        if (savedInstanceState != null && savedInstanceState.containsKey(NEWS_ITEM_ID_TAG)) {
            mNewsItemId = savedInstanceState.getString(NEWS_ITEM_ID_TAG);
        } else {
            mNewsItemId = getIntent().getStringExtra(NEWS_ITEM_ID_TAG);
        }
        if (savedInstanceState != null) {
            mRequestedFullscreen = savedInstanceState.getBoolean(REQUEST_FULL_SCREEN_TAG, false);
        }
        // Created once here; onStart issues a new load each time the activity becomes visible.
        mNewsController = new NewsController(this);

        bindFields();
        // Content stays hidden until LoadNewsItemListener reveals it after a successful load.
        setFieldsVisibilityForLoading(View.GONE);
    }

    protected void setStatusBar() {
        Toolbar toolbar = findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(actionBar, this);
        }
    }

    /**
     * Accessor for subclasses that need the date view.
     */
    protected TextView getDateTextView() {
        return mDateTextView;
    }

    @Override
    public void bindFields() {
        mProgressBar = findViewById(R.id.la_news_detail_progress_bar);
        mTitleTextView = findViewById(R.id.la_news_detail_title);
        mDateTextView = findViewById(R.id.la_news_detail_date_time);
        mMessageHtmlTextView = findViewById(R.id.la_news_detail_message);
        mLinkButton = findViewById(R.id.la_news_detail_link_button);
        bindScrollView();
    }

    @Override
    public void bindScrollView() {
        mScrollView = findViewById(R.id.la_news_detail_scroll_view);

        mVideoLayout = findViewById(R.id.la_news_detail_video_layout);
        mVideoThumbImageView = findViewById(R.id.la_news_detail_video_thumb);
        mVideoView = findViewById(R.id.la_news_detail_video_container);
        mVideoPlayImageView = findViewById(R.id.la_news_detail_video_play);

        mImageLayout = findViewById(R.id.la_news_detail_image_layout);
        mImageCarousel =  findViewById(R.id.la_news_detail_image_carousel);
    }

    @Override
    public void setFieldsVisibilityForLoading(int visibility){
        mVideoLayout.setVisibility(visibility);
        mImageLayout.setVisibility(visibility);
        if (mScrollView != null) {
            mScrollView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void bindDateMessageValue(Object object) {
        // The cast requires a NewsModel, and any other object throws ClassCastException. The date
        // is shown relative to now, so an item from two hours ago reads like "2 hours ago".
        NewsModel item = (NewsModel) object;
        mDateTextView.setText(
                DateUtils.getRelativeTimeSpanString(item.getDateTime().getTime()));
    }

    @Override
    public void setVisibleAfterLoading(){
        // Called on a successful load, just before bindNewsItem fills the views.
        mProgressBar.setVisibility(View.INVISIBLE);
        mScrollView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The id is null only when the launching intent lacked the extra; then nothing is saved
        // and the next onCreate falls back to the intent again.
        if (mNewsItemId != null) {
            outState.putString(NEWS_ITEM_ID_TAG, mNewsItemId);
        }
        outState.putBoolean(REQUEST_FULL_SCREEN_TAG, mRequestedFullscreen);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The manifest parent intent is passed through LinkingFactory before it is used
                // for up navigation.
                Intent upIntent = LinkingFactory.getIntent(this,
                        NavUtils.getParentActivityIntent(this));
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                            // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Hides the media sections and scroll view again before each reload, so content from a
        // previous load is not shown while the new request is in flight.
        setFieldsVisibilityForLoading(View.GONE);
        // A new listener is created for each load; requests cancelled in onStop never reach it.
        mNewsController.loadNewsItem(new LoadNewsItemListener(), mNewsItemId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels pending loads so no callback touches the views while the activity is stopped.
        if (mNewsController != null) {
            mNewsController.stop();
        }
    }

    /**
     * Sends the analytics screen view under the news-detail screen name, with the item title
     * repeated in several attributes.
     */
    protected void sendScreenView(NewsModel news){
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("screenCategory1", "ActueelNieuws");
        attributes.put("screenCategory2", news.getTitle());
        attributes.put("contentTitle", news.getTitle());
        attributes.put("contentValue1", news.getTitle());
        MeasureFactory.screenView(this,
                R.string.ga_news_detail_, attributes);
    }

    protected void bindNewsItem(final NewsModel news){
        sendScreenView(news);
        // A second screen view carries just the title, alongside the attribute version sent by
        // sendScreenView.
        MeasureFactory.screenView(this, R.string.ga_news_detail_, news.getTitle());
        mNewsTitle = news.getTitle();
        // Passes this item's id under the NEWS category to MenuCountItemHelper.addReadItem once
        // the item is shown.
        MenuCountItemHelper.addReadItem(this, MenuCountItemHelper.NEWS, mNewsItemId);

        mTitleTextView.setText(news.getTitle());

        bindDateMessageValue(news);

        mMessageHtmlTextView.setHtmlFromString(news.getMessage());

        // Both media sections get the placeholder color as background, which shows while images or
        // video load.
        mImageLayout.setBackgroundColor(PlaceholderUtils.getPlaceholderColor(this));
        mVideoLayout.setBackgroundColor(PlaceholderUtils.getPlaceholderColor(this));

        // The type picks the media section, compared case-insensitively. "image" shows the
        // carousel and "video" the player, while any other type leaves both hidden from the
        // loading state.
        if (news.getType().equalsIgnoreCase("image")){
            mImageLayout.setVisibility(View.VISIBLE);
            if (news.getMediaUrlList() != null){
                mImageCarousel.setImageList(news.getMediaUrlList());
            }
        }
        else if (news.getType().equalsIgnoreCase("video")){
            mVideoLayout.setVisibility(View.VISIBLE);
            initVideoPlayer(news);
        }

        initLinkButton(news);
    }

    protected void initVideoPlayer(final NewsModel news) {
        // The player is set up only when a first URL exists and is non-empty; otherwise the video
        // section shows just its placeholder background.
        if (news.getMediaUrlList().size() > 0 && !news.getMediaUrlList().get(0).isEmpty()) {
            mVideoThumbImageView.setVisibility(View.VISIBLE);
            mVideoPlayImageView.setVisibility(View.VISIBLE);

            // A second URL, when present, is the thumbnail image, loaded through the shared Volley
            // ImageLoader.
            if (news.getMediaUrlList().size() > 1) {
                mVideoThumbImageView.setImageUrl(news.getMediaUrlList().get(1),
                        RequestManager.getImageLoader(this));
            }

            com.evvorix.stdlib.MediaController mediaController =
                    new com.evvorix.stdlib.MediaController(this);
            mediaController.setMediaPlayer(mVideoView);
            mediaController.setAnchorView(mVideoView);
            mediaController.setExtendedMediaPlayerControl(
                    new com.evvorix.stdlib.MediaController.ExtendedMediaPlayerControl() {
                        @Override
                        public void onFullScreenPressed() {
                            // Recorded before launching, so later loads of this screen, including
                            // after recreation, do not autostart the inline video.
                            mRequestedFullscreen = true;
                            Intent fullScreenIntent = new Intent(NewsDetailActivity.this,
                                    FullScreenVideoActivity.class);
                            fullScreenIntent.putExtra("url", news.getMediaUrlList().get(0));
                            // FLAG_ACTIVITY_NO_HISTORY keeps the full-screen player off the back
                            // stack once the user leaves it.
                            fullScreenIntent.setFlags(
                                    Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(LinkingFactory.getIntent(NewsDetailActivity.this,
                                    fullScreenIntent));
                        }
                    });

            mVideoView.setVideoPath(news.getMediaUrlList().get(0));
            mVideoView.setMediaController(mediaController);

            // Autoplay happens only if full screen has never been requested; otherwise the
            // thumbnail and play button stay up so the user starts playback.
            if (!mRequestedFullscreen) {
                mVideoView.start();
            } else {
                mVideoThumbImageView.setVisibility(View.VISIBLE);
                mVideoPlayImageView.setVisibility(View.VISIBLE);
            }

            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                // After playback ends the thumbnail and play button return, so the user can replay
                // with the play button.
                mVideoThumbImageView.setVisibility(View.VISIBLE);
                mVideoPlayImageView.setVisibility(View.VISIBLE);
                }
            });

            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer player) {
                    // The thumbnail is hidden once the video is ready, unless full screen was
                    // requested, in which case it stays as the cover.
                    if (!mRequestedFullscreen) {
                        mVideoThumbImageView.setVisibility(View.INVISIBLE);
                        mVideoPlayImageView.setVisibility(View.INVISIBLE);
                    }
                }
            });

            mVideoPlayImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The analytics event needs the title and is skipped if none was stored.
                    if (mNewsTitle != null){
                        MeasureFactory.uiInteraction(NewsDetailActivity.this,
                                MeasureFactory.UI_INTERACTION_TYPE_CLICK,
                                R.string.ga_news_detail___play_video_button, mNewsTitle);
                    }
                    mVideoThumbImageView.setVisibility(View.INVISIBLE);
                    mVideoPlayImageView.setVisibility(View.INVISIBLE);
                    mVideoView.start();
                }
            });
        }
    }

    protected void initLinkButton(final NewsModel news) {
        // An empty internal link type means the item has no link, so the button is hidden;
        // otherwise a tap opens the link through NavigationHelper with its type and target.
        if (TextUtils.isEmpty(news.getInternalLinkType())) {
            mLinkButton.setVisibility(View.GONE);
        } else {
            String buttonTitle = news.getInternalLinkTitle();
            // Falls back to the generic view label when the server sent no button title.
            if (TextUtils.isEmpty(buttonTitle)) {
                buttonTitle = getResources().getString(R.string.la_news_detail_view);
            }
            mLinkButton.setText(buttonTitle);
            mLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MeasureFactory.uiInteraction(NewsDetailActivity.this,
                            MeasureFactory.UI_INTERACTION_TYPE_BUTTON,
                            R.string.ga_news_view___button, news.getTitle());
                    NavigationHelper.openInternalLink(NewsDetailActivity.this,
                            news.getInternalLinkType(),
                            news.getInternalLink());
                }
            });
        }
    }

    /**
     * Receives the result of loadNewsItem on behalf of this activity.
     */
    protected class LoadNewsItemListener implements NewsController.NewsItemListener {
        @Override
        public void onFailed(String s) {
            // On failure the spinner stops and the message is shown as a toast. The content stays
            // hidden, so the screen is blank until the next onStart loads again.
            mProgressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(NewsDetailActivity.this, s, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCompleted(NewsModel newsItemModel) {
            setVisibleAfterLoading();
            bindNewsItem(newsItemModel);
        }
    }

}
