/*
 * Shows a preference screen whose checkboxes mirror the SDK's location-updates flag and device
 * tags, and sends the user's toggles back to the SDK. onCreate writes the current SDK state into
 * the default shared preferences before inflating the screens, so each checkbox starts in the
 * device's real state. onResume and onPause bracket a logged session and keep the change listener
 * registered only while the screen is in front. onSharedPreferenceChanged maps each changed key to
 * enabling or disabling location updates, or to adding or removing one tag.
 */
package re.notifica.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.util.Log;

public class UserPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static final String TAG = UserPreferencesActivity.class.getSimpleName();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // The preference screen reads and writes the default preferences.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Clearing drops every stored key first, so a tag no longer on the device does not stay
        // checked from an earlier visit.
        editor.clear();
        editor.putBoolean("pref_key_location_updates", Notificare.shared().isLocationUpdatesEnabled());
        
        for (String tag : Notificare.shared().getDeviceTags()) {
        	// Only tags the device already has are written, always as true, under the key
        	// "pref_key_" plus the tag name.
        	editor.putBoolean("pref_key_" + tag, true);
        }
        
        // commit it
        editor.commit();
        
		// A value of 0 means no app screen is set; when one is set, it is placed above the SDK's
		// own preferences.
		if (Notificare.shared().getUserPreferencesResource() != 0) {
			addPreferencesFromResource(Notificare.shared().getUserPreferencesResource());
		}
		
		addPreferencesFromResource(R.xml.notificare_preferences);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		
		Notificare.shared().getEventLogger().logStartSession();
		
		// Setup listener for preference edit
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		
		Notificare.shared().getEventLogger().logEndSession();
		// Unregister to avoid leaks
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
		Log.d(TAG, "preferences changed for " + key);
		// This is tested before the prefix branch because the location key also starts with
		// "pref_key_".
		if (key.equals("pref_key_location_updates")) {
			if (sharedPreferences.getBoolean(key, false)) {
				Notificare.shared().enableLocationUpdates();
			} else {
				Notificare.shared().disableLocationUpdates();
			}
		} else if (key.startsWith("pref_key_")) {
			// 9 is the length of "pref_key_", so for example "pref_key_news" gives the tag "news".
			final String tag = key.substring(9);
			if (sharedPreferences.getBoolean(key, false)) {
				// addDeviceTags takes a list, so the single tag is wrapped in a one-item list.
				ArrayList<String> tagList = new ArrayList<String>(1);
				tagList.add(tag);
				Notificare.shared().addDeviceTags(tagList, new NotificareCallback<Boolean>() {
					@Override
					public void onSuccess(Boolean result) {
						Log.d(TAG, "tag " + tag + " added");
					}

					@Override
					public void onError(NotificareError e) {
						Log.e(TAG, "error adding tag: " + e.getMessage(), e);
					}});
			} else {
				Notificare.shared().removeDeviceTag(tag, new NotificareCallback<Boolean>() {
					@Override
					public void onSuccess(Boolean result) {
						Log.d(TAG, "tag " + tag + " removed");
					}

					@Override
					public void onError(NotificareError e) {
						Log.e(TAG, "error removing tag: " + e.getMessage(), e);
					}});
			}
		}
	}

}
