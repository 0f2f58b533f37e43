/*
 * Opens the news list, taps rows into the detail screen and checks what each item shows and
 * starts. openList waits for a known title. openRow clicks a row, takes the intent started for the
 * detail class, builds that screen from it and waits until its scroll view is visible. The tests
 * read the measurement the call to action sends from the server's data, and change its news
 * content to reach the empty and not-found cases. The video test reaches the media controller
 * through a private VideoView field and searches it for the full-screen button.
 */
package com.evvorix.jobs.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.news.NewsActivity;
import com.evvorix.stdlib.MediaController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The news list and an item's detail with its images, video and call to action. */
public class NewsTest extends JobTest {

    /**
     * Class name of the detail screen the list starts, passed to Screens.started to find its
     * intent.
     */
    private static final String DETAIL = "com.evvorix.fcframework.news.NewsDetailActivity";

    private NewsActivity openList() {
        NewsActivity list = open(NewsActivity.class, new Intent(app, NewsActivity.class));
        // Waits until the list shows the title of a known item, so rows exist before they are
        // tapped.
        assertTrue(Device.waitFor(() -> Device.texts(list).contains("Zo maak je yoghurt")));
        return list;
    }

    private com.evvorix.loyaltyapp.news.NewsDetailActivity openRow(NewsActivity list, int row) {
        RecyclerView rows = Screens.list(list.getWindow().getDecorView());
        // findViewHolderForAdapterPosition returns only rows that are laid out, so the row asked
        // for must be on screen.
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent intent = Screens.started(DETAIL);
        assertNotNull(intent);
        com.evvorix.loyaltyapp.news.NewsDetailActivity detail =
                Screens.bringUp(com.evvorix.fcframework.news.NewsDetailActivity.class, intent);
        // Waiting for the scroll view to become visible means the item has loaded before its texts
        // are read.
        Device.waitFor(() -> detail.findViewById(R.id.la_news_detail_scroll_view).getVisibility() == View.VISIBLE);
        return detail;
    }

    @Test
    public void readsAnItemAndFollowsItsCallToAction() throws Exception {
        NewsActivity list = openList();
        assertTrue(Device.texts(list).containsAll(java.util.Arrays.asList("Dubbele punten", "Nieuw in de shop")));

        com.evvorix.loyaltyapp.news.NewsDetailActivity detail = openRow(list, 0);
        assertTrue(Device.texts(detail).contains("Deze maand spaar je dubbele punten op alle yoghurt."));
        // The first item shows images and no video.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.la_news_detail_image_layout).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.la_news_detail_video_layout).getVisibility());

        TextView link = detail.findViewById(R.id.la_news_detail_link_button);
        assertEquals("Bekijken", link.getText().toString());
        link.performClick();
        // The call to action, labelled "Bekijken", starts the earn screen and sends a measurement.
        // The first measurement must be the click event for N1, the item in row 0.
        assertNotNull(Screens.started("com.evvorix.loyaltyapp.EarnActivity"));
        assertTrue(Device.waitFor(() -> server.data("geo").optJSONArray("measurements") != null));
        JSONObject measure = server.data("geo").getJSONArray("measurements").getJSONObject(0);
        assertEquals("newsItemCTAClick", measure.getString("event"));
        assertEquals("N1", measure.getJSONObject("meta").getString("newsItemId"));

        // Back on the list, the item read is no longer bold; the others are.
        NewsActivity again = openList();
        // The reopened list rebuilds its rows, so the read state of N1 now shows in its title
        // style.
        RecyclerView rows = Screens.list(again.getWindow().getDecorView());
        assertEquals(Typeface.NORMAL, titleStyle(rows, 0));
        assertEquals(Typeface.BOLD, titleStyle(rows, 1));
    }

    private static int titleStyle(RecyclerView rows, int row) {
        TextView title = rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.la_news_list_item_title);
        // A title with no typeface set counts as normal. Otherwise its style is compared, where
        // unread items are bold.
        return title.getTypeface() == null ? Typeface.NORMAL : title.getTypeface().getStyle();
    }

    @Test
    public void aVideoItemPlaysAndGoesFullScreenWithoutALink() {
        // Row 2 is a video item: its video layout shows, while the image layout and the link
        // button are gone.
        com.evvorix.loyaltyapp.news.NewsDetailActivity detail = openRow(openList(), 2);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.la_news_detail_video_layout).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.la_news_detail_image_layout).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.la_news_detail_link_button).getVisibility());

        // The media controller's full-screen button hands the video to the full-screen player.
        MediaController controller = findController(detail);
        assertNotNull(controller);
        View fullScreen = findFullScreen(controller);
        fullScreen.performClick();
        Intent player = Screens.started("com.evvorix.stdlib.FullScreenVideoActivity");
        assertNotNull(player);
        // The full-screen player receives the video URL as the "url" extra, which is checked only
        // by the end of its path.
        assertTrue(player.getStringExtra("url").endsWith("/media/boerderij.mp4"));
    }

    @Test
    public void anEmptyListAndAMissingItemAreReported() throws Exception {
        // Replacing the news with an empty array must make the list show its feedback view with
        // some text.
        server.data("content").put("news", new JSONArray());
        NewsActivity list = open(NewsActivity.class, new Intent(app, NewsActivity.class));
        assertTrue(Device.waitFor(() -> list.findViewById(R.id.la_news_list_feedback).getVisibility() == View.VISIBLE));
        assertFalse(Device.texts(list).isEmpty());

        // Opening the detail directly with an id the server does not have must give a toast with
        // the localized NewsItemNotFound message.
        Intent intent = new Intent(app, com.evvorix.fcframework.news.NewsDetailActivity.class).putExtra("newsItemIdTag", "N9");
        open(com.evvorix.fcframework.news.NewsDetailActivity.class, intent);
        assertTrue(Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(com.evvorix.loyaltyapp.ErrorLocalization.localize(app, "NewsItemNotFound"), ShadowToast.getTextOfLatestToast());
    }

    private static MediaController findController(com.evvorix.loyaltyapp.news.NewsDetailActivity detail) {
        try {
            // The controller is read from VideoView's private mMediaController field by
            // reflection, so the video container must be a VideoView. Any reflection failure
            // becomes a test failure.
            java.lang.reflect.Field f = android.widget.VideoView.class.getDeclaredField("mMediaController");
            f.setAccessible(true);
            return (MediaController) f.get(detail.findViewById(R.id.la_news_detail_video_container));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static View findFullScreen(View v) {
        // Searches depth-first for the first ImageView that has an id and a click listener.
        // ImageButtons are passed over, so controller buttons of that type never match. Returns
        // null when nothing matches.
        if (v instanceof android.widget.ImageView && v.getId() != View.NO_ID && v.hasOnClickListeners()
                && !(v instanceof android.widget.ImageButton)) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findFullScreen(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
