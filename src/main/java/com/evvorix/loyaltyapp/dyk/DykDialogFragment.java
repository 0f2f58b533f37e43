/*
 * Shows one DykModel (image, title and description) in a themed dialog pinned to the bottom of the
 * screen, optionally topped by a feedback banner. Callers must call setDyk and setFeedback before
 * the view is created, because loadData reads them only from onCreateView. onCreateDialog takes
 * the dialog theme from a style attribute and sizes the window to fill the width, leaving room for
 * the action bar and a margin at the top.
 */
package com.evvorix.loyaltyapp.dyk;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

public class DykDialogFragment extends DialogFragment {

    protected DykModel mDyk;
    protected View mFeedbackView;
    protected TextView mFeedbackTitleTextView;
    protected TextView mFeedbackMessageTextView;
    protected NetworkImageView mImageView;
    protected TextView mTitleTextView;
    protected TextView mDescriptionTextView;
    private String mFeedbackTitle;
    private String mFeedbackMessage;

    /**
     * Read only when the view is built; later calls do not update a dialog already on screen.
     */
    public void setDyk(DykModel model) {
        mDyk = model;
    }

    /**
     * The banner appears only if both title and message are non-null.
     */
    public void setFeedback(String title, String message) {
        mFeedbackTitle = title;
        mFeedbackMessage = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TypedArray a = getActivity().obtainStyledAttributes(AttrHelper.ATTRS);
        // A result of 0 means the theme does not define the attribute, so the default dialog theme
        // is used.
        int themeId = a.getResourceId(AttrHelper.la_dyk_dialog_style, 0);
        a.recycle();

        final Dialog dialog;
        if (themeId != 0) {
            dialog = new Dialog(getActivity(), themeId);
        } else {
            dialog = new Dialog(getActivity());
        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int windowHeight = displayMetrics.heightPixels;
        // Height is the screen height minus the action bar height minus 40dp, e.g. 1920 − 168 −
        // 120 (40dp at density 3) gives 1632 px.
        windowHeight = windowHeight - (int) getResources().getDimension(R.dimen.action_bar_height) - Utils.dpToPixels(getActivity(), 40f);

        dialog.setCancelable(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, windowHeight);
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dyk_fragment, container, false);

        mFeedbackView = view.findViewById(R.id.la_dyk_feedback_view);
        mFeedbackTitleTextView = (TextView) view.findViewById(R.id.la_dyk_feedback_title);
        mFeedbackMessageTextView = (TextView) view.findViewById(R.id.la_dyk_feedback_message);

        mImageView = (NetworkImageView) view.findViewById(R.id.la_dyk_image);
        mTitleTextView = (TextView) view.findViewById(R.id.la_dyk_title);
        mDescriptionTextView = (TextView) view.findViewById(R.id.la_dyk_description);

        loadData();

        return view;
    }

    protected void loadData() {
        setFeedback();

        if (mDyk != null) {
            // NetworkImageView loads the URL through the shared Volley ImageLoader.
            mImageView.setImageUrl(mDyk.getImageUrl(), RequestManager.getImageLoader(getActivity()));
            mTitleTextView.setText(mDyk.getTitle());
            mDescriptionTextView.setText(mDyk.getDescription());
        }
    }

    protected void setFeedback() {
        // Hidden first so that a missing title or message leaves the banner hidden.
        mFeedbackView.setVisibility(View.GONE);
        if (mFeedbackTitle != null && mFeedbackMessage != null) {
            mFeedbackView.setVisibility(View.VISIBLE);
            mFeedbackTitleTextView.setText(mFeedbackTitle);
            mFeedbackMessageTextView.setText(mFeedbackMessage);
        }
    }

    /**
     * Index constant and attribute array for obtainStyledAttributes; la_dyk_dialog_style must stay
     * equal to that attribute's position in ATTRS.
     */
    static class AttrHelper {
        static final int la_dyk_dialog_style = 0;
        static final int[] ATTRS = new int[]{R.attr.la_dyk_dialog_style};
    }

}
