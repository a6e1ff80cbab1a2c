/*
 * Destination for player status updates; each implementation decides how an update is delivered.
 */
package lt.allevel.android.rp.player.comm.sender;

import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerStatusUpdate;

public interface Sender {
    void sendUpdate(PlayerStatusUpdate update);
}
