/*
 * Builds a RecyclerView whose adapter and view holders all read the fragment's shared mNewsItems
 * list. That list is refilled in place from each NewsController result. Loading starts in onStart
 * with the spinner shown, and mNewsController.stop() is called in onStop, so each return to the
 * screen loads again. A success fills the list and shows an empty message when nothing came back;
 * a failure shows the error text instead. Row taps go from the view holder to onNewsItemClicked,
 * which logs the tap and opens the detail screen.
 */
package com.evvorix.loyaltyapp.news;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.lastdlib.PlaceholderUtils;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the news items, loaded through NewsController each time the fragment starts. A row opens
 * the item in NewsDetailActivity. Items not yet read are shown in bold; showing the list marks
 * all items as seen and clears the news count of the menu.
 */
public class NewsListFragment extends BaseFragment {
    protected RecyclerView mRecyclerView;
    protected ProgressBar mProgressBar;
    protected TextView mFeedbackView;
    protected NewsController mNewsController;
    /**
     * Final and refilled in place, so the adapter and holders, which index into it by position,
     * keep reading the same object that notifyDataSetChanged announces changes to.
     */
    protected final ArrayList<NewsModel> mNewsItems = new ArrayList<>();
    protected NewsAdapter mAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.news_list_fragment, container, false);
        mRecyclerView = view.findViewById(R.id.la_news_list_recycler_view);
        mProgressBar = view.findViewById(R.id.la_news_list_progress_bar);
        mFeedbackView = view.findViewById(R.id.la_news_list_feedback);
        mFeedbackView.setVisibility(View.GONE);

        mNewsController = new NewsController(getContext());
        mAdapter = new NewsAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    protected void onScreenViewEvent() {
        HashMap<String, String> values = new HashMap<>();
        values.put("screenCategory1", "ActueelNieuws");
        MeasureFactory.screenView(getContext(), R.string.ga_news_overview, values);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start shows the spinner and hides earlier feedback, since a previous empty or
        // failed result may still be on screen.
        mProgressBar.setVisibility(View.VISIBLE);
        mFeedbackView.setVisibility(View.GONE);
        mNewsController.loadNewsItemsList(new NewsController.NewsItemListListener() {
            @Override
            public void onCompleted(ArrayList<NewsModel> newsItems) {
                mProgressBar.setVisibility(View.GONE);
                // Cleared before adding, so a reload replaces the items instead of appending; e.g.
                // 5 old and 4 new items leave 4.
                mNewsItems.clear();
                mNewsItems.addAll(newsItems);
                mAdapter.notifyDataSetChanged();
                // Only the empty case shows feedback; when items came back the view stays hidden
                // from onStart.
                if (newsItems.isEmpty()) {
                    mFeedbackView.setText(R.string.la_news_list_empty);
                    mFeedbackView.setVisibility(View.VISIBLE);
                }

                // Collects the ids of every loaded item, e.g. [a, b, c], and records them as seen
                // under the NEWS key before that key's count is stored as 0.
                ArrayList<String> ids = new ArrayList<>();
                for (NewsModel item : newsItems) {
                    ids.add(item.getId());
                }
                MenuCountItemHelper.addSeenItems(getContext(), MenuCountItemHelper.NEWS, ids);
                MenuCountItemHelper.putCount(getContext(), MenuCountItemHelper.NEWS, 0);
                // Two local broadcasts, one for the menu and one for the home screen content,
                // announce the change after the count is stored.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("updateMenu"));
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("HomeActivity:ContentUpdated"));
            }

            @Override
            public void onFailed(String errorMessage) {
                // A failure leaves mNewsItems as it was, so rows from an earlier successful load
                // stay on screen under the message.
                mProgressBar.setVisibility(View.GONE);
                mFeedbackView.setText(errorMessage);
                mFeedbackView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches each load started in onStart with a stop call when the fragment leaves the
        // screen.
        mNewsController.stop();
    }

    /**
     * Logs the tap with the item title as label, then starts NewsDetailActivity passing only the
     * item id in the NEWS_ITEM_ID_TAG extra.
     */
    protected void onNewsItemClicked(NewsModel item) {
        MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_news_overview___button, item.getTitle());
        Intent intent = LinkingFactory.getIntent(getContext(), new Intent(getContext(), NewsDetailActivity.class));
        intent.putExtra(NewsDetailActivity.NEWS_ITEM_ID_TAG, item.getId());
        startActivity(intent);
    }

    protected class NewsAdapter extends RecyclerView.Adapter<NewsViewHolder> {
        @NonNull
        @Override
        public NewsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_list_item, parent, false);
            return new NewsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull NewsViewHolder holder, int position) {
            // The position indexes straight into mNewsItems, and getItemCount returns the size of
            // the same list, so positions stay in range.
            holder.bind(mNewsItems.get(position));
        }

        @Override
        public int getItemCount() {
            return mNewsItems.size();
        }
    }

    protected class NewsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final NetworkImageView mThumb;
        private final TextView mTitle;
        private final TextView mDate;

        NewsViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            mThumb = itemView.findViewById(R.id.la_news_list_item_thumb);
            mTitle = itemView.findViewById(R.id.la_news_list_item_title);
            mDate = itemView.findViewById(R.id.la_news_list_item_date);
        }

        void bind(NewsModel item) {
            mTitle.setText(item.getTitle());
            boolean read = MenuCountItemHelper.isItemRead(getContext(), MenuCountItemHelper.NEWS, item.getId());
            mTitle.setTypeface(null, read ? android.graphics.Typeface.NORMAL : android.graphics.Typeface.BOLD);
            // The time is shown relative to now; e.g. an item from two hours ago shows as "2 hours
            // ago".
            mDate.setText(DateUtils.getRelativeTimeSpanString(item.getDateTime().getTime()));
            // The placeholder shows while the image loads and when the item has no thumbnail.
            mThumb.setDefaultImageDrawable(PlaceholderUtils.getPlaceholderDrawable(getContext()));
            String thumbUrl = item.getThumbUrl();
            // Null and empty URLs both become null here. Passing null also drops a load left over
            // from the row's previous item when the holder is recycled.
            mThumb.setImageUrl(thumbUrl == null || thumbUrl.isEmpty() ? null : thumbUrl,
                    RequestManager.getImageLoader(getContext()));
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION is returned when the row was removed, or when the data changed and
            // layout has not run yet. Such taps are ignored instead of indexing out of range.
            if (position != RecyclerView.NO_POSITION) {
                onNewsItemClicked(mNewsItems.get(position));
            }
        }
    }
}
