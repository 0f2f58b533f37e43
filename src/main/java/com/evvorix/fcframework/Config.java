/*
 * Process-wide settings holder that reads the app's server URLs, versions, contact details and
 * newsletter key from string resources once, on top of whatever its base class loads. getInstance
 * builds the single instance lazily and returns it to every later caller. Each accessor only
 * returns the value captured at construction.
 */
package com.evvorix.fcframework;

import android.content.Context;

public class Config extends com.evvorix.lastdlib.Config {

    private String FC_URL;
    private String FC_VERSION;
    private String FC_NEWSLETTER_PLATFORM;
    private String ASSORTMENT_URL;
    private String ASSORTMENT_VERSION;
    private String CONTACT_URL_EUROSPAREN;
    private String CONTACT_URL_ASSORTMENT;
    private String CONTACT_PHONE;
    private String CASHBACK_SHARE_URL;


    /**
     * Shared by all callers; once set, it is never replaced.
     */
    private static Config msInstance;

    static public Config getInstance(Context context) {
        // Only the first caller's context is used; later contexts are ignored, and resource values
        // are not reread after a locale change.
        if (msInstance == null) {
            msInstance = new Config(context);
        }
        return msInstance;
    }

    protected Config(Context context) {
        super(context);
        this.FC_URL = context.getString(R.string.FC_URL);
        this.FC_VERSION = context.getString(R.string.FC_VERSION);
        this.FC_NEWSLETTER_PLATFORM = context.getString(R.string.FC_NEWSLETTER_PLATFORM);
        this.ASSORTMENT_URL = context.getString(R.string.ASSORTMENT_URL);
        this.ASSORTMENT_VERSION = context.getString(R.string.ASSORTMENT_VERSION);
        this.CONTACT_URL_EUROSPAREN = context.getString(R.string.CONTACT_URL_EUROSPAREN);
        this.CONTACT_URL_ASSORTMENT = context.getString(R.string.CONTACT_URL_ASSORTMENT);
        this.CONTACT_PHONE = context.getString(R.string.CONTACT_PHONE);
        this.CASHBACK_SHARE_URL = context.getString(R.string.CASHBACK_SHARE_URL);
    }

    public String FC_URL() {
        return FC_URL;
    }

    public String FC_VERSION() {
        return FC_VERSION;
    }

    public String ASSORTMENT_URL() {
        return ASSORTMENT_URL;
    }

    public String ASSORTMENT_VERSION() {
        return ASSORTMENT_VERSION;
    }

    public String CONTACT_URL_EUROSPAREN() {
        return CONTACT_URL_EUROSPAREN;
    }

    public String CONTACT_URL_ASSORTMENT() {
        return CONTACT_URL_ASSORTMENT;
    }

    public String CONTACT_PHONE() { return CONTACT_PHONE; }

    /**
     * Its value serves as a property key in CreateAccountFragment.createUser.
     */
    public String FC_NEWSLETTER_PLAFORM() { return FC_NEWSLETTER_PLATFORM; }

    public String CASHBACK_SHARE_URL() {
        return CASHBACK_SHARE_URL;
    }
}
