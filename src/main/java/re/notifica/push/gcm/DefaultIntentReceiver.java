package re.notifica.push.gcm;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.NotificarePassbookManager;
import re.notifica.action.Callback;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareAttachment;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareContent;
import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;
import re.notifica.model.NotificareRegion;
import re.notifica.model.NotificareSystemNotification;
import re.notifica.passbook.Passbook;
import re.notifica.util.AssetLoader;
import re.notifica.util.ISODateFormatter;
import re.notifica.util.Log;

public class DefaultIntentReceiver extends BaseIntentReceiver{

	private static final String TAG = DefaultIntentReceiver.class.getSimpleName();

	/**
	 * 
	 * ###############################
	 * ########## HELPERS ############
	 * ###############################
	 * 
	 */

	/**
	 * Launches the main Activity with a services error intent
	 * @param errorCode the error code
	 */
	protected void launchMainActivityWithErrorIntent(int errorCode) {
		// getLaunchIntentForPackage returns null when the app has no launcher activity. In that
		// case the error is silently dropped.
		PackageManager pm = Notificare.shared().getApplicationContext().getPackageManager();
	    Intent launchIntent = pm.getLaunchIntentForPackage(Notificare.shared().getApplicationContext().getPackageName());
	    if(launchIntent != null) {
	    	launchIntent.setAction("re.notifica.intent.action.ServicesError");
	    	launchIntent.putExtra("re.notifica.intent.extra.ErrorCode", errorCode);
			Notificare.shared().getApplicationContext().startActivity(launchIntent);
	    }
	}
	
	
	/**
	 * ###############################
	 * ########## RECEIVERS ##########
	 * ###############################
	 */

	/* ###### DEFAULTS ###### */

	/**
	 * The Notificare backend was reachable<br>
	 * You can enable/disable notifications and location updates here,
	 * as well as make other server calls using the SDK
	 */
	@Override
	public void onReady() {
		// make the current device recognizable by enabling notifications
        Notificare.shared().enableNotifications();

        // re-enable location updates, if appropriate
        if (Notificare.shared().isLocationUpdatesEnabled()) {
            // Called again on every ready event while the enabled flag is set, so updates resume
            // once the backend is reachable.
            Notificare.shared().enableLocationUpdates();
        }
	}
	
	
	/**
	 * Received a Notification from Notificare's Backend.
	 * If you wish to handle the received notification differently, or if the default
	 * Notificare alerts are not shown for some reason, overwrite this method
	 * 
	 * @param message	Notification message
	 * @param notificationId	Notification ID
	 * @param inboxItemId	Notification Inbox ID
	 * @param extras	Additional information of the notification
	 */
	@Override
	public void onNotificationReceived(String message, String notificationId, String inboxItemId, Bundle extras) {
		Log.i(TAG, "Notification received");

		Notificare.shared().getEventLogger().logReceiveNotification(notificationId);
		
		// Only the exact string "1" shows a local alert. A missing key, or any other value such as
		// "true", still updates the inbox but shows nothing and reports no received event.
		final boolean shouldNotify = extras.getString("re.notifica.intent.extra.Notify") != null && extras.getString("re.notifica.intent.extra.Notify").equals("1");
		
		// add a temp notification to the inbox, although it has no content
		NotificareNotification notification = null;
		// Builds a placeholder inbox entry from the payload alone, marked "partial", so the item
		// is in the inbox before the remote fetch returns. If the JSON cannot be built,
		// notification stays null and the error path below reports no received event.
		try {
			JSONObject notObj = new JSONObject();
			notObj.put("_id", extras.getString("re.notifica.intent.extra.OriginalId"));
			notObj.put("time", ISODateFormatter.format(new Date()));
			notObj.put("message", message);
			
			if (extras.containsKey("re.notifica.intent.extra.AlertTitle")) {
				notObj.put("title", extras.getString("re.notifica.intent.extra.AlertTitle"));
			}
			if (extras.containsKey("re.notifica.intent.extra.AlertSubtitle")) {
				notObj.put("subtitle", extras.getString("re.notifica.intent.extra.AlertSubtitle"));
			}
			
			notObj.put("partial", true);
			
			notification = new NotificareNotification(notObj);
			
			addToInbox(new NotificareInboxItem(inboxItemId, notification, false));
		} catch (JSONException e) {
			Log.w(TAG, "could not add notification to inbox");
		}
		

		final String fInboxItemId = inboxItemId;
		final Bundle fExtras = extras;
		// Anonymous callbacks can only capture effectively final locals, so these copies carry the
		// values into the async fetch.
		final NotificareNotification fallbackNot = notification;
		
		// fetch remote notification to check for attachment etc.
		Notificare.shared().fetchNotification(notificationId, new NotificareCallback<NotificareNotification>() {
			
			@Override
			public void onSuccess(final NotificareNotification result) {
				
				// A null result leaves the partial placeholder in the inbox and shows no alert.
				if (result != null) {

					// Re-adds the item under the same inbox id, now with the fetched content
					// instead of the partial placeholder. This happens whether or not an alert is
					// shown.
					addToInbox(new NotificareInboxItem(fInboxItemId, result, false));
					
					if (shouldNotify) {
						// generate notification
						if (result.getAttachments() != null && result.getAttachments().size() > 0) {
							// Only the first attachment is used as the alert image. If it fails to
							// load, the alert is still shown without an image rather than dropped.
							AssetLoader.loadImage(((NotificareAttachment) result.getAttachments().get(0)).getUri(), new NotificareCallback<Bitmap>() {
								
								@Override
								public void onSuccess(Bitmap logo) {
									generateNotification(result, fInboxItemId, fExtras, logo);
								}
	
								@Override
								public void onError(NotificareError e) {
									generateNotification(result, fInboxItemId, fExtras);
								}
							});
						} else {
							generateNotification(result, fInboxItemId, fExtras);
						}
						
						// report received notification for analytics
						Notificare.shared().onNotificationReceived(result);
					}
				}
			}
			
			@Override
			public void onError(NotificareError e) {
				Log.e(TAG, "Error fetching notification", e);

				// generate a notification with the content in the payload (will not be on the inbox)
				if (shouldNotify) {
					// No notification object is passed, so the alert is built from the payload
					// extras only.
					generateNotification(null, fInboxItemId, fExtras);
					
					// report received notification for analytics
					if (fallbackNot != null) {
						// Null when the placeholder could not be built, in which case no received
						// event is reported.
						Notificare.shared().onNotificationReceived(fallbackNot);
					}
				}
			}
		});
	}
	
	
	/**
	 * Received a system notification from Notificare's Backend.
	 * You can override this method to update cached files etc.<br>
	 * Make sure to perform intensive/blocking tasks asynchronously!
	 * 
	 * @param type	type of system notification (specific keys in {@link NotificareSystemNotification}) 
	 * @param extra	not used
	 */
	@Override
	public void onSystemNotificationReceived(String type, Bundle extra){
		// The type is dereferenced directly, so a null type throws here.
		if (type.equals(NotificareSystemNotification.TYPE_APPLICATION_INFO)) {
			Log.i(TAG, "Received application info system notification");
			Notificare.shared().refresh();
		} else if (type.equals(NotificareSystemNotification.TYPE_PASSBOOK)) {
			Log.i(TAG, "Received passbook system notification");
			Notificare.shared().getPassbookManager().refresh();
		} else {
			Log.w(TAG, "Received unknown system notification, type " + type);
		}
	}
	
	
	/**
	 * A notification was opened, handle in a custom way<br>
	 * Please call the {@link #onNotificationOpenRegistered} method if you process this!<br>
	 * Please also take care NOT to grab the current activity :)
	 * 
	 * @param message	Notification message
	 * @param notificationId	Notification ID
	 * @param inboxItemId	Notification Inbox ID
	 * @param extras	Additional information of the notification
	 */
	@Override
	public void onNotificationOpened(String message, final String notificationId, final String inboxItemId, Bundle extras) {
		Log.i(TAG, "Notification opened");

		NotificareAction action = extras.getParcelable("re.notifica.intent.extra.Action");
		NotificareNotification notification = extras.getParcelable("re.notifica.intent.extra.Notification");
		CharSequence replyText = extras.getCharSequence("re.notifica.intent.extra.TextReply");
		
		// Handled inline only for a callback action that needs no camera and either needs no
		// keyboard or already carries the reply text. Anything else, including a callback that
		// still needs input, falls through to the open handling below.
		if (action != null && notification != null && action.getType().equals(NotificareAction.ACTION_TYPE_CALLBACK) && !action.getCamera() && (!action.getKeyboard() || replyText != null)) {
			// a callback action that needs neither the camera nor further keyboard input is handled right here
			try {
				Callback callback = new Callback(null, notification, action);
				callback.setReplyText(replyText);
				callback.handleAction(new NotificareCallback<NotificarePendingResult>() {
					
					@Override
					public void onSuccess(NotificarePendingResult result) {
						Log.i(TAG, "action handled successfully");
						// Open events and inbox marking happen only after the action succeeds. On
						// error nothing is logged as opened and the item stays unread.
						Notificare.shared().getEventLogger().logOpenNotificationInfluenced(notificationId);
						Notificare.shared().getEventLogger().logOpenNotification(notificationId);
						if (inboxItemId != null) {
							Notificare.shared().getInboxManager().markItem(inboxItemId);
						}
					}
					
					@Override
					public void onError(NotificareError e) {
						Log.e(TAG, "error handling action", e);
					}
				});
			} catch (Exception e) {
				Log.e(TAG, "error instantiating Action Handler", e);
			}
		} else if (notification != null) {
			// otherwise we'll handle the open notification here
			Notificare.shared().getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			
			if (notification.getType().equals(NotificareNotification.TYPE_URL_SCHEME)) {
				// handle an URL scheme type here (to prevent launching of the activity below)
				
				List<NotificareContent> urlContent = notification.getContent("re.notifica.content.URL");
				
				// With no URL content, the default activity is launched and no open event is
				// logged and no inbox item is marked.
				if (urlContent.size() > 0) {
					// The first URL content's data must be a String. Otherwise the cast throws
					// here, outside any try.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) urlContent.get(0).getData()));
					browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					 | Intent.FLAG_ACTIVITY_CLEAR_TOP
	                 | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					
					
					// first try to resolve the intent within this app
					browserIntent.setPackage(Notificare.shared().getApplicationContext().getPackageName());
					
					// check if such an activity exists
					if (browserIntent.resolveActivity(Notificare.shared().getApplicationContext().getPackageManager()) != null) {

						// start the activity within this app
						Notificare.shared().getApplicationContext().startActivity(browserIntent);
						// Counted as an influenced open only when an activity inside this app
						// handled the URL.
						Notificare.shared().getEventLogger().logOpenNotificationInfluenced(notificationId);
					} else {

						// start a regular activity by removing the custom package name
						browserIntent.setPackage(null);
						
						// check if an activity exists and start
						if (browserIntent.resolveActivity(Notificare.shared().getApplicationContext().getPackageManager()) != null) {
							Notificare.shared().getApplicationContext().startActivity(browserIntent);
						}
						
					}
					
					Notificare.shared().getEventLogger().logOpenNotification(notificationId);
					onNotificationOpenRegistered(notification, false);
					
					if (inboxItemId != null) {
						Notificare.shared().getInboxManager().markItem(inboxItemId);
					}
				} else {
					// no URL, launch the default activity
					launchDefaultActivity();
				}
			} else {
				// create the intent for the NotificationOpen activity
				Intent notificationOpenIntent = new Intent()
					.setAction("re.notifica.intent.action.NotificationOpened")
					.putExtras(extras)
					.putExtra("re.notifica.intent.extra.DisplayMessage", Notificare.shared().getDisplayMessage())
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
					.setPackage(Notificare.shared().getApplicationContext().getPackageName());
				
				// When this returns false, the intent goes to handleCustomOpenNotification instead
				// of the SDK's own handling.
				boolean shouldHandle = shouldHandleNotification(notificationOpenIntent);
				
    			if (shouldHandle) {
    				
    				// check if this notification should be handled by us
    				if (notification.hasKnownType() && !notification.getType().equals(NotificareNotification.TYPE_NONE)) {
    					// special types handled by notificare handled here
    					
    					if (NotificarePassbookManager.isNotificarePassbook(notification)) {
    						
    						try {
								// The pass id is taken as the last path segment of the first
								// content's URL. For example, ".../pass/abc123" gives "abc123".
								// Empty content or non-string data throws and is caught below, and
								// then no open event is logged.
								String pbUrl = (String) ((NotificareContent) notification.getContent().get(0)).getData();
								String[] split = pbUrl.split("/");
								String id = split[split.length - 1];
    						
	    						Notificare.shared().getPassbookManager().open(id);
	    						
	    						Notificare.shared().getEventLogger().logOpenNotificationInfluenced(notificationId);
	    						Notificare.shared().getEventLogger().logOpenNotification(notificationId);
								onNotificationOpenRegistered(notification, true);
	    						if (inboxItemId != null) {
	    							Notificare.shared().getInboxManager().markItem(inboxItemId);
	    						}
	    						
	    					} catch (Exception e) {
								Log.e(TAG, "Couldn't parse Passbook ID", e);
							}
    						
    					} else {
    						
	    					// handle default notification here
	    					handleDefaultOpenNotification(notificationOpenIntent);
    					}
    					
    				} else {
    					
    					// shouldHandle = true, but it is a custom type or none type
    					
    					Log.w(TAG, "Notification opened that will not be handled by this SDK");
    					
    					// Custom and none types still launch the app and count as opened and read,
    					// so analytics stay consistent with handled types.
    					launchDefaultActivity();
    					
    					Notificare.shared().getEventLogger().logOpenNotification(notificationId);
    					Notificare.shared().getEventLogger().logOpenNotificationInfluenced(notificationId);
    					onNotificationOpenRegistered(notification, false);
    					if (inboxItemId != null) {
    						Notificare.shared().getInboxManager().markItem(inboxItemId);
    					}
    				}
    			} else {
    				// shouldHandle = false, app will handle it implicitly
    				
    				// handle a custom type or none type here
    				handleCustomOpenNotification(notificationOpenIntent);
    			}
			}
		}
		
		
		// cancel the notification that was opened
		if (Notificare.shared().getAutoCancel()) {
			// Runs after every branch, including when no notification was in the extras or
			// handling failed.
			Notificare.shared().cancelNotification(notificationId);
		}
	}
	

	
	/**
	 * Our customer's user's clicked on a Passbook Relevance notification.<br>
	 * You can override this method to do some processing after inbox, keys etc are initialized<br>
	 */
	@Override
	public void onRelevanceNotificationOpened(Passbook passbook) {
		Log.i(TAG, "PassbookRelevance notification opened.");
		
		Notificare.shared().getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		
		Notificare.shared().getPassbookManager().launchViewer(passbook);
	}
	
	
	/**
	 * The Passbook Relevance notification was dismissed/cleared by the user.<br>
	 * Code below passes this on to the passbook manager.
	 */
	@Override
	public void onRelevanceNotificationDeleted(Passbook passbook) {
		Log.i(TAG, "PassbookRelevance notification deleted");
		Notificare.shared().getPassbookManager().onNotificationDeleted(passbook);
	}
	
	
	/**
	 * A Passbook Update notification was opened by the user<br>
	 * Code below launches the viewer for the Pass
	 */
	@Override
	public void onPassbookUpdateNotificationOpened(Passbook passbook) {
		Log.i(TAG, "PassbookUpdate notification opened.");
		
		Notificare.shared().getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		
		Notificare.shared().getPassbookManager().launchViewer(passbook);
	}
	
	
	/**
	 * The Passbook Update Message notification was dismissed/cleared by the user
	 */
	@Override
	public void onPassbookUpdateNotificationDeleted(Passbook passbook) {
		Log.i(TAG, "PassbookUpdate notification deleted");
	}
	
	/**
	 * Gcm registration success
	 * Registers the token with the Notificare server
	 * 
	 * @param token token retrieved after successful registration
	 */
	@Override
	public void onRegistrationFinished(String token) {
		Log.i(TAG, "Device registered to GCM");

		// register device
		Notificare.shared().registerDevice(token, new NotificareCallback<String>() {
			
			@Override
			public void onSuccess(String deviceId) {
				Log.i(TAG, "Successfully registered device to Notificare");
			}
			
			@Override
			public void onError(NotificareError e) {
				Log.e(TAG, "Error registering device", e);
			}
		});
	}

	
	/**
	 * Gcm de-registration success
	 * Deregister your device from notificare server after gcm unregistration is successful
	 * 
	 */
	@Override
	public void onUnregistrationFinished() {
		Log.i(TAG, "Device unregistered from GCM");
		
		// unregister device
		Notificare.shared().unregisterDevice(new NotificareCallback<Boolean>() {
			
			@Override
			public void onSuccess(Boolean result) {
				Log.i(TAG, "Successfully unregistered device from Notificare");
			}
			
			@Override
			public void onError(NotificareError e) {
				Log.e(TAG, "Error unregistering device", e);
			}
		});
	}
	
	/**
	 * Custom Action URI scheme received (eg <b>productView://345</b>
	 * Equivalent to an Android Activity's onNewIntent(). You can overwrite this method to
	 * redirect the Intent the way you want (or not at all)
	 * 
	 * @param uri Uri containing the Action string
	 */
	@Override
	public void onActionReceived(Uri uri){
		PackageManager pm = Notificare.shared().getApplicationContext().getPackageManager();
	    Intent launchIntent = pm.getLaunchIntentForPackage(Notificare.shared().getApplicationContext().getPackageName());
	    // The URI rides on the app's launcher intent, so the launcher activity receives it as
	    // intent data. Nothing happens if there is no launcher activity.
	    if(launchIntent != null){
	    	launchIntent.setData(uri);
			Notificare.shared().getApplicationContext().startActivity(launchIntent);
	    }
	}
	
	/**
	 * The location service has a new location for the device. Here you can either
	 * send it to the server, or edit it before it is sent
	 * 
	 * @param location a {@link Location} that has a new longitude, latitude, accuracy etc...
	 */
	@Override
	public void onLocationUpdateReceived(Location location) {
		Log.i(TAG, "location update received, accuracy is " + location.getAccuracy());
		Log.d(TAG, "new location is " + location.getLatitude() + "," + location.getLongitude());
		
		// Final copy for use inside the async location callbacks.
		final Location newLocation = location;
		
		// increment the time for all region sessions
		Notificare.shared().updateRegionSessions(location);
		
		// first, check the tracked regions for updates
		for (NotificareRegion polygon : Notificare.shared().getTrackedRegions()) {
			boolean inside = polygon.contains(location);
			boolean wasInside = Notificare.shared().isInsideRegion(polygon);
			Log.d(TAG, "checking tracked region " + polygon.getName() + ", inside = " + inside + ", entered = " + wasInside);
			
			// Only a change of state fires events. Staying inside or outside a region triggers
			// nothing, so repeated updates do not re-send enter or exit.
			if (inside && !wasInside) {
				Log.d(TAG, "tracked region " + polygon.getName() + " now entered polygon");
				// entered the polygon!
				
				Notificare.shared().setInsideRegion(polygon);
				Notificare.shared().startRegionSession(polygon);
				
				// trigger "region enters" event
				Notificare.shared().trigger("re.notifica.trigger.region.Enter", polygon.getRegionId(), new NotificareCallback<Boolean>() {
					
					@Override
					public void onSuccess(Boolean result) {
						Log.i(TAG, "Triggered polygon region enter");
					}
					
					@Override
					public void onError(NotificareError e) {
						Log.e(TAG, "Error triggering region enter", e);
					}
				});
				
				// start beacons
				Notificare.shared().startMonitoringBeacons(polygon);
				
			} else if (!inside && wasInside) {
				Log.d(TAG, "tracked region " + polygon.getName() + " now exited polygon");
				// exited!
				
				Notificare.shared().setOutsideRegion(polygon);
				Notificare.shared().endRegionSession(polygon);
				
				// trigger "region exits" event
				Notificare.shared().trigger("re.notifica.trigger.region.Exit", polygon.getRegionId(), new NotificareCallback<Boolean>() {
					
					@Override
					public void onSuccess(Boolean result) {
						Log.i(TAG, "Triggered polygon region exit");
					}
					
					@Override
					public void onError(NotificareError e) {
						Log.e(TAG, "Error triggering region exit", e);
					}
				});
				
				// stop beacons
				Notificare.shared().stopMonitoringBeacons(polygon);
			}
		}
		
		// ready, check if should update location
		if (Notificare.shared().getDeviceId() != null && Notificare.shared().shouldUpdateLocation(location)) {
			
			String country = null;
			
			// if we have the geocoder, try to reverse geocode the location
			// this may take some time, so we'll do it here while we can 
			if (Notificare.shared().getGeocoder() != null) {
				try {
					// Geocoder lookup is blocking and asks for at most one result. On an
					// IOException or no result, country stays null and the location is still sent.
					List<Address> addresses = Notificare.shared().getGeocoder().getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (addresses != null && addresses.size() > 0) {
						country = addresses.get(0).getCountryCode();
					}
				} catch (IOException e) {
					Log.w(TAG, "could not reverse geocode the location");
				}
			}
			
			Notificare.shared().updateLocation(location, country, new NotificareCallback<Boolean>() {
				
				@Override
				public void onSuccess(Boolean updated) {
					
					// Stored on every successful call, even when the server reports that no update
					// was needed.
					Notificare.shared().setLastKnownLocation(newLocation);
					
					// Nearest geofences are refetched only when the server accepted a new
					// location, which limits geofence refreshes.
					if (updated) {
						
						// success, check geofences
						Log.i(TAG, "Successfully updated location");
						
						Notificare.shared().fetchNearestGeofences(newLocation, new NotificareCallback<List<Geofence>>() {
							
							@Override
							public void onSuccess(List<Geofence> fences) {
								Log.i(TAG, "Nearest geofences fetched");
								
								Notificare.shared().refreshGeofences(fences);
							}
							
							@Override
							public void onError(NotificareError e) {
								Log.e(TAG, "Error fetching geofences", e);
							}
						});
					} else {
						Log.i(TAG, "No need to update location");
					}
				}
				
				@Override
				public void onError(NotificareError e) {
					Log.e(TAG, "Error updating location", e);
				}
			});
		}

		// check passes
		if (Notificare.shared().getPassbookManager() != null) {
			Notificare.shared().getPassbookManager().updateRelevantPasses(location);
		}
	}
	
	
	/**
	 * Geofence entered
	 * 
	 * @param nearestFences
	 */
	@Override
	public void onRegionEnter(List<Geofence> nearestFences) {
		Log.d(TAG, "onRegionEnter called with " + nearestFences.size() + " fences");

		for (Geofence f : nearestFences) {
			
			// The geofence request id doubles as the region id. An unknown id gives null and is
			// treated as a plain circular fence.
			NotificareRegion polygon = Notificare.shared().getRegion(f.getRequestId());
			
			if (polygon != null && polygon.isPolygonRegion()) {
				Log.d(TAG, "onRegionEnter called for polygon region " + polygon.getRegionId() + "(" + polygon.getName() + ")");
				
				// check if should start tracking location for the geofence
				if (!Notificare.shared().isInsideGeofence(f) && !Notificare.shared().isInsideRegion(polygon)) {
					Log.d(TAG, "onRegionEnter: set inside geofence: " + f.getRequestId());
					Notificare.shared().setInsideGeofence(f);
					
					Location currentLocation = Notificare.shared().getCurrentLocation();
					// Already inside the exact polygon, so the enter event fires now. Otherwise
					// the polygon is only tracked, and the precise entry is detected later in
					// onLocationUpdateReceived.
					if (currentLocation != null && polygon.contains(currentLocation)) {
						
						Log.d(TAG, "polygon entered, tracking region " + polygon.getRegionId());

						// entered already, start tracking the exact polygon
						Notificare.shared().trackRegion(polygon);
						
						Notificare.shared().setInsideRegion(polygon);
						Notificare.shared().startRegionSession(f);
						Notificare.shared().trigger("re.notifica.trigger.region.Enter", f.getRequestId(), new NotificareCallback<Boolean>() {
							
							@Override
							public void onSuccess(Boolean result) {
								Log.i(TAG, "Triggered polygon region enter");
							}
							
							@Override
							public void onError(NotificareError e) {
								Log.e(TAG, "Error triggering region enter", e);
							}
						});
						
						Notificare.shared().startMonitoringBeacons(f);
						
					} else {
						
						// Tracking makes later location updates check this polygon for entry.
						Notificare.shared().trackRegion(polygon);
						
						Log.d(TAG, "geofence entered, tracking for polygon entry");
					}
					
				} else if (Notificare.shared().isInsideRegion(polygon)) {
					
					// check if should start monitoring beacons
					Notificare.shared().startMonitoringBeacons(f);
				}
				
			} else {
				
				// it's a plain circular geofence
				if (!Notificare.shared().isInsideGeofence(f)) {
					
					Notificare.shared().setInsideGeofence(f);
					
					Notificare.shared().startRegionSession(f);

					Notificare.shared().trigger("re.notifica.trigger.region.Enter", f.getRequestId(), new NotificareCallback<Boolean>() {
						
						@Override
						public void onSuccess(Boolean result) {
							Log.i(TAG, "Triggered circular region enter");
						}
						
						@Override
						public void onError(NotificareError e) {
							Log.e(TAG, "Error triggering region enter", e);
						}
					});
				}
				
				// check if should start monitoring beacons
				Notificare.shared().startMonitoringBeacons(f);
			}
		}
	}

	
	/**
	 * Geofence exited
	 * 
	 * @param nearestFences
	 */
	@Override
	public void onRegionExit(List<Geofence> nearestFences) {
		Log.d(TAG, "onRegionExit called with " + nearestFences.size() + " fences");
		
		for (Geofence f : nearestFences) {
			
			NotificareRegion polygon = Notificare.shared().getRegion(f.getRequestId());
			
			if (polygon != null && polygon.isPolygonRegion()) {
				Log.d(TAG, "onRegionExit called for polygon region " + polygon.getRegionId() + "(" + polygon.getName() + ")");
				
				if (Notificare.shared().isInsideGeofence(f)) {
					
					// was inside the geofence
					Log.d(TAG, "onRegionExit: set outside geofence " + f.getRequestId());
					Notificare.shared().setOutsideGeofence(f);
					
					Log.d(TAG, "onRegionExit: untrack region " + polygon.getRegionId());
					// Leaving the surrounding geofence always stops tracking the polygon. The exit
					// event is sent only if the device had been counted inside the polygon itself.
					Notificare.shared().untrackRegion(polygon);
					
					if (Notificare.shared().isInsideRegion(polygon)) {
						
						Log.d(TAG, "onRegionExit: set outside region " + polygon.getRegionId());
						Notificare.shared().setOutsideRegion(polygon);
						Notificare.shared().endRegionSession(f);
						
						Notificare.shared().trigger("re.notifica.trigger.region.Exit", f.getRequestId(), new NotificareCallback<Boolean>() {
							
							@Override
							public void onSuccess(Boolean result) {
								Log.i(TAG, "Triggered polygon region exit");
							}
							
							@Override
							public void onError(NotificareError e) {
								Log.e(TAG, "Error triggering region exit", e);
							}
						});
						
					}
				}
				
				// stop monitoring beacons
				Notificare.shared().stopMonitoringBeacons(f);

			} else {
				
				if (Notificare.shared().isInsideGeofence(f)) {
					
					Notificare.shared().setOutsideGeofence(f);
					
					Notificare.shared().endRegionSession(f);
					
					Notificare.shared().trigger("re.notifica.trigger.region.Exit", f.getRequestId(), new NotificareCallback<Boolean>() {
						
						@Override
						public void onSuccess(Boolean result) {
							Log.i(TAG, "Triggered circular region exit");
						}
						
						@Override
						public void onError(NotificareError e) {
							Log.e(TAG, "Error triggering region exit", e);
						}
					});
				}
				
				// check if should stop monitoring beacons
				Notificare.shared().stopMonitoringBeacons(f);
			}
		}
	}

	
	/**
	 * Ibeacon in region detected
	 * 
	 * @param beacon iBeacon specific data
	 */
	@Override
	public void onBeaconRegionEnter(NotificareBeacon beacon) {
		Log.d(TAG, "onBeaconRegionEnter called");
		
		Notificare.shared().trigger("re.notifica.trigger.beacon.Enter", beacon.getBeaconId(), new NotificareCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				Log.i(TAG, "Triggered beacon enter");
			}
			
			@Override
			public void onError(NotificareError e) {
				Log.e(TAG, "Error triggering beacon enter", e);
			}
		});

		// update relevant passes
		if (Notificare.shared().getPassbookManager() != null) {
			Notificare.shared().getPassbookManager().updateRelevantPasses(beacon);
		}
	}

	
	/**
	 * Ibeacon out of region detected
	 * 
	 * @param beacon iBeacon specific data
	 */
	@Override
	public void onBeaconRegionExit(NotificareBeacon beacon) {
		Log.d(TAG, "onBeaconRegionExit called");
		
		Notificare.shared().trigger("re.notifica.trigger.beacon.Exit", beacon.getBeaconId(), new NotificareCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				Log.i(TAG, "Triggered beacon exit");
			}
			
			@Override
			public void onError(NotificareError e) {
				Log.e(TAG, "Error triggering beacon exit", e);
			}
		});

		// update relevant passes
		if (Notificare.shared().getPassbookManager() != null) {
			// On beacon exit there is no beacon to match, so relevance is re-evaluated without
			// one.
			Notificare.shared().getPassbookManager().updateRelevantPasses();
		}
	}
	
	@Override
	public void onPassbookRelevanceStarted(Passbook passbook, String iconUrl) {
		Log.d(TAG, "PassbookRelevance started for pass " + passbook.getSerialNumber());
		
		int icon = Notificare.shared().getRelevanceIcon();
		
		generateRelevanceNotification(icon, passbook, iconUrl);
	}

	@Override
	public void onPassbookRelevanceEnded(Passbook passbook) {
		Log.d(TAG, "PassbookRelevance ended for pass " + passbook.getSerialNumber());
		
		// The relevance alert is cancelled by its per-pass tag, the tag used for that pass's
		// relevance notification.
		Notificare.shared().cancelNotification(Notificare.shared().getRelevanceNotificationTag(passbook));
	}

	@Override
	public void onPassbookUpdated(Passbook passbook, String iconUrl) {
		Log.d(TAG, "Passbook " + passbook.getSerialNumber() + " was updated");
		
		int icon = Notificare.shared().getRelevanceIcon();
		
		generatePassbookUpdateNotification(icon, passbook, iconUrl);
	}

	@Override
	public void onServicesError(int errorCode) {
		
		// report startup error that should be handled
		
		// if in foreground, try communicating to an activity
		if (Notificare.shared().isForeground()) {
			// Both branches only log. No dialog is shown and launchMainActivityWithErrorIntent is
			// not called here.
			Log.w(TAG, "Services error occurred while in foreground, maybe show dialog in activity?");
		} else {
			Log.w(TAG, "Services error occurred while in background, maybe log or take other action in background");
		}
	}

}
