/*
 * Shows a paged list of notifications in a RecyclerView, marking each row seen or unseen from
 * locally stored seen/read state and resetting the notification menu count. onStart calls
 * reloadData, which leaves a single progress row and calls loadMoreData. loadMoreData asks
 * NotificationController for the page after the cursor mLast. Its callback inserts rows ahead of
 * the trailing progress row, then keeps that row or drops it depending on whether another page
 * exists. Binding the progress row starts the next load unless one is running or no cursor
 * remains, so reaching the end of the list drives paging. mViewItems is shared by the adapter, the
 * loaders and the click handler, and each row's type decides its layout and cast.
 */
package com.evvorix.loyaltyapp.notifications;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.lastdlib.PlaceholderUtils;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.NavigationHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.DividerItemDecoration;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationListFragment extends BaseFragment {
  private static final String TAG = NotificationListFragment.class.getSimpleName();
  /**
   * Row types stored in ViewItem.mViewType; getItemViewType, onCreateViewHolder, onBindViewHolder,
   * getItemId and onClick all switch on them, so each subclass must set the matching value.
   */
  protected static final int VIEW_TYPE_SEEN_NOTIFICATION = 0;
  protected static final int VIEW_TYPE_UNSEEN_NOTIFICATION = 1;
  protected static final int VIEW_TYPE_PROGRESS = 2;
  protected RecyclerView mRecyclerView;
  protected ArrayList<ViewItem> mViewItems;
  /**
   * Paging cursor from the last response, null after reloadData; null or empty means no further
   * page, which stops bindProgress from loading more.
   */
  protected String mLast;
  /**
   * True while a request is outstanding, so rebinding the progress row during a load does not
   * start a second request; cleared on completion, failure and onStop.
   */
  private boolean mLoading;
  protected NotificationController mNotificationController;
  protected NotificationAdapter mAdapter;
  /**
   * Divider drawable resource id taken from the theme; 0 means no divider decoration is added.
   */
  protected int mListSeparator;
  protected View mFeedbackView;
  protected ImageView mBackground;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Read once per fragment creation; the TypedArray must be recycled after the value is copied
    // out.
    TypedArray ta = getActivity().obtainStyledAttributes(R.styleable.la_notification_list);
    mListSeparator = ta.getResourceId(R.styleable.la_notification_list_la_notification_list_separator, 0);
    ta.recycle();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.notification_list_fragment, container, false);

    mRecyclerView = view.findViewById(R.id.la_notification_list_recycler_view);
    mBackground = view.findViewById(R.id.la_notification_list_feedback_background);
    mFeedbackView = view.findViewById(R.id.la_notification_list_feedback_view);
    mFeedbackView.setVisibility(View.GONE);
    mNotificationController = new NotificationController(getContext());

    mViewItems = new ArrayList<>();
    // Overridable factory, so a subclass can supply its own adapter while this class keeps the row
    // list.
    mAdapter = getAdapter();
    // Stable ids rely on getItemId giving each row a fixed id: the notification id's hash code, or
    // a constant for the progress row.
    mAdapter.setHasStableIds(true);

    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

    mRecyclerView.setAdapter(mAdapter);
    mRecyclerView.setLayoutManager(layoutManager);

    if (mListSeparator != 0) {
      mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), mListSeparator));
    }

    return view;
  }

  public NotificationAdapter getAdapter() {
    return new NotificationAdapter();
  }

  @Override
  protected void onScreenViewEvent() {
    HashMap<String, String> values = new HashMap<>();
    values.put("screenCategory1", "Mijn Account");
    values.put("screenCategory2", "Berichten");

    MeasureFactory.screenView(getContext(), R.string.ga_notification_overview, values);
  }

  @Override
  public void onStart() {
    super.onStart();
    // clear generic notification. no actual item selected
    MenuCountItemHelper.putCount(getContext(), MenuCountItemHelper.NOTIFICATION, 0);
    // Receivers of these two local broadcast actions learn that the stored count changed; the same
    // pair is sent again after every page.
    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("updateMenu"));
    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("HomeActivity:ContentUpdated"));
    // Runs on every start, so returning to the screen always refetches from the first page.
    reloadData();
  }

  /**
   * The progress row goes in before loadMoreData, so the callback sees hasProgress as true and
   * inserts the first page above it. Clearing mLast makes the request fetch the first page.
   */
  protected void reloadData() {
    mViewItems.clear();
    mViewItems.add(new ViewItemProgress());
    mAdapter.notifyDataSetChanged();
    mLast = null;
    loadMoreData();
  }

  /**
   * A notification with a detail page is checked with isItemRead, any other with isItemSeen. One
   * not yet seen is recorded as seen now but still shown unseen this time. For example, a new
   * notification without a detail page gets an unseen row, and on the next reload isItemSeen
   * holds, so it gets a seen row.
   */
  private void checkForReadedNotifications(ArrayList<NotificationModel> notifications, boolean hasProgress, ArrayList<ViewItem> items) {
    for (NotificationModel notification : notifications) {
      boolean isSeen;
      if (notification.hasDetailPage()) {
        if(MenuCountItemHelper.isItemRead(getContext(), MenuCountItemHelper.NOTIFICATION, notification.getId())){
          isSeen = true;
        } else {
          MenuCountItemHelper.addSeenItem(getContext(), MenuCountItemHelper.NOTIFICATION, notification.getId());
          isSeen = false;
        }
      } else {
        if(MenuCountItemHelper.isItemSeen(getContext(), MenuCountItemHelper.NOTIFICATION, notification.getId())){
          isSeen = true;
        } else{
          MenuCountItemHelper.addSeenItem(getContext(), MenuCountItemHelper.NOTIFICATION, notification.getId());
          isSeen = false;
        }
      }
      ViewItem viewItem;
      if (isSeen) {
        viewItem = new ViewItemSeenNotification(notification);
      } else {
        viewItem = new ViewItemUnseenNotification(notification);
      }
      if (hasProgress) {
        // Inserting at size-1 keeps the progress row last: with [A, B, progress] of size 3, C goes
        // to index 2, giving [A, B, C, progress].
        items.add(items.size() - 1, viewItem);
      } else {
        items.add(viewItem);
      }
    }
    MenuCountItemHelper.putCount(getContext(), MenuCountItemHelper.NOTIFICATION, 0);
    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("updateMenu"));
    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("HomeActivity:ContentUpdated"));
  }

  protected void loadMoreData() {
    // Hidden before each request and shown again only when a finished load leaves the list empty.
    mFeedbackView.setVisibility(View.GONE);
    mLoading = true;
    mNotificationController.getNotifications(mLast, new NotificationController.GetNotificationsListener() {
      @Override
      public void onCompleted(ArrayList<NotificationModel> notifications, String last) {
        // On a reload this is true, because reloadData added the progress row; it is false after a
        // failure-free last page has already removed it.
        boolean hasProgress = mViewItems.size() != 0 && mViewItems.get(mViewItems.size() - 1).mViewType == VIEW_TYPE_PROGRESS;
        checkForReadedNotifications(notifications, hasProgress, mViewItems);

        // An empty cursor or an empty page ends paging: the progress row is removed, and with no
        // rows left the empty-state views appear. Otherwise a progress row is kept or re-added so
        // that binding it fetches the next page.
        if (TextUtils.isEmpty(last) || notifications.size() == 0) {
          if (hasProgress) {
            mViewItems.remove(mViewItems.size() - 1); // remove progress indicator
          }
          if (mViewItems.size() == 0) {
            mFeedbackView.setVisibility(View.VISIBLE);
            mBackground.setVisibility(View.VISIBLE);
          }
        } else {
          if (!hasProgress) {
            mViewItems.add(new ViewItemProgress());
          }
        }
        mLast = last;
        // mLoading is cleared before notifyDataSetChanged, so if the progress row is still on
        // screen its rebind loads the next page at once.
        mLoading = false;
        mAdapter.notifyDataSetChanged();
      }

      @Override
      public void onCompleted(ArrayList<NotificationModel> notifications) {

      }

      @Override
      public void onFailed(String message) {
        // The progress row and mLast are left as they were. A later bind of the progress row
        // retries the same cursor, except on the first page, where mLast is still null and
        // bindProgress does nothing.
        mLoading = false;
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
      }
    });
  }

  @Override
  public void onStop() {
    super.onStop();
    if (mNotificationController != null) {
      mNotificationController.stop();
    }
    // Cleared so a stopped request cannot keep bindProgress blocked when the fragment is shown
    // again.
    mLoading = false;
  }

  protected void bindNotification(ViewHolderNotification holder, NotificationModel notification) {
    holder.bindNotification(notification);
    // Binding also records the notification as seen, so every row scrolled into view counts as
    // seen on the next load.
    MenuCountItemHelper.addSeenItem(getContext(), MenuCountItemHelper.NOTIFICATION, notification.getId());
  }

  protected void bindProgress() {
    // The paging trigger: the progress row's bind requests the next page only when idle and a
    // cursor exists.
    if (!mLoading && !TextUtils.isEmpty(mLast)) {
      loadMoreData();
    }
  }

  protected static class ViewItemUnseenNotification extends ViewItem {
    public NotificationModel mNotification;

    ViewItemUnseenNotification(NotificationModel notification) {
      mViewType = VIEW_TYPE_UNSEEN_NOTIFICATION;
      mNotification = notification;
    }
  }

  protected static class ViewItemSeenNotification extends ViewItem {
    public NotificationModel mNotification;

    ViewItemSeenNotification(NotificationModel notification) {
      mViewType = VIEW_TYPE_SEEN_NOTIFICATION;
      mNotification = notification;
    }
  }

  static class ViewItemProgress extends ViewItem {
    ViewItemProgress() {
      mViewType = VIEW_TYPE_PROGRESS;
    }
  }

  /**
   * Base row model; the adapter casts by mViewType, so it must match the concrete subclass.
   */
  public abstract static class ViewItem {
    public int mViewType;
  }

  protected class NotificationAdapter extends RecyclerView.Adapter<ViewHolder> {

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      switch (viewType) {
        case VIEW_TYPE_SEEN_NOTIFICATION: {
          View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_item_seen, parent, false);
          return createNotification(view);
        }

        case VIEW_TYPE_UNSEEN_NOTIFICATION: {
          View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_item_unseen, parent, false);
          return createNotification(view);
        }

        case VIEW_TYPE_PROGRESS: {
          View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_item_progress, parent, false);
          return new ViewHolderProgress(view);
        }
      }

      return new ViewHolder(null);
    }

    public ViewHolderNotification createNotification(View view) {
      return new ViewHolderNotification(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
      ViewItem viewItem = mViewItems.get(position);
      switch (viewItem.mViewType) {
        case VIEW_TYPE_SEEN_NOTIFICATION:
          ViewItemSeenNotification seenItem = (ViewItemSeenNotification) viewItem;
          bindNotification((ViewHolderNotification) holder, seenItem.mNotification);
          break;

        case VIEW_TYPE_UNSEEN_NOTIFICATION:
          ViewItemUnseenNotification unseenItem = (ViewItemUnseenNotification) viewItem;
          bindNotification((ViewHolderNotification) holder, unseenItem.mNotification);
          break;

        case VIEW_TYPE_PROGRESS:
          bindProgress();
          break;
      }
    }

    @Override
    public int getItemCount() {
      return mViewItems.size();
    }

    @Override
    public long getItemId(int position) {
      // The notification id string's hash code is widened to a long; the progress row always gets
      // the same fixed id.
      ViewItem viewItem = mViewItems.get(position);
      long itemId = 0;
      switch (viewItem.mViewType) {
        case VIEW_TYPE_SEEN_NOTIFICATION: {
          ViewItemSeenNotification seenItem = (ViewItemSeenNotification) viewItem;
          itemId = seenItem.mNotification.getId().hashCode();
        }
        break;
        case VIEW_TYPE_UNSEEN_NOTIFICATION: {
          ViewItemUnseenNotification unseenItem = (ViewItemUnseenNotification) viewItem;
          itemId = unseenItem.mNotification.getId().hashCode();
        }
        break;
        case VIEW_TYPE_PROGRESS: {
          itemId = -1001078227;
        }
        break;
      }
      return itemId;
    }

    @Override
    public int getItemViewType(int position) {
      return mViewItems.get(position).mViewType;
    }
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    public ViewHolder(View itemView) {
      super(itemView);
    }
  }

  protected class ViewHolderProgress extends ViewHolder {
    ViewHolderProgress(View itemView) {
      super(itemView);
    }
  }


  /**
   * The whole row view is the click target; onClick maps the holder's adapter position back to its
   * row in mViewItems.
   */
  public class ViewHolderNotification extends ViewHolder implements View.OnClickListener {
    protected TextView mTitle;
    NetworkImageView mThumb;
    TextView mDescription;
    private TextView mDateTime;

    public ViewHolderNotification(View itemView) {
      super(itemView);
      itemView.setOnClickListener(this);
      mThumb = itemView.findViewById(R.id.la_notification_list_item_thumb);
      mTitle = itemView.findViewById(R.id.la_notification_list_item_title);
      mDescription = itemView.findViewById(R.id.la_notification_list_item_description);
      mDateTime = itemView.findViewById(R.id.la_notification_list_item_date);
    }


    void bindNotification(NotificationModel notification) {
      mTitle.setText(notification.getTitle());
      mDescription.setText(notification.getMessage());

      // The placeholder shows while the image loads and when there is none; a recycled row gets
      // this notification's own image.
      mThumb.setDefaultImageDrawable(PlaceholderUtils.getPlaceholderDrawable(getContext()));
      mThumb.setImageUrl(TextUtils.isEmpty(notification.getThumbUrl()) ? null : notification.getThumbUrl(),
          RequestManager.getImageLoader(getContext()));

      bindDate(notification);

      // Clickability depends only on the link type, so a notification with a detail page but an
      // empty link type cannot be tapped.
      if(TextUtils.isEmpty(notification.getInternalLinkType())){
        itemView.setClickable(false);
      } else {
        itemView.setClickable(true);
      }
    }

    protected TextView getDateField() {
      return mDateTime;
    }

    protected void bindDate(NotificationModel notification) {
      // Formats the time relative to now; subclasses may redirect the text to another field
      // through getDateField.
      CharSequence str = DateUtils.getRelativeTimeSpanString(notification.getDateTime().getTime());
      getDateField().setText(str);
    }

    @Override
    public void onClick(View v) {
      int pos = getAdapterPosition();
      // A holder has no position while the adapter is rebinding after notifyDataSetChanged, so the
      // click is dropped.
      if (pos == RecyclerView.NO_POSITION) {
        return;
      }
      ViewItem viewItem = mViewItems.get(pos);


      if (viewItem.mViewType == VIEW_TYPE_SEEN_NOTIFICATION) {
        onNotificationClicked(((ViewItemSeenNotification) viewItem).mNotification);
      } else if (viewItem.mViewType == VIEW_TYPE_UNSEEN_NOTIFICATION) {
        onNotificationClicked(((ViewItemUnseenNotification) viewItem).mNotification);
      }
    }

    protected void onNotificationClicked(NotificationModel notification) {
      MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_notification_overview___button, notification.getTitle());
      String type = notification.getInternalLinkType();

      // A detail page is opened by notification id; otherwise the notification's own internal link
      // is opened, and only when a link type is present.
      if (notification.hasDetailPage()) {
        NavigationHelper.openInternalLink(getContext(), type, notification.getId());
      } else {
        if (!TextUtils.isEmpty(type)) {
          NavigationHelper.openInternalLink(getContext(), type, notification.getInternalLink());
        }
      }
    }
  }

}
