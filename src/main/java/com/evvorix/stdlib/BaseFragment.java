package com.evvorix.stdlib;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments. onScreenViewEvent runs each time the fragment is shown: when it
 * resumes while visible, and when a pager makes it the visible page.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            onScreenViewEvent();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        boolean wasVisible = getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !wasVisible && isResumed()) {
            onScreenViewEvent();
        }
    }

    /**
     * Override to report the screen view.
     */
    protected void onScreenViewEvent() {
    }
}
