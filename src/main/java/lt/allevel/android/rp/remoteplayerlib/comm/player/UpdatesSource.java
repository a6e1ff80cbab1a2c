/*
 * Lists two update sources, GUIDE and BEACONS, with no further data or behavior.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.player;

public enum UpdatesSource {
    GUIDE,
    BEACONS
}
