/*
 * Forwards analytics calls to a MeasureListener supplied by the application. getInstance asks
 * BaseApplication.createMeasureListener() for it and keeps the result in a static field. Each
 * public method fetches the listener, calls the matching listener method, and does nothing when no
 * listener is available. Map arguments are copied into a new HashMap before forwarding, except in
 * properties.
 */
package com.evvorix.stdlib;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeasureFactory {

    private static MeasureListener sMeasureInstance;

    public interface MeasureListener {
        void onApplicationCreate(Application application);
        void screenView(final int screenId, HashMap<String, String> additionalProperties);
        void screenView(final int screenId);
        void screenView(final int screenId, final String... contentTitles);
        void uiInteraction(final int uiInteractionType, final int contentTitle, HashMap<String, String> additionalProperties);
        void uiInteraction(final int uiInteractionType, final int contentTitle);
        void uiInteraction(final int uiInteractionType, final int contentTitle, final String... contentTitles);
        void properties(HashMap<String, String> additionalProperties);
    }

    /**
     * Creates the listener lazily on the first call that has a non-null context. A null result or
     * a failed cast leaves the field null, so creation is tried again on the next call. A failed
     * cast is logged and null is returned.
     */
    private static MeasureListener getInstance(Context context) {
        if (sMeasureInstance == null && context != null) {
            try {
                sMeasureInstance = ((BaseApplication) context.getApplicationContext()).createMeasureListener();
            } catch (ClassCastException e) {
                try {
                    Log.e(MeasureFactory.class.getSimpleName(), "Error casting to application class.", e);
                } catch (NoSuchMethodError e2) {
                    // ignored
                }
            }
        }

        return sMeasureInstance;
    }

    public static final int UI_INTERACTION_TYPE_BUTTON = 0;
    public static final int UI_INTERACTION_TYPE_SWITCH = 1;
    public static final int UI_INTERACTION_TYPE_CHECKBOX = 2;
    public static final int UI_INTERACTION_TYPE_CLICK = 3;
    public static final int UI_INTERACTION_TYPE_EVENT = 4;

    public static String CONTENT_TITLE_KEY = "contentTitle";

    @IntDef ({UI_INTERACTION_TYPE_BUTTON, UI_INTERACTION_TYPE_SWITCH, UI_INTERACTION_TYPE_CHECKBOX, UI_INTERACTION_TYPE_CLICK, UI_INTERACTION_TYPE_EVENT})
    @Retention (value = RetentionPolicy.SOURCE)
    public @interface UiInteractionType {
    }

    public static void onApplicationCreate(Application app) {
        MeasureListener listener = getInstance(app);

        if (listener != null) {
            listener.onApplicationCreate(app);
        }
    }

    /**
     * Collects the values under contentTitle1, contentTitle2 and so on in order, stopping at the
     * first missing index. Keys contentTitle1, contentTitle2 and contentTitle4 give two titles,
     * and an empty map gives an empty list.
     */
    public static List<String> getContentTitlesFromHashmap(HashMap<String, String> stringStringHashMap) {
        List<String> contentTitles = new ArrayList<>();
        int index = 1;
        while (stringStringHashMap.containsKey(CONTENT_TITLE_KEY + "" + index)) {
            contentTitles.add(stringStringHashMap.get(CONTENT_TITLE_KEY + "" + index));
            index++;
        }
        return contentTitles;
    }

    public static void screenView(Context context, final int screenId, Map<String, String> additionalProperties) {
        MeasureListener listener = getInstance(context);

        if (listener != null) {
            // A null map stays null; otherwise the listener gets its own HashMap copy of the
            // entries.
            listener.screenView(screenId, additionalProperties == null ? null : new HashMap<>(additionalProperties));
        }
    }

    public static void screenView(Context context, final int screenId) {
        MeasureListener listener = getInstance(context);

        if (listener != null) {
            listener.screenView(screenId);
        }
    }

    /**
     * The first content title goes to the screenId parameter of the listener's varargs screenView.
     */
    public static void screenView(Context context, final int contentTitle1, final String... contentTitles) {
        MeasureListener listener = getInstance(context);

        if (listener != null) {
            listener.screenView(contentTitle1, contentTitles);
        }
    }

    public static void uiInteraction(Context context, @UiInteractionType final int uiInteractionType, int contentTitle, Map<String, String> additionalProperties) {
        MeasureListener listener = getInstance(context);

        if (listener != null) {
            listener.uiInteraction(uiInteractionType, contentTitle, additionalProperties == null ? null : new HashMap<>(additionalProperties));
        }
    }

    public static void uiInteraction(Context context, @UiInteractionType final int uiInteractionType, int contentTitle1) {
        MeasureListener listener = getInstance(context);

        if (listener != null) {
            listener.uiInteraction(uiInteractionType, contentTitle1);
        }
    }

    public static void uiInteraction(Context context, @UiInteractionType final int uiInteractionType, int contentTitle1, final String... contentTitles) {
        MeasureListener listener = getInstance(context);

        if (listener != null) {
            listener.uiInteraction(uiInteractionType, contentTitle1, contentTitles);
        }
    }

    /**
     * Unlike the other methods, this passes the map on as is, without copying it.
     */
    public static void properties(Context context, HashMap<String, String> additionalProperties) {
        MeasureListener listener = getInstance(context);

        if (listener != null) {
            listener.properties(additionalProperties);
        }
    }
}
