/*
 * Runs a swipeable walkthrough of inflated layout pages with Skip and Next/Complete buttons, and
 * records in shared preferences whether a named walkthrough was skipped or completed. onCreate
 * wires the pager, adapter, indicator and buttons; a subclass then calls setup with a name and
 * layouts, which fills mViewList, the list that the adapter, the page listener and the Next button
 * all read. Finishing or skipping stores a state through updateShown, and isShown reads it back so
 * callers can decide whether to show the walkthrough again.
 */
package com.evvorix.stdlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.IntDef;
import androidx.annotation.LayoutRes;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public abstract class LearnPager extends BaseActivity {

    @IntDef ({STATE_NOT_SET, STATE_SKIPPED, STATE_COMPLETED})
    @Retention (value = RetentionPolicy.SOURCE)
    public @interface State {
    }

    // states start at 1
    protected static final int STATE_NOT_SET = 1;
    protected static final int STATE_SKIPPED = 2;
    protected static final int STATE_COMPLETED = 3;
    protected static final String TAG = LearnPager.class.getName();

    /**
     * Format for the preferences file name of each walkthrough: the name "intro" gives
     * "LEARN_intro", so each named walkthrough keeps its own state and run count.
     */
    protected static String PREF_PREFIX = "LEARN_%s";
    protected static String PREF_STATE = "state";
    protected static String PREF_NR_RUNS = "nr_runs";

    protected ParallaxViewPager mViewPager;
    protected LearnStepAdapter mPagerAdapter;
    protected Button mSkipButton;
    protected Button mNextButton;
    protected CirclePageIndicator mCirclePageIndicator;
    protected ArrayList<View> mViewList = new ArrayList<>();
    protected PageChangedListener mPageChangedListener;
    protected String mName;

    protected abstract void onFinishedClicked();

    protected abstract void onSkippedClicked();

    protected abstract void onPageChanged(int page);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.learn_pager);

        mViewPager = (ParallaxViewPager) findViewById(R.id.std_learn_pager);
        mSkipButton = (Button) findViewById(R.id.std_learn_skip_button);
        mNextButton = (Button) findViewById(R.id.std_learn_next_button);
        mCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.std_learn_indicator);

        mViewList = new ArrayList<View>();
        mPagerAdapter = new LearnStepAdapter();
        // The indicator hands the pager's page changes on to this listener. Subclasses can supply
        // their own through buildPageListener().
        mPageChangedListener = buildPageListener();
        mViewPager.setAdapter(mPagerAdapter);
        mCirclePageIndicator.setViewPager(mViewPager);
        mCirclePageIndicator.setOnPageChangeListener(mPageChangedListener);

        mSkipButton.setOnClickListener(new SkipClickListener());
        mNextButton.setOnClickListener(new NextClickListener());
    }

    /**
     * Hook for subclasses to return their own PageChangedListener subclass; onCreate calls it
     * once, before handing the result to the indicator.
     */
    protected PageChangedListener buildPageListener() {
        return new PageChangedListener();
    }

    @Override
    public void onBackPressed() {

        // On the first page Back leaves the activity as usual; on any later page it animates one
        // page back instead, so page 3 goes to page 2.
        if (mViewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        }
        else {
            int newPage = mViewPager.getCurrentItem();
            mViewPager.setCurrentItem(--newPage, true);
        }
    }

    /**
     * Inflates each layout with no parent, appends it, then tells the adapter the count changed. A
     * second call appends more pages rather than replacing them, and onCreate must have run first
     * because mPagerAdapter is used.
     */
    public void setup(String name, @LayoutRes  int... layouts) {
        mName = name;
        for (int layout : layouts) {
            View view = getLayoutInflater().inflate(layout, null, false);
            mViewList.add(view);
        }

        mPagerAdapter.notifyDataSetChanged();
    }

    public void setup(String name, TypedArray layouts) {
        mName = name;
        for (int i = 0; i < layouts.length(); i++) {
            View view = getLayoutInflater().inflate(layouts.getResourceId(i, -1), null, false);
            mViewList.add(view);
        }
        mPagerAdapter.notifyDataSetChanged();
    }

    public void setParallaxBackgroundResource(int resid) {
        mViewPager.setBackgroundResource(resid);
    }

    /**
     * Serves pages straight from mViewList: instantiateItem attaches the stored view and returns
     * that view as its key, so isViewFromObject compares by identity and destroyItem only detaches
     * the view, keeping it for reuse.
     */
    private class LearnStepAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = mViewList.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    protected class PageChangedListener extends ViewPager.SimpleOnPageChangeListener {

        /**
         * Relabels the buttons while scrolling: when the reported position is the last page, Next
         * becomes Complete and Skip is hidden, otherwise both are restored. With three pages,
         * position 2 shows Complete.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position == mViewList.size()-1) {
                mNextButton.setText(getResources().getString(R.string.std_learn_complete_button));
                mSkipButton.setVisibility(View.GONE);
            }
            else {
                mNextButton.setText(getResources().getString(R.string.std_learn_next_button));
                mSkipButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageSelected(int position) {
            LearnPager.this.onPageChanged(position);
        }
    }

    public class NextClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // On the last page Next acts as Complete: the subclass callback runs first, then
            // COMPLETED and the increased run count are stored under mName, then the activity
            // closes. On other pages it moves one page forward with animation.
            if (mViewPager.getCurrentItem() == mViewList.size() - 1) {
                LearnPager.this.onFinishedClicked();
                updateShown(STATE_COMPLETED, LearnPager.this, mName);
                LearnPager.this.finish();
            }
            else {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
            }
        }
    }

    protected class SkipClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            LearnPager.this.onSkippedClicked();
            skipFirstRun();
        }
    }

    protected void skipFirstRun() {
        updateShown(STATE_SKIPPED, this, mName);
        finish();
    }

    /**
     * NOT_SET resets the run count to 0, SKIPPED leaves it alone, and COMPLETED raises it by one,
     * for example from 2 to 3. The state itself is written after the switch in every case, and
     * each edit is applied asynchronously.
     */
    protected static void updateShown(@State int value, Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences(String.format(PREF_PREFIX, name), Context.MODE_PRIVATE);
        switch (value) {
            case STATE_NOT_SET:
                prefs.edit().putInt(PREF_NR_RUNS, 0).apply();
                break;
            case STATE_SKIPPED:
                break;
            case STATE_COMPLETED:
                int runs = prefs.getInt(PREF_NR_RUNS, 0);
                prefs.edit().putInt(PREF_NR_RUNS, runs + 1).apply();
            default:
                break;
        }

        prefs.edit().putInt(PREF_STATE, value).apply();
    }

    public static void resetShown(Context context, String name) {
        updateShown(STATE_NOT_SET, context, name);
    }

    /**
     * Never set gives false and skipped gives true whatever minRuns is. Completed gives true once
     * the run count reaches minRuns: with minRuns 2, one completion gives false and a second gives
     * true. An unknown stored value is logged and counts as not shown.
     */
    public static boolean isShown(Context context, String name, int minRuns) {
        @State int state;
        SharedPreferences prefs = context.getSharedPreferences(String.format(PREF_PREFIX, name), Context.MODE_PRIVATE);
        state = prefs.getInt(PREF_STATE, STATE_NOT_SET);
        switch (state) {
            case STATE_NOT_SET :
                return false;
            case STATE_SKIPPED :
                return true;
            case STATE_COMPLETED :
                int runs = prefs.getInt(PREF_NR_RUNS, 0);
                return runs >= minRuns;
            default :
                Log.e(TAG, "unknown state: " + state);
                return false;
        }
    }
}
