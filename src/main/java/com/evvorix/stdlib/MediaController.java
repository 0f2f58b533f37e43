/*
 * Extends the platform media controller with a full-screen button. Each setAnchorView call adds an
 * ImageView at the top right with a freshly generated id, and clicks on it go to the
 * ExtendedMediaPlayerControl if one has been set.
 */
package com.evvorix.stdlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MediaController extends android.widget.MediaController implements View.OnClickListener {

	public interface ExtendedMediaPlayerControl {
		void onFullScreenPressed();
	}

	private ExtendedMediaPlayerControl mExtendedMediaPlayerControl;
	private int mFullScreenButtonId;

	public MediaController(Context context) {
		super(context);
	}

	public MediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setExtendedMediaPlayerControl(ExtendedMediaPlayerControl extendedMediaPlayerControl) {
		mExtendedMediaPlayerControl = extendedMediaPlayerControl;
	}

	@Override
	public void setAnchorView(View view) {
		super.setAnchorView(view);

		// A new id is generated on every call, so onClick answers only the button added most
		// recently.
		mFullScreenButtonId = Utils.generateViewId();

		ImageView fullScreenImageView = new ImageView(getContext());
		fullScreenImageView.setId(mFullScreenButtonId);
		fullScreenImageView.setImageResource(R.drawable.ic_media_fullscreen_stretch);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
		addView(fullScreenImageView, layoutParams);

		fullScreenImageView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks from any other view, or clicks made before a control is set, are ignored.
		if (v.getId() == mFullScreenButtonId && mExtendedMediaPlayerControl != null) {
			mExtendedMediaPlayerControl.onFullScreenPressed();
		}
	}
}
