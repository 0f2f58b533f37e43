/*
 * Runs the LearnPager onboarding flow over the layouts listed in fc_onboarding_pages, with a
 * gradient parallax background. Page changes and skip or finish taps are reported through
 * MeasureFactory. onCreate first colours the status bar, then calls setup with getName and
 * getLayouts, and then sets the background. Subclasses can override those three protected or
 * public getters to change the pages, the background or the name.
 */
package com.evvorix.fcframework;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.evvorix.stdlib.LearnPager;
import com.evvorix.stdlib.MeasureFactory;

/**
 * Layouts id's must be set in array R.array.fc_onboarding_pages to be displayed
 */
public class OnboardingActivity extends LearnPager {
    public static final String NAME = "onboarding";

    @Override
    protected void onPageChanged(int position) {
        // The page position is sent as a text label; for example, position 2 is reported as "2"
        // under ga_onboarding_page__.
        MeasureFactory.screenView(this, R.string.ga_onboarding_page__, String.valueOf(position));
    }

    @Override
    protected void onSkippedClicked() {
        MeasureFactory.uiInteraction(this, MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_onboarding_skip);
    }

    @Override
    protected void onFinishedClicked() {
        MeasureFactory.uiInteraction(this, MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_onboarding_finished);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from Lollipop onward, and it takes effect only when
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
        setup(getName(), getLayouts());
        setParallaxBackgroundResource(getParallaxBackground());
    }

    protected TypedArray getLayouts() {
        // Every call obtains a new TypedArray from the fc_onboarding_pages resource array.
        return getResources().obtainTypedArray(R.array.fc_onboarding_pages);
    }

    protected int getParallaxBackground() {
        return R.drawable.bg_first_run_gradiant;
    }

    public String getName() {
        return NAME;
    }
}
