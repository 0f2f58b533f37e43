package com.evvorix.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.Server;

/**
 * The host's part for tests and the start command: the replacement server on this machine, time
 * passing on the main looper while the app's requests are answered, and the activities the app
 * starts brought up as a device would.
 */
public final class Device {

    public static final int PORT = 8765;

    private Device() {
    }

    /** The replacement server, started once per run, with its state back at the seed. */
    public static Server server() {
        Server s = Server.start(PORT);
        s.reset();
        return s;
    }

    /** Lets the main looper, its clock and the network run until the condition holds (or 10 s pass). */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            tick();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }

    /** Lets the main looper and the network run for a while. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            tick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** 20 ms of the device's time: the main looper's clock moves on with the real one. */
    private static void tick() {
        sleep(20);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        runStartedServices();
    }

    /** Runs the services the app started, as the system would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            try {
                Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(c, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The next activity the app started, brought up; null when it started none. */
    @SuppressWarnings("unchecked")
    public static Activity next() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the app to start an activity and brings it up. */
    public static Activity waitForNext() {
        Activity[] a = new Activity[1];
        waitFor(() -> (a[0] = next()) != null);
        return a[0];
    }

    /** The texts a person sees on the activity's screen. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the visible text views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
