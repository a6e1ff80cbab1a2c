/*
 * Beacon protocols that GuidanceBeaconsConfig can select.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.model;

public enum GuidanceBeaconsType {
    ALTBEACON,
    IBEACON,
    EDDYSTONE,
}
