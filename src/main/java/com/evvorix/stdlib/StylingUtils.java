package com.evvorix.stdlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.ActionBar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Styling that the theme alone cannot give.
 */
public class StylingUtils {

    /**
     * Shows the theme's up arrow in the action bar, tinted with the theme's colorControlNormal
     * so it matches the title on both light and dark action bars.
     */
    public static void styleHomeAsUpIndicator(ActionBar actionBar, Context context) {
        if (actionBar == null || context == null) return;
        Context themed = actionBar.getThemedContext();
        TypedArray a = themed.obtainStyledAttributes(new int[]{R.attr.homeAsUpIndicator, R.attr.colorControlNormal});
        Drawable upArrow = a.getDrawable(0);
        int color = a.getColor(1, 0);
        a.recycle();
        if (upArrow != null) {
            upArrow = DrawableCompat.wrap(upArrow.mutate());
            if (color != 0) DrawableCompat.setTint(upArrow, color);
            actionBar.setHomeAsUpIndicator(upArrow);
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Selects the tab of the page the pager shows, so a page chosen before or while the tabs were
     * set up (a restored or requested page) is also the highlighted tab.
     */
    public static void updateTabLayoutDefaultTab(Context context, TabLayout tabLayout, ViewPager viewPager) {
        if (tabLayout == null || viewPager == null) return;
        TabLayout.Tab tab = tabLayout.getTabAt(viewPager.getCurrentItem());
        if (tab != null && !tab.isSelected()) {
            tab.select();
        }
    }
}
