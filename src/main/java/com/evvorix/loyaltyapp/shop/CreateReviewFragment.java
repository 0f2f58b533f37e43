/*
 * Lets a user write a product review with a star rating, a title and a body, check the input and
 * submit it in two steps. onOptionsItemSelected locks the form and calls validateRating. If the
 * input passes, it builds a ReviewModel and asks ReviewController to create the review.
 * ReviewResponseListener then uses the new review's id to post the rating, and
 * RatingResponseListener closes the activity. Style values from the protected setters wait in
 * nullable fields until style() applies them while the view is built. The product id comes from
 * saved state or from the activity's intent.
 */
package com.evvorix.loyaltyapp.shop;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.Utils;

public class CreateReviewFragment extends BaseFragment {

    private static final String TAG = "CreateReviewFragment";
    protected LinearLayout mContentView;
    protected ProgressBar mProgressBar;

    protected String mProductId;

    protected TextView mRatingLabel;
    protected RatingBar mRating;
    protected EditText mTitle;
    protected EditText mContent;

    /**
     * A null value in any styling field means the layout's own attribute is kept, because style()
     * applies only the fields that are set.
     */
    protected Integer  mBackgroundResource;
    protected Typeface mRatingTypeface;
    protected Integer  mRatingColor;
    protected Integer  mRatingFontSize;

    protected Typeface mTitleInputTypeface;
    protected Integer  mTitleInputColor;
    protected Integer  mTitleInputFontSize;
    protected Integer  mTitleInputBackgroundResource;

    protected Typeface mContentInputTypeface;
    protected Integer  mContentInputColor;
    protected Integer  mContentInputFontSize;
    protected Integer  mContentInputBackgroundResource;

    /**
     * A new controller is made on each onCreateView, and onPause stops it.
     */
    ReviewController mReviewController;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.create_review_fragment, null);
        setHasOptionsMenu(true);
        // Saved state is checked before the intent, so a recreated fragment keeps the id it was
        // opened with. Both sources use the key "productId".
        if(savedInstanceState != null && savedInstanceState.containsKey("productId"))
            mProductId = savedInstanceState.getString("productId");
        else
            mProductId = getActivity().getIntent().getStringExtra("productId");

        // A missing id is only logged, and the form still opens.
        if(mProductId == null)
            Log.e(TAG, "no productId set");

        mContentView  = view.findViewById(R.id.la_create_review_content_view);
        mProgressBar  = view.findViewById(R.id.la_create_review_progressbar);
        mRatingLabel  = view.findViewById(R.id.la_create_review_rate);
        mRating       = view.findViewById(R.id.la_create_review_rating);
        mTitle        = view.findViewById(R.id.la_create_review_title);
        mContent      = view.findViewById(R.id.la_create_review_content);

        mReviewController = new ReviewController(getActivity());

        // INVISIBLE keeps the spinner's layout space, and onResume reads its visibility to tell
        // whether a request was under way.
        mProgressBar.setVisibility(View.INVISIBLE);
        // This is applied to the root view before style() styles the individual widgets.
        if(mBackgroundResource != null)
            view.setBackgroundResource(mBackgroundResource);
        style();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A request stopped in onPause never reports back, so the screen is made usable again.
        if(mProgressBar.getVisibility() == View.VISIBLE) {
            mProgressBar.setVisibility(View.INVISIBLE);
            Utils.disableUserInteraction(mContentView, false);
        }
    }


    @Override
    protected void onScreenViewEvent() {
        MeasureFactory.screenView(getContext(), R.string.ga_shop_review_create);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Halts the controller's work when the screen leaves the foreground. onResume then unlocks
        // the form if the spinner was still showing.
        mReviewController.stop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreateView reads back.
        outState.putString("productId", mProductId);
    }


    /**
     * Each attribute is set only when its field is non-null. Font sizes go to setTextSize(float),
     * which reads the number as scaled pixels.
     */
    protected void style() {
        if(mRatingColor != null)
            mRatingLabel.setTextColor(mRatingColor);
        if(mRatingTypeface != null)
            mRatingLabel.setTypeface(mRatingTypeface);
        if(mRatingFontSize != null)
            mRatingLabel.setTextSize(mRatingFontSize);

        if(mTitleInputColor != null)
            mTitle.setTextColor(mTitleInputColor);
        if(mTitleInputTypeface != null)
            mTitle.setTypeface(mTitleInputTypeface);
        if(mTitleInputFontSize != null)
            mTitle.setTextSize(mTitleInputFontSize);
        if(mTitleInputBackgroundResource != null)
            mTitle.setBackgroundResource(mTitleInputBackgroundResource);

        if(mContentInputColor != null)
            mContent.setTextColor(mContentInputColor);
        if(mContentInputTypeface != null)
            mContent.setTypeface(mContentInputTypeface);
        if(mContentInputFontSize != null)
            mContent.setTextSize(mContentInputFontSize);
        if(mContentInputBackgroundResource != null)
            mContent.setBackgroundResource(mContentInputBackgroundResource);
    }

    // Shows the first validation error in a dialog and focuses the first invalid field
    protected Boolean validateRating() {
        // Holds a string resource id. Only the first failing check sets it, so the dialog shows
        // one message.
        Integer errorString = null;
        // Marks that some check failed, and once true it stops later checks from taking focus away
        // from the first invalid field.
        Boolean shouldFocus = false;
        // A rating below one whole star counts as no rating. Its message outranks every text error
        // because it is checked first.
        if(mRating.getRating() < 1) {
            if(!shouldFocus)
                mRating.requestFocus();
            shouldFocus = true;
            errorString = R.string.la_error_review_no_rating;
        }

        // An empty title fails both this check and the length check below. The "no title" message
        // wins because it is set first.
        if(mTitle.getText().toString().length() == 0) {
            if(!shouldFocus)
                mTitle.requestFocus();
            shouldFocus = true;
            if(errorString == null)
                errorString = R.string.la_shop_review_no_title;
        }

        // A four-character title such as "Good" passes, while "Bad" fails with the too-short
        // message. Focus goes to the title unless the rating already failed.
        if(mTitle.getText().toString().length() < 4) {
            if(!shouldFocus)
                mTitle.requestFocus();
            shouldFocus = true;
            if(errorString == null)
                errorString = R.string.la_shop_review_title_to_short;
        }

        if(mContent.getText().toString().length() == 0) {
            if(!shouldFocus)
                mContent.requestFocus();
            shouldFocus = true;
            if(errorString == null)
                errorString = R.string.la_shop_review_no_content;
        }

        // The body needs at least 10 characters, so "Great item" passes with exactly 10.
        if(mContent.getText().toString().length() < 10) {
            if(!shouldFocus)
                mContent.requestFocus();
            shouldFocus = true;
            if(errorString == null)
                errorString = R.string.la_shop_review_content_to_short;
            shouldFocus = true;
        }

        if(shouldFocus) {
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    // After OK, the soft keyboard is asked to show so the user can fix the focused
                    // field.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            });
            dialog.setMessage(getResources().getString(errorString));
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
            // Unlocks the form that onOptionsItemSelected locked before it called this method.
            Utils.disableUserInteraction(mContentView, false);
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.la_shop_review_place) {
            // The form is locked before validation. validateRating unlocks it on failure, and the
            // response listeners unlock it when the server replies.
            Utils.disableUserInteraction(mContentView, true);
            if(validateRating()){
                mProgressBar.setVisibility(View.VISIBLE);
                ReviewModel review = new ReviewModel();
                review.title = mTitle.getText().toString();
                review.content = mContent.getText().toString();
                // The cast truncates, so 3.5 stars becomes 3. Values below 1 were already
                // rejected.
                review.rating = new ReviewRating((int) mRating.getRating());
                // Only the title and body are posted here, with the literal "product" and the
                // product id. The rating follows in ReviewResponseListener once the new review's
                // id is known.
                mReviewController.createReview(review,"product", mProductId, new ReviewResponseListener());
            }
            // The menu event is consumed whether or not validation passed.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The value is read only in onCreateView, so a call made after the view exists takes effect
     * the next time the view is created.
     */
    protected void setBackgroundResource(int backgroundResource) {
        mBackgroundResource = backgroundResource;
    }


    /**
     * color is a color resource id and is resolved at once through getContext(), so the fragment
     * must already have a context. The font size is stored as given.
     */
    protected void setRatingStyle(int color, Typeface typeface, int fontSizeInPixel) {
        mRatingColor = ContextCompat.getColor(getContext(), color);
        mRatingTypeface = typeface;
        mRatingFontSize = fontSizeInPixel;
    }

    /**
     * Same pattern as setRatingStyle, here for the title field.
     */
    protected void setTitleStyle(int color, Typeface typeface, int fontSizeInPixel) {
        mTitleInputColor = ContextCompat.getColor(getContext(), color);
        mTitleInputTypeface = typeface;
        mTitleInputFontSize = fontSizeInPixel;
    }

    /**
     * Same pattern as setRatingStyle, here for the review body.
     */
    protected void setContentStyle(int color, Typeface typeface, int fontSizeInPixel) {
        mContentInputColor = ContextCompat.getColor(getContext(), color);
        mContentInputTypeface = typeface;
        mContentInputFontSize = fontSizeInPixel;
    }


    /**
     * Second stage of submission. Success clears the spinner and closes the activity. Failure
     * unlocks the form and shows the server's message, so the user can submit again.
     */
    protected class RatingResponseListener implements ReviewController.CreateRatingListener {

        @Override
        public void onFailed(String errorMessage) {
            mProgressBar.setVisibility(View.INVISIBLE);
            Utils.disableUserInteraction(mContentView, false);
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            // The server's text is shown as it is, under the general alert title.
            dialog.setMessage(errorMessage);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onCompleted(ReviewRating rating) {
            mProgressBar.setVisibility(View.INVISIBLE);
            Utils.disableUserInteraction(mContentView, false);
            // Finishing the activity ends the whole review flow.
            getActivity().finish();
        }
    }

    /**
     * First stage of submission. Success chains straight into rating creation, and failure stops
     * the flow before any rating is posted.
     */
    protected class ReviewResponseListener implements ReviewController.CreateReviewListener {

        @Override
        public void onFailed(String errorMessage) {
            // The spinner and lock are cleared here because no rating call will follow.
            mProgressBar.setVisibility(View.INVISIBLE);
            Utils.disableUserInteraction(mContentView, false);
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setMessage(errorMessage);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onCompleted(ReviewModel review) {
            // The spinner and lock stay on through this chained call, and only
            // RatingResponseListener clears them. The stars are read from the bar again and
            // truncated as before.
            mReviewController.createRating(review.id, (int) mRating.getRating(), "product", mProductId, new RatingResponseListener());
        }
    }
}
