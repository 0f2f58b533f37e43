package com.evvorix.hla1tmp;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HLa1TmpInflateTest {
    @Test
    public void inflateAll() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Context ctx = new ContextThemeWrapper(app, nl.eurosparen.R.style.AppTheme);
        String[] names = System.getProperty("hla1.layouts").split(",");
        List<String> failures = new ArrayList<>();
        for (String n : names) {
            int id = app.getResources().getIdentifier(n, "layout", app.getPackageName());
            try {
                LayoutInflater.from(ctx).inflate(id, new FrameLayout(ctx), false);
            } catch (Throwable t) {
                Throwable c = t; while (c.getCause() != null) c = c.getCause();
                failures.add(n + ": " + t + " / " + c);
            }
        }
        for (String f : failures) System.out.println("HLA1FAIL " + f);
        System.out.println("HLA1DONE " + names.length + " " + failures.size());
    }
}
