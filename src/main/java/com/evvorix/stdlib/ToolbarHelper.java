package com.evvorix.stdlib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

/**
 * Static helpers that recolour the toolbar with id std_toolbar_actionbar. Before each recolour
 * they save its current colours, so a reset can bring them back.
 */
public class ToolbarHelper {
    protected static final String TAG = ToolbarHelper.class.getName();
    private static final String PREFS_NAME = "TOOLBARHELPER";

    public static void colorizeToolbar(Activity act, final int toolbarForegroundColor, final Integer toolbarBackgroundColor) {
        Toolbar toolbar = (Toolbar) act.findViewById(R.id.std_toolbar_actionbar);
	    colorizeToolbar(act, toolbarForegroundColor, toolbarBackgroundColor, null);
    }

    public static void colorizeToolbar(Activity act, final int toolbarForegroundColor, final Integer toolbarBackgroundColor, Integer elevation) {
		Toolbar toolbar = (Toolbar) act.findViewById(R.id.std_toolbar_actionbar);
		colorizeToolbar(act, toolbar, toolbarForegroundColor, toolbarBackgroundColor, elevation);
    }

    /**
     * The snapshot is overwritten on every call, so a reset restores the state from just before
     * the most recent call, not the first one.
     */
    public static void colorizeToolbar(Activity act, final Toolbar toolbar, final int toolbarForegroundColor, final Integer toolbarBackgroundColor, Integer elevation) {
		ToolbarHelper.setToolbarDefaults(act, toolbar);

        // MULTIPLY scales each channel, so a white icon takes exactly the foreground colour and
        // darker icons come out darker.
        final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(toolbarForegroundColor, PorterDuff.Mode.MULTIPLY);

        // Steps 3 and 4 and the action bar settings sit inside this loop. They run once per child
        // and not at all for a toolbar with no children, and each pass replaces the pending
        // overflow layout listener.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View v = toolbar.getChildAt(i);

            //Step 1 : Changing the color of back button (or open drawer button).
            if (v instanceof ImageButton) {
                setDrawerButtonColor(act, toolbarForegroundColor, ((ImageButton) v).getDrawable());
            }

            //Step 2: Changing the color of any ActionMenuViews - icons that are not back button, nor text, nor overflow menu icon.
            //Colorize the icons manually
            if (v instanceof ActionMenuView) {
                for (int j = 0; j < ((ActionMenuView) v).getChildCount(); j++) {
                    final View innerView = ((ActionMenuView) v).getChildAt(j);
                    if (innerView instanceof ActionMenuItemView) {
                        for (int k = 0; k < ((ActionMenuItemView) innerView).getCompoundDrawables().length; k++) {
                            if (((ActionMenuItemView) innerView).getCompoundDrawables()[k] != null) {
                                final int finalK = k;

                                //Set the color filter later by posting it to the view's message queue.
                                innerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ActionMenuItemView) innerView).getCompoundDrawables()[finalK].setColorFilter(colorFilter);
                                    }
                                });
                            }
                        }
                    }
                }
            }

            //Step 3: Changing the color of title and subtitle.
            toolbar.setTitleTextColor(toolbarForegroundColor);
            toolbar.setSubtitleTextColor(toolbarForegroundColor);

            //Step 4: Change the color of the Overflow Menu icon.
            setOverflowButtonColor(act, toolbarForegroundColor);

	        // act must be an AppCompatActivity, or this cast throws. The background is set through
	        // the support action bar, not on the toolbar itself.
	        ActionBar actionBar = ((AppCompatActivity)act).getSupportActionBar();
	        if (actionBar != null) {
                if (toolbarBackgroundColor != null) {
                    actionBar.setBackgroundDrawable(new ColorDrawable(toolbarBackgroundColor));
                }

		        if (elevation != null) {
			        actionBar.setElevation(elevation);
		        }
	        }
        }
    }

    /**
     * Use this method to colorize the toolbar back arrow color
     */
    private static void setDrawerButtonColor(Activity act, final int toolbarForegroundColor, Drawable drawerArrowDrawable) {
        // SRC_ATOP swaps the colour while keeping the drawable's alpha, so the icon's shape
        // survives. With no support action bar the NullPointerException is caught and only logged.
        drawerArrowDrawable.setColorFilter(toolbarForegroundColor, PorterDuff.Mode.SRC_ATOP);
        try {
	        ((AppCompatActivity)act).getSupportActionBar().setHomeAsUpIndicator(drawerArrowDrawable);
        } catch(NullPointerException e) {
            Log.d(TAG, "could not set drawer button color");
        }
    }

    /**
     * The overflow button may not exist yet, so this waits for global layouts. It finds the button
     * by appcompat's localized content description, tints it, then unregisters. Until the button
     * is found, the listener stays registered.
     */
    private static void setOverflowButtonColor(final Activity activity, final int toolbarForegroundColor) {
        final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        Object previousListener = decorView.getTag(R.id.std_toolbar_actionbar);
        if (previousListener instanceof ViewTreeObserver.OnGlobalLayoutListener) {
            removeOnGlobalLayoutListener(decorView, (ViewTreeObserver.OnGlobalLayoutListener) previousListener);
        }
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<View>();
                decorView.findViewsWithText(outViews, overflowDescription,
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (outViews.isEmpty()) {
                    return;
                }
                // Assumes the button's parent is an ActionMenuView; any other parent makes this
                // cast throw.
                ActionMenuView overflowMenuView = (ActionMenuView) outViews.get(0).getParent();
                try {
                    overflowMenuView.getOverflowIcon().setColorFilter(toolbarForegroundColor, PorterDuff.Mode.SRC_ATOP);
                } catch (NullPointerException e) {
                    Log.d(TAG, "could not set overvlow icon color");
                }
                removeOnGlobalLayoutListener(decorView, this);
            }
        };
        decorView.setTag(R.id.std_toolbar_actionbar, listener);
        viewTreeObserver.addOnGlobalLayoutListener(listener);
    }

    /**
     * Interpolate between two colors, using a ratio. The ratio determines the
     * amount of color1 which is used. So a ratio of 0.5 will be an equal mixture
     * of both colors.
     *
     * @param color1 the first color of which to use a part.
     * @param color2 the second color of which to use a part.
     * @param ratio the ratio between the two colors. There are only two
     *              colors involved, so 0.5 means half of each color.
     * @return blended colors.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        // Example: ratio 0.25 with reds 200 and 100 gives 200*0.25 + 100*0.75 = 125. The channels
        // are truncated, and the input alphas are dropped, so the result is always opaque.
        final float inverseRatio = 1f - ratio;
        final float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        final float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        final float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    @SuppressWarnings("deprecation")
    private static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Below API 16 the removal method has the older name removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT < 16) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

	private static void setToolbarDefaults(Activity act, Toolbar toolbar) {
		ActionBar actionBar = ((AppCompatActivity)act).getSupportActionBar();
		// The toolbar background must be a ColorDrawable or this throws. With no action bar, -1 is
		// saved as the elevation.
		int backgroundColor = ((ColorDrawable)toolbar.getBackground()).getColor();
		float elevation = actionBar != null ? actionBar.getElevation() : -1;
		int textColor = Color.WHITE;
		// The saved colour is that of the last TextView child, or white if there is none.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View view = toolbar.getChildAt(i);
			if (view instanceof TextView) {
				textColor = ((TextView)view).getCurrentTextColor();
			}
		}

		SharedPreferences.Editor editor = act.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt("background", backgroundColor);
		editor.putFloat("elevation", elevation);
		editor.putInt("textColor", textColor);
		editor.commit();
	}

	public static void resetToolbarToDefault(Activity act) {
		Toolbar toolbar = (Toolbar) act.findViewById(R.id.std_toolbar_actionbar);
		resetToolbarToDefault(act, toolbar);
	}


	public static void resetToolbarToDefault(Activity act, Toolbar toolbar) {
		SharedPreferences prefs = act.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		float defaultElevation = 1;
		int textColor = prefs.getInt("textColor", 1);
		int backgroundColor = prefs.getInt("background", 1);
		float elevation = prefs.getFloat("elevation", defaultElevation);
		// Elevation is truncated to whole pixels (4.5 becomes 4). colorizeToolbar takes a new
		// snapshot first, so after a reset the saved values are the colours from just before it.
		colorizeToolbar(act, toolbar, textColor, backgroundColor, (int)elevation);
	}

    public static int getToolbarBackgroundColor(Activity act) {
		Toolbar toolbar = (Toolbar) act.findViewById(R.id.std_toolbar_actionbar);
        return ((ColorDrawable)toolbar.getBackground()).getColor();
    }
}
