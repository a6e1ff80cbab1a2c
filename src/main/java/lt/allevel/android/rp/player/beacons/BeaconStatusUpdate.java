/*
 * Immutable record of one ranged beacon: its UUID, second and third identifiers, and estimated
 * distance in metres.
 */
package lt.allevel.android.rp.player.beacons;

public class BeaconStatusUpdate {

    public final String uuid;
    public final int id2;
    public final int id3;
    public final double distance;

    public BeaconStatusUpdate(String uuid, int id2, int id3, double distance) {
        this.uuid = uuid;
        this.id2 = id2;
        this.id3 = id3;
        this.distance = distance;
    }
}
