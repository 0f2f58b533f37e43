package re.notifica.beacon;

import java.util.List;

import re.notifica.model.NotificareBeacon;

/**
 * Gets the beacons BeaconClient ranged, nearest first.
 */
public interface BeaconRangingListener {

    void onRangingBeacons(List<NotificareBeacon> beacons);
}
