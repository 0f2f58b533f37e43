/*
 * Wraps the AltBeacon BeaconManager to monitor and range beacons under one proximity UUID, turning
 * library callbacks into session logging, listener calls and PendingIntent broadcasts. Callers
 * first register beacons per region with setBeacons or addBeacons; startMonitoringBeacons then
 * watches one major-level region plus one region per triggering beacon, and enter/exit callbacks
 * on those drive beacon sessions and transition intents. Entered per-beacon regions are written to
 * Notificare's saved state on every change and reloaded in onBeaconServiceConnect, which also
 * restarts their monitoring. setBackgroundMode stops all ranging when entering background and
 * starts ranging the whole UUID when leaving it; each ranging result is published sorted by
 * distance.
 */
package re.notifica.beacon;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RangedBeacon;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.Notificare;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareBeaconSession;
import re.notifica.model.NotificareRegion;
import re.notifica.util.Log;

/**
 * The constructor binds this object to the BeaconManager; onBeaconServiceConnect then registers it
 * as both monitor and range notifier, which is how the didEnter, didExit and didRange callbacks
 * below reach it.
 */
public class BeaconClient implements BeaconConsumer, MonitorNotifier, RangeNotifier {

    private static final String TAG = BeaconClient.class.getSimpleName();
    /**
     * Unique id of the single ranging region, which fixes the UUID and leaves major and minor
     * open.
     */
    private static final String ALL_BEACONS = "all_beacons";

    /**
     * Values sent in the BeaconTransition extra of the transition intent.
     */
    public static final int TRANSITION_ENTER = 0;
    public static final int TRANSITION_EXIT = 1;

    private static final String SAVED_STATE_KEY_ENTERED_BEACONS = "enteredBeacons";
    /**
     * Saved-state key holding the JSON array written by storeEnteredRegions and read by
     * loadEnteredRegions.
     */
    private static final String SAVED_STATE_KEY_ENTERED_REGIONS = "enteredRegions";

    private BeaconManager beaconManager;

    /**
     * This is the only parser left registered, so every detected beacon exposes id1, id2 and id3,
     * which the rest of the code treats as UUID, major and minor.
     */
    private static final String BEACON_LAYOUT_APPLE = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    /**
     * Sample expiration in milliseconds, used when the constructor gets a value of zero or less.
     */
    private static final int DEFAULT_SAMPLE_EXPIRATION = 10 * 1000;

    /**
     * Region id to its beacons; a missing key makes the monitoring methods return without doing
     * anything.
     */
    private Map<String, Set<NotificareBeacon>> beaconsPerRegion;
    /**
     * Beacon id to beacon; per-beacon regions use the beacon id as their unique id, so region
     * callbacks look beacons up here.
     */
    private Map<String, NotificareBeacon> beaconsPerUniqueId;
    /**
     * Open sessions keyed by region id, created on major-region entry or lazily during ranging and
     * ended on major-region exit.
     */
    private Map<String, NotificareBeaconSession> beaconSessions;
    /**
     * Regions passed to startMonitoringBeacons, kept so stopMonitoringBeacons(String) can rebuild
     * the same Region values.
     */
    private Map<String, NotificareRegion> monitoredRegions;

    private String proximityUUID;
    private PendingIntent transitionIntent;
    private PendingIntent rangingIntent;

    /**
     * Derived from enteredRegions through beaconsPerUniqueId; only the regions are persisted, not
     * this set.
     */
    private Set<NotificareBeacon> enteredBeacons;
    private Set<Region> enteredRegions;
    /**
     * Latest ranging result; the same set object is cleared and refilled on each callback unless
     * replaced through setRangedBeacons.
     */
    private Set<NotificareBeacon> rangedBeacons;

    private List<BeaconRangingListener> rangingListeners;

    /**
     * Starts as true; onBeaconServiceConnect overrides it from the app's foreground state if the
     * library mode was never set.
     */
    private Boolean backgroundMode = true;

    public BeaconClient(String proximityUUID, PendingIntent transitionIntent, PendingIntent rangingIntent,
                        long scanPeriod, long sampleExpiration) {
        this.beaconSessions = new HashMap<>();
        this.monitoredRegions = new HashMap<>();

        this.proximityUUID = proximityUUID;
        this.transitionIntent = transitionIntent;
        this.rangingIntent = rangingIntent;

        // The manager is shared per application, so clearing its parsers and setting the sample
        // expiration, which is static, affect every user of the library in the process.
        beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
        beaconManager.getBeaconParsers().clear();
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(BEACON_LAYOUT_APPLE));

        Log.i(TAG, "setting background scan interval to " + scanPeriod);
        // A scan period of zero or less leaves the library's background between-scan period
        // unchanged.
        if (scanPeriod > 0) {
            beaconManager.setBackgroundBetweenScanPeriod(scanPeriod);
        }
        if (sampleExpiration > 0) {
            RangedBeacon.setSampleExpirationMilliseconds(sampleExpiration);
        } else {
            RangedBeacon.setSampleExpirationMilliseconds(DEFAULT_SAMPLE_EXPIRATION);
        }

        this.beaconsPerRegion = new HashMap<>();
        this.beaconsPerUniqueId = new HashMap<>();

        this.enteredRegions = new HashSet<>();
        this.enteredBeacons = new HashSet<>();
        this.rangedBeacons = new HashSet<>();

        this.rangingListeners = new ArrayList<>();

        // Binding is the last step so that every collection the callbacks touch already exists.
        beaconManager.bind(this);
    }

    public boolean checkBluetooth() {
        return beaconManager.checkAvailability();
    }

    /**
     * clearBeacons runs while enteredRegions still holds the entered regions, so those stay
     * monitored; afterwards the set is emptied and an empty array stored so the next service
     * connect does not resume them.
     */
    public void dispose() {
        clearBeacons();

        this.rangedBeacons.clear();
        this.enteredRegions.clear();
        storeEnteredRegions();
        this.enteredBeacons.clear();

        this.rangingListeners.clear();

        beaconManager.unbind(this);
    }

    // RANGING LISTENERS

    public void addRangingListener(BeaconRangingListener rl) {
        rangingListeners.add(rl);
    }

    public void removeRangingListener(BeaconRangingListener rl) {
        rangingListeners.remove(rl);
    }

    // BACKGROUND MODE

    public Boolean getBackgroundMode() {
        return backgroundMode;
    }

    /**
     * Entering background stops ranging in every region; leaving it starts ranging the all-beacons
     * region. Without a manager only the field changes.
     */
    public void setBackgroundMode(Boolean backgroundMode) {
        this.backgroundMode = backgroundMode;

        if (beaconManager != null) {
            beaconManager.setBackgroundMode(backgroundMode);
            try {
                if (backgroundMode) {
                    for (Region region : beaconManager.getRangedRegions()) {
                        beaconManager.stopRangingBeaconsInRegion(region);
                    }
                } else {
                    startRangingBeacons();
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Can't change background mode to " + backgroundMode.toString() +
                        ": " + e.getMessage(), e);
            }
        }
    }

    // BEACONS

    public Set<NotificareBeacon> getBeacons(String geofenceId) {
        // Returns the stored set itself, or null for a region never registered.
        return beaconsPerRegion.get(geofenceId);
    }

    public List<NotificareBeacon> getBeacons() {
        return new ArrayList<>(beaconsPerUniqueId.values());
    }

    /**
     * The given set is stored as is and becomes what getBeacons returns; each beacon is also
     * indexed by id, replacing an earlier entry with the same id.
     */
    public void setBeacons(Set<NotificareBeacon> beacons, String regionId) {
        Log.d(TAG, "adding beacons for " + regionId);
        beaconsPerRegion.put(regionId, beacons);
        for (NotificareBeacon b : beacons) {
            beaconsPerUniqueId.put(b.getBeaconId(), b);
        }
    }

    /**
     * Groups each beacon under its own region id, creating that region's set on first use.
     */
    public void addBeacons(List<NotificareBeacon> beacons) {
        for (NotificareBeacon b : beacons) {
            if (!beaconsPerRegion.containsKey(b.getRegionId())) {
                beaconsPerRegion.put(b.getRegionId(), new HashSet<NotificareBeacon>());
            }
            beaconsPerRegion.get(b.getRegionId()).add(b);
            beaconsPerUniqueId.put(b.getBeaconId(), b);
        }
    }

    public synchronized void clearBeacons() {
        beaconsPerUniqueId.clear();
        beaconsPerRegion.clear();

        // Both loops iterate over copies because stopping a region alters the manager's
        // collections being walked.
        try {
            // stop ranging everything
            Collection<Region> rangingCollection = new ArrayList<>(beaconManager.getRangedRegions());
            for (Region r : rangingCollection) {
                beaconManager.stopRangingBeaconsInRegion(r);
            }

            // stop monitoring everything except regions for which beacons are inside the range.
            // these are the not exited yet, so monitoring must continue
            Collection<Region> monitoringCollection = new ArrayList<>(beaconManager.getMonitoredRegions());
            // didEnterRegion only marks per-beacon regions as entered, so major-level regions
            // normally fail this check and are stopped.
            for (Region r : monitoringCollection) {
                if (!isInsideRegion(r)) {
                    Log.i(TAG, "stop monitoring beacon " + r.getId2() + "/" + r.getId3());
                    beaconManager.stopMonitoringBeaconsInRegion(r);
                } else {
                    Log.i(TAG, "keep monitoring beacon " + r.getId2() + "/" + r.getId3());
                }
            }

        } catch (RemoteException e) {
            Log.e(TAG, "Can't clear beacons: " + e.getMessage(), e);
        }
    }

    public Set<NotificareBeacon> getRangedBeacons() {
        return rangedBeacons;
    }

    protected void setRangedBeacons(Set<NotificareBeacon> beacons) {
        this.rangedBeacons = beacons;
    }

    public Set<NotificareBeacon> getEnteredBeacons() {
        return enteredBeacons;
    }

    /**
     * Each region becomes an object with uniqueId and the string form of its three identifiers; a
     * region that fails to serialize is skipped rather than aborting the whole store. apply writes
     * asynchronously.
     */
    private void storeEnteredRegions() {
        JSONArray ja = new JSONArray();
        for (Region r : enteredRegions) {
            JSONObject jb = new JSONObject();
            try {
                jb.put("uniqueId", r.getUniqueId());
                jb.put("id1", r.getId1().toString());
                jb.put("id2", r.getId2().toString());
                jb.put("id3", r.getId3().toString());
                ja.put(jb);
            } catch (JSONException e) {
                Log.w(TAG, "error storing entered regions: " + e.getMessage());
            }
        }

        SharedPreferences.Editor ed = Notificare.shared().getSavedState().edit();
        ed.putString(SAVED_STATE_KEY_ENTERED_REGIONS, ja.toString());
        ed.apply();
        Log.i(TAG, "Stored " + ja.length() + " entered beacons");
    }

    /**
     * Replaces the in-memory set with the stored one and restarts monitoring of each region; a
     * parse error ends the loop, keeping the regions already read.
     */
    private void loadEnteredRegions() {
        Log.i(TAG, "loading entered regions from saved state");
        String jSetEntered = Notificare.shared().getSavedState().getString(SAVED_STATE_KEY_ENTERED_REGIONS, null);
        this.enteredRegions.clear();
        if (jSetEntered != null) {
            try {
                JSONArray jaEntered = new JSONArray(jSetEntered);
                for (int i = 0; i < jaEntered.length(); i++) {

                    JSONObject jb = jaEntered.getJSONObject(i);

                    Region reg = new Region(
                            jb.getString("uniqueId"),
                            Identifier.parse(jb.getString("id1")),
                            Identifier.parse(jb.getString("id2")),
                            Identifier.parse(jb.getString("id3"))
                    );


                    this.enteredRegions.add(reg);
                    Log.i(TAG, "start monitoring stored entered region " + reg.getId2() + "/" + reg.getId3());
                    beaconManager.startMonitoringBeaconsInRegion(reg);
                }
            } catch (JSONException e1) {
                Log.e(TAG, "could not load entered beacons: " + e1.getMessage(), e1);
            } catch (RemoteException e2) {
                Log.e(TAG, "Can't start monitoring beacons: " + e2.getMessage(), e2);

            }
        }
    }

    public boolean isInsideRegion(Region reg) {
        boolean rv = this.enteredRegions.contains(reg);
        Log.i(TAG, "check if inside region " + reg + ": " + rv);
        return rv;
    }

    /**
     * Persisting on every change lets a restart resume monitoring; the beacon is found by the
     * region's unique id, which is the beacon id for per-beacon regions.
     */
    public void setInsideRegion(Region reg) {
        Log.i(TAG, "set inside region " + reg);
        this.enteredRegions.add(reg);

        storeEnteredRegions();

        NotificareBeacon beacon = beaconsPerUniqueId.get(reg.getUniqueId());
        if (beacon != null) {
            enteredBeacons.add(beacon);
        }
    }

    /**
     * Mirrors setInsideRegion: removes, persists, and drops the matching beacon from
     * enteredBeacons.
     */
    public void setOutsideRegion(Region reg) {
        Log.i(TAG, "set outside region " + reg);
        enteredRegions.remove(reg);
        storeEnteredRegions();
        NotificareBeacon beacon = beaconsPerUniqueId.get(reg.getUniqueId());
        if (beacon != null) {
            enteredBeacons.remove(beacon);
        }
    }

    // BEACONSESSIONS

    public void startBeaconSession(String regionId) {
        Log.i(TAG, "start beaconsession for region " + regionId);
        // An open session is ended, and so logged, before the new one replaces it, so a repeated
        // entry does not drop the previous session.
        if (beaconSessions.get(regionId) != null) {
            endBeaconSession(regionId);
        }
        beaconSessions.put(regionId, new NotificareBeaconSession(regionId, Notificare.shared().shouldAlwaysLogBeacons()));
    }

    /**
     * If ranging sees a beacon before its region's major-level entry, a session is started here so
     * the sighting, with the current location, is still recorded.
     */
    public void updateBeaconSession(NotificareBeacon beacon) {
        Log.i(TAG, "update beaconsession for region " + beacon.getRegionId() + " with beacon " + beacon.getMajor() + "/" + beacon.getMinor());
        if (beaconSessions.get(beacon.getRegionId()) == null) {
            startBeaconSession(beacon.getRegionId());
        }
        NotificareBeaconSession bs = beaconSessions.get(beacon.getRegionId());
        bs.addBeacon(beacon, Notificare.shared().getCurrentLocation());
    }

    /**
     * Logs whatever is stored for the region and then removes it, so the next update starts a new
     * session.
     */
    public void endBeaconSession(String regionId) {
        Log.i(TAG, "end beaconsession for region " + regionId);
        Notificare.shared().getEventLogger().logBeaconSession(beaconSessions.get(regionId));
        beaconSessions.remove(regionId);
    }

    // MONITORING & RANGING

    public void startMonitoringBeacons(NotificareRegion region) {
        Log.i(TAG, "start monitoring beacons for region " + region.getRegionId() + " / " + region.getMajor());

        if (beaconManager != null) {
            Set<NotificareBeacon> beacons = getBeacons(region.getRegionId());

            if (beacons == null || region.getMajor() <= 0) {
                return;
            }

            try {
                // start monitoring appspecific major
                Region monitoringRegion = new Region(
                        region.getRegionId(),
                        Identifier.parse(proximityUUID),
                        Identifier.fromInt(region.getMajor()),
                        null);

                // Recorded before the monitoring calls, so stopMonitoringBeacons(String) can still
                // find the region if one of them throws.
                monitoredRegions.put(region.getRegionId(), region);

                beaconManager.startMonitoringBeaconsInRegion(monitoringRegion);

                for (NotificareBeacon b : beacons) {
                    if (b.getTriggers()) {
                        Region r = new Region(
                                b.getBeaconId(),
                                Identifier.parse(proximityUUID),
                                Identifier.fromInt(b.getMajor()),
                                Identifier.fromInt(b.getMinor()));

                        Log.i(TAG, "start monitoring region " + r.getId2() + "/" + r.getId3());
                        beaconManager.startMonitoringBeaconsInRegion(r);
                    }
                }
                if (!backgroundMode) {
                    startRangingBeacons();
                }

            } catch (RemoteException e) {
                Log.e(TAG, "Can't start monitoring beacons: " + e.getMessage(), e);
            }
        } else {
            Log.w(TAG, "Beaconmanager not bound, can't start monitoring beacons yet");
        }
    }

    /**
     * Only regions earlier passed to startMonitoringBeacons are found; unknown ids are ignored.
     */
    public void stopMonitoringBeacons(String regionId) {
        Log.i(TAG, "stop monitoring beacons for regionId " + regionId);
        NotificareRegion region = monitoredRegions.get(regionId);
        if (region != null) {
            stopMonitoringBeacons(region);
        }
    }

    /**
     * Rebuilds exactly the Region values startMonitoringBeacons created, since stopping relies on
     * them matching the started ones.
     */
    public void stopMonitoringBeacons(NotificareRegion region) {
        Log.i(TAG, "stop monitoring beacons for region " + region.getRegionId() + " / " + region.getMajor());

        if (beaconManager != null) {
            Set<NotificareBeacon> beacons = getBeacons(region.getRegionId());

            if (beacons == null || region.getMajor() <= 0) {
                return;
            }

            try {
                // stop monitoring appspecific major
                Region monitoringRegion = new Region(
                        region.getRegionId(),
                        Identifier.parse(proximityUUID),
                        Identifier.fromInt(region.getMajor()),
                        null);

                beaconManager.stopMonitoringBeaconsInRegion(monitoringRegion);

                for (NotificareBeacon b : beacons) {
                    if (b.getTriggers()) {
                        Region r = new Region(
                                b.getBeaconId(),
                                Identifier.parse(proximityUUID),
                                Identifier.fromInt(b.getMajor()),
                                Identifier.fromInt(b.getMinor()));

                        Log.i(TAG, "stop monitoring beacon " + r.getId2() + "/" + r.getId3());
                        beaconManager.stopMonitoringBeaconsInRegion(r);
                        // Monitoring of this region has just stopped, so an entered beacon gets
                        // its exit raised here, sending the exit intent and clearing the persisted
                        // state.
                        if (isInsideRegion(r)) {
                            Log.i(TAG, "forcing exit for entered beacon " + r.getId2() + "/" + r.getId3());
                            didExitRegion(r);
                        }
                    }
                }

            } catch (RemoteException e) {
                Log.e(TAG, "Can't set up monitoring regions: " + e.getMessage(), e);
            }
        } else {
            Log.w(TAG, "Beaconmanager not bound, can't stop monitoring beacons");
        }
    }

    public void startRangingBeacons() {
        // Fixes only the UUID, so every major and minor is ranged; didRangeBeaconsInRegion keeps
        // only registered beacons.
        Region allBeaconsRegion = new Region(ALL_BEACONS, Identifier.parse(proximityUUID), null, null);
        if (beaconManager != null) {
            try {
                beaconManager.startRangingBeaconsInRegion(allBeaconsRegion);
            } catch (RemoteException e) {
                Log.e(TAG, "Can't start ranging beacons: " + e.getMessage(), e);
            }
        } else {
            Log.w(TAG, "Beaconmanager not bound, can't start ranging beacons yet");
        }
    }

    public void stopRangingBeacons() {
        if (beaconManager != null) {
            try {
                for (Region r : beaconManager.getRangedRegions()) {
                    beaconManager.stopRangingBeaconsInRegion(r);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Can't stop ranging beacons: " + e.getMessage(), e);
            }
        } else {
            Log.w(TAG, "Beaconmanager not bound, can't stop ranging beacons");
        }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        ArrayList<NotificareBeacon> rangedList = new ArrayList<>();

        for (Beacon b : beacons) {
            for (NotificareBeacon nb : beaconsPerUniqueId.values()) {
                if (b.getId2().toInt() == nb.getMajor() && b.getId3().toInt() == nb.getMinor()) {
                    nb.setBeaconData(b);
                    rangedList.add(nb);
                    updateBeaconSession(nb);
                }
            }
        }

        Collections.sort(rangedList, new Comparator<NotificareBeacon>() {
            @Override
            public int compare(NotificareBeacon beacon1, NotificareBeacon beacon2) {
                return Double.compare(beacon1.getBeaconData().getDistance(),
                        beacon2.getBeaconData().getDistance());
            }
        });

        // Cleared and refilled in place, so callers holding the set from getRangedBeacons see the
        // new result.
        rangedBeacons.clear();
        rangedBeacons.addAll(rangedList);

        // Listeners are called first, then the ranging intent carries the same sorted list.
        for (BeaconRangingListener rl : rangingListeners) {
            rl.onRangingBeacons(rangedList);
        }
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("re.notifica.intent.extra.Beacons", rangedList);
        try {
            rangingIntent.send(getApplicationContext(), 0, intent);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "ranging intent canceled", e);
        }
    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {
        Log.d(TAG, "determined state for region " + region.getUniqueId());
    }

    @Override
    public void didEnterRegion(Region region) {
        if (region.getId3() == null) {
            // we received a major monitoring region
            Log.i(TAG, "entered beacon region " + region.getId1() + " / " + region.getId2());
            startBeaconSession(region.getUniqueId());
        } else if (beaconsPerUniqueId.containsKey(region.getUniqueId())) {
            // we received a specific beacon

            if (!isInsideRegion(region)) {
                Log.i(TAG, "entered beacon region " + region.getId1() + " / " + region.getId2() + " / " + region.getId3());
                setInsideRegion(region);
                // The intent carries the registered beacon and TRANSITION_ENTER.
                Intent intent = new Intent();
                intent.putExtra("re.notifica.intent.extra.Beacon", beaconsPerUniqueId.get(region.getUniqueId()));
                intent.putExtra("re.notifica.intent.extra.BeaconTransition", TRANSITION_ENTER);
                try {
                    transitionIntent.send(getApplicationContext(), 0, intent);
                } catch (PendingIntent.CanceledException e) {
                    Log.e(TAG, "transition intent canceled", e);
                }
            }
        }
    }

    @Override
    public void didExitRegion(Region region) {
        if (region.getId3() == null) {
            // it's a major monitoring region
            Log.d(TAG, "exited beacon region " + region.getId1() + " / " + region.getId2());
            endBeaconSession(region.getUniqueId());
        } else if (beaconsPerUniqueId.containsKey(region.getUniqueId())) {
            // we received a specific beacon
            Log.i(TAG, "exited beacon region " + region.getId1() + " / " + region.getId2() + " / " + region.getId3());
            setOutsideRegion(region);
            Intent intent = new Intent();
            intent.putExtra("re.notifica.intent.extra.Beacon", beaconsPerUniqueId.get(region.getUniqueId()));
            intent.putExtra("re.notifica.intent.extra.BeaconTransition", TRANSITION_EXIT);
            try {
                transitionIntent.send(getApplicationContext(), 0, intent);
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "transition intent canceled", e);
            }
        }
    }

    // BEACONCONSUMER

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        return getApplicationContext().bindService(intent, serviceConnection, i);
    }

    @Override
    public Context getApplicationContext() {
        return Notificare.shared().getApplicationContext();
    }

    @Override
    public void onBeaconServiceConnect() {

        if (beaconManager != null) {
            Log.i(TAG, "BeaconService connected");
            // Notifiers are set before the saved regions are reloaded, so monitoring restarted by
            // loadEnteredRegions reports back to this object.
            beaconManager.setMonitorNotifier(this);
            beaconManager.setRangeNotifier(this);


            loadEnteredRegions();

            // Only an unset library mode is initialized: background when the app is not in the
            // foreground, which through setBackgroundMode also starts or stops ranging.
            if (beaconManager.isBackgroundModeUninitialized()) {
                setBackgroundMode(!Notificare.shared().isForeground());
            }
        }
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        getApplicationContext().unbindService(serviceConnection);
    }

}
