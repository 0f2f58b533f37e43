/*
 * Forwards screen views, selected UI events and user properties to Firebase Analytics as a
 * MeasureFactory listener. The HashMap screenView builds one "screenOpen" event bundle from three
 * sources: the caller's params without contentTitle keys, fixed app values from string resources,
 * and the installed version name. A chain of private helpers then derives screenName, screenId,
 * screenInstanceId and screenHierarchy and fills empty defaults. Those helpers share the bundle
 * and read each other's output, so they must run in the order screenView calls them. Values sent
 * by screenView and uiInteraction pass through shortenString, which caps them at 100 characters.
 */
package com.evvorix.fcframework.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evvorix.fcframework.FcApplication;
import com.evvorix.fcframework.R;
import com.evvorix.stdlib.MeasureFactory;

import java.util.HashMap;
import java.util.Map;

public class FcAppTaggingMeasure implements MeasureFactory.MeasureListener {
    private static final String TAG = FcAppTaggingMeasure.class.getSimpleName();
    private static final String EVENT_SCREEN_OPEN  = "screenOpen";

    /**
     * Both fields are set once in the constructor; isInitialised checks them before screenView or
     * uiInteraction sends anything.
     */
    private Context mContext;
    private FirebaseAnalytics mFirebaseAnalytics;

    public FcAppTaggingMeasure(Context context){
        mContext = context.getApplicationContext();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }


    /**
     * This hook and the plain and varargs overloads below do nothing; only the HashMap overloads
     * and properties send data.
     */
    @Override
    public void onApplicationCreate(Application application) {

    }

    @Override
    public void screenView(int tagCode) {

    }

    @Override
    public void screenView(int tagCode, String... params) {

    }

    @Override
    public void screenView(int tagCode, HashMap<String, String> params) {
        if(!isInitialised()) return;
        // don't send event to GA if there is no screenCategory1 keys
        if(!params.containsKey("screenCategory1")) return;
        Bundle bundle = new Bundle();
        // A key is dropped if it contains contentTitle anywhere in its name; every other value is
        // copied and capped at 100 characters.
        for(Map.Entry<String, String> item: params.entrySet()) {
            if (item.getKey().contains("contentTitle")) continue;
            bundle.putString(item.getKey(), shortenString(item.getValue()));
        }
        // The fixed values are written after the caller's entries, so they replace any caller key
        // with the same name; concatenateScreenId later reads screenBrand from here.
        bundle.putString("version", mContext.getString(R.string.app_tagging_version));
        bundle.putString("appName", mContext.getString(R.string.app_tagging_appName));
        bundle.putString("screenBrand", mContext.getString(R.string.app_tagging_screenBrand));
        bundle.putString("productCategory", mContext.getString(R.string.app_tagging_productCategory));
        bundle.putString("screenCountry", mContext.getString(R.string.app_tagging_screenCountry));
        bundle.putString("screenLanguage", mContext.getString(R.string.app_tagging_screenLanguage));
        bundle.putString("screenSource", mContext.getString(R.string.app_tagging_screenSource));
        // If the package lookup fails, the event is still sent, just without app_version.
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            bundle.putString("app_version", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Order matters: screenId is built from screenName, and screenInstanceId is built from
        // screenId.
        concatenateScreenName(bundle);
        concatenateScreenId(bundle);
        concatenateScreenInstanceId(bundle);
        concatenateHierarchy(bundle);
        concatcontentValues(bundle);
        concatProductCategories(bundle);
        mFirebaseAnalytics.logEvent(EVENT_SCREEN_OPEN, bundle);
    }



    @Override
    public void uiInteraction(int tagCode, int resourceActionName) {

    }

    @Override
    public void uiInteraction(int tagCode, int resourceActionName, String... params) {

    }

    @Override
    public void uiInteraction(int tagCode, int resourceActionName, HashMap<String, String> params) {
        if(!isInitialised()) return;
        // Only event interactions with one of the listed event resources are forwarded; anything
        // else returns silently.
        if(tagCode != MeasureFactory.UI_INTERACTION_TYPE_EVENT) return;
        if(resourceActionName != R.string.app_tagging_ga_event &&
                resourceActionName != R.string.app_tagging_view_item &&
                resourceActionName != R.string.app_tagging_view_item_list &&
                resourceActionName != R.string.app_tagging_add_to_cart &&
                resourceActionName != R.string.app_tagging_begin_checkout &&
                resourceActionName != R.string.app_tagging_checkout_progress &&
                resourceActionName != R.string.app_tagging_ecommerce_purchase) return;
        // Unlike screenView, there is no contentTitle filtering and no fixed keys: the bundle
        // holds exactly the caller's params, each value capped at 100 characters, and the event
        // name is the resource's text.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> item: params.entrySet()) {
            bundle.putString(item.getKey(), shortenString(item.getValue()));
        }
        String eventName = mContext.getString(resourceActionName);
        mFirebaseAnalytics.logEvent(eventName, bundle);

    }

    /**
     * Each entry is set as a Firebase user property with its value as given, without passing
     * through shortenString.
     */
    @Override
    public void properties(HashMap<String, String> params) {
        for(Map.Entry<String, String> item: params.entrySet()){
            mFirebaseAnalytics.setUserProperty(item.getKey(), item.getValue());
        }

    }

    private void concatenateScreenName(Bundle bundle){
        String part3 = "", part2 = "", part1 = "";
        if (bundle.containsKey("screenCategory3")){
            part3 = bundle.getString("screenCategory3");
        }
        if (bundle.containsKey("screenCategory2")){
            part2 = bundle.getString("screenCategory2");
        }
        if (bundle.containsKey("screenCategory1")){
            part1 = bundle.getString("screenCategory1");
        }
        // With only screenCategory2 "Shop" and screenCategory1 "Home", this gives "_Shop_Home";
        // with only screenCategory1 it gives "__Home".
        String screenName = String.format("%s_%s_%s", part3.trim(), part2.trim(), part1.trim());
        // remove the underscores at the leading position of the string
        for (int i = 0; i < 2; i++) {
            // The loop strips at most two underscores, one per possible empty slot, so "__Home"
            // becomes "Home" and "_Shop_Home" becomes "Shop_Home".
            if(screenName.startsWith("_")){
                screenName = screenName.substring(1);
            }
        }
        bundle.putString("screenName", shortenString(screenName));
    }

    /**
     * Appends the brand from the resource string, so "Shop_Home" with brand "B" gives
     * "Shop_Home_B"; this must run after concatenateScreenName.
     */
    private void concatenateScreenId(Bundle bundle){
        String brand = bundle.getString("screenBrand");
        bundle.putString("screenId",
                shortenString(String.format("%s_%s", bundle.getString("screenName"), brand)));
    }

    /**
     * Casts the application context to FcApplication. Only the flavour name "_production" yields
     * the PROD suffix and every other flavour yields STG, e.g. "Shop_Home_B_PROD".
     */
    private void concatenateScreenInstanceId(Bundle bundle){
        FcApplication fcApplication = ((FcApplication) mContext.getApplicationContext());
        String flavorName = fcApplication.buildFlavor();


        if(flavorName.equals("_production")){
            bundle.putString("screenInstanceId",
                    shortenString(String.format("%s_%s", bundle.getString("screenId"), "PROD")));
        }else {
            bundle.putString("screenInstanceId",
                    shortenString(String.format("%s_%s", bundle.getString("screenId"), "STG")));
        }
    }

    /**
     * The level is the deepest category key present: screenCategory3 beats screenCategory2, and
     * anything else, including screenCategory1 alone, gives Level1.
     */
    private void concatenateHierarchy(Bundle bundle){
        if(bundle.containsKey("screenCategory3")){
            bundle.putString("screenHierarchy", shortenString("Level3"));
        }else if(bundle.containsKey("screenCategory2")){
            bundle.putString("screenHierarchy", shortenString("Level2"));
        }else {
            bundle.putString("screenHierarchy", shortenString("Level1"));
        }
    }

    /**
     * Keeps contentValue1 to 3 in every screenOpen event, using empty strings when the caller sent
     * none.
     */
    private void concatcontentValues(Bundle bundle) {
        if(!bundle.containsKey("contentValue1")){
            bundle.putString("contentValue1", "");
        }
        if(!bundle.containsKey("contentValue2")){
            bundle.putString("contentValue2", "");
        }
        if(!bundle.containsKey("contentValue3")){
            bundle.putString("contentValue3", "");
        }
    }

    /**
     * Same as the content values: productCategory1 to 3 are always present, empty when missing.
     */
    private void concatProductCategories(Bundle bundle) {
        if(!bundle.containsKey("productCategory1")){
            bundle.putString("productCategory1", "");
        }
        if(!bundle.containsKey("productCategory2")){
            bundle.putString("productCategory2", "");
        }
        if(!bundle.containsKey("productCategory3")){
            bundle.putString("productCategory3", "");
        }
    }

    /**
     * Logs and returns false when either field is null, which makes screenView and uiInteraction
     * return without sending.
     */
    private boolean isInitialised(){
        if(mContext == null || mFirebaseAnalytics == null){
            Log.e(TAG, "Firebase Analytics seems not initialised, not sending measurement");
            return false;
        }
        return true;
    }

    /**
     * Keeps only the first 100 characters, so a 150-character value keeps characters 0 to 99; null
     * and shorter strings come back unchanged.
     */
    private String shortenString(String text){
        if(text != null && text.length() > 100){
            text = text.substring(0, 100);
        }
        return text;
    }

}
