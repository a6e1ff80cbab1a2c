/*
 * Tells which track a player status update targets: the waiting track, the pause track or an
 * indexed playlist track.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.player;

public enum PlayerSource {
    WAITING_TRACK,
    PAUSE_TRACK,
    PLAYLIST
}
