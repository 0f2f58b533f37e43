/*
 * Plays a circular reveal of a solid-color overlay that spreads from the center of a target view
 * until it covers the activity's content, then calls a listener. The short show reads the color
 * from the target's background tint. The long show adds the overlay, animates it, notifies the
 * listener and removes the overlay later. Below Lollipop no animation runs and the listener is
 * called at once.
 */
package com.evvorix.stdlib.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

public class Reveal {

    /**
     * Event handler for animation result
     */
    public interface RevealListener {
        void onRevealed();
    }

    public static void show(Context context, final View target, final RevealListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList tint = target.getBackgroundTintList();
            // With no tint list the color 0x00 is used, which is fully transparent, so the
            // animation still runs and the listener still fires, but nothing visible is drawn.
            show(context, target, tint != null ? tint.getDefaultColor() : 0x00, listener);
        } else {
            show(context, target, 0x00, listener);
        }
    }

    public static void show(Context context, final View target, int colorInt, final RevealListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The context must be an Activity, since the overlay is added to its window content;
            // any other Context throws ClassCastException here.
            Activity activity = (Activity) context;
            final View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);

            //the content's diagonal is the final reveal radius
            int width = content.getWidth();
            int height = content.getHeight();
            // The diagonal covers the content even when the circle starts in a corner: for
            // 1080x1920 content, sqrt(1166400 + 3686400) is about 2202.9, which truncates to 2202.
            int maxEdge = (int)(Math.sqrt((width*width + height*height)));

            //get the central point of the target
            int[] location = new int[2];
            target.getLocationOnScreen(location);
            int[] contentLocation = new int[2];
            content.getLocationOnScreen(contentLocation);
            // Screen coordinates are made relative to the content view, because the overlay lives
            // inside it: a target at screen x 300 and 100 wide, in content at screen x 0, gives a
            // center x of 350.
            int finalX = location[0] - contentLocation[0] + target.getWidth() / 2;
            int finalY = location[1] - contentLocation[1] + target.getHeight() / 2;

            final View revealView = new View(context);
            revealView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The overlay starts invisible so it does not flash at full size before the animator
            // clips it to radius 0; it is shown just before start.
            revealView.setVisibility(View.INVISIBLE);
            revealView.setBackgroundColor(colorInt);
            ((ViewGroup) content).addView(revealView);

            Animator reveal = ViewAnimationUtils.createCircularReveal(revealView,
                    finalX, finalY, 0, maxEdge);
            reveal.setInterpolator(new DecelerateInterpolator());
            reveal.setDuration(600);

            reveal.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);

                    // Notify listener
                    listener.onRevealed();

                    // The overlay keeps covering the content for another 600 ms after the
                    // callback, then is detached; the listener must be non-null or onAnimationEnd
                    // throws.
                    revealView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((ViewGroup) content).removeView(revealView);
                        }
                    }, 600);
                }
            });

            revealView.setVisibility(View.VISIBLE);
            reveal.start();
        } else {
            // if running on pre-lollipop just call the listener to handle the
            // flow
            listener.onRevealed();
        }
    }
}
