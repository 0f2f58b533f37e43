package com.evvorix.stdlib;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Activiy for watching a video in fullscreen.
 */
public class FullScreenVideoActivity extends BaseActivity
{
    private static final String TAG = "FullScreenVideoActivity";

    private String mUrl;
    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // remove title from full screen dialog box
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features must be requested before content is added, so the request comes before
        // super.onCreate and setContentView.
        super.onCreate(savedInstanceState);

        // remove notification bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.full_screen_video_activity);
        mVideoView = findViewById(R.id.videoView);

        // if the activity is killed and restarted
        if(savedInstanceState != null && savedInstanceState.containsKey("url")) {
            // Saved state takes precedence over the intent extra.
            mUrl = savedInstanceState.getString("url");
        } else { // else retrieve the url of the video from the previous intent
            mUrl = getIntent().getStringExtra("url");
        }

        // initialize the video mediacontroller
        MediaController myMediaController = new MediaController(this);
        // The controller is tied to the video view for playback controls and positioning.
        myMediaController.setMediaPlayer(mVideoView);
        myMediaController.setAnchorView(mVideoView);

        // Without a url from either source, the activity logs it and closes at once.
        if (mUrl != null) {
            // set the video url of the video view and play it
            mVideoView.setVideoPath(mUrl);
            mVideoView.setMediaController(myMediaController);
            mVideoView.start();

            // finish activity when video is finished
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // The activity closes itself when playback ends.
                    FullScreenVideoActivity.this.finish();
                }
            });

            // hide the progress bar once the video is ready
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // INVISIBLE hides the bar but keeps its space in the layout.
                    findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                }
            });
        } else {
            Log.e(TAG, "invalid url: "+mUrl);
            FullScreenVideoActivity.this.finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null url is stored; without one, a restart reads the intent extra again.
        if (mUrl != null) {
            // save the url if the activity is killed and restarted
            outState.putString("url", mUrl);
        }
    }
}
