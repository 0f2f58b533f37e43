/*
 * Walks the FAQ from the drawer list into detail screens, where a topic shows a further list of
 * questions and a question shows its answer. Each step goes through the tap helper. It waits until
 * the detail screen shows either its content or its feedback view, so both a loaded answer and a
 * failed load can be read afterwards. The tests read the server's content data, and one removes
 * the FAQ from it to reach the failure case.
 */
package com.evvorix.jobs.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvorix.fcframework.HomeActivity;
import com.evvorix.host.Device;
import com.evvorix.jobs.JobTest;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.faq.FaqDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The FAQ from the drawer; topics open their questions, questions their answer. */
public class FaqTest extends JobTest {

    /**
     * Each row is built through the adapter's getView rather than read from the laid-out children.
     * Every entry therefore counts, including those scrolled off screen, in the adapter's order.
     */
    private static List<String> questions(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.faq_list_item_question)).getText().toString());
        }
        return out;
    }

    /** Taps a question and brings up the screen it opens, once that has loaded. */
    private static Activity tap(Activity from, ListView list, int position) {
        // A fresh row view is built for the click, since performItemClick needs only a view, the
        // position and the item id. The activity it starts is then taken with Device.next.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        Activity next = Device.next();
        assertTrue(next instanceof FaqDetailActivity);
        // Waiting for either the content or the feedback view covers both a successful load and a
        // failure. The extra 200 ms lets the rest of the screen settle.
        Device.waitFor(() -> next.findViewById(R.id.faq_detail_content).getVisibility() == View.VISIBLE
                || next.findViewById(R.id.faq_detail_feedback).getVisibility() == View.VISIBLE);
        Device.settle(200);
        return next;
    }

    private HomeActivity faqFromDrawer() {
        HomeActivity home = open(HomeActivity.class, null);
        drawer(home, R.id.nav_faq_fragment);
        // Returns only once the root list has at least one entry.
        Device.waitFor(() -> ((ListView) home.findViewById(R.id.faq_listview)).getAdapter().getCount() > 0);
        return home;
    }

    @Test
    public void topicsLeadThroughNestedQuestionsToTheAnswer() {
        HomeActivity home = faqFromDrawer();
        ListView root = home.findViewById(R.id.faq_listview);
        // The root list mixes two topics at indexes 0 and 1 with a plain question at index 2,
        // which the second test opens directly.
        assertEquals(List.of("Sparen", "Mijn account", "Hoe lang zijn mijn punten geldig?"), questions(root));

        Activity topic = tap(home, root, 0);
        assertEquals(List.of("Waar vind ik een spaarcode?", "Mijn code werkt niet"), questions(topic.findViewById(R.id.faq_listview)));

        Activity subtopic = tap(topic, topic.findViewById(R.id.faq_listview), 1);
        assertEquals(List.of("De code is al gebruikt", "De code is onbekend"), questions(subtopic.findViewById(R.id.faq_listview)));

        Activity answer = tap(subtopic, subtopic.findViewById(R.id.faq_listview), 0);
        assertEquals("De code is al gebruikt", ((TextView) answer.findViewById(R.id.faq_detail_question)).getText().toString());
        assertTrue(((TextView) answer.findViewById(R.id.faq_detail_answer)).getText().toString().contains("Elke code kan maar één keer gebruikt worden."));
    }

    @Test
    public void aRootQuestionOpensItsAnswerAndAMissingOneSaysSo() {
        HomeActivity home = faqFromDrawer();
        ListView root = home.findViewById(R.id.faq_listview);
        Activity answer = tap(home, root, 2);
        assertTrue(((TextView) answer.findViewById(R.id.faq_detail_answer)).getText().toString().contains("Punten blijven twee jaar geldig."));

        // The topic is withdrawn on the server while the list is on screen.
        server.data("content").remove("faq");
        // After the FAQ data is removed from the server, tapping topic 0 must give a detail screen
        // that shows its feedback text instead of content.
        Activity gone = tap(home, root, 0);
        assertEquals(View.VISIBLE, gone.findViewById(R.id.faq_detail_feedback).getVisibility());
        assertTrue(((TextView) gone.findViewById(R.id.faq_detail_feedback)).getText().length() > 0);
    }

    @Test
    public void anAnswerStaysAfterRotation() {
        Intent i = new Intent(app, FaqDetailActivity.class).putExtra("faqId", "F3").putExtra("faqQuestion", "Veelgestelde vragen");
        // The detail screen is started straight from an intent carrying a question id and a title,
        // without going through the list.
        ActivityController<FaqDetailActivity> c = Robolectric.buildActivity(FaqDetailActivity.class, i).setup();
        assertTrue(Device.waitFor(() -> c.get().findViewById(R.id.faq_detail_answer) != null));
        // recreate runs the activity through a configuration change, as a rotation does, and the
        // answer must appear again in the new instance.
        c.recreate();
        assertTrue(Device.waitFor(() -> ((TextView) c.get().findViewById(R.id.faq_detail_answer)).getText().toString().contains("Punten blijven twee jaar geldig.")));
    }
}
