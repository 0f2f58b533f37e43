/*
 * Shows the reviews of one product in a list, with a header button that leads either to writing a
 * review or, when signed out, to registration. The product id and name come from the saved state
 * or the host activity's intent. Each onResume starts a fetch through ReviewController, and
 * onPause stops it. ReviewListener stores the nested reviews it receives in mReviewList and
 * refreshes ReviewAdapter, which flattens each review and its replies into one list and draws them
 * with two row layouts. Optional style fields, set through the protected setters, override the
 * layout defaults when rows are inflated.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;

public class ReviewFragment extends BaseFragment {
    private static final String TAG = "ReviewFragment";
    /**
     * Rebuilds its rows from mReviewList each time notifyDataSetChanged is called.
     */
    protected ReviewAdapter mAdapter;
    ReviewController mReviewController;
    protected ListView mListView;
    protected String mProductId;
    protected String mProductName;
    protected ProgressBar mProgressBar;
    /**
     * Top-level reviews as delivered by the controller, each holding its replies in childs; it
     * starts empty, so the adapter shows no rows before the first fetch completes.
     */
    protected ArrayList<ReviewModel> mReviewList;

    /**
     * Each style field below stays null until its setter runs, and null keeps the look defined in
     * the row layout.
     */
    protected Integer mBackgroundResource;

    protected Integer mReviewTitleColor;
    protected Typeface mReviewTitleTypeface;
    protected Integer mReviewTitleFontSize;
    protected Integer mReviewMetaColor;
    protected Typeface mReviewMetaTypeface;
    protected Integer mReviewMetaFontSize;
    protected Integer mReviewContentColor;
    protected Typeface mReviewContentTypeface;
    protected Integer mReviewContentFontSize;
    protected Integer mReviewBackgroundResource;

    protected Integer mReplyTitleColor;
    protected Typeface mReplyTitleTypeface;
    protected Integer mReplyTitleFontSize;
    protected Integer mReplyMetaColor;
    protected Typeface mReplyMetaTypeface;
    protected Integer mReplyMetaFontSize;
    protected Integer mReplyContentColor;
    protected Typeface mReplyContentTypeface;
    protected Integer mReplyContentFontSize;
    protected Integer mReplyBackgroundResource;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v;


        v = inflater.inflate(
                R.layout.review_fragment, null);

        // Saved state wins over the intent so the same product is shown after the fragment is
        // recreated; a bundle without productId falls back to the intent extras.
        if (savedInstanceState != null && savedInstanceState.containsKey("productId")) {
            mProductId = savedInstanceState.getString("productId");
            mProductName = savedInstanceState.getString("productName");
        } else {
            mProductId = getActivity().getIntent().getStringExtra("productId");
            mProductName = getActivity().getIntent().getStringExtra("productName");
        }
        // A missing id is only logged; the fetch in onResume still runs with null.
        if (mProductId == null) {
            Log.e(TAG, "no productId set");
        }

        mListView = (ListView) v.findViewById(R.id.la_review_listview);
        mProgressBar = (ProgressBar) v.findViewById(R.id.la_review_progress_bar);

        // The write-review row is a list header, so it scrolls with the reviews and is not counted
        // in the adapter's positions.
        View headerView = inflater.inflate(R.layout.review_list_item_write, null);
        mListView.addHeaderView(headerView);

        Button editButton = (Button) headerView.findViewById(R.id.la_review_item_write_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signed-in users go to the review editor with this product's id, and others are
                // sent to registration; both intents pass through LinkingFactory.getIntent before
                // starting.
                if (Account.isLoggedIn(getActivity())) {
                    Intent intent = new Intent(getActivity(), CreateReviewActivity.class);
                    intent.putExtra("productId", mProductId);
                    startActivity(LinkingFactory.getIntent(getActivity(), intent));
                } else {
                    Intent intent = new Intent(getActivity(), RegisterActivity.class);
                    startActivity(LinkingFactory.getIntent(getActivity(), intent));
                }
            }
        });

        // The adapter is attached with an empty list; rows appear when ReviewListener.onCompleted
        // replaces mReviewList.
        mReviewList = new ArrayList<ReviewModel>();
        mAdapter = new ReviewAdapter();
        mListView.setAdapter(mAdapter);

        // The background is applied only here, so setBackgroundResource has to be called before
        // the view is created to take effect.
        if (mBackgroundResource != null) {
            v.setBackgroundResource(mBackgroundResource);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new controller is made on every resume and kept so that onPause stops the same
        // instance; reviews are therefore reloaded each time the fragment returns to the
        // foreground.
        mReviewController = new ReviewController(getActivity());
        mReviewController.getReviews("product", mProductId, new ReviewListener());
    }


    @Override
    protected void onScreenViewEvent() {
        // Reports a screen view with the product name attached.
        MeasureFactory.screenView(getContext(), R.string.ga_shop_review_, mProductName);
    }

    @Override
    public void onPause() {
        super.onPause();
        mReviewController.stop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read in onCreateView.
        outState.putString("productId", mProductId);
        outState.putString("productName", mProductName);
    }

    protected void setBackgroundResource(int backgroundResource) {
        mBackgroundResource = backgroundResource;
    }

    /**
     * The color argument is a color resource id resolved right away through getContext, so these
     * setters need the fragment attached. Values only reach rows inflated afterwards, because
     * styling is applied when a row view is created and recycled rows keep it.
     */
    protected void setReviewTitleStyle(int color, Typeface typeface, int size) {
        mReviewTitleColor = ContextCompat.getColor(getContext(), color);
        mReviewTitleTypeface = typeface;
        mReviewTitleFontSize = size;
    }

    protected void setReviewMetaStyle(int color, Typeface typeface, int size) {
        mReviewMetaColor = ContextCompat.getColor(getContext(), color);
        mReviewMetaTypeface = typeface;
        mReviewMetaFontSize = size;
    }

    protected void setReviewContentStyle(int color, Typeface typeface, int size) {
        mReviewContentColor = ContextCompat.getColor(getContext(), color);
        mReviewContentTypeface = typeface;
        mReviewContentFontSize = size;
    }

    /**
     * Stores a resource id that is applied as the background of top-level review rows when they
     * are inflated.
     */
    protected void setReviewBackgroundResource(int color) {
        mReviewBackgroundResource = color;
    }

    /**
     * Same resolution and timing as the review setters, applied to reply rows.
     */
    protected void setReplyTitleStyle(int color, Typeface typeface, int size) {
        mReplyTitleColor = ContextCompat.getColor(getContext(), color);
        mReplyTitleTypeface = typeface;
        mReplyTitleFontSize = size;
    }

    protected void setReplyMetaStyle(int color, Typeface typeface, int size) {
        mReplyMetaColor = ContextCompat.getColor(getContext(), color);
        mReplyMetaTypeface = typeface;
        mReplyMetaFontSize = size;
    }

    protected void setReplyContentStyle(int color, Typeface typeface, int size) {
        mReplyContentColor = ContextCompat.getColor(getContext(), color);
        mReplyContentTypeface = typeface;
        mReplyContentFontSize = size;
    }

    protected void setReplyBackgroundResource(int resource) {
        mReplyBackgroundResource = resource;
    }

    /**
     * Handles the outcome of getReviews; both paths hide the progress bar.
     */
    protected class ReviewListener implements ReviewController.GetReviewListener {

        @Override
        public void onFailed(String message) {
            mProgressBar.setVisibility(View.INVISIBLE);
            // On failure a dialog shows the controller's message under the app's alert title; its
            // OK button only dismisses it.
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setMessage(message);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onCompleted(ArrayList<ReviewModel> list) {
            mProgressBar.setVisibility(View.INVISIBLE);
            // The list has to be assigned before notifyDataSetChanged, because the adapter's
            // override flattens mReviewList at that moment.
            mReviewList = list;
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Caches a row's views in its tag so recycled rows skip findViewById; both row layouts fill
     * the same four fields.
     */
    static class ViewHolder {
        public TextView title;
        public TextView metadata;
        public TextView content;
        public RoundedImageView avatar;
    }

    /**
     * Presents mReviewList as a flat list in which each review is followed directly by its
     * replies. For reviews A (replies a1 and a2) and B (no replies), the rows are A, a1, a2, B
     * with types review, reply, reply, review.
     */
    protected class ReviewAdapter extends BaseAdapter {
        private static final int TYPE_REVIEW = 0;
        private static final int TYPE_CHILD = 1;

        /**
         * Ids of top-level reviews, filled during flattening and used to tell reviews from
         * replies.
         */
        private ArrayList<ReviewModel> flatReviewList = new ArrayList<ReviewModel>();
        private ArrayList<String> reviewIdList = new ArrayList<String>();

        @Override
        public void notifyDataSetChanged() {
            // Flattening here keeps flatReviewList in step with mReviewList on every refresh,
            // including the one in ReviewListener.onCompleted.
            flatReviewList = makeFlatArrayList(mReviewList);
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return flatReviewList.size() > 0 ? flatReviewList.size() : 0;
        }

        /**
         * Returns the position itself; rows are read through flatReviewList, not through this
         * method.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // No row is clickable or selectable.
            return false;
        }

        @Override
        public int getViewTypeCount() {
            // Two types let the ListView reuse a review row only for another review row, so the
            // holder's views always match the layout being filled.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ReviewModel item = flatReviewList.get(position);
            // top-level reviews are registered in reviewIdList, replies are not
            if (reviewIdList.contains(item.id)) {
                return TYPE_REVIEW;
            }
            return TYPE_CHILD;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ReviewModel item = flatReviewList.get(position);

            int type = getItemViewType(position);

            ViewHolder holder;
            // Styling is applied only when a row is inflated; a recycled convertView already
            // carries the styles of its type.
            if (convertView == null) {
                holder = new ViewHolder();
                if (type == TYPE_REVIEW) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.review_list_item, parent, false);
                    holder.title = (TextView) convertView.findViewById(R.id.la_review_list_item_title);
                    holder.metadata = (TextView) convertView.findViewById(R.id.la_review_list_item_name_date);
                    holder.content = (TextView) convertView.findViewById(R.id.la_review_list_item_content);
                    holder.avatar = (RoundedImageView) convertView.findViewById(R.id.la_review_list_item_avatar);

                    if (mReviewTitleColor != null)
                        holder.title.setTextColor(mReviewTitleColor);
                    if (mReviewTitleTypeface != null)
                        holder.title.setTypeface(mReviewTitleTypeface);
                    if (mReviewTitleFontSize != null)
                        holder.title.setTextSize(mReviewTitleFontSize);

                    if (mReviewMetaColor != null)
                        holder.metadata.setTextColor(mReviewMetaColor);
                    if (mReviewMetaTypeface != null)
                        holder.metadata.setTypeface(mReviewMetaTypeface);
                    if (mReviewMetaFontSize != null)
                        holder.metadata.setTextSize(mReviewMetaFontSize);

                    if (mReviewContentColor != null)
                        holder.content.setTextColor(mReviewContentColor);
                    if (mReviewContentTypeface != null)
                        holder.content.setTypeface(mReviewContentTypeface);
                    if (mReviewContentFontSize != null)
                        holder.content.setTextSize(mReviewContentFontSize);

                    if (mReviewBackgroundResource != null)
                        convertView.setBackgroundResource(mReviewBackgroundResource);
                } else if (type == TYPE_CHILD) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.review_list_item_child, parent, false);
                    holder.title = (TextView) convertView.findViewById(R.id.la_review_list_item_child_title);
                    holder.metadata = (TextView) convertView.findViewById(R.id.la_review_list_item_name_child_date);
                    holder.content = (TextView) convertView.findViewById(R.id.la_review_list_item_child_content);
                    holder.avatar = (RoundedImageView) convertView.findViewById(R.id.la_review_list_item_child_avatar);

                    if (mReplyTitleColor != null)
                        holder.title.setTextColor(mReplyTitleColor);
                    if (mReplyTitleTypeface != null)
                        holder.title.setTypeface(mReplyTitleTypeface);
                    if (mReplyTitleFontSize != null)
                        holder.title.setTextSize(mReplyTitleFontSize);

                    if (mReplyMetaColor != null)
                        holder.metadata.setTextColor(mReplyMetaColor);
                    if (mReplyMetaTypeface != null)
                        holder.metadata.setTypeface(mReplyMetaTypeface);
                    if (mReplyMetaFontSize != null)
                        holder.metadata.setTextSize(mReplyMetaFontSize);

                    if (mReplyContentColor != null)
                        holder.content.setTextColor(mReplyContentColor);
                    if (mReplyContentTypeface != null)
                        holder.content.setTypeface(mReplyContentTypeface);
                    if (mReplyContentFontSize != null)
                        holder.content.setTextSize(mReplyContentFontSize);

                    if (mReplyBackgroundResource != null)
                        convertView.setBackgroundResource(mReplyBackgroundResource);
                }

                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            // The date is shown relative to the current time, for example "3 hours ago"; item.date
            // and item.person must be non-null or binding throws.
            CharSequence dateString = android.text.format.DateUtils.getRelativeTimeSpanString(item.date.getTime());
            if (type == TYPE_REVIEW) {
                holder.title.setText(item.title);
                // The metadata reads "door: " followed by the author name, a bar and the relative
                // date, e.g. "door: the name | 2 days ago".
                holder.metadata.setText("door: " + item.person.name + " | " + dateString);
                holder.content.setText(item.content);
                // The avatar is loaded from its URL through the shared Volley image loader from
                // RequestManager.
                holder.avatar.setImageUrl(item.person.avatar, RequestManager.getImageLoader(getActivity()));

            } else if (type == TYPE_CHILD) {
                holder.title.setText(item.title);
                holder.metadata.setText("door: " + item.person.name + " | " + dateString);
                holder.content.setText(item.content);
                holder.avatar.setImageUrl(item.person.avatar, RequestManager.getImageLoader(getActivity()));
            }
            return convertView;
        }

        protected ArrayList<ReviewModel> makeFlatArrayList(ArrayList<ReviewModel> list) {
            ArrayList<ReviewModel> flatList = new ArrayList<ReviewModel>();
            // Each parent's id is recorded so getItemViewType can identify it, and childs must be
            // non-null for every parent because its size is read. Only one level of replies is
            // flattened; replies of replies are not added.
            for (ReviewModel parent : list) {
                flatList.add(parent);
                reviewIdList.add(parent.id);
                if (parent.childs.size() > 0) {
                    for (ReviewModel child : parent.childs) {
                        flatList.add(child);
                    }
                }
            }
            return flatList;
        }
    }
}
