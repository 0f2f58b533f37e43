package com.evvorix.stdlib;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Scroll listener for a {@link ListView} that reports when the end of the list is reached
 * and shows a loading footer meanwhile.
 */
public class InfiniteScrolling implements AbsListView.OnScrollListener {
	/** scrolling listener set outside */
	private InfiniteScrollingListener mInfiniteScrollingListener;
	/** last scrolling state */
	private int mScrollState;
	/** view is loading currently (disables loading) */
	private boolean mLoading;
	/** refrence to the listview */
	protected ListView mListView;
	/** threshold the last item reached */
	private int mThreshold = 0;
	/** loading view reference */
	protected View mFooterView;
	/** flag scroll up */
	private boolean mIsScrollingUp = false;
	/** last position of first visible item */
	private int mLastFirstVisibleItem = 0;
	protected Context mContext;
	/** deactivate flag */
	private boolean mDisabled;
	
	public InfiniteScrolling(ListView lv, Context context) {
		mLoading = false;
		mIsScrollingUp = false;
		mLastFirstVisibleItem = 0;
		mDisabled = false;
		mListView = lv;
		mContext = context;
		
		// create the loading layout for footer
		RelativeLayout loadingLayout = new RelativeLayout(mContext);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
		loadingLayout.setLayoutParams(params);
		loadingLayout.setGravity(Gravity.CENTER);
		ProgressBar progressBar = new ProgressBar(mContext);
		progressBar.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
		loadingLayout.addView(progressBar);

		mFooterView = loadingLayout;
		// add a blank footer
		View v = new View(context);
		// A footer added before the adapter is set lets older ListView versions accept footers
		// added later.
		mListView.addFooterView(v);
	}
	
	/**
	 * scroll listener set from outside
	 */
	public void setInfiniteScrollingListener(InfiniteScrollingListener listener) {
		mInfiniteScrollingListener = listener;
	}
	
	/**
	 * mirrors {@link AbsListView.OnScrollListener} callback to the listener
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
		if (mInfiniteScrollingListener != null) {
			mInfiniteScrollingListener.onScrollStateChanged(view, scrollState);
		}
	}

	/**
	 * again mirrors {@link AbsListView.OnScrollListener} callback, which we handle internally to determine if
	 * infinite scrolling should happen
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// notify listener
		if (mInfiniteScrollingListener != null) {
			mInfiniteScrollingListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}

		// check scrolling direction
		final int currentFirstVisibleItem = mListView.getFirstVisiblePosition();
		// Equal positions keep the previous direction.
		if (currentFirstVisibleItem > mLastFirstVisibleItem) {
			mIsScrollingUp = false;
		} else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
			mIsScrollingUp = true;
		}
		mLastFirstVisibleItem = currentFirstVisibleItem;
		
		// check load condition
		if (!mDisabled &&
				((totalItemCount - visibleItemCount) <= (firstVisibleItem + mThreshold)) &&
				!mLoading &&
				mScrollState != SCROLL_STATE_IDLE &&
				!mIsScrollingUp) {
			// Blocks further triggers until stopLoadingAnimation is called. This holds even when
			// no listener is set, in which case no footer is shown.
			mLoading = true;
			if (mInfiniteScrollingListener != null) {
				mListView.addFooterView(mFooterView);
				mInfiniteScrollingListener.onLastItemReached();
			}
		}
	}
	
	/**
	 * stop the loading indicator
	 */
	public void stopLoadingAnimation() {
		mLoading = false;
		// Must be called after each onLastItemReached, otherwise loading never triggers again.
		mListView.removeFooterView(mFooterView);
	}
	
	/**
	 * disables/enables infinite scrolling. Removes the footerView when disabled
	 */
	public void disableInfiniteScrolling(boolean disabled) {
		mDisabled = disabled; 
		if (mDisabled == true) {
			// Enabling again does not re-add the footer. That only happens on the next trigger.
			mListView.removeFooterView(mFooterView);
		}
	}
	
	/**
	 * removes infinite scrolling completely
	 */
	public void removeInfiniteScrolling() {
		// remove footerView, set listener to null to prevent further callbacks
		mListView.removeFooterView(mFooterView);
		mInfiniteScrollingListener = null;
	}

	/**
	 * Manager callbacks
	 */
	public interface InfiniteScrollingListener {
		/**
		 * Called once per load. The footer is already shown when this runs.
		 */
		void onLastItemReached();

		void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

		void onScrollStateChanged(AbsListView view, int scrollState);
	}

}
