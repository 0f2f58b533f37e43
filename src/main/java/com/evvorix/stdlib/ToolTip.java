/*
 * Draws a text bubble with an arrow beside an anchor view inside a parent group, animates it in
 * and out, and keeps a per-name dismissal count in shared preferences. The constructor inflates
 * the layout and picks the orientation and arrow image from the gravity. show() adds the view to
 * the parent and registers a pre-draw listener. Once the view is measured, onPreDraw sets margins
 * for the bubble and the arrow, then grows the bubble from the arrow tip. A click notifies the
 * listener and calls remove(), which shrinks the bubble to the same point, detaches it and adds
 * one to the count that isShown reads.
 */
package com.evvorix.stdlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ToolTip extends LinearLayout implements ViewTreeObserver.OnPreDrawListener, View.OnClickListener {
	private static final String TAG = ToolTip.class.getName();

	private static final long ANIMATION_DURATION = 300;
	private final View anchorView;
	protected Context context;
	protected String name;

	private final ViewGroup parentView;
	private final int gravity;
	private final TextView text;
	private final ImageView arrow;
	/**
	 * Pivot is the arrow tip, relative to this view, set in onPreDraw and reused by remove so the
	 * bubble shrinks to where it grew from; it is 0 if remove runs before the first pre-draw.
	 */
	private float pivotX;
	private float pivotY;
	/**
	 * Set only when the constructor switched clipping off on the parent, so removeFromParent turns
	 * it back on only in that case.
	 */
	private boolean resetClipping;
	private OnToolTipClickListener listener;
	/**
	 * Joined with the tooltip name to form the preferences file name, e.g. name "intro" gives
	 * "TOOLTIP_intro".
	 */
	protected static String PREF_PREFIX;

	static {
		PREF_PREFIX = "TOOLTIP_";
	}

	public ToolTip(Context context, String name, View anchorView, ViewGroup parentView, int gravity, String tooltipText) {
		super(context);

		this.context = context;
		this.name = name;
		this.anchorView = anchorView;
		// Anchor positions read later with getTop/getLeft are relative to the anchor's own parent
		// but are used as margins in this parent, so the two line up when they are the same group.
		this.parentView = parentView == null ? (ViewGroup)anchorView.getParent() : parentView;
		this.gravity = gravity;
		setOnClickListener(this);

		inflate(context, R.layout.tooltip, this);
		text = (TextView)findViewById(R.id.std_tooltip_text);
		text.setText(tooltipText);

		arrow = (ImageView)findViewById(R.id.std_tooltip_arrow);
		if (Build.VERSION.SDK_INT >= 21) {
			arrow.setElevation(text.getElevation());

			if (this.parentView.getClipChildren()) {
				this.parentView.setClipChildren(false);
				resetClipping = true;
			}
		}

		int color;
		// Arrow tint comes from a theme attribute, white if unset; MULTIPLY scales each pixel of
		// the arrow image by it, so white areas take the color exactly.
		TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.std_tooltip_arrowColor});
		color = a.getColor(0, Color.WHITE);
		a.recycle();

		arrow.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));

		// The arrow points back at the anchor, e.g. TOP puts the bubble above and uses the down
		// arrow; any other gravity keeps the layout's defaults.
		switch (gravity) {
			case Gravity.TOP:
				setOrientation(VERTICAL);
				arrow.setImageResource(R.drawable.ic_tooltip_arrow_down);
				break;

			case Gravity.BOTTOM:
				setOrientation(VERTICAL);
				arrow.setImageResource(R.drawable.ic_tooltip_arrow_up);
				break;

			case Gravity.LEFT:
				setOrientation(HORIZONTAL);
				arrow.setImageResource(R.drawable.ic_tooltip_arrow_right);
				break;

			case Gravity.RIGHT:
				setOrientation(HORIZONTAL);
				arrow.setImageResource(R.drawable.ic_tooltip_arrow_left);
				break;
		}
	}

	public void setOnToolTipClickListener(OnToolTipClickListener listener) {
		this.listener = listener;
	}

	public void show() {
		// Margin params are required because onPreDraw casts getLayoutParams to
		// MarginLayoutParams; the real position waits until the size is measured.
		MarginLayoutParams params = new MarginLayoutParams(
				MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
		parentView.addView(this, params);
		ViewTreeObserver vto = getViewTreeObserver();
		vto.addOnPreDrawListener(this);
	}

	public void showDelayed(long delayInMillis) {
		// Posting to the main looper runs show, which adds views, on the UI thread whatever thread
		// calls this.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				show();
			}
		}, delayInMillis);
	}

	public void remove() {
		// Fades and shrinks toward the arrow pivot; detaching waits for onAnimationEnd so the
		// animation plays while still attached.
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setDuration(ANIMATION_DURATION);
		animationSet.addAnimation(new AlphaAnimation(1.0f, 0.0f));
		animationSet.addAnimation(new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, pivotX, pivotY));
		animationSet.setInterpolator(new DecelerateInterpolator());
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				removeFromParent();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		startAnimation(animationSet);
	}

	/**
	 * The run count rises by one even when the view was already detached.
	 */
	protected void removeFromParent() {
		ViewParent parent = getParent();
		if (parent != null) {
			if (resetClipping) {
				parentView.setClipChildren(true);
			}

			((ViewGroup) parent).removeView(this);
		}
		updateShown(1);
	}

	@Override
	public boolean onPreDraw() {
		// Removed first so placement runs once; the layouts triggered by setLayoutParams below do
		// not run it again.
		getViewTreeObserver().removeOnPreDrawListener(this);

		View groupView = (View)getParent();
		if (groupView == null) {
			// Returning false cancels this draw pass; the view is drawn on a later pass with its
			// new margins.
			return false;
		}

		int parentWidth = groupView.getWidth();
		int parentHeight = groupView.getHeight();

		int anchorTop = anchorView.getTop();
		int anchorLeft = anchorView.getLeft();
		int anchorWidth = anchorView.getWidth();
		int anchorHeight = anchorView.getHeight();

		int width = getWidth();
		int height = getHeight();

		if (gravity == Gravity.TOP || gravity == Gravity.BOTTOM) {
			MarginLayoutParams params = (MarginLayoutParams)getLayoutParams();

			switch (gravity) {
				case Gravity.TOP:
					// Gap of 10 raw pixels, not dp, between bubble and anchor.
					params.topMargin = anchorTop - height - 10;
					break;

				case Gravity.BOTTOM:
					params.topMargin = anchorTop + anchorHeight + 10;
					break;
			}

			// Centered on the anchor, then clamped right, then left: anchorLeft 100, width 40,
			// bubble 200 gives left 20; in a 180-wide parent that becomes -20, then 0.
			int anchorCenterX = (anchorLeft + (anchorWidth / 2));
			int left = anchorCenterX - width / 2;
			if (left + width > parentWidth) {
				left = parentWidth - width;
			}
			left = Math.max(0, left);

			params.leftMargin = left;
			setLayoutParams(params);

			MarginLayoutParams tipParams = (MarginLayoutParams)arrow.getLayoutParams();
			// Distance of the anchor center from the bubble's left edge; in the example 120, so an
			// arrow 20 wide gets margin 110.
			int distance = anchorCenterX - left;
			tipParams.leftMargin = distance - (arrow.getWidth() / 2);
			arrow.setLayoutParams(tipParams);

			pivotX = distance;
			// TOP puts the tip at the bottom, just above the arrow's height; BOTTOM puts it at the
			// top edge.
			pivotY = gravity == Gravity.TOP ? height - arrow.getHeight() : 0;
		} else {
			MarginLayoutParams params = (MarginLayoutParams)getLayoutParams();

			if (gravity == Gravity.LEFT) {
				// Text width is capped so text plus arrow fit between leftMargin and the anchor:
				// anchorLeft 300, bubble 250 gives leftMargin 50, and with arrow 20, max width
				// 230.
				params.rightMargin = parentWidth - anchorLeft - 10;
				params.leftMargin = Math.max(0, anchorLeft - width);
				text.setMaxWidth(anchorLeft - params.leftMargin - arrow.getWidth());
			} else if (gravity == Gravity.RIGHT) {
				params.leftMargin = anchorLeft + anchorWidth + 10;
				// Text is limited to the room from the bubble's left margin to the parent's right
				// edge, minus the arrow.
				text.setMaxWidth(parentWidth - params.leftMargin - arrow.getWidth());
			}

			// Vertical centering uses the same bottom-then-top clamp as the horizontal case.
			int anchorCenterY = anchorTop + (anchorHeight / 2);
			int centerY = height / 2;
			int top = anchorCenterY - centerY;
			if (top + height > parentHeight) {
				top = parentHeight - height;
			}
			top = Math.max(0, top);

			params.topMargin = top;
			setLayoutParams(params);

			MarginLayoutParams tipParams = (MarginLayoutParams)arrow.getLayoutParams();
			int distance = anchorCenterY - top;
			tipParams.topMargin = distance - (arrow.getHeight() / 2);
			arrow.setLayoutParams(tipParams);

			pivotX = gravity == Gravity.LEFT ? width - arrow.getWidth() : 0;
			pivotY = distance;
		}

		// Grows from zero size around the arrow tip while fading in, over ANIMATION_DURATION
		// milliseconds.
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setDuration(ANIMATION_DURATION);
		animationSet.addAnimation(new AlphaAnimation(0.0f, 1.0f));
		animationSet.addAnimation(new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, pivotX, pivotY));
		animationSet.setInterpolator(new AccelerateInterpolator());
		startAnimation(animationSet);

		return false;
	}

	@Override
	public void onClick(View v) {
		// The listener hears the click before the dismissal animation starts.
		if (listener != null) {
			listener.onClicked(this);
		}
		remove();
	}


	public void updateShown(int runs) {
		String createdPrefName = String.format("%s%s", ToolTip.PREF_PREFIX, this.name);
		// Adds runs to the stored count, e.g. 2 plus 1 gives 3; Integer.MAX_VALUE is stored as is,
		// so no addition overflows it.
		int amountRun = runs != Integer.MAX_VALUE ? context.getSharedPreferences(createdPrefName, Context.MODE_PRIVATE).getInt("run", 0) + runs : runs;

		// commit writes synchronously before returning.
		context.getSharedPreferences(createdPrefName, Context.MODE_PRIVATE).edit().putInt("run", amountRun).commit();
	}

	public static void resetShown(Context ctx, String name) {
		String createdPrefName = String.format("%s%s", ToolTip.PREF_PREFIX, name);

		// A zero count makes isShown false for any expectedRuns of 1 or more.
		ctx.getSharedPreferences(createdPrefName, Context.MODE_PRIVATE).edit().putInt("run", 0).commit();
	}

	public static boolean isShown(Context ctx, String name, int expectedRuns) {
		String createdPrefName = String.format("%s%s", ToolTip.PREF_PREFIX, name);
		// A missing preference counts as 0, so expectedRuns of 0 or less is always true.
		int amountRun = ctx.getSharedPreferences(createdPrefName, Context.MODE_PRIVATE).getInt("run", 0);
		return (amountRun >= expectedRuns);
	}

	public static interface OnToolTipClickListener {
		/**
		 * Called on click, before remove starts the dismissal animation.
		 */
		void onClicked(ToolTip toolTip);
	}
}
