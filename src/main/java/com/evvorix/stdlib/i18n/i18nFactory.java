/*
 * Chooses and records the app's UI locale. The allowed locale codes and country codes are read
 * from resource arrays once per process, saved as JSON strings in the "I18N" shared preferences,
 * and read back and filtered on each query. onAttach loads those lists, then returns a context
 * whose configuration uses the chosen locale. getCurrentLocale keeps the system locale if it is
 * allowed or if no list is set, and otherwise falls back to the first allowed entry. setLocale and
 * forceLocale store a choice that getCurrentStringLocale later reads.
 */
package com.evvorix.stdlib.i18n;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.evvorix.stdlib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class i18nFactory {
    /**
     * Static caches of the resource arrays; they stay null until updateLocalesFromConfig first
     * runs, and being non-null afterwards is what limits the resource read and preference write to
     * once per process.
     */
    private static List<String> mAvailableLocales;
    private static List<String> mAvailableCountries;
    private static String PREF_NAME = "I18N";
    private static String PREF_NAME_LOCALE = "I18N_LOCALE";
    private static String PREF_NAME_LOCALES = "I18N_AVAILABLE_LOCALES";
    private static String PREF_NAME_COUNTRIES = "I18N_AVAILABLE_COUNTRIES";
    protected static String TAG = "i18nFactory";

    /**
     * The lists are loaded first so that getCurrentLocale filters against them. On API 17 and
     * above a new configuration context is returned, which callers must use; below that, the given
     * context's resources are updated in place and the same context is returned.
     */
    public static Context onAttach(Context baseContext) {
        updateLocalesFromConfig(baseContext);
        Locale currentLocale = getCurrentLocale(baseContext);
        if (currentLocale == null) {
            return baseContext;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return setSystemLocale(baseContext, currentLocale);
            } else {
                return setSystemLocaleLegacy(baseContext, currentLocale);
            }
        }
    }

    private static Locale getSystemLocaleLegacy(Configuration config) {
        return config.locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Locale getSystemLocale(Configuration config) {
        return config.getLocales().get(0);
    }

    private static Context setSystemLocaleLegacy(Context context, Locale locale) {
        // This changes the process-wide default Locale as well, so formatting that uses
        // Locale.getDefault follows the chosen locale too.
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration,
                resources.getDisplayMetrics());

        return context;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static Context setSystemLocale(Context context, Locale locale) {
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        context = context.createConfigurationContext(configuration);

        return context;
    }

    /**
     * getCurrentLocale already falls back to the first allowed entry. For example, with the list
     * [en, de_DE] and system locale fr_FR it returns Locale("en"), whose string "en" is in the
     * list, so "en" is saved.
     */
    public static void setLocale(Context context) {
        if (getAvailableLocales(context).size() > 0) {
            if (getAvailableLocales(context).contains(getCurrentLocale(context).toString())) {
                forceLocale(getCurrentLocale(context).toString(), context);
            } else {
                forceLocale(getAvailableLocales(context).get(0), context);
            }
        } else {
            Log.d(TAG, "No available locales set. Using default locale.");
        }
    }

    /**
     * Only codes present in the filtered list are saved; anything else is logged and ignored.
     * Saving does not change the configuration: the value is read through getCurrentStringLocale,
     * for example by the URL rewriter in RequestManager.
     */
    public static void forceLocale(String locale, Context context) {
        if (getAvailableLocales(context).size() > 0) {
            if (getAvailableLocales(context).contains(locale)) {
                SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                prefs.edit().putString(PREF_NAME_LOCALE, locale).apply();
            } else {
                Log.d(TAG, "Locale not available. Using default locale.");
            }
        } else {
            Log.d(TAG, "No available locales set. Using default locale.");
        }
    }

    /**
     * Uses the same selection as getCurrentLocale but returns only the language part: a fallback
     * entry "pt_BR" gives "pt".
     */
    public static String getCurrentLanguage(Context context) {
        Configuration config = context.getResources().getConfiguration();
        Locale mLocale;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mLocale = getSystemLocale(config);
        } else {
            mLocale = getSystemLocaleLegacy(config);
        }

        // An empty list means there is no restriction, so the system locale is kept as it is.
        if (getAvailableLocales(context).size() == 0 || getAvailableLocales(context).contains(mLocale.toString())) {
            return mLocale.getLanguage();
        } else {
            String firstLanguage = getAvailableLocales(context).get(0);
            // Splitting on the underscore turns "de_DE" into language "de" and country "DE", and
            // "en" into a language-only Locale.
            String[] parts = firstLanguage.split("_");
            Locale loc = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
            return loc.getLanguage();
        }
    }

    public static Locale getCurrentLocale(Context context) {
        Configuration config = context.getResources().getConfiguration();
        Locale mLocale;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mLocale = getSystemLocale(config);
        } else {
            mLocale = getSystemLocaleLegacy(config);
        }

        if (getAvailableLocales(context).size() == 0 || getAvailableLocales(context).contains(mLocale.toString())) {
            return mLocale;
        } else {
            String firstLanguage = getAvailableLocales(context).get(0);
            String[] parts = firstLanguage.split("_");
            return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        }
    }

    public static String getCurrentStringLocale(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns null until forceLocale or setLocale has stored a value.
        return prefs.getString(PREF_NAME_LOCALE, null);
    }

    private static void setAvailableLocales(List<String> availableLocales, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The raw array is stored without validation; filtering happens on read. setLocale then
        // runs at once, and it sees the new list because apply updates the in-memory preferences
        // immediately.
        JSONArray jsonArray = new JSONArray(availableLocales);
        prefs.edit().putString(PREF_NAME_LOCALES, jsonArray.toString()).apply();

        setLocale(context);
    }

    /**
     * Each call parses the stored JSON again. Malformed JSON yields an empty list, and entries in
     * the wrong format are dropped: ["en","de_DE","eng","fr-FR"] gives [en, de_DE].
     */
    public static ArrayList<String> getAvailableLocales(Context context) {
        ArrayList<String> availableLocales = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(prefs.getString(PREF_NAME_LOCALES, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    String locale = (String) jsonArray.get(i);
                    if (validateLocale(locale)) {
                        availableLocales.add(locale);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return availableLocales;
    }

    public static void updateConfiguration(Context context) {
        setLocale(context);
    }

    /**
     * Accepts two lowercase letters, optionally followed by an underscore and two letters of
     * either case: "en" and "de_DE" pass, while "EN", "en-US" and "eng" fail.
     */
    private static boolean validateLocale(String locale) {
        return locale.matches("^[a-z]{2}$")
                || locale.matches("^[a-z]{2}_[a-zA-Z]{2}$");
    }

    private static void setAvailableCountries(List<String> availableCountries, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        JSONArray jsonArray = new JSONArray(availableCountries);
        prefs.edit().putString(PREF_NAME_COUNTRIES, jsonArray.toString()).apply();
    }

    public static ArrayList<String> getAvailableCountries(Context context) {
        ArrayList<String> availableCountries = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(prefs.getString(PREF_NAME_COUNTRIES, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    String country = (String) jsonArray.get(i);
                    // Country codes are kept as stored, with no format check, unlike locales.
                    availableCountries.add(country);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return availableCountries;
    }

    /**
     * Runs its body only while the static fields are null, so on the first call in each process it
     * overwrites the saved lists with the resource arrays, and later calls change nothing.
     */
    private static void updateLocalesFromConfig(Context context) {
        if (mAvailableLocales == null) {
            mAvailableLocales = Arrays.asList(context.getResources().getStringArray(R.array.AVAILABLE_LOCALES));
            setAvailableLocales(mAvailableLocales, context);
        }

        if (mAvailableCountries == null) {
            mAvailableCountries = Arrays.asList(context.getResources().getStringArray(R.array.AVAILABLE_COUNTRIES));
            setAvailableCountries(mAvailableCountries, context);
        }
    }

    public static String getLocalizedCountry(String countryCode, Context context) {
        // A Locale with an empty language carries only the country, whose name is then shown in
        // the current locale: "DE" with current locale en gives "Germany".
        Locale locale = new Locale("", countryCode);
        return locale.getDisplayCountry(i18nFactory.getCurrentLocale(context));
    }
}
