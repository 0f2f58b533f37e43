package com.evvorix.jobs.geo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evvorix.host.Device;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/** What the geofencing and image-recognition tests read off a dialog. */
final class Screens {

    private Screens() {
    }

    /** Brings up the screen of that class the app started last (other started screens are passed over). */
    static <T extends Activity> T bringUp(Class<T> screen) {
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                return Robolectric.buildActivity(screen, intent).setup().get();
            }
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    /** Waits until the app starts a screen of that class (others it starts are passed over). */
    static boolean started(Class<? extends Activity> screen) {
        return Device.waitFor(() -> {
            Intent intent;
            while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                    return true;
                }
            }
            return false;
        });
    }

    /** The view of that type showing that text under root. */
    static <T extends TextView> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && text.equals(((TextView) root).getText().toString())) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The dialog fragment shown under the tag "dialog" by the fragment or its activity, or null. */
    static DialogFragment dialog(Fragment f) {
        for (FragmentManager fm : new FragmentManager[]{f.getChildFragmentManager(), f.getParentFragmentManager()}) {
            Fragment d = fm.findFragmentByTag("dialog");
            if (d instanceof DialogFragment && ((DialogFragment) d).getDialog() != null && ((DialogFragment) d).getDialog().isShowing()) {
                return (DialogFragment) d;
            }
        }
        return null;
    }

    /** The texts a dialog shows. */
    static List<String> texts(Dialog dialog) {
        return Device.texts(dialog.getWindow().getDecorView());
    }

}
