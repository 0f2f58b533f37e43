/*
 * Static helpers drive Robolectric-built activities for the cashback tests: they type into
 * Material text fields, click views found by id or by exact visible text, collect the app's
 * CustomDialog fragments and press their positive button, and read the application's queue of
 * started intents to bring up the next screen. Text lookups walk the view tree depth-first and
 * skip hidden subtrees, so only visible views match. Both waitForScreen and started consume
 * intents from the same shadow queue, so each sees only what the other left behind.
 */
package com.evvorix.jobs.cashback;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evvorix.host.Device;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.google.android.material.textfield.TextInputLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** What the cashback tests do on the screens: type, press, read dialogs, follow the app to its next screen. */
final class Screens {

    private Screens() {
    }

    /**
     * The text is set on the layout's inner EditText; an id with no TextInputLayout behind it
     * fails on the cast or on a null dereference.
     */
    static void type(Activity a, int inputLayoutId, String text) {
        ((TextInputLayout) a.findViewById(inputLayoutId)).getEditText().setText(text);
    }

    static void press(Activity a, int id) {
        View v = a.findViewById(id);
        // The assertion names the view by its resource entry name, and a hidden view fails here
        // instead of being clicked.
        assertTrue("not shown: " + a.getResources().getResourceEntryName(id), v.isShown());
        v.performClick();
    }

    /** Presses the shown view that carries this text. */
    static void pressText(Activity a, String text) {
        // Starting at the decor view searches the whole window, not only the content layout.
        View v = find(a.getWindow().getDecorView(), text);
        // On failure the message lists what the screen does show, as returned by Device.texts.
        assertNotNull("no '" + text + "' in " + Device.texts(a), v);
        v.performClick();
    }

    private static View find(View v, String text) {
        // A hidden view ends the search for its whole subtree, because no descendant of an
        // invisible view counts as shown.
        if (!v.isShown()) return null;
        // The match is on the full text, not a part of it; String.valueOf turns a null text into
        // "null".
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // The first match in child order wins, so with two shown views carrying the same
                // text the earlier one in the tree is returned.
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Taps the row of the list that shows this text. */
    static void tapRow(androidx.recyclerview.widget.RecyclerView list, String text) {
        // Only the rows currently attached to the list are searched, so a row that is not laid out
        // cannot be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                // The whole row is clicked, not the matching text view, so the row's own click
                // listener handles it.
                list.getChildAt(i).performClick();
                Device.settle(100);
                return;
            }
        }
        // Reached only when no attached row contains the text.
        throw new AssertionError("no row '" + text + "'");
    }

    /** The app's dialogs (CustomDialog) still showing, oldest first. */
    static List<CustomDialog> dialogs(FragmentActivity a) {
        List<CustomDialog> out = new ArrayList<>();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Only CustomDialog fragments that have a view and are still added count, in the
            // fragment manager's order.
            if (f instanceof CustomDialog && f.getView() != null && f.isAdded()) out.add((CustomDialog) f);
        }
        return out;
    }

    static CustomDialog waitForDialog(FragmentActivity a) {
        // A dialog that never appears fails with "no dialog"; the list is read again below because
        // the lambda's result is not kept.
        assertTrue("no dialog", Device.waitFor(() -> !dialogs(a).isEmpty()));
        return dialogs(a).get(0);
    }

    static String text(CustomDialog d) {
        // Title and message are joined with " / ", so title "Fout" and message "Code onbekend"
        // give "Fout / Code onbekend".
        return ((TextView) d.getView().findViewById(R.id.la_custom_dialog_title)).getText() + " / "
                + ((TextView) d.getView().findViewById(R.id.la_custom_dialog_message)).getText();
    }

    static void ok(CustomDialog d) {
        // Clicks the positive button directly, without the isShown check that press makes.
        d.getView().findViewById(R.id.la_custom_dialog_positive_button).performClick();
        Device.settle(100);
    }

    /** Waits for the app to start the given screen (skipping others it started) and brings it up. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T waitForScreen(Class<T> screen) {
        // The one-element array lets the lambda, which may only read effectively final locals,
        // hand the matched intent out.
        Object[] found = new Object[1];
        Device.waitFor(() -> {
            Intent i;
            // Each getNextStartedActivity call removes the intent from the queue, so intents for
            // other screens ahead of the match are dropped.
            while ((i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // An intent without an explicit component never matches.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // The result of waitFor is ignored; this assertion is what fails when the screen never
        // starts.
        assertNotNull("not started: " + screen.getSimpleName(), found[0]);
        // The activity is built from the app's own intent so that its extras reach it, and setup
        // takes it through to resumed.
        T a = Robolectric.buildActivity(screen, (Intent) found[0]).setup().get();
        Device.settle(300);
        return a;
    }

    /** The screens of this class the app started (and that are waiting to be brought up). */
    static int started(Class<? extends Activity> screen) {
        int n = 0;
        Intent i;
        // The whole queue is drained, so intents for other classes are consumed as well and a
        // later waitForScreen will not see them.
        while ((i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) n++;
        }
        return n;
    }

    static boolean shows(Activity a, String text) {
        // Checks the screen as it is now, with no waiting; waitForText retries it.
        return Device.texts(a).contains(text);
    }

    /** Waits until the screen shows the text. */
    static void waitForText(Activity a, String text) {
        // The message is built before the wait begins, so on failure it shows the texts from the
        // start of the wait.
        assertTrue("'" + text + "' not in " + Device.texts(a), Device.waitFor(() -> shows(a, text)));
    }

    static void assertShows(Activity a, String text) {
        assertTrue("'" + text + "' not in " + Device.texts(a), shows(a, text));
    }
}
