/*
 * Drives the notification list and detail screens against the test server's content and checks
 * what they show. The list tests open NotificationActivity, lay out its RecyclerView through
 * Screens.list, and read rows, view types and thumbnails from its adapter. The detail tests either
 * follow a row's click through the started intent or open the detail directly by id.
 * Screens.bringUp passes that intent through a Parcel, as the system does. The first test depends
 * on order: the detail must be opened before the list is opened again, so that its rows read as
 * seen. Other tests change the server's data before they open a screen.
 */
package com.evvorix.jobs.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.notifications.NotificationActivity;
import com.evvorix.loyaltyapp.notifications.NotificationDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The notification list, paged, with seen marks and its empty view; the detail with its link and claim. */
public class NotificationTest extends JobTest {

    /**
     * These are the adapter view types for rows already opened and rows not yet opened. The
     * assertions compare getItemViewType with these two values.
     */
    private static final int SEEN = 0;
    private static final int UNSEEN = 1;

    /**
     * Each call starts a fresh NotificationActivity, so a second call loads the list from the
     * server again instead of reusing the first screen.
     */
    private NotificationActivity openList() {
        return open(NotificationActivity.class, new Intent(app, NotificationActivity.class));
    }

    /**
     * Each call finds the list again and lays it out. Called inside a wait, it brings in rows that
     * arrived since the last call. findViewHolderForAdapterPosition only returns holders for rows
     * that are laid out.
     */
    private static RecyclerView rows(NotificationActivity list) {
        return Screens.list(list.getWindow().getDecorView());
    }

    @Test
    public void opensANotificationAndFollowsItsLink() {
        login(JAN, JAN_PASSWORD);
        NotificationActivity list = openList();
        // Waits until all four notifications from the server are in the adapter. Reading rows
        // before that could find an empty or partial list.
        assertTrue(Device.waitFor(() -> rows(list).getAdapter().getItemCount() == 4));
        RecyclerView rows = rows(list);
        assertEquals(4, rows.getAdapter().getItemCount());
        // First shown: unseen.
        TextView title = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.la_notification_list_item_title);
        assertEquals("Welkom", title.getText().toString());
        TextView text = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.la_notification_list_item_description);
        assertEquals("Welkom bij het spaarprogramma!", text.getText().toString());
        // Both first rows start unseen. The end of the test expects these two to have turned seen
        // after the detail was opened.
        assertEquals(UNSEEN, rows.getAdapter().getItemViewType(0));
        assertEquals(UNSEEN, rows.getAdapter().getItemViewType(1));

        // The click only records a started intent. The intent is taken from the started list and
        // the detail is brought up by hand.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = Screens.started(NotificationDetailActivity.class.getName());
        assertEquals("NT1", intent.getStringExtra("notificationId"));
        NotificationDetailActivity detail = Screens.bringUp(NotificationDetailActivity.class, intent);
        assertTrue(Device.waitFor(() -> Device.texts(detail).contains("Spaar punten met codes en wissel ze in de shop.")));
        // A plain notification has no claim, so the claim button stays hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.la_notification_detail_claim_button).getVisibility());
        detail.findViewById(R.id.la_notification_detail_link_button).performClick();
        // Only the start of the activity named by class is checked, not the extras it was given.
        assertNotNull(Screens.started("com.evvorix.loyaltyapp.EarnActivity"));

        // Shown again: all seen now.
        NotificationActivity again = openList();
        // A new list reads the server's state again, so the seen marks here come from the detail
        // visit above.
        assertTrue(Device.waitFor(() -> rows(again).getAdapter().getItemCount() == 4));
        assertEquals(SEEN, rows(again).getAdapter().getItemViewType(0));
        assertEquals(SEEN, rows(again).getAdapter().getItemViewType(1));
    }

    @Test
    public void pagesTheListToItsEndAndShowsTheEmptyView() throws Exception {
        // Appends twelve notifications to the server's four, which makes sixteen in all. Their
        // timestamps fall as i rises, so P12 is the oldest, and the test expects Bericht 12 in the
        // last row.
        JSONArray all = server.data("content").getJSONArray("notifications");
        for (int i = 1; i <= 12; i++) {
            all.put(new JSONObject().put("id", "P" + i).put("title", "Bericht " + i).put("message", "m")
                    .put("internalLinkType", "faq").put("timestamp", 1700000000 - i));
        }
        NotificationActivity list = openList();
        // The progress row under the first page is bound twice (scrolled to, away and back): the next page comes once.
        RecyclerView shown = list.findViewById(R.id.la_notification_list_recycler_view);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) shown.getAdapter();
        // Eleven items are the first page of ten rows plus the progress row at position 10.
        assertTrue(Device.waitFor(() -> adapter.getItemCount() == 11));
        // The same position is bound a second time just below. A page loaded twice would add
        // duplicate rows.
        adapter.bindViewHolder(adapter.createViewHolder(shown, adapter.getItemViewType(10)), 10);
        adapter.bindViewHolder(adapter.createViewHolder(shown, adapter.getItemViewType(10)), 10);
        RecyclerView rows = rows(list);
        // Sixteen is every notification with no progress row left: 4 from the server plus 12
        // added. A second page fetch would push the count past that.
        assertTrue(Device.waitFor(() -> rows(list).getAdapter().getItemCount() == 16 && Device.texts(list).contains("Bericht 12")));
        // Lets pending work finish, then checks the count again, so a late duplicate page is still
        // caught.
        Device.settle(300);
        assertEquals(16, rows.getAdapter().getItemCount());
        assertEquals("Bericht 12", ((TextView) rows.findViewHolderForAdapterPosition(15).itemView
                .findViewById(R.id.la_notification_list_item_title)).getText().toString());

        // Empties the server's list. A list opened after this gets no rows and must show its
        // feedback view.
        server.data("content").put("notifications", new JSONArray());
        NotificationActivity empty = openList();
        assertTrue(Device.waitFor(() -> empty.findViewById(R.id.la_notification_list_feedback_view).getVisibility() == View.VISIBLE));
        assertEquals(0, rows(empty).getAdapter().getItemCount());
    }

    @Test
    public void aRecycledRowShowsItsOwnThumbnail() {
        NotificationActivity list = openList();
        assertTrue(Device.waitFor(() -> rows(list).getAdapter().getItemCount() == 4));
        RecyclerView rows = rows(list);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rows.getAdapter();
        // One holder is created and then bound to different positions, as RecyclerView does when
        // it reuses a row.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, adapter.getItemViewType(0));
        NetworkImageView thumb = holder.itemView.findViewById(R.id.la_notification_list_item_thumb);
        adapter.bindViewHolder(holder, 0);
        assertTrue(url(thumb).endsWith("/images/nt-1.png"));
        adapter.bindViewHolder(holder, 1);
        assertTrue(url(thumb).endsWith("/images/nt-2.png"));
        // Row 3 has no image. Its bind must clear the URL to null instead of keeping the nt-2
        // address from the previous bind.
        adapter.bindViewHolder(holder, 3);
        assertEquals(null, url(thumb));
    }

    /** The address the image view loads (Volley keeps it to itself). */
    private static String url(NetworkImageView view) {
        try {
            // Reads Volley's private mUrl field by reflection, because NetworkImageView has no
            // getter for it.
            java.lang.reflect.Field f = NetworkImageView.class.getDeclaredField("mUrl");
            f.setAccessible(true);
            return (String) f.get(view);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test with the reflection error as its cause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void claimsTheAwardOfAVisitedGeofence() throws Exception {
        login(JAN, JAN_PASSWORD);
        // The account's balance before the claim; the claim is expected to add exactly 1000 to it.
        int before = server.balance(server.data("accounts").getJSONArray("accounts").getJSONObject(0));
        // Plot hands the opened geofence notification to the app's receiver.
        Intent opened = new Intent().putExtra("notification", new com.plotprojects.retail.android.FilterableNotification(
                "1", "m", "Je bent bij de winkel!", "{\"internalLinkType\":\"geofenceCampaign\",\"internalLink\":\"GF1\"}"));
        // Calls the receiver directly with the extras the Plot notification carries. Its data
        // names a geofenceCampaign link to GF1.
        new com.evvorix.eurosparen.plot.OpenNotificationReceiver().onReceive(app, opened);
        // A one-element array lets the lambda store the intent it finds, because locals used in a
        // lambda must be effectively final.
        Intent[] intent = new Intent[1];
        // The receiver may start other activities first. Screens.started skips ahead to the
        // detail's intent, and the wait repeats until it appears.
        assertTrue(Device.waitFor(() -> (intent[0] = Screens.started(NotificationDetailActivity.class.getName())) != null));
        NotificationDetailActivity detail = Screens.bringUp(NotificationDetailActivity.class, intent[0]);
        // The notification handed along shows at once, its claim included, while it is fetched again.
        View claim = detail.findViewById(R.id.la_notification_detail_claim_button);
        assertEquals(View.VISIBLE, claim.getVisibility());
        // After the fetch has had time to finish, the claim must still be visible, so the reloaded
        // notification must not hide it.
        Device.settle(300);
        assertEquals(View.VISIBLE, claim.getVisibility());
        assertTrue(Device.texts(detail).contains("10 punten"));
        // Another reward notification offers no claim of the visited geofence.
        server.data("content").getJSONArray("notifications").put(new JSONObject().put("id", "RW1").put("type", "reward").put("claimsLeft", 1));
        NotificationDetailActivity other = open(NotificationDetailActivity.class, new Intent(app, NotificationDetailActivity.class).putExtra("notificationId", "RW1"));
        Device.settle(300);
        assertEquals(View.GONE, other.findViewById(R.id.la_notification_detail_claim_button).getVisibility());

        // Clicks the claim on the first detail, not on the second. On success the button hides and
        // a toast confirms it.
        claim.performClick();
        assertTrue(Device.waitFor(() -> claim.getVisibility() == View.GONE));
        assertEquals(detail.getString(R.string.la_notification_detail_claimed), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1000, server.balance(server.data("accounts").getJSONArray("accounts").getJSONObject(0)));
    }

    @Test
    public void anUnknownNotificationIsReported() {
        // NT9 is not among the server's notifications, so the fetch fails. The toast must show the
        // server's error text, localised through ErrorLocalization.
        open(NotificationDetailActivity.class, new Intent(app, NotificationDetailActivity.class).putExtra("notificationId", "NT9"));
        assertTrue(Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(com.evvorix.loyaltyapp.ErrorLocalization.localize(app, "Notification not found"), ShadowToast.getTextOfLatestToast());
    }
}
