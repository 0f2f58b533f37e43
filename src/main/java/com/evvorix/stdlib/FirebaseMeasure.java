package com.evvorix.stdlib;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.StringRes;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Measure remote to Firebase Analytics. All options from the MeasureFactory.
 */
public class FirebaseMeasure implements MeasureFactory.MeasureListener {

    private static final String TAG = "FirebaseMeasure";

    private Context mContext;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * FirebaseMeasure for sending measurements to Firebase Analytics.
     * @param context Context.
     */
    public FirebaseMeasure(Context context) {
        // Keeps the application context rather than the caller's context.
        mContext = context.getApplicationContext();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    /**
     * Nothing is needed at application start; the constructor already gets the analytics instance.
     */
    @Override
    public void onApplicationCreate(Application application) {}

    /**
     * Sends a screen view. Loads the contentTitles into placeholders in the stringtitle from the R file.
     * @param titleId Title of the screenview.
     * @param contentTitles (Content) Titles to be set as placeholders in the title.
     */
    @Override
    public void screenView(@StringRes int titleId, HashMap<String, String> contentTitles) {
        List<String> titles = MeasureFactory.getContentTitlesFromHashmap(contentTitles);

        // At most four titles are forwarded; any beyond the fourth are dropped.
        if (titles.size() == 0) onScreenView(titleId);
        else if (titles.size() == 1) onScreenView(titleId, titles.get(0));
        else if (titles.size() == 2) onScreenView(titleId, titles.get(0), titles.get(1));
        else if (titles.size() == 3) onScreenView(titleId, titles.get(0), titles.get(1), titles.get(2));
        else onScreenView(titleId, titles.get(0), titles.get(1), titles.get(2), titles.get(3));
    }

    /**
     * Sends a screen without any content titles.
     * @param titleId Title of the screenview.
     */
    @Override
    public void screenView(@StringRes int titleId) {
        onScreenView(titleId);
    }

    /**
     * Sends a screenview. The format of the code goes like this:
     * screenView(R.string.module_name_page_general, "page_name_general");
     *
     * @param titleId Title of the screenview.
     * @param contentTitles (Content) Titles to be set as placeholders in the title.
     */
    @Override
    public void screenView(@StringRes int titleId, String... contentTitles) {
        // The caller's array is passed on as-is, and onScreenView rewrites its entries in place.
        onScreenView(titleId, contentTitles);
    }

    /**
     * Sends a screenview.
     * @param titleId Title of the screenview.
     * @param contentTitles (Content) Titles to be set as placeholders in the title.
     */
    private void onScreenView(@StringRes int titleId, String... contentTitles) {
        // When not initialised, the measurement is logged and dropped instead of throwing.
        if (!isInitialised()) return;

        String pageTitle = "";
        if (contentTitles != null && contentTitles.length > 0) {
            // all the titles should be lower case without spaces (including empty space titles)
            for (int i = 0; i < contentTitles.length; i++) contentTitles[i] = makeLabel(contentTitles[i]);
            // Titles fill the resource placeholders after normalising, e.g. "My Page" becomes
            // "my_page".
            pageTitle = mContext.getString(titleId, (Object[]) contentTitles);
        } else pageTitle = mContext.getString(titleId);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
        // Screen views are logged as VIEW_ITEM with category "screen" and the formatted title as
        // the item name.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, pageTitle);

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    /**
     * Sends a ui interaction. The makeup is supposed to be
     * ui_interaction([BUTTON/SWITCH/CHECKBOX/CLICK], R.string.action_title)
     * @param type Type of the ui interaction.
     * @param action String resource of the action title.
     * @param additionalValues Additional values to be set as placeholders in the title.
     */
    @Override
    public void uiInteraction(int type, @StringRes int action, HashMap<String, String> additionalValues) {
        List<String> values = MeasureFactory.getContentTitlesFromHashmap(additionalValues);

        // At most four values are forwarded; any beyond the fourth are dropped.
        if (values.size() == 0) onUiInteraction(type, action);
        else if (values.size() == 1) onUiInteraction(type, action, values.get(0));
        else if (values.size() == 2) onUiInteraction(type, action, values.get(0), values.get(1));
        else if (values.size() == 3) onUiInteraction(type, action, values.get(0), values.get(1), values.get(2));
        else onUiInteraction(type, action, values.get(0), values.get(1), values.get(2), values.get(3));
    }

    /**
     * Sends a ui interaction without any additional values.
     * @param type Type of the ui interaction.
     * @param action String resource of the action title.
     */
    @Override
    public void uiInteraction (int type, @StringRes int action) {
        onUiInteraction(type, action);
    }

    /**
     * Sends a ui interaction. The makeup is supposed to be
     * ui_interaction([BUTTON/SWITCH/CHECKBOX/CLICK], R.string.action_title)
     * @param type Type of the ui interaction.
     * @param action String resource of the action title.
     * @param additionalValues Additional values to be set as placeholders in the title.
     */
    @Override
    public void uiInteraction (int type, @StringRes int action, String... additionalValues) {
        onUiInteraction(type, action, additionalValues);
    }

    /**
     * Sends a ui interaction. The makeup is supposed to be
     * ui_interaction([BUTTON/SWITCH/CHECKBOX/CLICK], R.string.action_title)
     * @param type Type of the ui interaction.
     * @param action String resource of the action title.
     * @param additionalValues Additional values to be set as placeholders in the title.
     */
    private void onUiInteraction (int type, @StringRes int action, String... additionalValues) {
        if (!isInitialised()) return;

        String eventLabel = "";
        // Without values, the action string is used as-is. With values, they are normalised in
        // place before formatting.
        if (additionalValues == null || additionalValues.length == 0) eventLabel = mContext.getString(action);
        else {
            // all the titles should be lower case without spaces (including empty space titles)
            for (int i = 0; i < additionalValues.length; i++) additionalValues[i] = makeLabel(additionalValues[i]);
            eventLabel = mContext.getString(action, (Object[]) additionalValues);
        }

        // map the interaction type to its action name
        String eventAction = "";
        // The five interaction types map to fixed action names. Any other code throws instead of
        // sending an event.
        switch (type) {
            case MeasureFactory.UI_INTERACTION_TYPE_BUTTON:      eventAction = "button";             break;
            case MeasureFactory.UI_INTERACTION_TYPE_SWITCH:      eventAction = "switch";             break;
            case MeasureFactory.UI_INTERACTION_TYPE_CHECKBOX:    eventAction = "checkbox";           break;
            case MeasureFactory.UI_INTERACTION_TYPE_CLICK:       eventAction = "click";              break;
            case MeasureFactory.UI_INTERACTION_TYPE_EVENT:       eventAction = "event";              break;
            default:                                throw new RuntimeException("Unknown UI_INTERACTION_TYPE " + type);
        }

        // sending event
        Bundle bundle = new Bundle();

        // Sent as the custom event "ga_event" with category, action and label keys.
        bundle.putString("category", "ui_action");
        bundle.putString("action", eventAction);
        bundle.putString("label", eventLabel);
        mFirebaseAnalytics.logEvent("ga_event", bundle);
    }

    /**
     * Properties are not sent to Firebase.
     */
    @Override
    public void properties (HashMap<String, String> properties) {
    }

    /**
     * Example: "Top Up Now" becomes "top_up_now". Locale.US keeps lower-casing independent of the
     * device locale. A null text throws.
     */
    private String makeLabel(String text) {
        return text.replace(" ", "_").toLowerCase(Locale.US);
    }

    private boolean isInitialised () {
        // True only when both the context and the analytics instance are set.
        if (mContext == null || mFirebaseAnalytics == null) Log.e(TAG, "Firebase Analytics seems not initialised, not sending measurement");
        else return true;
        return false;
    }
}
