/*
 * Holds the app's configuration, read once from Android string, string-array, integer and bool
 * resources into a single shared instance. getInstance builds it on the first call and returns the
 * same object after that, so the Context passed on later calls is ignored. Each getter returns the
 * stored value without touching resources again.
 */
package com.evvorix.lastdlib;

import android.content.Context;

import com.evvorix.loyaltyapp.R;

import java.util.Arrays;
import java.util.List;

public class Config {

    //region Private Members
    private static Config msInstance = null;

    /**
     * Each field is set once in the constructor and never reassigned after construction.
     */
    private String API_URL;
    private String API_VERSION;
    private String LOYALTY_URL;
    private String SIX_AUTH_URL;
    private String SHOP_URL;
    private String SHOP_VERSION;
    private String LOYALTY_VERSION;
    private String SENDER_ID;
    private String URL_SCHEME;
    private List<String> GEO_PLATFORM;
    private String VUFORIA_LICENCE_KEY;
    private String USER_AGREEMENTS_URL;
    private String PRIVACY_POLICY_URL;
    private String OPTIN;
    private String SUBSCRIPTION_ORIGIN;
	private int MIN_SIGN_UP_AGE;
	private int MAX_SIGN_UP_YEAR;
    private int ACCOUNT_ACTIVATION_BUTTON_DELAY;
    private boolean ACCOUNT_ACTIVATION_BUTTON_ENABLED;
    //endregion

    //region Initializer

    public static Config getInstance(Context context) {
        // Lazily creates the instance on first use; only the first caller's Context is used to
        // load values.
        if (null == msInstance) {
            msInstance = new Config(context);
        }

        return msInstance;
    }

    /**
     * Loads every value from resources at once, so a missing resource fails here rather than in a
     * getter.
     */
    protected Config(Context context) {
        API_URL = context.getString(R.string.API_URL);
        API_VERSION = context.getString(R.string.API_VERSION);

        LOYALTY_URL = context.getString(R.string.LOYALTY_URL);

        SIX_AUTH_URL = context.getString(R.string.SIX_AUTH_URL);

        SHOP_URL = context.getString(R.string.SHOP_URL);
        SHOP_VERSION = context.getString(R.string.SHOP_VERSION);

        LOYALTY_URL = context.getString(R.string.LOYALTY_URL);
        LOYALTY_VERSION = context.getString(R.string.LOYALTY_VERSION);

        SENDER_ID = context.getString(R.string.SENDER_ID);
        URL_SCHEME = context.getString(R.string.URL_SCHEME);

        // Arrays.asList gives a fixed-size list backed by the resource array: set works but add or
        // remove throws.
        GEO_PLATFORM = Arrays.asList(context.getResources().getStringArray(R.array.GEO_PLATFORM));

        VUFORIA_LICENCE_KEY = context.getString(R.string.VUFORIA_LICENCE_KEY);

        USER_AGREEMENTS_URL = context.getString(R.string.USER_AGREEMENTS_URL);
        PRIVACY_POLICY_URL = context.getString(R.string.PRIVACY_POLICY_URL);

        OPTIN = context.getString(R.string.OPTIN);

        SUBSCRIPTION_ORIGIN = context.getString(R.string.SUBSCRIPTION_ORIGIN);

        // These two values are stored as strings, so Integer.parseInt throws NumberFormatException
        // if a resource is not a plain integer.
        MIN_SIGN_UP_AGE = Integer.parseInt(context.getString(R.string.MIN_SIGN_UP_AGE));
        MAX_SIGN_UP_YEAR = Integer.parseInt(context.getString(R.string.MAX_SIGN_UP_YEAR));

        // Unlike the sign-up values, these come from typed integer and bool resources and need no
        // parsing.
        ACCOUNT_ACTIVATION_BUTTON_DELAY = context.getResources().getInteger(R.integer.ACCOUNT_ACTIVATION_BUTTON_DELAY);
        ACCOUNT_ACTIVATION_BUTTON_ENABLED = context.getResources().getBoolean(R.bool.ACCOUNT_ACTIVATION_BUTTON_ENABLED);
    }
    //endregion

    // region Public Members

    public String API_URL() {
        return API_URL;
    }

    public String API_VERSION() {
        return API_VERSION;
    }

    public String SIX_AUTH_URL() {
        return SIX_AUTH_URL;
    }

    public String SHOP_VERSION() {
        return SHOP_VERSION;
    }

    public String SHOP_URL() {
        return SHOP_URL;
    }

    public String LOYALTY_URL() {
        return LOYALTY_URL;
    }

    public String LOYALTY_VERSION() {
        return LOYALTY_VERSION;
    }

    public String SENDER_ID() {
        return SENDER_ID;
    }

    public String URL_SCHEME() {
        return URL_SCHEME;
    }

    /**
     * Returns the same list instance to every caller, so a set on it is seen by all users of
     * Config.
     */
    public List<String> GEO_PLATFORM() {
        return GEO_PLATFORM;
    }

    public String VUFORIA_LICENCE_KEY() {
        return VUFORIA_LICENCE_KEY;
    }

    public String USER_AGREEMENTS_URL() {
        return USER_AGREEMENTS_URL;
    }

    public String PRIVACY_POLICY_URL() {
        return PRIVACY_POLICY_URL;
    }

    public String OPTIN() {
        return OPTIN;
    }

    public String SUBSCRIPTION_ORIGIN() {
        return SUBSCRIPTION_ORIGIN;
    }

	public int MIN_SIGN_UP_AGE() {
		return MIN_SIGN_UP_AGE;
	}

	public int MAX_SIGN_UP_YEAR() {
		return MAX_SIGN_UP_YEAR;
	}

    public int ACCOUNT_ACTIVATION_BUTTON_DELAY() {
        return ACCOUNT_ACTIVATION_BUTTON_DELAY;
    }

    public boolean ACCOUNT_ACTIVATION_BUTTON_ENABLED() {
        return ACCOUNT_ACTIVATION_BUTTON_ENABLED;
    }

    //endregion
}
